/*
 * Shows today's weather and the next four forecast days for one location, and switches among saved
 * locations when the user flings sideways. startRefresh clears two response flags, shows the
 * pull-to-refresh spinner and runs GetDataTask, which asks the hosting MainActivity either to look
 * up the device position or to fetch the current city's weather. Results come back through
 * updateTodayWeather and updateForecastWeather, or the two setters, and each one sets its flag.
 * The spinner stops once both flags are set, or in onStop. The current key, city id and city name
 * live in the App object, and doResult also writes them to shared preferences.
 */
package com.melderel.rondure_hump.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.melderel.rondure_hump.R;
import com.melderel.rondure_hump.activity.MainActivity;
import com.melderel.rondure_hump.model.CurrentDayCondition;
import com.melderel.rondure_hump.model.FiveDayCondition;
import com.melderel.rondure_hump.model.ForecastDayCondition;
import com.melderel.rondure_hump.model.LocationCondition;
import com.melderel.rondure_hump.model.WeatherCondition;
import com.melderel.rondure_hump.util.App;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class WeatherFragment extends Fragment {

	public static final String TAG = WeatherFragment.class.getSimpleName();
	
    /**
     * Application-wide state shared with other screens: the current key, city id and name, and the
     * list of selected locations; assigned in onCreateView.
     */
    App globalVariables;
	
	private ImageButton btnAddLoc;
	private TextView labelDate;
	private TextView labelLocationName;
	private ImageView icLoc;
	private ImageView icDay1;
	private TextView labelDay1Temp;
	private TextView labelDay1Weather;


	private ImageView icDay2;
	private TextView labelDay2Date;
	private TextView labelDay2TempHigh;
	private TextView labelDay2TempLow;

	private ImageView icDay3;
	private TextView labelDay3Date;
	private TextView labelDay3TempHigh;
	private TextView labelDay3TempLow;

	private ImageView icDay4;
	private TextView labelDay4Date;
	private TextView labelDay4TempHigh;
	private TextView labelDay4TempLow;

	private ImageView icDay5;
	private TextView labelDay5Date;
	private TextView labelDay5TempHigh;
	private TextView labelDay5TempLow;
	
	private GestureDetector gestureDetector;
	ScrollView mScrollView;
    PullToRefreshScrollView mPullRefreshScrollView;
    /**
     * Each flag is set when its response arrives; the spinner is stopped only when both are true,
     * and stopRefresh clears both again for the next cycle.
     */
    private boolean isTodayResponse;
    private boolean isForecastResponse;
    
	/**
	 * Stays null until onActivityCreated, so GetDataTask, doResult and the button listener depend
	 * on that callback having run.
	 */
	private MainActivity mainActivity;
	/**
	 * Created when the fragment is constructed, so it posts to that thread's looper; it holds the
	 * delayed start that onStop cancels.
	 */
	private Handler handler = new Handler();

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Defines the xml file for the fragment
		View v = inflater.inflate(R.layout.fragment_weather, container, false);

		// These views are bound on each onCreateView, and the update methods write to them, so
		// they must not be called before the view exists.
		btnAddLoc = (ImageButton) v.findViewById(R.id.btnAddLoc);
		labelDate = (TextView) v.findViewById(R.id.labelDate);
		labelLocationName = (TextView) v.findViewById(R.id.labelLocationName);
		icLoc = (ImageView) v.findViewById(R.id.icLoc);
		icDay1 = (ImageView) v.findViewById(R.id.icDay1);
		labelDay1Temp = (TextView) v.findViewById(R.id.labelDay1Temp);
		labelDay1Weather = (TextView) v.findViewById(R.id.labelDay1Weather);
		icDay2 = (ImageView) v.findViewById(R.id.icDay2);
		labelDay2Date = (TextView) v.findViewById(R.id.labelDay2Date);
		labelDay2TempHigh = (TextView) v.findViewById(R.id.labelDay2TempHigh);
		labelDay2TempLow = (TextView) v.findViewById(R.id.labelDay2TempLow);
		icDay3 = (ImageView) v.findViewById(R.id.icDay3);
		labelDay3Date = (TextView) v.findViewById(R.id.labelDay3Date);
		labelDay3TempHigh = (TextView) v.findViewById(R.id.labelDay3TempHigh);
		labelDay3TempLow = (TextView) v.findViewById(R.id.labelDay3TempLow);
		icDay4 = (ImageView) v.findViewById(R.id.icDay4);
		labelDay4Date = (TextView) v.findViewById(R.id.labelDay4Date);
		labelDay4TempHigh = (TextView) v.findViewById(R.id.labelDay4TempHigh);
		labelDay4TempLow = (TextView) v.findViewById(R.id.labelDay4TempLow);
		icDay5 = (ImageView) v.findViewById(R.id.icDay5);
		labelDay5Date = (TextView) v.findViewById(R.id.labelDay5Date);
		labelDay5TempHigh = (TextView) v.findViewById(R.id.labelDay5TempHigh);
		labelDay5TempLow = (TextView) v.findViewById(R.id.labelDay5TempLow);

		
		mPullRefreshScrollView = (PullToRefreshScrollView) v.findViewById(R.id.pull_refresh_scrollview);
        // A manual pull starts the task directly, without clearing the response flags the way
        // startRefresh does.
        mPullRefreshScrollView.setOnRefreshListener(new OnRefreshListener<ScrollView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {   
                new GetDataTask().execute();
            }
        });
        mScrollView = mPullRefreshScrollView.getRefreshableView();
		
		// The cast requires the application object to be an App.
		globalVariables = (App) getActivity().getApplication();
		
		return v;
	}
	
	/**
	 * Only triggers the fetch; the data itself returns through the update methods or setters, not
	 * through this task's result.
	 */
	private class GetDataTask extends AsyncTask<Void, Void, String[]> {

        @Override
        protected String[] doInBackground(Void... params) {
        	
        	// Key 0 stands for the device position rather than a saved city, so it starts a lookup
        	// instead of a city fetch.
        	if (globalVariables.getCurKey() == 0) {
        		// Start a new location lookup
    			mainActivity.startLocation();
    		} else {
    			mainActivity.getCurCityWeather();
    		}

            // onPostExecute ignores this result, so finishing the task does not end the spinner;
            // only the two response flags do.
            return null;
        }

        @Override
        protected void onPostExecute(String[] result) {
            super.onPostExecute(result);

        }
    }
	
	@Override
	public void onStop() {
		Log.d(TAG, "onStop");
		super.onStop();
		// Cancels the delayed startRefresh posted in onResume if the fragment stops within 500 ms.
		handler.removeCallbacksAndMessages(null);
		stopRefresh();
	}
	
	@Override
	public void onResume() {
		Log.d(TAG, "onResume");
		super.onResume();
		
    	// The refresh starts 500 ms after resume instead of straight away, unless onStop comes
    	// first.
    	handler.postDelayed(new Runnable() {
            @Override
            public void run() {
            	startRefresh();
            }
        }, 500);
		
	}
	
	public void startRefresh() {
		// The guard keeps a second task from starting while the spinner is already showing.
		if (!mPullRefreshScrollView.isRefreshing()) {
			isTodayResponse = false;
			isForecastResponse = false;
			// Setting the pull-to-refresh state only shows it; the library runs the
			// OnRefreshListener for a user's pull alone, so GetDataTask is started here.
			mPullRefreshScrollView.setRefreshing();
			new GetDataTask().execute();
		}
	}
	
	public void stopRefresh() {
		// onRefreshComplete is called only while refreshing, but the flags are reset in every
		// case.
		if (mPullRefreshScrollView.isRefreshing()) {
			mPullRefreshScrollView.onRefreshComplete();
		}
		isTodayResponse = false;
		isForecastResponse = false;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Log.d(TAG, "onActivityCreated");
		super.onActivityCreated(savedInstanceState);
		ButtonListener buttonListener = new ButtonListener();
		// A touch listener is used rather than a click listener, so the action fires on ACTION_UP.
		btnAddLoc.setOnTouchListener(buttonListener);
		
		// Activity
		mainActivity = (MainActivity) this.getActivity();

		// Gesture for flipping
		gestureDetector = new GestureDetector(onGestureListener);
		mScrollView.setOnTouchListener(new OnTouchListener() {  
		    @Override  
		    public boolean onTouch(View v, MotionEvent event) {  
		    	// Every touch on the scroll view is passed to the detector, which reports flings
		    	// to onGestureListener.
		    	return gestureDetector.onTouchEvent(event);  
		    }  
		});
		
	}

	private OnGestureListener onGestureListener = new GestureDetector.SimpleOnGestureListener() {
		
		@Override  
	    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) { 
			
			// The threshold is the vertical movement, so only a mostly horizontal fling counts; a
			// drag moving right calls doResult(0) and one moving left calls doResult(1).
			float verticalMinDistance = Math.abs(e2.getY() - e1.getY());
			//左右切换  
	        if(e2.getX() - e1.getX() > verticalMinDistance) {
	        	doResult(0);
	    	} 
	        else if(e2.getX() - e1.getX() < -verticalMinDistance) {
	        	doResult(1);
	    	}
	        
	        // The fling is reported as handled even when it was mostly vertical and no switch
	        // happened.
	        return true;  
	    }  
		
	};
	
	
	class ButtonListener implements OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Only btnAddLoc is handled, and the method returns true for all events, so this
			// listener consumes them.
			switch (v.getId()) {
			case R.id.btnAddLoc:
				if (event.getAction() == MotionEvent.ACTION_UP) {
					// The App view selection is updated after the fragment switch is requested.
					mainActivity.goToFragment(5);
					globalVariables.setViewSelection("weathersettings");
				}
				break;
			default:
				break;
			}
			return true;
		}
	}


	/**
	 * True if the icon code contains an "n" anywhere; the code must not be null because contains
	 * is called on it.
	 */
	public boolean isNightTime(String iconCode) {
		if (iconCode.contains("n")) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Maps a condition code to a drawable by range. For example, 801 falls below 804 and gives the
	 * clouds icon, using the night variant if the icon code contains "n". 250 gives storm, 650
	 * gives snow and 780 gives wind. Codes below 300, including zero or negative ones, also map to
	 * storm.
	 */
	public int getIconId(int code, String iconCode) {
		int iconId = 0;
		if (code < 300) {
			if (isNightTime(iconCode)) {
				iconId = R.drawable.weather_ic_storm_n;
			} else {
				iconId = R.drawable.weather_ic_storm_d;
			}
		} else if (code < 500) {
			iconId = R.drawable.weather_ic_drizzle;
		} else if (code < 600) {
			iconId = R.drawable.weather_ic_rain;
		} else if (code < 700) {
			iconId = R.drawable.weather_ic_snow;
		} else if (code < 771) {
			if (isNightTime(iconCode)) {
				iconId = R.drawable.weather_ic_fog_n;
			} else {
				iconId = R.drawable.weather_ic_fog_d;
			}
		} else if (code < 800) {
			iconId = R.drawable.weather_ic_wind;
		} else if (code == 800) {
			if (isNightTime(iconCode)) {
				iconId = R.drawable.weather_ic_clear_n;
			} else {
				iconId = R.drawable.weather_ic_clear_d;
			}
		} else if (code < 804) {
			if (isNightTime(iconCode)) {
				iconId = R.drawable.weather_ic_clouds_n;
			} else {
				iconId = R.drawable.weather_ic_clouds_d;
			}
        } else if (code == 804) {
        	iconId = R.drawable.weather_ic_overcast;
		} else if ((code >= 900 && code < 903) || (code > 904 && code < 1000)) {
			iconId = R.drawable.weather_ic_wind;
		} else if (code == 903) {
			iconId = R.drawable.weather_ic_cold;
		} else if (code == 904) {
			// 904 always gets the day clear icon, whatever the icon code says.
			iconId = R.drawable.weather_ic_clear_d;
		} else {
			// Codes 805–899, 1000 and above, and anything not matched above fall back to the logo.
			iconId = R.drawable.weather_ic_logo;
		}
		return iconId;
	}
	
	/**
	 * Fills day slots 2–5 from list entries 1–4, skipping entry 0. The list therefore needs at
	 * least five entries, and each day needs at least one weather condition.
	 */
	public void updateForecastWeather(FiveDayCondition fiveDayCond) {
		Log.d(TAG, "updateForecastWeather");
		
		isForecastResponse = true;
		
		// The flag check runs before the status check, so the spinner can stop even when this
		// response carries no usable data.
		if (isTodayResponse && isForecastResponse) {
			stopRefresh();
		}
		
        // On any other status the forecast labels keep their previous values.
        if (fiveDayCond.getCod() == 200) {
        	
        	/*整个星期的天气信息封装在List中
             * 计算每一项的数据
         	*/
            SimpleDateFormat neatFormat = new SimpleDateFormat("EEE");
            
            // Day 2
            ForecastDayCondition fDayCond2 = fiveDayCond.getList().get(1);
            // Only the first weather condition of each day decides the icon.
            WeatherCondition weatherCond2 = fDayCond2.getWeatherConditions().get(0);
            
            // 获取时间
            long dt2 = fDayCond2.getDate() * 1000L;
            // Multiplying by 1000L makes the product a long, so seconds such as 1,500,000,000
            // become 1,500,000,000,000 ms without int overflow.
            Date date2 = new Date(dt2);
            // "EEE" gives the short weekday name in the default locale.
            labelDay2Date.setText(neatFormat.format(date2));

            icDay2.setImageResource(getIconId(weatherCond2.getConditionId(), weatherCond2.getIcon()));
            
            // Math.round on a float rounds half up: 21.5 shows as 22° and -3.5 as -3°.
            labelDay2TempHigh.setText(Math.round(fDayCond2.getForecastTempCondition().getTempHigh().floatValue()) + "°");
            labelDay2TempLow.setText(Math.round(fDayCond2.getForecastTempCondition().getTempLow().floatValue()) + "°");

            // Day 3
            ForecastDayCondition fDayCond3 = fiveDayCond.getList().get(2);
            WeatherCondition weatherCond3 = fDayCond3.getWeatherConditions().get(0);
            
            // 获取时间
            long dt3 = fDayCond3.getDate() * 1000L;
            Date date3 = new Date(dt3);
            labelDay3Date.setText(neatFormat.format(date3));

            icDay3.setImageResource(getIconId(weatherCond3.getConditionId(), weatherCond3.getIcon()));

            labelDay3TempHigh.setText(Math.round(fDayCond3.getForecastTempCondition().getTempHigh().floatValue()) + "°");
            labelDay3TempLow.setText(Math.round(fDayCond3.getForecastTempCondition().getTempLow().floatValue()) + "°");

            // Day 4
            ForecastDayCondition fDayCond4 = fiveDayCond.getList().get(3);
            WeatherCondition weatherCond4 = fDayCond4.getWeatherConditions().get(0);
            
            // 获取时间
            long dt4 = fDayCond4.getDate() * 1000L;
            Date date4 = new Date(dt4);
            labelDay4Date.setText(neatFormat.format(date4));

            icDay4.setImageResource(getIconId(weatherCond4.getConditionId(), weatherCond4.getIcon()));
            
            labelDay4TempHigh.setText(Math.round(fDayCond4.getForecastTempCondition().getTempHigh().floatValue()) + "°");
            labelDay4TempLow.setText(Math.round(fDayCond4.getForecastTempCondition().getTempLow().floatValue()) + "°");

            // Day 5
            ForecastDayCondition fDayCond5 = fiveDayCond.getList().get(4);
            WeatherCondition weatherCond5 = fDayCond5.getWeatherConditions().get(0);
            
            // 获取时间
            long dt5 = fDayCond5.getDate() * 1000L;
            Date date5 = new Date(dt5);
            labelDay5Date.setText(neatFormat.format(date5));

            icDay5.setImageResource(getIconId(weatherCond5.getConditionId(), weatherCond5.getIcon()));

            labelDay5TempHigh.setText(Math.round(fDayCond5.getForecastTempCondition().getTempHigh().floatValue()) + "°");
            labelDay5TempLow.setText(Math.round(fDayCond5.getForecastTempCondition().getTempLow().floatValue()) + "°");
            
        }

		
	}
	
	public void updateTodayWeather(CurrentDayCondition todayCond) {
		Log.d(TAG, "updateTodayWeather");
		
		isTodayResponse = true;
		
		if (isTodayResponse && isForecastResponse) {
			stopRefresh();
		}
		
        if (todayCond.getCod() == 200) {
			// The location marker shows only for key 0, the device position.
			if (globalVariables.getCurKey() == 0) {
				icLoc.setVisibility(View.VISIBLE);
			} else {
				icLoc.setVisibility(View.INVISIBLE);
			}
            
        	SimpleDateFormat neatFormat = new SimpleDateFormat("MMM d");
        	
            // 获取时间
            long dt = todayCond.getDate() * 1000L;
            Date date = new Date(dt);
            // "MMM d" gives the short month name and day number after "Today, ".
            labelDate.setText("Today, " + neatFormat.format(date));
            labelLocationName.setText(todayCond.getLocationName());

            WeatherCondition weatherCond = todayCond.getWeatherConditions().get(0);
            
            icDay1.setImageResource(getIconId(weatherCond.getConditionId(), weatherCond.getIcon()));
            
            labelDay1Temp.setText(Math.round(todayCond.getTempCondition().getTemperature().floatValue()) + "°");
            // A "Clear" condition is shown as "Sunny"; any other condition text is shown as it is.
            if ("Clear".equals(todayCond.getWeatherConditions().get(0).getCondition())) {
            	labelDay1Weather.setText("Sunny");
            } else {
            	labelDay1Weather.setText(todayCond.getWeatherConditions().get(0).getCondition());
            }
        }

	}

	
    /**
     * Keys run from 0 to the number of selected locations: 0 is the device position, and key k
     * maps to entry k-1. With three locations, right (0) goes 0→3→2→1→0 and left (1) goes
     * 0→1→2→3→0.
     */
    public void doResult(int ret) {
    	int key = globalVariables.getCurKey();
    	int cityId = 0;
    	String cityName = "";
    	ArrayList<LocationCondition> seleLocations = globalVariables.getSelectedLocation();

		SharedPreferences pres = mainActivity.getSharedPreferences("rondure_hump_config", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pres.edit();
		
    	switch (ret) {
        case 0:
        	Log.d(TAG, "RIGHT");
        	
        	// With no saved locations there is nothing to switch to, so nothing is changed or
        	// saved.
        	if (key == 0 && seleLocations.size() == 0) {
        		return;
        	}
        	
        	if (key == 0) {
    			key = seleLocations.size();
    			cityId = seleLocations.get(key - 1).getLocationId();
    			cityName = seleLocations.get(key - 1).getLocationName();
    		} else if (key == 1) {
    			key = 0;
    			cityId = 0;
    			// Key 0 is stored with city id 0 and an empty name.
    			cityName = "";
    		} else {
    			key--;
    			cityId = seleLocations.get(key - 1).getLocationId();
    			cityName = seleLocations.get(key - 1).getLocationName();
    		}
        	
            break;
        case 1:
        	Log.d(TAG, "LEFT");
        	
        	if (key == 0 && seleLocations.size() == 0) {
        		return;
        	}

        	// Past the last saved location, moving left wraps around to the device position.
        	if (key == seleLocations.size()) {
    			key = 0;
    			cityId = 0;
    			cityName = "";
    		} else {
    			key++;
    			cityId = seleLocations.get(key - 1).getLocationId();
    			cityName = seleLocations.get(key - 1).getLocationName();
    		}
        	
            break;
        // Any other value keeps the key but still stores city id 0 and an empty name.
        default:
            break;
        }
    	
    	// App is updated before startRefresh so that GetDataTask reads the new key.
    	globalVariables.setCurCityId(cityId);
    	globalVariables.setCurCityName(cityName);
    	globalVariables.setCurKey(key);
    	
    	startRefresh();

    	editor.putInt("cur_city_id", cityId);
    	editor.putString("cur_city_name", cityName);
    	editor.putInt("cur_key", key);

    	// commit writes the preferences synchronously, after the refresh has started.
    	editor.commit();
    	
    }
    
	/**
	 * Lets a caller mark one response as done without rendering anything; it stops the spinner if
	 * the other flag is already set.
	 */
	public void setTodayResponse(boolean isTodayResponse) {
		this.isTodayResponse = isTodayResponse;
		
		if (isTodayResponse && isForecastResponse) {
			stopRefresh();
		}
	}
	
	/**
	 * Same as setTodayResponse, but for the forecast flag.
	 */
	public void setForecastResponse(boolean isForecastResponse) {
		this.isForecastResponse = isForecastResponse;
		
		if (isTodayResponse && isForecastResponse) {
			stopRefresh();
		}
	}
	
}
