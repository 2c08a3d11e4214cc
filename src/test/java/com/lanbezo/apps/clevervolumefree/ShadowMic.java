package com.lanbezo.apps.clevervolumefree;

import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

/** Test microphone: Robolectric's recorder always reads 0, this one reads the level a test sets. */
@Implements(MediaRecorder.class)
public class ShadowMic extends ShadowMediaRecorder {
	static int level;
	static boolean missing;

	@Implementation
	protected void start() {
		if (missing)
			throw new IllegalStateException("no microphone");
		super.start();
	}

	@Implementation
	protected int getMaxAmplitude() {
		return level;
	}
}
