/*
 * Robolectric tests that drive MainActivity through its views, menu, headset broadcasts,
 * notifications and static state. ShadowMic supplies the microphone level each test sets, and
 * resetApp clears the statics and that level before every test. Most tests set the AudioManager
 * first, then call start(), then use idle() to move the main looper's clock so the activity's
 * delayed sampling and volume work runs. The slider and help checks are static so
 * SettingsActivityTest can run them on its own screen.
 */
package com.lanbezo.apps.clevervolumefree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.support.v7.widget.SwitchCompat;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.opengles.GL10;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMic.class)
public class MainActivityTest {
	/**
	 * Set before start() in several tests, so the activity reads that music volume and headset
	 * state while it is created.
	 */
	AudioManager audio;

	/** The app's statics and the test microphone outlive a test, so each test class starts with this. */
	static void resetApp() {
		MainActivity.firstTime = false;
		MainActivity.isOptimizingVolume = false;
		MainActivity.actualProfile = 0;
		MainActivity.amplitudes.clear();
		// Level 0 means silence until a test raises it, and missing false lets the recorder start.
		ShadowMic.level = 0;
		ShadowMic.missing = false;
	}

	@Before
	public void reset() {
		resetApp();
		audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
	}

	static MainActivity start() {
		// setup() takes the activity through create, start and resume, so its views exist and its
		// first delayed work is queued.
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	static void idle(long ms) {
		// Runs every main-looper task due within the given time. This is how tests let the
		// metering and volume runnables fire without waiting in real time.
		ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
	}

	static Notification notification(int id) {
		// Returns null once the id has been cancelled, which is how the tests check that a
		// notification was cleared.
		return shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static void drag(Activity a, int id, int progress) {
		SeekBar seekBar = (SeekBar) a.findViewById(id);
		seekBar.setProgress(progress);
		// The listener is called with fromUser true, the way a real drag reports it.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, progress, true);
	}

	static int progress(Activity a, int id) {
		return ((SeekBar) a.findViewById(id)).getProgress();
	}

	int volume() {
		return audio.getStreamVolume(AudioManager.STREAM_MUSIC);
	}

	SwitchCompat optimise(Activity a) {
		return (SwitchCompat) a.findViewById(R.id.controlVolume);
	}

	void plug(Activity a, int state) {
		// Extra "state" is 1 for plugged in and 0 for unplugged. idle(0) runs the receiver's work
		// without moving the clock.
		a.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state));
		idle(0);
	}

