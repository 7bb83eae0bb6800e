/*
 * Checks the LGUMarket, LGUOldMarket and SamsungMarket activities and CyvilorKTActivity by feeding
 * payment requests and lifecycle steps, then reading the engine calls CyvilorLib recorded.
 * Purchase outcomes arrive as nativePuchaseComplete, nativePuchaseCancel or nativePuchaseFail with
 * a code, and are compared in call order. The LGUOldMarket path binds a BillSocketService
 * registered for the IBillSocket action and needs a connected mobile network, which mobileNetwork
 * sets on the shadow ConnectivityManager.
 */
package com.cyvilor.market;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import billsocket.BillSocketService;

import com.cyvilor.CyvilorKTActivity;
import com.cyvilor.CyvilorSystem;
import com.cyvilor.GameTestBase;
import com.feelingk.lguiab.LguIAPLib;
import com.lguplus.common.bill.IBillSocket;
import com.samsungapps.plasma.Plasma;

import cyvilorlib.CyvilorLib;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

public class MarketTest extends GameTestBase {
	@Test
	public void lguMarketPurchaseAnswersThroughDialog() {
		// The app ID is set before the activity is created because bInitMarket is checked right
		// after setup. CyvilorLib.reset then drops the calls made during setup.
		CyvilorSystem.MarketAppID = "OA00012345";
		LGUMarket m = Robolectric.setupActivity(LGUMarket.class);
		assertTrue(m.bInitMarket);
		CyvilorLib.reset();

		// With LguIAPLib.sPaid false the payment is reported as cancelled. Once it is true the
		// same product completes, and both results are appended in order.
		m.OnRequestPayment("0000000001");
		frame();
		assertEquals("[nativePuchaseCancel]", CyvilorLib.calls("nativePuchase").toString());
		LguIAPLib.sPaid = true;
		m.OnRequestPayment("0000000001");
		frame();
		assertEquals("[nativePuchaseCancel, nativePuchaseComplete]", CyvilorLib.calls("nativePuchase").toString());
	}

	@Test
	public void lguMarketWithoutAppIdFails() {
		LGUMarket m = Robolectric.setupActivity(LGUMarket.class);
		m.OnRequestPayment("0000000001");
		frame();
		// Without an app ID, bInitMarket is false and the payment fails with code 0 instead of
		// cancelling.
		assertFalse(m.bInitMarket);
		assertEquals("[nativePuchaseFail 0]", CyvilorLib.calls("nativePuchase").toString());
	}

