package com.lanbezo.apps.clevervolumefree;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class ProgressPointView extends View{

	public int selectedPoint = 0;
	int numPoints = 6;
	int width = 0;
	int height = 0;
	
	Paint selectedPaint;
	Paint notSelectedPaint;
	
	public ProgressPointView(Context context) {
		super(context);
		init();
	}
	
	public ProgressPointView(Context context, AttributeSet attrs) {
		super(context,attrs);
		init();
	}
	
	@Override
	public void onDraw(Canvas canvas) 
	{
		float middle = width/2;
		// Centers the dots, each height across with a gap of height between them, on the view's
		// middle. Example: height 50 and 5 points give width and span 450 and xstart 25, so
		// centers fall at 25, 125 … 425.
		float xstart = middle - ((numPoints*2-1)*height)/2 + height/2;
		
		for (int n=0;n<numPoints;n++)
		{
			// A selectedPoint outside 0..numPoints-1 leaves every dot in the unselected color.
			canvas.drawCircle(xstart+n*2*height, height/2, height/2, (selectedPoint==n ? selectedPaint : notSelectedPaint));
		}
		
		
	}
	
	private void init()
	{
		selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		selectedPaint.setColor(getResources().getColor(R.color.bar));
		notSelectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		notSelectedPaint.setColor(getResources().getColor(R.color.background_bar));
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
	{
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Width holds numPoints dots with a gap between each: 2*numPoints-1 heights.
        setMeasuredDimension(MeasureSpec.getSize(heightMeasureSpec)*(numPoints*2-1), MeasureSpec.getSize(heightMeasureSpec));
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) 
	{
		width = w;
		height = h;
	}
	
	public void setNumPoints(int n)
	{
		numPoints = n;
		requestLayout();
		invalidate();
	}
	
	public void setSelectedPoint(int p)
	{
		selectedPoint = p;
		invalidate();
	}
	
}
