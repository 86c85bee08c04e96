/*
 * Loops until stopThread clears the volatile flag, parsing one packet per pass and handing the
 * stored status byte to MainActivity.updateLedStatus.
 */
package com.melderel.rondure_hump.classicbt;

import com.melderel.rondure_hump.activity.MainActivity;

public class InputThread implements Runnable {

	private FurniBusProtocol FBP = null;
	private MainActivity owner = null; // the UI thread

	private volatile boolean running;

	public InputThread(FurniBusProtocol fbProto, MainActivity mOwner) {
		FBP = fbProto;
		owner = mOwner;

		running = true;
	}

	public void stopThread() {
		running = false;
	}

	@Override
	public void run() {
		int status;
		while (running) {
			// A failed parse leaves the previous status, initially -1, to be passed on again.
			FBP.getLednumberAndStatus();

			FBP.getLedCode();

			status = FBP.getStatus();

			owner.updateLedStatus((byte) status);
		}
	}
}
