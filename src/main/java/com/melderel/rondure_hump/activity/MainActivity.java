/*
 * Central screen: it swaps screens into one container, loads App's settings from preferences, and
 * owns the link to the bed. The link mode is fixed at startup by whether the phone has BLE. In
 * classic mode, a connect thread builds a BluetoothIO, a FurniBusProtocol over it, and the reader
 * and writer threads. In BLE mode, frames go through the bound BluetoothLeService. Status from the
 * link is posted to the UI thread and passed to whichever fragment is showing, and each weather
 * refresh sends two HTTP requests.
 */
package com.melderel.rondure_hump.activity;

import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;

import com.google.gson.Gson;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.melderel.rondure_hump.R;
import com.melderel.rondure_hump.ble.BluetoothLeService;
import com.melderel.rondure_hump.classicbt.BluetoothConnection;
import com.melderel.rondure_hump.classicbt.BluetoothIO;
import com.melderel.rondure_hump.classicbt.FurniBusProtocol;
import com.melderel.rondure_hump.classicbt.InputThread;
import com.melderel.rondure_hump.classicbt.OutputThread;
import com.melderel.rondure_hump.fragment.AlarmFragment;
import com.melderel.rondure_hump.fragment.AlarmSettingsFragment;
import com.melderel.rondure_hump.fragment.AngleFragment;
import com.melderel.rondure_hump.fragment.RemoteHFragment;
import com.melderel.rondure_hump.fragment.RemoteM2Fragment;
import com.melderel.rondure_hump.fragment.RemoteM3Fragment;
import com.melderel.rondure_hump.fragment.RemoteMFragment;
import com.melderel.rondure_hump.fragment.SettingsFragment;
import com.melderel.rondure_hump.fragment.SleepFragment;
import com.melderel.rondure_hump.fragment.WeatherFragment;
import com.melderel.rondure_hump.fragment.WeatherSettingsFragment;
import com.melderel.rondure_hump.model.CurrentDayCondition;
import com.melderel.rondure_hump.model.FiveDayCondition;
import com.melderel.rondure_hump.model.LocationCondition;
import com.melderel.rondure_hump.util.App;
import com.melderel.rondure_hump.util.Constants;
import com.melderel.rondure_hump.util.CustomToast;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds the five top screens under a tab bar and the link to the bed: classic Bluetooth through
 * the classicbt package, or BLE through BluetoothLeService when the phone has BLE.
 */
public class MainActivity extends FragmentActivity {
	public static final String TAG = MainActivity.class.getSimpleName();
	/**
	 * Request code that ties the search screen's result to onActivityResult.
	 */
	private static final int REQUEST_DEVICE = 1;
	/**
	 * Indexed by goToFragment's index, so the order must match its cases 0 to 7.
	 */
	private static final String[] VIEW_SELECTIONS = { "remote", "weather", "sleep", "alarm", "settings",
			"weathersettings", "alarmsettings", "angle" };
	/**
	 * Tab i opens goToFragment(i), so this order must match cases 0 to 4.
	 */
	private static final int[] TAB_IDS = { R.id.tab_remote, R.id.tab_weather, R.id.tab_sleep,
			R.id.tab_alarm, R.id.tab_settings };

	private App globalVariables;
	private SharedPreferences mRondurePrefs;
	/**
	 * Created on the main thread along with the activity, so anything posted to it, mKeyRepeater
	 * included, runs on the UI thread.
	 */
	private final Handler mHandler = new Handler();

	// classic Bluetooth
	private BluetoothConnection mBtConnection;
	private BluetoothIO mBtIO;
	/**
	 * Built with a null BluetoothIO so that sendKey has a frame builder before any classic
	 * connect. Only connectClassic replaces it, so BLE mode keeps this instance.
	 */
	private FurniBusProtocol mFurniBus = new FurniBusProtocol(null);
	private OutputThread mOutputThread;
	private InputThread mInputThread;
	/**
	 * The thread running mOutputThread, kept so stopClassicThreads can join it.
	 */
	private Thread mOutputWorker;
	/**
	 * True from the call to connectClassic until its worker finishes. It is volatile because the
	 * worker clears it while other threads read it.
	 */
	private volatile boolean mBtConnecting;

	// BLE
	private BluetoothLeService mBluetoothLeService;
	private String mDeviceName;
	private long mContinueKeyCode;
	/**
	 * Sends the held key and then reposts itself, so one frame goes out every 100 ms until
	 * removeCallbacks stops it.
	 */
	private final Runnable mKeyRepeater = new Runnable() {
		public void run() {
			sendKey(mContinueKeyCode);
			mHandler.postDelayed(this, 100);
		}
	};

