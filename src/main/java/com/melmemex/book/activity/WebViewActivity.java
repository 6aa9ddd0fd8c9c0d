package com.melmemex.book.activity;

import com.melmemex.book.BaseSlidActivity;

/**
 * Declares no behaviour of its own beyond BaseSlidActivity.
 */
public class WebViewActivity extends BaseSlidActivity {
}
