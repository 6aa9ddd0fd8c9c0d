/*
 * A TextView that, after every draw, passes its current text and the number of characters that fit
 * to a registered callback. The reader replaces the text from that callback, which triggers the
 * next draw, so the cycle paginates a chapter.
 */
package com.melmemex.book.activity.bookread;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 文本小说阅读显示
 */
public class MyTextView extends TextView {

	public MyTextView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public MyTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyTextView(Context context) {
		super(context);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
	}

	public void resize() {
		CharSequence oldvalue = getText();
		int charNum = getCharNum();
		if (mResizeCallback!=null) mResizeCallback.resize(charNum, oldvalue);
	}


	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// This fires on every draw, including ordinary redraws, so the callback must ignore draws
		// it did not cause.
		resize();
	}

	private ResizeCallback mResizeCallback = null;

	public void setResizeCallback(ResizeCallback callback) {
		mResizeCallback = callback;
	}

	public abstract static class ResizeCallback {
		public abstract void resize(int charNum, CharSequence oldvalue);
	}

	public int getCharNum() {
		return getLayout().getLineEnd(getLineNum());
	}

	public int getLineNum() {
		// The last full line sits at the inner height minus one line height, and its end offset is
		// the fitted count. It needs a layout to exist.
		return getLayout().getLineForVertical(getHeight() - getPaddingTop()
				- getPaddingBottom() - getLineHeight());
	}

}
