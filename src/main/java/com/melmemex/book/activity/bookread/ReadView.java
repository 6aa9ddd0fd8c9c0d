/*
 * A TextView that, after each layout, cuts its text down to the characters that fit its height,
 * using the same last-full-line rule as MyTextView.
 */
package com.melmemex.book.activity.bookread;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

//textView自适应显示文字
public class ReadView extends TextView {

	public ReadView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public ReadView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ReadView(Context context) {
		super(context);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		resize();
	}

	public void resize() {
		CharSequence oldvalue = getText();
		int charNum = getCharNum();
		if (charNum < oldvalue.length()) {
			// The overflow is discarded, not kept. Text that already fits is left untouched, so no
			// further layout is forced.
			setText(oldvalue.subSequence(0, charNum));
		}
	}

	public int getCharNum() {
		return getLayout().getLineEnd(getLineNum());
	}

	public int getLineNum() {
		return getLayout().getLineForVertical(getHeight() - getPaddingTop()
				- getPaddingBottom() - getLineHeight());
	}

}
