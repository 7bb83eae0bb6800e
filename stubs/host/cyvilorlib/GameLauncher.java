// Launcher: does the Android host's part under Robolectric. It starts the activity named by
// -Dactivity (CyvilorActivity by default), runs the update launcher first when -Dupdate names an
// update server folder (-Dprocess sets its process ID), feeds a touch and the back key, pauses,
// resumes and destroys it, and prints what the engine stand-in received.
//   mvn -q test -Dtest=GameLauncher [-Dactivity=com.cyvilor.CyvilorKTActivity] [-Dupdate=folder]
package cyvilorlib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.cyvilor.CyvilorSystem;
import com.cyvilor.update.CyvilorUpdateView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;

import updateserver.UpdateServer;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GameLauncher {
	@Test
	public void launch() throws Exception {
		String folder = System.getProperty("update");
		UpdateServer server = null;
		Bundle state = null;
		if (folder != null) {
			server = new UpdateServer(new File(folder), System.getProperty("process", "PB"));
			server.useAsProxy();
			state = new Bundle();
			state.putBoolean("USE_UPDATE_SYSTEM", true);
		}
		Class<? extends Activity> type = Class.forName(System.getProperty("activity", "com.cyvilor.CyvilorActivity")).asSubclass(Activity.class);
		ActivityController<? extends Activity> c = state == null ? Robolectric.buildActivity(type).setup() : Robolectric.buildActivity(type).setup(state);
		Activity a = c.get();
		if (server != null) {
			runUpdate(a, 120000);
			System.out.println("update server was asked: " + server.requests);
			server.close();
		}
		View game = ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
		long now = SystemClock.uptimeMillis();
		game.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 50, 0));
		game.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, 100, 50, 0));
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		((GLSurfaceView.Renderer) game).onDrawFrame(null);
		c.pause().resume();
		c.pause().stop().destroy();
		shadowOf(getMainLooper()).idle();
		System.out.println("engine received:");
		for (String call : CyvilorLib.calls)
			System.out.println("  " + call);
	}

	/**
	 * Drives the update view as a person would, drawing it and pressing the popup's button, until
	 * the game starts, the activity ends, an alert shows or the time is up.
	 */
	public static void runUpdate(Activity a, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (CyvilorSystem.Updater != null && !a.isFinishing() && alert() == null && System.currentTimeMillis() < end) {
			drawUpdate(a);
			pressPopupButton(a);
			Thread.sleep(50);
		}
		shadowOf(getMainLooper()).idle();
	}

	/** Runs the UI thread's queue, then draws the update view once as the screen would */
	public static void drawUpdate(Activity a) {
		shadowOf(getMainLooper()).idle();
		View view = find(a.getWindow().getDecorView(), CyvilorUpdateView.class);
		if (view != null) {
			int size = Math.max(CyvilorSystem.iScreenWidth, CyvilorSystem.iScreenHeight);
			view.draw(new Canvas(Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)));
		}
	}

	/** Whether the confirm popup is showing, drawn with its button */
	public static boolean popupShowing() throws Exception {
		return (Boolean) updateViewField("DownloadIsPopupShow") && !((Rect) updateViewField("DownloadPopupRect")).isEmpty();
	}

	/** Presses and releases the confirm popup's button when it is showing */
	public static boolean pressPopupButton(Activity a) throws Exception {
		View view = find(a.getWindow().getDecorView(), CyvilorUpdateView.class);
		if (view == null || !popupShowing())
			return false;
		Rect button = (Rect) updateViewField("DownloadPopupRect");
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, button.centerX(), button.centerY(), 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, button.centerX(), button.centerY(), 0));
		return true;
	}

	public static Object updateViewField(String name) throws Exception {
		Field field = CyvilorUpdateView.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(null);
	}

	/** The alert dialog showing now, if any (the download's error spinner is not one) */
	public static AlertDialog alert() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing() ? (AlertDialog) d : null;
	}

	public static View find(View v, Class<?> type) {
		if (type.isInstance(v))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), type);
				if (found != null)
					return found;
			}
		return null;
	}
}
