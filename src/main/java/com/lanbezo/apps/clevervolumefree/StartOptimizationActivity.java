/*
 * Sets the shared MainActivity.isOptimizingVolume flag to true and finishes at once without
 * showing any layout.
 */
package com.lanbezo.apps.clevervolumefree;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

public class StartOptimizationActivity extends ActionBarActivity{
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		MainActivity.isOptimizingVolume = true;
		finish();
	}
}
