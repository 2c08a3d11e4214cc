/*
 * Sets the shared MainActivity.isOptimizingVolume flag to false and finishes at once without
 * showing any layout.
 */
package com.lanbezo.apps.clevervolumefree;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

public class StopOptimizationActivity extends ActionBarActivity{
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		MainActivity.isOptimizingVolume = false;
		finish();
	}
}
