// Stand-in for the Boku payment SDK (a billing service, not rebuilt): gives the intent that opens
// its payment screen.
package com.boku.mobile.api;

import android.content.Context;
import android.content.Intent;

import com.boku.mobile.android.PaymentPanelActivity;

public class IntentProvider {
	public static Intent newIntent(Context context) {
		return new Intent(context, PaymentPanelActivity.class);
	}
}
