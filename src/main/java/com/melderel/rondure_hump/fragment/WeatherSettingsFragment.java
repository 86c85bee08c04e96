/*
 * Lets the user search for weather locations, keep a list of saved ones and choose the temperature
 * unit. Typing three or more characters sends a search request, and a successful reply fills the
 * autocomplete hints. Clicking a hint adds or replaces that location in loadLocs, makes it
 * current, saves it to the "rondure_hump_config" preferences and switches the activity to fragment
 * 1. Long-pressing a saved city records its position in delId, and the context menu's Delete item
 * then removes it and shifts the current-location key. The App object holds the shared location
 * list, current city and Fahrenheit flag, and each change here is written to both App and
 * preferences.
 */
package com.melderel.rondure_hump.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.google.gson.Gson;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.melderel.rondure_hump.R;
import com.melderel.rondure_hump.activity.MainActivity;
import com.melderel.rondure_hump.model.LocationCondition;
import com.melderel.rondure_hump.model.LocationConditions;
import com.melderel.rondure_hump.util.App;
import com.melderel.rondure_hump.util.Constants;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class WeatherSettingsFragment extends Fragment{
	public final static String TAG = WeatherSettingsFragment.class.getSimpleName();
	private MainActivity mainActivity;
	private ToggleButton toggleTempMode;
	private AutoCompleteTextView autoCompleteTextView;
	private ArrayAdapter<String> adapter;
	private ListView cityListView;
	/**
	 * Holds "name, country" labels in the same order as locationConditions.getList(), so a hint's
	 * position is also its index into that reply.
	 */
	private List<String> hintLocations = new ArrayList<String>();
	/**
	 * Holds the last search reply whose cod was 200, and stays null until the first such reply
	 * arrives.
	 */
	private LocationConditions locationConditions;
	private ArrayAdapter<String> listAdapter;
	/**
	 * Holds the list position from the last long press, or -1 when no delete is pending; the
	 * long-click listener sets it and onContextItemSelected consumes it.
	 */
	private int delId = -1;
	/**
	 * Holds the saved locations in display order; after each change the list is handed back with
	 * setSelectedLocation and mirrored into the locs_* preference keys.
	 */
	private ArrayList<LocationCondition> loadLocs; 
	App globalVariables;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.weather_settings, container, false);
		toggleTempMode = (ToggleButton) view.findViewById(R.id.toggle_tempmode);
		autoCompleteTextView=(AutoCompleteTextView)view.findViewById(R.id.city_autocomplete);
		cityListView=(ListView)view.findViewById(R.id.city_serialized_list);
		autoCompleteTextView.setThreshold(3);//Will start working from the 3rd character
		globalVariables = ((App)getActivity().getApplication());
		// A checked toggle means Celsius, so it shows the inverse of the Fahrenheit flag.
		toggleTempMode.setChecked(!globalVariables.isFahrenheit());
		loadLocs = globalVariables.getSelectedLocation();
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Re-reads the flag on each resume; CompoundButton fires its listener only when the value
		// actually changes.
		toggleTempMode.setChecked(!globalVariables.isFahrenheit());
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.d(TAG,"onActivityCreated");
		// Listeners are attached here, after onCreateView's first setChecked, so that initial
		// state is not written back to preferences.
		CheckedChangeListener checkedChangeListener = new CheckedChangeListener();
		toggleTempMode.setOnCheckedChangeListener(checkedChangeListener);

		mainActivity = (MainActivity)getActivity();

		autoCompleteTextView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				InputMethodManager imm = (InputMethodManager)mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
				if(imm.isActive()) {
					imm.hideSoftInputFromWindow(autoCompleteTextView.getWindowToken(), 0);
				}
				// position indexes the search result whose hints are shown, in the order of
				// hintLocations built in onSuccess.
				final LocationCondition locationCondition=locationConditions.getList().get(position);
				boolean isExist = false;
				int i,key = 0;
				// A location whose id is already saved only shows a message, and nothing is
				// stored.
				for(i=0;i<loadLocs.size();i++){
					if(loadLocs.get(i).getLocationId()==locationCondition.getLocationId()){
						mainActivity.showMessage(R.string.locationselected);
						return;
					}
				}
				// Same name and country but a different id replaces that entry in place; key
				// counts from 1, so a match at index 2 gives key 3.
				for(i=0;i<loadLocs.size();i++){
					if(loadLocs.get(i).getLocationName().equals(locationCondition.getLocationName())&&loadLocs.get(i).getSys().getCountry().equals(locationCondition.getSys().getCountry())){
						loadLocs.set(i, locationCondition);
						isExist = true;
						key = i+1;
						break;
					}
				}
				// Otherwise the location is appended and becomes the last key, e.g. a list of 2
				// grows to 3 and key is 3.
				if(!isExist){
					loadLocs.add(locationCondition);
					key = loadLocs.size();
				}

				globalVariables.setSelectedLocation(loadLocs);
				globalVariables.setCurCityId(locationCondition.getLocationId());
				globalVariables.setCurCityName(locationCondition.getLocationName());
				globalVariables.setCurKey(key);
				Log.d(TAG,loadLocs.toString());

				SharedPreferences pres = mainActivity.getSharedPreferences("rondure_hump_config", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = pres.edit();

				// Entries are stored as locs_id_i, locs_name_i and locs_sys_i for i from 0 to
				// locs_size-1, in loadLocs order.
				editor.putInt("locs_size", loadLocs.size());
				for(i=0;i<loadLocs.size();i++){
					editor.remove("locs_id_"+i);
					editor.remove("locs_name_"+i);
					editor.remove("locs_sys_"+i);
					editor.putInt("locs_id_"+i, loadLocs.get(i).getLocationId());
					editor.putString("locs_name_"+i, loadLocs.get(i).getLocationName());
					editor.putString("locs_sys_"+i, loadLocs.get(i).getSys().getCountry());
				}
				editor.putInt("cur_city_id", locationCondition.getLocationId());
				editor.putString("cur_city_name", locationCondition.getLocationName());
				editor.putInt("cur_key", key);
				// commit() writes synchronously, so the stored list is complete before fragment 1
				// is shown.
				editor.commit();

				mainActivity.goToFragment(1);
			}
		});

		autoCompleteTextView.addTextChangedListener(textWatcher);
		autoCompleteTextView.setHint("New York");
		autoCompleteTextView.setCompletionHint("Please select a location");

		cityListView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v,
					ContextMenu.ContextMenuInfo menuInfo) {
				menu.setHeaderTitle("Menu");
				// Item id 0 is the one onContextItemSelected handles as delete.
				menu.add(0,0,0,"Delete");
			}
		});

		cityListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				delId = position;
				Log.d(TAG,"Item LONG clicked. Position:" + position);
				// Returning false leaves the long press unconsumed, so the list still opens the
				// context menu after delId is set.
				return false;
			}
		});
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch(item.getItemId()){
		case 0:
			if(delId!=-1){
				Log.d(TAG,"del: "+String.valueOf(delId));
				SharedPreferences pres = mainActivity.getSharedPreferences("rondure_hump_config", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = pres.edit();
				// Keys are cleared for the old, longer list, so the last slot is left removed once
				// the shorter list is rewritten. Example: deleting index 0 of 3 clears slots 0 to
				// 2, rewrites 0 and 1, and sets locs_size to 2.
				for(int i=0;i<loadLocs.size();i++){
					editor.remove("locs_id_"+i);
					editor.remove("locs_name_"+i);
					editor.remove("locs_sys_"+i);
				}
				loadLocs.remove(delId);
				for(int i=0;i<loadLocs.size();i++){
					editor.putInt("locs_id_"+i, loadLocs.get(i).getLocationId());
					editor.putString("locs_name_"+i, loadLocs.get(i).getLocationName());
					editor.putString("locs_sys_"+i, loadLocs.get(i).getSys().getCountry());
				}
				editor.putInt("locs_size", loadLocs.size());

				listAdapter = new ArrayAdapter<String>(mainActivity,R.layout.cardbox,this.getCityList());
				cityListView.setAdapter(listAdapter); 
				listAdapter.notifyDataSetChanged();

				// Any case not matched below stores key 0, id 0 and an empty name.
				int curKey = 0;
				int curCityId = 0;
				String curCityName = "";

				// Deleting the last entry while it is current moves selection to the new last
				// entry, or clears it with name "cur" when the list is now empty; cur_key counts
				// from 1, so delId+1 is the deleted entry's key, and loadLocs is already one
				// shorter.
				if(globalVariables.getCurKey()==delId+1&&delId==loadLocs.size()){
					// A current key of 1 here means the only entry was deleted and the list is now
					// empty.
					if(globalVariables.getCurKey()==1){
						curCityName="cur";
					}else{
						curKey = loadLocs.size();
						curCityName = loadLocs.get(curKey-1).getLocationName();
						curCityId = loadLocs.get(curKey-1).getLocationId();
					}
				}else if(globalVariables.getCurKey()>delId+1){
					curKey = globalVariables.getCurKey()-1;
					curCityName = loadLocs.get(curKey-1).getLocationName();
					curCityId = loadLocs.get(curKey-1).getLocationId();
				}

				globalVariables.setCurKey(curKey);
				globalVariables.setCurCityId(curCityId);
				globalVariables.setCurCityName(curCityName);
				editor.putInt("cur_city_id", curCityId);
				editor.putString("cur_city_name", curCityName);
				editor.putInt("cur_key", curKey);
				editor.commit();

				// Clears the pending position so a later Delete without a new long press does
				// nothing.
				delId = -1;
			}
			break;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onStart() {
		Log.d(TAG,"onStart");
		super.onStart();
		// Rebuilds the list from loadLocs on every start, so it reflects changes made while the
		// fragment was stopped.
		listAdapter = new ArrayAdapter<String>(mainActivity,R.layout.cardbox,this.getCityList());
		cityListView.setAdapter(listAdapter);
		listAdapter.notifyDataSetChanged();
	}

	private TextWatcher textWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before,int count) {
			String request = s.toString();
			// A query needs three or more characters and must not contain ", ", so choosing a
			// "name, country" hint does not start another search. Example: "Par" searches, "Paris,
			// FR" does not.
			if((request.length()>2)&!request.contains(", ")){
				String url = Constants.weatherUrl() + "find?APPID=YOUR_APPID&lang=en&type=like&cnt=10&q="+URLEncoder.encode(request);
				Log.d(TAG,"q="+URLEncoder.encode(request));
				HttpUtils http=new HttpUtils();
				// Sets this HttpUtils instance's cache expiry to 30000 ms, i.e. 30 seconds.
				http.configCurrentHttpCacheExpiry(30000L);
				http.send(HttpRequest.HttpMethod.GET, url,new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						Log.d(TAG,"onSuccess"); 
						Log.d(TAG,responseInfo.result);
						// A reply is applied only while the App's view selection equals
						// "weathersettings".
						if(globalVariables.getViewSelection().equals("weathersettings")){
							Gson gson = new Gson();
							LocationConditions reply = gson.fromJson(responseInfo.result, LocationConditions.class);
							// Hints, and the result their clicks index, are replaced only when the
							// reply's cod is 200; on any other code the previous suggestions stay.
							if(reply.getCod()==200){							
								locationConditions = reply;
								hintLocations.clear();
								for(LocationCondition locationCondition : locationConditions.getList()) {
									hintLocations.add(locationCondition.getLocationName()+", "+locationCondition.getSys().getCountry());
								}
								// A new adapter is built for each reply, and showDropDown opens
								// the list without waiting for further typing.
								adapter = new ArrayAdapter<String>(mainActivity, R.layout.autocomplete_list,hintLocations);
								autoCompleteTextView.setAdapter(adapter);
								adapter.notifyDataSetChanged();
								autoCompleteTextView.showDropDown();
							}
						}
					}

					// A failed request is only logged, and the previous hints and reply stay in
					// place.
					@Override
					public void onFailure(HttpException error, String msg) {
						Log.d(TAG,msg);
						Log.d(TAG,"onFailure"); 						
					}

					@Override
					public void onStart() {}

					@Override
					public void onLoading(long total, long current,
							boolean isUploading) {}
				});

			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {}

		@Override
		public void afterTextChanged(Editable s) {}
	};

	/**
	 * Builds labels in loadLocs order and in the same "name, country" form as the hints, so a list
	 * position equals the loadLocs index that delId relies on.
	 */
	private List<String> getCityList(){
		List<String> data = new ArrayList<String>();
		for(LocationCondition loc : loadLocs){
			data.add(loc.getLocationName()+", "+loc.getSys().getCountry());
		}
		return data;
	}

	/**
	 * Saves the toggle's inverse as the Fahrenheit flag in App and in preferences; commit() runs
	 * even for a view id that matches no case.
	 */
	class CheckedChangeListener implements android.widget.CompoundButton.OnCheckedChangeListener {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			SharedPreferences pres = mainActivity.getSharedPreferences("rondure_hump_config", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = pres.edit();
			switch(buttonView.getId()){
			case R.id.toggle_tempmode:
				globalVariables.setFahrenheit(!isChecked);				
				editor.putBoolean("isFahrenheit", !isChecked);
				break;
			}

			editor.commit();
		}
	}
}
