/*
 * Wraps the streams of the socket held by a BluetoothConnection for polled reads and writes. Every
 * read and write synchronizes on that connection object, the same monitor used by its synchronized
 * reConnect and getClose, so stream use and reconnecting cannot run at once. The streams are
 * static, so all instances share whichever socket was opened last. Reads never block; they take
 * only what available() reports and then sleep for an adaptive delay. A failed write, or a write
 * with no streams, triggers a reconnect.
 */
package com.melderel.rondure_hump.classicbt;

import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BluetoothIO {
	private static InputStream BtInputStream = null;
	private static OutputStream BtOutputStream = null;
	/**
	 * Poll delay in milliseconds, kept by read() between 5 and 200.
	 */
	protected int readDelay = 10;
	private BluetoothConnection lastBtConnection = null;

	public BluetoothIO(BluetoothConnection btCon) {
		lastBtConnection = btCon;
		// With no socket yet, both streams are cleared and the next write tries to reconnect.
		synchronized (lastBtConnection) {
			BluetoothSocket socket = btCon.getSocket();
			if (socket != null) {
				try {
					BtInputStream = socket.getInputStream();
					BtOutputStream = socket.getOutputStream();
				} catch (IOException e) {
					Log.e("BLUETOOTH_IO", "I/O: No Input/Output Stream");
				}
			} else {
				BtInputStream = null;
				BtOutputStream = null;
			}
		}
	}

	public int read(byte[] buffer) {
		int length = 0;
		synchronized (lastBtConnection) {
			try {
				if (BtInputStream != null) {
					length = BtInputStream.available();
					// Reads at most the bytes already buffered and at most the buffer size, e.g.
					// 12 available into a 1-byte buffer reads 1; nothing available returns 0
					// instead of blocking.
					if (length > buffer.length) {
						length = buffer.length;
					}
					if (length > 0) {
						length = BtInputStream.read(buffer, 0, length);
					} else {
						length = 0;
					}
				} else {
					// Without streams the read just waits 200 ms and returns 0; only write()
					// reconnects.
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
					}
				}
			} catch (IOException e) {
				Log.e("BLUETOOTH_IO",
						"I/O: Cannot read Buffer - " + e.getMessage());
				try {
					Thread.sleep(50);
				} catch (InterruptedException ex) {
				}
			} catch (Exception e) {
				Log.e("BLUETOOTH_IO",
						"unknown Exception: Cannot read Buffer - " + e.getMessage());
				try {
					Thread.sleep(50);
				} catch (InterruptedException ex) {
				}
			}

		}
		// if we get no data, we wake up less often
		// takes some time to go to max waiting, but also takes some time to
		// react to short term packages again
		// now set receive polling time depending on actual receiving data (if
		// we really get some data...)
		if (length == 0) {
			// Each empty read adds 1 ms up to 200, so from the start value of 10 it takes 190
			// empty reads to reach the maximum; a read with data subtracts 5 and clamps to 5..100.
			// The sleep is outside the lock, so writers are not held up.
			readDelay += 1;
			if (readDelay > 200)
				readDelay = 200;
			try {
				Thread.sleep(readDelay);
			} catch (InterruptedException e) {
			}
		} else {
			readDelay -= 5;
			if (readDelay < 5)
				readDelay = 5;
			if (readDelay > 100)
				readDelay = 100;

		}
		return length;
	}

	public void write(byte[] bytes) {
		synchronized (lastBtConnection) {
			try {
				if (BtOutputStream != null) {
					BtOutputStream.write(bytes);
				}
			} catch (IOException e) {
				Log.e("BLUETOOTH_IO",
						"I/O: Cannot write Bytes - trying to reconnect... - "
								+ e.getMessage());
				// Clearing both streams sends this call into the reconnect step below.
				BtInputStream = null;
				BtOutputStream = null;
			}

			if ((BtOutputStream == null) || (BtInputStream == null)) {
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
				}
				// reConnect locks the same object already held here, and Java monitors are
				// reentrant, so it runs; a null result leaves the streams null for the next write
				// to retry.
				BluetoothSocket socket = lastBtConnection.reConnect();
				if (socket != null) {
					try {
						BtInputStream = socket.getInputStream();
						BtOutputStream = socket.getOutputStream();
					} catch (Exception ex) {
						BtInputStream = null;
						BtOutputStream = null;
					}
				}
			}
		}
	}

	public void closeConnection() {
		lastBtConnection.getClose();
	}

}
