/*
 * Thin wrappers over RxPermissions that request fixed sets of runtime permissions from an activity
 * and pass the emitted Boolean result to the caller's consumer.
 */
package com.melmemex.book.utils;

import android.Manifest;
import android.app.Activity;

import androidx.appcompat.app.AppCompatActivity;

import com.luck.picture.lib.permissions.RxPermissions;

import io.reactivex.functions.Consumer;

public class PermissionsUtil {
    /**
     * Asks for phone state, both storage permissions, camera and network state in one request, so
     * the consumer gets one combined result.
     */
    public static void checkPermissions(Activity activity,Consumer<Boolean> consumer){
        RxPermissions rxPermissions = new RxPermissions(activity);
        rxPermissions
                .request(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA,Manifest.permission.ACCESS_NETWORK_STATE)
                .subscribe(consumer);



    }

    /**
     * Requests the camera alone, unlike checkCameraPermissions, which also asks for both storage
     * permissions.
     */
    public static void checkOnlyCameraPermissions(AppCompatActivity activity, Consumer<Boolean> consumer) {
        RxPermissions rxPermissions = new RxPermissions(activity);
        rxPermissions.request(Manifest.permission.CAMERA).subscribe(consumer);
    }

    public static void checkCameraPermissions(AppCompatActivity activity,Consumer<Boolean> consumer){
        RxPermissions rxPermissions = new RxPermissions(activity);
        rxPermissions.request(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE).subscribe(consumer);
    }
    /**
     * No consumer is attached, so the result is dropped; subscribing only triggers the system
     * prompt.
     */
    public static void checkFileReadWritePermissions(AppCompatActivity activity){
        RxPermissions rxPermissions = new RxPermissions(activity);
        rxPermissions.request(Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_EXTERNAL_STORAGE)
                .subscribe();
    }

    public static void checkFileReadWritePermissions(AppCompatActivity activity,Consumer<Boolean> consumer){
        RxPermissions rxPermissions = new RxPermissions(activity);
        rxPermissions.request(Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_EXTERNAL_STORAGE)
                .subscribe(consumer);
    }

}
