package com.cyvilor;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Posts the fields it was started with as a form to the payment page named by the manifest's
 * com.cyvilor.KSPAY_URL. The run ends when the page moves on to an address carrying a "result"
 * parameter: "1" is paid, anything else is not. Back ends it unpaid.
 */
public class KSPayWeb extends Activity {
	WebView mWebView;
	boolean bDone = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mWebView = new WebView(this);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				Uri uri = Uri.parse(url);
				String result = uri.isHierarchical() ? uri.getQueryParameter("result") : null;
				if (result != null)
					Finish(result.equals("1") ? 1 : 0);
			}
		});
		setContentView(mWebView);

		try {
			String payUrl = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData.getString("com.cyvilor.KSPAY_URL");
			// A page that posts the fields as a form to the payment page at once
			StringBuilder page = new StringBuilder("<html><body onload=\"document.forms[0].submit()\"><form method=\"post\" action=\"" + TextUtils.htmlEncode(payUrl) + "\">");
			Bundle extras = getIntent().getExtras();
			for (String key : extras.keySet())
				page.append("<input type=\"hidden\" name=\"").append(TextUtils.htmlEncode(key)).append("\" value=\"").append(TextUtils.htmlEncode(String.valueOf(extras.get(key)))).append("\"/>");
			page.append("</form></body></html>");
			mWebView.loadDataWithBaseURL(payUrl, page.toString(), "text/html", "UTF-8", null);
		} catch (Exception e) {
			NativeFuntion.AddLog("KSPayWeb.onCreate() Exception=" + e);
			Finish(0);
		}
	}

	void Finish(int result) {
		if (bDone)
			return;
		bDone = true;
		CyvilorSystem.onPushKsPayResult(result);
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Finish(0);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
