/*
 * Shows a remote-control panel of buttons and turns each touch into key codes for the hosting
 * MainActivity. One shared ButtonListener first checks the link state held by App and
 * MainActivity, then maps each button id to a hex code. Some buttons call sendSingleMessage on
 * release, some pass a code to setContinueKeyCode on press and call buttonUp on release or cancel,
 * and a few switch between these two patterns depending on whether BLE is in use. The timer icon
 * starts hidden and is changed only by updateTimerStatus, which needs onCreateView to have run
 * first.
 */
package com.melderel.rondure_hump.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.melderel.rondure_hump.R;
import com.melderel.rondure_hump.activity.MainActivity;
import com.melderel.rondure_hump.util.App;

/**
 * Must be hosted by a MainActivity whose Application is App, because both casts in this class
 * assume those types.
 */
public class RemoteHFragment extends  Fragment{
	public static final String TAG = RemoteHFragment.class.getSimpleName();
	
	/**
	 * Hidden as soon as the view is built; only updateTimerStatus makes it visible again.
	 */
	private ImageView ivTimer;
	
	/**
	 * Read again on every touch event, so changes to the feedback, BLE or auto-connect flags take
	 * effect on the next touch without reattaching listeners.
	 */
	App globalVariables;
	
	/**
	 * Each of these 22 buttons shares one ButtonListener. Adding a button needs a findViewById in
	 * onCreateView, a setOnTouchListener in onActivityCreated and a case in onTouch.
	 */
	private Button btnHeadUp, btnHeadDown, btnFootUp, btnFootDown, btnZg, btnLight, btnTv, btnRead, btnMusic, btnFlat, btnReset, btnMasHeadAdd, btnMasFootAdd, btnMasLumbarAdd,
	btnLevel, btnMasMode1, btnMasMode2, btnMasMode3, btnTiltUp, btnTiltDown, btnLumbarUp, btnLumbarDown;
	
	/**
	 * Assigned at the end of onActivityCreated, after the listeners are attached. Touch events
	 * arrive on the main thread, so none can reach the listener before this assignment completes.
	 */
	private MainActivity mainActivity;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment system adds the returned view to the
		// container itself; passing true would add it a second time.
		View view = inflater.inflate(R.layout.remote_fragment_h, container, false);
		ivTimer = (ImageView) view.findViewById(R.id.ivTimer);
		
		btnMasHeadAdd = (Button) view.findViewById(R.id.btnMasHeadAdd);
		btnMasFootAdd = (Button) view.findViewById(R.id.btnMasFootAdd);
		btnMasLumbarAdd = (Button) view.findViewById(R.id.btnMasLumbarAdd);
		btnLevel = (Button) view.findViewById(R.id.btnLevel);
		btnMasMode1 = (Button) view.findViewById(R.id.btnMasMode1);
		btnMasMode2 = (Button) view.findViewById(R.id.btnMasMode2);
		btnMasMode3 = (Button) view.findViewById(R.id.btnMasMode3);
		btnHeadUp = (Button) view.findViewById(R.id.btnHeadUp);
		btnHeadDown = (Button) view.findViewById(R.id.btnHeadDown);
		btnFootUp = (Button) view.findViewById(R.id.btnFootUp);
		btnFootDown = (Button) view.findViewById(R.id.btnFootDown);
		btnZg = (Button) view.findViewById(R.id.btnZg);
		btnLight = (Button) view.findViewById(R.id.btnLight);
		btnTv = (Button) view.findViewById(R.id.btnTv);
		btnRead = (Button) view.findViewById(R.id.btnRead);
		btnMusic = (Button) view.findViewById(R.id.btnMusic);
		btnFlat = (Button) view.findViewById(R.id.btnFlat);
		btnReset = (Button) view.findViewById(R.id.btnReset);
		btnTiltUp = (Button)view.findViewById(R.id.btnTiltUp);
        btnTiltDown = (Button)view.findViewById(R.id.btnTiltDown);
        btnLumbarUp = (Button)view.findViewById(R.id.btnLumbarUp);
        btnLumbarDown = (Button)view.findViewById(R.id.btnLumbarDown);
		// Throws ClassCastException if the application object is not an App.
		globalVariables = (App)getActivity().getApplication();
		
