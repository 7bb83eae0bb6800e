/*
 * Robolectric tests that start the game activity and check what reaches the engine, read back from
 * CyvilorLib.calls as strings of a native method name and its arguments. Input and lifecycle
 * events are queued and appear only after frame() runs one renderer frame, so tests reset the
 * record, act, run a frame and then assert. Other tests cover device services, file extraction, ad
 * error text and push intents.
 */
package com.cyvilor;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;

import org.robolectric.RuntimeEnvironment;

import com.cyvilor.ui.EnterEditBox;

import cyvilorlib.CyvilorLib;

import net.daum.mobilead.protocol.MobileAdSDKError;
import net.daum.mobilead.protocol.MobileAdSDKException;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Locale;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class GameTest extends GameTestBase {
	/**
	 * Returns the content frame's children in the order they were added: the game view at 0 and
	 * the edit box at 1. getChildAt gives null past the end, which the DRM test relies on.
	 */
	static View content(Activity a, int index) {
		return ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(index);
	}

	@Test
	public void startShowsGameFullScreenAndInitsEngine() {
		CyvilorActivity a = Robolectric.setupActivity(CyvilorActivity.class);

		int flags = a.getWindow().getAttributes().flags;
		assertTrue((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		assertTrue(CyvilorSystem.iScreenWidth > 0 && CyvilorSystem.iScreenHeight > 0);
		SharedPreferences prefs = a.getSharedPreferences(CyvilorSystem.RegisteryName, Context.MODE_PRIVATE);
		assertTrue(prefs.contains("UseHardwareAccelerate") && prefs.contains("PassDRM"));
		assertTrue(content(a, 0) instanceof CyvilorGraphic);
		assertTrue(content(a, 1) instanceof EnterEditBox);
		// The engine's first three calls must come in this order: the screen size worked out at
		// start, then the APK path, then the data directory.
		assertEquals(Arrays.asList(
				"nativeSetDeviceResolution " + CyvilorSystem.iScreenWidth + " " + CyvilorSystem.iScreenHeight,
				"nativeSetResourceDirectory " + a.getPackageResourcePath(),
				"nativeSetDocumentDirectory " + a.getApplicationInfo().dataDir),
				CyvilorLib.calls.subList(0, 3));
	}

	@Test
	public void drmNotPassedKeepsGameBehindCheck() {
		// With DRM required but not passed (the base resets bPassDRM to false), setup stops before
		// the library loads or any edit box is added.
		CyvilorSystem.bUseDRM = true;
		CyvilorActivity a = Robolectric.setupActivity(CyvilorActivity.class);

		assertTrue(CyvilorLib.calls("nativeSet").isEmpty());
		assertFalse(CyvilorSystem.bLoadLibaray);
		assertNull(content(a, 1));
	}

	@Test
	public void lifecycleReachesAudioDeviceAndEngine() {
		ActivityController<CyvilorActivity> c = Robolectric.buildActivity(CyvilorActivity.class).setup();
		// Start resumes both the audio and the engine; after the reset, only the later calls are
		// compared.
		assertTrue(CyvilorSystem.fmodDevice.isRunning());
		assertEquals("[nativeResumeAudio, nativeResumeClet]", CyvilorLib.calls("nativeResume").toString());

		CyvilorLib.reset();
		// Losing and regaining focus toggles only the audio; pause then stops the audio before the
		// engine.
		c.get().onWindowFocusChanged(false);
		c.get().onWindowFocusChanged(true);
		c.pause();
		assertEquals(Arrays.asList("nativePauseAudio", "nativeResumeAudio", "nativePauseAudio", "nativePauseClet"), CyvilorLib.calls);
		c.stop();
		assertFalse(CyvilorSystem.fmodDevice.isRunning());
		c.destroy();
		// Destroy must lead to exactly one nativeDone by the time a frame has run.
		frame();
		assertEquals("[nativeDone]", CyvilorLib.calls("nativeDone").toString());
	}

	static MotionEvent touch(int action, float... xy) {
		// Each x,y pair becomes one pointer whose id equals its index; an odd trailing value is
		// dropped by the integer division.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		return MotionEvent.obtain(0, 0, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void twoFingerTouchIsScaledAndHandedOnNextFrame() {
		// Setting the contents to twice the default test screen gives a scale of 2, so a touch at
		// (10, 20) reaches the engine as 20 40.
		CyvilorSystem.iContentsWidth = 2 * 320;
		CyvilorSystem.iContentsHeight = 2 * 470;
		CyvilorActivity a = Robolectric.setupActivity(CyvilorActivity.class);
		assertEquals(320, CyvilorSystem.iScreenWidth);
		View game = content(a, 0);
		CyvilorLib.reset();

		game.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 20));
		game.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, 20, 30, 40));
		game.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 11, 21, 31, 41));
		game.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 11, 21, 31, 41));
		game.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 12, 22));
		// Nothing is handed over while the touches arrive; only the renderer's frame drains the
		// queue.
		assertTrue(CyvilorLib.calls.isEmpty());

		frame();
		// A move gives one event per pointer. Each event carries the pointer's new scaled
		// position, then its previous one; for example, pointer 0 moving from (10, 20) to (11, 21)
		// gives 22 42 20 40.
		assertEquals(Arrays.asList(
				"nativeHandleEvent 23 20 40 20 40",
				"nativeHandleEvent 23 60 80 60 80",
				"nativeHandleEvent 26 22 42 20 40",
				"nativeHandleEvent 26 62 82 60 80",
				"nativeHandleEvent 24 62 82 62 82",
				"nativeHandleEvent 24 24 44 22 42"), CyvilorLib.calls);
	}

	@Test
	public void keysAndEditBoxActionsBecomeEngineEvents() {
		CyvilorActivity a = Robolectric.setupActivity(CyvilorActivity.class);
		EnterEditBox edit = (EnterEditBox) content(a, 1);
		CyvilorLib.reset();

		// Back and the menu key must both be consumed; with the three editor actions, that makes
		// five inputs for the four expected events.
		assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(a.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
		edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
		edit.onEditorAction(EditorInfo.IME_ACTION_NEXT);
		edit.onEditorAction(EditorInfo.IME_ACTION_SEND);
		frame();
		assertEquals(Arrays.asList(
				"nativeHandleEvent 2 -22 0 0 0",
				"nativeHandleEvent 2 -5 0 0 0",
				"nativeHandleEvent 2 -5 0 0 0",
				"nativeHandleEvent 2 -10 0 0 0"), CyvilorLib.calls);
	}

	@Test
	@Config(qualifiers = "w1280dp-h720dp-xxhdpi")
	public void editBoxBitmapCoversTheBoxOnAWideDenseScreen() {
		// On a wide xxhdpi screen, hardware acceleration is on, and drawing the box must leave a
		// bitmap at least as large as the box in both directions.
		EnterEditBox edit = (EnterEditBox) content(Robolectric.setupActivity(CyvilorActivity.class), 1);
		assertTrue(CyvilorSystem.UseHardwareAccelerate);
		edit.draw(new Canvas());
		assertTrue(edit.bitmap.getWidth() >= edit.getWidth() && edit.bitmap.getHeight() >= edit.getHeight());
	}

	@Test
	public void deviceServicesThroughHeldListener() {
		CyvilorActivity a = Robolectric.setupActivity(CyvilorActivity.class);
		Application app = RuntimeEnvironment.getApplication();
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("01012345678");
		((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
		NativeFuntion.SystemEventListener l = NativeFuntion.SystemListener;

		assertEquals("01012345678", NativeFuntion.GetPhoneNumber());
		assertEquals(Build.MODEL, l.GetModelType());
		assertEquals(Locale.getDefault().getCountry(), l.GetCountryCode());
		assertEquals(Locale.getDefault().getLanguage(), l.GetLanguageCode());
		assertTrue(l.IsEnableWifi());
		l.CallVibration(300);
		assertEquals(300, shadowOf((Vibrator) a.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
		// The battery level comes from the sticky battery broadcast's level extra, so the 42 sent
		// here is read back.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 42));
		assertEquals(42, l.GetBatteryLevel());
		l.OnURLOpen("http://game.example/news");
		Intent open = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("http://game.example/news", open.getDataString());
		NativeFuntion.OnExitApplication();
		assertTrue(a.isFinishing());
	}

	@Test
	public void hardwareAccelerationKeptAcrossStarts() {
		Robolectric.setupActivity(CyvilorActivity.class);
		assertTrue(NativeFuntion.SystemListener.GetUseHardwareAccelrate());
		NativeFuntion.SystemListener.SetUseHardwareAccelerate(false);
		// Setting the static flag back to true shows that the next start takes the saved false
		// rather than the field.
		CyvilorSystem.UseHardwareAccelerate = true;

		Robolectric.setupActivity(CyvilorActivity.class);
		assertFalse(NativeFuntion.SystemListener.GetUseHardwareAccelrate());
	}

	@Test
	public void filesComeOutOfApkAndDataFolder() throws Exception {
		CyvilorActivity a = Robolectric.setupActivity(CyvilorActivity.class);
		File dst = new File(a.getApplicationInfo().dataDir, "x/button.png");
		// Extraction creates the missing x folder and writes the asset byte for byte.
		CyvilorSystem.extractFile("assets/updatebutton.png", dst.getPath());
		assertArrayEquals(Files.readAllBytes(new File("assets/updatebutton.png").toPath()), Files.readAllBytes(dst.toPath()));

		File copy = new File(a.getApplicationInfo().dataDir, "y/copy.png");
		CyvilorSystem.CopyFile(dst.getPath(), copy.getPath());
		assertArrayEquals(Files.readAllBytes(dst.toPath()), Files.readAllBytes(copy.toPath()));
		// Copying a missing source throws nothing, and the earlier copy stays in place.
		CyvilorSystem.CopyFile(dst.getPath() + ".missing", copy.getPath());
		assertTrue(copy.exists());

		File all = new File(a.getApplicationInfo().dataDir, "all");
		// With an empty path and 0, every top-level asset is extracted, and the three update
		// images match their sources.
		assertTrue(CyvilorSystem.GetInstance().extractAllAssetFileFromApk2("", 0, all.getPath()));
		for (String name : a.getAssets().list(""))
			assertTrue(name, new File(all, name).exists());
		for (String name : new String[] {"updateboard.png", "updatepopup.png", "updatebutton.png"})
			assertArrayEquals(Files.readAllBytes(new File("assets", name).toPath()), Files.readAllBytes(new File(all, name).toPath()));
	}

	@Test
	public void adErrorToStringGivesErrorAndMessage() {
		// toString joins the error name and the message with a colon. The message-only constructor
		// defaults to the SDK exception error, and with no message the text after the colon is
		// empty.
		assertEquals("AD_DOWNLOAD_ERROR_SDKEXCEPTION:no fill", new MobileAdSDKException(MobileAdSDKError.AD_DOWNLOAD_ERROR_SDKEXCEPTION, "no fill").toString());
		assertEquals("AD_DOWNLOAD_ERROR_SDKEXCEPTION:timeout", new MobileAdSDKException("timeout").toString());
		assertEquals("AD_DOWNLOAD_ERROR_SDKEXCEPTION:", new MobileAdSDKException(MobileAdSDKError.AD_DOWNLOAD_ERROR_SDKEXCEPTION).toString());
	}

	@Test
	public void pushRegisterAndUnregisterGoOut() {
		CyvilorActivity a = Robolectric.setupActivity(CyvilorActivity.class);
		CyvilorSystem.GetInstance().testPushRegister();
		CyvilorSystem.GetInstance().testPushUnregister();

		// Register must be started before unregister, and register carries a parcelable app extra.
		Intent register = shadowOf(a).getNextStartedService();
		assertEquals("com.google.android.c2dm.intent.REGISTER", register.getAction());
		assertNotNull(register.getParcelableExtra("app"));
		assertEquals("com.google.android.c2dm.intent.UNREGISTER", shadowOf(a).getNextStartedService().getAction());
	}
}
