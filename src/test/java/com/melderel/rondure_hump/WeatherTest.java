/*
 * Robolectric tests that start MainActivity against a local WeatherServer and check what its
 * weather and city screens show. setUp starts a fresh server from the city data file, points the
 * weather.url system property at it and gives the shadowed LocationManager a GPS fix; tearDown
 * stops the server and clears the property. The helpers weather and search bring up a screen
 * through TestSupport and then wait, on the pull-to-refresh view or on the search adapter. The
 * tests then read labels, drawables and the rondure_hump_config shared preferences, whose cur_key
 * and locs_size track the current and saved cities.
 */
package com.melderel.rondure_hump;

import static com.melderel.rondure_hump.TestSupport.fling;
import static com.melderel.rondure_hump.TestSupport.idleFor;
import static com.melderel.rondure_hump.TestSupport.open;
import static com.melderel.rondure_hump.TestSupport.shown;
import static com.melderel.rondure_hump.TestSupport.start;
import static com.melderel.rondure_hump.TestSupport.touch;
import static com.melderel.rondure_hump.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.melderel.rondure_hump.activity.MainActivity;
import com.melderel.rondure_hump.fragment.WeatherFragment;
import com.melderel.rondure_hump.util.App;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

import weather.WeatherServer;

/**
 * The weather service's stand-in runs on a free local port; the phone is near London.
 */
