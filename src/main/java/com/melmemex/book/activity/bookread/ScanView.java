/*
 * The three views are reused: after a completed turn, the page that left the screen moves to the
 * far side and the adapter refills it. dispatchTouchEvent records every down point and feeds the
 * velocity tracker even when a child consumes the event; onInterceptTouchEvent then claims
 * horizontal drags, and onTouchEvent fixes the turn direction once, at the first move past the
 * touch slop.
 */
package com.melmemex.book.activity.bookread;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * 翻页控件. Holds three pages made by ScanViewAdapter side by side (previous, current, next) and
 * slides them with translationX. A horizontal drag or fling turns forward (finger to the left) or
 * back (to the right) when canNext/canPre returns 1; the adapter is told as soon as the finger
 * lifts, and the pages then settle with a short animation. A tap goes to the OnclickCallback.
 */
public class ScanView extends FrameLayout {

	/** Called on a tap; returns true when the reader's menu is hidden afterwards. */
	public interface OnclickCallback {
		boolean onClick();
	}

	private ScanViewAdapter adapter;
	private OnclickCallback onclickCallback;
	private View prePage, curPage, nextPage;
	private boolean menuHid = true;
	/** The adapter has no chapter before the first setAdpIndex, so no page turns until then. */
	private boolean chapterShown;
	private int pageColor;
	/**
	 * These are platform thresholds scaled for the screen density. touchSlop is how far a finger
	 * may move and still count as a tap; minFling is the slowest speed, in pixels per second, that
	 * counts as a fling.
	 */
	private final int touchSlop, minFling;
	private VelocityTracker velocityTracker;
	private ValueAnimator animator;
	private float downX, downY, offset;
	private boolean moved;
	/** -1 while a forward turn is being dragged, 1 for a backward one, 0 otherwise. */
	private int turnDir;

	public ScanView(Context context, AttributeSet attrs) {
		super(context, attrs);
		ViewConfiguration config = ViewConfiguration.get(context);
		touchSlop = config.getScaledTouchSlop();
		minFling = config.getScaledMinimumFlingVelocity();
	}

	public void setAdapter(ScanViewAdapter adapter) {
		this.adapter = adapter;
		removeAllViews();
		prePage = adapter.getView();
		nextPage = adapter.getView();
		curPage = adapter.getView();
		// The current page is added last, so it lies on top until the view has a width.
		for (View page : new View[] { prePage, nextPage, curPage }) {
			page.setBackgroundColor(pageColor);
			addView(page, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}
		layoutPages(0);
	}

	public void setOnclickCallback(OnclickCallback onclickCallback) {
		this.onclickCallback = onclickCallback;
	}

	/** Shows page 0 of chapter chapterIndex, whose text is ready. */
	public void setAdpIndex(int chapterIndex) {
		// Ending a running settle animation first stops it from moving pages the adapter has just
		// refilled.
		if (animator != null) animator.end();
		adapter.setCurIndex(chapterIndex, prePage, curPage, nextPage);
		chapterShown = true;
		layoutPages(0);
	}

	/** While the menu is shown (false), a tap only closes it and drags turn no page. */
	public void setMenuHid(boolean menuHid) {
		this.menuHid = menuHid;
	}

	public void setPageColor(String color) {
		pageColor = Color.parseColor(color);
		if (curPage == null) return;
		prePage.setBackgroundColor(pageColor);
		curPage.setBackgroundColor(pageColor);
		nextPage.setBackgroundColor(pageColor);
	}

	public void releaseVideo() {
		if (adapter != null) adapter.releaseVideo(curPage);
	}

	/**
	 * Offset 0 puts the current page in place. With width 1080 and offset -300, the pages sit at
	 * -1380, -300 and 780.
	 */
	private void layoutPages(float offset) {
		this.offset = offset;
		if (curPage == null) return;
		prePage.setTranslationX(offset - getWidth());
		curPage.setTranslationX(offset);
		nextPage.setTranslationX(offset + getWidth());
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Before the first layout the width is 0 and all three pages overlap; reapplying the
		// offset places the neighbours once the width is known.
		layoutPages(offset);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			// A new touch ends any settle at once, jumping the pages to offset 0, so a drag starts
			// from a resting page.
			if (animator != null) animator.end();
			downX = ev.getX();
			downY = ev.getY();
			moved = false;
			turnDir = 0;
			if (velocityTracker == null) velocityTracker = VelocityTracker.obtain();
			velocityTracker.clear();
		}
		if (velocityTracker != null) velocityTracker.addMovement(ev);
		return super.dispatchTouchEvent(ev);
	}

