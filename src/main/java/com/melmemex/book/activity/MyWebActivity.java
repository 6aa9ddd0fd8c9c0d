/*
 * The url extra goes straight to loadUrl, and each title the page reports replaces the title bar
 * text, so the bar follows navigation inside the view. JavaScript is enabled for the pages shown.
 * The back button finishes the screen rather than going back in the page history.
 */
package com.melmemex.book.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.melmemex.book.BaseSlidActivity;
import com.melmemex.book.R;

/**
 * Shows the page given in the "url" extra, with the page's title in the title bar. Needs no login
 * and no HomeActivity, so it also opens from the agreement dialog on first start.
 */
public class MyWebActivity extends BaseSlidActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_myweb);
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        final TextView top_title = (TextView) findViewById(R.id.top_title);
        WebView webView = findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        // Links open in this view rather than in a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                // Runs again for each page loaded, so the bar holds the most recently reported
                // title.
                top_title.setText(title);
            }
        });
        webView.loadUrl(getIntent().getStringExtra("url"));
    }
}
