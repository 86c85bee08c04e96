/*
 * Tests MainActivity against a bed on classic Bluetooth. setUp enables the adapter and makes the
 * bed its only bonded device, so it is row 0 of the picker. The tests drive the link through the
 * shadow of the socket made in setUp: expectFrame reads the app's 8-byte frames from its output
 * sink and feedStatus writes status frames into its input feeder. tearDown destroys the activity
 * and waits for the input thread to end, so the next test's frames are not read by a leftover
 * reader.
 */
package com.melderel.rondure_hump;

import static com.melderel.rondure_hump.TestSupport.idle;
import static com.melderel.rondure_hump.TestSupport.open;
import static com.melderel.rondure_hump.TestSupport.touch;
import static com.melderel.rondure_hump.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melderel.rondure_hump.activity.ClassicSearchActivity;
import com.melderel.rondure_hump.activity.MainActivity;
import com.melderel.rondure_hump.classicbt.InputThread;
import com.melderel.rondure_hump.util.App;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;

/**
 * The bed on classic Bluetooth is played through Robolectric's Bluetooth shadows.
 */
@RunWith(RobolectricTestRunner.class)
public class ClassicBluetoothTest {
	private static final String BED = "00:11:22:33:44:55";
	private BluetoothAdapter adapter;
	private BluetoothDevice bed;
	private BluetoothSocket socket;
	private ActivityController<MainActivity> controller;

