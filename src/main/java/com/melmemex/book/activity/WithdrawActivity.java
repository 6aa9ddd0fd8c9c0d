/*
 * Shows the coin balance and the first stored bank account, with four fixed withdrawal buttons and
 * a link to the count log screen. Each button compares the balance snapshot taken in initView with
 * its own threshold and then calls withdraw with a fixed count. withdraw requires a phone of at
 * least five characters and posts the bank id and count through the token client. On status 0 it
 * replaces and persists the global user, refreshes the user count and closes. onResume shows or
 * hides the phone prompt row by the same phone-length rule.
 */
package com.melmemex.book.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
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

public class WithdrawActivity extends BaseSlidActivity {

    private TextView tvCard, tx1, tx2, tx3, tx4;
    private LinearLayout llPhone;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Pan mode keeps the focused view visible by moving the window instead of resizing it when
        // the keyboard opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_withdraw);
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
        toptitle.setText("金币提现");
        findViewById(R.id.txLog).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // HomeActivity.instance is used as the Intent context rather than this activity.
                Intent intent = new Intent(HomeActivity.instance, CountLogActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.activity_left_in, R.anim.activity_left_out);
            }
        });
        tx1 = findViewById(R.id.tx1);
        tx2 = findViewById(R.id.tx2);
        tx3 = findViewById(R.id.tx3);
        tx4 = findViewById(R.id.tx4);
        findViewById(R.id.tx1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The threshold compared here (10) differs from the count sent (100000); the other
                // buttons pair 15 with 150000, 30 with 300000 and 50 with 500000.
                if (money < 10.0) {
                    MyToast.makeText("当前可提现金额"+money+"元。小于10元，去做任务吧", Toast.LENGTH_LONG);
                } else {
                    withdraw(100000);
                }
            }
        });
        findViewById(R.id.tx2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (money < 15.0) {
                    MyToast.makeText("当前可提现金额"+money+"元。小于15元，去做任务吧", Toast.LENGTH_LONG);
                } else {
                    withdraw(150000);
                }
            }
        });
        findViewById(R.id.tx3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (money < 30.0) {
                    MyToast.makeText("当前可提现金额"+money+"元。小于30元，去做任务吧", Toast.LENGTH_LONG);
                } else {
                    withdraw(300000);
                }
            }
        });
        findViewById(R.id.tx4).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (money < 50.0) {
                    MyToast.makeText("当前可提现金额"+money+"元。小于50元，去做任务吧", Toast.LENGTH_LONG);
                } else {
                    withdraw(500000);
                }
            }
        });
        // Taken once when the screen is built; the buttons keep comparing against this value until
        // the activity is recreated.
        money = MyApp.user.getMoney();
        TextView availablemoney = findViewById(R.id.availablemoney);
        availablemoney.setText(money + "");
        tvCard = findViewById(R.id.tvCard);
        // Accounts are read from settings as a JSON list under "account_banks", with an empty list
        // as the default.
        banks = JsonMananger.jsonToList(MyApp.mSettings.getString("account_banks", "[]"), Bank.class);

        // bankIndex is never changed from 0 here, so the label always shows the first account.
        Bank bank = banks.get(bankIndex);
        String card = bank.userName + " " + bank.bankCode + " " + bank.bankName;
        tvCard.setText(card);
        llPhone = findViewById(R.id.llPhone);
        llPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap does nothing once the phone has five or more characters.
                if (MyApp.user.phone.length() < 5) {
                    Intent intent = new Intent(HomeActivity.instance, ModifyPhoneActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.activity_left_in, R.anim.activity_left_out);
                }
            }
        });

    }

    /**
     * Balance snapshot used by the button checks; withdraw's parameter of the same name hides it
     * inside that method.
     */
    private double money;

    private List<Bank> banks;
    private int bankIndex = 0;

    /**
     * money here is the fixed count chosen by the button, not the balance.
     */
    private void withdraw(int money) {
        // Without a usable phone the method opens the phone screen and returns without sending
        // anything.
        if (MyApp.user.phone.length() < 5) {
            Intent intent = new Intent(HomeActivity.instance, ModifyPhoneActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.activity_left_in, R.anim.activity_left_out);
            return;
        }
        JSONObject jsonObject = new JSONObject();
        // The first account's id is sent as a string under the key "remarks", with the count as a
        // number.
        jsonObject.put("remarks", banks.get(0).id + "");
        jsonObject.put("count", money);
        Config.debug("addCount = " + JSON.toJSON(jsonObject).toString());
        // Shown before posting and dismissed first in both callbacks.
        mProgressDialog.show();
        HttpClientManager.postTokenHttp(new HttpToken(ReqUrl.withdraw, JSON.toJSON(jsonObject).toString()) {
            @Override
            public void onError(String msg) {
                mProgressDialog.dismiss();
                MyToast.makeText(msg, Toast.LENGTH_LONG);
            }

            @Override
            public void onResponse(String s) {
                mProgressDialog.dismiss();
                JSONObject object = JSON.parseObject(s);
                // Any non-zero status shows the server message and the screen stays open.
                if(object.getInteger("status")!=0){
                    MyToast.makeText("提现失败，"+object.getString("message"), Toast.LENGTH_LONG);
                    return;
                }

                MyToast.makeText("提现成功，请等待审核后入帐", 2);
                // The result holds the updated user; it becomes the global user and is saved raw
                // under "account_user_inf", written synchronously by commit before finish.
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
        // Checked on every resume, so the row disappears after a phone of five or more characters
        // is set on another screen.
        if (MyApp.user.phone.length() >= 5) {
            llPhone.setVisibility(View.GONE);
        } else {
            llPhone.setVisibility(View.VISIBLE);
        }
    }
}
