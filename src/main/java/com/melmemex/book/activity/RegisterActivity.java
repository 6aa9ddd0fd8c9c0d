/*
 * Signs a user in with a phone number and an SMS verification code. The number field colors the
 * code button and hides the keyboard once it holds a valid 11-digit number. Tapping the button
 * requests a code, and on status 0 a background thread counts down from 60 through the static
 * msgHandler, which keeps the button disabled until the count reaches 0. The login button checks
 * the agreement toggle, the number and the code, then RequestToken posts them, stores the returned
 * user and token in MyApp and its preferences, and closes the screen. onDestroy clears msgHandler
 * so a running countdown stops.
 */
package com.melmemex.book.activity;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.PostRequest;
import com.melmemex.book.BaseSlidActivity;
import com.melmemex.book.MyApp;
import com.melmemex.book.R;
import com.melmemex.book.activity.fragment.MineFragment;
import com.melmemex.book.base.Config;
import com.melmemex.book.entity.UserBO;
import com.melmemex.book.net.HttpClientManager;
import com.melmemex.book.net.ReqUrl;
import com.melmemex.book.ui.MyToast;
import com.melmemex.book.utils.CommUtil;
import com.melmemex.book.utils.JsonMananger;

/**
 * 登录
 */
public class RegisterActivity extends BaseSlidActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The pan mode is set before super.onCreate and setContentView, so when the keyboard opens
        // the window pans to keep the focused field visible instead of resizing the layout.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        initView();

        // The Handler is built here on the main thread and so handles its messages there, which
        // lets the countdown thread update bt_code. Each message with what 1 writes its arg1 as
        // the button text. At arg1 0 the button becomes clickable again and its label is reset, so
        // a countdown from 60 shows 60, 59, ... 0 and then the label.
        msgHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1) {
                    bt_code.setText(msg.arg1 + "");
                    if (msg.arg1 == 0) {
                        bt_code.setClickable(true);
                        bt_code.setText("获取验证码");
                    }
                }
            }
        };
    }

    /**
     * These inputs are read by the text watchers, the click handlers and RequestToken; bt_code
     * both triggers the SMS request and displays the countdown.
     */
    private EditText et_mobile, et_code;
    private Button bt_code;

    /**
     * Agreement state, flipped by each tap on the lla row. It starts false on every new screen,
     * and the login click refuses to proceed while it is false.
     */
    private boolean isAgree = false;

    private void initView() {

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RegisterActivity.this.finish();
            }
        });
        ((TextView)  findViewById(R.id.top_title)).setText("首次登录送大量金币");

        // iv shows the agreement state; its image is swapped between the on and off icons together
        // with isAgree.
        iv = findViewById(R.id.iv);

        TextView tvYs = findViewById(R.id.txYs);
        tvYs.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        tvYs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RegisterActivity.this, MyWebActivity.class);
                // Both links open the same web activity and differ only in the page path appended
                // to ReqUrl.BASE_H5.
                intent.putExtra("url", ReqUrl.BASE_H5 + "h5/ys.html");
                startActivity(intent);
            }
        });
        TextView tvXy = findViewById(R.id.txXy);
        tvXy.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        tvXy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RegisterActivity.this, MyWebActivity.class);
                intent.putExtra("url", ReqUrl.BASE_H5 + "h5/xy.html");
                startActivity(intent);
            }
        });

        et_mobile = findViewById(R.id.et_mobile);
        et_code = findViewById(R.id.et_code);

        bt_code = findViewById(R.id.bt_code);

        et_mobile.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {

                // After every edit the button color reflects whether the number is valid: 11
                // characters that pass isMobile turn it to the title color and hide the keyboard,
                // and anything else grays it. Only the color changes here; clickability is
                // controlled by the click handler and the countdown.
                if (et_mobile.getText().length() == 11 && isMobile(et_mobile.getText().toString())) {
                    closeInput();
                    bt_code.setTextColor(getResources().getColor(R.color.app_title));
                } else {
                    bt_code.setTextColor(getResources().getColor(R.color.gray));
                }
            }
        });
        et_code.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

                // Reaching exactly 4 characters hides the keyboard, matching the minimum code
                // length the login click requires.
                if (et_code.getText().length() == 4) {
                    closeInput();
                }
            }
        });

        findViewById(R.id.lla).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The icon is chosen from the old value before it is flipped, so a tap while
                // unchecked shows ic_on and sets isAgree to true.
                if (isAgree) {
                    iv.setImageResource(R.mipmap.ic_off);
                } else {
                    iv.setImageResource(R.mipmap.ic_on);
                }
                isAgree = !isAgree;
            }
        });

        findViewById(R.id.btn_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in order: agreement, number length, number format, code length. The
                // first failure shows its toast and stops, so a 10-digit number stops at the
                // length check even when agreement is on.
                if (!isAgree) {
                    MyToast.makeText("必须同意《隐私政策》和《用户协议》", 1);
                    return;
                }
                String phone = et_mobile.getText().toString().trim();
                String code = et_code.getText().toString().trim();

                if (phone.length() != 11) {
                    MyToast.makeText("手机号码必须11位", 1);
                    return;
                }
                if (!isMobile(et_mobile.getText().toString())) {
                    MyToast.makeText("手机号码不正确", 1);
                    return;
                }
                if (code.length() < 4) {
                    MyToast.makeText("请输入验证码", 1);
                    return;
                }
                doLogin(phone, code);
            }
        });

        bt_code.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (et_mobile.getText().toString().trim().length() != 11) {
                    MyToast.makeText("手机号码必须11位", 1);
                    return;
                }
                if (!isMobile(et_mobile.getText().toString())) {
                    MyToast.makeText("手机号码不正确", 1);
                    return;
                }
                // The button is disabled before the request is sent so repeated taps cannot start
                // several requests. Every failure path in getIdentifyingCode re-enables it; on
                // success it stays disabled until the countdown reaches 0.
                closeInput();
                bt_code.setClickable(false);
                //向服务器请求获得验证码
                RegisterActivity.this.getIdentifyingCode(et_mobile.getText().toString().trim());
            }

        });
    }

    private ImageView iv;

    /**
     * Sends a GET to ReqUrl.getSmsCode for the number while the progress dialog is up. A null
     * response or a status field other than 0 counts as failure; only status 0 starts codeThread.
     */
    private void getIdentifyingCode(String phone) {

        mProgressDialog.show();
        OkGo.<String>get(ReqUrl.getSmsCode(phone)).execute(new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                mProgressDialog.dismiss();
                if (response == null) {
                    Config.debug("getIdentifyingCode OKOK response= null");
                    bt_code.setClickable(true);
                    MyToast.makeText("短信发送失败", 1);
                    return;
                }
                JSONObject json = JSON.parseObject(response.body());
                if (json.getInteger("status") != 0) {
                    bt_code.setClickable(true);
                    MyToast.makeText("短信发送失败", 1);
                    return;
                }
                Config.debug("getIdentifyingCode OKOK= " + response.body());
                codeThread();
            }

            @Override
            public void onError(Response<String> response) {
                super.onError(response);
                mProgressDialog.dismiss();
                bt_code.setClickable(true);
                MyToast.makeText("短信发送失败", 1);
                if (response != null) {
                    Config.debug("getIdentifyingCode Error= " + response.body());
                }
            }
        });
    }

    /**
     * Static so the countdown thread can reach it through the class rather than through the
     * activity. It is set in onCreate and cleared in onDestroy, and codeThread treats null as the
     * signal to stop.
     */
    public static Handler msgHandler;

    /**
     * Runs the countdown on a plain thread. It posts arg1 values from 60 down to 0, which is 61
     * messages one second apart, to msgHandler, and the handler does the UI work.
     */
    private void codeThread() {
        MyToast.makeText("短信已发送，请查收");
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (int i = 60; i >= 0; i--) {
                    // Read once per tick, since onDestroy may clear it at any moment.
                    Handler handler = msgHandler;
                    if (handler == null) {
                        break;
                    }
                    Message msg = handler.obtainMessage();
                    msg.what = 1;
                    msg.arg1 = i;
                    handler.sendMessage(msg);
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    @Override
    public void onDestroy() {
        // Clearing the static handler before super.onDestroy makes a running countdown thread
        // break at its next tick instead of posting to this screen.
        msgHandler = null;
        super.onDestroy();
    }

    /**
     * 验证手机格式
     */
    private boolean isMobile(String number) {
        if (TextUtils.isEmpty(number)) {
            return false;
        } else {
            // matches requires the whole string to fit: a 1, any digit, then nine more digits, 11
            // digits in all. For example, 13812345678 passes, while 23812345678 or a 12-digit
            // number fails.
            return number.matches("[1][0123456789]\\d{9}");
        }
    }

    private void doLogin(String phone, String code) {
        // Delegates straight to RequestToken, which rebuilds the phone and code from the text
        // fields.
        RequestToken();

    }

    /**
     * 请求token
     */
    private void RequestToken() {
        mProgressDialog.show();
        // The body carries the trimmed phone and code, MyApp.comeFrom and a fixed timeCount of 1,
        // and is posted as JSON to ReqUrl.RequestToken.
        JSONObject j = new JSONObject();
        j.put("phone", et_mobile.getText().toString().trim());
        j.put("code", et_code.getText().toString().trim());
        j.put("comefrom", MyApp.comeFrom);
        j.put("timeCount", 1);

        PostRequest<String> request = OkGo.<String>post(ReqUrl.RequestToken);
        request.upJson(j.toString()).execute(new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                mProgressDialog.dismiss();
                if (response == null) {
                    MyToast.makeText("登录失败，请确认您输入的用户名或密码是否正确", 1);
                    return;
                }
                JSONObject json = JSON.parseObject(response.body());
                // Any status other than 0 shows the server's message and leaves the screen open
                // for another try.
                if (json.getInteger("status") != 0) {
                    MyToast.makeText("登录失败，" + json.getString("message"), 1);
                    return;
                }
                // On success the result object becomes MyApp.user. An isNew of "1" sets
                // HomeActivity.isNew and any other value clears it; a set flag also suppresses the
                // success toast below.
                UserBO user = JsonMananger.jsonToBean(json.getString("result"), UserBO.class);
                MyApp.user = user;

                if (MyApp.user.isNew.equals("1")) {
                    HomeActivity.isNew = true;
                } else {
                    HomeActivity.isNew = false;
                }

                // The token and the raw result JSON are saved under account_user_token and
                // account_user_inf and committed before the follow-up calls run.
                MyApp.token = MyApp.user.token;
                MyApp.mSetEdit.putString("account_user_token", MyApp.token);
                MyApp.mSetEdit.putString("account_user_inf", json.getString("result"));
                MyApp.mSetEdit.commit();
                if (!HomeActivity.isNew) {
                    MyToast.makeText("登录成功");
                }
                // Once the session is stored, the follow-up calls run, this screen finishes and
                // MineFragment.instance is told about the login.
                CommUtil.getBankCards();

                HttpClientManager.initUserCount();
                RegisterActivity.this.finish();
                MineFragment.instance.showLoginOk();
            }

            @Override
            public void onError(Response<String> response) {
                super.onError(response);
                mProgressDialog.dismiss();
                // The error path also re-enables bt_code, so a new code can be requested after a
                // failed login.
                bt_code.setClickable(true);
                MyToast.makeText("登录失败", 1);
                if (response != null) {
                    Config.debug("getIdentifyingCode Error= " + response.body());
                }
            }
        });
    }

}
