/*
 * Inflates the login layout after setting the soft keyboard to pan mode, then runs initView, which
 * attaches nothing.
 */
package com.melmemex.book.activity;

import android.os.Bundle;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.melmemex.book.BaseActivity;
import com.melmemex.book.R;

public class LoginActivity extends BaseActivity {
    private EditText et_mobile, et_password;
    private ImageView iv_password;
    private boolean passType = true;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        initView();
    }

    private void initView() {
    }
}
