/*
 * All zoom state lives in mMatrix. fitImage resets it to the fitted transform, and zoomBy and the
 * drag handler then post-multiply onto it. keepInView runs after each change and hands the matrix
 * to the ImageView. Every touch event goes to both detectors. The fit is recomputed whenever the
 * bitmap or the view size changes, so any zoom is dropped at those points.
 */
package com.melmemex.book.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;
import android.widget.RelativeLayout;

/**
 * Shows a bitmap fitted to the view. A pinch or a double tap zooms it (up to four times the fitted
 * size), a drag moves it while zoomed, and a single tap is delivered as a click.
 */
public class ZoomImageView extends ImageView {
	/**
	 * A multiple of mFitScale, not an absolute scale.
	 */
	private static final float MAX_ZOOM = 4f;
	private Matrix mMatrix = new Matrix();
	/**
	 * Scratch array for reading the matrix, reused so no array is allocated on every touch.
	 */
	private float[] mValues = new float[9];
	/** Scale at which the bitmap fits the view; zooming never goes below it. */
	private float mFitScale = 1f;
	private ScaleGestureDetector mScaleDetector;
	private GestureDetector mGestureDetector;

	public ZoomImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// MATRIX makes the view draw with whatever matrix setImageMatrix sets.
		setScaleType(ScaleType.MATRIX);
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// The factor is relative to the previous scale event, so successive calls
				// compound.
				zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				// Waiting for confirmation keeps the first tap of a double tap from also counting
				// as a click.
				return performClick();
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				if (isZoomed()) {
					fitImage();
				} else {
					// Example: fitted at 0.5, a double tap targets 1.0, within the 0.5 × 4 = 2.0
					// limit, centred on the tapped point.
					zoomBy(2f, e.getX(), e.getY());
				}
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// At the fitted size the image already fits the view, so there is nothing to move.
				if (!isZoomed()) return false;
				// The distances run from the new point back to the old one, so they are negated to
				// follow the finger.
				mMatrix.postTranslate(-distanceX, -distanceY);
				keepInView();
				return true;
			}
		});
	}

	/**
	 * Shows bm fitted to the view; a null bm shows nothing. titleBar and position are not needed
	 * here: the caller toggles its title bar from the click listener.
	 */
	public void setImageBitmap(Bitmap bm, RelativeLayout titleBar, int position) {
		super.setImageBitmap(bm);
		fitImage();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fitImage();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mScaleDetector.onTouchEvent(event);
		mGestureDetector.onTouchEvent(event);
		// While zoomed, the drag belongs to the image and not to a paging parent.
		if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(isZoomed());
		// Returning true claims the whole gesture, so later move and up events also reach the
		// detectors.
		return true;
	}

	private float getScale() {
		mMatrix.getValues(mValues);
		// Every scale applied is uniform, so the x scale stands for both axes.
		return mValues[Matrix.MSCALE_X];
	}

	/** Allows for rounding after zooming back to the fitted size. */
	private boolean isZoomed() {
		// Example: fitted at 0.5, the image counts as zoomed only above 0.505.
		return getScale() > mFitScale * 1.01f;
	}

	private void fitImage() {
		mMatrix.reset();
		// Without a drawable or a laid-out size, the matrix stays at identity with a fit scale of
		// 1. onSizeChanged fits again once the view has a size.
		mFitScale = 1f;
		if (getDrawable() != null && getWidth() > 0 && getHeight() > 0) {
			int dw = getDrawable().getIntrinsicWidth(), dh = getDrawable().getIntrinsicHeight();
			// Example: a 1000 by 500 bitmap in a 500 by 500 view takes min(0.5, 1.0) = 0.5 and
			// becomes 500 by 250. The translate then moves it down (500 - 250) / 2 = 125 px to
			// centre it.
			mFitScale = Math.min((float) getWidth() / dw, (float) getHeight() / dh);
			mMatrix.postScale(mFitScale, mFitScale);
			mMatrix.postTranslate((getWidth() - dw * mFitScale) / 2, (getHeight() - dh * mFitScale) / 2);
		}
		setImageMatrix(mMatrix);
	}

	private void zoomBy(float factor, float focusX, float focusY) {
		if (getDrawable() == null) return;
		float scale = getScale();
		// Clamped between the fitted and the maximum scale. With a fit of 0.5, a scale of 1.8
		// pinched by 1.5 would reach 2.7 and is held at 2.0, so the matrix is scaled by 2.0 / 1.8.
		float target = Math.max(mFitScale, Math.min(scale * factor, mFitScale * MAX_ZOOM));
		// Scaling about the focus keeps the point under the fingers still on screen.
		mMatrix.postScale(target / scale, target / scale, focusX, focusY);
		keepInView();
	}

	/** Centres the image on an axis where it is smaller than the view, else closes any gap. */
	private void keepInView() {
		// Maps the bitmap's bounds through the matrix to find where it currently sits in the view.
		RectF r = new RectF(0, 0, getDrawable().getIntrinsicWidth(), getDrawable().getIntrinsicHeight());
		mMatrix.mapRect(r);
		// Example for dx in a 500 px wide view with a 1000 px wide image: at left 20 the gap on
		// the left gives dx -20. At left -600, right is 400, so dx is 100 to close the gap on the
		// right.
		float dx = r.width() <= getWidth() ? (getWidth() - r.width()) / 2 - r.left
				: r.left > 0 ? -r.left : r.right < getWidth() ? getWidth() - r.right : 0;
		float dy = r.height() <= getHeight() ? (getHeight() - r.height()) / 2 - r.top
				: r.top > 0 ? -r.top : r.bottom < getHeight() ? getHeight() - r.bottom : 0;
		mMatrix.postTranslate(dx, dy);
		setImageMatrix(mMatrix);
	}
}
