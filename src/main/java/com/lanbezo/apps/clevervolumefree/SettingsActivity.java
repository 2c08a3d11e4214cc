/*
 * Lets the user edit the current profile's constant and its min and max volume with three seek
 * bars, redrawing a graph as they change. It also opens a help dialog for the constant. Every edit
 * is written straight into MainActivity.profiles at index MainActivity.actualProfile.
 * MainActivity.save is called on each pause. A repeating Handler task invalidates the graph until
 * the activity is destroyed, and onDestroy must clear it so the task stops reposting.
 */
package com.lanbezo.apps.clevervolumefree;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;

public class SettingsActivity extends ActionBarActivity
{
	/**
	 * Holds the dialog opened by showConstantDialog so its OK button can dismiss it.
	 */
	AlertDialog alertDialog;
	/**
	 * A single reused toast, so quick seek bar moves update one message instead of queueing a new
	 * toast per step.
	 */
	Toast toast;
	Handler handler;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);
		// Created once with empty text; each listener sets the text before showing it.
		toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		refreshLayout();

		// Redraw the graph periodically
		handler = new Handler();
		// Reposts itself, so the graph is redrawn about ten times a second until onDestroy.
		handler.postDelayed(new Runnable(){
		    @Override
			public void run() 
		    {
				findViewById(R.id.graphView).invalidate();
		        handler.postDelayed(this, 100);
		    }
		}, 100);
		
		// Shows the up arrow whose android.R.id.home click is sent to onBackPressed in
		// onOptionsItemSelected.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}
 
    @Override
	public boolean onOptionsItemSelected(MenuItem item)
    {
    	// Home is handled here and returns true; any other item goes to the superclass, whose
    	// answer is returned.
    	boolean result = true;
        switch (item.getItemId())
        {
        case android.R.id.home:
            onBackPressed();
            break;
        default:
        	result = super.onOptionsItemSelected(item);
        }
        return result;
    }
    
    /**
     * Sets each seek bar's range and starting position from the current profile, then attaches the
     * listeners. Bar progress is always the stored value minus an offset, so bar zero means a
     * value of 1.
     */
    private void refreshLayout()
    {
		((GraphView)findViewById(R.id.graphView)).editAble = true;
		
    	((SeekBar)findViewById(R.id.seekBarConstant)).setMax(99);
		((SeekBar)findViewById(R.id.seekBarConstant)).setProgress((MainActivity.profiles.get(MainActivity.actualProfile).constant-1)/1000);
		((SeekBar)findViewById(R.id.seekBarConstant)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override public void onStopTrackingTouch(SeekBar seekBar) {}
			@Override public void onStartTrackingTouch(SeekBar seekBar) {}
			// Maps progress 0..99 to a constant of 1000..100000 in steps of 1000, and shows it as
			// progress+1. On load, (constant-1)/1000 reverses this: 5000 gives 4999/1000 = 4,
			// which shows as 5.
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
			{
				// Only user drags are applied, so the setProgress calls made in code do not write
				// back into the profile.
				if (fromUser)
				{
					MainActivity.profiles.get(MainActivity.actualProfile).constant = (progress+1)*1000;
					toast.setText(getString(R.string.constant) + ": " + (progress+1));
					toast.show();
				}
			}
		});
		
		((SeekBar)findViewById(R.id.seekBarMinVolume)).setMax(MainActivity.maxPossibleVolume-1);
		((SeekBar)findViewById(R.id.seekBarMinVolume)).setProgress(MainActivity.profiles.get(MainActivity.actualProfile).minVolume-1);
		((SeekBar)findViewById(R.id.seekBarMinVolume)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override public void onStopTrackingTouch(SeekBar seekBar) {}
			@Override public void onStartTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
			{
				if (fromUser)
				{
					// The bar ranges 0..maxPossibleVolume-1, so the stored minimum is
					// 1..maxPossibleVolume.
					MainActivity.profiles.get(MainActivity.actualProfile).minVolume = progress+1;
					// Keeps min <= max by pushing the maximum up. With min 8 and max 5, max
					// becomes 8. If that puts max above maxPossibleVolume, both are set to
					// maxPossibleVolume.
					if (MainActivity.profiles.get(MainActivity.actualProfile).minVolume > MainActivity.profiles.get(MainActivity.actualProfile).maxVolume) MainActivity.profiles.get(MainActivity.actualProfile).maxVolume = MainActivity.profiles.get(MainActivity.actualProfile).minVolume;
					if (MainActivity.profiles.get(MainActivity.actualProfile).maxVolume > MainActivity.maxPossibleVolume) MainActivity.profiles.get(MainActivity.actualProfile).maxVolume = MainActivity.profiles.get(MainActivity.actualProfile).minVolume = MainActivity.maxPossibleVolume;
					((SeekBar)findViewById(R.id.seekBarMinVolume)).setProgress(MainActivity.profiles.get(MainActivity.actualProfile).minVolume-1);
					((SeekBar)findViewById(R.id.seekBarMaxVolume)).setProgress(MainActivity.profiles.get(MainActivity.actualProfile).maxVolume-1);
					// Both bars are reset because either value may have been changed above. The
					// graph is then redrawn at once rather than at the next 100 ms tick.
					findViewById(R.id.graphView).invalidate();
					toast.setText(getString(R.string.minvolume) + ": " + Integer.toString(MainActivity.profiles.get(MainActivity.actualProfile).minVolume));
					toast.show();
				}
			}
		});
		
		((SeekBar)findViewById(R.id.seekBarMaxVolume)).setMax(MainActivity.maxPossibleVolume-1);
		((SeekBar)findViewById(R.id.seekBarMaxVolume)).setProgress(MainActivity.profiles.get(MainActivity.actualProfile).maxVolume-1);
		((SeekBar)findViewById(R.id.seekBarMaxVolume)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override public void onStopTrackingTouch(SeekBar seekBar) {}
			@Override public void onStartTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
			{
				if (fromUser)
				{
					MainActivity.profiles.get(MainActivity.actualProfile).maxVolume = progress+1;
					// The mirror of the min rule: lowering max below min pulls min down with it,
					// so max 3 with min 6 sets both to 3.
					if (MainActivity.profiles.get(MainActivity.actualProfile).maxVolume < MainActivity.profiles.get(MainActivity.actualProfile).minVolume) MainActivity.profiles.get(MainActivity.actualProfile).minVolume = MainActivity.profiles.get(MainActivity.actualProfile).maxVolume;
					((SeekBar)findViewById(R.id.seekBarMinVolume)).setProgress(MainActivity.profiles.get(MainActivity.actualProfile).minVolume-1);
					((SeekBar)findViewById(R.id.seekBarMaxVolume)).setProgress(MainActivity.profiles.get(MainActivity.actualProfile).maxVolume-1);
					findViewById(R.id.graphView).invalidate();
					toast.setText(getString(R.string.maxvolume) + ": " + Integer.toString(MainActivity.profiles.get(MainActivity.actualProfile).maxVolume));
					toast.show();
				}
			}
		});
		
		// Both the help icon and the constant's label open the same dialog.
		findViewById(R.id.constanthelp).setOnClickListener(new View.OnClickListener() {
			
			@Override public void onClick(View v) {
				showConstantDialog();
			}
		});
		
		findViewById(R.id.textViewConstant).setOnClickListener(new View.OnClickListener() {
			
			@Override public void onClick(View v) {
				showConstantDialog();
			}
		});
    }
    
    private void showConstantDialog()
    {
	    AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
	    
	    LayoutInflater inflater = SettingsActivity.this.getLayoutInflater();
	    RelativeLayout view = (RelativeLayout) inflater.inflate(R.layout.constantdialog, null);
	    // The inflated layout has its own OK button, not a dialog button, so it must dismiss the
	    // dialog through the alertDialog field.
	    view.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				alertDialog.dismiss();
			}
		});
	    
	    builder.setView(view);
	    builder.create();
	    // show() builds and displays the dialog and returns it, and that return value is the one
	    // kept for dismissal.
	    alertDialog = builder.show();
    }
    
	@Override
	public void onPause()
	{
		super.onPause();
        // Profile edits are handed to MainActivity.save each time the screen is paused.
        MainActivity.save(this);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// A null token removes every pending callback, which ends the self-reposting redraw task.
		handler.removeCallbacksAndMessages(null);
	}
}
