/*
 * Swaps the parent's classic discovery for a BLE scan. The parent calls startSearch from onCreate
 * and stopSearch from onDestroy, and these override them. Each scan hit is posted to the UI thread
 * and passed to addDevice, whose duplicate check drops repeated hits.
 */
package com.melderel.rondure_hump.activity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

/**
 * The device list of ClassicSearchActivity, filled by a BLE scan.
 */
public class BleSearchActivity extends ClassicSearchActivity {
	private final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
			runOnUiThread(new Runnable() {
				public void run() {
					addDevice(device);
				}
			});
		}
	};

	@Override
	protected void startSearch() {
		mBluetoothAdapter.startLeScan(mLeScanCallback);
	}

	@Override
	protected void stopSearch() {
		mBluetoothAdapter.stopLeScan(mLeScanCallback);
	}
}
