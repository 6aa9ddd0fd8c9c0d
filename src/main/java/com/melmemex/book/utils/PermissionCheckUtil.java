/*
 * Helpers around runtime permissions: a dialog that can send the user to this app's settings page,
 * a grant check for a named permission, and a check for permission to install packages, which
 * PackUtil.installApk uses before launching the installer.
 */
package com.melmemex.book.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.PermissionRequest;

import com.melmemex.book.base.Config;
import com.melmemex.book.ui.MyToast;

public class PermissionCheckUtil {

    /**
     * Cleared at the start of each showDialogByPermission call and set only when the user taps 允许,
     * so it stays true after the settings page opens until the next dialog.
     */
    public static boolean isToGrantAuthorization = false;//去权限授权标志位

    public static void showDialogByPermission(final Activity mActivity, boolean isCompulsion, PermissionRequest request, final String tipDialog, final String tipToast) {

        isToGrantAuthorization = false;

        // Returns without any UI when there is no activity or it is finishing, so no dialog is
        // attached to a closing window.
        if (mActivity == null || mActivity.isFinishing()){
            return;
        }

        Config.debug("-------------isToGrantAuthorization----------" + isToGrantAuthorization);

        new AlertDialog.Builder(mActivity).setPositiveButton("允许", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Config.debug("-------------去授权 request.proceed()----------");
                isToGrantAuthorization = true;
                Intent intent = new Intent();
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Every device at API 9 or above takes this branch, opening the system app-details
                // screen for the package.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                    intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                    intent.setData(Uri.fromParts("package",
                            "com.melmemex.book", null));
                } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setClassName("com.android.settings",
                            "com.android.settings.InstalledAppDetails");
                    intent.putExtra("com.android.settings.ApplicationPkgName", "com.melmemex.book");
                }
                mActivity.startActivity(intent);

            }
        }).setNegativeButton("拒绝", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (!TextUtils.isEmpty(tipToast)) {
                    MyToast.makeText(tipToast);
                }
                // When a tip toast was already shown it is not repeated; otherwise a compulsory
                // request falls back to showing the dialog text as a toast.
                if (isCompulsion){
                    if(TextUtils.isEmpty(tipToast)){
                        MyToast.makeText(tipDialog);
                    }

                }
            }
        }).setCancelable(false).setMessage(tipDialog).show();
    }

    public static boolean checkPermission(Context context, String permission) {
        Config.debug("com.melmemex.book" + "-------------检查权限----------" + permission);
        boolean flag = true;
        PackageManager packageManager = context.getPackageManager();
        // The grant is looked up for the fixed package name, not for context's own package.
        if (PackageManager.PERMISSION_GRANTED != packageManager.checkPermission(permission, "com.melmemex.book")) {
            flag = false;
        }
        return flag;

    }


    /**
     * Below Android 8.0 there is no per-app install grant, so true is returned; an exception
     * during the check also yields true.
     */
    public static boolean getPermissionInstall(Context context) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                return context.getPackageManager().canRequestPackageInstalls();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }
}
