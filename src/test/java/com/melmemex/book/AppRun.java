/*
 * Drives the app through its first-run path with native graphics. It starts at the launcher
 * activity, then passes the agreement dialog, the permission grant and the login dialog, and
 * finally selects each Home tab in turn. After each step, TestServer follows the next started
 * activity and settles, and screen() prints the visible texts and renders the given root into a
 * PNG. The dialogs are read through ShadowDialog.getLatestDialog(), so each capture must come
 * right after the step that shows that dialog.
 */
package com.melmemex.book;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.melmemex.book.activity.BeginActivity;
import com.melmemex.book.activity.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start command: starts the server stand-in and runs the app from its launcher as a
 * user does (agree, Home, each tab), writing a PNG of each screen to target/screens and printing
 * its texts. Run: mvn -q test -Dtest=AppRun -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class AppRun {

    @Test
    public void run() throws Exception {
        TestServer.start();
        Robolectric.buildActivity(BeginActivity.class).setup();
        TestServer.follow();
        TestServer.settle(1000);
        // At this point the latest dialog is the agreement, so its own decor view is captured
        // rather than the activity's.
        screen("1-agreement", ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // Tapping txVideo leaves the agreement, and the next follow() returns the Home activity it
        // leads to.
        ShadowDialog.getLatestDialog().findViewById(R.id.txVideo).performClick();

        // The user allows the permissions that Home asks for on its first start.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA, Manifest.permission.ACCESS_NETWORK_STATE);
        HomeActivity home = TestServer.follow();
        TestServer.settle(2000);
        screen("2-login", ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // bt_close shuts the login dialog so that the tab captures show Home itself.
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_close).performClick();

        TabLayout tabs = home.findViewById(R.id.tabLayout);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            ((View) tabs.getTabAt(i).getCustomView().getParent()).performClick();
            TestServer.settle(2000);
            screen("3-tab" + i, home.getWindow().getDecorView());
        }
    }

    /**
     * Draws root at its laid-out size into an ARGB_8888 bitmap and writes it as
     * target/screens/<name>.png, creating the folder on first use. A root not yet laid out has
     * width or height 0, and createBitmap throws on that.
     */
    static void screen(String name, View root) throws Exception {
        System.out.println("== " + name);
        texts(root);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screens", name + ".png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    static void texts(View v) {
        // Depth-first walk that skips any subtree not shown, and prints only non-empty texts;
        // EditTexts and Buttons count, being TextViews.
        if (!v.isShown()) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) System.out.println(((TextView) v).getText());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i));
    }
}