	/** Takes a horizontal drag away from the page's own buttons. */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		float dx = Math.abs(ev.getX() - downX);
		// Only moves past the slop that are more horizontal than vertical are taken; taps and
		// vertical scrolls stay with the children.
		return ev.getActionMasked() == MotionEvent.ACTION_MOVE && dx > touchSlop && dx > Math.abs(ev.getY() - downY);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (adapter == null) return false;
		float dx = ev.getX() - downX, dy = ev.getY() - downY;
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			if (!moved && (Math.abs(dx) > touchSlop || Math.abs(dy) > touchSlop)) {
				moved = true;
				if (menuHid && chapterShown && Math.abs(dx) > Math.abs(dy)) {
					int dir = dx < 0 ? -1 : 1;
					// The direction is fixed once per gesture. A forward drag asks canNext about
					// nextPage and a backward one asks canPre about prePage; any answer but 1
					// leaves turnDir at 0, so later moves do nothing.
					turnDir = (dir < 0 ? adapter.canNext(nextPage) : adapter.canPre(prePage)) == 1 ? dir : 0;
				}
			}
			if (turnDir != 0) {
				// The offset is clamped to the turn's side: a forward turn runs from 0 to -width
				// and a backward one from 0 to width, so the page cannot be pulled the wrong way
				// or past its neighbour.
				layoutPages(turnDir < 0 ? Math.max(-getWidth(), Math.min(0, dx)) : Math.min(getWidth(), Math.max(0, dx)));
			}
			break;
		case MotionEvent.ACTION_UP:
			if (!moved) {
				if (onclickCallback != null) menuHid = onclickCallback.onClick();
			} else if (turnDir != 0) {
				velocityTracker.computeCurrentVelocity(1000);
				// Speed in the direction of the turn.
				float v = velocityTracker.getXVelocity() * turnDir;
				// The page turns when the fling in the turn's direction passes minFling, or when
				// no opposing fling passes it and the page has moved over a third of the width.
				// With width 900, offset -350 and little speed turns (350 > 300), while a fast
				// reverse fling takes the turn back.
				settle(v > minFling || (v > -minFling && Math.abs(offset) > getWidth() / 3f));
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			if (turnDir != 0) settle(false);
			break;
		}
		return true;
	}

	/**
	 * Completes or takes back the dragged turn. A completed turn rotates the three pages and hands
	 * them to the adapter, which fills the page that becomes the new neighbour.
	 */
	private void settle(boolean turn) {
		if (turn) {
			View oldPre = prePage, oldCur = curPage, oldNext = nextPage;
			if (turnDir < 0) {
				prePage = oldCur;
				curPage = oldNext;
				nextPage = oldPre;
				// The new current page is the old next one, so shifting the offset by one width
				// keeps every view where it was on screen; the animation then runs the offset to
				// 0.
				layoutPages(offset + getWidth());
				adapter.addNextContent(oldCur, oldNext, oldPre);
			} else {
				prePage = oldNext;
				curPage = oldPre;
				nextPage = oldCur;
				layoutPages(offset - getWidth());
				adapter.addPreContent(oldNext, oldPre, oldCur);
			}
		}
		turnDir = 0;
		animator = ValueAnimator.ofFloat(offset, 0);
		animator.setDuration(200);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				layoutPages((Float) animation.getAnimatedValue());
			}
		});
		animator.start();
	}
}
