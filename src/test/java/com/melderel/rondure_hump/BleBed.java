/*
 * Plays a bed on Bluetooth LE for the tests. The constructor turns on the BLE feature, binds a
 * real BluetoothLeService so the activity's bindService gets its binder, enables the adapter and
 * names a remote device. A test lets the app connect, then calls answer() so discovery finds the
 * bed's service, reports() to push a notification into the app's GATT callback, and wrote() or
 * lastWrite() to check what the app sent. keyFrame and packet build the frames the tests compare
 * against.
 */
package com.melderel.rondure_hump;

import static com.melderel.rondure_hump.TestSupport.idle;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.melderel.rondure_hump.ble.BluetoothLeService;
import com.melderel.rondure_hump.classicbt.FurniBusProtocol;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A phone with BLE and the bed on it, played through Robolectric's GATT shadows; every value the
 * app writes to the bed's characteristic is recorded in writes.
 */
final class BleBed {
	static final String ADDRESS = "00:11:22:33:44:66";
	/**
	 * A copy-on-write list, so wrote() can iterate while another thread appends without a
	 * ConcurrentModificationException.
	 */
	final List<byte[]> writes = new CopyOnWriteArrayList<byte[]>();
	final BluetoothDevice device;
	private final BluetoothGattCharacteristic characteristic;

	BleBed() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		BluetoothLeService service = Robolectric.setupService(BluetoothLeService.class);
		// Binding this intent returns the service created above, so the activity talks to that
		// instance.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, BluetoothLeService.class),
				new ComponentName(app, BluetoothLeService.class), service.onBind(null));
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		device = adapter.getRemoteDevice(ADDRESS);
		shadowOf(device).setName("Bed");
		characteristic = new BluetoothGattCharacteristic(BluetoothLeService.CHARACTERISTIC_UUID,
				BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
				BluetoothGattCharacteristic.PERMISSION_WRITE) {
			@Override
			public boolean setValue(byte[] value) {
				// A copy is kept so later changes to the caller's array do not alter what was
				// recorded.
				writes.add(value.clone());
				return super.setValue(value);
			}
		};
		// Gives the characteristic the client-config descriptor, under the UUID the service names.
		characteristic.addDescriptor(new BluetoothGattDescriptor(BluetoothLeService.CLIENT_CONFIG_UUID,
				BluetoothGattDescriptor.PERMISSION_WRITE));
	}

	void saveAsLastDevice() {
		RuntimeEnvironment.getApplication().getSharedPreferences("rondure_hump_config", 0).edit()
				.putString("last_device", ADDRESS).commit();
	}

	BluetoothGatt gatt() {
		List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
		// The most recent GATT is the one from the app's last connect; with none, get(-1) throws
		// IndexOutOfBoundsException.
		return gatts.get(gatts.size() - 1);
	}

	/**
	 * The bed answers the connect that the app started: its service shows up in discovery.
	 */
	void answer() {
		BluetoothGattService service = new BluetoothGattService(BluetoothLeService.SERVICE_UUID,
				BluetoothGattService.SERVICE_TYPE_PRIMARY);
		service.addCharacteristic(characteristic);
		// The service is made discoverable before the connection is reported, so the discovery
		// that follows finds it.
		shadowOf(gatt()).addDiscoverableService(service);
		shadowOf(gatt()).notifyConnection(ADDRESS);
		idle();
	}

	void reports(byte[] status) {
		// A separate characteristic with the same UUID, so setting its value goes around the
		// recording override and adds nothing to writes.
		BluetoothGattCharacteristic notified = new BluetoothGattCharacteristic(BluetoothLeService.CHARACTERISTIC_UUID, 0, 0);
		notified.setValue(status);
		shadowOf(gatt()).getGattCallback().onCharacteristicChanged(gatt(), notified);
		idle();
	}

	boolean wrote(byte[] expected) {
		for (byte[] write : writes) {
			if (Arrays.equals(write, expected)) {
				return true;
			}
		}
		return false;
	}

	byte[] lastWrite() {
		return writes.get(writes.size() - 1);
	}

	static byte[] keyFrame(int code) {
		return new FurniBusProtocol(null).buildBluetoothPackage(code);
	}

	/**
	 * A 16-byte packet of the given kind with its body from byte 3 and its checksum.
	 */
	static byte[] packet(int kind, int... body) {
		// Body values fill bytes 3 to 14, at most 12 of them; a 13th lands on byte 15 and is
		// replaced by the checksum, and more throw ArrayIndexOutOfBoundsException.
		byte[] p = new byte[16];
		p[0] = (byte) 0xED;
		p[1] = (byte) 0x80;
		p[2] = (byte) kind;
		for (int i = 0; i < body.length; i++) {
			p[3 + i] = (byte) body[i];
		}
		int sum = 0;
		for (byte b : p) {
			sum += b;
		}
		// Byte 15 is still 0 while summing, so the checksum is the inverted signed sum of bytes
		// 0–14; packet(0x05) sums −19 − 128 + 5 = −142, and ~(−142) = 141, so the 16 bytes then
		// add up to −1.
		p[15] = (byte) ~sum;
		return p;
	}
}
