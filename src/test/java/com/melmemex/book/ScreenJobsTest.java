/*
 * Robolectric checks of two screens started straight from intents: the image viewer, paged over
 * blank PNG files written to the cache, and the login screen. The viewer test pages with the
 * ViewPager and toggles the title bar with single taps on the zoomable image. It then deletes
 * images until the screen finishes. Taps use a helper that waits out the double-tap timeout, so
 * each one is taken as a single tap.
 */
package com.melmemex.book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.melmemex.book.activity.LoginActivity;
import com.melmemex.book.ui.ImageDetailsActivity;
import com.melmemex.book.view.ZoomImageView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScreenJobsTest {

    /**
     * Writes a 64×48 RGB PNG with the JVM's ImageIO into the app's cache directory and returns its
     * path, giving the viewer real files to decode.
     */
    private static String image(String name) throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", f);
        return f.getPath();
    }

    /** A finger down and up on the view, then the wait that tells a single tap from a double one. */
    private static void tap(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        // The up comes 50 ms after the down, and the looper then runs 50 ms past the double-tap
        // timeout, so the tap is delivered as a single tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 50));
    }

    @Test
    public void imageViewerPagesTogglesItsBarOnATapAndDeletes() throws Exception {
        TestServer.start();
        ArrayList<String> images = new ArrayList<>();
        images.add(image("a.png"));
        images.add(image("b.png"));
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ImageDetailsActivity.class)
                .putExtra("total", 2).putStringArrayListExtra("list", images).putExtra("position", 0).putExtra("vtype", "Y");
        ImageDetailsActivity viewer = Robolectric.buildActivity(ImageDetailsActivity.class, i).setup().get();
        TextView title = viewer.findViewById(R.id.top_title);
        // The title shows position + 1 over the total.
        assertEquals("1/2", title.getText().toString());

        ViewPager pager = viewer.findViewById(R.id.imgviewpager);
        pager.setCurrentItem(1);
        assertEquals("2/2", title.getText().toString());
        // The second page is child 1 of the pager, and its zoom view must hold a decoded drawable.
        ZoomImageView zoom = ((ViewGroup) pager.getChildAt(1)).findViewById(R.id.zoom_image_view);
        assertNotNull(zoom.getDrawable());
        View bar = viewer.findViewById(R.id.barRela);
        tap(zoom);
        // One tap hides the bar and the next shows it again.
        assertEquals(View.GONE, bar.getVisibility());
        tap(zoom);
        assertEquals(View.VISIBLE, bar.getVisibility());

        viewer.findViewById(R.id.ll_delimage).performClick();
        // Deleting the shown image leaves one and updates both the title and the adapter; deleting
        // the last one finishes the viewer.
        assertEquals("1/1", title.getText().toString());
        assertEquals(1, pager.getAdapter().getCount());
        viewer.findViewById(R.id.ll_delimage).performClick();
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void loginScreenOpensFromItsIntent() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class)).setup().get();
        ViewGroup content = login.findViewById(android.R.id.content);
        // The content root is a LinearLayout, so the login layout was inflated, and the screen did
        // not finish on start.
        assertTrue(content.getChildAt(0) instanceof LinearLayout);
        assertFalse(login.isFinishing());
    }
}
