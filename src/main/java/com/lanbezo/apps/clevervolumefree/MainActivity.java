/*
 * Samples microphone loudness and steps the music stream volume toward a level derived from the
 * active profile, while showing live loudness bars and settings controls. onCreate loads the saved
 * profiles, registers a headset-plug receiver and builds two notifications: id 1 while optimising,
 * and id 2 as a prompt after headphones are plugged in. onResume starts the SoundMeter and two
 * self-rescheduling runnables, and binds the seek bars and the switch. The layout runnable feeds
 * each reading into the static amplitudes window and redraws, while the volume runnable averages
 * quartiles of that window, asks getOptimalVolume for a target and moves the volume one step per
 * second. Profiles and the active index are static, are persisted by save and load, and load must
 * run before anything reads profiles.
 */
package com.lanbezo.apps.clevervolumefree;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SwitchCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.purplebrain.adbuddiz.sdk.AdBuddiz;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends ActionBarActivity {
	/**
	 * Recreated on every onResume; stopped when the activity finishes in onPause, or in onDestroy.
	 */
	SoundMeter soundMeter;

	Handler layoutHandler;
	Runnable layoutRunnable;

	AudioManager audioManager;
	Handler volumeHandler;
	Runnable volumeRunnable;
	BroadcastReceiver headphoneReceiver;
	AlertDialog alertDialog;
	NotificationCompat.Builder builder;
	public static NotificationManager manager;

	float amplitude = 0;
	/**
	 * True from onResume until onPause; while false the layout runnable keeps sampling but skips
	 * redraws and target updates.
	 */
	boolean isRunning = true;
	/**
	 * True only while the start-optimisation dialog is open, so the volume runnable does not force
	 * the switch back to isOptimizingVolume under the dialog.
	 */
	boolean iOVBlock = false;

	/**
	 * When true, onCreate overlays the opensettings layout and skips the ad; opening settings or
	 * closing the overlay clears it.
	 */
	public static boolean firstTime = false;
	public static int actualProfile = 0;
	public static List<Profile> profiles;
	/**
	 * Sliding window of the most recent numAmplitudes readings; onCreate pads it with zeros so the
	 * quartile indices used later always exist.
	 */
	public static List<Float> amplitudes = new ArrayList<Float>();
	public static int numAmplitudes = 60;
	public static float actualAmplitude = 0;
	/**
	 * Placeholder until onCreate replaces it with the stream's real maximum; the seek bars map
	 * progress 0..max-1 to volumes 1..max.
	 */
	public static int maxPossibleVolume = 15;
	public static float optimalVolume = 1;
	public static int actualVolume = 1;
	public static boolean isOptimizingVolume = false;
	/**
	 * Flips on every layout tick, so every second reading is replaced by the one before it (see
	 * the layout runnable).
	 */
	boolean sync = false;

	RelativeLayout openSettings = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		headphoneReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The plug broadcast carries state 0 for unplugged and 1 for plugged; other values
				// fall through both branches.
				int state = (Integer) intent.getExtras().get("state");
				if (state == 0) {
					// Headphones disconnected
					MainActivity.isOptimizingVolume = false;
					((SwitchCompat) findViewById(R.id.controlVolume))
							.setChecked(isOptimizingVolume);
					// Id 2 is the plug-in prompt, which is no longer relevant once the headphones
					// are removed.
					MainActivity.manager.cancel(2);
				}
				if (state == 1) {
					// Headphones connected
					NotificationCompat.Builder builder = new NotificationCompat.Builder(
							MainActivity.this)
							.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
							.setSmallIcon(R.mipmap.ic_launcher)
							.setContentTitle(
									getString(R.string.headphonespluggedin))
							.setContentText(
									getString(R.string.clicktostartoptimisation));
					Intent resultIntent = new Intent(MainActivity.this,
							StartOptimizationActivity.class);
					PendingIntent resultPendingIntent = PendingIntent
							.getActivity(MainActivity.this, 0, resultIntent,
									PendingIntent.FLAG_UPDATE_CURRENT);
					builder.setAutoCancel(true);
					builder.setContentIntent(resultPendingIntent);
					manager = (NotificationManager) MainActivity.this
							.getSystemService(Context.NOTIFICATION_SERVICE);
					// The prompt is only shown if optimisation is not already running, since id 1
					// covers that case.
					if (!isOptimizingVolume) {
						manager.notify(2, builder.build());
					}

				}
			}
		};
		IntentFilter intentFilter = new IntentFilter(
				Intent.ACTION_HEADSET_PLUG);
		// Registered for the activity's lifetime; onDestroy unregisters it.
		this.registerReceiver(headphoneReceiver, intentFilter);

		// Notification id 1, shown while optimising; tapping it opens StopOptimizationActivity and
		// auto-cancels.
		builder = new NotificationCompat.Builder(this)
				.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
				.setSmallIcon(R.mipmap.ic_launcher)
				.setContentTitle(getString(R.string.optimisingmediavolume))
				.setContentText(getString(R.string.clicktostopoptimisation));
		Intent resultIntent = new Intent(this, StopOptimizationActivity.class);
		PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0,
				resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setAutoCancel(true);
		builder.setContentIntent(resultPendingIntent);
		manager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);

		// Must precede every profiles.get(actualProfile) below; load falls back to a single
		// default profile if the file is missing or unreadable.
		MainActivity.load(this);

		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		actualVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		maxPossibleVolume = audioManager
				.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

		for (int i = 0; i < numAmplitudes; ++i)
			amplitudes.add(0f);

		// Layout updating runnable
		layoutRunnable = new Runnable() {
			@Override
			public void run() {
				// getAmplitude returns 0 whenever the recorder is not running, so a paused meter
				// adds silent samples.
				amplitude = soundMeter.getAmplitude();

				amplitudes.add(amplitude);

				// Trimming from the front keeps the window at numAmplitudes entries, about 60
				// refresh ticks.
				while (amplitudes.size() > numAmplitudes)
					amplitudes.remove(0);

				// On alternate ticks the newest reading is overwritten by the previous one,
				// halving the effective sample rate: readings 5, 8, 3, 9 are stored as 5, 5, 3, 3.
				if (sync) {
					if (MainActivity.amplitudes.size() > 1)
						MainActivity.amplitudes.set(
								MainActivity.amplitudes.size() - 1,
								MainActivity.amplitudes.get(MainActivity.amplitudes
										.size() - 2));
					sync = false;
				} else
					sync = true;

				if (isRunning) {
					// The target is recomputed only on the tick that just stored a fresh sample.
					if (sync)
						optimalVolume = getOptimalVolume();
					findViewById(R.id.barView).invalidate();
					findViewById(R.id.barLines).invalidate();
				}

				layoutHandler.postDelayed(this, BarView.barRefreshTime);
			}
		};

		// Volume control runnable
		volumeRunnable = new Runnable() {

			public void run() {
				List<Float> sorted = sort(amplitudes);
				// Indices 25%, 50% and 75% of the sorted copy; with 60 entries these are 15, 30
				// and 45, and their mean is a loudness estimate that ignores short spikes and
				// silences.
				float v1 = sorted.get((int) (sorted.size() * .25f));
				float v2 = sorted.get((int) (sorted.size() * .5f));
				float v3 = sorted.get((int) (sorted.size() * .75f));

				actualAmplitude = (v1 + v2 + v3) / 3f;

				actualVolume = audioManager
						.getStreamVolume(AudioManager.STREAM_MUSIC);

				// getOptimalVolume already clamps its result to the active profile's min and max
				// volume.
				optimalVolume = getOptimalVolume();

				if (optimalVolume > maxPossibleVolume)
					optimalVolume = maxPossibleVolume;
				if (optimalVolume < profiles.get(actualProfile).minVolume)
					optimalVolume = profiles.get(actualProfile).minVolume;
				if (optimalVolume > profiles.get(actualProfile).maxVolume)
					optimalVolume = profiles.get(actualProfile).maxVolume;

				optimalVolume = getOptimalVolume();

				// Show actual and optimal volume
				((TextView) findViewById(R.id.actualsoundlevel))
						.setText(getString(R.string.actualvolumelong)
								+ " "
								+ audioManager
										.getStreamVolume(AudioManager.STREAM_MUSIC));
				((TextView) findViewById(R.id.optimalsoundlevel))
						.setText(getString(R.string.optimalvolumelong) + " "
								+ (int) optimalVolume);

				// Volume control
				if (isOptimizingVolume) {
					// Moves at most one step per run, and the float target is truncated: a target
					// of 7.8 with volume 5 gives 6, then 7, then holds at 7. Flag 0 means no
					// volume UI is shown.
					if ((int) optimalVolume > actualVolume)
						audioManager.setStreamVolume(
								AudioManager.STREAM_MUSIC, actualVolume + 1, 0);
					else if ((int) optimalVolume < actualVolume)
						audioManager.setStreamVolume(
								AudioManager.STREAM_MUSIC, actualVolume - 1, 0);
				}

				// Re-syncs the switch when isOptimizingVolume was changed by something other than
				// the switch, for example the headset receiver.
				if (!iOVBlock
						&& isOptimizingVolume != ((SwitchCompat) findViewById(R.id.controlVolume))
								.isChecked()) {
					((SwitchCompat) findViewById(R.id.controlVolume))
							.setChecked(isOptimizingVolume);
				}

				// Reschedules itself; onResume, onPause and onDestroy remove it by identity.
				volumeHandler.postDelayed(this, 1000);
			}
		};

		findViewById(R.id.constanthelp).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						showConstantDialog();
					}
				});
		findViewById(R.id.textViewConstant).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						showConstantDialog();
					}
				});

		// Optimisation starts automatically only when a wired headset is already connected at
		// launch.
		isOptimizingVolume = audioManager.isWiredHeadsetOn();
		((SwitchCompat) findViewById(R.id.controlVolume))
				.setChecked(isOptimizingVolume);

		if (isOptimizingVolume)
			manager.notify(1, builder.build());

		((GLBarView) findViewById(R.id.barView)).setColors(getResources()
				.getColor(R.color.bar), getResources().getColor(
				R.color.background_bar));

		// The overlay's close button removes it and clears firstTime, so it is shown until
		// dismissed or until settings is opened.
		if (firstTime) {
			openSettings = (RelativeLayout) getLayoutInflater().inflate(
					R.layout.opensettings, null);
			openSettings.findViewById(R.id.close).setOnClickListener(
					new View.OnClickListener() {

						public void onClick(View v) {
							((ViewGroup) openSettings.getParent())
									.removeView(openSettings);
							MainActivity.firstTime = false;
							MainActivity.this.openSettings = null;
						}
					});
			addContentView(openSettings, new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT));
		}

		// The ad SDK caches an ad here, and it is shown only when this is not the first launch.
		AdBuddiz.setPublisherKey("YOUR_ADBUDDIZ_PUBLISHER_KEY");
		AdBuddiz.cacheAds(this);
		// No advertisment if it is the first time the user opens the app
		if (!firstTime)
			AdBuddiz.showAd(this);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_settings:
			// Opening settings also dismisses the first-run overlay, since it points the user
			// there.
			if (firstTime) {
				if (openSettings != null)
					((ViewGroup) openSettings.getParent())
							.removeView(openSettings);
				firstTime = false;
				openSettings = null;
			}
			startActivity(new Intent(this, SettingsActivity.class));
			return true;
		case R.id.action_about:
			Intent intentAbout = new Intent(Intent.ACTION_VIEW,
					Uri.parse("http://vendor.example/app"));
			startActivity(intentAbout);
			return true;
		case R.id.action_tutorial:
			startActivity(new Intent(this, TutorialActivity.class));
			return true;
		case R.id.action_contact:
			Intent intentContact = new Intent(Intent.ACTION_VIEW,
					Uri.parse("mailto:support@vendor.example?subject=Clever Volume"));
			startActivity(intentContact);
			return true;
		case R.id.action_getpro:
			Intent intentPro = new Intent(Intent.ACTION_VIEW,
					Uri.parse("https://play.google.com/store/apps/details?id="
							+ "com.lanbezo.apps.clevervolumepro"));
			startActivity(intentPro);
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Maps loudness to a volume by linear interpolation over the profile's volumes points, spaced
	 * evenly from 0 to constant. With 4 points and constant 3000 the breakpoints are 0, 1000, 2000
	 * and 3000; an amplitude of 1500 falls in segment 1, so percentage = 1 - (2000 - 1500) / (2000
	 * - 1000) = 0.5, and if volumes[1] is 4 and volumes[2] is 8 the result is 6. amplitudes must
	 * be non-empty or the quartile reads throw.
	 */
	private float getOptimalVolume() {
		
		List<Float> sorted = sort(amplitudes);
		float v1 = sorted.get((int) (sorted.size() * 0.25));
		float v2 = sorted.get((int) (sorted.size() * 0.50));
		float v3 = sorted.get((int) (sorted.size() * 0.75));

		float actualAmplitude = (v1 + v2 + v3) / 3f;

		// Refreshes the shared static actualVolume as a side effect.
		actualVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

		// Used when the amplitude exceeds every breakpoint, before the clamp to the profile's
		// maximum.
		float volumeDesired = maxPossibleVolume;

		for (int i = 0; i < profiles.get(actualProfile).volumes.length; ++i) {
			// The last index is skipped first, so a single-point profile never divides by zero and
			// keeps the default. Breakpoints use integer division because constant and the length
			// are ints.
			if (i != profiles.get(actualProfile).volumes.length - 1
					&& actualAmplitude <= ((i + 1)
							* profiles.get(actualProfile).constant / (profiles
							.get(actualProfile).volumes.length - 1))) {

				float percentage = 1 - (((i + 1)
						* profiles.get(actualProfile).constant / (profiles
						.get(actualProfile).volumes.length - 1) - actualAmplitude)
						/ (((i + 1)
								* profiles.get(actualProfile).constant / (profiles
								.get(actualProfile).volumes.length - 1)) - ((i
								* profiles.get(actualProfile).constant / (profiles
								.get(actualProfile).volumes.length - 1)))));

				volumeDesired = profiles.get(actualProfile).volumes[i]
						+ (profiles.get(actualProfile).volumes[i + 1] - profiles
								.get(actualProfile).volumes[i]) * percentage;
				break;
			}
		}
		// The result always ends within the profile's minVolume..maxVolume.
		if (volumeDesired > profiles.get(actualProfile).maxVolume)
			volumeDesired = profiles.get(actualProfile).maxVolume;
		if (volumeDesired < profiles.get(actualProfile).minVolume)
			volumeDesired = profiles.get(actualProfile).minVolume;
		return volumeDesired;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Removes both the optimising notification and the plug-in prompt.
		manager.cancel(1);
		manager.cancel(2);
		unregisterReceiver(headphoneReceiver);
		// Also when not finishing, as on rotation, so the old screen keeps no microphone or loops.
		if (soundMeter != null)
			soundMeter.stop();
		if (layoutHandler != null)
			layoutHandler.removeCallbacks(layoutRunnable);
		if (volumeHandler != null)
			volumeHandler.removeCallbacks(volumeRunnable);
	}

	@Override
	public void onResume() {
		super.onResume();

		startService(new Intent(this, Notification_Service.class));

		// Stopping the old meter first keeps only one recorder holding the microphone.
		if (soundMeter != null)
			soundMeter.stop();
		soundMeter = new SoundMeter();
		soundMeter.start();
		isRunning = true;

		// Removing the pending run before replacing the handler prevents two copies of each loop
		// running at once.
		if (layoutHandler != null)
			layoutHandler.removeCallbacks(layoutRunnable);
		layoutHandler = new Handler();
		layoutHandler.postDelayed(layoutRunnable, 100);

		if (volumeHandler != null)
			volumeHandler.removeCallbacks(volumeRunnable);
		volumeHandler = new Handler();
		volumeHandler.postDelayed(volumeRunnable, 1000);

		// Setup configuration bars
		final Toast toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		toast.show();
		toast.cancel();
		((SeekBar) findViewById(R.id.seekBarConstant)).setMax(99);
		((SeekBar) findViewById(R.id.seekBarConstant)).setProgress((profiles
				.get(actualProfile).constant - 1) / 1000);
		((SeekBar) findViewById(R.id.seekBarConstant))
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						if (fromUser) {
							profiles.get(actualProfile).constant = (progress + 1) * 1000;
							toast.setText(getString(R.string.constant)
									+ ": " + (progress + 1));
							toast.show();
						}
					}
				});

		((SeekBar) findViewById(R.id.seekBarMinVolume))
				.setMax(maxPossibleVolume - 1);
		((SeekBar) findViewById(R.id.seekBarMinVolume))
				.setProgress(profiles.get(actualProfile).minVolume - 1);
		((SeekBar) findViewById(R.id.seekBarMinVolume))
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						if (fromUser) {
							// Progress is zero-based, so progress 0 means volume 1.
							profiles.get(actualProfile).minVolume = progress + 1;
							// Raising the minimum above the maximum drags the maximum up with it,
							// so min never exceeds max.
							if (profiles.get(actualProfile).minVolume > profiles
									.get(actualProfile).maxVolume)
								profiles.get(actualProfile).maxVolume = profiles
										.get(actualProfile).minVolume;
							// Caps both values at the device maximum by setting them equal to it.
							if (profiles.get(actualProfile).maxVolume > MainActivity.maxPossibleVolume)
								profiles.get(actualProfile).maxVolume = profiles
										.get(actualProfile).minVolume = MainActivity.maxPossibleVolume;
							((SeekBar) findViewById(R.id.seekBarMinVolume))
									.setProgress(profiles.get(actualProfile).minVolume - 1);
							((SeekBar) findViewById(R.id.seekBarMaxVolume))
									.setProgress(profiles.get(actualProfile).maxVolume - 1);
							toast.setText(getString(R.string.minvolume)
									+ ": "
									+ Integer.toString(profiles.get(actualProfile).minVolume));
							toast.show();
						}
					}

					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

		((SeekBar) findViewById(R.id.seekBarMaxVolume))
				.setMax(maxPossibleVolume - 1);
		((SeekBar) findViewById(R.id.seekBarMaxVolume))
				.setProgress(profiles.get(actualProfile).maxVolume - 1);
		((SeekBar) findViewById(R.id.seekBarMaxVolume))
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						if (fromUser) {
							profiles.get(actualProfile).maxVolume = progress + 1;
							// Lowering the maximum below the minimum drags the minimum down with
							// it.
							if (profiles.get(actualProfile).maxVolume < profiles
									.get(actualProfile).minVolume)
								profiles.get(actualProfile).minVolume = profiles
										.get(actualProfile).maxVolume;
							((SeekBar) findViewById(R.id.seekBarMinVolume))
									.setProgress(profiles.get(actualProfile).minVolume - 1);
							((SeekBar) findViewById(R.id.seekBarMaxVolume))
									.setProgress(profiles.get(actualProfile).maxVolume - 1);
							toast.setText(getString(R.string.maxvolume)
									+ ": "
									+ Integer.toString(profiles.get(actualProfile).maxVolume));
							toast.show();
						}
					}

					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
		((SwitchCompat) findViewById(R.id.controlVolume))
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Without a wired headset the user must confirm in a dialog; the dialog,
						// not this listener, decides the final state.
						if (isChecked && !audioManager.isWiredHeadsetOn()) {
							showStartOptimisationDialog();
						} else if (isChecked && audioManager.isWiredHeadsetOn()) {
							MainActivity.isOptimizingVolume = true;
							manager.notify(1, builder.build());
							manager.cancel(2);
						} else if (!isChecked) {
							isOptimizingVolume = false;
							manager.cancel(1);
						}
					}
				});
	}

	/**
	 * Sorts a copy, so the shared amplitudes window keeps its time order. An empty list gives
	 * quicksort(0, -1), which does nothing.
	 */
	private List<Float> sort(List<Float> vector) {
		List<Float> result = new ArrayList<Float>(vector);

		result = quicksort(result, 0, vector.size() - 1);

		return result;
	}

	/**
	 * Sorts array in place between inclusive indices p and r and returns the same list.
	 */
	private List<Float> quicksort(List<Float> array, int p, int r) {
		if (p < r) {
			int j = partition(array, p, r);
			quicksort(array, p, j - 1);
			quicksort(array, j + 1, r);
		}
		return array;
	}

	/**
	 * Uses the last element as pivot; i scans right past values not above the pivot, j scans left
	 * past values not below it, and out-of-place pairs are swapped until the scans meet. The pivot
	 * is then swapped into i if the value there is larger, and i is returned as the split point.
	 */
	private int partition(List<Float> array, int p, int r) {
		int i = p;
		int j = r - 1;
		float pivot = array.get(r);
		while (true) {
			while (array.get(i) <= pivot && i < r)
				++i;
			while (array.get(j) >= pivot && j > p)
				--j;
			if (i < j) {
				float swap = array.get(i);
				array.set(i, array.get(j));
				array.set(j, swap);
			}
			if (i >= j)
				break;
		}
		if (array.get(i) > pivot) {
			float swap = array.get(i);
			array.set(i, array.get(r));
			array.set(r, swap);
		}
		return i;
	}

	/**
	 * Set by a first back press and cleared 1000 ms later; a second press within that window
	 * exits.
	 */
	boolean exit = false;

	@Override
	public void onBackPressed() {
		if (exit) {
			super.onBackPressed();
		} else {
			exit = true;
			Toast.makeText(this, getString(R.string.pressbackagaintoexit),
					Toast.LENGTH_SHORT).show();
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					exit = false;
				}
			}, 1000);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Unless finishing, the recorder and the volume loop keep running while the activity is in
		// the background, until onDestroy.
		isRunning = false;
		if (isFinishing()) {
			soundMeter.stop();
			layoutHandler.removeCallbacks(layoutRunnable);
			volumeHandler.removeCallbacks(volumeRunnable);
		}
		// Profiles are written on every pause, so seek bar edits persist even if the process is
		// killed in the background.
		save(this);
	}

	/**
	 * Writes one value per line: a boolean slot (always false), actualProfile, the profile count,
	 * then for each profile numPoints, name, minVolume, maxVolume, constant and each entry of
	 * volumes. Names must not contain line breaks, or every later line shifts. Failures are only
	 * printed.
	 */
	public static void save(Context context) {
		try {
			FileOutputStream fos = context.openFileOutput("CleverVolumeFree",
					Context.MODE_PRIVATE);
			BufferedWriter writer = new BufferedWriter(
					new OutputStreamWriter(fos));

			// load reads and discards this line, but it must stay to keep the positions aligned.
			writer.write(Boolean.toString(false) + "\n");

			writer.write(MainActivity.actualProfile + "\n");

			writer.write(MainActivity.profiles.size() + "\n");
			for (int i = 0; i < MainActivity.profiles.size(); ++i) {
				writer.write(MainActivity.profiles.get(i).numPoints + "\n");
				writer.write(MainActivity.profiles.get(i).name + "\n");
				writer.write(MainActivity.profiles.get(i).minVolume + "\n");
				writer.write(MainActivity.profiles.get(i).maxVolume + "\n");
				writer.write(MainActivity.profiles.get(i).constant + "\n");
				for (int j = 0; j < MainActivity.profiles.get(i).volumes.length; ++j) {
					writer.write(MainActivity.profiles.get(i).volumes[j]
							+ "\n");
				}
			}

			if (writer != null) {
				writer.flush();
				writer.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the layout written by save in the same order. Any failure, including a missing file on
	 * first run or a bad number, resets to actualProfile 0 and a single Profile(4), even if some
	 * values were already read.
	 */
	public static void load(Context context) {
		try {

			FileInputStream fis = context.openFileInput("CleverVolumeFree");
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					fis));

			Boolean.parseBoolean(reader.readLine());

			MainActivity.actualProfile = Integer.parseInt(reader.readLine());

			int numProfiles = Integer.parseInt(reader.readLine());
			MainActivity.profiles = new ArrayList<Profile>();
			for (int i = 0; i < numProfiles; ++i) {
				Profile profile = new Profile(Integer.parseInt(reader
						.readLine()));
				profile.name = reader.readLine();
				profile.minVolume = Integer.parseInt(reader.readLine());
				profile.maxVolume = Integer.parseInt(reader.readLine());
				profile.constant = Integer.parseInt(reader.readLine());
				// Reads as many volume lines as profile.numPoints reports after construction, so
				// that count must match the numPoints line saved for the profile.
				for (int j = 0; j < profile.numPoints; ++j) {
					profile.volumes[j] = Integer.parseInt(reader.readLine());
				}
				MainActivity.profiles.add(profile);
			}
			reader.close();
		} catch (Exception e) {
			e.printStackTrace();

			MainActivity.actualProfile = 0;
			MainActivity.profiles = new ArrayList<Profile>();
			MainActivity.profiles.add(new Profile(4));
		}
	}

	/**
	 * The dialog is kept in alertDialog so the OK handler can dismiss it.
	 */
	private void showConstantDialog() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);

		RelativeLayout dialogLayout = (RelativeLayout) getLayoutInflater()
				.inflate(R.layout.constantdialog, null);
		dialogLayout.findViewById(R.id.ok).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						alertDialog.dismiss();
					}
				});

		dialog.setView(dialogLayout);
		dialog.create();

		alertDialog = dialog.show();

	}

	private void showStartOptimisationDialog() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);

		RelativeLayout dialogLayout = (RelativeLayout) getLayoutInflater()
				.inflate(R.layout.startoptimisationdialog, null);
		dialogLayout.findViewById(R.id.cancel).setOnClickListener(
				new View.OnClickListener() {
					// Unchecking the switch also fires its listener, which clears the flag and
					// notification id 1.
					public void onClick(View v) {
						((SwitchCompat) findViewById(R.id.controlVolume))
								.setChecked(false);
						MainActivity.isOptimizingVolume = false;
						iOVBlock = false;
						MainActivity.manager.cancel(1);
						alertDialog.dismiss();
					}
				});
		dialogLayout.findViewById(R.id.start).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						MainActivity.isOptimizingVolume = true;
						iOVBlock = false;
						MainActivity.manager.notify(1, builder.build());
						MainActivity.manager.cancel(2);
						alertDialog.dismiss();
					}
				});

		// Not cancelable, so the dialog only closes through Cancel or Start, and both clear
		// iOVBlock.
		dialog.setCancelable(false);
		dialog.setView(dialogLayout);
		dialog.create();

		alertDialog = dialog.show();
		iOVBlock = true;
	}

	/**
	 * Runs a MediaRecorder that writes to /dev/null purely to read peak input levels.
	 */
	class SoundMeter {
		private MediaRecorder mRecorder = null;

		public void start() {
			// Calling start while already recording does nothing.
			if (mRecorder == null) {
				mRecorder = new MediaRecorder();
				mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
				mRecorder
						.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
				mRecorder
						.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
				mRecorder.setOutputFile("/dev/null");
				try {
					mRecorder.prepare();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				try {
					mRecorder.start();
				} catch (IllegalStateException e) {
					e.printStackTrace();
					// Without the microphone the activity cannot work, so it tells the user and
					// finishes.
					Toast.makeText(MainActivity.this,
							getString(R.string.unabletoaccessmicrophone),
							Toast.LENGTH_LONG).show();
					finish();
				}
			}
		}

		public void stop() {
			if (mRecorder != null) {
				try {
					// stop can throw if recording never started properly; release and nulling
					// still run, so start can build a new recorder.
					mRecorder.stop();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				}
				mRecorder.release();
				mRecorder = null;
			}
		}

		/**
		 * getMaxAmplitude returns the peak since the previous call, so each tick measures the
		 * interval since the last one.
		 */
		public float getAmplitude() {
			if (mRecorder != null)
				return mRecorder.getMaxAmplitude();
			else
				return 0;
		}

	}
}
