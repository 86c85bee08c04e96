/*
 * Robolectric tests of MainActivity's screens, its remote layout choice and its sleep sound
 * player, with no Bluetooth link. Each test starts the activity through TestSupport, opens screens
 * by index through goToFragment and checks the fragment class, App's view selection and a view of
 * the page. setUp makes every media source report a fixed length and collects each MediaPlayer the
 * app creates into players, in creation order, so a test can name the nth player the sleep screen
 * made.
 */
package com.melderel.rondure_hump;

import static com.melderel.rondure_hump.TestSupport.idleFor;
import static com.melderel.rondure_hump.TestSupport.open;
import static com.melderel.rondure_hump.TestSupport.shown;
import static com.melderel.rondure_hump.TestSupport.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaPlayer;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;

import com.melderel.rondure_hump.activity.MainActivity;
import com.melderel.rondure_hump.util.App;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
	/**
	 * JUnit builds a new test instance for each test, so the list starts empty every time and
	 * index 0 is the first player created in that test.
	 */
	private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();

	@Before
	public void setUp() {
		// Every data source reports 3 × 60 × 60 × 1000 = 10,800,000 ms with no prepare delay, far
		// longer than the 40 simulated minutes of the sleep test, so no track ends by itself
		// there.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(3 * 60 * 60 * 1000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
	}

	@Test
	public void startsOnTheRemote() {
		MainActivity activity = start();
		Fragment fragment = shown(activity);
		System.out.println("Screen shown: " + fragment.getClass().getSimpleName() + " ("
				+ ((App) activity.getApplication()).getViewSelection() + ")");
		// With no saved remote style, the remote in its H layout is the first screen.
		assertEquals("RemoteHFragment", fragment.getClass().getSimpleName());
		assertNotNull(fragment.getView().findViewById(R.id.btnHeadUp));
	}

	@Test
	public void eachScreenOpensThroughGoToFragmentAndTheTabs() {
		MainActivity activity = start();
		App app = (App) activity.getApplication();
		app.setCurAlarmId(-1);
		// Each row holds the index given to goToFragment, the expected fragment class, the
		// expected App view selection and a view that must be on screen; index 0 comes last so the
		// loop ends back on the remote.
		Object[][] screens = {
				{ 1, "WeatherFragment", "weather", R.id.labelLocationName },
				{ 2, "SleepFragment", "sleep", R.id.playBtn },
				{ 3, "AlarmFragment", "alarm", R.id.alarmListView },
				{ 4, "SettingsFragment", "settings", R.id.rg_bed },
				{ 5, "WeatherSettingsFragment", "weathersettings", R.id.city_autocomplete },
				{ 6, "AlarmSettingsFragment", "alarmsettings", R.id.AlarmVibrateOn },
				{ 7, "AngleFragment", "angle", R.id.text_head_angle },
				{ 0, "RemoteHFragment", "remote", R.id.btnFlat } };
		for (Object[] screen : screens) {
			Fragment fragment = open(activity, (Integer) screen[0]);
			assertEquals(screen[1], fragment.getClass().getSimpleName());
			assertEquals(screen[2], app.getViewSelection());
			// isShown is true only if the view and all its ancestors are visible and attached, so
			// this checks the page is really on screen.
			assertTrue(fragment.getView().findViewById((Integer) screen[3]).isShown());
		}
		// The tab bar is a second way in, apart from goToFragment.
		activity.findViewById(R.id.tab_sleep).performClick();
		assertEquals("SleepFragment", shown(activity).getClass().getSimpleName());
	}

	@Test
	public void theRemoteFollowsTheSavedStyle() {
		String[][] styles = { { "H", "RemoteHFragment" }, { "M1", "RemoteMFragment" },
				{ "M2", "RemoteM2Fragment" }, { "M3", "RemoteM3Fragment" } };
		for (String[] style : styles) {
			// commit writes synchronously, so the fresh activity started below reads this style.
			RuntimeEnvironment.getApplication().getSharedPreferences("rondure_hump_config", Context.MODE_PRIVATE)
					.edit().putString("remoteStyle", style[0]).commit();
			assertEquals(style[1], shown(start()).getClass().getSimpleName());
		}
	}

	@Test
	public void sleepSoundsPlayWrapAndStopAfterTheDuration() {
		MainActivity activity = start();
		View page = open(activity, 2).getView();
		Button play = (Button) page.findViewById(R.id.playBtn);
		View background = page.findViewById(R.id.layoutPlayer);

		// The first press plays the first track: its title, a playing player 0, the stop
		// background and the default volume 0.5 are all checked.
		play.performClick();
		assertEquals("Rolling Thunder", play.getText().toString());
		assertTrue(players.get(0).isPlaying());
		assertEquals(R.drawable.sleep_stop_indi, shadowOf(background.getBackground()).getCreatedFromResId());
		assertEquals(0.5f, shadowOf(players.get(0)).getLeftVolume(), 0.001);

		// Previous stops player 0 and builds player 1 for White Noise; next builds player 2 for
		// Rolling Thunder, which is why the volume check below reads index 2.
		page.findViewById(R.id.preBtn).performClick();
		assertEquals("White Noise", play.getText().toString());
		assertFalse(players.get(0).isPlaying());
		page.findViewById(R.id.nextBtn).performClick();
		assertEquals("Rolling Thunder", play.getText().toString());

		SeekBar volume = (SeekBar) page.findViewById(R.id.seekBarVolume);
		// Progress 8 gives a volume of 0.8 on the current player.
		volume.setProgress(8);
		assertEquals(0.8f, shadowOf(players.get(2)).getLeftVolume(), 0.001);

		play.performClick();
		assertFalse(players.get(2).isPlaying());
		assertEquals(R.drawable.sleep_bg, shadowOf(background.getBackground()).getCreatedFromResId());

		// Ten idle minutes while stopped must not count; after the next press (player 3) the timer
		// runs 30 × 60 × 1000 − 1000 = 1,799,000 ms still playing, and one more second brings back
		// the plain background.
		idleFor(10 * 60 * 1000);
		play.performClick();
		idleFor(30 * 60 * 1000 - 1000);
		assertTrue(players.get(3).isPlaying());
		idleFor(1000);
		assertEquals(R.drawable.sleep_bg, shadowOf(background.getBackground()).getCreatedFromResId());
	}

	@Test
	public void sleepBarsAreSavedAndComeBackAfterARestart() {
		MainActivity activity = start();
		View page = open(activity, 2).getView();
		SeekBar time = (SeekBar) page.findViewById(R.id.seekBarTime);
		SeekBar volume = (SeekBar) page.findViewById(R.id.seekBarVolume);
		time.setProgress(17);
		// setProgress alone does not call onStopTrackingTouch, so the test calls the listener
		// itself as a lifted finger would.
		shadowOf(time).getOnSeekBarChangeListener().onStopTrackingTouch(time);
		volume.setProgress(3);
		shadowOf(volume).getOnSeekBarChangeListener().onStopTrackingTouch(volume);
		// A time bar set to 17 snaps to 20 when released.
		assertEquals(20, time.getProgress());

		App app = (App) activity.getApplication();
		// Overwriting the in-memory values means the checks after the restart pass only if the
		// saved ones are read back; time progress 20 returns as a duration of 90.
		app.setDuration(30);
		app.setVolume(1f);
		page = open(start(), 2).getView();
		assertEquals(90, app.getDuration());
		assertEquals(20, ((SeekBar) page.findViewById(R.id.seekBarTime)).getProgress());
		assertEquals(3, ((SeekBar) page.findViewById(R.id.seekBarVolume)).getProgress());
	}
}
