// Stand-in for the Boku payment SDK (a billing service, not rebuilt): the states of a
// transaction.
package com.boku.mobile.api;

public enum ClientState {
	NOTSTARTED, INPROGRESS, SUCCESS, FAILED
}
