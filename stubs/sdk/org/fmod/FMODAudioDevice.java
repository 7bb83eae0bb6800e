// Stand-in for FMOD's Android audio device (outside code, not shipped here): it only keeps
// whether the device was started.
package org.fmod;

public class FMODAudioDevice {
	private boolean running = false;

	public synchronized void start() {
		running = true;
	}

	public synchronized void stop() {
		running = false;
	}

	public synchronized boolean isRunning() {
		return running;
	}
}