@RunWith(RobolectricTestRunner.class)
public class WeatherTest {
	private WeatherServer server;
	private LocationManager locationManager;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system choose a free port. The data path is relative, so the tests must
		// run with the project root as the working directory.
		server = new WeatherServer(0, Paths.get("stubs/weather/cities.tsv"));
		System.setProperty("weather.url", server.baseUrl());
		locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		// By the server's distance search these coordinates lie nearest to the London row of the
		// data file, which is the name the first test expects.
		here.setLatitude(51.47);
		here.setLongitude(-0.2);
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
	}

	@After
	public void tearDown() {
		server.stop();
		// System properties are process-wide, so clearing this keeps one test's URL from reaching
		// the next test in the same JVM.
		System.clearProperty("weather.url");
	}

	private static String text(Fragment fragment, int id) {
		return ((TextView) fragment.getView().findViewById(id)).getText().toString();
	}

	private static boolean refreshing(Fragment fragment) {
		// True while the pull-to-refresh view shows its loading state; the helpers wait for it to
		// turn false as the sign that a load has ended, even one that failed.
		return ((PullToRefreshScrollView) fragment.getView().findViewById(R.id.pull_refresh_scrollview)).isRefreshing();
	}

	/**
	 * Opens the weather tab and waits for its refresh to end.
	 */
	private static Fragment weather(MainActivity activity) throws Exception {
		activity.findViewById(R.id.tab_weather).performClick();
		Fragment weather = shown(activity);
		// Idling first lets the refresh start, so the wait below doesn't pass on a view that
		// hasn't begun loading yet.
		idleFor(500);
		waitFor(() -> !refreshing(weather));
		return weather;
	}

	@Test
	public void theWeatherOfTheCurrentLocationShowsWithFourMoreDays() throws Exception {
		Fragment weather = weather(start());
		assertEquals("London", text(weather, R.id.labelLocationName));
		assertEquals("Today, " + new SimpleDateFormat("MMM d").format(new Date()), text(weather, R.id.labelDate));
		assertEquals("11°", text(weather, R.id.labelDay1Temp));
		assertEquals("Rain", text(weather, R.id.labelDay1Weather));
		// getCreatedFromResId gives the drawable resource the image was loaded from, so the rain
		// icon is checked by its id rather than its pixels.
		assertEquals(R.drawable.weather_ic_rain,
				shadowOf(((ImageView) weather.getView().findViewById(R.id.icDay1)).getDrawable()).getCreatedFromResId());
		assertEquals(View.VISIBLE, weather.getView().findViewById(R.id.icLoc).getVisibility());
		// Tomorrow is now plus 86,400,000 ms, one day, shown as a short weekday: a run on a Monday
		// expects "Tue".
		assertEquals(new SimpleDateFormat("EEE").format(new Date(System.currentTimeMillis() + 86400000L)),
				text(weather, R.id.labelDay2Date));
		assertEquals("14°", text(weather, R.id.labelDay2TempHigh));
		assertEquals("7°", text(weather, R.id.labelDay2TempLow));
		assertEquals("11°", text(weather, R.id.labelDay5TempHigh));
		assertEquals(R.drawable.weather_ic_overcast,
				shadowOf(((ImageView) weather.getView().findViewById(R.id.icDay5)).getDrawable()).getCreatedFromResId());
	}

	/**
	 * + → typing into the city field; two letters ask nothing, three offer the matching cities.
	 */
	private static AutoCompleteTextView search(MainActivity activity, String text) throws Exception {
		touch(open(activity, 1).getView().findViewById(R.id.btnAddLoc), MotionEvent.ACTION_UP);
		AutoCompleteTextView city = (AutoCompleteTextView) shown(activity).getView().findViewById(R.id.city_autocomplete);
		city.setText(text.substring(0, 2));
		// The real-time sleep would give a request for two letters, had one been sent, time to
		// come back, and idleFor then runs what it posted to the main thread; a still-null adapter
		// shows that no request was made.
		Thread.sleep(300);
		idleFor(100);
		assertNull(city.getAdapter());
		city.setText(text);
		waitFor(() -> city.getAdapter() != null);
		return city;
	}

	@Test
	public void aSavedCityShowsItsWeatherAndASwipeGoesBackToTheCurrentLocation() throws Exception {
		MainActivity activity = start();
		AutoCompleteTextView city = search(activity, "Lon");
		// The server's find lists every city whose name starts with "lon", ignoring case, in
		// data-file order, so London, GB comes before London, CA.
		assertEquals(3, city.getAdapter().getCount());
		assertEquals("London, GB", city.getAdapter().getItem(0));
		assertEquals("London, CA", city.getAdapter().getItem(1));
		// a later reply with another cod leaves the shown hints, and a click picks from them
		HttpServer busy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		AtomicBoolean asked = new AtomicBoolean();
		busy.createContext("/", exchange -> {
			byte[] body = "{\"cod\":\"429\",\"message\":\"too many requests\"}".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
			asked.set(true);
		});
		busy.start();
		System.setProperty("weather.url", "http://127.0.0.1:" + busy.getAddress().getPort() + "/data/2.5/");
		city.setText("Lond");
		waitFor(asked::get);
		Thread.sleep(300);
		idleFor(100);
		busy.stop(0);
		System.setProperty("weather.url", server.baseUrl());
		// Position 1 is London, CA. The listener is called directly with null views, so the pick
		// rests on the position alone.
		city.getOnItemClickListener().onItemClick(null, null, 1, 1);

		Fragment weather = shown(activity);
		assertTrue(weather instanceof WeatherFragment);
		idleFor(500);
		// Both cities are named London, so the name only shows that the load has ended. The 3°
		// below is what tells the Canadian city from the current location at 11°.
		waitFor(() -> !refreshing(weather) && "London".equals(text(weather, R.id.labelLocationName)));
		assertEquals("3°", text(weather, R.id.labelDay1Temp));
		assertEquals(View.INVISIBLE, weather.getView().findViewById(R.id.icLoc).getVisibility());
		assertEquals(1, activity.getSharedPreferences("rondure_hump_config", 0).getInt("locs_size", 0));

		View scroll = ((PullToRefreshScrollView) weather.getView().findViewById(R.id.pull_refresh_scrollview)).getRefreshableView();
		// a vertical fling that drifts sideways stays on the city
		fling(scroll, 20, 300);
		assertEquals(1, activity.getSharedPreferences("rondure_hump_config", 0).getInt("cur_key", -1));
		fling(scroll, 300, 0);
		// The wait is on 11° rather than on the refresh alone, because the view may not yet be
		// refreshing right after the fling.
		waitFor(() -> !refreshing(weather) && "11°".equals(text(weather, R.id.labelDay1Temp)));
		assertEquals(0, activity.getSharedPreferences("rondure_hump_config", 0).getInt("cur_key", -1));
	}

	@Test
	public void theUnitToggleChangesTheNextTemperatures() throws Exception {
		MainActivity activity = start();
		touch(open(activity, 1).getView().findViewById(R.id.btnAddLoc), MotionEvent.ACTION_UP);
		shown(activity).getView().findViewById(R.id.toggle_tempmode).performClick();
		assertTrue(activity.getSharedPreferences("rondure_hump_config", 0).getBoolean("isFahrenheit", false));
		Fragment weather = weather(activity);
		assertEquals("53°", text(weather, R.id.labelDay1Temp));
	}

	@Test
	public void theContextMenuDeletesASavedCity() throws Exception {
		MainActivity activity = start();
		// Each pick saves the city and makes it current, so after these two picks Berlin is at
		// position 0 and Paris, the current city, is at position 1.
		search(activity, "Ber").getOnItemClickListener().onItemClick(null, null, 0, 0);
		search(activity, "Par").getOnItemClickListener().onItemClick(null, null, 0, 0);
		touch(open(activity, 1).getView().findViewById(R.id.btnAddLoc), MotionEvent.ACTION_UP);
		Fragment settings = shown(activity);
		ListView saved = (ListView) settings.getView().findViewById(R.id.city_serialized_list);
		assertEquals("Berlin, DE", saved.getAdapter().getItem(0));

		// the current city, last in the list: the one before it becomes current
		saved.getOnItemLongClickListener().onItemLongClick(saved, null, 1, 1);
		// Menu item 0 deletes the long-clicked city. Saved cities take keys from 1, so cur_key
		// drops from Paris's 2 to Berlin's 1.
		settings.onContextItemSelected(new RoboMenuItem(0));
		assertEquals(1, activity.getSharedPreferences("rondure_hump_config", 0).getInt("cur_key", -1));
		assertEquals("Berlin", activity.getSharedPreferences("rondure_hump_config", 0).getString("cur_city_name", ""));
		saved.getOnItemLongClickListener().onItemLongClick(saved, null, 0, 0);
		settings.onContextItemSelected(new RoboMenuItem(0));
		// Deleting the only city left empties the list and sets locs_size to 0, and cur_key falls
		// back to 0, the current location.
		assertEquals(0, saved.getAdapter().getCount());
		assertEquals(0, activity.getSharedPreferences("rondure_hump_config", 0).getInt("locs_size", -1));
		assertEquals(0, activity.getSharedPreferences("rondure_hump_config", 0).getInt("cur_key", -1));
	}

	@Test
	public void anUnknownCityNoLocationOrNoServiceStillEndTheRefresh() throws Exception {
		MainActivity activity = start();
		// Key 1 and city id 42 are set in both the preferences and App, so the load asks the
		// server by id. The test expects 42 to be absent from the data file; the server then
		// replies with a 404 and the name stays empty.
		activity.getSharedPreferences("rondure_hump_config", 0).edit().putInt("cur_key", 1)
				.putInt("cur_city_id", 42).commit();
		((App) activity.getApplication()).setCurKey(1);
		((App) activity.getApplication()).setCurCityId(42);
		assertEquals("", text(weather(activity), R.id.labelLocationName));

		((App) activity.getApplication()).setCurKey(0);
		shadowOf(locationManager).setLocationEnabled(false);
		assertEquals("", text(weather(activity), R.id.labelLocationName));

		shadowOf(locationManager).setLocationEnabled(true);
		// With the server stopped the connection fails, yet weather still returns, so the refresh
		// ends without any reply.
		server.stop();
		assertEquals("", text(weather(activity), R.id.labelLocationName));
	}
}
