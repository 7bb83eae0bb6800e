/*
 * Exercises the popup web dialog that NativeFuntion.PopupWebViewListener opens over
 * CyvilorActivity. Each test sets the activity up and opens the popup through openPopup. It then
 * calls the inner WebView's client or chrome client directly and reads what reached the engine
 * from the calls CyvilorLib recorded. Results are compared as joined strings of those calls, so
 * both their order and their count matter.
 */
package com.cyvilor;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.JsResult;
import android.webkit.WebView;

import com.cyvilor.popup.CyvilorPopupWebDialog;
import com.cyvilor.ui.InnerWebView;

import cyvilorlib.CyvilorLib;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class PopupTest extends GameTestBase {
	static WebView openPopup(String url) {
		NativeFuntion.PopupWebViewListener.CreateCyvilorPopupWebView(url);
		// The looper is idled so the posted dialog creation has run before the latest dialog is
		// read; the WebView is then found by walking the dialog's decor view.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof CyvilorPopupWebDialog);
		assertTrue(dialog.isShowing());
		return (WebView) cyvilorlib.GameLauncher.find(dialog.getWindow().getDecorView(), InnerWebView.class);
	}

	@Test
	public void popupShowsPageAndCancelReportsCertification() {
		Robolectric.setupActivity(CyvilorActivity.class);
		WebView web = openPopup("http://cert.example/start");
		assertEquals("http://cert.example/start", shadowOf(web).getLastLoadedUrl());

		// Cancelling the dialog reports certification result 2. The direct calls below append 1
		// for success and 3 for failure after it, in call order.
		ShadowDialog.getLatestDialog().cancel();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("[nativeCyvilorCerficationResult 2]", CyvilorLib.calls("nativeCyvilor").toString());
		NativeFuntion.PopupWebViewListener.onSucceeced();
		NativeFuntion.PopupWebViewListener.onFailed();
		assertEquals("[nativeCyvilorCerficationResult 2, nativeCyvilorCerficationResult 1, nativeCyvilorCerficationResult 3]", CyvilorLib.calls("nativeCyvilor").toString());
	}

	@Test
	public void bannerLinksLoadInPlaceOthersOpenOutsideAndMarkAdClick() throws Exception {
		CyvilorActivity a = Robolectric.setupActivity(CyvilorActivity.class);
		// bannerURL is read as a regular expression, hence the escaped dot. Links it matches are
		// loaded inside the popup.
		CyvilorGraphic.bannerURL = "http://cert\\.example/.*";
		CyvilorGraphic.mWebAdClicked = false;
		WebView web = openPopup("http://cert.example/start");

		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://cert.example/next"));
		assertEquals("http://cert.example/next", shadowOf(web).getLastLoadedUrl());
		// A link that does not match is still consumed (true), but the loaded URL stays at /next
		// and the ad-click flag is not yet set.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://ads.example/buy"));
		assertEquals("http://cert.example/next", shadowOf(web).getLastLoadedUrl());
		assertFalse(CyvilorGraphic.mWebAdClicked);

		// The outside activity start arrives some time after the call, so the loop polls up to 60
		// times at 50 ms, about three seconds. Only after that start are the click flag and a
		// positive click time expected.
		Intent opened = null;
		for (int i = 0; i < 60 && opened == null; i++) {
			Thread.sleep(50);
			opened = shadowOf(a).getNextStartedActivity();
		}
		assertNotNull(opened);
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("http://ads.example/buy", opened.getDataString());
		assertTrue(CyvilorGraphic.mWebAdClicked);
		assertTrue(CyvilorGraphic.mWebAdClickTime > 0);
	}

	@Test
	public void pageAlertIsConfirmedOnOk() {
		Robolectric.setupActivity(CyvilorActivity.class);
		WebView web = openPopup("http://cert.example/start");
		// A one-element array lets the anonymous receiver record confirmation, since a captured
		// local must be effectively final.
		final boolean[] confirmed = { false };
		JsResult result = new JsResult(new JsResult.ResultReceiver() {
			public void onJsResultComplete(JsResult r) {
				confirmed[0] = true;
			}
		});

		// Returning true means the chrome client shows its own alert with the page's message. The
		// JsResult stays unconfirmed until the positive button is clicked and the looper has run.
		assertTrue(shadowOf(web).getWebChromeClient().onJsAlert(web, "http://cert.example/start", "Done", result));
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Done", shadowOf(alert).getMessage().toString());
		assertFalse(confirmed[0]);
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(confirmed[0]);
	}
}
