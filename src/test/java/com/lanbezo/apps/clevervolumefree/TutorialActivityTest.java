/*
 * Robolectric test that steps through TutorialActivity's five pages, then checks the first-time
 * hint on the main screen. It shows the hint can be dismissed either with its close button or by
 * opening settings, and that both clear MainActivity.firstTime.
 */
package com.lanbezo.apps.clevervolumefree;

import static com.lanbezo.apps.clevervolumefree.MainActivityTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMic.class)
public class TutorialActivityTest {

	@Test
	public void fivePagesThenGetStartedShowsTheSettingsHint() {
		MainActivityTest.resetApp();
		TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class).setup().get();
		ProgressPointView points = (ProgressPointView) tutorial.findViewById(R.id.points);
		Button next = (Button) tutorial.findViewById(R.id.next);
		// five dots with a gap between each fit in nine heights
		points.measure(0, View.MeasureSpec.makeMeasureSpec(16, View.MeasureSpec.EXACTLY));
		assertEquals(9 * 16, points.getMeasuredWidth());
		for (int page = 1; page < 5; page++) {
			next.performClick();
			// Each click moves the selected dot on by one, checked after the page change has had
			// 250 ms.
			idle(250);
			assertEquals(page, points.selectedPoint);
		}
		assertEquals(View.INVISIBLE, tutorial.findViewById(R.id.tut5).getVisibility());
		assertEquals(tutorial.getString(R.string.getstarted), next.getText().toString());
		// Back on the tutorial does not leave it. Only the get-started button finishes it.
		tutorial.onBackPressed();
		assertFalse(tutorial.isFinishing());
		next.performClick();
		assertTrue(tutorial.isFinishing());

		MainActivity main = MainActivityTest.start();
		// Finishing the tutorial makes the main screen show the hint. Close removes it and clears
		// firstTime.
		main.findViewById(R.id.close).performClick();
		assertNull(main.findViewById(R.id.close));
		assertFalse(MainActivity.firstTime);

		MainActivity.firstTime = true;
		main = MainActivityTest.start();
		// Opening settings dismisses the hint in the same way.
		shadowOf(main).clickMenuItem(R.id.action_settings);
		assertNull(main.findViewById(R.id.close));
		assertFalse(MainActivity.firstTime);
	}
}
