/*
 * Robolectric tests for SettingsActivity's curve graph and sliders. Before each test the screen is
 * opened from MainActivity's menu using the intent that menu started, and one graph frame is
 * drawn. Touches are given as fractions of the graph's width and height and go straight to the
 * graph. Each test then reads the first profile's volumes. The slider and help checks come from
 * MainActivityTest.
 */
package com.lanbezo.apps.clevervolumefree;

import static com.lanbezo.apps.clevervolumefree.MainActivityTest.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMic.class)
public class SettingsActivityTest {
	ActivityController<SettingsActivity> controller;
	GraphView graph;

	@Before
	public void openFromTheMenu() {
		MainActivityTest.resetApp();
		MainActivity main = MainActivityTest.start();
		shadowOf(main).clickMenuItem(R.id.action_settings);
		controller = Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup();
		graph = (GraphView) controller.get().findViewById(R.id.graphView);
		idle(100);
		draw();
	}

	/** Robolectric lays the screen out but draws no frame: draw the one the screen would show. */
	void draw() {
		graph.draw(new Canvas(Bitmap.createBitmap(graph.getWidth(), graph.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	int[] volumes() {
		return MainActivity.profiles.get(0).volumes;
	}

	void touch(float x, float y) {
		// y 0 is the top and means volume 15, and y 1 is the bottom and means 1, so 0.5 gives 8. x
		// picks the nearest point.
		graph.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN,
				x * graph.getWidth(), y * graph.getHeight(), 0));
	}

	@Test
	public void curveFollowsTouchesAndIsSavedOnPause() {
		touch(0.3f, 0.5f);
		assertEquals(8, volumes()[1]);
		shadowOf(controller.get()).clickMenuItem(android.R.id.home);
		// Up navigation finishes the screen. The pause then saves the curve, and the reload shows
		// the value is kept.
		assertTrue(controller.get().isFinishing());
		controller.pause();
		MainActivity.profiles = null;
		MainActivity.load(RuntimeEnvironment.getApplication());
		assertEquals(8, volumes()[1]);

		// once the screen is gone its graph is no longer redrawn
		controller.stop().destroy();
		draw();
		idle(200);
		// After destroy nothing marks the graph dirty again.
		assertFalse(graph.isDirty());
	}

	@Test
	public void touchBandsPickTheNearestPointWithinOneToMax() {
		touch(0.1f, 0f);
		// With four points at 0, 1/3, 2/3 and 1, x 0.6 picks index 2. x 1.1 is past the edge and
		// still picks the last point.
		touch(0.6f, 1f);
		touch(0.9f, 0.5f);
		touch(1.1f, 0.5f);
		assertArrayEquals(new int[] { 15, 5, 1, 8 }, volumes());

		// Converting to seven points fills the new points halfway between their neighbours,
		// dropping halves, for example 4.5 between 1 and 8 becomes 4.
		graph.setNumPoints(7);
		touch(0.55f, 0.5f);
		// x 0.95 picks index 6. y 0.25 gives 11.5, which is stored as 12.
		touch(0.95f, 0.25f);
		assertArrayEquals(new int[] { 15, 10, 5, 8, 1, 4, 12 }, volumes());

		// With editing off, touches leave the curve alone.
		graph.editAble = false;
		touch(0.3f, 0f);
		assertEquals(10, volumes()[1]);
	}

	@Test
	public void setNumPointsConvertsBetweenFourAndSeven() {
		graph.setNumPoints(5);
		// A count of 5 leaves the four-point curve unchanged.
		assertArrayEquals(new int[] { 1, 5, 10, 15 }, volumes());
		graph.setNumPoints(7);
		// 7.5 and 12.5 become 7 and 12.
		assertArrayEquals(new int[] { 1, 3, 5, 7, 10, 12, 15 }, volumes());
		assertEquals(7, MainActivity.profiles.get(0).numPoints);
		graph.setNumPoints(4);
		// Going back to four keeps the points at indices 0, 2, 4 and 6.
		assertArrayEquals(new int[] { 1, 5, 10, 15 }, volumes());
	}

	@Test
	public void settingsSliders() {
		MainActivityTest.slidersKeepMinAtMostMax(controller.get());
	}

	@Test
	public void settingsHelp() {
		MainActivityTest.helpOpensAndOkCloses(controller.get());
	}
}
