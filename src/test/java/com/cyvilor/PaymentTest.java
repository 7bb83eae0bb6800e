/*
 * Tests of the payment paths: the Boku panel, the KSPayWeb form page, and TransactionVerifier
 * polling a local HTTP server. Each payment is started through SystemListener and the started
 * activity is run by hand. The result reaches the engine only after frame(), and CyvilorLib.calls
 * filtered by method name shows what arrived.
 */
package com.cyvilor;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.webkit.WebView;

import app.payment.verify.TransactionVerifier;

import com.boku.mobile.android.PaymentPanelActivity;
import com.sun.net.httpserver.HttpServer;

import cyvilorlib.CyvilorLib;

import network.HttpClient;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import prepare.PrepareResponse;
import transaction.Transaction;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class PaymentTest extends GameTestBase {
	/** Runs the Boku screen for the intent the game started, hands its result back, and runs a frame */
	static void payWithBoku(CyvilorActivity a, ShadowActivity.IntentForResult started) {
		// The test panel finishes during setup, paid or not according to its static sPaid.
		PaymentPanelActivity panel = Robolectric.buildActivity(PaymentPanelActivity.class, started.intent).setup().get();
		assertTrue(panel.isFinishing());
		// Hands the panel's result code and intent back to the game as if the system had returned
		// them.
		shadowOf(a).receiveResult(started.intent, shadowOf(panel).getResultCode(), shadowOf(panel).getResultIntent());
		frame();
	}

	@Test
	public void bokuPayResultReachesEngineOnNextFrame() {
		CyvilorActivity a = Robolectric.setupActivity(CyvilorActivity.class);
		assertTrue(NativeFuntion.SystemListener.BokuPay("M1", "KEY", "S1", "Shop", "Gems", "", "KRW", "1000", "", false));

		ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(CyvilorSystem.BOKUPAY_RESULT, started.requestCode);
		assertEquals(PaymentPanelActivity.class.getName(), started.intent.getComponent().getClassName());
		assertEquals("M1", started.intent.getStringExtra("com.boku.mobile.android.merchant-id"));
		assertEquals("1000", started.intent.getStringExtra("com.boku.mobile.android.price-inc-salestax"));
		// With REFId and Number empty and debug off, the intent carries neither row-ref nor
		// test-msisdn.
		assertFalse(started.intent.hasExtra("com.boku.mobile.android.row-ref"));
		assertFalse(started.intent.hasExtra("com.boku.mobile.android.test-msisdn"));
		payWithBoku(a, started);
		assertEquals("[nativeBoKuResult 0]", CyvilorLib.calls("nativeBoKu").toString());

		// The second run, now paid, must add a 1 after the first run's 0.
		PaymentPanelActivity.sPaid = true;
		NativeFuntion.SystemListener.BokuPay("M1", "KEY", "S1", "Shop", "Gems", "R1", "KRW", "1000", "", false);
		payWithBoku(a, shadowOf(a).getNextStartedActivityForResult());
		assertEquals("[nativeBoKuResult 0, nativeBoKuResult 1]", CyvilorLib.calls("nativeBoKu").toString());
	}

	static KSPayWeb openKSPay(CyvilorActivity a) {
		Intent started = shadowOf(a).getNextStartedActivity();
		assertEquals(KSPayWeb.class.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(KSPayWeb.class, started).setup().get();
	}

	@Test
	public void ksPayPostsFieldsAndPageEndReachesEngine() {
		CyvilorActivity a = Robolectric.setupActivity(CyvilorActivity.class);
		NativeFuntion.SystemListener.KSPay("store1", "Gems", "1000", "Kim", "ORD-1", "http://shop.example/reply", 0);
		KSPayWeb pay = openKSPay(a);

		// PayType 0 becomes this sndPaymethod value.
		assertEquals("1000000000", pay.getIntent().getStringExtra("sndPaymethod"));
		WebView web = pay.mWebView;
		String form = shadowOf(web).getLastLoadDataWithBaseURL().data;
		// The base URL and the form action both come from the manifest's KSPAY_URL entry, and each
		// extra becomes a hidden field.
		assertEquals("http://localhost/kspay/pay.jsp", shadowOf(web).getLastLoadDataWithBaseURL().baseUrl);
		assertTrue(form.contains("action=\"http://localhost/kspay/pay.jsp\""));
		assertTrue(form.contains("name=\"sndStoreid\" value=\"store1\""));
		assertTrue(form.contains("name=\"sndReply\" value=\"http://shop.example/reply\""));

		// A page without a result parameter keeps the activity open; adding result=1 finishes it
		// and queues a paid result.
		shadowOf(web).getWebViewClient().onPageStarted(web, "http://shop.example/reply?ordr=ORD-1", null);
		assertFalse(pay.isFinishing());
		shadowOf(web).getWebViewClient().onPageStarted(web, "http://shop.example/reply?ordr=ORD-1&result=1", null);
		assertTrue(pay.isFinishing());
		frame();
		assertEquals("[nativeKSPayResult 1]", CyvilorLib.calls("nativeKSPay").toString());
	}

	@Test
	public void ksPayAuthCallsCarryTheirFieldsAndBackIsUnpaid() {
		CyvilorActivity a = Robolectric.setupActivity(CyvilorActivity.class);
		NativeFuntion.SystemListener.AuthOnly("U1", "D1", "P1");
		KSPayWeb auth = openKSPay(a);
		assertEquals("1", auth.getIntent().getStringExtra("authFlag"));
		assertEquals("U1", auth.getIntent().getStringExtra("UserIDX"));
		assertTrue(auth.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(auth.isFinishing());

		NativeFuntion.SystemListener.KSPayWithAuth("U1", "D1", "android", "G1", "A", "I1", 0, "PC1", "F", "store1");
		Intent withAuth = openKSPay(a).getIntent();
		assertEquals("2", withAuth.getStringExtra("authFlag"));
		// payType 0 here becomes Credit.
		assertEquals("Credit", withAuth.getStringExtra("payType"));
		assertEquals("I1", withAuth.getStringExtra("itemID"));
		frame();
		// Only the back press reported a result: the second KSPayWeb was never finished, so a
		// single unpaid 0 is expected.
		assertEquals("[nativeKSPayResult 0]", CyvilorLib.calls("nativeKSPay").toString());
	}

	/** Runs a verifier to its end and gives the codes its handler got */
	static List<Integer> verify(String url, String retryCount, String pollInterval) throws Exception {
		// Collects each message's what code in arrival order. The handler runs on the main looper,
		// so messages land only when the looper is idled below.
		final List<Integer> codes = new ArrayList<Integer>();
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				codes.add(msg.what);
			}
		};
		PaymentPanelActivity panel = Robolectric.buildActivity(PaymentPanelActivity.class).create().get();
		// The verifier runs on its own thread and posts to the handler; join waits up to 20 s,
		// then idling the main looper delivers what was posted.
		Thread thread = new Thread(new TransactionVerifier(panel, handler, new HttpClient(), new Transaction(url), new PrepareResponse(retryCount, pollInterval)));
		thread.start();
		thread.join(20000);
		shadowOf(Looper.getMainLooper()).idle();
		return codes;
	}

	@Test
	public void verifierReportsEachOutcome() throws Exception {
		// The server hands out these answers in order; once the list is empty, it serves a
		// maintenance page that is not a verify answer.
		final List<String> answers = new ArrayList<String>(Arrays.asList(
				"<verify><state>INPROGRESS</state><next-poll-interval>10</next-poll-interval></verify>",
				"<verify><state>SUCCESS</state><next-poll-interval>10</next-poll-interval></verify>"));
		// Port 0 lets the system pick a free port, which is read back below to build the URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			byte[] body = (answers.isEmpty() ? "<html>maintenance</html>" : answers.remove(0)).getBytes();
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/verify?trx=1";
		try {
			// Run 1 takes both answers, run 2 gets only the maintenance page, and run 3 has a
			// retry count that is not a number.
			assertEquals(Arrays.asList(110, 111), verify(url, "3", "0"));
			assertEquals(Arrays.asList(306), verify(url, "3", "0"));
			assertEquals(Arrays.asList(307), verify(url, "three", "0"));
		} finally {
			server.stop(0);
		}
		// With the server stopped, every fetch fails and gives null.
		assertEquals(Arrays.asList(301), verify(url, "1", "0"));
	}
}