		ivTimer.setVisibility(View.GONE);
		
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		//添加事件监听器
		ButtonListener listenr = new ButtonListener();
		btnMasHeadAdd.setOnTouchListener(listenr);
		btnMasFootAdd.setOnTouchListener(listenr);
		btnLevel.setOnTouchListener(listenr);
		btnMasMode1.setOnTouchListener(listenr);
		btnMasMode2.setOnTouchListener(listenr);
		btnMasMode3.setOnTouchListener(listenr);
		btnHeadUp.setOnTouchListener(listenr);
		btnHeadDown.setOnTouchListener(listenr);
		btnFootUp.setOnTouchListener(listenr);
		btnFootDown.setOnTouchListener(listenr);
		btnZg.setOnTouchListener(listenr);
		btnLight.setOnTouchListener(listenr);
		btnTv.setOnTouchListener(listenr);
		btnRead.setOnTouchListener(listenr);
		btnMusic.setOnTouchListener(listenr);
		btnFlat.setOnTouchListener(listenr);
		btnReset.setOnTouchListener(listenr);
		 btnMasLumbarAdd.setOnTouchListener(listenr);
		btnTiltUp.setOnTouchListener(listenr);
        btnTiltDown.setOnTouchListener(listenr);
        btnLumbarUp.setOnTouchListener(listenr);
        btnLumbarDown.setOnTouchListener(listenr);
		
