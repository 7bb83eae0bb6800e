package com.cyvilor;

import com.boku.mobile.android.PaymentPanelActivity;
import com.feelingk.lguiab.LguIAPLib;
import com.samsungapps.plasma.Plasma;

import cyvilorlib.CyvilorLib;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

/**
 * Puts the engine's static state back before each test: the sandbox keeps statics between tests.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestBase {
	@Before
	public void resetGameState() {
		CyvilorSystem.Updater = null;
		CyvilorSystem.bUseDRM = false;
		CyvilorSystem.bPassDRM = false;
		CyvilorSystem.bLoadLibaray = false;
		CyvilorSystem.MarketAppID = null;
		CyvilorSystem.iContentsWidth = -1;
		CyvilorSystem.iContentsHeight = -1;
		CyvilorSystem.eventQueue.clear();
		CyvilorSystem.messageQueue.clear();
		NativeFuntion.MarketListener = null;
		PaymentPanelActivity.sPaid = false;
		LguIAPLib.sPaid = false;
		Plasma.sPaid = false;
		CyvilorLib.reset();
	}

	/** Runs what is queued on the UI thread, then one frame of the game's renderer (no GL here) */
	public static void frame() {
		shadowOf(getMainLooper()).idle();
		CyvilorSystem.GetInstance().mGraphicSystem.onDrawFrame(null);
	}

	/** Runs the UI thread's queue until done holds, for up to 10 s */
	public static void await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			shadowOf(getMainLooper()).idle();
			Thread.sleep(50);
		}
	}
}
