/*
 * Holds process-wide state as the Android Application instance, so every component that reaches it
 * through its context reads and writes the same values: selected locations, alarm duration, volume
 * and id, the current city and key, display choices and several on/off flags. Each field has a
 * plain getter and setter with no checks, persistence or change notification. Values therefore
 * last only while the process lives, and they start at Java defaults (null, 0, 0.0f, false) until
 * set.
 */
package com.melderel.rondure_hump.util;

import android.app.Application;

import com.melderel.rondure_hump.activity.MainActivity;
import com.melderel.rondure_hump.model.LocationCondition;

import java.util.ArrayList;

public class App extends Application {
	/**
	 * The same list object is stored and handed back, so a caller that changes the returned list
	 * changes it for every other reader.
	 */
	private ArrayList<LocationCondition> selectedLocation;
	private int duration;
	private float volume;
	private int curAlarmId;

	private int curCityId;

	private int curKey;

	/**
	 * Holds whatever activity instance was last passed to setMainActivity, or null until then,
	 * since nothing here clears it.
	 */
	private MainActivity mainActivity;

	private String curCityName;

	private String remoteStyle;

	private String selectBed;

	private String viewSelection;

	/**
	 * Like the other flags, this stays false until its setter is called.
	 */
	private boolean isAutoConnect;
	private boolean isBle;
	private boolean isFeedBack;

	private boolean isFahrenheit;
	private boolean isBroadcast;


	public int getCurCityId() {
		return curCityId;
	}

	public void setCurCityId(int curCityId) {
		this.curCityId = curCityId;
	}

	public String getCurCityName() {
		return curCityName;
	}

	public void setCurCityName(String curCityName) {
		this.curCityName = curCityName;
	}

	public int getCurKey() {
		return curKey;
	}

	public void setCurKey(int curKey) {
		this.curKey = curKey;
	}

	public boolean isFeedBack() {
		return isFeedBack;
	}

	public void setFeedBack(boolean feedBack) {
		isFeedBack = feedBack;
	}

	public boolean isBroadcast() {
		return isBroadcast;
	}

	public void setBroadcast(boolean broadcast) {
		isBroadcast = broadcast;
	}

	public String getViewSelection() {
		return viewSelection;
	}

	public void setViewSelection(String viewSelection) {
		this.viewSelection = viewSelection;
	}


	/**
	 * Adds nothing to the framework start-up, so no field is initialised here.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
	}

	public boolean isAutoConnect() {
		return isAutoConnect;
	}

	public void setAutoConnect(boolean autoConnect) {
		this.isAutoConnect = autoConnect;
	}

	public boolean isBle() {
		return isBle;
	}

	public void setBle(boolean ble) {
		this.isBle = ble;
	}

	public boolean isFahrenheit() {
		return isFahrenheit;
	}

	public void setFahrenheit(boolean fahrenheit) {
		this.isFahrenheit = fahrenheit;
	}

	public ArrayList<LocationCondition> getSelectedLocation() {
		return selectedLocation;
	}

	public void setSelectedLocation(ArrayList<LocationCondition> selectedLocation) {
		this.selectedLocation = selectedLocation;
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public float getVolume() {
		return volume;
	}

	public void setVolume(float volume) {
		this.volume = volume;
	}

	public int getCurAlarmId() {
		return curAlarmId;
	}

	public void setCurAlarmId(int curAlarmId) {
		this.curAlarmId = curAlarmId;
	}

	public String getRemoteStyle() {
		return remoteStyle;
	}

	public void setRemoteStyle(String remoteStyle) {
		this.remoteStyle = remoteStyle;
	}

	public String getSelectBed() {
		return selectBed;
	}

	public void setSelectBed(String selectBed) {
		this.selectBed = selectBed;
	}

	public MainActivity getMainActivity() {
		return mainActivity;
	}

	public void setMainActivity(MainActivity mainActivity) {
		this.mainActivity = mainActivity;
	}
}
