/*
 * Draws the current and the target media volume as two horizontal lines across the view, each
 * labelled with its value, reading the values from static fields of MainActivity on every draw. A
 * line's y position is the share of the volume range that lies above that volume, so the maximum
 * volume sits at the top edge and zero at the bottom. onSizeChanged scales the label text to the
 * view height, and init builds the paints that both constructors set up.
 */
package com.lanbezo.apps.clevervolumefree;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class BarView extends View {

    Paint backgroundPaint;
    Paint barPaint;
    Paint optimalVolumePaint;
    Paint actualVolumePaint;
    Paint optimalVolumeTextPaint;
    Paint actualVolumeTextPaint;
    /**
     * Frame period in milliseconds; GLBarView sleeps so that each of its frames takes at least
     * this long.
     */
    public static int barRefreshTime = 50;


    public BarView(Context context) {
        super(context);
        init();
    }

    public BarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Example: height 300, maxPossibleVolume 15 and actualVolume 5 give y = 300 * 10 / 15 =
        // 200.
        canvas.drawLine(0, (float)canvas.getHeight()*(MainActivity.maxPossibleVolume -MainActivity.actualVolume)/MainActivity.maxPossibleVolume , canvas.getWidth(), (float)canvas.getHeight()*(MainActivity.maxPossibleVolume -MainActivity.actualVolume)/MainActivity.maxPossibleVolume, actualVolumePaint);
        canvas.drawLine(0, canvas.getHeight()*(MainActivity.maxPossibleVolume -MainActivity.optimalVolume)/MainActivity.maxPossibleVolume , canvas.getWidth(), canvas.getHeight()*(MainActivity.maxPossibleVolume -MainActivity.optimalVolume)/MainActivity.maxPossibleVolume, optimalVolumePaint);
        // The label sits a fifth of one volume step above its line: with height 300 and maximum 15
        // that is 300 * 0.2 / 15 = 4 pixels.
        canvas.drawText(getContext().getString(R.string.actualvolumelong) + " " +MainActivity.actualVolume ,10,((float)canvas.getHeight()*(MainActivity.maxPossibleVolume -MainActivity.actualVolume)/MainActivity.maxPossibleVolume)-canvas.getHeight()*0.2f/MainActivity.maxPossibleVolume, actualVolumeTextPaint);
        canvas.drawText(getContext().getString(R.string.optimalvolumelong) +" "+(int)MainActivity.optimalVolume ,10,(canvas.getHeight()*(MainActivity.maxPossibleVolume -MainActivity.optimalVolume)/MainActivity.maxPossibleVolume)-canvas.getHeight()*0.2f/MainActivity.maxPossibleVolume, optimalVolumeTextPaint);
    }

    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        // Text height is 0.6 of one volume step, e.g. 300 * 0.6 / 15 = 12 pixels, so labels for
        // neighbouring volumes do not overlap.
        actualVolumeTextPaint.setTextSize(h*0.6f/MainActivity.maxPossibleVolume);
        optimalVolumeTextPaint.setTextSize(h*0.6f/MainActivity.maxPossibleVolume);
    }

    private void init(){
        barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        barPaint.setColor(getResources().getColor(R.color.bar));
        barPaint.setStyle(Paint.Style.FILL);

        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setColor(getResources().getColor(R.color.background_bar));
        backgroundPaint.setStyle(Paint.Style.FILL);

        optimalVolumePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        optimalVolumePaint.setColor(Color.RED);
        optimalVolumePaint.setStyle(Paint.Style.FILL);
        optimalVolumePaint.setStrokeWidth(5);

        actualVolumePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        actualVolumePaint.setColor(Color.BLUE);
        actualVolumePaint.setStyle(Paint.Style.FILL);
        actualVolumePaint.setStrokeWidth(5);

        optimalVolumeTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        optimalVolumeTextPaint.setColor(Color.RED);
        optimalVolumeTextPaint.setStyle(Paint.Style.FILL);
        actualVolumeTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        actualVolumeTextPaint.setColor(Color.BLUE);
        actualVolumeTextPaint.setStyle(Paint.Style.FILL);
    }
}
