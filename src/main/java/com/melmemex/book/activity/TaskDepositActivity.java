/*
 * Screen for requesting a VIP upgrade by bank transfer. onCreate calls initView, which shows the
 * current and next level from MyApp.sysCfg.vipLv, sets up rows that copy values to the clipboard,
 * and starts getBankList. The bank list response fills banks and selects the first account;
 * tapping the bank row opens pupBank to pick another. Submit validates the payer name and calls
 * taskDeposit, which posts the bank id, amount, name and target level. bankIndex stays -1 until a
 * non-empty list loads, and while it is -1 the four bank rows refetch instead of acting.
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
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.melmemex.book.BaseSlidActivity;
import com.melmemex.book.MyApp;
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

public class TaskDepositActivity extends BaseSlidActivity {
    /**
     * bankIndex is -1 until a bank is chosen: getBankList sets it to 0 for a non-empty list, and
     * the popup sets it to the tapped position. curLevel stays 0 when there is no logged-in user.
     */
    private int bankIndex = -1, curLevel = 0;
    private List<Bank> banks;
    private PopupWindow popupWindow;
    private TextView bankName, bankCode, userName, vName, vCount, cName, cCount;
    private LinearLayout llBank;
    private EditText etName;
    private double money;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the window pans to keep the focused field, such as etName,
        // visible above the keyboard instead of resizing.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_taskdeposit);
        initView();
    }

    private void initView() {
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView titleName = this.findViewById(R.id.top_title);
        titleName.setText("升级VIP");
        llBank = findViewById(R.id.llBank);
        bankName = findViewById(R.id.bankName);
        bankCode = findViewById(R.id.bankCode);
        userName = findViewById(R.id.userName);
        findViewById(R.id.llbankName).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no bank selected, banks may still be null, so banks.get(bankIndex) would
                // fail; the tap retries the fetch instead of copying.
                if (bankIndex < 0) {
                    getBankList();
                    return;
                }
                ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                cmb.setPrimaryClip(ClipData.newPlainText("Label", banks.get(bankIndex).bankName));
                MyToast.makeText("银行名称已复制");
            }
        });
        findViewById(R.id.llbankCode).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bankIndex < 0) {
                    getBankList();
                    return;
                }
                ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                cmb.setPrimaryClip(ClipData.newPlainText("Label", banks.get(bankIndex).bankCode));
                MyToast.makeText("卡号已复制");
            }
        });
        findViewById(R.id.lluserName).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bankIndex < 0) {
                    getBankList();
                    return;
                }
                ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                cmb.setPrimaryClip(ClipData.newPlainText("Label", banks.get(bankIndex).userName));
                MyToast.makeText("收款人名已复制");
            }
        });
        findViewById(R.id.llBank).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bankIndex < 0) {
                    getBankList();
                    return;
                }
                pupBank();
            }
        });
        cName = findViewById(R.id.cName);
        cCount = findViewById(R.id.cCount);
        vName = findViewById(R.id.vName);
        vCount = findViewById(R.id.vCount);
        if (MyApp.user != null) {
            curLevel = MyApp.user.viplevel;
        }
        // curLevel is used directly as an index into vipLv, so the user's level must be a valid
        // position in that list.
        cName.setText("当前：" + MyApp.sysCfg.vipLv.get(curLevel).name);
        cCount.setText(MyApp.sysCfg.vipLv.get(curLevel).count + "");
        // The target is the next level, clamped at the top. With three levels (0 to 2) and
        // curLevel 2, vlevel becomes 3, which is not below the size, so it falls back to 2.
        int vlevel = curLevel + 1;
        if (vlevel >= MyApp.sysCfg.vipLv.size()) {
            vlevel = curLevel;
        }
        vName.setText("升级：" + MyApp.sysCfg.vipLv.get(vlevel).name);
        vCount.setText(MyApp.sysCfg.vipLv.get(vlevel).count + "");
        // There are two display modes. With no user or a balance under 1, the full price is shown,
        // ll3 is hidden and ll2 copies the price. Otherwise cPrice is hidden and the balance is
        // deducted to show the amount still to transfer, which ll3 copies.
        if (MyApp.user == null || MyApp.user.availablemoney < 1) {
            ((TextView) findViewById(R.id.price)).setText(MyApp.sysCfg.vipLv.get(vlevel).price + "");
            findViewById(R.id.ll3).setVisibility(View.GONE);
            findViewById(R.id.ll2).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    cmb.setPrimaryClip(ClipData.newPlainText("Label", ((TextView) findViewById(R.id.price)).getText().toString()));
                    MyToast.makeText("金额已复制");
                }
            });
        } else {
            findViewById(R.id.cPrice).setVisibility(View.GONE);
            // The balance is truncated before subtracting. With a price of 100 and a balance of
            // 30.8, money is 30 and pri is 70; with a balance of 120, pri is -20 and is floored to
            // 0.
            int money = MyApp.user.availablemoney.intValue();
            int pri = MyApp.sysCfg.vipLv.get(vlevel).price - money;
            if (pri < 0) {
                pri = 0;
            }
            ((TextView) findViewById(R.id.tvPrice)).setText("升级VIP金额：");
            ((TextView) findViewById(R.id.price)).setText(MyApp.sysCfg.vipLv.get(vlevel).price + "");
            ((TextView) findViewById(R.id.tvtMon)).setText("帐号充值余额" + MyApp.user.availablemoney + "元" + "  " + "需转帐：");
            ((TextView) findViewById(R.id.tvMoney)).setText(pri + "");
            findViewById(R.id.ll3).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    cmb.setPrimaryClip(ClipData.newPlainText("Label", ((TextView) findViewById(R.id.tvMoney)).getText().toString()));
                    MyToast.makeText("金额已复制");
                }
            });
        }
        etName = findViewById(R.id.etName);
        findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The trimmed name is written back so the field shows exactly what will be sent.
                // Names shorter than 2 characters are rejected.
                String name = etName.getText().toString().trim();
                etName.setText(name);
                if (name.length() < 2) {
                    MyToast.makeText("请输改转帐户名", 1);
                    return;
                }
                // A non-empty banks list implies bankIndex is at least 0, because getBankList
                // selects index 0 whenever it stores a non-empty list. This makes
                // banks.get(bankIndex) in taskDeposit valid.
                if (banks == null || banks.size() < 1) {
                    MyToast.makeText("无可转帐银行", 1);
                    return;
                }
                taskDeposit(name);
            }
        });
        // Called last, after every TextView has been bound, because its callback writes to
        // bankName, bankCode and userName.
        getBankList();

    }

    /**
     * The level and amount are recomputed from MyApp rather than read back from the screen, using
     * the same clamping as initView, so the request matches what was displayed.
     */
    private void taskDeposit(String userName) {
        int vlevel = curLevel + 1;
        if (vlevel >= MyApp.sysCfg.vipLv.size()) {
            vlevel = curLevel;
        }
        int price = MyApp.sysCfg.vipLv.get(vlevel).price;
        // Same deduction as on screen: the truncated balance is subtracted and the result is
        // floored at 0. With no user the full price is sent, as shown.
        if (MyApp.user != null && MyApp.user.availablemoney >= 1) {
            int pri = MyApp.user.availablemoney.intValue();
            price = price - pri;
            if (price < 0) {
                price = 0;
            }
        }
        JSONObject jsonObject = new JSONObject();
        // The bank id is sent as a string, while amount and viplevel are sent as ints.
        jsonObject.put("bankid", banks.get(bankIndex).id + "");
        jsonObject.put("amount", price);
        jsonObject.put("userName", userName);
        jsonObject.put("viplevel", vlevel);
        Config.debug("addCount = " + JSON.toJSON(jsonObject).toString());
        // The dialog is shown before the request, and both onResponse and onError dismiss it.
        mProgressDialog.show();
        HttpClientManager.postTokenHttp(new HttpToken(ReqUrl.taskDeposit, JSON.toJSON(jsonObject).toString()) {
            @Override
            public void onResponse(String response) {
                mProgressDialog.dismiss();
                JSONObject jobj = JSON.parseObject(response);
                // A status of 0 means the request was accepted, and the screen closes. Any other
                // status shows the server message and leaves the form open so it can be
                // resubmitted.
                if (jobj.getInteger("status") != 0) {
                    MyToast.makeText("提交失败，" + jobj.getString("message"), 1);
                    return;
                }
                MyToast.makeText("提交成功，请等待审核后升级", 2);
                finish();
            }

            @Override
            public void onError(String message) {
                mProgressDialog.dismiss();
                MyToast.makeText(message, 1);
            }
        });
    }


    /**
     * 选择银行窗口
     */
    private void pupBank() {
        // Entries are built in banks order, so a list position maps directly to a banks index in
        // onItemClick.
        List<String> sList = new ArrayList<>();
        for (int i = 0; i < banks.size(); i++) {
            sList.add(banks.get(i).bankName + "  " + banks.get(i).bankCode + "   " + banks.get(i).userName);
        }
        DisplayMetrics dm = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);
        // The popup is sized to 90% of the display width and 60% of its height.
        double w = dm.widthPixels * 0.9;
        double h = dm.heightPixels * 0.6;
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout popView = (LinearLayout) inflater.inflate(R.layout.populist, null);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.list_item_string, sList);
        ListView listView = popView.findViewById(R.id.listView);
        listView.setAdapter(adapter);
        popupWindow = new PopupWindow(popView, (int) w, (int) h);
        // Focusable lets the popup take key and touch focus, so back and outside touches dismiss
        // it.
        popupWindow.setFocusable(true);
        ColorDrawable dw = new ColorDrawable(Color.argb(0, 255, 255, 255));
        // 设置弹出窗体的透明背景
        popupWindow.setBackgroundDrawable(dw);
        // 设置允许在外点击消失
        popupWindow.setOutsideTouchable(true);
        popupWindow.setTouchable(true);
        // 点击外部popupWindow消失
        popupWindow.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // 这里如果返回true的话，touch事件将被拦截
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    popupWindow.dismiss();
                    return true;
                }
                return false;
            }
        });
        // 显示PopupWindow
        popupWindow.showAsDropDown(llBank, 30, 0);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
            }
        });
        // With fewer than 6 banks, the list height wraps its rows instead of using the layout's
        // own size.
        if (banks.size() < 6) {
            listView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The chosen position becomes the shared selection used by the copy rows and by
                // taskDeposit.
                bankIndex = position;
                bankName.setText("开户银行：" + banks.get(bankIndex).bankName);
                bankCode.setText("收款帐号：" + banks.get(bankIndex).bankCode);
                userName.setText("收 款 人：" + banks.get(bankIndex).userName);
                popupWindow.dismiss();
            }
        });
        // Tapping the blank area of the popup layout also closes it.
        popView.findViewById(R.id.viewblank).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
    }

    /**
     * Fetches the receiving accounts. A successful response replaces banks and selects and
     * displays the first entry when there is one. A non-zero status returns without change, so
     * bankIndex keeps its value and a later bank-row tap fetches again.
     */
    private void getBankList() {
        OkGo.<String>get(ReqUrl.getBankList).execute(new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                JSONObject jsonObject = JSON.parseObject(response.body());
                if (jsonObject.getInteger("status") != 0) {
                    return;
                }
                banks = JsonMananger.jsonToList(jsonObject.getString("result"), Bank.class);
                if (banks.size() > 0) {
                    bankIndex = 0;
                    bankName.setText("开户银行：" + banks.get(bankIndex).bankName);
                    bankCode.setText("收款帐号：" + banks.get(bankIndex).bankCode);
                    userName.setText("收 款 人：" + banks.get(bankIndex).userName);
                }
            }

            @Override
            public void onError(Response<String> response) {
                // Only the library's default error handling runs; nothing is shown to the user and
                // the selection state is unchanged.
                super.onError(response);
            }
        });
    }

}
