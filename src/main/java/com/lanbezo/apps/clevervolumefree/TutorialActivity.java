/*
 * Shows a five-page tutorial as stacked layouts inside one RelativeLayout container. A row of
 * progress points marks the current page. Each tap on the next button slides the current page out
 * to the left and the following page in from the right. After 250 ms the old page is hidden. Once
 * the last page is reached, the same button changes to a get-started button that sets
 * MainActivity.firstTime and closes the activity. Back is ignored, so that button is the only way
 * out.
 */
package com.lanbezo.apps.clevervolumefree;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.RelativeLayout;

public class TutorialActivity extends ActionBarActivity
{	
	/**
	 * 1-based page number; the selected progress point is always actualView-1.
	 */
	int actualView = 1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tutorial);
		((ProgressPointView)findViewById(R.id.points)).setNumPoints(5);
		((ProgressPointView)findViewById(R.id.points)).setSelectedPoint(0);

	    // Pages are added in reverse order, and later children of a RelativeLayout draw on top, so
	    // tutorial1 is visible first. The show order is tut1, tut2, tut3, tut5, tutgetstarted.
	    LayoutInflater inflater = TutorialActivity.this.getLayoutInflater();
	    ((RelativeLayout) findViewById(R.id.tutorialcontent)).addView(inflater.inflate(R.layout.tutorialgetstarted, null));
	    ((RelativeLayout) findViewById(R.id.tutorialcontent)).addView(inflater.inflate(R.layout.tutorial5, null));
	    ((RelativeLayout) findViewById(R.id.tutorialcontent)).addView(inflater.inflate(R.layout.tutorial3, null));
	    ((RelativeLayout) findViewById(R.id.tutorialcontent)).addView(inflater.inflate(R.layout.tutorial2, null));
	    ((RelativeLayout) findViewById(R.id.tutorialcontent)).addView(inflater.inflate(R.layout.tutorial1, null));
	    
		// These pages are inflated with no parent, so their root layout attributes are dropped.
		// Only tut3 is then given explicit match-parent params.
		findViewById(R.id.tutorialcontent).findViewById(R.id.tut3).setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		
		findViewById(R.id.next).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Each branch below handles one step, from 2 to 5. A tap past 5 matches none of
				// them and does nothing.
				actualView++;
				if (actualView == 2)
				{
					((ProgressPointView)findViewById(R.id.points)).setSelectedPoint(1);
					// The incoming page starts one container width to the right and slides to its
					// place. Meanwhile the outgoing page slides one width to the left, both over
					// 250 ms.
					TranslateAnimation anim = new TranslateAnimation(findViewById(R.id.tutorialcontent).getWidth(), 0, 0,0);
					anim.setDuration(250);
					findViewById(R.id.tutorialcontent).findViewById(R.id.tut2).startAnimation(anim);
					TranslateAnimation anim2 = new TranslateAnimation(0, -findViewById(R.id.tutorialcontent).getWidth(), 0,0);
					anim2.setDuration(250);
					findViewById(R.id.tutorialcontent).findViewById(R.id.tut1).startAnimation(anim2);
					// A TranslateAnimation does not move the view itself, so the old page would
					// snap back on top when it ends. It is hidden after the same 250 ms instead.
					new Handler().postDelayed(new Runnable(){
					    @Override
						public void run() {
							findViewById(R.id.tutorialcontent).findViewById(R.id.tut1).setVisibility(View.INVISIBLE);
					    }
					}, 250);
				}
				else if (actualView == 3)
				{
					((ProgressPointView)findViewById(R.id.points)).setSelectedPoint(2);
					TranslateAnimation anim = new TranslateAnimation(findViewById(R.id.tutorialcontent).getWidth(), 0, 0,0);
					anim.setDuration(250);
					findViewById(R.id.tutorialcontent).findViewById(R.id.tut3).startAnimation(anim);
					TranslateAnimation anim2 = new TranslateAnimation(0, -findViewById(R.id.tutorialcontent).getWidth(), 0,0);
					anim2.setDuration(250);
					findViewById(R.id.tutorialcontent).findViewById(R.id.tut2).startAnimation(anim2);
					new Handler().postDelayed(new Runnable(){
					    @Override
						public void run() {
							findViewById(R.id.tutorialcontent).findViewById(R.id.tut2).setVisibility(View.INVISIBLE);
					    }
					}, 250);
				}
				else if (actualView == 4)
				{
					((ProgressPointView)findViewById(R.id.points)).setSelectedPoint(3);
					TranslateAnimation anim = new TranslateAnimation(findViewById(R.id.tutorialcontent).getWidth(), 0, 0,0);
					anim.setDuration(250);
					findViewById(R.id.tutorialcontent).findViewById(R.id.tut5).startAnimation(anim);
					TranslateAnimation anim2 = new TranslateAnimation(0, -findViewById(R.id.tutorialcontent).getWidth(), 0,0);
					anim2.setDuration(250);
					findViewById(R.id.tutorialcontent).findViewById(R.id.tut3).startAnimation(anim2);
					new Handler().postDelayed(new Runnable(){
					    @Override
						public void run() {
							findViewById(R.id.tutorialcontent).findViewById(R.id.tut3).setVisibility(View.INVISIBLE);
					    }
					}, 250);
				}
				else if (actualView == 5)
				{
					((ProgressPointView)findViewById(R.id.points)).setSelectedPoint(4);
					TranslateAnimation anim = new TranslateAnimation(findViewById(R.id.tutorialcontent).getWidth(), 0, 0,0);
					anim.setDuration(250);
					findViewById(R.id.tutorialcontent).findViewById(R.id.tutgetstarted).startAnimation(anim);
					TranslateAnimation anim2 = new TranslateAnimation(0, -findViewById(R.id.tutorialcontent).getWidth(), 0,0);
					anim2.setDuration(250);
					findViewById(R.id.tutorialcontent).findViewById(R.id.tut5).startAnimation(anim2);
					new Handler().postDelayed(new Runnable(){
					    @Override
						public void run() 
					    {
							// This step runs after the last slide ends. It relabels the button and
							// swaps in a listener that ends the tutorial, so the step counter
							// plays no further part.
							findViewById(R.id.tutorialcontent).findViewById(R.id.tut5).setVisibility(View.INVISIBLE);
							
							((Button)findViewById(R.id.next)).setText(getString(R.string.getstarted));
							
							findViewById(R.id.next).setOnClickListener(new View.OnClickListener() {
								
								@Override public void onClick(View v)
								{
									// Sets the shared MainActivity.firstTime flag before closing.
									MainActivity.firstTime = true;
									finish();
								}
							});
					    }
					}, 250);
				}
				
			}
		});
	}
	
	/**
	 * Back does nothing here, so the tutorial can only be left through the final button.
	 */
	@Override
	public void onBackPressed() {}
	
}
