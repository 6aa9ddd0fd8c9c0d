/*
 * A two-step account deletion screen. The first panel (ll1) moves on to ll2 only after the toggle
 * image has been switched on. Confirming closes MineSetActivity through its static instance and
 * overwrites the stored account data with empty values. It then calls MyApp's getAccount and
 * refreshes the user counts. An underlined link opens a web page in MyWebActivity.
 */
package com.melmemex.book.activity;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melmemex.book.BaseSlidActivity;
import com.melmemex.book.MyApp;
import com.melmemex.book.R;
import com.melmemex.book.net.HttpClientManager;
import com.melmemex.book.net.ReqUrl;

public class LogoffActivity extends BaseSlidActivity {
    private TextView tv_next;
    private LinearLayout ll1, ll2;
    private ImageView iv1;
    /**
     * Flipped by each tap on iv1. It also recolours tv_next, and tv_next does nothing while it is
     * false.
     */
    private boolean isSel = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_logoff);
        initView();
    }

    private void initView() {
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ll1 = findViewById(R.id.ll1);
        ll2 = findViewById(R.id.ll2);
        iv1 = findViewById(R.id.iv1);
        tv_next = findViewById(R.id.tv_next);
        iv1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isSel = !isSel;
                if (isSel) {
                    iv1.setImageResource(R.mipmap.ic_on);
                    tv_next.setBackgroundColor(getResources().getColor(R.color.app_title));
                } else {
                    iv1.setImageResource(R.mipmap.ic_off);
                    tv_next.setBackgroundColor(getResources().getColor(R.color.graybg));
                }
            }
        });
        findViewById(R.id.tvCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.tv_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The settings screen is closed through its static instance before the account
                // data is cleared.
                MineSetActivity.instance.finish();
                // The user JSON becomes an empty object, the bank list an empty array and
                // signed_date an empty string. commit writes synchronously before getAccount and
                // initUserCount are called.
                MyApp.mSetEdit.putString("account_user_inf", "{}");
                MyApp.mSetEdit.putString("account_banks", "[]");
                MyApp.mSetEdit.putString("signed_date", "");
                MyApp.mSetEdit.commit();
                MyApp.instance.getAccount();
                HttpClientManager.initUserCount();
                finish();
            }
        });
        tv_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toggle must be on before ll1 is hidden and the confirmation panel ll2 shown.
                if (!isSel) return;
                ll1.setVisibility(View.GONE);
                ll2.setVisibility(View.VISIBLE);
            }
        });
        TextView top_title = findViewById(R.id.top_title);
        top_title.setText("申请注销帐号");

        TextView link = findViewById(R.id.txYs);
//给TextView加下划线
        link.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        link.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LogoffActivity.this, MyWebActivity.class);
                // The page URL is built from ReqUrl.BASE_HTTP and passed to MyWebActivity under
                // the extra key "url".
                intent.putExtra("url", ReqUrl.BASE_HTTP + "h5/zx.html");
                startActivity(intent);
            }
        });

    }
}
