package com.cyvilor;

/**
 * Pauses and resumes the game's sound as the window loses and gains focus.
 */
public class CyvilorAudio {
	public void onResume() {
		if (CyvilorSystem.bLoadLibaray)
			NativeFuntion.nativeResumeAudio();
	}

	public void onPause() {
		if (CyvilorSystem.bLoadLibaray)
			NativeFuntion.nativePauseAudio();
	}
}