		 mainActivity = (MainActivity)getActivity();
	}

	class ButtonListener implements View.OnTouchListener{
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Read once per event, so every case below uses the same feedback setting for that
			// event.
			boolean isFeedBack = globalVariables.isFeedBack();
			if (globalVariables.isBle()) {
				// While the BLE service is discovering, every event but UP is swallowed and
				// nothing is sent; the UP still ends a hold started before discovery.
				if (mainActivity.getmBluetoothLeService() != null && mainActivity.getmBluetoothLeService().isDiscoverying && event.getAction() != MotionEvent.ACTION_UP){
					return true;
				}
				// Auto-connect is only attempted on DOWN, before the connection check below. That
				// press is still blocked and shows the prompt if the link is not up yet.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if (globalVariables.isAutoConnect()) {
						mainActivity.autoConnectedBluetooth();
					}
				}
				// UP and CANCEL are let through even when disconnected or not initialised, so a
				// release or cancel can still reach the button handlers below; DOWN and MOVE are
				// blocked and show the connect prompt.
				if((!mainActivity.ismConnected() || !mainActivity.isInit()) && event.getAction() != MotionEvent.ACTION_UP && event.getAction() != MotionEvent.ACTION_CANCEL){
				mainActivity.showRemoteMessage(R.string.notify_connect);
				return true;
				}
			}else {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if (globalVariables.isAutoConnect()) {
						mainActivity.autoConnectedBluetooth();
					}
				}
				// Unlike the BLE branch, every action is blocked here, UP and CANCEL included. A
				// release after the classic link drops therefore never reaches buttonUp.
				if (!mainActivity.getBtConnect()) {
					mainActivity.showRemoteMessage(R.string.notify_connect);
					return true;
				}
			}
			switch (v.getId()) {
			// With BLE, DOWN only vibrates and the code is sent once on UP, while a CANCEL falls
			// through to buttonUp. Without BLE, DOWN registers the code as a held key and UP or
			// CANCEL calls buttonUp. For example, "00000800" parsed in base 16 gives 2048.
			case R.id.btnMasHeadAdd:
				if (event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()) {
					if(globalVariables.isBle() && event.getAction() == MotionEvent.ACTION_UP){
						mainActivity.sendSingleMessage(Long.parseLong("00000800", 16));
					}else {
						mainActivity.buttonUp();	
					}
				}else if(event.getAction() == MotionEvent.ACTION_DOWN){
					if (isFeedBack) {
						mainActivity.vibrate();
					}
					if(!globalVariables.isBle()){
					mainActivity.setContinueKeyCode(Long.parseLong("00000800", 16));
					}
				}
				break;
			case R.id.btnMasFootAdd:
				if (event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()) {
					if(globalVariables.isBle() && event.getAction() == MotionEvent.ACTION_UP){
						 mainActivity.sendSingleMessage(Long.parseLong("00000400", 16));
					}else {
						mainActivity.buttonUp();
					}
				}else if(event.getAction() == MotionEvent.ACTION_DOWN){
					if (isFeedBack) {
						mainActivity.vibrate();
					}
					if(!globalVariables.isBle()){
					mainActivity.setContinueKeyCode(Long.parseLong("00000400", 16));
					}
				}
				break;
			// Tap-only button: the code is sent on UP in both link modes, and a CANCEL, such as
			// the finger sliding off, sends nothing. "00400000" in base 16 is 4194304.
			case R.id.btnMasLumbarAdd:
				if (event.getAction() == MotionEvent.ACTION_UP) {
					 mainActivity.sendSingleMessage(Long.parseLong("00400000", 16));
				}else if(event.getAction() == MotionEvent.ACTION_DOWN){
					if (isFeedBack) {
						mainActivity.vibrate();
					}
				}
				break;
				
			// Same tap-only pattern as the lumbar massage button: vibrate on DOWN, send once on
			// UP, ignore CANCEL.
			case R.id.btnLevel:
				if (event.getAction() == MotionEvent.ACTION_UP) {
					 mainActivity.sendSingleMessage(Long.parseLong("00000100", 16));
				}else if(event.getAction() == MotionEvent.ACTION_DOWN){
					if (isFeedBack) {
						mainActivity.vibrate();
					}
				}
				break;
			// The three mode buttons follow the tap-only pattern and differ only in the code sent.
			case R.id.btnMasMode1:
				if (event.getAction() == MotionEvent.ACTION_UP) {
					 mainActivity.sendSingleMessage(Long.parseLong("00100000", 16));
				}else if(event.getAction() == MotionEvent.ACTION_DOWN){
					if (isFeedBack) {
						mainActivity.vibrate();
					}
				}
				break;
			case R.id.btnMasMode2:
				if (event.getAction() == MotionEvent.ACTION_UP) {
					 mainActivity.sendSingleMessage(Long.parseLong("00200000", 16));
				}else if(event.getAction() == MotionEvent.ACTION_DOWN){
					if (isFeedBack) {
						mainActivity.vibrate();
					}
				}
				break;
			case R.id.btnMasMode3:
				if (event.getAction() == MotionEvent.ACTION_UP) {
					 mainActivity.sendSingleMessage(Long.parseLong("00080000", 16));
				}else if(event.getAction() == MotionEvent.ACTION_DOWN){
					if (isFeedBack) {
						mainActivity.vibrate();
					}
				}
				break;
			// Hold-type in both link modes: DOWN registers the code and UP or CANCEL calls
			// buttonUp. Head, foot, tilt and lumbar codes each set a single bit, from 0x01 for
			// btnHeadUp through 0x80 for btnLumbarDown.
			case R.id.btnHeadUp:
				if (event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()) {
					mainActivity.buttonUp();
				}else if(event.getAction() == MotionEvent.ACTION_DOWN){
					if (isFeedBack) {
						mainActivity.vibrate();
					}
					mainActivity.setContinueKeyCode(Long.parseLong("00000001", 16));  
				}
				break;
			case R.id.btnHeadDown:
				if (event.getAction() == MotionEvent.ACTION_UP|| MotionEvent.ACTION_CANCEL == event.getAction()) {
					mainActivity.buttonUp();
				}else if(event.getAction() == MotionEvent.ACTION_DOWN){
					if (isFeedBack) {
						mainActivity.vibrate();
					}
					mainActivity.setContinueKeyCode(Long.parseLong("00000002", 16));  
				}
				break;
			case R.id.btnFootUp:
				if (event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()) {
					mainActivity.buttonUp();
				}else if(event.getAction() == MotionEvent.ACTION_DOWN){
					if (isFeedBack) {
						mainActivity.vibrate();
					}
					mainActivity.setContinueKeyCode(Long.parseLong("00000004", 16));  
				}
				break;
			case R.id.btnFootDown:
				if (event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()) {
					mainActivity.buttonUp();
				}else if(event.getAction() == MotionEvent.ACTION_DOWN){
					if (isFeedBack) {
						mainActivity.vibrate();
					}
					mainActivity.setContinueKeyCode(Long.parseLong("00000008", 16)); 
				}
				break;
			// Follows the same BLE and non-BLE split as btnMasHeadAdd, using code 0x1000 (4096).
			case R.id.btnZg:
				if (event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()) {
					if(globalVariables.isBle() && event.getAction() == MotionEvent.ACTION_UP){
					   mainActivity.sendSingleMessage(Long.parseLong("00001000", 16));
					}else {
						mainActivity.buttonUp();
					}
				}else if(event.getAction() == MotionEvent.ACTION_DOWN){
					if (isFeedBack) {
						mainActivity.vibrate();
					}
					if(!globalVariables.isBle()){
					mainActivity.setContinueKeyCode(Long.parseLong("00001000", 16));  
					}
				}
				break;
			// The BLE split again: a single send on UP with BLE, otherwise held from DOWN until UP
			// or CANCEL.
			case R.id.btnLight:
				if (event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()) {
					if(globalVariables.isBle() && event.getAction() == MotionEvent.ACTION_UP){
						mainActivity.sendSingleMessage(Long.parseLong("00020000", 16));
				}else{
					mainActivity.buttonUp();
				}
				}else if(event.getAction() == MotionEvent.ACTION_DOWN){
					if (isFeedBack) {
						mainActivity.vibrate();
					}
					if(!globalVariables.isBle()){
					mainActivity.setContinueKeyCode(Long.parseLong("00020000", 16));    
					}
				}
				break;
			// Unlike btnLight, this and the next two buttons are hold-type even over BLE, so they
			// never call sendSingleMessage.
			case R.id.btnTv:
				if (event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()) {
					mainActivity.buttonUp();
				}else if(event.getAction() == MotionEvent.ACTION_DOWN){
					if (isFeedBack) {
						mainActivity.vibrate();
					}
					mainActivity.setContinueKeyCode(Long.parseLong("00008000", 16));  
				}
				break;
			case R.id.btnRead:
				if (event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()) {
					mainActivity.buttonUp();
				}else if(event.getAction() == MotionEvent.ACTION_DOWN){
					if (isFeedBack) {
						mainActivity.vibrate();
					}
					mainActivity.setContinueKeyCode(Long.parseLong("00002000", 16));    
				}
				break;
			case R.id.btnMusic:
				if (event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()) {
					mainActivity.buttonUp();
				}else if(event.getAction() == MotionEvent.ACTION_DOWN){
					if (isFeedBack) {
						mainActivity.vibrate();
					}
					mainActivity.setContinueKeyCode(Long.parseLong("00004000", 16));   
				}
				break;
			// Uses the BLE split, with code 0x08000000 (134217728).
			case R.id.btnFlat:
				if (event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()) {
					if(globalVariables.isBle() && event.getAction() == MotionEvent.ACTION_UP){
						mainActivity.sendSingleMessage(Long.parseLong("08000000", 16));
				}else{
					mainActivity.buttonUp();
				}
				}else if(event.getAction() == MotionEvent.ACTION_DOWN){
					if (isFeedBack) {
						mainActivity.vibrate();
					}
					if(!globalVariables.isBle()){
					mainActivity.setContinueKeyCode(Long.parseLong("08000000", 16));  
					}
				}
				break;
			// Hold-type in both modes. Its code 0x08001000 equals 0x08000000 (btnFlat) bitwise OR
			// 0x00001000 (btnZg).
			case R.id.btnReset:
				if (event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()) {
					mainActivity.buttonUp();
				}else if(event.getAction() == MotionEvent.ACTION_DOWN){
					if (isFeedBack) {
						mainActivity.vibrate();
					}
					mainActivity.setContinueKeyCode(Long.parseLong("08001000", 16));  
				}
				break;
			case R.id.btnTiltUp:
				if (event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()) {
					mainActivity.buttonUp();
				}else if(event.getAction() == MotionEvent.ACTION_DOWN){
					if (isFeedBack) {
						mainActivity.vibrate();
					}
					mainActivity.setContinueKeyCode(Long.parseLong("00000010", 16));  
				}
				break;
			case R.id.btnTiltDown:
				if (event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()) {
					mainActivity.buttonUp();
				}else if(event.getAction() == MotionEvent.ACTION_DOWN){
					if (isFeedBack) {
						mainActivity.vibrate();
					}
					mainActivity.setContinueKeyCode(Long.parseLong("00000020", 16));  
				}
				break;
			// The lumbar pair uses bits 0x40 and 0x80, directly above the tilt pair's 0x10 and
			// 0x20.
			case R.id.btnLumbarUp:
				if (event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()) {
					mainActivity.buttonUp();
				}else if(event.getAction() == MotionEvent.ACTION_DOWN){
					if (isFeedBack) {
						mainActivity.vibrate();
					}
					mainActivity.setContinueKeyCode(Long.parseLong("00000040", 16));  
				}
			    break;
			case R.id.btnLumbarDown:
				if (event.getAction() == MotionEvent.ACTION_UP|| MotionEvent.ACTION_CANCEL == event.getAction()) {
					mainActivity.buttonUp();
				}else if(event.getAction() == MotionEvent.ACTION_DOWN){
					if (isFeedBack) {
						mainActivity.vibrate();
					}
					mainActivity.setContinueKeyCode(Long.parseLong("00000080", 16));  
				}
			    break;
				
			// Any other id passes its touches through the connection checks above and is then
			// consumed without further action.
			default:
				break;
			}
			// Returning true on every path, blocked ones included, stops the event from reaching
			// the button's own click handling.
			return true;
		}
		
	}
	
	/**
	 * Maps a status byte to the timer icon: 0xFF hides it, 1 to 3 show timer1 to timer3, and any
	 * other value leaves the current visibility and image unchanged. The (byte) cast turns the
	 * label into -1, the value of a byte with all bits set; a bare 0xFF is the int 255, which is
	 * not a valid case label for a byte switch. The method uses ivTimer, so it must run on the UI
	 * thread after onCreateView.
	 */
	public void updateTimerStatus(byte time){
		switch (time) {
		case (byte)0xFF:
			ivTimer.setVisibility(View.GONE);
			break;
		case 0x01:
			ivTimer.setVisibility(View.VISIBLE);
			ivTimer.setImageResource(R.drawable.timer1);
			break;
		case 0x02:
			ivTimer.setVisibility(View.VISIBLE);
			ivTimer.setImageResource(R.drawable.timer2);
			break;
		case 0x03:
			ivTimer.setVisibility(View.VISIBLE);
			ivTimer.setImageResource(R.drawable.timer3);	
			break;

		default:
			break;
		}
	}
}