	@Before
	public void setUp() throws IOException {
		adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		bed = adapter.getRemoteDevice(BED);
		shadowOf(bed).setName("Bed");
		shadowOf(bed).setBondState(BluetoothDevice.BOND_BONDED);
		shadowOf(bed).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
				ClassParameter.from(int.class, 0)));
		// The bed is the only bonded device, so the picker lists it as row 0.
		shadowOf(adapter).setBondedDevices(Collections.singleton(bed));
		socket = bed.createRfcommSocketToServiceRecord(UUID.randomUUID());
	}

	/**
	 * The link's streams are shared by all its readers, so a test's input thread must be gone
	 * before the next test feeds the bed's frames.
	 */
	@After
	public void tearDown() throws InterruptedException {
		// The last test destroys its activity itself, so only a live one is destroyed here.
		if (controller != null && !controller.get().isDestroyed()) {
			controller.destroy();
		}
		// Waits until no live thread has an InputThread frame on its stack, checked through
		// TestSupport.waitFor.
		waitFor(() -> Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
				.noneMatch(frame -> frame.getClassName().equals(InputThread.class.getName())));
	}

	/**
	 * Settings → select device → the bed, as a user picks it.
	 */
	private MainActivity pickTheBed() throws Exception {
		// The controller is kept for tearDown.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		View settings = open(activity, 4).getView();
		touch(settings.findViewById(R.id.button_select_bluetooth_device), MotionEvent.ACTION_UP);
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(ClassicSearchActivity.class.getName(), request.getComponent().getClassName());
		Activity picker = Robolectric.buildActivity(ClassicSearchActivity.class, request).setup().get();
		ListView list = (ListView) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Bed", ((TextView) row.findViewById(R.id.mp_text_devicename)).getText().toString());
		list.performItemClick(row, 0, 0);
		// Clicking a row finishes the picker with its result.
		assertTrue(picker.isFinishing());
		shadowOf(activity).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		return activity;
	}

	/**
	 * The next frame the app writes whose key code is the given one (8 bytes, code in 3..6). A
	 * frame is read once it is whole, as the pipe refuses to wait on a writer that has ended, such
	 * as a one-shot key's thread.
	 */
	private void expectFrame(int code) throws Exception {
		InputStream sink = shadowOf(socket).getOutputStreamSink();
		byte[] frame = new byte[8];
		// Up to 100 frames are read and all with another code are skipped; for each, the wait for
		// 8 readable bytes gives up after 500 tries of 10 ms, 5 s.
		for (int i = 0; i < 100; i++) {
			for (int wait = 0; sink.available() < frame.length; wait++) {
				assertTrue("no frame with code " + code, wait < 500);
				Thread.sleep(10);
			}
			sink.read(frame);
			// Bytes 3–6 form a big-endian code; & 0xff stops sign extension, so 00 00 01 00 reads
			// as 0x100 and a byte 0x80 does not become −128.
			int got = ((frame[3] & 0xff) << 24) | ((frame[4] & 0xff) << 16) | ((frame[5] & 0xff) << 8) | (frame[6] & 0xff);
			if (got == code) {
				assertEquals((byte) -27, frame[0]);
				return;
			}
		}
		throw new AssertionError("no frame with code " + code);
	}

	@Test
	public void pickingTheBedConnectsAndShowsItsName() throws Exception {
		MainActivity activity = pickTheBed();
		waitFor(activity::getBtConnect);
		assertEquals(BED, RuntimeEnvironment.getApplication().getSharedPreferences("rondure_hump_config", 0)
				.getString("last_device", null));
		assertEquals("Bed", activity.getmBtName());
		waitFor(() -> "Bed".equals(((TextView) activity.findViewById(R.id.text_connected_device_name)).getText().toString()));
		// A code-0 frame follows the connect.
		expectFrame(0);
	}

	@Test
	public void eachRemoteSendsItsKeysWhileHeldAndOneShotKeysOnce() throws Exception {
		MainActivity activity = pickTheBed();
		waitFor(activity::getBtConnect);
		String[][] remotes = { { "H", "btnHeadUp", "btnLevel" }, { "M1", "button_head_up_m", "button_level_m" },
				{ "M2", "head_up_m2", "level_m2" }, { "M3", "head_up_m2", "level_m2" } };
		for (String[] remote : remotes) {
			// The style is both saved and set in memory before the remote page is built.
			RuntimeEnvironment.getApplication().getSharedPreferences("rondure_hump_config", 0).edit()
					.putString("remoteStyle", remote[0]).commit();
			((App) activity.getApplication()).setRemoteStyle(remote[0]);
			View page = open(activity, 0).getView();
			View headUp = page.findViewById(activity.getResources().getIdentifier(remote[1], "id", activity.getPackageName()));
			touch(headUp, MotionEvent.ACTION_DOWN);
			// Two frames with code 1 show the key repeats while held; release sends 0.
			expectFrame(1);
			expectFrame(1);
			touch(headUp, MotionEvent.ACTION_UP);
			expectFrame(0);
			View level = page.findViewById(activity.getResources().getIdentifier(remote[2], "id", activity.getPackageName()));
			// The level key is one-shot: press and release give 0x100, then 0.
			touch(level, MotionEvent.ACTION_DOWN);
			touch(level, MotionEvent.ACTION_UP);
			expectFrame(0x100);
			expectFrame(0);
		}
	}

	@Test
	public void theBedsStatusFrameShowsTheTimerPicture() throws Exception {
		MainActivity activity = pickTheBed();
		waitFor(activity::getBtConnect);
		ImageView timer = (ImageView) open(activity, 0).getView().findViewById(R.id.ivTimer);
		feedStatus((byte) 2);
		waitFor(() -> timer.getVisibility() == View.VISIBLE
				&& shadowOf(timer.getDrawable()).getCreatedFromResId() == R.drawable.timer2);
		// Status 0xFF hides the timer again.
		feedStatus((byte) 0xFF);
		waitFor(() -> timer.getVisibility() == View.GONE);
	}

	/**
	 * A status frame: header with data length 6, data, checksum = ~(header + data).
	 */
	private void feedStatus(byte status) throws IOException {
		// Byte 0 is 0x06, six data bytes follow with the status last, and byte 8 is the checksum.
		byte[] frame = { 0x06, 0, 0, 0, 0, 0, 0, status, 0 };
		byte sum = 0;
		for (int i = 0; i < 8; i++) {
			sum += frame[i];
		}
		// For status 2 the sum is 6 + 2 = 8, so byte 8 is ~8 = −9; for 0xFF it is 6 − 1 = 5, so ~5
		// = −6.
		frame[8] = (byte) ~sum;
		shadowOf(socket).getInputStreamFeeder().write(frame);
		// Flushing makes the frame available to the app's reader at once.
		shadowOf(socket).getInputStreamFeeder().flush();
	}

	@Test
	public void withBluetoothOffNothingConnects() throws Exception {
		// The adapter is off before the pick, so the test waits for that string resource's toast
		// and the link stays down.
		shadowOf(adapter).setEnabled(false);
		MainActivity activity = pickTheBed();
		waitFor(() -> activity.getString(0x7f080018).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(activity.getBtConnect());
	}

	@Test
	public void aRefusedConnectLeavesTheLinkDown() throws Exception {
		// the shadow socket refuses a connect once it is closed
		socket.close();
		// The connect now fails with this IOException, so the test waits for that string
		// resource's toast and the link stays down.
		shadowOf(socket).setConnectException(new IOException("refused"));
		MainActivity activity = pickTheBed();
		waitFor(() -> activity.getString(0x7f080023).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(activity.getBtConnect());
	}

	@Test
	public void aKeyWithTheLinkDownAsksToConnectAndAutoConnectReconnects() throws Exception {
		// A saved last device lets autoConnectBT reconnect without the picker.
		RuntimeEnvironment.getApplication().getSharedPreferences("rondure_hump_config", 0).edit()
				.putString("last_device", BED).commit();
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		App app = (App) activity.getApplication();
		View headUp = open(activity, 0).getView().findViewById(R.id.btnHeadUp);
		// with Bluetooth off the press's reconnect can't win the race against its own check
		shadowOf(adapter).setEnabled(false);
		touch(headUp, MotionEvent.ACTION_DOWN);
		idle();
		assertTrue(ShadowToast.showedToast(activity.getString(R.string.notify_connect)));
		shadowOf(adapter).setEnabled(true);
		// Just after Bluetooth comes back the link is still down; the retried call succeeds once a
		// connect gets through.
		assertFalse(MainActivity.autoConnectBT(activity, app));
		waitFor(() -> MainActivity.autoConnectBT(activity, app));

		// Destroying the activity takes the link down.
		controller.destroy();
		waitFor(() -> !activity.getBtConnect());
	}
}
