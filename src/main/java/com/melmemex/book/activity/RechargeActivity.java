/*
 * Lets the user send a recharge request to one of the server's receiving bank accounts.
 * getBankList fetches the accounts and selects the first one. bankIndex is shared by all handlers:
 * it stays -1 until a list has loaded, and while it is -1 every tap on an account field, and every
 * submit, triggers another fetch instead of acting. Once an account is selected, tapping its name,
 * number or holder copies that value to the clipboard. Tapping the account row opens pupBank to
 * pick another. Submit checks the inputs and calls taskDeposit with the chosen account's id.
 */
package com.melmemex.book.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.melmemex.book.BaseSlidActivity;
import com.melmemex.book.R;
import com.melmemex.book.base.Config;
import com.melmemex.book.entity.Bank;
import com.melmemex.book.net.HttpClientManager;
import com.melmemex.book.net.HttpToken;
import com.melmemex.book.net.ReqUrl;
import com.melmemex.book.ui.MyToast;
import com.melmemex.book.utils.JsonMananger;

import java.util.ArrayList;
import java.util.List;

public class RechargeActivity extends BaseSlidActivity {

    private LinearLayout llBank;
    private TextView bankName;
    private TextView bankCode;
    private TextView userName;
    private PopupWindow popupWindow;
    /**
     * Null until the first successful getBankList and replaced as a whole on each later success;
     * only read when bankIndex is at least 0.
     */
    private List<Bank> banks;
    /**
     * Index into banks of the account shown and submitted; -1 means no account list has loaded
     * yet.
     */
    private int bankIndex = -1;
    private EditText etName;
    private EditText etMoney;
    private double money;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recharge);
        initView();
    }

    private void initView() {
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((TextView) findViewById(R.id.top_title)).setText("充值");

        llBank = findViewById(R.id.llBank);
        bankName = findViewById(R.id.bankName);
        bankCode = findViewById(R.id.bankCode);
        userName = findViewById(R.id.userName);

        // Each of the three copy handlers puts one field of the selected account on the clipboard
        // under the same "Label" tag.
        findViewById(R.id.llbankName).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bankIndex < 0) {
                    getBankList();
                } else {
                    ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData mClipData = ClipData.newPlainText("Label", banks.get(bankIndex).bankName);
                    cm.setPrimaryClip(mClipData);
                    MyToast.makeText("银行名称已复制");
                }
            }
        });

        findViewById(R.id.llbankCode).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bankIndex < 0) {
                    getBankList();
                } else {
                    ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData mClipData = ClipData.newPlainText("Label", banks.get(bankIndex).bankCode);
                    cm.setPrimaryClip(mClipData);
                    MyToast.makeText("卡号已复制");
                }
            }
        });

        findViewById(R.id.lluserName).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bankIndex < 0) {
                    getBankList();
                } else {
                    ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData mClipData = ClipData.newPlainText("Label", banks.get(bankIndex).userName);
                    cm.setPrimaryClip(mClipData);
                    MyToast.makeText("收款人名已复制");
                }
            }
        });

        // Opening the picker needs a loaded list; otherwise the tap only retries the fetch.
        findViewById(R.id.llBank).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bankIndex < 0) {
                    getBankList();
                } else {
                    pupBank();
                }
            }
        });

        etName = findViewById(R.id.etName);
        etMoney = findViewById(R.id.etMoney);

        findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The trimmed name is written back so the field shows exactly what was validated
                // and sent.
                String name = etName.getText().toString().trim();
                etName.setText(name);
                // The name needs at least 2 characters after trimming.
                if (name.length() < 2) {
                    MyToast.makeText("请输改转帐户名", Toast.LENGTH_LONG);
                    return;
                }

                String money = etMoney.getText().toString().trim();

                // Only whole numbers pass. Parsing normalises the text, so "007" becomes "7" and
                // is written back. "10.5" and an empty field throw and are rejected.
                try {
                    money = "" + Integer.parseInt(money);
                    etMoney.setText(money);
                } catch (NumberFormatException e) {
                    MyToast.makeText("请输正确的充值金额", Toast.LENGTH_LONG);
                    return;
                }

                if (money.length() < 1) {
                    MyToast.makeText("请输充值金额", Toast.LENGTH_LONG);
                    return;
                }
                // no bank selected yet (list not loaded): reload it instead of submitting
                if (bankIndex < 0) {
                    getBankList();
                    return;
                }
                taskDeposit(name, money);
            }
        });

        getBankList();
    }

    /**
     * Builds the JSON body from the selected account and the validated inputs, then posts it
     * through the token-authenticated client. A status of 0 closes the screen; any other status or
     * a network error shows a message and keeps the form open for another try.
     */
    private void taskDeposit(String name, String money) {
        JSONObject obj = new JSONObject();
        // The account id is sent as a string, taken from the account at bankIndex at the moment of
        // submit.
        obj.put("bankid", "" + banks.get(bankIndex).id);
        obj.put("amount", money);
        obj.put("userName", name);
        obj.put("viplevel", "");

        Config.debug("addCount = " + JSON.toJSON(obj).toString());
        mProgressDialog.show();
        HttpClientManager.postTokenHttp(new HttpToken(ReqUrl.taskDeposit, JSON.toJSON(obj).toString()) {
            @Override
            public void onError(String err) {
                mProgressDialog.dismiss();
                MyToast.makeText(err, Toast.LENGTH_LONG);
            }

            @Override
            public void onResponse(String value) {
                mProgressDialog.dismiss();
                JSONObject json = JSON.parseObject(value);
                if (json.getInteger("status") != 0) {
                    MyToast.makeText("提交失败，" + json.getString("message"), Toast.LENGTH_LONG);
                } else {
                    MyToast.makeText("提交成功，请等待审核后升级", 2);
                    finish();
                }
            }
        });
    }

    //选择银行
    private void pupBank() {

        // Rows are built in the same order as banks, so a list position can be used directly as
        // bankIndex in the click handler.
        List<String> list = new ArrayList<>();
        for (int i = 0; i < banks.size(); i++) {
            list.add(banks.get(i).bankName + "  " + banks.get(i).bankCode + "   " + banks.get(i).userName);
        }

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // The popup is sized from the screen: on a 1080x1920 display it is 972 wide and 1152 high.
        double width = dm.widthPixels * 0.9;
        double height = dm.heightPixels * 0.6;
        LayoutInflater mLayoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        LinearLayout view = (LinearLayout) mLayoutInflater.inflate(R.layout.populist, null);

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.list_item_string, list);
        ListView listView = view.findViewById(R.id.listView);
        listView.setAdapter(adapter);

        // 实例化popupWindow
        popupWindow = new PopupWindow(view, (int) width, (int) height);
        //点击外部popueWindow消失
        popupWindow.setFocusable(true);
        // Fully transparent background, so only the inflated layout is visible.
        ColorDrawable dw = new ColorDrawable(Color.argb(0, 255, 255, 255));
        popupWindow.setBackgroundDrawable(dw);

        popupWindow.setOutsideTouchable(true);
        popupWindow.setTouchable(true);
        // Touches outside the popup close it and are consumed; all other touches return false and
        // reach the popup's own views.
        popupWindow.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    popupWindow.dismiss();
                    return true;
                }
                return false;
            }
        });
        // Drops down under the account row, shifted 30 pixels to the right.
        popupWindow.showAsDropDown(llBank, 30, 0);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
            }
        });

        // With fewer than 6 accounts the list shrinks to fit its rows instead of keeping the
        // height set in the layout file.
        if (banks.size() < 6) {
            listView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
        }

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Selecting a row changes which account the copy handlers and submit use, and
                // updates the three labels to match.
                bankIndex = position;
                bankName.setText("开户银行：" + banks.get(bankIndex).bankName);
                bankCode.setText("收款帐号：" + banks.get(bankIndex).bankCode);
                userName.setText("收 款 人：" + banks.get(bankIndex).userName);
                popupWindow.dismiss();
            }
        });

        //关闭
        view.findViewById(R.id.viewblank).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupWindow.dismiss();
            }
        });
    }

    /**
     * Plain GET through OkGo without the token client or a progress dialog; it runs at startup and
     * again on any tap made while no account is selected.
     */
    private void getBankList() {
        OkGo.<String>get(ReqUrl.getBankList).execute(new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                JSONObject json = JSON.parseObject(response.body());
                // A non-zero status leaves banks and bankIndex unchanged.
                if (json.getInteger("status") != 0) {
                    return;
                }
                banks = JsonMananger.jsonToList(json.getString("result"), Bank.class);
                // A non-empty list always resets the selection to the first account, replacing any
                // earlier pick from the popup. An empty list leaves bankIndex as it was, so on
                // first load the screen keeps refetching on taps.
                if (banks.size() > 0) {
                    bankIndex = 0;
                    bankName.setText("开户银行：" + banks.get(bankIndex).bankName);
                    bankCode.setText("收款帐号：" + banks.get(bankIndex).bankCode);
                    userName.setText("收 款 人：" + banks.get(bankIndex).userName);
                }
            }

            @Override
            public void onError(Response<String> response) {
                super.onError(response);

            }
        });
    }
}
