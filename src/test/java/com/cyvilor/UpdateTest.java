/*
 * Runs the update flow of CyvilorActivity against an UpdateServer that serves a temporary folder,
 * driving the update view with the GameLauncher helpers until the game starts, the activity
 * finishes or an alert shows. Each test lays out a server folder with serve, starts the activity
 * with the update system on, and then checks three things: the requests the server logged, the
 * files copied under CyvilorSystem.property.ResDestPath, and the engine calls CyvilorLib recorded.
 * Several tests start the activity twice to check what the second run keeps or skips. The server
 * is closed after each test.
 */
package com.cyvilor;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.cyvilor.update.CyvilorUpdateView;

import cyvilorlib.CyvilorLib;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Timer;
import java.util.TimerTask;

import updateserver.UpdateServer;

import static cyvilorlib.GameLauncher.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class UpdateTest extends GameTestBase {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	UpdateServer server;

	/** A server folder: the launcher APK of the given version, and the service "latest" with the engine library and the given files */
	File serve(String processId, String apkVersion, String... files) throws Exception {
		File root = folder.getRoot();
		// The APK is named by the version string, so serve("PB", "1.1") writes 1.1.apk, whose
		// length the installer test compares with the downloaded copy.
		Files.copy(new File("target/resources.ap_").toPath(), new File(root, apkVersion + ".apk").toPath());
		put(root, "latest/libs/armeabi/libCyvilorLib.so", Files.readAllBytes(new File("target/engine/libCyvilorLib.so").toPath()));
		for (String file : files)
			put(root, "latest/" + file, ("content of " + file + "\n").repeat(200).getBytes());
		// The server is kept in the field so stopServer can close it and tests can read and clear
		// its request log.
		server = new UpdateServer(root, processId);
		server.useAsProxy();
		return root;
	}

	static void put(File root, String path, byte[] data) throws Exception {
		File file = new File(root, path);
		// Parent folders are made first because paths such as latest/libs/armeabi/libCyvilorLib.so
		// are nested.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), data);
	}

	@After
	public void stopServer() throws Exception {
		// A test that failed before calling serve leaves server null, so close is only called on a
		// server that was made.
		if (server != null)
			server.close();
	}

	static CyvilorActivity start() {
		Bundle state = new Bundle();
		// The update path is chosen through this flag in the bundle passed to setup as the saved
		// instance state.
		state.putBoolean("USE_UPDATE_SYSTEM", true);
		return Robolectric.buildActivity(CyvilorActivity.class).setup(state).get();
	}

	static File local(String path) {
		// Resolves against the destination path the activity sets up, so it is meaningful only
		// after start.
		return new File(CyvilorSystem.property.ResDestPath, path);
	}

	/** Answers the alert showing now, which must have that title */
	static void answer(String title, int button) {
		AlertDialog alert = alert();
		assertEquals(title, shadowOf(alert).getTitle().toString());
		alert.getButton(button).performClick();
		// The looper is idled after the click so the button's handler, such as finishing the
		// activity, has run before the caller checks.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/** Draws the update view until its confirm popup shows, and gives whether it did */
	static boolean awaitPopup(CyvilorActivity a) throws Exception {
		// At most 200 rounds of 50 ms, about ten seconds. Each round idles and draws, because
		// popupShowing needs a non-empty button rectangle as well as the show flag.
		for (int i = 0; i < 200 && !popupShowing(); i++) {
			drawUpdate(a);
			Thread.sleep(50);
		}
		return popupShowing();
	}

	@Test
	public void firstRunDownloadsThenStartsGameAndNextStartSkipsPopup() throws Exception {
		serve("PB", "1.0", "data/level1.dat");
		CyvilorActivity a = start();
		assertNotNull(CyvilorSystem.Updater);
		assertTrue(awaitPopup(a));
		View view = find(a.getWindow().getDecorView(), CyvilorUpdateView.class);
		// The second logged request must be the resource listing for the latest subject. No engine
		// call may be made before the popup is confirmed.
		assertTrue(server.requests.get(1).startsWith("/update/res_listing.aspx?subject=latest"));
		assertTrue(CyvilorLib.calls.isEmpty());

		// runUpdate keeps drawing and pressing the popup until Updater is cleared, which the next
		// line checks.
		runUpdate(a, 30000);
		assertNull(CyvilorSystem.Updater);
		// After the update the engine is pointed at the download folder and is given the screen
		// size exactly once.
		assertEquals("[nativeSetDataResourceDirectory " + CyvilorSystem.property.ResDestPath + "]", CyvilorLib.calls("nativeSetDataResourceDirectory").toString());
		assertEquals(1, CyvilorLib.calls("nativeSetDeviceResolution").size());
		assertArrayEquals(Files.readAllBytes(new File(folder.getRoot(), "latest/data/level1.dat").toPath()), Files.readAllBytes(local("data/level1.dat").toPath()));
		// The view's private download timer is read by reflection. Timer.schedule throws
		// IllegalStateException only on a cancelled timer, which shows the timer was stopped.
		Field timer = CyvilorUpdateView.class.getDeclaredField("DownloadTimer");
		timer.setAccessible(true);
		assertThrows(IllegalStateException.class, () -> ((Timer) timer.get(view)).schedule(new TimerTask() { public void run() { } }, 0));

		// The log and recorded calls are cleared so the counts below cover only the second run. A
		// single request there shows nothing is downloaded again.
		server.requests.clear();
		CyvilorLib.reset();
		CyvilorActivity again = start();
		runUpdate(again, 30000);
		assertNull(CyvilorSystem.Updater);
		assertEquals(1, server.requests.size());
		assertEquals(1, CyvilorLib.calls("nativeSetDeviceResolution").size());
	}

	@Test
	public void droppedConnectionDownloadsTheFileAgain() throws Exception {
		File root = serve("PB", "1.0", "data/level1.dat");
		// With the server's cut set to 1000, the 5400-byte level1.dat is interrupted, yet the
		// local copy must still match the served one byte for byte.
		server.cut = 1000;
		runUpdate(start(), 30000);
		assertNull(CyvilorSystem.Updater);
		assertArrayEquals(Files.readAllBytes(new File(root, "latest/data/level1.dat").toPath()), Files.readAllBytes(local("data/level1.dat").toPath()));
	}

	@Test
	public void newerApkOpensInstallerAndItsResultEndsApp() throws Exception {
		// Serving version 1.1 with no data files makes the APK the only new thing, so the outcome
		// checked is the installer request.
		File root = serve("PB", "1.1");
		CyvilorActivity a = start();
		runUpdate(a, 30000);
		assertNull(CyvilorSystem.Updater);
		shadowOf(android.os.Looper.getMainLooper()).idle();

		// The installer is started for a result with code APKUPDATE_RESULT. The saved APK is
		// banner_1.1.apk and must be as long as the served 1.1.apk.
		ShadowActivity.IntentForResult install = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(CyvilorSystem.APKUPDATE_RESULT, install.requestCode);
		assertEquals("application/vnd.android.package-archive", install.intent.getType());
		File apk = new File(install.intent.getData().getPath());
		assertEquals("banner_1.1.apk", apk.getName());
		assertEquals(new File(root, "1.1.apk").length(), apk.length());
		assertFalse(a.isFinishing());
		// The activity runs until the installer's cancelled result arrives and finishes it once
		// the looper has run.
		shadowOf(a).receiveResult(install.intent, android.app.Activity.RESULT_CANCELED, null);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(a.isFinishing());
	}

	@Test
	public void gzipFileIsUnpackedInPlace() throws Exception {
		// With this process ID, requests carry compress=2 as checked below. The unpacked
		// level1.dat must match the served one, and no .zip copy may remain beside it.
		File root = serve("SZ", "1.0", "a.dat", "data/level1.dat");
		// a.dat comes first as a damaged archive; the files after it are still unpacked
		server.damaged = "a.dat";
		runUpdate(start(), 30000);
		assertNull(CyvilorSystem.Updater);
		assertTrue(String.join(" ", server.requests).contains("level1.dat&compress=2"));
		assertArrayEquals(Files.readAllBytes(new File(root, "latest/data/level1.dat").toPath()), Files.readAllBytes(local("data/level1.dat").toPath()));
		assertFalse(local("data/level1.dat.zip").exists());
	}

	@Test
	public void brokenDownloadResumesFromStepFile() throws Exception {
		// A size of 0 keeps every file at its default body, for example 3400 bytes for a.dat.
		brokenDownloadResumes("PB", 0);
	}

	@Test
	public void brokenMergedDownloadResumesAfterItsLastWholeBatch() throws Exception {
		// a and b each fill most of a 1 MB batch, so b is queued for a batch of its own
		brokenDownloadResumes("M1", 600000);
	}

	/** b.dat is missing on the server at first: the run stops, and the next start downloads b and c, not a */
	void brokenDownloadResumes(String processId, int size) throws Exception {
		File root = serve(processId, "1.0", "a.dat", "b.dat", "c.dat");
		// For a nonzero size, a.dat and b.dat are replaced by that many zero bytes while c.dat
		// keeps its default body.
		if (size > 0)
			for (String file : new String[] { "a.dat", "b.dat" })
				put(root, "latest/" + file, new byte[size]);
		CyvilorActivity a = start();
		assertTrue(awaitPopup(a));
		File b = new File(root, "latest/b.dat");
		File kept = new File(root, "b.kept");
		// b.dat is moved aside only after the popup shows, so the run then fails on it.
		Files.move(b.toPath(), kept.toPath());
		runUpdate(a, 30000);
		assertTrue(local("a.dat").exists());
		assertFalse(local("b.dat").exists());
		// The failed run keeps a.dat and the step file; the second start uses them so that a.dat
		// is not requested again.
		assertTrue(local("cyvilor_update.step").exists());
		answer("접속오류", DialogInterface.BUTTON_POSITIVE);
		assertTrue(a.isFinishing());

		Files.move(kept.toPath(), b.toPath(), StandardCopyOption.REPLACE_EXISTING);
		server.requests.clear();
		runUpdate(start(), 30000);
		assertNull(CyvilorSystem.Updater);
		// All requests of the second run are joined so a single contains check covers each name.
		// The step file must be gone once the run completes.
		String asked = String.join(" ", server.requests);
		assertFalse(asked.contains("a.dat"));
		assertTrue(asked.contains("b.dat") && asked.contains("c.dat"));
		assertTrue(local("c.dat").exists());
		assertFalse(local("cyvilor_update.step").exists());
	}

	@Test
	public void serverNoticesGiveTheirDialogs() throws Exception {
		File root = serve("PB", "1.0");
		// A notice is a braced keyword followed by |-separated fields. The maintenance notice ends
		// in the titled error alert, whose positive button finishes the activity.
		Files.write(new File(root, "notice").toPath(), "{maintenance}|until 10:00".getBytes());
		CyvilorActivity a = start();
		runUpdate(a, 30000);
		answer("접속오류", DialogInterface.BUTTON_POSITIVE);
		assertTrue(a.isFinishing());

		// The closed notice carries a package name and a store URI. Confirming its alert opens
		// that URI and finishes the activity.
		Files.write(new File(root, "notice").toPath(), "{closed}|com.other.game|market://details?id=com.other.game".getBytes());
		CyvilorActivity closed = start();
		runUpdate(closed, 30000);
		answer("최신버전 업데이트", DialogInterface.BUTTON_POSITIVE);
		Intent store = shadowOf(closed).getNextStartedActivity();
		assertEquals("market://details?id=com.other.game", store.getDataString());
		assertTrue(closed.isFinishing());
	}

	@Test
	public void backDuringDownloadAsksToQuitAndCancelGoesOn() throws Exception {
		serve("PB", "1.0", "data/level1.dat");
		CyvilorActivity a = start();
		assertTrue(awaitPopup(a));
		// The popup is confirmed first so the back key arrives while the download is running.
		assertTrue(pressPopupButton(a));
		// onKeyDown consumes the key, and the quit prompt shows after the looper runs. Its
		// negative button declines quitting, so the download goes on until the game starts and the
		// screen size is sent once.
		assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		answer("게임종료", DialogInterface.BUTTON_NEGATIVE);

		runUpdate(a, 30000);
		assertNull(CyvilorSystem.Updater);
		assertFalse(a.isFinishing());
		assertEquals(1, CyvilorLib.calls("nativeSetDeviceResolution").size());
	}
}
