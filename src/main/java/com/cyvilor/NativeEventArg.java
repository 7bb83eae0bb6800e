package com.cyvilor;

/**
 * One event for the engine: its type and four arguments.
 */
public class NativeEventArg {
	public int type;
	public int arg1;
	public int arg2;
	public int arg3;
	public int arg4;

	public NativeEventArg(int type, int arg1, int arg2, int arg3, int arg4) {
		this.type = type;
		this.arg1 = arg1;
		this.arg2 = arg2;
		this.arg3 = arg3;
		this.arg4 = arg4;
	}
}