	static void mobileNetwork(boolean connected) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Sets the mobile type's detailed and coarse states together, both connected or both
		// disconnected.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
				connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
	}

	static BillSocketService payBySocket(boolean paid, String expected) throws Exception {
		mobileNetwork(true);
		// The line number's digits reach the request with a 0 after 010: 01012345678 becomes
		// 010012345678.
		shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("01012345678");
		BillSocketService bill = new BillSocketService(paid);
		ShadowApplication phone = shadowOf(RuntimeEnvironment.getApplication());
		// Binding by the IBillSocket action name resolves to this service object, so the
		// activity's connect, write and read calls land on it.
		phone.setComponentNameAndServiceForBindServiceForIntent(
				new Intent(IBillSocket.class.getName()), new ComponentName("com.lguplus.common.bill", "BillService"), bill);
		// Android calls onServiceDisconnected only when the service's process goes away, not on unbind
		phone.setUnbindServiceCallsOnServiceDisconnected(false);
		LGUOldMarket m = Robolectric.setupActivity(LGUOldMarket.class);
		CyvilorLib.reset();

		// The payment ends by unbinding, so the test waits until the unbound list grows past its
		// size before the request, then idles to deliver the result.
		List<ServiceConnection> unbound = phone.getUnboundServiceConnections();
		int before = unbound.size();
		m.OnRequestPayment("00000000123");
		await(() -> unbound.size() > before);
		shadowOf(getMainLooper()).idle();
		assertEquals("[" + expected + "]", CyvilorLib.calls("nativePuchase").toString());
		return bill;
	}

	@Test
	public void lguBillSocketSendsRequestAndReadsAnswer() throws Exception {
		BillSocketService bill = payBySocket(false, "nativePuchaseCancel");
		assertEquals(CyvilorLib.lguAppId + " 203.0.113.10:15090", bill.connectedTo);
		// The request is 36 bytes and its first 4 bytes hold 32, which is 36 less the header. From
		// offset 4 come 31 text bytes: 12 for the phone number, 4 for the game ID, 4 for the
		// platform ID and 11 for the product code.
		assertEquals(36, bill.request.length);
		assertArrayEquals(new byte[] { 0, 0, 0, 32 }, Arrays.copyOfRange(bill.request, 0, 4));
		assertEquals("010012345678" + CyvilorLib.gameId + CyvilorLib.platformId + "00000000123", new String(bill.request, 4, 31));

		// A second run with a paid service must complete the purchase.
		payBySocket(true, "nativePuchaseComplete");
	}

	@Test
	public void lguBillSocketNeedsMobileNetwork() {
		mobileNetwork(false);
		LGUOldMarket m = Robolectric.setupActivity(LGUOldMarket.class);
		CyvilorLib.reset();
		m.OnRequestPayment("00000000123");
		frame();
		// Without a mobile connection only the toast appears: no service is started and the engine
		// gets no purchase call.
		assertEquals("3G 네트워크만 연결하세요.", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(m).getNextStartedService());
		assertTrue(CyvilorLib.calls("nativePuchase").isEmpty());
	}

	@Test
	public void samsungPurchaseBuysItemOfGroupAndMapsCodes() {
		SamsungMarket m = Robolectric.setupActivity(SamsungMarket.class);
		CyvilorLib.reset();
		// The first character acts as the separator, so |G1|I2| and #G7#I9#rest both yield a group
		// and an item, sent as G1/I2 and G7/I9. Text after the item is ignored.
		m.OnRequestPayment("|G1|I2|");
		frame();
		assertEquals("G1/I2", Plasma.sLastRequest);
		Plasma.sPaid = true;
		m.OnRequestPayment("#G7#I9#rest");
		frame();
		assertEquals("G7/I9", Plasma.sLastRequest);
		assertEquals("[nativePuchaseCancel, nativePuchaseComplete]", CyvilorLib.calls.toString());

		CyvilorLib.reset();
		// Codes 200, 4002, 9000 and 9211 are each reported as nativePuchaseFail with the code
		// negated, while 555 produces no call at all.
		for (int code : new int[] { 200, 4002, 9000, 9211, 555 })
			m.onPurchaseItemFinished(0, code, null);
		assertEquals("[nativePuchaseFail -200, nativePuchaseFail -4002, nativePuchaseFail -9000, nativePuchaseFail -9211]", CyvilorLib.calls.toString());
	}

	@Test
	public void ktActivityForwardsLikeGameActivity() {
		// setup runs create, start and resume, which starts the sound device and sends the
		// resolution once.
		ActivityController<CyvilorKTActivity> c = Robolectric.buildActivity(CyvilorKTActivity.class).setup();
		assertTrue(CyvilorSystem.fmodDevice.isRunning());
		assertEquals(1, CyvilorLib.calls("nativeSetDeviceResolution").size());
		c.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		c.pause().resume();
		frame();
		c.pause().stop().destroy();
		frame();
		assertFalse(CyvilorSystem.fmodDevice.isRunning());
		// The first three recorded calls come from setup and are skipped. Each pause or resume
		// sends the audio call and then the Clet call. The back key, pressed before the pause, is
		// recorded only after frame(), as event 2 with -22. Destroy ends with nativeDone.
		assertEquals(Arrays.asList("nativeResumeAudio", "nativeResumeClet", "nativePauseAudio", "nativePauseClet",
				"nativeResumeAudio", "nativeResumeClet", "nativeHandleEvent 2 -22 0 0 0", "nativePauseAudio", "nativePauseClet", "nativeDone"),
				CyvilorLib.calls.subList(3, CyvilorLib.calls.size()));
	}
}
