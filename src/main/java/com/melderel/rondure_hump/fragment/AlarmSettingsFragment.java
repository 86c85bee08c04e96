/*
 * Lets the user create or edit one alarm by choosing a time, weekdays, a melody, a snooze length
 * and a vibrate option, then writes it through Alarms. The mode comes from the App's current alarm
 * id: -1 means a new alarm, and any other id makes onResume load that stored alarm into the views.
 * Views are bound in onCreateView, listeners are attached in onActivityCreated, and onResume fills
 * the views, so the weekday color listener is already in place when onResume sets the toggles. One
 * click listener handles every button and shares mIndex and mPlayer with the preview player
 * methods. Saving checks the vibrate-alarm caps, adds or updates the alarm, and switches back to
 * fragment 3.
 */
package com.melderel.rondure_hump.fragment;

import android.app.TimePickerDialog;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.melderel.rondure_hump.R;
import com.melderel.rondure_hump.activity.MainActivity;
import com.melderel.rondure_hump.alarm.Alarm;
import com.melderel.rondure_hump.alarm.Alarms;
import com.melderel.rondure_hump.model.Melody;
import com.melderel.rondure_hump.util.App;
import com.melderel.rondure_hump.util.CustomToast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class AlarmSettingsFragment extends Fragment{
	/**
	 * Tag for this class's debug log lines.
	 */
	public static final String TAG = AlarmSettingsFragment.class.getSimpleName();
	/**
	 * Set in onActivityCreated, the same place the click listeners are attached, so it is set
	 * before any click can arrive.
	 */
	private MainActivity mainActivity;
	private Button btnPlay;
	private ImageButton btnPre,btnNext;//switch to previous/next melody
	private Button btnCancel,btnSave;//operate to alarm
	private TextView labelTime;//click to pick the alarm time
	private LinearLayout linearLayoutPlay;
	
	//week btn
	private ToggleButton btnSun, btnMon, btnTue, btnWed, btnThu, btnFri, btnSat;
	//snooze btn
	private TextView snooze5min,snooze10min,snooze15min;//select snooze time mode
	//vibrate btn
	private ToggleButton toggleAlarmVibrateOn;

	/**
	 * Preview player for the selected melody. stopPlayer and the completion listener both release
	 * it and set the field to null, and startPlayer creates a new one each time.
	 */
	private MediaPlayer mPlayer;
	/**
	 * Position in mItems of the selected melody. Prev and next wrap it around the list, and
	 * onResume resets it.
	 */
	private int mIndex;
	/**
	 * Built in onCreateView from four bundled raw melodies; mIndex and calIndex both refer to this
	 * order.
	 */
	private List<Melody> mItems;
	/**
	 * Static, so the last chosen snooze length is shared by all instances and outlives this
	 * fragment. The Alarm built on save does not carry it.
	 */
	public static int snoozeDuration = 5;//make 5min default
	
	/**
	 * Application object holding shared state: the id of the alarm being edited, BLE support and
	 * the view selection.
	 */
	App globalVariables;
	
	/**
	 * Single listener for every clickable view, dispatched on the view id.
	 */
	View.OnClickListener clickListener = new View.OnClickListener(){
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.cancel:
				// Cancel switches back to fragment 3 and records "alarm" as the view selection,
				// without saving anything.
				mainActivity.goToFragment(3);
				globalVariables.setViewSelection("alarm");
				break;
			case R.id.save:
				// With vibrate on, a reconnect to the last Bluetooth device is tried first. A
				// failure only shows a toast, and the save still goes on.
				if(toggleAlarmVibrateOn.isChecked() == true){
					if(MainActivity.autoConnectBT(mainActivity, globalVariables) == false){
						//connect last bluetooth failed
						CustomToast.showToast(mainActivity, "bluetooth disconnect", 1000);
					}
				}
				
				Log.d(TAG, "Save, alarm id = " + globalVariables.getCurAlarmId());
				// Stops any playing preview before saving; stopPlayer also releases the player.
				if(mPlayer != null && mPlayer.isPlaying()==true){
					stopPlayer();
				}
				// The label text is the only source of the time, so it must match "hh:mma" as
				// written by onResume or the picker. If the parse fails, the break leaves without
				// saving and without leaving the screen.
				String timeStr = (String) labelTime.getText();
				SimpleDateFormat  sdf_ = new SimpleDateFormat("hh:mma");
				Date date = null;
				try {
					date = sdf_.parse(timeStr);
				} catch (ParseException e1) {
					e1.printStackTrace();
					break;
				}
				
				if(globalVariables.getCurAlarmId() == -1){//add one alarm
					//check any exceed alarm Num
					if(calWeek()>0 && AlarmFragment.normalAlarmQty==3 &&
							toggleAlarmVibrateOn.isChecked()){
						CustomToast.showToast(mainActivity, "you can set at most 3 repeat vibrate alarms!", 1000);
					}else if(AlarmFragment.delayAlarmQty==2 && calWeek()==0 && toggleAlarmVibrateOn.isChecked()){
						CustomToast.showToast(mainActivity, "you can set at most 2 nonrepeat vibrate alarms!", 1000);
					}else{
						// Fields come from the views: hour and minutes from the parsed label,
						// weekdays from the calWeek bit mask and alert from the selected melody's
						// Uri. The vibrate field is always false; the vibrate choice goes into
						// wakeToVibrate.
						Alarm oneAlarm = new Alarm();
						oneAlarm.id = -1;
						oneAlarm.enabled = true;
						oneAlarm.hour = date.getHours();
						oneAlarm.minutes = date.getMinutes();
						oneAlarm.daysOfWeek = new Alarm.DaysOfWeek(calWeek());
						oneAlarm.vibrate = false;
						oneAlarm.label = "";
						oneAlarm.alert = mItems.get(mIndex).getUri();
						oneAlarm.wakeToVibrate = toggleAlarmVibrateOn.isChecked();
						
						//modify DB first,then update our layout
						Alarms.addAlarm(mainActivity, oneAlarm);
						
						mainActivity.goToFragment(3);
						globalVariables.setViewSelection("alarm");
					}
				}else{//modify one alarm
					// Loads the stored alarm so the caps can compare its current repeat kind with
					// the new choice.
					Alarm oneAlarm = Alarms.getAlarm(getActivity().getContentResolver(), 
							globalVariables.getCurAlarmId());
					//check any exceed alarm Num
					if(oneAlarm.daysOfWeek.getCoded()>0 && calWeek()==0 &&
							((oneAlarm.wakeToVibrate==false &&  toggleAlarmVibrateOn.isChecked()==true) ||
							 (oneAlarm.wakeToVibrate==true &&  toggleAlarmVibrateOn.isChecked()==true)) &&
							 AlarmFragment.delayAlarmQty==2){
						CustomToast.showToast(mainActivity, "you can set at most 2 nonrepeat vibrate alarms!", 1000);
					}else if(oneAlarm.daysOfWeek.getCoded()==0 && calWeek()>0 &&
							((oneAlarm.wakeToVibrate==false &&  toggleAlarmVibrateOn.isChecked()==true) ||
							 (oneAlarm.wakeToVibrate==true &&  toggleAlarmVibrateOn.isChecked()==true)) &&
							 AlarmFragment.normalAlarmQty==3){
						CustomToast.showToast(mainActivity, "you can set at most 3 repeat vibrate alarms!", 1000);
					}else{
						// An alarm that keeps its repeat kind but gains vibrate is checked here
						// against the cap for that kind. The return leaves onClick at once, so
						// nothing is saved and the screen stays open.
						if(oneAlarm.wakeToVibrate == false && toggleAlarmVibrateOn.isChecked()==true){//means
							//we set one alarm without vibarte to one alarm with vibrate
							if(calWeek()>0){
								if(AlarmFragment.normalAlarmQty==3){
									CustomToast.showToast(mainActivity, "you can set at most 3 repeat vibrate alarms!", 1000);
									return;
								}
							}else{
								if(AlarmFragment.delayAlarmQty==2){
									CustomToast.showToast(mainActivity, "you can set at most 2 nonrepeat vibrate alarms!", 1000);
									return;
								}
							}
						}
						
						// Overwrites the loaded alarm in place and keeps its id, so the id passed
						// to Alarms.setAlarm is the stored one.
						oneAlarm.enabled = true;
						oneAlarm.hour = date.getHours();
						oneAlarm.minutes = date.getMinutes();
						oneAlarm.daysOfWeek = new Alarm.DaysOfWeek(calWeek());
						oneAlarm.vibrate = false;
						oneAlarm.label = "";
						oneAlarm.alert = mItems.get(mIndex).getUri();
						oneAlarm.wakeToVibrate = toggleAlarmVibrateOn.isChecked();
						
						//modify DB first,then update our layout
						Alarms.setAlarm(mainActivity, oneAlarm);
						
						mainActivity.goToFragment(3);
						globalVariables.setViewSelection("alarm");
					}
				}
				break;
			case R.id.labelTime:
				// The picker opens at the current time, not at the label's time, and uses 12-hour
				// mode because of the final false argument.
				Calendar c = Calendar.getInstance();
				c.setTimeInMillis(System.currentTimeMillis());
				int mHour = c.get(Calendar.HOUR_OF_DAY);
				int mMinute = c.get(Calendar.MINUTE);
				TimePickerDialog mTimePicker = new TimePickerDialog(mainActivity,
						new TimePickerDialog.OnTimeSetListener(){
							@Override
							public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
								Log.d(TAG, hourOfDay+":"+minute);
								SimpleDateFormat  sdf_ = new SimpleDateFormat("hh:mma");
								SimpleDateFormat sdf = new SimpleDateFormat("H:mm");
								// The picker gives hour and minute as plain numbers; parsing them
								// with "H:mm" and formatting with "hh:mma" yields the label text,
								// e.g. 13,5 -> "01:05PM".
								String timeStr = hourOfDay + ":" + minute;
								Date date;
								try {
									date = sdf.parse(timeStr);
									labelTime.setText(sdf_.format(date));
								} catch (ParseException e) {
									// A failed parse leaves the label unchanged.
									e.printStackTrace();
								}
							}
						}, mHour, mMinute, false
				);
				mTimePicker.show();
				break;
			// Toggles the preview: a playing player is stopped and released; otherwise a new one
			// starts for the selected melody.
			case R.id.btnPlay:
				if(mPlayer!=null){
					if(mPlayer.isPlaying()){
						stopPlayer();
					}else{
						startPlayer();
					}
				}else{
					startPlayer();
				}
				break;
			case R.id.play_prev:
				// Wraps around the list: stepping back from index 0 of 4 melodies gives 3.
				mIndex--;
				if(mIndex < 0){
					mIndex = mItems.size() -1;
				}
				// A playing preview restarts on the new melody, and with no player the new melody
				// starts playing at once.
				if(mPlayer!=null){
					if(mPlayer.isPlaying()){
						stopPlayer();
						startPlayer();
					}
				}else{
					startPlayer();
				}
				break;
			case R.id.play_next:
				// Wraps around the list: stepping forward from index 3 of 4 melodies gives 0.
				mIndex++;
				if(mIndex >= mItems.size()){
					mIndex = 0;
				}
				if(mPlayer!=null){
					if(mPlayer.isPlaying()){
						stopPlayer();
						startPlayer();
					}
				}else{
					startPlayer();
				}
				break;
			//snooze mode selection
			case R.id.snooze5min:
				// The chosen option gets its text and background colors swapped and the other two
				// get the plain pair, so exactly one option looks selected.
				snooze5min.setTextColor(Color.parseColor("#a6a6a6"));
				snooze5min.setBackgroundColor(Color.parseColor("#ffffff"));
				snooze10min.setTextColor(Color.parseColor("#ffffff"));
				snooze10min.setBackgroundColor(Color.parseColor("#a6a6a6"));
				snooze15min.setTextColor(Color.parseColor("#ffffff"));
				snooze15min.setBackgroundColor(Color.parseColor("#a6a6a6"));
				snoozeDuration = 5;
				break;
			case R.id.snooze10min:
				snooze5min.setTextColor(Color.parseColor("#ffffff"));
				snooze5min.setBackgroundColor(Color.parseColor("#a6a6a6"));
				snooze10min.setTextColor(Color.parseColor("#a6a6a6"));
				snooze10min.setBackgroundColor(Color.parseColor("#ffffff"));
				snooze15min.setTextColor(Color.parseColor("#ffffff"));
				snooze15min.setBackgroundColor(Color.parseColor("#a6a6a6"));
				snoozeDuration = 10;
				break;
			case R.id.snooze15min:
				snooze5min.setTextColor(Color.parseColor("#ffffff"));
				snooze5min.setBackgroundColor(Color.parseColor("#a6a6a6"));
				snooze10min.setTextColor(Color.parseColor("#ffffff"));
				snooze10min.setBackgroundColor(Color.parseColor("#a6a6a6"));
				snooze15min.setTextColor(Color.parseColor("#a6a6a6"));
				snooze15min.setBackgroundColor(Color.parseColor("#ffffff"));
				snoozeDuration = 15;
				break;
			}
		}
	};
	
	//updates the text color of a week day toggle when it is checked or unchecked
	class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener{
		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			// All seven day toggles share one instance, which changes only the text color. The
			// weekday values themselves are read later by calWeek.
			switch(buttonView.getId()){
			case R.id.sun:
				if(isChecked){
					btnSun.setTextColor(getResources().getColor(R.color.radiobutton_selected_text_color));
				}else{
					btnSun.setTextColor(getResources().getColor(R.color.radiobutton_unselected_text_color));
				}
				break;
			case R.id.mon:
				if(isChecked){
					btnMon.setTextColor(getResources().getColor(R.color.radiobutton_selected_text_color));
				}else{
					btnMon.setTextColor(getResources().getColor(R.color.radiobutton_unselected_text_color));
				}
				break;
			case R.id.tue:
				if(isChecked){
					btnTue.setTextColor(getResources().getColor(R.color.radiobutton_selected_text_color));
				}else{
					btnTue.setTextColor(getResources().getColor(R.color.radiobutton_unselected_text_color));
				}
				break;
			case R.id.wed:
				if(isChecked){
					btnWed.setTextColor(getResources().getColor(R.color.radiobutton_selected_text_color));
				}else{
					btnWed.setTextColor(getResources().getColor(R.color.radiobutton_unselected_text_color));
				}
				break;
			case R.id.thu:
				if(isChecked){
					btnThu.setTextColor(getResources().getColor(R.color.radiobutton_selected_text_color));
				}else{
					btnThu.setTextColor(getResources().getColor(R.color.radiobutton_unselected_text_color));
				}
				break;
			case R.id.fri:
				if(isChecked){
					btnFri.setTextColor(getResources().getColor(R.color.radiobutton_selected_text_color));
				}else{
					btnFri.setTextColor(getResources().getColor(R.color.radiobutton_unselected_text_color));
				}
				break;
			case R.id.sat:
				if(isChecked){
					btnSat.setTextColor(getResources().getColor(R.color.radiobutton_selected_text_color));
				}else{
					btnSat.setTextColor(getResources().getColor(R.color.radiobutton_unselected_text_color));
				}
				break;
			}
		}
	}

	/**
	 * Public no-argument constructor, which the framework needs to recreate the fragment.
	 */
	public AlarmSettingsFragment() {
		super();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_alarm_settings, container, false);

	    btnCancel = (Button) view.findViewById(R.id.cancel);
	    btnSave = (Button) view.findViewById(R.id.save);
	    labelTime=(TextView) view.findViewById(R.id.labelTime);
        btnPlay = (Button)view.findViewById(R.id.btnPlay);
        btnPre = (ImageButton)view.findViewById(R.id.play_prev);
        btnNext = (ImageButton)view.findViewById(R.id.play_next);
        linearLayoutPlay = (LinearLayout)view.findViewById(R.id.linearLayoutPlay);
        btnSun = (ToggleButton) view.findViewById(R.id.sun);
        btnMon = (ToggleButton) view.findViewById(R.id.mon);
        btnTue = (ToggleButton) view.findViewById(R.id.tue);
        btnWed = (ToggleButton) view.findViewById(R.id.wed);
        btnThu = (ToggleButton) view.findViewById(R.id.thu);
        btnFri = (ToggleButton) view.findViewById(R.id.fri);
        btnSat = (ToggleButton) view.findViewById(R.id.sat);
        snooze5min = (TextView) view.findViewById(R.id.snooze5min);
        snooze10min = (TextView) view.findViewById(R.id.snooze10min);
        snooze15min = (TextView) view.findViewById(R.id.snooze15min);
        toggleAlarmVibrateOn = (ToggleButton) view.findViewById(R.id.AlarmVibrateOn);

        globalVariables = (App) getActivity().getApplication();
        // Without BLE support the vibrate toggle is disabled and keeps whatever checked state
        // onResume gives it.
        if(globalVariables.isBle() == false){
        	toggleAlarmVibrateOn.setEnabled(false);
        }
        
        // Rebuilt each time the view is created; the add order fixes the index of each melody.
        mItems = new ArrayList<Melody>();
        
        Melody item1 = new Melody(R.raw.mb1, "Digital Alarm Clock");
        Melody item2 = new Melody(R.raw.va1, "Vintage Alarm Clock");
        Melody item3 = new Melody(R.raw.ja1, "Jamaican Sun");
        Melody item4 = new Melody(R.raw.ma1, "Bright Morning");
        // add items to list
        mItems.add(item1);
        mItems.add(item2);
        mItems.add(item3);
        mItems.add(item4);
        
		return view;
	}
	
	@Override
	public void onResume(){
		super.onResume();

		// Chooses the play or pause background from the player state.
		if(mPlayer == null){
			linearLayoutPlay.setBackgroundResource(R.drawable.repeat_bg_2_play);
		}else{
			if(mPlayer.isPlaying() == true){
				linearLayoutPlay.setBackgroundResource(R.drawable.repeat_bg_2_pause);
			}else{
				linearLayoutPlay.setBackgroundResource(R.drawable.repeat_bg_2_play);
			}
		}
        // Uses the previous mIndex; both branches below set mIndex again and refresh this text.
        btnPlay.setText(mItems.get(mIndex).getName());
        
		// New alarm: the label shows the current time, the first melody is selected, no weekdays
		// are set and vibrate is off.
		if(globalVariables.getCurAlarmId() == -1){//add alarm
    		SimpleDateFormat sdf = new SimpleDateFormat("hh:mma");
    		Date date = new Date();
    		labelTime.setText(sdf.format(date));
    		mIndex = 0;
            btnPlay.setText(mItems.get(mIndex).getName());
			// setChecked fires the listeners attached in onActivityCreated, which runs before
			// onResume, so the day colors follow the checked state.
			btnSun.setChecked(false);
			btnMon.setChecked(false);
			btnTue.setChecked(false);
			btnWed.setChecked(false);
			btnThu.setChecked(false);
			btnFri.setChecked(false);
			btnSat.setChecked(false);
			toggleAlarmVibrateOn.setChecked(false);
		}else{//get one alarm for modifying
	    	// Edit mode: every view is refilled from the stored alarm, so edits left unsaved
	    	// before the screen paused are replaced on resume.
	    	Alarm alarm = Alarms.getAlarm(getActivity().getContentResolver(), 
	    			globalVariables.getCurAlarmId());
			SimpleDateFormat  sdf = new SimpleDateFormat("H:mm");
			SimpleDateFormat  sdf_2 = new SimpleDateFormat("hh:mma");
			// Stored hour is 0..23. Parsing it with "H:mm" and formatting with "hh:mma" shows it
			// on the 12-hour label, e.g. 0:7 -> "12:07AM".
			String timeStr = alarm.hour + ":" + alarm.minutes;
			try {
				labelTime.setText(sdf_2.format(sdf.parse(timeStr)));
			} catch (ParseException e) {
				e.printStackTrace();
			}

	    	Uri initUri = alarm.alert;
	    	// calIndex falls back to 0 when the stored Uri matches none of the bundled melodies.
	    	mIndex = calIndex(initUri);
	        btnPlay.setText(mItems.get(mIndex).getName());
	        
			// Index 0 is Monday and index 6 is Sunday, the same order as the bits that calWeek
			// builds.
			boolean[] daysBooleanArr=alarm.daysOfWeek.getBooleanArray();
			btnSun.setChecked(daysBooleanArr[6]);
			btnMon.setChecked(daysBooleanArr[0]);
			btnTue.setChecked(daysBooleanArr[1]);
			btnWed.setChecked(daysBooleanArr[2]);
			btnThu.setChecked(daysBooleanArr[3]);
			btnFri.setChecked(daysBooleanArr[4]);
			btnSat.setChecked(daysBooleanArr[5]);

			toggleAlarmVibrateOn.setChecked(alarm.wakeToVibrate);
		}
	}
    
	public int calIndex(Uri initUri){
		int index = 0;
		int i = 0;
    	// Finds the melody whose Uri equals the stored one; an unknown Uri gives melody 0.
    	while( (i < mItems.size()) && !mItems.get(i).getUri().equals(initUri) ){
    		i++;
    	}
    	if (i < mItems.size()) {
    		index = i;
    	}
		return index;
	}
	
	@Override
	public void onStop(){
		super.onStop();
		if(mPlayer != null){
			if(mPlayer.isPlaying() == true){//play music
				stopPlayer();
			}
		}
	}
	
	@Override
	public void onDestroy(){
		Log.d(TAG, "onDestroy");
		super.onDestroy();
		// Releases a player that still exists but is not playing, which onStop leaves alone.
		if(mPlayer !=null){
			mPlayer.reset();
			mPlayer.release();
			mPlayer = null;
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// To set Activity
		mainActivity = (MainActivity) getActivity();		
		// To set Listeners
        CheckedChangeListener mClickListener = new CheckedChangeListener();
        btnSun.setOnCheckedChangeListener(mClickListener);
        btnMon.setOnCheckedChangeListener(mClickListener);
        btnTue.setOnCheckedChangeListener(mClickListener);
        btnWed.setOnCheckedChangeListener(mClickListener);
        btnThu.setOnCheckedChangeListener(mClickListener);
        btnFri.setOnCheckedChangeListener(mClickListener);
        btnSat.setOnCheckedChangeListener(mClickListener);
        
        btnPlay.setOnClickListener(clickListener);
        btnPre.setOnClickListener(clickListener);
        btnNext.setOnClickListener(clickListener);
		btnCancel.setOnClickListener(clickListener);
		btnSave.setOnClickListener(clickListener);
		labelTime.setOnClickListener(clickListener);
        snooze5min.setOnClickListener(clickListener);
        snooze10min.setOnClickListener(clickListener);
        snooze15min.setOnClickListener(clickListener);
	}
	
	/**
	 * Builds the weekday bit mask: Monday is 1, Tuesday 2, Wednesday 4, Thursday 8, Friday 16,
	 * Saturday 32 and Sunday 64. For example, Monday, Wednesday and Sunday give 1 + 4 + 64 = 69.
	 * No days checked gives 0, which the save code treats as a one-time alarm.
	 */
	public int calWeek(){
		int integerT_sun, integerT_mon, integerT_tue, integerT_wed, 
		integerT_thu, integerT_fri, integerT_sat;
		if(btnSun.isChecked()==true){
			integerT_sun = 1;
		}else{
			integerT_sun = 0;
		}
		if(btnMon.isChecked()==true){
			integerT_mon = 1;
		}else{
			integerT_mon = 0;
		}
		if(btnTue.isChecked()==true){
			integerT_tue = 1;
		}else{
			integerT_tue = 0;
		}
		if(btnWed.isChecked()==true){
			integerT_wed = 1;
		}else{
			integerT_wed = 0;
		}
		if(btnThu.isChecked()==true){
			integerT_thu = 1;
		}else{
			integerT_thu = 0;
		}
		if(btnFri.isChecked()==true){
			integerT_fri = 1;
		}else{
			integerT_fri = 0;
		}
		if(btnSat.isChecked()==true){
			integerT_sat = 1;
		}else{
			integerT_sat = 0;
		}
		
		int integerT;
		// Math.pow returns a double, but each term is a whole power of two and the sum is at most
		// 127, so the int cast loses nothing.
		integerT =  (int) ( integerT_sat*Math.pow(2.0, 5.0)+ integerT_fri*Math.pow(2.0, 4.0) + 
    			integerT_thu*Math.pow(2.0, 3.0) + integerT_wed*Math.pow(2.0, 2.0) + 
    			integerT_tue*2 + integerT_mon + integerT_sun*Math.pow(2.0, 6.0) );
		return integerT;
	}
	
	/**
	 * Requires mPlayer to be non-null, and every caller checks this first. Afterwards the field is
	 * null and the background shows the play image.
	 */
	public void stopPlayer(){//stop play
		mPlayer.stop();
		mPlayer.reset();
		mPlayer.release();
		mPlayer = null;
        linearLayoutPlay.setBackgroundResource(R.drawable.repeat_bg_2_play);
	}
	
	/**
	 * Creates a new player from the selected melody's raw resource, plays it at full volume on the
	 * music stream and shows the melody name on the button.
	 */
	public void startPlayer(){//start play
        btnPlay.setText(mItems.get(mIndex).getName());
		mPlayer = MediaPlayer.create(mainActivity, mItems.get(mIndex).getId());
		mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mPlayer.start();
		mPlayer.setVolume(1, 1);
        linearLayoutPlay.setBackgroundResource(R.drawable.repeat_bg_2_pause);
		// When the melody ends on its own, the player releases itself and clears the field, so the
		// next Play creates a fresh one and the background returns to the play image.
		mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				mPlayer.release();
				mPlayer = null;
                linearLayoutPlay.setBackgroundResource(R.drawable.repeat_bg_2_play);
			}
		});
	}
}
