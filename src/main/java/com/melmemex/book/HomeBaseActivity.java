/*
 * Home screen base that, on its first resume, checks permissions and either prompts for login or
 * routes to the sign-in tab, or explains the missing permissions. It also builds the full-screen
 * group and login dialogs, and turns a JSON message list into coloured spannable strings.
 * Navigation goes through the static HomeActivity.instance, so that activity must already exist
 * when these paths run.
 */
package com.melmemex.book;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.melmemex.book.activity.HomeActivity;
import com.melmemex.book.base.Config;
import com.melmemex.book.entity.AppMessage;
import com.melmemex.book.ui.MyToast;
import com.melmemex.book.utils.CommUtil;
import com.melmemex.book.utils.JsonMananger;
import com.melmemex.book.utils.PermissionsUtil;

import io.reactivex.functions.Consumer;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class HomeBaseActivity extends BaseSlidActivity {

    public static boolean	isNew = false;
    /**
     * Makes the permission check run once per activity instance instead of on every resume.
     */
    private boolean         isNeedCheck = true;

    @Override
    protected void onResume() {
        super.onResume();
        Config.debug("HomeBaseActivity onResume() ");
        if (!isNeedCheck) {
            return;
        }
        isNeedCheck = false;
        PermissionsUtil.checkPermissions(mContext, new Consumer<Boolean>() {
            @Override
            public void accept(Boolean aBoolean) throws Exception {
                if (aBoolean) {
                    showLogin();
                } else {
                    showMissingPermissionDialog();
                }
            }
        });
    }

    private void showLogin() {
        // Records the start time in whole seconds since the epoch, narrowed to int.
        HomeActivity.instance.begTime = (int) (System.currentTimeMillis()/1000);
        if (MyApp.user == null) {
            showLoginDialog();
            return;
        } else {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
            String now = sdf.format(new Date());
            // Today is formatted as an eight-digit year-month-day string; if neither the user
            // record nor the locally saved signed_date matches it, the user is sent to the third
            // tab. A null signeddate would throw here.
            if (!MyApp.user.signeddate.equals(now) && !MyApp.mSettings.getString("signed_date", "").equals(now)) {
                HomeActivity.instance.setSelect3();
            }
        }
    }

    /**
     * Holds the code shown in the group dialog so both copy listeners use the same value.
     */
    private String rcode;

    public void showGroupDialog(final Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_group, null);
        final AlertDialog dlg = new AlertDialog.Builder(context, R.style.comment_dialog).create();
        dlg.show();
        Window window = dlg.getWindow();
        window.getDecorView().setPadding(0, 0, 0, 0);
        window.setGravity(Gravity.CENTER);
        window.setContentView(view);
        window.setWindowAnimations(R.style.DialogOutAndInStyle);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.MATCH_PARENT;

        window.setAttributes(lp);

        final View bt_close = view.findViewById(R.id.btClose);
        bt_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.dismiss();
            }
        });
        // Rotates through the comma-separated codes across calls. With three codes and a stored
        // index of 4, 4 % 3 = 1 picks the second code and stores 2, so the next call shows the
        // third. An empty rcode still splits into one element, so the modulo never divides by
        // zero.
        int codeid = MyApp.mSettings.getInt("visit_codeid", 0);
        String rcodes[] = MyApp.sysCfg.rcode.split(",");
        codeid = codeid % rcodes.length;
        MyApp.mSetEdit.putInt("visit_codeid", codeid + 1);
        // commit writes synchronously, so the next index is saved before the dialog is used.
        MyApp.mSetEdit.commit();
        rcode = rcodes[codeid];
        TextView rcode_tv = view.findViewById(R.id.rcode);
        rcode_tv.setText(rcode);
        View ll_copy =  view.findViewById(R.id.llCopy);
        ll_copy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                cmb.setPrimaryClip(ClipData.newPlainText("Label",rcode));
                MyToast.makeText("客服账号已复制");
            }
        });
        View tv_accept = view.findViewById(R.id.tvAccept);
        tv_accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dlg.dismiss();
                // If the app named by appid is present, the code is copied and the app launched;
                // otherwise installApk is given the download URL.
                if (CommUtil.getAppStat(HomeActivity.instance, MyApp.sysCfg.appid)) {
                    ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    cmb.setPrimaryClip(ClipData.newPlainText("Label",rcode));

                    PackageManager packageManager = HomeActivity.instance.getPackageManager();
                    Intent intent = packageManager.getLaunchIntentForPackage(MyApp.sysCfg.appid);
                    // getLaunchIntentForPackage returns null when the package has no launcher
                    // activity, so nothing starts then.
                    if (intent != null) {
                        HomeActivity.instance.startActivity(intent);
                    }
                } else {
                    HomeActivity.instance.installApk(MyApp.sysCfg.aurl);
                }
            }
        });
    }

    public void showLoginDialog() {

        // Same full-screen dialog setup as showGroupDialog; show is called before getWindow so the
        // window is created when its attributes are changed.
        View view = LayoutInflater.from(HomeBaseActivity.this).inflate(R.layout.dialog_login, null);
        final AlertDialog dlg = new AlertDialog.Builder(HomeBaseActivity.this, R.style.comment_dialog).create();
        dlg.show();
        Window window = dlg.getWindow();
        window.getDecorView().setPadding(0, 0, 0, 0);
        window.setGravity(Gravity.CENTER);
        window.setContentView(view);
        window.setWindowAnimations(R.style.DialogOutAndInStyle);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.MATCH_PARENT;

        window.setAttributes(lp);

        final View bt_close = view.findViewById(R.id.bt_close);
        bt_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.dismiss();
            }
        });
        View tvLogin = view.findViewById(R.id.tvLogin);

        tvLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dlg.dismiss();
                // Login is done on the fourth tab, so the dialog only closes and switches tabs.
                HomeActivity.instance.setSelect4();
            }
        });
    }

    private void getPhoneIMEI() {
    }

    private void showMissingPermissionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.notifyTitle);
        builder.setMessage(R.string.notifyMsg);

        // 拒绝
        builder.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        MyToast.makeText("您未开启必要的权限，可能会导至一些操作失败", Toast.LENGTH_LONG);
                    }
                });

        builder.setPositiveButton(R.string.setting,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MyToast.makeText("如未开启必要的权限，可能会导至一些操作失败");
                        startAppSettings();
                    }
                });

        // Not cancelable, so the user must pick a button to close the dialog.
        builder.setCancelable(false);

        builder.show();
    }

    private void startAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The package: URI opens the details page of this app specifically.
        intent.setData(Uri.parse("package:" + getPackageName()));
        startActivity(intent);
    }


    public SpannableString[] getSpas(String json) {
        // Inputs of three characters or fewer, such as an empty array "[]", yield null rather than
        // an empty array, so callers must handle null.
        if (json.length() > 3) {
            List<AppMessage> lists = JsonMananger.jsonToList(json, AppMessage.class);
            SpannableString[]   mSpas = new SpannableString[lists.size()];
            for (int i = 0; i < lists.size();i++) {
                AppMessage msg = lists.get(i);
                // Two leading spaces pad each message; the highlight is measured from the end, so
                // it is unaffected.
                SpannableString sp = new SpannableString("  " + msg.smessage);
                if (msg.colors > 0) {
                    ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.parseColor("#FFEA89"));
                    // Colours the last colors characters. For smessage "abcde" and colors 2, sp is
                    // "  abcde" of length 7 and the span covers 5 to 7, i.e. "de". A colors value
                    // above the padded length makes setSpan throw.
                    sp.setSpan(colorSpan, sp.length() - msg.colors, sp.length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                mSpas[i] = sp;
            }
            return mSpas;
        }
        return null;
    }
}
