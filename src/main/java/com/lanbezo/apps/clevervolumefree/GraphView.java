/*
 * Shows and edits the active profile's mapping from environment loudness on the x axis to media
 * volume on the y axis, as 4 or 7 points joined by lines over a grid with one row per volume step.
 * All profile data comes from MainActivity.profiles at MainActivity.actualProfile and is read
 * afresh on every draw, so changes made elsewhere show after invalidate. onSizeChanged precomputes
 * the evenly spaced x positions of both point layouts, getPoints picks the one matching the active
 * profile, and onTouchEvent, when editAble is set, moves the point nearest the touch to the volume
 * under the finger. setNumPoints converts a profile between the two layouts.
 */
package com.lanbezo.apps.clevervolumefree;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class GraphView extends View {

    Paint backgroundPaint;
    Paint graphPaint;
    Paint pointPaint;
    Paint linePaint;
    Paint volumeLinePaint;
    Paint textPaint;
    Paint greyPaint;
    /**
     * Touch edits are ignored until this is set to true.
     */
    boolean editAble = false;
    Canvas canvas;

    /**
     * Taken from the canvas in onDraw; onTouchEvent divides by them, so touches are only mapped
     * correctly after a first draw.
     */
    int width;
    int height;

    /**
     * X positions of the points for the 4- and 7-point layouts, filled in onSizeChanged.
     */
    int[] points4 = new int[4];
    int[] points7 = new int[7];

    public GraphView(Context context) {
        super(context);
        init();
    }

    public GraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public void setNumPoints(int numPoints){
        // Only converts between the 4- and 7-point layouts; the same size or any other count
        // leaves the profile unchanged.
        if (numPoints != MainActivity.profiles.get(MainActivity.actualProfile).volumes.length && (numPoints == 4 || numPoints == 7)) {
            // The old values are copied first because the profile's array is replaced on the next
            // line.
            int[] buffer = MainActivity.profiles.get(MainActivity.actualProfile).volumes.clone();
            MainActivity.profiles.get(MainActivity.actualProfile).volumes = new int[numPoints];
            // From 4 points, the originals go to the even slots and each odd slot gets the
            // truncated average of its neighbours: 1, 5, 10, 15 becomes 1, 3, 5, 7, 10, 12, 15.
            if (buffer.length == 4) {
                MainActivity.profiles.get(MainActivity.actualProfile).volumes[0] = buffer[0];
                MainActivity.profiles.get(MainActivity.actualProfile).volumes[1] = (buffer[0] + buffer[1]) / 2;
                MainActivity.profiles.get(MainActivity.actualProfile).volumes[2] = buffer[1];
                MainActivity.profiles.get(MainActivity.actualProfile).volumes[3] = (buffer[1] + buffer[2]) / 2;
                MainActivity.profiles.get(MainActivity.actualProfile).volumes[4] = buffer[2];
                MainActivity.profiles.get(MainActivity.actualProfile).volumes[5] = (buffer[2] + buffer[3]) / 2;
                MainActivity.profiles.get(MainActivity.actualProfile).volumes[6] = buffer[3];
            } else if (buffer.length == 7) {
                MainActivity.profiles.get(MainActivity.actualProfile).volumes[0] = buffer[0];
                MainActivity.profiles.get(MainActivity.actualProfile).volumes[1] = buffer[2];
                MainActivity.profiles.get(MainActivity.actualProfile).volumes[2] = buffer[4];
                MainActivity.profiles.get(MainActivity.actualProfile).volumes[3] = buffer[6];

            }
            MainActivity.profiles.get(MainActivity.actualProfile).numPoints = numPoints;
            invalidate();
        }


    }

    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        this.canvas = canvas;

        width = canvas.getWidth();
        height = canvas.getHeight();



        canvas.drawRect(0, 0, width, height, backgroundPaint);

        // Draws maxPossibleVolume + 1 grid lines from the top edge, one step of height /
        // (maxPossibleVolume + 1) apart.
        for (int i = 0; i < MainActivity.maxPossibleVolume+1 ; i++) {
            canvas.drawLine(0, ((height * i) / (MainActivity.maxPossibleVolume + 1)), width, ((height * i) / (MainActivity.maxPossibleVolume + 1)), linePaint);
        }

        for (int j = 0; j < MainActivity.profiles.get(MainActivity.actualProfile).volumes.length; j++) {
            // Volume v sits at height - v * height / (maxPossibleVolume + 1); with height 320 and
            // maximum 15, volume 8 lands at 320 - 160 = 160.
            canvas.drawCircle(getPoints()[j], height - (MainActivity.profiles.get(MainActivity.actualProfile).volumes[j]*height)/(MainActivity.maxPossibleVolume + 1), 15, pointPaint);
        }
        for (int j = 0; j < MainActivity.profiles.get(MainActivity.actualProfile).volumes.length-1; j++) {
            canvas.drawLine(getPoints()[j], (height - (MainActivity.profiles.get(MainActivity.actualProfile).volumes[j]*height)/(MainActivity.maxPossibleVolume + 1)), getPoints()[j + 1], (height - (MainActivity.profiles.get(MainActivity.actualProfile).volumes[j+1]*height)/(MainActivity.maxPossibleVolume + 1)), graphPaint);

        }

        // Darkens the range above the profile's maxVolume and, on the next line, below its
        // minVolume with semi-transparent black, leaving the allowed band clear.
        canvas.drawRect(0, 0, width, (((MainActivity.maxPossibleVolume + 1)- MainActivity.profiles.get(MainActivity.actualProfile).maxVolume) * height) / (MainActivity.maxPossibleVolume + 1), greyPaint);
        canvas.drawRect(0, height - ((MainActivity.profiles.get(MainActivity.actualProfile).minVolume) / (float)(MainActivity.maxPossibleVolume + 1)) * height, width, height, greyPaint);

        textPaint.setTextSize(0.6f*height / (MainActivity.maxPossibleVolume + 1));
        // The max label is right-aligned 10 pixels from the edge just above the top shade; the min
        // label sits just below the top edge of the lower shade.
        canvas.drawText("max: " + MainActivity.profiles.get(MainActivity.actualProfile).maxVolume, width -10 - textPaint.measureText("max: " + MainActivity.profiles.get(MainActivity.actualProfile).maxVolume), (((MainActivity.maxPossibleVolume + 1)- MainActivity.profiles.get(MainActivity.actualProfile).maxVolume) * height) / (MainActivity.maxPossibleVolume + 1) - textPaint.getTextSize()/5, textPaint);
        canvas.drawText("min: " + MainActivity.profiles.get(MainActivity.actualProfile).minVolume, width -10 - textPaint.measureText("min: " + MainActivity.profiles.get(MainActivity.actualProfile).minVolume), (((MainActivity.maxPossibleVolume + 1)- MainActivity.profiles.get(MainActivity.actualProfile).minVolume) * height) / (MainActivity.maxPossibleVolume + 1) + textPaint.getTextSize(), textPaint);

        // Vertical marker at the current environment amplitude as a fraction of the profile's
        // constant, so an amplitude equal to constant reaches the right edge.
        canvas.drawLine(width * (MainActivity.actualAmplitude / (MainActivity.profiles.get(MainActivity.actualProfile).constant)), 0, width * (MainActivity.actualAmplitude / (MainActivity.profiles.get(MainActivity.actualProfile).constant)), height , volumeLinePaint);



        // Gap between the axis captions and the view edges, a third of the text height.
        int offset = (int)(textPaint.getTextSize() / 3);

        canvas.drawText(super.getContext().getString(R.string.environmentvolume), width / 2 - textPaint.measureText(super.getContext().getString(R.string.environmentvolume)) / 2, canvas.getHeight() - offset, textPaint);
        canvas.save();
        // Rotating by -90 degrees about a point near the left edge turns the media volume caption
        // to read upward, centred vertically; restore undoes the rotation.
        canvas.rotate(-90, textPaint.getTextSize()/2+offset, canvas.getHeight() / 2);
        canvas.drawText(super.getContext().getString(R.string.mediavolume), textPaint.getTextSize()/2+offset - textPaint.measureText(super.getContext().getString(R.string.mediavolume)) / 2, canvas.getHeight()/2 + textPaint.getTextSize()/2, textPaint);
        canvas.restore();
    }

    private int[] getPoints (){
        // Any array length other than 4 uses the 7-point positions.
        return (MainActivity.profiles.get(MainActivity.actualProfile).volumes.length == points4.length ? points4 : points7);
    }

    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        // Point i sits at i * w / (n - 1), so the first and last points lie on the edges; for w
        // 600 the 4-point layout is 0, 200, 400, 600 and the 7-point one is every 100.
        for (int i = 0; i < points4.length; i++) {
            points4[i] = (i*w/(points4.length-1));
        }

        for (int i = 0; i < points7.length; i++) {
            points7[i] = (i*w/(points7.length-1));
        }
    }

    public boolean onTouchEvent(MotionEvent me) {

        super.onTouchEvent(me);
        if(editAble) {
            // Width is cut into sixths and each touch goes to the nearest of the 4 points: the
            // first sixth to point 0, sixths 2 and 3 to point 1, 4 and 5 to point 2, the last to
            // point 3, matching boundaries halfway between points at 0, w/3, 2w/3 and w.
            if (MainActivity.profiles.get(MainActivity.actualProfile).volumes.length == 4) {

                for (int i = 1; i < 7; i++) {
                    if(me.getX() < width*i/6)
                    {
                        if(i == 1)
                        {
                            // The finger's height becomes a volume by truncating
                            // (maxPossibleVolume + 1) * (height - y) / height; e.g. height 320,
                            // maximum 15 and y 100 give 16 * 220 / 320 = 11, which norm keeps
                            // within range.
                            MainActivity.profiles.get(MainActivity.actualProfile).volumes[0] = norm((int)(((MainActivity.maxPossibleVolume + 1)*(( height - me.getY())/ height))));
                            break;
                        }
                        else if(i == 2 || i == 3)
                        {
                            MainActivity.profiles.get(MainActivity.actualProfile).volumes[1] = norm((int)(((MainActivity.maxPossibleVolume + 1)*(( height - me.getY())/ height))));
                            break;
                        }
                        else if(i == 4 || i == 5)
                        {
                            MainActivity.profiles.get(MainActivity.actualProfile).volumes[2] = norm((int)(((MainActivity.maxPossibleVolume + 1)*(( height - me.getY())/ height))));
                            break;
                        }
                        else if(i == 6)
                        {
                            MainActivity.profiles.get(MainActivity.actualProfile).volumes[3] = norm((int)(((MainActivity.maxPossibleVolume + 1)*(( height - me.getY())/ height))));
                            break;
                        }

                    }

                }
            } else {

                // The 7-point case uses twelfths the same way: the first and last twelfth go to
                // the end points, every other pair to the point between them. A touch at x of
                // width or more matches no slice and changes nothing.
                for (int i = 1; i < 13; i++) {
                    if(me.getX() < width*i/12)
                    {
                        if(i == 1)
                        {
                            MainActivity.profiles.get(MainActivity.actualProfile).volumes[0] = norm((int)(((MainActivity.maxPossibleVolume + 1)*(( height - me.getY())/ height))));
                            break;
                        }
                        else if(i == 2 || i == 3)
                        {
                            MainActivity.profiles.get(MainActivity.actualProfile).volumes[1] = norm((int)(((MainActivity.maxPossibleVolume + 1)*(( height - me.getY())/ height))));
                            break;
                        }
                        else if(i == 4 || i == 5)
                        {
                            MainActivity.profiles.get(MainActivity.actualProfile).volumes[2] = norm((int)(((MainActivity.maxPossibleVolume + 1)*(( height - me.getY())/ height))));
                            break;
                        }
                        else if(i == 6 || i == 7)
                        {
                            MainActivity.profiles.get(MainActivity.actualProfile).volumes[3] = norm((int)(((MainActivity.maxPossibleVolume + 1)*(( height - me.getY())/ height))));
                            break;
                        }
                        else if(i == 8 || i == 9)
                        {
                            MainActivity.profiles.get(MainActivity.actualProfile).volumes[4] = norm((int)(((MainActivity.maxPossibleVolume + 1)*(( height - me.getY())/ height))));
                            break;
                        }
                        else if(i == 10 || i == 11)
                        {
                            MainActivity.profiles.get(MainActivity.actualProfile).volumes[5] = norm((int)(((MainActivity.maxPossibleVolume + 1)*(( height - me.getY())/ height))));
                            break;
                        }
                        else if(i == 12)
                        {
                            MainActivity.profiles.get(MainActivity.actualProfile).volumes[6] = norm((int)(((MainActivity.maxPossibleVolume + 1)*(( height - me.getY())/ height))));
                            break;
                        }

                    }

                }

            }
            invalidate();
        }

        // Returns true for every event, even when not editable, so the view keeps receiving the
        // moves of a drag and the dragged point follows the finger.
        return true;
    }



    /**
     * Clamps a volume into 1 to maxPossibleVolume, so a touch below the bottom row yields 1 and
     * one above the top yields the maximum.
     */
    private int norm(int volume) {
        if (volume < 1)
            volume = 1;
        return volume > MainActivity.maxPossibleVolume? MainActivity.maxPossibleVolume: volume;
    }

    private void init(){

        graphPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        graphPaint.setColor(getResources().getColor(R.color.bar));
        graphPaint.setStyle(Paint.Style.FILL);
        graphPaint.setStrokeWidth(5f);

        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setColor(getResources().getColor(R.color.background_bar));
        backgroundPaint.setStyle(Paint.Style.FILL);

        pointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        pointPaint.setStyle(Paint.Style.FILL);
        pointPaint.setColor(getResources().getColor(R.color.bar));

        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setStrokeWidth(5);
        linePaint.setStyle(Paint.Style.FILL);
        linePaint.setColor(getResources().getColor(R.color.background));

        volumeLinePaint= new Paint(Paint.ANTI_ALIAS_FLAG);
        volumeLinePaint.setStrokeWidth(3);
        volumeLinePaint.setStyle(Paint.Style.FILL);
        volumeLinePaint.setColor(Color.RED);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(Color.WHITE);

        greyPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        greyPaint.setStyle(Paint.Style.FILL);
        greyPaint.setColor(Color.BLACK);
        greyPaint.setAlpha(100);
    }
}
