/*
 * Draws a translucent grey disc, a progress arc that starts at the top and runs clockwise, and a
 * fixed bitmap inside. The ring's stroke width and colour come from the CircleProgressbar
 * attributes. setProgress stores the value and calls postInvalidate, which may be called from any
 * thread.
 */
package com.melmemex.book.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.melmemex.R;

public class CircleProgressBar extends View
{
	private float strokeWidth;
	private int ringColor;
	private Paint ringPaint;
	private int radius;
	private int currentProgress = 0;
	private int alpha = 25;
	private Context context;
	private Bitmap mBitmap;
	private Rect src, rect;

	public CircleProgressBar(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.context = context;
		initAttrs(context, attrs);
		initVariable();
	}

	private void initAttrs(Context context, AttributeSet attrs)
	{
		TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CircleProgressbar, 0, 0);
		// Fixed at 200, the progress value that fills the whole ring: progress 50 gives 50 / 200 ×
		// 360 = 90 degrees.
		this.radius = 200;
		strokeWidth = typedArray.getDimension(R.styleable.CircleProgressbar_cpb_strokeWidth, 10f);
		ringColor = typedArray.getColor(R.styleable.CircleProgressbar_cpb_ringColor, 0xffff0000);
		typedArray.recycle();
		mBitmap = BitmapFactory.decodeResource(context.getResources(), com.melmemex.book.R.mipmap.scanbox05);
		int w = mBitmap.getWidth();
		int h = mBitmap.getHeight();
		// Source rectangle covering the whole bitmap, scaled into rect when drawn.
		src = new Rect(0, 0, w, h);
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
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		Paint circlePaint = new Paint();
		circlePaint.setColor(Color.argb(88, 66, 66, 66));
		circlePaint.setStrokeWidth(3.0F);
		circlePaint.setAntiAlias(true);
		circlePaint.setStyle(Paint.Style.FILL);
		// Width is used for both centre coordinates and the radius, so the disc fills the view
		// only when height is at least width.
		canvas.drawCircle(this.getWidth() / 2, this.getWidth() / 2, this.getWidth() / 2, circlePaint);
		// Inset by strokeWidth so the stroke is not clipped at the view edges.
		RectF oval = new RectF(strokeWidth, strokeWidth, getWidth() - strokeWidth, getHeight() - strokeWidth);
		canvas.drawArc(oval, -90f, (float) currentProgress / (float) radius * 360, false, ringPaint);
		int x = this.getWidth() / 2;
		if (rect == null)
		{
			// Computed once from the first draw's width and kept afterwards. Width 340 gives x =
			// 170 and rect (85, 100, 255, 240).
			rect = new Rect(x / 2, x * 20 / 34, x * 3 / 2, x * 48 / 34);
		}
		canvas.drawBitmap(mBitmap, src, rect, null);
	}

	public void setProgress(int currentProgress)
	{
		this.currentProgress = currentProgress;
		postInvalidate();
	}
}
