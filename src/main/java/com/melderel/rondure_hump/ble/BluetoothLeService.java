/*
 * Bound service that holds one GATT connection to the bed at a time. connect drops any old link,
 * and the callback then runs connection, service discovery and the notification descriptor write
 * in that order. Only after that step is isInit true and the device name shown to the activity.
 * Outgoing packets pass through a queue: write enqueues them, and each onCharacteristicWrite
 * releases the next one. Notified values and disconnects go straight to the MainActivity given
 * through setMainActivity.
 */
package com.melderel.rondure_hump.ble;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.melderel.rondure_hump.activity.MainActivity;

import java.util.LinkedList;
import java.util.UUID;

/**
 * The GATT link to the bed: service 0xFFE0, characteristic 0xFFE1 for writes and status
 * notifications. Writes go out one at a time, in order.
 */
public class BluetoothLeService extends Service {
	public static final String TAG = BluetoothLeService.class.getSimpleName();
	/**
	 * These are 16-bit ids expanded with the Bluetooth base UUID; 0x2902 is the standard Client
	 * Characteristic Configuration descriptor.
	 */
	public static final UUID SERVICE_UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
	public static final UUID CHARACTERISTIC_UUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
	public static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	// true from connect until the services are discovered
	public boolean isDiscoverying;
	/**
	 * Set once the link reports connected, before the services are known; cleared by disconnect.
	 */
	public boolean isConnected;
	// notifications of the characteristic are enabled
	public boolean isInit;

	/**
	 * The callback calls this without a null check, so setMainActivity must come before connect.
	 */
	private MainActivity mainActivity;
	private BluetoothGatt mBluetoothGatt;
	private BluetoothGattCharacteristic mCharacteristic;
	private final LinkedList<byte[]> mWriteQueue = new LinkedList<byte[]>();
	/**
	 * True while a write has been issued and its onCharacteristicWrite has not arrived yet;
	 * Android's GATT client allows only one pending operation.
	 */
	private boolean mWriting;

	/**
	 * Lets a component bound in the same process get this instance directly.
	 */
	public class LocalBinder extends Binder {
		public BluetoothLeService getService() {
			return BluetoothLeService.this;
		}
	}

	private final IBinder mBinder = new LocalBinder();

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	public void setMainActivity(MainActivity mainActivity) {
		this.mainActivity = mainActivity;
	}

	public void connect(String address) {
		// Closing the old link first also empties the queue, so packets meant for the earlier
		// device are not sent to the new one.
		disconnect();
		isDiscoverying = true;
		// autoConnect false asks for a direct connection attempt.
		mBluetoothGatt = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
				.connectGatt(this, false, mGattCallback);
	}

	public synchronized void disconnect() {
		// The field is cleared before closing, so the reference is not used after close.
		BluetoothGatt gatt = mBluetoothGatt;
		mBluetoothGatt = null;
		if (gatt != null) {
			gatt.disconnect();
			gatt.close();
		}
		mCharacteristic = null;
		mWriteQueue.clear();
		mWriting = false;
		isDiscoverying = false;
		isConnected = false;
		isInit = false;
	}

	public synchronized void write(byte[] bytes) {
		// If a write is already pending, the packet waits until onCharacteristicWrite takes it.
		mWriteQueue.add(bytes);
		if (!mWriting) {
			writeNext();
		}
	}

	private synchronized void writeNext() {
		// poll gives null on an empty queue, which ends the chain with mWriting false. A packet
		// taken while mCharacteristic is still null is discarded.
		byte[] next = mWriteQueue.poll();
		mWriting = next != null && mCharacteristic != null;
		if (mWriting) {
			mCharacteristic.setValue(next);
			// A refused write is logged and skipped, and the recursion moves on to the next packet
			// so the queue keeps moving.
			if (!mBluetoothGatt.writeCharacteristic(mCharacteristic)) {
				Log.e(TAG, "write refused");
				writeNext();
			}
		}
	}

	/**
	 * These callbacks run on a Bluetooth binder thread, not the main thread, and they touch the
	 * same fields as the synchronized methods.
	 */
	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				isConnected = true;
				// Discovery is requested once the link is up; onServicesDiscovered continues the
				// set-up.
				gatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				// disconnect resets all flags and the queue; the empty name tells the activity
				// that the link is gone.
				disconnect();
				mainActivity.updateDeviceNameStatus("");
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			isDiscoverying = false;
			BluetoothGattService service = gatt.getService(SERVICE_UUID);
			// A missing service or a missing characteristic leaves mCharacteristic null and stops
			// the set-up, so isInit stays false.
			mCharacteristic = service == null ? null : service.getCharacteristic(CHARACTERISTIC_UUID);
			if (mCharacteristic == null) {
				Log.e(TAG, "the bed's characteristic is missing");
				return;
			}
			// setCharacteristicNotification only enables local delivery; writing the descriptor
			// asks the bed to send notifications.
			gatt.setCharacteristicNotification(mCharacteristic, true);
			BluetoothGattDescriptor descriptor = mCharacteristic.getDescriptor(CLIENT_CONFIG_UUID);
			descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			gatt.writeDescriptor(descriptor);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			// Each descriptor write result decides isInit; the device name reaches the activity
			// only on success.
			isInit = status == BluetoothGatt.GATT_SUCCESS;
			if (isInit) {
				mainActivity.updateDeviceNameStatus(gatt.getDevice().getName());
			}
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			// Called whatever the status, so a failed write still lets the queue move on.
			writeNext();
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			// The raw value is handed on without decoding.
			mainActivity.updateBleStatus(characteristic.getValue());
		}
	};

	@Override
	public void onDestroy() {
		disconnect();
		super.onDestroy();
	}
}
