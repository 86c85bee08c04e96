/*
 * Plays one looping sleep sound from a fixed list of five raw resources and stops it after a
 * chosen number of minutes. Two seek bars set the sleep duration, snapped to 30, 60, 90 or 120
 * minutes, and the volume. Both values are kept in the shared App object and written to
 * preferences when a drag ends. The click listener moves a wrapping index through the list and
 * starts or restarts the MediaPlayer, and startPlayer schedules a delayed stop on a Handler.
 * stopPlayer releases the player and sets it to null, so every use of mPlayer checks for null
 * first.
 */
package com.melderel.rondure_hump.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;

import com.melderel.rondure_hump.R;
import com.melderel.rondure_hump.activity.MainActivity;
import com.melderel.rondure_hump.model.Melody;
import com.melderel.rondure_hump.util.App;

import java.util.ArrayList;
import java.util.List;

public class SleepFragment extends Fragment {
	public static final String TAG = SleepFragment.class.getSimpleName();
	private MainActivity mainActivity;

	private SeekBar timeBar;
	private SeekBar volumeBar;
	private Button btnPlay;
	private ImageButton btnPre;
	private ImageButton btnNext;

	private LinearLayout linearLayoutPlay;

	App globalVariables;

	private MediaPlayer mPlayer;
	// runs the stop after the sleep duration
	private final Handler mHandler = new Handler();

	// melody list from raw resource
	private List<Melody> mItems;

