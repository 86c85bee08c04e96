/*
 * Sends key packets through BluetoothIO once per 100 ms tick until stopThread is called, then
 * closes the connection. In normal mode a nonzero keyCode goes out every tick. Once it is zero,
 * zero packets follow every tick for 100 ticks, then every 20 ticks. Override mode plays a list of
 * keys instead and then hands back to normal mode.
 */
package com.melderel.rondure_hump.classicbt;

import android.util.Log;

public class OutputThread implements Runnable {

	private BluetoothIO bIO = null;
	private FurniBusProtocol FBP = null;
	private volatile boolean running;
	private int keyCode;
	// after keycode reached 0, zero is sent every cycle while the timer
	// runs down
	private int timer;
	// afterwards zero is sent only every 20 cycles
	private int prescaler;

	private boolean override = false;
	private int[] overrideKeys;
	private int overrideIndex, iteration;

	public OutputThread(BluetoothIO btIO, FurniBusProtocol fbProto) {
		bIO = btIO;
		FBP = fbProto;

		running = true;
	}

	public void changeKeybuffer(int value) {
		keyCode = value;
	}

	public void addKey(int value) {
		// ORs bits into the held keys, so several can be held at once; changeKeybuffer(0) clears
		// them.
		keyCode |= value;
	}

	public void stopThread() {
		running = false;
	}

	@Override
	public void run() {
		prescaler = 0;
		overrideIndex = 0;
		iteration = 0;
		while (running) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
			if (!override) {
				runNormal();
			} else {
				runOverride();
			}
		}

		bIO.closeConnection();
	}

	public void runNormal() {
		if (keyCode != 0) {
			bIO.write(FBP.buildBluetoothPackage(keyCode));
			timer = 100;
		} else {
			if (timer > 0) {
				// Resetting prescaler while the timer runs sends a zero every tick; once the timer
				// hits 0, prescaler counts 19 down to 0, so a zero follows every 20 ticks, about 2
				// s.
				prescaler = 0;
				timer--;
			}
			if (prescaler == 0) {
				bIO.write(FBP.buildBluetoothPackage(0));
				Log.i("OutputThread", "normal: send 0");
				prescaler = 20;
			}
			prescaler--;
		}
	}

	public void runOverride() {
		// Each key takes 11 ticks: 4 sending the key, 6 sending zero, and one that moves on
		// without sending.
		if (iteration < 10) {
			if (iteration < 4) {
				Log.i("OutputThread", "send " + overrideKeys[overrideIndex] + " "+ overrideIndex);
				bIO.write(FBP.buildBluetoothPackage(overrideKeys[overrideIndex]));
				iteration++;
			} else if (iteration < 10) {
				Log.i("OutputThread", "send 0");
				bIO.write(FBP.buildBluetoothPackage(0));
				iteration++;
			}

		} else {
			overrideIndex++;
			iteration = 0;
		}

		if (overrideIndex >= overrideKeys.length) {
			override = false;
			overrideIndex = 0;
			iteration = 0;
			// Setting timer to 100 makes normal mode follow with 100 ticks of zero packets.
			timer = 100;
		}
	}
}
