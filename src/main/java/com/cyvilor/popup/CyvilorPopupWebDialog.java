package com.cyvilor.popup;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.Window;

import com.cyvilor.CyvilorSystem;
import com.cyvilor.NativeFuntion;
import com.cyvilor.ui.CyvilorWebView;

/**
 * Shows a web page over the game in a screen-sized CyvilorWebView; cancelling it reports
 * onCanceled to the popup listener.
 */
public class CyvilorPopupWebDialog extends Dialog {
	CyvilorWebView mWebView;

	public CyvilorPopupWebDialog(Activity activity, String url) {
		super(activity);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mWebView = new CyvilorWebView(activity, CyvilorSystem.iScreenWidth, CyvilorSystem.iScreenHeight);
		setContentView(mWebView);
		mWebView.setUpWebView(url);
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				NativeFuntion.getCyvilorPopupWebViewListener().onCanceled();
			}
		});
	}
}