	/**
	 * Position in mItems of the current melody; it starts at 0, and the previous and next buttons
	 * keep it within 0 to size minus 1.
	 */
	private int mIndex;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_sleep, container, false);

		timeBar = (SeekBar) v.findViewById(R.id.seekBarTime);
		volumeBar = (SeekBar) v.findViewById(R.id.seekBarVolume);
		btnPlay = (Button) v.findViewById(R.id.playBtn);

		// Previous and next melody controls
		btnPre = (ImageButton) v.findViewById(R.id.preBtn);
		btnNext = (ImageButton) v.findViewById(R.id.nextBtn);

		// Background indicating play or stop
		linearLayoutPlay = (LinearLayout) v.findViewById(R.id.layoutPlayer);

		// Get global variables between Fragments
		globalVariables = (App) this.getActivity().getApplication();

		// Maps the duration in minutes to bar positions 0, 10, 20 and 30, for example (90 / 30 -
		// 1) * 10 = 20; a volume of 0.7 becomes position 7.
		timeBar.setProgress(((globalVariables.getDuration() / 30) - 1) * 10);
		volumeBar.setProgress((int) (globalVariables.getVolume() * 10));

		mItems = new ArrayList<Melody>();

		mItems.add(new Melody(R.raw.rolling_thunder, "Rolling Thunder"));
		mItems.add(new Melody(R.raw.birds_in_a_forest, "Birds in a Forest"));
		mItems.add(new Melody(R.raw.seagul_ambience, "Seagul Ambience"));
		mItems.add(new Melody(R.raw.sound_of_rain, "Rain"));
		mItems.add(new Melody(R.raw.white_noise, "White Noise"));

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mainActivity = (MainActivity) getActivity();

		SeekBarChangeListener listener = new SeekBarChangeListener();
		timeBar.setOnSeekBarChangeListener(listener);
		volumeBar.setOnSeekBarChangeListener(listener);

		btnPlay.setOnClickListener(clickListener);
		btnPre.setOnClickListener(clickListener);
		btnNext.setOnClickListener(clickListener);
	}

	OnClickListener clickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Play toggles between playing and stopped, and starts a new player when none exists.
			switch (v.getId()) {
			case R.id.playBtn:
				if (mPlayer != null) {
					if (mPlayer.isPlaying())
						stopPlayer();
					else
						startPlayer();
				} else
					startPlayer();
				break;
			case R.id.preBtn:
				// Stepping back from the first melody wraps to the last. A playing melody is
				// replaced at once, and pressing this with no player starts the newly chosen
				// melody.
				mIndex--;
				if (mIndex < 0)
					mIndex = mItems.size() - 1;
				if (mPlayer != null) {
					if (mPlayer.isPlaying()) {
						stopPlayer();
						startPlayer();
					}
				} else
					startPlayer();
				break;
			case R.id.nextBtn:
				// Stepping past the last melody wraps to index 0.
				mIndex++;
				if (mIndex >= mItems.size())
					mIndex = 0;
				if (mPlayer != null) {
					if (mPlayer.isPlaying()) {
						stopPlayer();
						startPlayer();
					}
				} else
					startPlayer();
				break;
			}
		}
	};

	class SeekBarChangeListener implements OnSeekBarChangeListener {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			switch (seekBar.getId()) {
			case R.id.seekBarTime:
				int duration = 0;
				// Snaps the bar to the nearest band. For example, progress 12 is set back to 10
				// and means 60 minutes. The setProgress call re-enters this method with the
				// snapped value, which falls in the same band.
				if (progress >= 0 && progress < 5) {
					timeBar.setProgress(0);
					duration = 30;
				} else if (progress >= 5 && progress < 15) {
					timeBar.setProgress(10);
					duration = 60;
				} else if (progress >= 15 && progress < 25) {
					timeBar.setProgress(20);
					duration = 90;
				} else {
					timeBar.setProgress(30);
					duration = 120;
				}
				globalVariables.setDuration(duration);
				break;
			case R.id.seekBarVolume:
				// Progress 7 gives volume 0.7. It is applied at once only to a playing player;
				// otherwise startPlayer reads the stored value later.
				float volume = (float) (progress / 10.0);
				globalVariables.setVolume(volume);
				if (mPlayer != null && mPlayer.isPlaying())
					mPlayer.setVolume(globalVariables.getVolume(),
							globalVariables.getVolume());
				break;
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			// Do nothing
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// Persist the changed setting
			SharedPreferences mRondurePrefs = mainActivity
					.getSharedPreferences("rondure_hump_config",
							Context.MODE_PRIVATE);
			SharedPreferences.Editor mRondureEdit = mRondurePrefs.edit();

			// Only the setting of the released bar is written, under cur_duration or cur_volume;
			// commit writes it before returning.
			switch (seekBar.getId()) {
			case R.id.seekBarTime:
				mRondureEdit.putInt("cur_duration",
						globalVariables.getDuration());
				break;
			case R.id.seekBarVolume:
				mRondureEdit.putFloat("cur_volume", globalVariables.getVolume());
				break;
			}
			mRondureEdit.commit();
		}
	};

	/**
	 * Requires a non-null player. Afterwards mPlayer is null, so the next start creates a new
	 * player. The scheduled stop is left in place, and its own check keeps it from acting on the
	 * null player.
	 */
	public void stopPlayer() {
		mPlayer.stop();
		mPlayer.reset();
		mPlayer.release();
		mPlayer = null;

		linearLayoutPlay.setBackgroundResource(R.drawable.sleep_bg);
	}

	public void startPlayer() {
		btnPlay.setText(mItems.get(mIndex).getName());

		// MediaPlayer.create returns a player that is already prepared, so start can follow
		// directly.
		mPlayer = MediaPlayer.create(mainActivity, mItems.get(mIndex).getId());
		mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mPlayer.setLooping(true);
		mPlayer.start();
		mPlayer.setVolume(globalVariables.getVolume(),
				globalVariables.getVolume());
		linearLayoutPlay.setBackgroundResource(R.drawable.sleep_stop_indi);

		// Stop playback once the chosen sleep duration (minutes) has passed; the stop of an
		// earlier playback is dropped
		mHandler.removeCallbacksAndMessages(null);
		// The delay converts minutes to milliseconds; for example, 30 minutes gives 30 * 60 * 1000
		// = 1,800,000 ms.
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				// By this time the player may already have been stopped and set to null by a
				// button press.
				if (mPlayer != null && mPlayer.isPlaying())
					stopPlayer();
			}
		}, globalVariables.getDuration() * 60 * 1000);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Re-reads the shared values so the bars and the background match the current state when
		// the fragment resumes.
		timeBar.setProgress(((globalVariables.getDuration() / 30) - 1) * 10);
		volumeBar.setProgress((int) (globalVariables.getVolume() * 10));

		if (mPlayer != null) {
			if (mPlayer.isPlaying())
				linearLayoutPlay.setBackgroundResource(R.drawable.sleep_stop_indi);
			else
				linearLayoutPlay.setBackgroundResource(R.drawable.sleep_bg);

		} else
			linearLayoutPlay.setBackgroundResource(R.drawable.sleep_bg);

		btnPlay.setText(mItems.get(mIndex).getName());
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy");
		super.onDestroy();

		// Frees the player's resources when the fragment is destroyed, if one still exists.
		if (mPlayer != null) {
			mPlayer.reset();
			mPlayer.release();
			mPlayer = null;
		}
	}
}