	/**
	 * Binding is asynchronous, so mBluetoothLeService stays null until onServiceConnected runs.
	 * The BLE checks below treat null as not connected.
	 */
	private final ServiceConnection mServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Any other binder is ignored, which leaves the reference null.
			if (service instanceof BluetoothLeService.LocalBinder) {
				mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
				mBluetoothLeService.setMainActivity(MainActivity.this);
			}
		}

		public void onServiceDisconnected(ComponentName name) {
			mBluetoothLeService = null;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		globalVariables = (App) getApplication();
		globalVariables.setMainActivity(this);
		mRondurePrefs = getSharedPreferences("rondure_hump_config", Context.MODE_PRIVATE);
		// Runs before goToFragment(0), because the remote screen that call picks depends on the
		// saved style.
		loadConfig();

		// This fixes the mode for the activity's life. With BLE, only the service is bound and
		// mBtConnection stays null; without it, only the classic connection exists.
		globalVariables.setBle(getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE));
		if (globalVariables.isBle()) {
			bindService(new Intent(this, BluetoothLeService.class), mServiceConnection, BIND_AUTO_CREATE);
		} else {
			mBtConnection = new BluetoothConnection(this);
		}

		for (int i = 0; i < TAB_IDS.length; i++) {
			// Copied to a final so each listener keeps its own tab index.
			final int index = i;
			findViewById(TAB_IDS[i]).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					goToFragment(index);
				}
			});
		}
		goToFragment(0);
	}

	/**
	 * Fills App from the preferences the screens write.
	 */
	private void loadConfig() {
		globalVariables.setFeedBack(mRondurePrefs.getBoolean("isFeedBack", true));
		globalVariables.setAutoConnect(mRondurePrefs.getBoolean("isAutoConnect", true));
		globalVariables.setSelectBed(mRondurePrefs.getString("select_bed", "Both"));
		globalVariables.setRemoteStyle(mRondurePrefs.getString("remoteStyle", "H"));
		globalVariables.setDuration(mRondurePrefs.getInt("cur_duration", 30));
		globalVariables.setVolume(mRondurePrefs.getFloat("cur_volume", 0.5f));
		globalVariables.setFahrenheit(mRondurePrefs.getBoolean("isFahrenheit", false));
		// Locations are saved under indexed keys. With locs_size 2, the code reads locs_id_0,
		// locs_name_0 and locs_sys_0, then the same keys ending in 1. Missing keys give 0 and
		// empty strings.
		ArrayList<LocationCondition> locations = new ArrayList<LocationCondition>();
		for (int i = 0; i < mRondurePrefs.getInt("locs_size", 0); i++) {
			locations.add(new LocationCondition(mRondurePrefs.getInt("locs_id_" + i, 0),
					mRondurePrefs.getString("locs_name_" + i, ""), mRondurePrefs.getString("locs_sys_" + i, "")));
		}
		globalVariables.setSelectedLocation(locations);
		globalVariables.setCurCityId(mRondurePrefs.getInt("cur_city_id", 0));
		globalVariables.setCurCityName(mRondurePrefs.getString("cur_city_name", ""));
		globalVariables.setCurKey(mRondurePrefs.getInt("cur_key", 0));
	}

	/**
	 * 0 remote (by the saved style), 1 weather, 2 sleep, 3 alarm, 4 settings, 5 weather settings,
	 * 6 alarm settings, 7 angle.
	 */
	public void goToFragment(int index) {
		Fragment fragment;
		switch (index) {
		case 0:
			// Only M1, M2 and M3 select another remote; every other style, including the default
			// H, gets RemoteHFragment.
			if ("M1".equals(globalVariables.getRemoteStyle())) {
				fragment = new RemoteMFragment();
			} else if ("M2".equals(globalVariables.getRemoteStyle())) {
				fragment = new RemoteM2Fragment();
			} else if ("M3".equals(globalVariables.getRemoteStyle())) {
				fragment = new RemoteM3Fragment();
			} else {
				fragment = new RemoteHFragment();
			}
			break;
		case 1:
			fragment = new WeatherFragment();
			break;
		case 2:
			fragment = new SleepFragment();
			break;
		case 3:
			fragment = new AlarmFragment();
			break;
		case 4:
			fragment = new SettingsFragment();
			break;
		case 5:
			fragment = new WeatherSettingsFragment();
			break;
		case 6:
			fragment = new AlarmSettingsFragment();
			break;
		case 7:
			fragment = new AngleFragment();
			break;
		// An unknown index changes nothing and never indexes VIEW_SELECTIONS out of range.
		default:
			return;
		}
		// Uses the same index as the case, so index 3 stores "alarm".
		globalVariables.setViewSelection(VIEW_SELECTIONS[index]);
		// commitAllowingStateLoss lets the switch happen even after the activity's state was
		// saved, at the risk that the change is not restored.
		getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment)
				.commitAllowingStateLoss();
	}

	/**
	 * The fragment shown, or null while none has its view.
	 */
	private Fragment currentFragment() {
		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		// Callers cast only after an instanceof check, so null here turns their UI update into a
		// no-op.
		return fragment != null && fragment.getView() != null ? fragment : null;
	}

	public void showMessage(int resId) {
		CustomToast.showToast(this, resId, 1000);
	}

	/**
	 * For callers on other threads; the toast itself is shown on the UI thread.
	 */
	public void showRemoteMessage(final int resId) {
		runOnUiThread(new Runnable() {
			public void run() {
				showMessage(resId);
			}
		});
	}

	public void updateDeviceNameStatus(final String name) {
		// Stored first, so getmDeviceName has the name even when the settings screen is not
		// showing.
		mDeviceName = name;
		runOnUiThread(new Runnable() {
			public void run() {
				Fragment fragment = currentFragment();
				if (fragment instanceof SettingsFragment) {
					((SettingsFragment) fragment).setDeviceName(name);
				}
			}
		});
	}

	public void vibrate() {
		((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(50);
	}

	public void goClassicSearchActivity() {
		startActivityForResult(new Intent(this, ClassicSearchActivity.class), REQUEST_DEVICE);
	}

	public void goBleSearchActivity() {
		startActivityForResult(new Intent(this, BleSearchActivity.class), REQUEST_DEVICE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_DEVICE && resultCode == RESULT_OK) {
			// The search screens set RESULT_OK only together with EXTRA_ADDRESS, so data carries
			// the address here.
			String address = data.getStringExtra(ClassicSearchActivity.EXTRA_ADDRESS);
			// commit writes synchronously, so the address is saved before the connect starts and
			// later auto-connects can reuse it.
			mRondurePrefs.edit().putString("last_device", address).commit();
			connect(address);
		}
	}

	private void connect(String address) {
		// In BLE mode this uses mBluetoothLeService directly, so the service must already be
		// bound.
		if (globalVariables.isBle()) {
			mBluetoothLeService.connect(address);
		} else {
			connectClassic(address);
		}
	}

	/**
	 * With auto-connect on and the link down, reconnects to the last device in the background.
	 */
	public void autoConnectedBluetooth() {
		// Nothing happens until a device has been chosen once, because last_device is written in
		// onActivityResult.
		String address = mRondurePrefs.getString("last_device", null);
		if (!globalVariables.isAutoConnect() || address == null) {
			return;
		}
		if (globalVariables.isBle()) {
			// Skipped while the service is unbound, already connected or has isDiscoverying set,
			// so repeated calls do not stack up connect attempts.
			if (mBluetoothLeService != null && !ismConnected() && !mBluetoothLeService.isDiscoverying) {
				mBluetoothLeService.connect(address);
			}
		} else if (!getBtConnect() && !mBtConnecting) {
			connectClassic(address);
		}
	}

	/**
	 * True when the link to the bed is up; else starts the reconnect and answers false.
	 */
	public static boolean autoConnectBT(MainActivity mainActivity, App app) {
		// BLE counts as up only when connected and initialised, while classic needs only a socket.
		// Example: BLE connected but isInit false gives false and calls autoConnectedBluetooth,
		// which then skips the connect because ismConnected is true.
		boolean connected = app.isBle() ? mainActivity.ismConnected() && mainActivity.isInit()
				: mainActivity.getBtConnect();
		if (!connected) {
			mainActivity.autoConnectedBluetooth();
		}
		return connected;
	}

	// ---- classic Bluetooth ----

	private void connectClassic(final String address) {
		// Set on the caller's thread before the worker starts, so an auto-connect that follows at
		// once already sees it.
		mBtConnecting = true;
		mBtConnection.setPeer(address);
		new Thread(new Runnable() {
			public void run() {
				// Locking the connection makes connect threads run one at a time. The old threads
				// are stopped before reConnect, and new ones are built only when reConnect returns
				// non-null.
				synchronized (mBtConnection) {
					stopClassicThreads();
					if (mBtConnection.reConnect() != null) {
						// Each connect gets a fresh IO and protocol, and the reader and writer
						// share that one protocol instance.
						mBtIO = new BluetoothIO(mBtConnection);
						mFurniBus = new FurniBusProtocol(mBtIO);
						mOutputThread = new OutputThread(mBtIO, mFurniBus);
						mInputThread = new InputThread(mFurniBus, MainActivity.this);
						mOutputWorker = new Thread(mOutputThread);
						// The writer's thread is kept so stopClassicThreads can join it; the
						// reader's thread is not kept.
						mOutputWorker.start();
						new Thread(mInputThread).start();
					}
				}
				// Cleared whether or not reConnect succeeded, so a later auto-connect may try
				// again.
				mBtConnecting = false;
			}
		}).start();
	}

	/**
	 * The output thread closes the socket on its way out, so it is waited for.
	 */
	private void stopClassicThreads() {
		// The reader is stopped first. Then the writer is stopped and joined, so the next
		// reConnect waits until the old writer has exited.
		if (mInputThread != null) {
			mInputThread.stopThread();
			mInputThread = null;
		}
		if (mOutputThread != null) {
			mOutputThread.stopThread();
			mOutputThread = null;
			try {
				mOutputWorker.join();
			} catch (InterruptedException e) {
				Log.e(TAG, "interrupted", e);
			}
		}
	}

	public boolean getBtConnect() {
		// Up means a socket is held. In BLE mode mBtConnection is null, so this is false.
		return mBtConnection != null && mBtConnection.getSocket() != null;
	}

	public String getmBtName() {
		String address = mRondurePrefs.getString("last_device", null);
		// Empty when no device was ever saved; otherwise, the name the adapter reports for the
		// saved address.
		return address == null ? "" : BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address).getName();
	}

	/**
	 * Called by InputThread with the bed's status: the remote shown updates its timer picture.
	 */
	public void updateLedStatus(final byte status) {
		// InputThread calls this, so the fragment update is posted to the UI thread.
		runOnUiThread(new Runnable() {
			public void run() {
				updateTimerStatus(status);
			}
		});
	}

	private void updateTimerStatus(byte status) {
		Fragment fragment = currentFragment();
		// Only the four remote screens react; any other screen ignores the status.
		if (fragment instanceof RemoteHFragment) {
			((RemoteHFragment) fragment).updateTimerStatus(status);
		} else if (fragment instanceof RemoteMFragment) {
			((RemoteMFragment) fragment).updateTimerStatus(status);
		} else if (fragment instanceof RemoteM2Fragment) {
			((RemoteM2Fragment) fragment).updateTimerStatus(status);
		} else if (fragment instanceof RemoteM3Fragment) {
			((RemoteM3Fragment) fragment).updateTimerStatus(status);
		}
	}

	// ---- keys, over either link ----

	/**
	 * The key's frame goes out every 100 ms until buttonUp.
	 */
	public void setContinueKeyCode(long code) {
		// In BLE mode, any earlier repeater is removed before posting, so only one repeater runs
		// and it sends the newest key.
		if (globalVariables.isBle()) {
			mHandler.removeCallbacks(mKeyRepeater);
			mContinueKeyCode = code;
			mHandler.post(mKeyRepeater);
		} else if (mOutputThread != null) {
			// In classic mode, the key goes into the writer thread's buffer. The long is narrowed
			// to int, so only its low 32 bits count.
			mOutputThread.changeKeybuffer((int) code);
		}
	}

	public void buttonUp() {
		if (globalVariables.isBle()) {
			mHandler.removeCallbacks(mKeyRepeater);
			// Once repeating stops, a single frame for key 0 is sent.
			sendKey(0);
		} else if (mOutputThread != null) {
			// Writes 0 into the same buffer that setContinueKeyCode fills.
			mOutputThread.changeKeybuffer(0);
		}
	}

	/**
	 * The key's frame once, then the frame of 0.
	 */
	public void sendSingleMessage(final long code) {
		if (globalVariables.isBle()) {
			// Both frames go straight to the service, and each is sent only while connected.
			sendKey(code);
			sendKey(0);
		} else if (mOutputThread != null) {
			// The current IO and protocol are captured so both writes use the same pair, even if a
			// reconnect swaps the fields in the meantime.
			final BluetoothIO btIO = mBtIO;
			final FurniBusProtocol furniBus = mFurniBus;
			new Thread(new Runnable() {
				public void run() {
					btIO.write(furniBus.buildBluetoothPackage((int) code));
					btIO.write(furniBus.buildBluetoothPackage(0));
				}
			}).start();
		}
	}

	private void sendKey(long code) {
		// Frames come from mFurniBus in both modes. This path sends them through sendMessage,
		// which only BLE uses.
		sendMessage(mFurniBus.buildBluetoothPackage((int) code));
	}

	// ---- BLE ----

	public BluetoothLeService getmBluetoothLeService() {
		return mBluetoothLeService;
	}

	public boolean ismConnected() {
		return mBluetoothLeService != null && mBluetoothLeService.isConnected;
	}

	public boolean isInit() {
		return mBluetoothLeService != null && mBluetoothLeService.isInit;
	}

	public String getmDeviceName() {
		return mDeviceName;
	}

	public void sendMessage(byte[] bytes) {
		// Bytes are dropped silently while BLE is not connected.
		if (ismConnected()) {
			mBluetoothLeService.write(bytes);
		}
	}

	/**
	 * (byte) calcChecksum is the last byte of a 16-byte packet, taken while that byte is 0.
	 */
	public int calcChecksum(byte[] bytes) {
		// Sums the signed bytes and inverts the sum. For oneKeyShutDown's packet: 0xED (-19) +
		// 0x80 (-128) + 0x06 = -141, and ~(-141) = 140, so byte 15 becomes 0x8C.
		int sum = 0;
		for (byte b : bytes) {
			sum += b;
		}
		return ~sum;
	}

	private byte[] newPacket(int kind) {
		// The array starts zero-filled, so unused payload bytes and the checksum slot are 0.
		byte[] packet = new byte[16];
		packet[0] = (byte) 0xED;
		packet[1] = (byte) 0x80;
		packet[2] = (byte) kind;
		return packet;
	}

	private void sendPacket(byte[] packet) {
		// Must run after every payload byte is set, because the checksum covers all of them.
		packet[15] = (byte) calcChecksum(packet);
		sendMessage(packet);
	}

	/**
	 * Target angle as pulses; 0x8000 leaves that part where it is.
	 */
	public void sendPulse(long head, long foot) {
		byte[] packet = newPacket(0x01);
		// Each value takes two bytes, high byte first. For example, head 0x1234 puts 0x12 in
		// packet[3] and 0x34 in packet[4]; any bits above the low 16 are lost.
		packet[3] = (byte) (head >> 8);
		packet[4] = (byte) head;
		packet[5] = (byte) (foot >> 8);
		packet[6] = (byte) foot;
		sendPacket(packet);
	}

	public void sendDeviceName(String name) {
		byte[] packet = newPacket(0x04);
		byte[] ascii = name.getBytes(StandardCharsets.US_ASCII);
		// At most 11 bytes are copied, into indices 3 to 13, so longer names are cut and byte 15
		// stays 0 for the checksum.
		System.arraycopy(ascii, 0, packet, 3, Math.min(ascii.length, 11));
		sendPacket(packet);
		// Stored whether or not sendMessage had a link.
		mDeviceName = name;
	}

	public void oneKeyShutDown() {
		sendPacket(newPacket(0x06));
	}

	/**
	 * A status packet from the bed (kind 0x05); one with a bad checksum is dropped.
	 */
	public void updateBleStatus(final byte[] data) {
		// Only packets that are exactly 16 bytes long, start with 0xED and have kind 0x05 get past
		// this check.
		if (data == null || data.length != 16 || data[0] != (byte) 0xED || data[2] != 0x05) {
			return;
		}
		// The checksum is recomputed over a copy with byte 15 zeroed, the same way sendPacket
		// builds it.
		byte[] check = data.clone();
		check[15] = 0;
		if ((byte) calcChecksum(check) != data[15]) {
			Log.e(TAG, "status packet dropped: bad checksum");
			return;
		}
		runOnUiThread(new Runnable() {
			public void run() {
				Fragment fragment = currentFragment();
				// On the angle screen, bytes 3-4 and 5-6 are turned into head and foot pulses by
				// Constants.getInt, then into angles, and bytes 7 and 8 are passed through
				// unchanged. Any other screen gets byte 9 as the timer status.
				if (fragment instanceof AngleFragment) {
					((AngleFragment) fragment).updateAngleStatus(
							Constants.headAngleAccordingToPulse(Constants.getInt(new byte[] { data[3], data[4] }, false)),
							Constants.footAngleAccordingToPulse(Constants.getInt(new byte[] { data[5], data[6] }, false)),
							data[7], data[8]);
				} else {
					updateTimerStatus(data[9]);
				}
			}
		});
	}

	// ---- weather ----

	/**
	 * Asks for the weather of the phone's location: the last known one, else the next fix.
	 */
	public void startLocation() {
		LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
		// Only enabled providers are tried. The first one with a last known fix is used, and then
		// no new fix is requested.
		List<String> providers = lm.getProviders(true);
		for (String provider : providers) {
			Location location = lm.getLastKnownLocation(provider);
			if (location != null) {
				requestWeather(location);
				return;
			}
		}
		// With no provider at all, both weather refreshes are ended at once.
		if (providers.isEmpty()) {
			Log.e(TAG, "no location provider");
			weatherFailed(true, true);
			return;
		}
		// Otherwise one fix is requested from the first provider, and it is delivered on the main
		// looper.
		lm.requestSingleUpdate(providers.get(0), new LocationListener() {
			public void onLocationChanged(Location location) {
				requestWeather(location);
			}

			public void onStatusChanged(String provider, int status, Bundle extras) {
			}

			public void onProviderEnabled(String provider) {
			}

			public void onProviderDisabled(String provider) {
			}
		}, Looper.getMainLooper());
	}

	private void requestWeather(Location location) {
		// Produces a query such as lat=52.5&lon=13.4.
		requestWeather("lat=" + location.getLatitude() + "&lon=" + location.getLongitude());
	}

	public void getCurCityWeather() {
		// Queries by saved city id; this gives id=0 when none was saved.
		requestWeather("id=" + globalVariables.getCurCityId());
	}

	/**
	 * Today's weather and the 5-day forecast for the place the query names.
	 */
	private void requestWeather(String query) {
		// Both requests share these parameters, and isFahrenheit chooses imperial or metric units.
		String params = "APPID=YOUR_APPID&lang=en&units=" + (globalVariables.isFahrenheit() ? "imperial" : "metric")
				+ "&" + query;
		HttpUtils http = new HttpUtils();
		// The two requests run independently. A success reaches the weather screen only if that
		// screen is still showing, and a failure ends only its own refresh.
		http.send(HttpRequest.HttpMethod.GET, Constants.weatherUrl() + "weather?" + params, new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				Fragment fragment = currentFragment();
				if (fragment instanceof WeatherFragment) {
					((WeatherFragment) fragment).updateTodayWeather(
							new Gson().fromJson(responseInfo.result, CurrentDayCondition.class));
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				weatherFailed(true, false);
			}
		});
		// cnt=5 requests five days.
		http.send(HttpRequest.HttpMethod.GET, Constants.weatherUrl() + "forecast/daily?cnt=5&" + params,
				new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				Fragment fragment = currentFragment();
				if (fragment instanceof WeatherFragment) {
					((WeatherFragment) fragment).updateForecastWeather(
							new Gson().fromJson(responseInfo.result, FiveDayCondition.class));
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				weatherFailed(false, true);
			}
		});
	}

	/**
	 * Ends the weather screen's refresh for the replies that failed.
	 */
	private void weatherFailed(final boolean today, final boolean forecast) {
		// Runs on the UI thread. If the weather screen is no longer showing, nothing is marked.
		runOnUiThread(new Runnable() {
			public void run() {
				Fragment fragment = currentFragment();
				if (fragment instanceof WeatherFragment) {
					if (today) {
						((WeatherFragment) fragment).setTodayResponse(true);
					}
					if (forecast) {
						((WeatherFragment) fragment).setForecastResponse(true);
					}
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		// The repeater is removed first so no key frame is posted during teardown.
		mHandler.removeCallbacks(mKeyRepeater);
		if (mBtConnection != null) {
			if (mInputThread != null) {
				mInputThread.stopThread();
			}
			// The output thread closes the socket as it exits, so getClose is called directly only
			// when there is no output thread.
			if (mOutputThread != null) {
				mOutputThread.stopThread();
			} else {
				mBtConnection.getClose();
			}
		}
		if (mBluetoothLeService != null) {
			// Disconnects before unbinding, while the service reference is still usable.
			mBluetoothLeService.disconnect();
			unbindService(mServiceConnection);
		}
		super.onDestroy();
	}
}
