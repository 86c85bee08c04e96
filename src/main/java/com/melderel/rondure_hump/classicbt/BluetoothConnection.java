package com.melderel.rondure_hump.classicbt;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Build;
import android.os.ParcelUuid;
import android.util.Log;

import com.melderel.rondure_hump.R;
import com.melderel.rondure_hump.activity.MainActivity;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.UUID;

/**
 * Manages one RFCOMM socket to the last peer address; socket access is synchronized on this
 * object.
 */
public class BluetoothConnection {

	// address of the peer used for (re)connecting
	private String lastMacAddress;

	// this is a default BT - UUID
	private final static UUID MY_UUID = UUID
			.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private BluetoothAdapter myBluetoothAdapter = null;// 获得一个BluetoothAdapter对象
	private BluetoothSocket btSocket = null;

	private MainActivity uiActivity;

	public BluetoothConnection(MainActivity act) {
		lastMacAddress = null;
		uiActivity = act;
		myBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	}

	// return last used Socket (may be NULL)
	public synchronized BluetoothSocket getSocket() {
		return btSocket;
	}

	// this method can be called from any thread - attempt to return a usable
	// socket
	// no socket means - no cable (or broken connection
	@TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1)
	public synchronized BluetoothSocket reConnect() {

		BluetoothDevice device = null;

		// device supports Bluetooth?
		if (myBluetoothAdapter == null) {
			uiActivity.showRemoteMessage(R.string.bt_not_supported);
			return null;
		}

		// Bluetooth enabled?
		if (!myBluetoothAdapter.isEnabled()) {
			uiActivity.showRemoteMessage(R.string.bt_off);
			return null;
		}

		// The message shown depends only on whether a peer address is known, before any connection
		// attempt.
		if ((lastMacAddress != null) && (lastMacAddress.length() != 0)) {
			uiActivity.showRemoteMessage(R.string.bt_connecting_last);
		} else {
			uiActivity.showRemoteMessage(R.string.bt_connect_failed);
		}

		// remove old socket
		getClose();

		// stop any running discovery before connecting
		myBluetoothAdapter.cancelDiscovery();

		// With no stored address there is nothing to connect to, so null means no connection.
		if ((lastMacAddress == null) || (lastMacAddress.length() == 0)) {
			// no last address given

			btSocket = null;
			return btSocket;
		}

		// get device - by address
		device = myBluetoothAdapter.getRemoteDevice(lastMacAddress);

		// paired ?
		if (device.getBondState() == BluetoothDevice.BOND_NONE) {
			// pairing
			try {
				// Pairing starts through reflection on createBond; if that fails the connection is
				// still tried.
				Method m = device.getClass()
						.getDeclaredMethod("createBond", (Class[]) null);
				m.setAccessible(true);
				m.invoke(device, (Object[]) null);
			} catch (Exception e) {
				// can't pair - give up and use client anyway
			}
		}

		// pairing still in progress
		if (device.getBondState() == BluetoothDevice.BOND_BONDING) {
			// give OS time to close old rfcomm channel and to do pairing
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
			}
			btSocket = null;
			return btSocket;
		}

		// try faster connection
		// device offers the networking service?
		BluetoothClass bc = device.getBluetoothClass();

		// Only devices that advertise the networking service try the insecure socket first.
		if (bc.hasService(BluetoothClass.Service.NETWORKING)) {

			// prefer an insecure rfcomm socket; below API 10 it is created
			// through reflection
			if (btSocket == null) {
				try {
					// API 10 adds createInsecureRfcommSocketToServiceRecord; older systems build
					// the socket through a hidden constructor.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
						// 2.3 or higher
						btSocket = device
								.createInsecureRfcommSocketToServiceRecord(MY_UUID);
					} else {
						Constructor<BluetoothSocket> constructor = BluetoothSocket.class
								.getDeclaredConstructor(new Class[] {
										Integer.TYPE, Integer.TYPE,
										Boolean.TYPE, Boolean.TYPE,
										BluetoothDevice.class, Integer.TYPE,
										ParcelUuid.class });
						if (constructor != null) {
							constructor.setAccessible(true);
							Field f_rfcomm_type = BluetoothSocket.class
									.getDeclaredField("TYPE_RFCOMM");
							f_rfcomm_type.setAccessible(true);
							int rfcomm_type = (Integer) f_rfcomm_type.get(null);
							btSocket = constructor.newInstance(new Object[] {
									Integer.valueOf(rfcomm_type),
									Integer.valueOf(-1),
									Boolean.valueOf(false),
									Boolean.valueOf(true), device,
									Integer.valueOf(-1), new ParcelUuid(MY_UUID) });
						}
					}
				} catch (Exception e) {
					// mainly NoSuchMethod - can't continue now! So give up
					Log.e("BluetoothConnection", "getConnect(): Socket creation failed 2");
					uiActivity.showRemoteMessage(R.string.bt_connect_failed);
					btSocket = null;

				}
			}
		} else {
			btSocket = null;
		}

		// fall back to a secure rfcomm socket
		if (btSocket == null) {
			try {
				btSocket = device.createRfcommSocketToServiceRecord(MY_UUID);
				// try a rfcomm record (according to docs: will just work for
				// paired devices)
			} catch (IOException e) {
				Log.e("BluetoothConnection", "getConnect(): Socket creation failed 1");
				uiActivity.showRemoteMessage(R.string.bt_connect_failed);
				btSocket = null;
			}
		}

		if (btSocket != null) {
			try {
				btSocket.connect();
				Log.i("BluetoothConnection", "GET CONNECT: Bluetooth connection established");
				uiActivity.showRemoteMessage(R.string.bt_connected);
				uiActivity.updateDeviceNameStatus(uiActivity.getmBtName());
			} catch (IOException connectException) {
				// Unable to connect; close the socket and get out
				Log.d("BluetoothConnection", "GET CONNECT: connect() failed",
						connectException);
				uiActivity.showRemoteMessage(R.string.bt_connect_failed);

				// A failed connect closes the socket and leaves btSocket null, so callers see null
				// on any failure.
				try {
					btSocket.close();
				} catch (IOException closeException) {
					Log.e("BluetoothConnection",
							"GET CONNECT: Unable to close socket during connection failure",
							closeException);
				}
				btSocket = null;
			}
		}

		return btSocket;
	}

	// save MAC-address for reconnect
	public void setPeer(String mac_address) {
		lastMacAddress = mac_address;
	}

	// close Socket
	public synchronized void getClose() {
		if (btSocket != null) {
			try {
				btSocket.close();
				Log.i("BluetoothConnection", "GET CLOSE: Bluetooth conncetion closed");
				uiActivity.showRemoteMessage(R.string.bt_closed);
				uiActivity.updateDeviceNameStatus("");
			} catch (IOException e) {
				Log.d("BluetoothConnection", "GET CLOSE: Unable to close socket", e);
			}
		}
		btSocket = null;
	}

}
