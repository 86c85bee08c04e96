/*
 * Robolectric tests that drive the app's screens to add, edit, toggle and delete alarms. They
 * check the stored rows through Alarms, the AlarmManager schedule and, with a BleBed, the packets
 * the app writes to the bed. Other tests fire the scheduled broadcast and follow the ring path
 * through the notification, AlarmKlaxon and AlarmAlertFullScreen, to snooze, dismiss or time out.
 * setUp resets static fragment fields and fakes media playback so each test starts from the same
 * state.
 */
package com.melderel.rondure_hump;

import static com.melderel.rondure_hump.BleBed.packet;
import static com.melderel.rondure_hump.TestSupport.fling;
import static com.melderel.rondure_hump.TestSupport.idle;
import static com.melderel.rondure_hump.TestSupport.idleFor;
import static com.melderel.rondure_hump.TestSupport.open;
import static com.melderel.rondure_hump.TestSupport.shown;
import static com.melderel.rondure_hump.TestSupport.start;
import static com.melderel.rondure_hump.TestSupport.touch;
import static com.melderel.rondure_hump.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.melderel.rondure_hump.activity.MainActivity;
import com.melderel.rondure_hump.alarm.Alarm;
import com.melderel.rondure_hump.alarm.AlarmAlertFullScreen;
import com.melderel.rondure_hump.alarm.AlarmKlaxon;
import com.melderel.rondure_hump.alarm.Alarms;
import com.melderel.rondure_hump.fragment.AlarmFragment;
import com.melderel.rondure_hump.fragment.AlarmSettingsFragment;
import com.melderel.rondure_hump.model.Melody;
import com.melderel.rondure_hump.util.App;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
	/**
	 * Alarms reads and writes through this context's content resolver.
	 */
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Holds every MediaPlayer the app creates, in creation order; ring checks the last one.
	 */
	private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();

	@Before
	public void setUp() {
		// These are static fields, so without this reset their values would carry over from an
		// earlier test in the same process.
		AlarmFragment.normalAlarmQty = 0;
		AlarmFragment.delayAlarmQty = 0;
		AlarmSettingsFragment.snoozeDuration = 5;
		// Every data source reports a three-hour length and no preparation delay, so any melody
		// plays and none ends during a test.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(3 * 60 * 60 * 1000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
	}

	/**
	 * Looks up a view inside the fragment's current layout.
	 */
	private static View view(Fragment fragment, int id) {
		return fragment.getView().findViewById(id);
	}

	/**
	 * On the alarm settings screen: the time picked in the dialog, the days and the melody.
	 */
	private static void setUpAlarm(Fragment settings, int hour, int minute, int[] days, int melodySteps, boolean wake) {
		view(settings, R.id.labelTime).performClick();
		// Clicking the time label opens a TimePickerDialog, and pressing its positive button hands
		// the picked time to the settings screen.
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateTime(hour, minute);
		picker.onClick(picker, DialogInterface.BUTTON_POSITIVE);
		// Each given day button is clicked once, which toggles it from its starting state.
		for (int day : days) {
			view(settings, day).performClick();
		}
		// Each press of play_next moves one melody on; one step gives R.raw.va1, as the first test
		// shows.
		for (int i = 0; i < melodySteps; i++) {
			view(settings, R.id.play_next).performClick();
		}
		if (wake) {
			view(settings, R.id.AlarmVibrateOn).performClick();
		}
	}

	/**
	 * Returns the fragment shown after saving: the alarm list on success, or still the settings
	 * screen when the save is refused.
	 */
	private static Fragment addAlarm(MainActivity activity, int hour, int minute, int[] days, int melodySteps, boolean wake) {
		Fragment list = open(activity, 3);
		// The add button is pressed with an ACTION_UP touch event rather than a click.
		touch(view(list, R.id.btnAddAlarm), MotionEvent.ACTION_UP);
		Fragment settings = shown(activity);
		setUpAlarm(settings, hour, minute, days, melodySteps, wake);
		view(settings, R.id.save).performClick();
		return shown(activity);
	}

	/**
	 * Rows come in getAlarmsCursor's order, earliest hour and minute first, so index 0 is the
	 * earliest alarm.
	 */
	private List<Alarm> stored() {
		List<Alarm> alarms = new ArrayList<Alarm>();
		Cursor cursor = Alarms.getAlarmsCursor(context.getContentResolver());
		while (cursor.moveToNext()) {
			alarms.add(new Alarm(cursor));
		}
		cursor.close();
		return alarms;
	}

	private static View row(Fragment alarmList, int position) {
		ListView list = (ListView) view(alarmList, R.id.alarmListView);
		// Builds a fresh row view from the adapter for that position, not the one on screen.
		return list.getAdapter().getView(position, null, list);
	}

	@Test
	public void anAlarmIsAddedListedEditedAndToggled() {
		MainActivity activity = start();
		Fragment list = addAlarm(activity, 7, 30, new int[] { R.id.mon, R.id.wed }, 1, false);
		assertTrue(list instanceof AlarmFragment);
		View row = row(list, 0);
		// The row shows the hour and minute without a marker, as in DigitalClock's 12-hour form.
		assertEquals("7:30", ((TextView) row.findViewById(R.id.timeDisplay)).getText().toString());
		assertEquals("Mon, Wed", ((TextView) row.findViewById(R.id.daysOfWeek)).getText().toString());
		assertEquals(View.GONE, row.findViewById(R.id.imgMas).getVisibility());
		Alarm alarm = stored().get(0);
		assertEquals(new Melody(R.raw.va1, "").getUri(), alarm.alert);

		// at 7:30 on the next Monday or Wednesday
		Calendar next = Calendar.getInstance();
		// The schedule made by Alarms.setNextAlert is read back from the shadow AlarmManager.
		next.setTimeInMillis(shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE))
				.peekNextScheduledAlarm().triggerAtTime);
		assertEquals(7, next.get(Calendar.HOUR_OF_DAY));
		assertEquals(30, next.get(Calendar.MINUTE));
		// The trigger lands on whichever of the two days comes first from now.
		assertTrue(next.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY || next.get(Calendar.DAY_OF_WEEK) == Calendar.WEDNESDAY);

		((ListView) view(list, R.id.alarmListView)).performItemClick(row, 0, alarm.id);
		Fragment settings = shown(activity);
		// The settings label uses its own format, with a leading zero and AM/PM.
		assertEquals("07:30AM", ((TextView) view(settings, R.id.labelTime)).getText().toString());
		assertTrue(((ToggleButton) view(settings, R.id.mon)).isChecked());
		assertTrue(((ToggleButton) view(settings, R.id.wed)).isChecked());
		assertFalse(((ToggleButton) view(settings, R.id.sun)).isChecked());
		assertEquals("Vintage Alarm Clock", ((TextView) view(settings, R.id.btnPlay)).getText().toString());
		view(settings, R.id.save).performClick();
		// Saving without changes keeps the stored melody.
		assertEquals(new Melody(R.raw.va1, "").getUri(), stored().get(0).alert);

		list = shown(activity);
		row = row(list, 0);
		// Turning off the only alarm leaves no enabled row, so setNextAlert cancels the schedule.
		row.findViewById(R.id.indicator).performClick();
		assertFalse(stored().get(0).enabled);
		assertNull(shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm());
		row.findViewById(R.id.indicator).performClick();
		assertTrue(stored().get(0).enabled);
	}

	private static MenuItem menuItem(int id, View row, int alarmId) {
		// The fragment reads the alarm id from the item's AdapterContextMenuInfo, so the item is
		// built with one for row 0 and the given id.
		final ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(row, 0, alarmId);
		return new RoboMenuItem(id) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return info;
			}
		};
	}

	@Test
	public void theContextMenuEnablesEditsAndDeletes() {
		MainActivity activity = start();
		Fragment list = addAlarm(activity, 12, 15, new int[0], 0, false);
		int id = stored().get(0).id;

		// The enable item toggles the alarm, so on a freshly added, enabled alarm it turns the
		// alarm off.
		list.onContextItemSelected(menuItem(R.id.context_enable_alarm, row(list, 0), id));
		assertFalse(stored().get(0).enabled);

		list.onContextItemSelected(menuItem(R.id.context_edit_alarm, row(list, 0), id));
		Fragment settings = shown(activity);
		assertEquals("12:15PM", ((TextView) view(settings, R.id.labelTime)).getText().toString());

		// The edit item opened the settings screen, so the list is opened again before the delete.
		list = open(activity, 3);
		list.onContextItemSelected(menuItem(R.id.context_delete_alarm, row(list, 0), id));
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The delete only takes effect once the queued main-looper tasks have run.
		idle();
		assertTrue(stored().isEmpty());
	}

	/**
	 * The app started with the bed as its last device; autoConnectBT brings the BLE link up.
	 */
	private static MainActivity startLinkedTo(BleBed bed) throws Exception {
		// The bed is stored as the last device before start, so autoConnectBT finds it.
		bed.saveAsLastDevice();
		MainActivity activity = start();
		MainActivity.autoConnectBT(activity, (App) activity.getApplication());
		bed.answer();
		return activity;
	}

	@Test
	public void wakeToVibrateAlarmsAreSentToTheBed() throws Exception {
		BleBed bed = new BleBed();
		MainActivity activity = startLinkedTo(bed);

		addAlarm(activity, 7, 30, new int[] { R.id.mon, R.id.wed }, 0, true);
		// the list sends the repeating alarms (0x03) and the one-shot ones (0x02)
		waitFor(() -> bed.wrote(packet(0x03, 7, 30, 0x8A, 0x03)) && AlarmFragment.normalAlarmQty == 1);

		// a one-shot alarm an hour ago rings tomorrow: its delay is 22 hours and some minutes
		Calendar hourAgo = Calendar.getInstance();
		// Subtracting one hour rolls back over midnight if needed and keeps the minute.
		hourAgo.add(Calendar.HOUR_OF_DAY, -1);
		bed.writes.clear();
		// Now is already past this time, so calculateAlarm moves this one-shot alarm to tomorrow.
		addAlarm(activity, hourAgo.get(Calendar.HOUR_OF_DAY), hourAgo.get(Calendar.MINUTE), new int[0], 0, true);
		waitFor(() -> AlarmFragment.delayAlarmQty == 1 && bed.writes.stream().anyMatch(w -> w[2] == 0x02 && w[6] == 0x03));
		// Bytes 3 and 4 hold the hours and minutes of the delay, as the noon check below also
		// reads them.
		byte[] delay = bed.writes.stream().filter(w -> w[2] == 0x02 && w[6] == 0x03).findFirst().get();
		// Example: set at 14:20:30 for 13:20, 22 hours and 59 minutes remain, so byte 3 is 22 and
		// not 23.
		assertEquals(22, delay[3]);
		assertTrue(delay[4] >= 0 && delay[5] >= 0);

		// one at 12:00 counts down to noon, not to midnight
		Calendar noon = Calendar.getInstance();
		noon.set(Calendar.HOUR_OF_DAY, 12);
		noon.set(Calendar.MINUTE, 0);
		noon.set(Calendar.SECOND, 0);
		if (noon.before(Calendar.getInstance())) {
			noon.add(Calendar.DAY_OF_MONTH, 1);
		}
		// Whole minutes from now to the next 12:00, rounded down.
		long toNoon = (noon.getTimeInMillis() - System.currentTimeMillis()) / 60000;
		bed.writes.clear();
		addAlarm(activity, 12, 0, new int[0], 0, true);
		// With a second one-shot alarm, the test waits for 0x03 at byte 10 instead of byte 6 and
		// reads the second entry's hours and minutes at bytes 7 and 8.
		waitFor(() -> AlarmFragment.delayAlarmQty == 2 && bed.writes.stream().anyMatch(w -> w[2] == 0x02 && w[10] == 0x03));
		byte[] both = bed.writes.stream().filter(w -> w[2] == 0x02 && w[10] == 0x03).findFirst().get();
		// Either entry may hold the noon alarm; one minute of slack covers rounding and the time
		// that passes between the two computations.
		assertTrue(Math.abs(both[3] * 60 + both[4] - toNoon) <= 1 || Math.abs(both[7] * 60 + both[8] - toNoon) <= 1);
	}

	@Test
	public void theCapsRefuseAFourthRepeatingAndAThirdOneShotVibrateAlarm() throws Exception {
		BleBed bed = new BleBed();
		MainActivity activity = startLinkedTo(bed);
		// alarms that don't wake by the bed take none of a packet's three entries
		addAlarm(activity, 7, 0, new int[] { R.id.fri }, 0, false);
		addAlarm(activity, 3, 0, new int[0], 0, false);
		addAlarm(activity, 3, 30, new int[0], 0, false);
		for (int i = 0; i < 3; i++) {
			addAlarm(activity, 8 + i, 0, new int[] { R.id.fri }, 0, true);
		}
		for (int i = 0; i < 2; i++) {
			addAlarm(activity, 5 + i, 0, new int[0], 0, true);
		}
		// The three Friday alarms, in hour order.
		byte[] fridays = packet(0x03, 8, 0, 0xA0, 3, 9, 0, 0xA0, 3, 10, 0, 0xA0, 3);
		waitFor(() -> AlarmFragment.normalAlarmQty == 3 && AlarmFragment.delayAlarmQty == 2 && bed.wrote(fridays));

		// A fourth repeating vibrate alarm is refused: the settings screen stays and a toast
		// explains why.
		Fragment refused = addAlarm(activity, 11, 0, new int[] { R.id.sat }, 0, true);
		assertTrue(refused instanceof AlarmSettingsFragment);
		assertEquals("you can set at most 3 repeat vibrate alarms!", ShadowToast.getTextOfLatestToast());
		refused = addAlarm(activity, 4, 0, new int[0], 0, true);
		assertEquals("you can set at most 2 nonrepeat vibrate alarms!", ShadowToast.getTextOfLatestToast());
		// 3 alarms without vibrate, 3 repeating ones and 2 one-shot ones; neither refused alarm
		// was stored.
		assertEquals(8, stored().size());

		// off, a fourth one added, on again: the packet keeps the first three
		row(open(activity, 3), 5).findViewById(R.id.indicator).performClick();
		// With only two repeating vibrate alarms enabled, the Saturday alarm is accepted this
		// time.
		addAlarm(activity, 11, 0, new int[] { R.id.sat }, 0, true);
		bed.writes.clear();
		// Re-enabling the 8:00 alarm gives four enabled repeating vibrate alarms.
		row(open(activity, 3), 5).findViewById(R.id.indicator).performClick();
		// The packet still holds only the 8, 9 and 10 o'clock alarms; the Saturday alarm is left
		// out.
		assertTrue(bed.wrote(fridays));
	}

	@Test
	public void anUnparsableTimeSavesNothing() {
		MainActivity activity = start();
		Fragment list = open(activity, 3);
		touch(view(list, R.id.btnAddAlarm), MotionEvent.ACTION_UP);
		Fragment settings = shown(activity);
		((TextView) view(settings, R.id.labelTime)).setText("");
		view(settings, R.id.save).performClick();
		// The save is refused: the settings screen stays and no row is written.
		assertTrue(shown(activity) instanceof AlarmSettingsFragment);
		assertTrue(stored().isEmpty());
	}

	private Alarm addOneShotAlarmInTwoMinutes(int melody, boolean wakeToVibrate) {
		// Two minutes ahead keeps the alert today. Just before midnight, calculateAlarm moves
		// 00:01 today to 00:01 tomorrow, which is the right day.
		Calendar soon = Calendar.getInstance();
		soon.add(Calendar.MINUTE, 2);
		Alarm alarm = new Alarm();
		alarm.enabled = true;
		alarm.hour = soon.get(Calendar.HOUR_OF_DAY);
		alarm.minutes = soon.get(Calendar.MINUTE);
		alarm.alert = new Melody(melody, "").getUri();
		alarm.wakeToVibrate = wakeToVibrate;
		// addAlarm stores the row, sets alarm.id and reschedules, so this alarm becomes the one
		// ring fires.
		Alarms.addAlarm(context, alarm);
		return alarm;
	}

	/**
	 * The scheduled alert fires: notification, ringing service and the alert screen.
	 */
	private AlarmAlertFullScreen ring(Alarm alarm) throws Exception {
		ShadowAlarmManager am = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
		// Cleared so that getNextStartedService below returns the service the alarm broadcast
		// starts.
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
		// Sends the PendingIntent that setNextAlert scheduled; idle then delivers it to
		// AlarmReceiver.
		am.peekNextScheduledAlarm().operation.send();
		idle();
		// The notification is posted under the alarm's id.
		assertNotNull(shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(alarm.id));
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals("com.melderel.rondure_hump.ALARM_ALERT", service.getAction());
		// The started service is only recorded, so it is built and run by hand with the recorded
		// intent.
		Robolectric.buildService(AlarmKlaxon.class, service).create().startCommand(0, 1);
		assertTrue(players.get(players.size() - 1).isPlaying());
		// The player plays the alarm's own melody Uri.
		assertEquals(alarm.alert, shadowOf(players.get(players.size() - 1)).getSourceUri());
		Intent alert = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(AlarmAlertFullScreen.class.getName(), alert.getComponent().getClassName());
		// setup takes the alert screen through create, start and resume.
		return Robolectric.buildActivity(AlarmAlertFullScreen.class, alert).setup().get();
	}

	@Test
	public void atItsTimeTheAlarmRingsAndSnoozes() throws Exception {
		start();
		Alarm alarm = addOneShotAlarmInTwoMinutes(R.raw.ja1, false);

		AlarmAlertFullScreen screen = ring(alarm);
		// Changed after ringing, which shows that the snooze length is read when dismiss is
		// pressed.
		AlarmSettingsFragment.snoozeDuration = 10;
		screen.findViewById(R.id.dismiss).performClick();
		idle();
		assertTrue(screen.isFinishing());
		List<Alarm> alarms = stored();
		assertEquals(1, alarms.size());
		// The stored minutes are raw: 55 plus 10 is stored as 65, which calculateAlarm's lenient
		// Calendar turns into 5 past the next hour.
		assertEquals(alarm.minutes + 10, alarms.get(0).minutes);
		// The notification is gone, and the ALARM_ALERT service was stopped.
		assertNull(shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(alarm.id));
		assertEquals("com.melderel.rondure_hump.ALARM_ALERT",
				shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getAction());
	}

	@Test
	public void aFlingDismissesAndTheBedStops() throws Exception {
		BleBed bed = new BleBed();
		MainActivity activity = startLinkedTo(bed);
		Alarm alarm = addOneShotAlarmInTwoMinutes(R.raw.mb1, true);

		AlarmAlertFullScreen screen = ring(alarm);
		// A leftward fling of -300 leaves the screen open; only the rightward one dismisses it.
		fling(screen.findViewById(R.id.contentPanel), -300, 0);
		idle();
		assertFalse(screen.isFinishing());
		fling(screen.findViewById(R.id.contentPanel), 300, 0);
		idle();
		assertTrue(screen.isFinishing());
		// The dismissed one-shot alarm is deleted.
		assertTrue(stored().isEmpty());
		assertEquals("com.melderel.rondure_hump.ALARM_ALERT",
				shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getAction());
		// The last packet written to the bed is packet(0x06).
		assertArrayEquals(packet(0x06), bed.lastWrite());
	}

	@Test
	public void theKilledBroadcastClosesTheAlertScreen() throws Exception {
		start();
		Alarm alarm = new Alarm();
		alarm.enabled = true;
		alarm.daysOfWeek = new Alarm.DaysOfWeek(0x7f);
		alarm.alert = new Melody(R.raw.ma1, "").getUri();
		Alarms.addAlarm(context, alarm);
		AlarmAlertFullScreen screen = ring(alarm);
		// Advances the clock by AlarmKlaxon.ALARM_TIMEOUT without any user action.
		idleFor(AlarmKlaxon.ALARM_TIMEOUT);
		assertTrue(screen.isFinishing());
		// Timing out closes the screen but keeps the alarm stored.
		assertEquals(1, stored().size());
	}
}
