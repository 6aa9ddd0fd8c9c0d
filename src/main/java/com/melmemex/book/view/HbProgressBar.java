/*
 * Draws a translucent grey disc and a progress arc that starts at the top, with no bitmap. Both
 * paints are built once at construction and reused on every draw. A settable radius defines the
 * progress value that fills the ring, and setProgress triggers a redraw from any thread through
 * postInvalidate.
 */
package com.melmemex.book.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.melmemex.R;

public class HbProgressBar extends View
{

	private float strokeWidth;
	private int ringColor;
	private Paint ringPaint;
	private int radius;
	private Paint mPaint;
	private Rect src, rect;
	private Context context;
	private Bitmap mBitmap;

	public HbProgressBar(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.context = context;
		initAttrs(context, attrs);
		initVariable();
	}

	private void initAttrs(Context context, AttributeSet attrs)
	{
		TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CircleProgressbar, 0, 0);
		// Default progress value for a full ring: progress 150 sweeps 150 / 300 × 360 = 180
		// degrees.
		this.radius = 300;
		strokeWidth = typedArray.getDimension(R.styleable.CircleProgressbar_cpb_strokeWidth, 10f);
		ringColor = typedArray.getColor(R.styleable.CircleProgressbar_cpb_ringColor, 0xffff0000);
		typedArray.recycle();
	}

	/**
	 * Does not redraw; the new value takes effect at the next onDraw, for example after
	 * setProgress.
	 */
	public void setRadius(int radius)
	{
		this.radius = radius;
	}

	private void initVariable()
	{
		ringPaint = new Paint();
		ringPaint.setAntiAlias(true);
		ringPaint.setDither(true);
		ringPaint.setColor(ringColor);
		ringPaint.setStyle(Paint.Style.STROKE);
		ringPaint.setStrokeCap(Paint.Cap.ROUND);
		ringPaint.setStrokeWidth(strokeWidth);
		mPaint = new Paint();
		int alpha = 88;
		int red = 66;
		int green = 66;
		int blue = 66;
		int mColor = Color.argb(alpha, red, green, blue);
		mPaint.setColor(mColor);
		mPaint.setStrokeWidth(3.0F);
		mPaint.setAntiAlias(true);
		mPaint.setStyle(Paint.Style.FILL);
	}

	private int currentProgress = 0;
	private int alpha = 25;

	@Override
	protected void onDraw(Canvas canvas)
	{
		// Centred and sized from width alone, so the disc fits only when height is at least width.
		canvas.drawCircle(this.getWidth() / 2, this.getWidth() / 2, this.getWidth() / 2, mPaint);
		RectF oval = new RectF(strokeWidth, strokeWidth, getWidth() - strokeWidth, getHeight() - strokeWidth);
		// The oval is inset by strokeWidth to keep the stroke inside the view; a progress above
		// radius sweeps past a full turn.
		canvas.drawArc(oval, -90f, (float) currentProgress / (float) radius * 360, false, ringPaint);
	}

	public void setProgress(int currentProgress)
	{
		this.currentProgress = currentProgress;
		postInvalidate();
	}

}
