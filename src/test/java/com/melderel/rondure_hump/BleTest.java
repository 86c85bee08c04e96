/*
 * Tests MainActivity against the BLE bed of BleBed. pickTheBed walks the real path: the settings
 * button starts BleSearchActivity for a result, the scan callback reports the bed, the first list
 * row is clicked and the picker's result goes back to the activity. connected() then lets the bed
 * answer and clears writes, so each test counts only its own frames. The tests cover held and
 * one-shot remote keys, the angle screen, the timer of a status packet, renaming the bed, presses
 * before the link is up and reconnecting to a saved bed.
 */
package com.melderel.rondure_hump;

import static com.melderel.rondure_hump.BleBed.keyFrame;
import static com.melderel.rondure_hump.BleBed.packet;
import static com.melderel.rondure_hump.TestSupport.idle;
import static com.melderel.rondure_hump.TestSupport.idleFor;
import static com.melderel.rondure_hump.TestSupport.open;
import static com.melderel.rondure_hump.TestSupport.start;
import static com.melderel.rondure_hump.TestSupport.touch;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melderel.rondure_hump.activity.BleSearchActivity;
import com.melderel.rondure_hump.activity.MainActivity;
import com.melderel.rondure_hump.util.App;
import com.melderel.rondure_hump.util.Constants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BleTest {
	private BleBed bed;

	@Before
	public void setUp() {
		// A fresh bed for each test gives new shadows and an empty writes list.
		bed = new BleBed();
	}

	/**
	 * Settings → select device → the bed, found by the BLE scan.
	 */
	private MainActivity pickTheBed() {
		MainActivity activity = start();
		// The select button reacts to a lifted finger and starts the picker for a result.
		touch(open(activity, 4).getView().findViewById(R.id.button_select_bluetooth_device), MotionEvent.ACTION_UP);
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		BleSearchActivity picker = Robolectric.buildActivity(BleSearchActivity.class, request).setup().get();
		// The picker's single registered LE scan callback gets the bed, signal −40, with an empty
		// scan record.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).getSingleLeScanCallback().onLeScan(bed.device, -40, new byte[0]);
		idle();
		// The list is read as the first child of the content view, which is how the picker's
		// layout places it.
		ListView list = (ListView) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Bed", ((TextView) row.findViewById(R.id.mp_text_devicename)).getText().toString());
		list.performItemClick(row, 0, 0);
		// Hands the picker's result back to the activity, as the framework would after the picker
		// finishes.
		shadowOf(activity).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		return activity;
	}

	private MainActivity connected() {
		MainActivity activity = pickTheBed();
		bed.answer();
		// Drops the frames written while connecting.
		bed.writes.clear();
		return activity;
	}

	@Test
	public void pickingTheBedConnectsEnablesNotificationsAndShowsItsName() {
		MainActivity activity = pickTheBed();
		// After the pick the service is discovering until the bed answers, and the flag clears
		// once it does.
		assertTrue(activity.getmBluetoothLeService().isDiscoverying);
		bed.answer();
		assertFalse(activity.getmBluetoothLeService().isDiscoverying);
		assertTrue(activity.ismConnected() && activity.isInit());
		assertEquals(BleBed.ADDRESS, activity.getSharedPreferences("rondure_hump_config", 0).getString("last_device", null));
		assertEquals("Bed", ((EditText) open(activity, 4).getView().findViewById(R.id.text_connected_device_name))
				.getText().toString());
	}

	@Test
	public void eachRemoteRepeatsHeldKeysAndSendsOneShotKeysOnRelease() {
		MainActivity activity = connected();
		String[][] remotes = { { "H", "btnHeadUp", "btnFlat" }, { "M1", "button_head_up_m", "button_flat_m" },
				{ "M2", "head_up_m2", "flat_m2" }, { "M3", "head_up_m2", "flat_m2" } };
		for (String[] remote : remotes) {
			((App) activity.getApplication()).setRemoteStyle(remote[0]);
			View page = open(activity, 0).getView();
			View headUp = page.findViewById(activity.getResources().getIdentifier(remote[1], "id", activity.getPackageName()));
			bed.writes.clear();
			// A 250 ms hold, then 500 ms after release, gives four writes: the third carries the
			// head-up code 1 and the last the release code 0.
			touch(headUp, MotionEvent.ACTION_DOWN);
			idleFor(250);
			touch(headUp, MotionEvent.ACTION_UP);
			idleFor(500);
			assertEquals(4, bed.writes.size());
			assertArrayEquals(keyFrame(1), bed.writes.get(2));
			assertArrayEquals(keyFrame(0), bed.writes.get(3));

			// a release while the service is being discovered still ends the hold
			bed.writes.clear();
			touch(headUp, MotionEvent.ACTION_DOWN);
			// The flag is set only around the release, so the release arrives while discovery
			// counts as running and must still end the hold.
			activity.getmBluetoothLeService().isDiscoverying = true;
			touch(headUp, MotionEvent.ACTION_UP);
			activity.getmBluetoothLeService().isDiscoverying = false;
			idleFor(500);
			assertArrayEquals(keyFrame(0), bed.lastWrite());

			View flat = page.findViewById(activity.getResources().getIdentifier(remote[2], "id", activity.getPackageName()));
			bed.writes.clear();
			// A one-shot key writes nothing on press and two frames on release: its code
			// 0x08000000, then 0.
			touch(flat, MotionEvent.ACTION_DOWN);
			assertTrue(bed.writes.isEmpty());
			touch(flat, MotionEvent.ACTION_UP);
			assertEquals(2, bed.writes.size());
			assertArrayEquals(keyFrame(0x08000000), bed.writes.get(0));
			assertArrayEquals(keyFrame(0), bed.writes.get(1));
		}
	}

	@Test
	public void theAngleScreenShowsTheBedsAnglesAndSendsTheNewTarget() {
		MainActivity activity = connected();
		View page = open(activity, 7).getView();
		// Each 16-bit value is split into a high and a low byte, as 8423 gives 32 and 231; this
		// packet shows a head angle of 23° and a foot angle of 9° with the matching pictures.
		bed.reports(packet(0x05, 8423 >> 8, 8423 & 0xff, 2283 >> 8, 2283 & 0xff, 1, 0, 2));
		assertEquals("23°", ((TextView) page.findViewById(R.id.text_head_angle)).getText().toString());
		assertEquals("9°", ((TextView) page.findViewById(R.id.text_foot_angle)).getText().toString());
		assertEquals(R.drawable.head_angle_20,
				shadowOf(((ImageView) page.findViewById(R.id.iv_head_bed)).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.foot_angle_5,
				shadowOf(((ImageView) page.findViewById(R.id.iv_leg_bed)).getDrawable()).getCreatedFromResId());

		View headUp = page.findViewById(R.id.btn_head_up);
		touch(headUp, MotionEvent.ACTION_DOWN);
		idleFor(200);
		touch(headUp, MotionEvent.ACTION_UP);
		// Holding head up for 200 ms from 23° sends a kind-0x01 packet whose target is the pulse
		// for 25°, high byte first.
		int pulse = Constants.headPulseAccordingToAngle(25);
		assertArrayEquals(packet(0x01, pulse >> 8, pulse & 0xff, 0x80, 0x00), bed.lastWrite());

		// a release while the service is being discovered still ends the hold
		touch(headUp, MotionEvent.ACTION_DOWN);
		activity.getmBluetoothLeService().isDiscoverying = true;
		touch(headUp, MotionEvent.ACTION_UP);
		activity.getmBluetoothLeService().isDiscoverying = false;
		// The head's progress ring is hidden again after that release.
		assertEquals(View.GONE, page.findViewById(R.id.round_progress_head_angle).getVisibility());

		// a packet whose checksum is wrong is dropped
		byte[] bad = packet(0x05, 0, 0, 0, 0, 0, 0, 0);
		// Raising byte 15 by one breaks the checksum, so the angle must stay at 23°.
		bad[15]++;
		bed.reports(bad);
		assertEquals("23°", ((TextView) page.findViewById(R.id.text_head_angle)).getText().toString());
	}

	@Test
	public void theRemoteShowsTheTimerOfAStatusPacket() {
		MainActivity activity = connected();
		ImageView timer = (ImageView) open(activity, 0).getView().findViewById(R.id.ivTimer);
		// Status value 3 in the seventh body byte makes the remote show the timer3 picture.
		bed.reports(packet(0x05, 0, 0, 0, 0, 0, 0, 3));
		assertEquals(View.VISIBLE, timer.getVisibility());
		assertEquals(R.drawable.timer3, shadowOf(timer.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void renamingTheBedInSettingsWritesTheNamePacket() {
		MainActivity activity = connected();
		EditText name = (EditText) open(activity, 4).getView().findViewById(R.id.text_connected_device_name);
		name.setText("Bed 2");
		name.onEditorAction(EditorInfo.IME_ACTION_DONE);
		// The name goes out as a kind-0x04 packet with its characters as the body.
		assertArrayEquals(packet(0x04, 'B', 'e', 'd', ' ', '2'), bed.writes.get(0));

		// A blank name is refused with a toast, the field returns to the last sent name and
		// nothing more is written.
		name.setText(" ");
		name.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals(activity.getString(R.string.device_name_is_null), ShadowToast.getTextOfLatestToast());
		assertEquals("Bed 2", name.getText().toString());
		assertEquals(1, bed.writes.size());
	}

	@Test
	public void beforeTheLinkIsUpButtonsAskToConnectAndNothingIsWritten() {
		// With no bed picked, each screen answers a press with its own toast, the rename empties
		// the field, nothing is written and autoConnectBT returns false.
		MainActivity activity = start();
		touch(open(activity, 0).getView().findViewById(R.id.btnHeadUp), MotionEvent.ACTION_DOWN);
		assertEquals(activity.getString(R.string.notify_connect), ShadowToast.getTextOfLatestToast());
		touch(open(activity, 7).getView().findViewById(R.id.btn_foot_up), MotionEvent.ACTION_DOWN);
		assertEquals(activity.getString(R.string.str_no_ble), ShadowToast.getTextOfLatestToast());
		EditText name = (EditText) open(activity, 4).getView().findViewById(R.id.text_connected_device_name);
		name.setText("Bed 2");
		name.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals(activity.getString(R.string.bt_not_connected), ShadowToast.getTextOfLatestToast());
		assertEquals("", name.getText().toString());
		assertTrue(bed.writes.isEmpty());
		assertFalse(MainActivity.autoConnectBT(activity, (App) activity.getApplication()));
	}

	@Test
	public void whileDiscoveringButtonsAreSwallowedAndAutoConnectReconnects() {
		// A saved bed makes start() reconnect at once, so discovery is running and autoConnectBT
		// is still false.
		bed.saveAsLastDevice();
		MainActivity activity = start();
		assertFalse(MainActivity.autoConnectBT(activity, (App) activity.getApplication()));
		assertTrue(activity.getmBluetoothLeService().isDiscoverying);
		// Clears toasts from start-up, so the null below shows the press while discovering made
		// none.
		ShadowToast.reset();
		touch(open(activity, 0).getView().findViewById(R.id.btnHeadUp), MotionEvent.ACTION_DOWN);
		assertNull(ShadowToast.getTextOfLatestToast());
		bed.answer();
		// Once the bed answers, autoConnectBT reports the link as up.
		assertTrue(MainActivity.autoConnectBT(activity, (App) activity.getApplication()));
	}
}
