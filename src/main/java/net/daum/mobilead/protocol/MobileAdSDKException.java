/*
 * An exception that carries an SDK error code alongside its optional message. toString joins the
 * code and the message.
 */
package net.daum.mobilead.protocol;

import hooks.ConstructorHook;

public class MobileAdSDKException extends Exception {
	private static final long serialVersionUID = 8643116348930268889L;
	private MobileAdSDKError sdkError;

	public MobileAdSDKException(String detailMessage) {
		super(detailMessage);
		// A message-only exception defaults to the SDK-exception download error.
		sdkError = MobileAdSDKError.AD_DOWNLOAD_ERROR_SDKEXCEPTION;
	}

	public MobileAdSDKException(MobileAdSDKError adError) {
		// No message is set, so toString yields only the code followed by a colon.
		ConstructorHook.onConstruct(this);
		sdkError = adError;
	}

	public MobileAdSDKException(MobileAdSDKError adError, String message) {
		super(message);
		sdkError = adError;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		if (sdkError != null) {
			sb.append(sdkError.toString());
			sb.append(":");
		}
		if (this.getMessage() != null) {
			sb.append(this.getMessage());
		}
		return sb.toString();
	}

	public MobileAdSDKError getSdkError() {
		return sdkError;
	}

}
