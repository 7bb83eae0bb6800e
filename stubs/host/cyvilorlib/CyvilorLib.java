// Stand-in for the game engine library libCyvilorLib.so (the native engine, not rebuilt). Under
// Robolectric it takes every native method of NativeFuntion and keeps what it was given, one line
// a call, for the launcher and the tests to read.
package cyvilorlib;

import com.cyvilor.NativeFuntion;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.List;

@Implements(NativeFuntion.class)
public class CyvilorLib {
	/** Each call as "name arg arg ..." in the order it came */
	public static final List<String> calls = new ArrayList<String>();
	/** What the game's build answers for its IDs: 4 bytes each for the game and platform */
	public static String gameId = "G001";
	public static String platformId = "P001";
	public static String lguAppId = "OA00000001";

	@Resetter
	public static void reset() {
		synchronized (calls) {
			calls.clear();
		}
	}

	static void record(String name, Object... args) {
		StringBuilder line = new StringBuilder(name);
		for (Object arg : args)
			line.append(' ').append(arg);
		synchronized (calls) {
			calls.add(line.toString());
		}
	}

	/** The calls so far whose line starts with prefix */
	public static List<String> calls(String prefix) {
		List<String> found = new ArrayList<String>();
		synchronized (calls) {
			for (String call : calls)
				if (call.startsWith(prefix))
					found.add(call);
		}
		return found;
	}

	@Implementation
	protected static void nativeSetDeviceResolution(int width, int height) { record("nativeSetDeviceResolution", width, height); }
	@Implementation
	protected static void nativeSetResourceDirectory(String path) { record("nativeSetResourceDirectory", path); }
	@Implementation
	protected static void nativeSetDocumentDirectory(String path) { record("nativeSetDocumentDirectory", path); }
	@Implementation
	protected static void nativeSetDataResourceDirectory(String path) { record("nativeSetDataResourceDirectory", path); }
	@Implementation
	protected static void nativeHandleEvent(int type, int arg1, int arg2, int arg3, int arg4) { record("nativeHandleEvent", type, arg1, arg2, arg3, arg4); }
	@Implementation
	protected static void nativePauseAudio() { record("nativePauseAudio"); }
	@Implementation
	protected static void nativeResumeAudio() { record("nativeResumeAudio"); }
	@Implementation
	protected static void nativePauseClet() { record("nativePauseClet"); }
	@Implementation
	protected static void nativeResumeClet() { record("nativeResumeClet"); }
	@Implementation
	protected static void nativeDone() { record("nativeDone"); }
	@Implementation
	protected static boolean nativeKSPayResult(int result) { record("nativeKSPayResult", result); return true; }
	@Implementation
	protected static boolean nativeBoKuResult(int result) { record("nativeBoKuResult", result); return true; }
	@Implementation
	protected static void nativeCyvilorCerficationResult(int result) { record("nativeCyvilorCerficationResult", result); }
	@Implementation
	protected static void nativePuchaseComplete() { record("nativePuchaseComplete"); }
	@Implementation
	protected static void nativePuchaseCancel() { record("nativePuchaseCancel"); }
	@Implementation
	protected static void nativePuchaseFail(int code) { record("nativePuchaseFail", code); }
	@Implementation
	protected static String nativeGetGameID() { record("nativeGetGameID"); return gameId; }
	@Implementation
	protected static String nativeGetPlatformID() { record("nativeGetPlatformID"); return platformId; }
	@Implementation
	protected static String nativeGetLGUAppID() { record("nativeGetLGUAppID"); return lguAppId; }
}
