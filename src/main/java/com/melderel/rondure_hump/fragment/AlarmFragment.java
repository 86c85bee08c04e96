/*
 * Shows the current weekday, date and a clock that ticks every second above a list of stored
 * alarms, and lets the user add, edit, toggle or delete alarms. The list is a CursorAdapter over a
 * cursor opened in onCreateView and closed in onDestroyView. Each toggle or delete of a
 * wakeToVibrate alarm, and each resume, rebuilds two 16-byte packets from a fresh cursor in the
 * static, synchronized setAlarms and passes them to MainActivity.sendMessage: code 1 sends the
 * repeating-alarm packet, code 2 the one-shot delay packet, and code 0 both. mainActivity and
 * runnable are assigned in onActivityCreated, after onCreateView, and the listeners read
 * mainActivity only when they fire.
 */
package com.melderel.rondure_hump.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melderel.rondure_hump.R;
import com.melderel.rondure_hump.activity.MainActivity;
import com.melderel.rondure_hump.alarm.Alarm;
import com.melderel.rondure_hump.alarm.Alarms;
import com.melderel.rondure_hump.alarm.DigitalClock;
import com.melderel.rondure_hump.util.App;
import com.melderel.rondure_hump.util.CustomToast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class AlarmFragment extends Fragment {

	private MainActivity mainActivity;
	private ListView alarmListView;

	private TextView labelWeek, labelDate;
	Handler handler = new Handler();
	Runnable runnable;

	// layout
	private ImageButton btnAddAlarm;
	private LayoutInflater mFactory;
	private TextView labelTime; 

	App globalVariables;

	public final static String TAG = AlarmFragment.class.getSimpleName();
	/**
	 * setAlarms overwrites both counters every time it runs. Because they are static, every
	 * instance shares them.
	 */
	public static int normalAlarmQty = 0;
	public static int delayAlarmQty = 0;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.alarm_clock_select, container,
				false);

		labelWeek = (TextView) view.findViewById(R.id.labelWeek);
		labelDate = (TextView) view.findViewById(R.id.labelDate);
		labelTime = (TextView) view.findViewById(R.id.labelTime);

		btnAddAlarm = (ImageButton) view.findViewById(R.id.btnAddAlarm);
		alarmListView = (ListView) view.findViewById(R.id.alarmListView);

		globalVariables = ((App) getActivity().getApplication());
		mFactory = LayoutInflater.from(getActivity());

		updateLayout();
		setSlientAlarm();

		return view;
	}

	/**
	 * Reads the system setting that lists the streams silenced by the ringer mode, clears a single
	 * bit and writes the result back, keeping the other bits. The platform lets putInt change this
	 * setting only for apps allowed to write system settings.
	 */
	public void setSlientAlarm() {
		int ringerStreams = Settings.System.getInt(getActivity().getContentResolver(),
		    Settings.System.MODE_RINGER_STREAMS_AFFECTED, 0);
		// Take the alarm stream out of the streams muted by the ringer mode
		ringerStreams &= ~0x10;
		Settings.System.putInt(getActivity().getContentResolver(),
		    Settings.System.MODE_RINGER_STREAMS_AFFECTED, ringerStreams);
	}

	private Cursor mCursor;

	private void updateLayout() {
		// The cursor is moved to its first row here only for the adapter, which keeps it until the
		// view is destroyed. setAlarms must be given a fresh cursor instead.
		mCursor = Alarms.getAlarmsCursor(getActivity().getContentResolver());
		mCursor.moveToFirst();

		AlarmTimeAdapter adapter = new AlarmTimeAdapter(getActivity(), mCursor);

		alarmListView.setAdapter(adapter);
		alarmListView.setVerticalScrollBarEnabled(true);
		// A CursorAdapter reports the row's _id as the item id, so the tapped alarm's row id is
		// stored before the alarm settings fragment is opened.
		alarmListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View v, int pos,
					long id) {
				globalVariables.setCurAlarmId((int) id);
			
				mainActivity.goToFragment(6);
				globalVariables.setViewSelection("alarmsettings");
			}
		});
		// With the fragment registered, a long press calls onCreateContextMenu below, and the
		// chosen item comes back through onContextItemSelected.
		alarmListView.setOnCreateContextMenuListener(this);
	}

	@Override
	public boolean onContextItemSelected(MenuItem aItem) {
		// info.id is the row id of the long-pressed alarm. For a wakeToVibrate alarm nothing
		// changes unless autoConnectBT succeeds; otherwise only a toast is shown. The method
		// returns true for the items it handles.
		boolean flag = true;
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) aItem.getMenuInfo();
		final int id = (int) info.id;
		final Alarm selectAlarm = Alarms.getAlarm(getActivity().getContentResolver(), id);
		
		if (id == -1) {
			flag = super.onContextItemSelected(aItem);
		}else if(selectAlarm.wakeToVibrate && !MainActivity.autoConnectBT(mainActivity, globalVariables)){
			CustomToast.showToast(mainActivity, "bluetooth disconnect", 1000);
		}else {
			switch (aItem.getItemId()) {
			case R.id.context_delete_alarm:
				AlertDialog dia = new AlertDialog.Builder(getActivity())
						.setTitle(getString(R.string.aTitle))
						.setMessage(getString(R.string.aMessage))
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface paramAnonymousDialogInterface,
											int paramAnonymousInt) {
										Alarms.deleteAlarm(getActivity(), selectAlarm.id);

										Cursor cursor = Alarms.getAlarmsCursor(getActivity().getContentResolver());
										// A repeating alarm (non-zero day mask) resends only the
										// normal packet (code 1), and a one-shot alarm resends
										// only the delay packet (code 2). The caller closes the
										// fresh cursor because setAlarms leaves it open.
										if (selectAlarm.daysOfWeek.getCoded() > 0) {
											
											setAlarms(cursor, mainActivity, 1);
										}else {	
											setAlarms(cursor, mainActivity, 2);
										}									
										cursor.close();
									}
								})
						.setNegativeButton(android.R.string.cancel, null).show();
				break;
			case R.id.context_enable_alarm:
				ListAdapter fa = alarmListView.getAdapter();
				// The adapter item at this position is the shared list cursor moved to that row,
				// so the alarm's current enabled flag is read from it and then inverted.
				Cursor targetCursor = (Cursor) fa.getItem(info.position);
				final Alarm targetAlarm = new Alarm(targetCursor);
				Alarms.enableAlarm(getActivity(), targetAlarm.id, !targetAlarm.enabled);

				Cursor cursor = Alarms.getAlarmsCursor(getActivity().getContentResolver());
				if (selectAlarm.daysOfWeek.getCoded() > 0) {
					setAlarms(cursor, mainActivity, 1);
				}else {
					setAlarms(cursor, mainActivity, 2);	
				}
				cursor.close();

				break;
			// Editing follows the same path as tapping a row.
			case R.id.context_edit_alarm:
				globalVariables.setCurAlarmId((int) id);		
				mainActivity.goToFragment(6);
				globalVariables.setViewSelection("alarmsettings");
				break;
			default:
				flag = super.onContextItemSelected(aItem);
				break;
			}
		}
		return flag;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// The header shows the row's time, formatted by Alarms.formatTime, and its label. Only the
		// enable item's title is changed, and only when the alarm is already enabled.
		getActivity().getMenuInflater().inflate(R.menu.context_menu, menu);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		ListAdapter fa = alarmListView.getAdapter();
		Cursor targetCursor = (Cursor) fa.getItem(info.position);
		Alarm targetAlarm = new Alarm(targetCursor);

		// Only the hour and minute of the current date are replaced; the result is used only for
		// formatting.
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, targetAlarm.hour);
		c.set(Calendar.MINUTE, targetAlarm.minutes);
		String alarmTime = Alarms.formatTime(getActivity(), c);

		View v1 = mFactory.inflate(R.layout.context_menu_header, null);
		((TextView) v1.findViewById(R.id.headerTime)).setText(alarmTime);
		((TextView) v1.findViewById(R.id.headerLabel)).setText(targetAlarm.label);
		menu.setHeaderView(v1);

		if (targetAlarm.enabled){
			menu.findItem(R.id.context_enable_alarm).setTitle(R.string.disable_alarm);
		}
		
	}

	/**
	 * Updates the bar image and the stored enabled state only. Callers that need the device
	 * updated call setAlarms themselves.
	 */
	private void updateIndicatorAndAlarm(boolean checked, ImageView bar,
			Alarm alarm) {
		bar.setImageResource(checked ? R.drawable.lantai_on_e
				: R.drawable.lantai_off_e);
		Alarms.enableAlarm(getActivity(), alarm.id, checked);
	}

	/**
	 * newView inflates a row layout only when no view can be reused; bindView fills a row from the
	 * cursor's current position every time the row is shown.
	 */
	private class AlarmTimeAdapter extends CursorAdapter {
		public AlarmTimeAdapter(Context context, Cursor cursor) {
			super(context, cursor);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View ret = mFactory.inflate(R.layout.my_time_list_item, parent, false);

			DigitalClock digitalClock = (DigitalClock) ret.findViewById(R.id.digitalClock);
			digitalClock.setLive(false);	
			return ret;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			final Alarm alarm = new Alarm(cursor);
			View indicator = view.findViewById(R.id.indicator);
			final ImageView barOnOff = (ImageView) indicator.findViewById(R.id.indicator_bar);
			barOnOff.setImageResource(alarm.enabled ? R.drawable.lantai_on_e: R.drawable.lantai_off_e);
			final CheckBox clockOnOff = (CheckBox)indicator.findViewById(R.id.indicator_check);
			clockOnOff.setChecked(alarm.enabled);

			// The checkbox is toggled first and its new state is passed on. For wakeToVibrate
			// alarms the connection must succeed first, and the packet matching the day mask is
			// resent: code 2 when the mask is zero, code 1 otherwise. For other alarms no packet
			// is sent, since setAlarms writes only wakeToVibrate alarms.
			indicator.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if(alarm.wakeToVibrate){
						if(!MainActivity.autoConnectBT(mainActivity, globalVariables)){
							CustomToast.showToast(mainActivity, "bluetooth disconnect", 1000);
						}else{
							clockOnOff.toggle();
							updateIndicatorAndAlarm(clockOnOff.isChecked(), barOnOff,
									alarm);

							// This local cursor hides the field of the same name and is closed
							// here, so the list's cursor is left alone.
							Cursor mCursor = Alarms.getAlarmsCursor(getActivity().getContentResolver());
							if (alarm.daysOfWeek.getCoded() == 0) {
								setAlarms(mCursor, mainActivity, 2);
							}else {
								setAlarms(mCursor, mainActivity, 1);
							}
							mCursor.close();
						}
					}else {
						clockOnOff.toggle();
						updateIndicatorAndAlarm(clockOnOff.isChecked(), barOnOff,
								alarm);
					}
				}
			});

			// Set the time data.
			final DigitalClock digitalClock = (DigitalClock) view
					.findViewById(R.id.digitalClock);
			final Calendar c = Calendar.getInstance();
			c.set(Calendar.HOUR_OF_DAY, alarm.hour);
			c.set(Calendar.MINUTE, alarm.minutes);
			digitalClock.updateTime(c);
			digitalClock.setTypeface(Typeface.DEFAULT);
			TextView daysOfWeekView = (TextView) digitalClock
					.findViewById(R.id.daysOfWeek);
			String daysOfWeekStr = alarm.daysOfWeek.toString(getActivity(), false);
			// A null or empty day string hides the days view, so one-shot alarms show only the
			// time.
			if ((daysOfWeekStr != null) && (daysOfWeekStr.length() != 0)) {
				daysOfWeekView.setText(daysOfWeekStr);
				daysOfWeekView.setVisibility(View.VISIBLE);
			} else {
				daysOfWeekView.setVisibility(View.GONE);
			}
		
			ImageView imgMas = (ImageView) view.findViewById(R.id.imgMas);
			if(alarm.wakeToVibrate){
				imgMas.setVisibility(View.VISIBLE);
			}else{
				imgMas.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		Date today = new Date();
		// Date.getDay returns 0 for Sunday through 6 for Saturday, which switchWeek turns into a
		// name; "MMM d" uses the default locale.
		int dayOfWeek = today.getDay();
		labelWeek.setText(switchWeek(dayOfWeek));
		SimpleDateFormat month_date = new SimpleDateFormat("MMM d");
		labelDate.setText(month_date.format(today));

		// runnable is built in onActivityCreated, which runs before onResume, so it is set here.
		// This post starts the clock, and the clock keeps posting itself.
		handler.postDelayed(runnable, 0);
		
		// The full sync (code 0) runs off the main thread so that its sleeps do not stall the UI.
		// It still calls getActivity from that thread, and setAlarms is synchronized, so a toggle
		// or delete meanwhile waits for it.
		new Thread(new Runnable() {						
			public void run() {
				Cursor cursor = Alarms.getAlarmsCursor(getActivity()
							.getContentResolver());
					setAlarms(cursor, mainActivity, 0);
					cursor.close();
			}
		}).start();
		
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// Each tick posts the next one only when it runs, so removing the one pending callback
		// stops the clock.
		handler.removeCallbacks(runnable);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// onCreateView opens a new list cursor for every view, and this closes it once, when that
		// view goes away.
		mCursor.close();
	}

	/**
	 * Acts only on ACTION_UP, and it stores -1 in place of a row id before opening the alarm
	 * settings fragment. It returns true for every event, so the button consumes all touches.
	 */
	class ButtonListener implements View.OnTouchListener {
		public boolean onTouch(View v, MotionEvent event) {
			switch (v.getId()) {
			case R.id.btnAddAlarm:
				if (event.getAction() == MotionEvent.ACTION_UP) {
					globalVariables.setCurAlarmId(-1);
					mainActivity.goToFragment(6);
					globalVariables.setViewSelection("alarmsettings");

				}
				break;

			default:
				break;
			}
			return true;
		}

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		ButtonListener buttonListener = new ButtonListener();
		btnAddAlarm.setOnTouchListener(buttonListener);

		mainActivity = (MainActivity) getActivity();

		// "hh:mma" gives a 12-hour time with an AM/PM marker and no space, for example 09:05PM.
		// The runnable reuses this one formatter on the main thread.
		final SimpleDateFormat format2 = new SimpleDateFormat("hh:mma");

		runnable = new Runnable() {
			public void run() {
				try {
					Date curDate = new Date(System.currentTimeMillis()); // 获取当前时间

					String timeNow = format2.format(curDate);
					labelTime.setText(timeNow);
					// Reposting from inside run gives one tick per second. If setText or format
					// throws, the repost is skipped and the clock stops.
					handler.postDelayed(this, 1000);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
	}

	public String switchWeek(int dayOfWeek) {
		// Maps 1 to 6 to Monday through Saturday and both 0 and 8 to Sunday. Any other value gives
		// an empty string.
		String week = "";
		switch (dayOfWeek) {
		case 1:
			week = "Monday";
			break;

		case 2:
			week = "Tuesday";
			break;

		case 3:
			week = "Wednesday";
			break;

		case 4:
			week = "Thursday";
			break;

		case 5:
			week = "Friday";
			break;

		case 6:
			week = "Saturday";
			break;

		case 0:
		case 8:
			week = "Sunday";
			break;
		default:
			break;
		}
		return week;
	}

	
	// Packet layout: 3-byte header, three 4-byte alarm entries, checksum in the last byte.
	public static synchronized void setAlarms(Cursor mCursor, MainActivity mainActivity, int code){
		// Reads the cursor with moveToNext from its current position, so a fresh cursor, which
		// starts before the first row, has all its rows visited. Both packets share a header that
		// differs only in the third byte. Because the method is synchronized on the class, calls
		// from click handlers and from the resume thread never interleave their packets or
		// counters.
		try {

			byte[] normalAlarms = new byte[16];
			normalAlarms[0] = (byte) 0xED;
			normalAlarms[1] = (byte) 0x80;
			normalAlarms[2] = (byte) 0x03;
			// Entries start after the header. The check index < 15 allows entries only at offsets
			// 3, 7 and 11, so the third entry ends at 14 and byte 15 is left for the checksum.
			int normalIndex = 3;
			byte[] delayAlarm = new byte[16];
			delayAlarm[0] = (byte) 0xED;
			delayAlarm[1] = (byte) 0x80;
			delayAlarm[2] = (byte) 0x02;
			int delayIndex = 3;
			
			// These static counters are reset on every build. They count the alarms written into
			// a packet: enabled ones with wakeToVibrate set, as many as its three entries hold.
			normalAlarmQty = 0;
			delayAlarmQty = 0;
			while (mCursor.moveToNext()) {
				Alarm aAlarm = new Alarm(mCursor);
				if (aAlarm.daysOfWeek.getCoded() > 0) {
					// A fourth or later qualifying alarm is skipped without notice, and entries
					// left unfilled stay zero.
					if (aAlarm.enabled && aAlarm.wakeToVibrate && normalIndex < 15) {
						normalAlarms[normalIndex++] = (byte) aAlarm.hour;
						normalAlarms[normalIndex++] = (byte) aAlarm.minutes;

						boolean[] array = aAlarm.daysOfWeek.getBooleanArray();
						// The day byte is a leading 1 bit, then array[5] down to array[0], then
						// array[6]. For example, if only array[0] and array[6] are true, the
						// string is "1"+"000001"+"1" = "10000011", which is 131 and casts to the
						// byte 0x83.
						StringBuilder daysBinaryStr = new StringBuilder("1");
						for (int i = 5; i >= 0; i--) {
							if (array[i]) {
								daysBinaryStr.append("1");
							} else {
								daysBinaryStr.append("0");
							}
						}

						if (array[6]) {
							daysBinaryStr.append("1");
						} else {
							daysBinaryStr.append("0");
						}

						normalAlarms[normalIndex++] = (byte) Integer.parseInt(
								daysBinaryStr.toString(), 2);
						normalAlarms[normalIndex++] = (byte)0x03;	//vibrate & ring
						normalAlarmQty++;
					}
									
				} else {
					if (aAlarm.enabled && aAlarm.wakeToVibrate && delayIndex < 15) {
						
						Calendar nowc = Calendar.getInstance();
						SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
												
						// Builds today's date at the alarm's hour and minute, so the delay is
						// measured from now until that time today. If the time has already passed
						// today, the alarm rings tomorrow, a day later.
						String time = nowc.get(Calendar.YEAR) + "-"
								+ (nowc.get(Calendar.MONTH) + 1) + "-"
								+ (nowc.get(Calendar.DAY_OF_MONTH))
								+ " " + (aAlarm.hour)
								+ ":" + (aAlarm.minutes) + ":00";

						try {
							Date date1 = dateFormat.parse(time);
							Date date2 = new Date();
							
							long diff = date1.getTime() - date2.getTime();
							// Because the alarm time is within today, diff starts above minus one
							// day and below one day, and after the correction it lies in [0, 24h).
							// For example, at 23:00:20 an alarm at 06:30 gives -16h30m20s, which
							// becomes 7h29m40s.
							if (diff < 0) {
								diff += 24 * 60 * 60 * 1000;
							}
							// diff is split into whole hours, leftover minutes and leftover
							// seconds. For example, 5,430,000 ms gives hours=1, minutes=30 and
							// seconds=30.
							long hours = (diff / (60 * 60 * 1000));
							long minutes = (diff / (60 * 1000)) - (hours * 60);
							long seconds = (diff / 1000) - (minutes * 60) - (hours * 60 * 60);
							
							// hours is at most 23 and minutes and seconds at most 59, so each fits
							// in a byte.
							delayAlarm[delayIndex++] = (byte) hours;
							delayAlarm[delayIndex++] = (byte) minutes;
							delayAlarm[delayIndex++] = (byte) seconds;
							
							delayAlarm[delayIndex++] = (byte)0x03;
							delayAlarmQty++;
						} 
						catch (ParseException e) {
							e.printStackTrace();
						}					
																	
					}
				}
			}
			// The checksum is worked out only after all entries are filled. A packet with no
			// qualifying alarms is still built with zero entries and can be sent.
			normalAlarms[15] = (byte) mainActivity.calcChecksum(normalAlarms);
			delayAlarm[15] = (byte) mainActivity.calcChecksum(delayAlarm);
				
			// Code 0 sends both packets 500 ms apart. Codes 1 and 2 sleep after sending, so the
			// next synchronized call waits at least that long, and the calling thread is blocked
			// meanwhile. Any other code builds the packets but sends nothing.
			switch (code) {
			case 0:
				mainActivity.sendMessage(normalAlarms);	
				Thread.sleep(500);
				mainActivity.sendMessage(delayAlarm);	
				break;
			case 1:
				mainActivity.sendMessage(normalAlarms);
				Thread.sleep(500);
				break;
			case 2:
				mainActivity.sendMessage(delayAlarm);
				Thread.sleep(500);
				break;
			default:
				break;
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
}
