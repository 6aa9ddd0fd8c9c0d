/*
 * Checks two start-up facts. Once the server is started, the app's database must already hold
 * bus_bookinfo with a readCnt column, since rawQuery throws if either is missing. The launcher
 * activity, on create alone, must start StartActivity and finish itself.
 */
package com.melmemex.book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;

import com.melmemex.book.activity.BeginActivity;
import com.melmemex.book.activity.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void appOpensItsDatabaseAndTheLauncherOpensTheSplash() {
        TestServer.start();
        Cursor c = MyApp.mDB.db.rawQuery("select readCnt from bus_bookinfo", null);
        c.close();

        // Only create() runs, so the hand-off to StartActivity has to happen in onCreate.
        BeginActivity begin = Robolectric.buildActivity(BeginActivity.class).create().get();
        Intent next = shadowOf(begin).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(begin.isFinishing());
    }
}
