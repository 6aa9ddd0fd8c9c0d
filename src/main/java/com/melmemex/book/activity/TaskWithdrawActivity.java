/*
 * Shows the user's available balance and the first stored bank account, and lets the user request
 * a withdrawal of 50, 100 or a typed whole amount. Each button checks the amount against a balance
 * snapshot taken in initView, then hands off to taskWithdraw. taskWithdraw requires a phone of at
 * least five characters and posts the bank id and amount through the token client. On status 0 it
 * replaces the global user, persists its JSON, refreshes the user count and closes. onResume
 * applies the same five-character rule to show or hide the phone prompt row, so it updates after
 * returning from the phone screen.
 */
package com.melmemex.book.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.melmemex.book.BaseSlidActivity;
import com.melmemex.book.MyApp;
import com.melmemex.book.R;
import com.melmemex.book.base.Config;
import com.melmemex.book.entity.Bank;
import com.melmemex.book.entity.UserBO;
import com.melmemex.book.net.HttpClientManager;
import com.melmemex.book.net.HttpToken;
import com.melmemex.book.net.ReqUrl;
import com.melmemex.book.ui.MyToast;
import com.melmemex.book.utils.JsonMananger;

import java.util.List;

public class TaskWithdrawActivity extends BaseSlidActivity {

    private TextView tvCard, tx1, tx2;
    private LinearLayout llPhone;
    private EditText et_code;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Pan mode moves the window to keep the focused view visible when the keyboard opens,
        // instead of resizing the layout.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_taskwithdraw);
        initView();
    }

    private void initView() {
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView toptitle = findViewById(R.id.top_title);
        toptitle.setText("余额提现");
        tx1 = findViewById(R.id.tx1);
        tx2 = findViewById(R.id.tx2);
        et_code = findViewById(R.id.et_code);
        findViewById(R.id.tx1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The check uses the money snapshot, not a fresh balance: 49.5 shows the toast,
                // while 50.0 sends a request.
                if (money < 50.0) {
                    MyToast.makeText("当前可提现金额"+money+"元。小于50元，去做任务吧", Toast.LENGTH_LONG);
                } else {
                    taskWithdraw(50);
                }
            }
        });
        findViewById(R.id.tx2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (money < 100.0) {
                    MyToast.makeText("当前可提现金额"+money+"元。小于100元，去做任务吧", Toast.LENGTH_LONG);
                } else {
                    taskWithdraw(100);
                }
            }
        });
        findViewById(R.id.tx3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeInput();
                String amount = et_code.getText().toString().trim();
                // An empty or all-space entry stops here, so nothing below runs on blank input.
                if(amount.length()<1){
                    MyToast.makeText("请输入提现金额", Toast.LENGTH_LONG);
                    return;
                }

                // Only whole amounts are used; for example, "75" becomes 75.
                int count = Integer.parseInt(amount);
                // The 50 minimum is checked before the balance, so 30 is rejected even when the
                // balance would cover it.
                if(count <50){
                    MyToast.makeText("提现金额不得少于50元", Toast.LENGTH_LONG);
                    return;
                }
                // The int amount is compared with the double balance: with 80.5 available, 80
                // passes and 81 shows the toast.
                if (money < count) {
                    MyToast.makeText("当前可提现金额"+money+"元。小于"+count + "元，去做任务吧", Toast.LENGTH_LONG);
                } else {
                    taskWithdraw(count);
                }
            }
        });

        // Read once when the screen is built; later changes to MyApp.user are not reflected until
        // the activity is recreated.
        money = MyApp.user.availablemoney;
        TextView availablemoney = findViewById(R.id.availablemoney);
        availablemoney.setText(money + "");
        tvCard = findViewById(R.id.tvCard);
        // Accounts come from settings as a JSON list under "account_banks", falling back to an
        // empty list.
        banks = JsonMananger.jsonToList(MyApp.mSettings.getString("account_banks", "[]"), Bank.class);

        // bankIndex stays 0 throughout this class, so the label always shows the first stored
        // account.
        Bank bank = banks.get(bankIndex);
        String card = bank.userName + " " + bank.bankCode + " " + bank.bankName;
        tvCard.setText(card);
        llPhone = findViewById(R.id.llPhone);
        llPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The row only acts when the phone is shorter than five characters; otherwise a
                // tap does nothing.
                if (MyApp.user.phone.length() < 5) {
                    Intent intent = new Intent(HomeActivity.instance, ModifyPhoneActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.activity_left_in, R.anim.activity_left_out);
                }
            }
        });
        findViewById(R.id.llCard).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(HomeActivity.instance, MineBankActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.activity_left_in, R.anim.activity_left_out);
            }
        });

    }

    /**
     * Balance snapshot that the click handlers compare against; taskWithdraw's parameter of the
     * same name hides it inside that method.
     */
    private double money;

    private List<Bank> banks;
    private int bankIndex = 0;

    /**
     * Here money is the requested amount from a button or the text field, not the balance field.
     */
    private void taskWithdraw(int money) {
        // With no usable phone the method opens the phone screen and returns without sending, so
        // the user must tap again afterwards.
        if (MyApp.user.phone.length() < 5) {
            Intent intent = new Intent(HomeActivity.instance, ModifyPhoneActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.activity_left_in, R.anim.activity_left_out);
            return;
        }
        JSONObject jsonObject = new JSONObject();
        // The first stored account's id is sent as a string, and the amount as a number.
        jsonObject.put("bankid", banks.get(0).id + "");
        jsonObject.put("count", money);
        Config.debug("addCount = " + JSON.toJSON(jsonObject).toString());
        // The dialog shown here is dismissed first in both onError and onResponse, so it closes
        // whatever the outcome.
        mProgressDialog.show();
        HttpClientManager.postTokenHttp(new HttpToken(ReqUrl.taskWithdraw, JSON.toJSON(jsonObject).toString()) {
            @Override
            public void onError(String msg) {
                mProgressDialog.dismiss();
                MyToast.makeText(msg, Toast.LENGTH_LONG);
            }

            @Override
            public void onResponse(String s) {
                mProgressDialog.dismiss();
                JSONObject object = JSON.parseObject(s);
                // Status 0 is the only success; any other value shows the server message and keeps
                // the screen open.
                if(object.getInteger("status")!=0){
                    MyToast.makeText("提现失败，"+object.getString("message"), Toast.LENGTH_LONG);
                    return;
                }
                MyToast.makeText("提现成功，请等待审核后入帐", 2);
                // The result holds the updated user; it is parsed into the global user and also
                // stored raw under "account_user_inf", and commit writes it synchronously before
                // the screen finishes.
                MyApp.user = JsonMananger.jsonToBean(object.getString("result"), UserBO.class);
                Config.debug("token = " + MyApp.user.token);
                MyApp.mSetEdit.putString("account_user_inf", object.getString("result"));
                MyApp.mSetEdit.commit();
                HttpClientManager.initUserCount();
                finish();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-evaluated on every resume, so the row hides once a phone of five or more characters
        // has been set elsewhere.
        if (MyApp.user.phone.length() >= 5) {
            llPhone.setVisibility(View.GONE);
        } else {
            llPhone.setVisibility(View.VISIBLE);
        }
    }
}