	@Test
	public void startShowsTheMainScreen() {
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 4, 0);
		MainActivity a = start();
		assertTrue(a.findViewById(R.id.barView) instanceof GLBarView);
		assertTrue(a.findViewById(R.id.barLines) instanceof BarView);
		assertFalse(optimise(a).isChecked());
		assertEquals(1, MainActivity.profiles.size());
		// No first-time hint appears, because resetApp cleared firstTime.
		assertNull(a.findViewById(R.id.close));
		idle(1000);
		assertEquals(a.getString(R.string.actualvolumelong) + " 4", text(a, R.id.actualsoundlevel));
	}

	@Test
	public void meterFillsTheWindowAndTheBarsFollowIt() {
		ShadowMic.level = 17500;
		MainActivity a = start();
		// After 3.5 s the window holds exactly 60 samples, so it stops growing at 60.
		idle(3500);
		assertEquals(60, MainActivity.amplitudes.size());
		assertEquals(17500f, MainActivity.amplitudes.get(0), 0);
		assertEquals(17500f, MainActivity.amplitudes.get(59), 0);

		GLBarView bars = (GLBarView) a.findViewById(R.id.barView);
		// A proxy GL10 whose calls all return null lets the renderer run without a GL context.
		// Only the vertex and index arrays are checked.
		GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class[] { GL10.class },
				(proxy, method, args) -> null);
		bars.onSurfaceChanged(gl, 600, 300);
		bars.onDrawFrame(gl);
		// 17500 of the constant 35000 fills half the height
		assertEquals(150f, bars.vertices[5], 0.01f);
		// Each bar has 8 floats, two per vertex, so bar 59 starts at 472 and index 479 is its
		// fourth vertex's y.
		assertEquals(150f, bars.vertices[59 * 8 + 7], 0.01f);
		// each bar's two triangles use that bar's own four vertices
		assertEquals(59 * 4, bars.indices[59 * 6]);
		assertEquals(59 * 4 + 2, bars.indices[59 * 6 + 5]);
	}

	@Test
	public void noMicrophoneToastsAndCloses() {
		// ShadowMic.start now throws IllegalStateException, which the activity answers with a
		// toast and by finishing.
		ShadowMic.missing = true;
		MainActivity a = start();
		assertTrue(ShadowToast.showedToast(a.getString(R.string.unabletoaccessmicrophone)));
		assertTrue(a.isFinishing());
	}

	@Test
	public void volumeStepsTowardTheTargetOnlyWhileOptimising() {
		audio.setWiredHeadsetOn(true);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		// A level above the default constant of 35000 puts the target at the top of the curve, 15.
		ShadowMic.level = 40000;
		MainActivity a = start();
		idle(4000);
		int loud = volume();
		assertTrue(loud > 5);
		assertEquals(a.getString(R.string.optimalvolumelong) + " 15", text(a, R.id.optimalsoundlevel));
		idle(1000);
		// One more second moves the volume exactly one step toward the target.
		assertEquals(loud + 1, volume());

		ShadowMic.level = 0;
		idle(4000);
		int quiet = volume();
		idle(1000);
		// Under silence the target falls, and a second later the volume is one step lower.
		assertEquals(quiet - 1, volume());

		optimise(a).performClick();
		idle(2000);
		// With the switch turned off, two seconds pass with no change.
		assertEquals(quiet - 1, volume());
	}

	@Test
	public void switchStartsAtOnceWithHeadphones() {
		audio.setWiredHeadsetOn(true);
		MainActivity a = start();
		// With a wired headset the switch is on as soon as the screen starts, and notification 1
		// is posted. Each click below toggles both the flag and that notification.
		assertTrue(optimise(a).isChecked());
		assertNotNull(notification(1));
		optimise(a).performClick();
		assertFalse(MainActivity.isOptimizingVolume);
		assertNull(notification(1));
		optimise(a).performClick();
		assertTrue(MainActivity.isOptimizingVolume);
		assertNotNull(notification(1));
	}

	@Test
	public void switchWithoutHeadphonesAsksFirst() {
		MainActivity a = start();
		plug(a, 1);
		// With no wired headset, the click opens a dialog and optimising waits for its start
		// button.
		optimise(a).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertFalse(MainActivity.isOptimizingVolume);
		dialog.findViewById(R.id.start).performClick();
		assertFalse(dialog.isShowing());
		assertTrue(MainActivity.isOptimizingVolume);
		assertNotNull(notification(1));
		// Starting also cancels the plug-in prompt that plug(a, 1) posted.
		assertNull(notification(2));
		idle(1000);
		assertTrue(optimise(a).isChecked());

		optimise(a).performClick();
		// Off, then on again, which opens the dialog a second time. Cancel leaves everything off.
		optimise(a).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.cancel).performClick();
		assertFalse(optimise(a).isChecked());
		assertFalse(MainActivity.isOptimizingVolume);
		assertNull(notification(1));
	}

	@Test
	public void headphonePlugPromptsAndUnplugStops() {
		audio.setWiredHeadsetOn(true);
		MainActivity a = start();
		plug(a, 1);
		// No plug-in prompt appears while optimising is already running.
		assertNull(notification(2));
		// Unplugging stops optimising, unchecks the switch and cancels notification 1.
		plug(a, 0);
		assertFalse(MainActivity.isOptimizingVolume);
		assertFalse(optimise(a).isChecked());
		assertNull(notification(1));
		plug(a, 1);
		// Once optimising is off, a plug posts prompt 2, and unplugging cancels it.
		assertNotNull(notification(2));
		plug(a, 0);
		assertNull(notification(2));
	}

	@Test
	public void notificationTapsStartAndStopOptimising() throws Exception {
		audio.setWiredHeadsetOn(true);
		MainActivity a = start();
		// Switching off first lets the plug post prompt 2.
		optimise(a).performClick();
		plug(a, 1);

		// Tapping prompt 2 opens StartOptimizationActivity, which finishes at once. A second later
		// the main switch is on and the prompt is gone.
		notification(2).contentIntent.send();
		Intent tap = shadowOf(a).getNextStartedActivity();
		assertEquals(StartOptimizationActivity.class.getName(), tap.getComponent().getClassName());
		assertTrue(Robolectric.buildActivity(StartOptimizationActivity.class, tap).setup().get().isFinishing());
		idle(1000);
		assertTrue(optimise(a).isChecked());
		assertNull(notification(2));

		// Tapping notification 1 opens StopOptimizationActivity, which turns optimising off.
		notification(1).contentIntent.send();
		tap = shadowOf(a).getNextStartedActivity();
		assertEquals(StopOptimizationActivity.class.getName(), tap.getComponent().getClassName());
		Robolectric.buildActivity(StopOptimizationActivity.class, tap).setup();
		idle(1000);
		assertFalse(optimise(a).isChecked());
		assertNull(notification(1));
	}

	/** The three sliders, on the main screen and the settings screen alike. */
	static void slidersKeepMinAtMostMax(Activity a) {
		Profile profile = MainActivity.profiles.get(0);
		// The constant slider maps progress p to (p + 1) * 1000, so 49 gives 50000.
		drag(a, R.id.seekBarConstant, 49);
		assertEquals(50000, profile.constant);
		assertEquals(a.getString(R.string.constant) + ": 50", ShadowToast.getTextOfLatestToast());

		drag(a, R.id.seekBarMaxVolume, 4);
		// Volume sliders map progress p to volume p + 1. Min 10 is above max 5, so the max slider
		// is pushed up to progress 9.
		drag(a, R.id.seekBarMinVolume, 9);
		assertEquals(10, profile.maxVolume);
		assertEquals(9, progress(a, R.id.seekBarMaxVolume));
		assertEquals(a.getString(R.string.minvolume) + ": 10", ShadowToast.getTextOfLatestToast());

		// Max 3 is below min 10, so the min slider is pulled down to progress 2.
		drag(a, R.id.seekBarMaxVolume, 2);
		assertEquals(3, profile.minVolume);
		assertEquals(2, progress(a, R.id.seekBarMinVolume));
		assertEquals(a.getString(R.string.maxvolume) + ": 3", ShadowToast.getTextOfLatestToast());

		// a profile kept from a device with more volume steps
		profile.maxVolume = 20;
		// Min 15 leaves both ends of the profile at 15.
		drag(a, R.id.seekBarMinVolume, 14);
		assertEquals(15, profile.minVolume);
		assertEquals(15, profile.maxVolume);
	}

	/** Help on the constant, on the main screen and the settings screen alike. */
	static void helpOpensAndOkCloses(Activity a) {
		a.findViewById(R.id.constanthelp).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.findViewById(R.id.ok).performClick();
		assertFalse(dialog.isShowing());
		// Tapping the constant's label opens the same help as the help icon.
		a.findViewById(R.id.textViewConstant).performClick();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void mainSliders() {
		slidersKeepMinAtMostMax(start());
	}

	@Test
	public void mainHelp() {
		helpOpensAndOkCloses(start());
	}

	@Test
	public void optionsMenuOpensEachTarget() {
		MainActivity a = start();
		shadowOf(a).clickMenuItem(R.id.action_settings);
		// Each item starts an activity. The test reads each started intent's target, or its data
		// URI.
		assertEquals(SettingsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		shadowOf(a).clickMenuItem(R.id.action_tutorial);
		assertEquals(TutorialActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		shadowOf(a).clickMenuItem(R.id.action_about);
		Uri about = shadowOf(a).getNextStartedActivity().getData();
		assertEquals("vendor.example", about.getHost());
		shadowOf(a).clickMenuItem(R.id.action_contact);
		Intent contact = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, contact.getAction());
		assertEquals("mailto", contact.getData().getScheme());
		shadowOf(a).clickMenuItem(R.id.action_getpro);
		Uri store = shadowOf(a).getNextStartedActivity().getData();
		assertTrue(store.getQueryParameter("id").endsWith("pro"));
	}

	@Test
	public void profileSurvivesPauseAndNewStart() throws Exception {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		drag(controller.get(), R.id.seekBarConstant, 49);
		// Destroyed without finishing, as on rotation.
		controller.pause().stop().destroy();
		// destroyed without finishing, as on rotation: the old screen samples no more
		ShadowMic.level = 500;
		idle(1000);
		assertFalse(MainActivity.amplitudes.contains(500f));
		start();
		// A new start reads the constant 50000 that was saved when the screen paused.
		assertEquals(50000, MainActivity.profiles.get(0).constant);

		FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput("CleverVolumeFree", Context.MODE_PRIVATE);
		// A save file whose last line is not a number.
		out.write("false\n0\n1\n4\nbroken\n".getBytes());
		out.close();
		start();
		// Loading that file falls back to a single default profile with constant 35000.
		assertEquals(1, MainActivity.profiles.size());
		assertEquals(35000, MainActivity.profiles.get(0).constant);
	}

	@Test
	public void saveAndLoadKeepEveryFieldInOrder() {
		Context context = RuntimeEnvironment.getApplication();
		MainActivity.load(context);
		// load() has already built the default four-point profile, so the new seven-point profile
		// becomes index 1.
		MainActivity.profiles.add(new Profile(7));
		MainActivity.profiles.get(1).volumes[6] = 9;
		MainActivity.profiles.get(1).minVolume = 2;
		MainActivity.actualProfile = 1;
		// twice, so a load's result is itself saved and loaded again
		for (int round = 0; round < 2; round++) {
			MainActivity.save(context);
			MainActivity.actualProfile = 0;
			// Clearing the list makes each load rebuild it from the file rather than keep what is
			// in memory.
			MainActivity.profiles = null;
			MainActivity.load(context);
		}
		assertEquals(1, MainActivity.actualProfile);
		Profile profile = MainActivity.profiles.get(1);
		// The second profile is named "Profile 2" after it is saved and loaded.
		assertEquals("Profile 2", profile.name);
		assertEquals(7, profile.volumes.length);
		assertEquals(9, profile.volumes[6]);
		assertEquals(2, profile.minVolume);
		assertEquals(4, MainActivity.profiles.get(0).volumes.length);
	}

	@Test
	public void backTwiceWithinASecondLeaves() {
		MainActivity a = start();
		a.onBackPressed();
		assertFalse(a.isFinishing());
		assertTrue(ShadowToast.showedToast(a.getString(R.string.pressbackagaintoexit)));
		// After 1.1 s the first press no longer counts, so the next press only toasts again.
		idle(1100);
		a.onBackPressed();
		assertFalse(a.isFinishing());
		a.onBackPressed();
		// A press right after that one finishes the screen.
		assertTrue(a.isFinishing());
	}

	@Test
	public void serviceClearsNotificationsWhenTheTaskIsRemoved() {
		audio.setWiredHeadsetOn(true);
		MainActivity a = start();
		// Clearing the flag directly lets the plug post prompt 2, while notification 1 from the
		// start is left in place.
		MainActivity.isOptimizingVolume = false;
		plug(a, 1);
		assertNotNull(notification(1));
		assertNotNull(notification(2));
		Intent started = shadowOf(a).getNextStartedService();
		assertEquals(Notification_Service.class.getName(), started.getComponent().getClassName());
		// Starts the service with the intent MainActivity sent. onTaskRemoved then cancels both
		// notifications.
		Robolectric.buildService(Notification_Service.class, started).create().startCommand(0, 1).get().onTaskRemoved(null);
		assertNull(notification(1));
		assertNull(notification(2));
	}

	String optimalFor(MainActivity a, float level) {
		MainActivity.amplitudes.clear();
		for (int i = 0; i < 60; i++)
			MainActivity.amplitudes.add(level);
		// Runs one volume step at once on a window filled with a single level. The result is read
		// back from the label without its prefix.
		a.volumeRunnable.run();
		return text(a, R.id.optimalsoundlevel).replace(a.getString(R.string.optimalvolumelong) + " ", "");
	}

	@Test
	public void curveInterpolatesAndClampsToTheProfile() {
		MainActivity a = start();
		// 1,5,10,15 over 0..35000: 17500 lies halfway between 5 and 10
		assertEquals("7", optimalFor(a, 17500));
		MainActivity.profiles.get(0).maxVolume = 12;
		// 40000 is past the last point, so the result would be 15, but it is held at max 12.
		assertEquals("12", optimalFor(a, 40000));
		MainActivity.profiles.get(0).minVolume = 3;
		// Silence gives 1, which is raised to min 3.
		assertEquals("3", optimalFor(a, 0));
	}

	@Test
	public void percentilesComeFromTheSortedWindow() {
		MainActivity a = start();
		MainActivity.amplitudes.clear();
		for (int i = 60; i > 0; i--)
			MainActivity.amplitudes.add(i * i * 10f);
		a.volumeRunnable.run();
		// sorted indices 15, 30 and 45 hold 16², 31² and 46² times ten
		assertEquals((2560 + 9610 + 21160) / 3f, MainActivity.actualAmplitude, 0.01f);
		// The window itself keeps its order. Only a sorted copy is used.
		assertEquals(36000f, MainActivity.amplitudes.get(0), 0);

		MainActivity.amplitudes.clear();
		for (int i = 0; i < 60; i++)
			MainActivity.amplitudes.add(i % 2 == 0 ? 3000f : 1000f);
		a.volumeRunnable.run();
		// Sorted, indices 0 to 29 hold 1000, so index 15 gives 1000 and indices 30 and 45 give
		// 3000.
		assertEquals((1000 + 3000 + 3000) / 3f, MainActivity.actualAmplitude, 0.01f);
	}
}
