/*
 * Shows a tappable list of Bluetooth devices. startSearch adds the bonded ones, then registers for
 * discovery results and starts discovery, and every device goes through addDevice into the list
 * BAdapter shows. A tap returns that device's address and closes the screen. onDestroy calls
 * stopSearch, and a subclass changes how devices are found by overriding that pair.
 */
package com.melderel.rondure_hump.activity;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.melderel.rondure_hump.adapter.BAdapter;

import java.util.ArrayList;

/**
 * Lists the bonded devices and those that discovery finds; the chosen device's address goes back
 * to the caller as EXTRA_ADDRESS.
 */
public class ClassicSearchActivity extends Activity {
	public static final String EXTRA_ADDRESS = "com.melderel.rondure_hump.extra.device_address";

	protected BluetoothAdapter mBluetoothAdapter;
	/**
	 * Shared with BAdapter, so each addition shows once notifyDataSetChanged runs.
	 */
	private final ArrayList<BluetoothDevice> mDevices = new ArrayList<BluetoothDevice>();
	private BAdapter mAdapter;

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			addDevice(intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ListView listView = new ListView(this);
		setContentView(listView);
		mAdapter = new BAdapter(this, mDevices);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				setResult(RESULT_OK, new Intent().putExtra(EXTRA_ADDRESS, mDevices.get(position).getAddress()));
				finish();
			}
		});
		// The list and its adapter exist before startSearch, which may add devices straight away.
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		startSearch();
	}

	protected void startSearch() {
		for (BluetoothDevice device : mBluetoothAdapter.getBondedDevices()) {
			addDevice(device);
		}
		// Registered before discovery starts so no found device is missed; stopSearch unregisters
		// it, so the two must stay paired.
		registerReceiver(mReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
		mBluetoothAdapter.startDiscovery();
	}

	protected void stopSearch() {
		mBluetoothAdapter.cancelDiscovery();
		unregisterReceiver(mReceiver);
	}

	protected void addDevice(BluetoothDevice device) {
		// A device is added only once, for example a bonded device that discovery reports again;
		// BluetoothDevice equality compares addresses.
		if (!mDevices.contains(device)) {
			mDevices.add(device);
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onDestroy() {
		stopSearch();
		super.onDestroy();
	}
}
