/*
 * setViewPager builds one TextView tab per page and registers this view as a page listener. From
 * then on the pager's callbacks update mPosition and mOffset, which dispatchDraw turns into the
 * underline's left edge, while selectTab recolours the titles. onPageScrollStateChanged records
 * the state that onPageSelected checks to tell a jump from a drag. setViewPager must be called
 * once the pager has its adapter, and called again whenever the page count changes.
 */
package com.melmemex.book.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.melmemex.book.R;

/**
 * Tab strip for a ViewPager: one equal-width tab per page titled from the adapter's getPageTitle,
 * the selected tab in its own text colour, and an underline that follows the scrolling. It listens
 * to the pager itself and passes every pager event on to the listener set with
 * setOnPageChangeListener.
 */
public class SimpleViewpagerIndicator extends LinearLayout implements ViewPager.OnPageChangeListener {
	private ViewPager mViewPager;
	private ViewPager.OnPageChangeListener mListener;
	private Paint mPaint = new Paint();
	/**
	 * Page the underline starts from. Together with mOffset it forms a fractional page index.
	 */
	private int mPosition;
	/**
	 * Fraction from 0 to 1 of the way to the next page.
	 */
	private float mOffset;
	/**
	 * 2 dp converted to pixels once, here.
	 */
	private int mLineHeight;
	/**
	 * Last scroll state reported by the pager.
	 */
	private int mScrollState = ViewPager.SCROLL_STATE_IDLE;

	public SimpleViewpagerIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setWillNotDraw(false);
		mPaint.setColor(getResources().getColor(R.color.text_value_color));
		mLineHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());
	}

	public void setViewPager(ViewPager viewPager) {
		mViewPager = viewPager;
		// Removing the listener first stops a repeated call with the same pager from registering
		// this view twice.
		viewPager.removeOnPageChangeListener(this);
		viewPager.addOnPageChangeListener(this);
		// Old tabs are dropped so the strip always matches the adapter's current page count.
		removeAllViews();
		PagerAdapter adapter = viewPager.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Each click listener keeps its own copy of the page index.
			final int index = i;
			TextView tab = new TextView(getContext());
			tab.setText(adapter.getPageTitle(i));
			tab.setGravity(Gravity.CENTER);
			tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
			tab.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					mViewPager.setCurrentItem(index);
				}
			});
			// Width 0 with weight 1 gives every tab an equal share of the strip.
			addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
		}
		// Places the underline on the pager's current page, with no scroll fraction.
		mPosition = viewPager.getCurrentItem();
		mOffset = 0;
		selectTab(mPosition);
	}

	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		mListener = listener;
	}

	private void selectTab(int position) {
		for (int i = 0; i < getChildCount(); i++) {
			((TextView) getChildAt(i)).setTextColor(getResources().getColor(
					i == position ? R.color.text_value_color : R.color.text_gray_color));
		}
		// Redraws so the underline reflects the new position.
		invalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		// With no tabs there is no underline to draw, and the width division below would divide by
		// zero.
		if (getChildCount() == 0) return;
		float tabWidth = (float) getWidth() / getChildCount();
		// Example: a strip 900 px wide with 3 tabs gives tabs 300 px wide. At page 1, scrolled 40
		// % toward page 2, the underline starts at (1 + 0.4) × 300 = 420.
		float left = (mPosition + mOffset) * tabWidth;
		// Drawn after the children so it sits over the tab text, along the bottom mLineHeight
		// pixels.
		canvas.drawRect(left, getHeight() - mLineHeight, left + tabWidth, getHeight(), mPaint);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// The pager reports the left page of the pair it sits between, so position plus offset
		// always grows from left to right.
		mPosition = position;
		mOffset = positionOffset;
		invalidate();
		if (mListener != null) mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
	}

	@Override
	public void onPageSelected(int position) {
		// A jump without scrolling moves the underline here; while scrolling, onPageScrolled does.
		if (mScrollState == ViewPager.SCROLL_STATE_IDLE) {
			mPosition = position;
			mOffset = 0;
		}
		// Title colours switch as soon as a page is selected, even mid-scroll, while the underline
		// keeps following the drag.
		selectTab(position);
		if (mListener != null) mListener.onPageSelected(position);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		// Stored before forwarding, so onPageSelected sees the current state.
		mScrollState = state;
		if (mListener != null) mListener.onPageScrollStateChanged(state);
	}
}
