/*
 * Starts one StubServer on a free local port and points the app's server system properties at it,
 * so app code under Robolectric talks only to a local server. start() creates the server once but
 * reapplies the properties and clears HomeActivity.instance on every call, so each test calls it
 * before touching the app. The other helpers build on that: waitFor and settle pump the main
 * looper while answers arrive from background threads, follow opens the last started screen, call
 * makes raw HTTP requests, and login goes through the SMS-code and register endpoints and stores
 * the result as the app keeps a signed-in user.
 */
package com.melmemex.book;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import androidx.core.content.FileProvider;
import androidx.test.platform.app.InstrumentationRegistry;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.melmemex.book.activity.HomeActivity;
import com.melmemex.book.base.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import server.StubServer;

/** Starts the server stand-in once for the whole run and points the app's settings at it. */
public final class TestServer {
    /**
     * Null until the first start(); tests read smsCode() and store() from it to see and change
     * what the server holds.
     */
    public static StubServer server;
    /** This sandbox's stand-in; test classes in another Robolectric sandbox start their own. */
    private static String url;

    static {
        // Runs on first use of the class, so the server and the properties exist even for a test
        // that never calls start() itself.
        start();
        // The app keeps Config.ROOT_PATH, and FileProvider its roots, for the life of its process;
        // Robolectric gives each test new folders. Both are taken here, in one test, as one process
        // takes them.
        Config.debug("files in " + Config.ROOT_PATH);
        // The returned URI is discarded; only the call's effect on the provider is wanted.
        FileProvider.getUriForFile(RuntimeEnvironment.getApplication(), "com.melmemex.book.provider",
                new File(RuntimeEnvironment.getApplication().getFilesDir(), "app"));
    }

    /**
     * Only static members; never instantiated.
     */
    private TestServer() {
    }

    /** Call first in each test (before the app touches ReqUrl). */
    public static synchronized StubServer start() {
        // Under the class lock, so two callers cannot each create a server; later calls reuse it
        // and its URL.
        if (server == null) {
            try {
                // Port 0 lets the system pick a free port, read back below through port().
                server = StubServer.start(0);
            } catch (Exception e) {
                // A checked failure is wrapped, so the static initializer or the calling test
                // fails at once.
                throw new RuntimeException(e);
            }
            url = "http://127.0.0.1:" + server.port() + "/";
        }
        // Set on every call, not only the first, so any change made since is undone; both keys get
        // the same root.
        System.setProperty("book.server", url);
        System.setProperty("book.server.h5", url);
        if (HomeActivity.instance != null) {
            // A Home an earlier test left running: leave it, so its reward ticker stops asking.
            InstrumentationRegistry.getInstrumentation().callActivityOnPause(HomeActivity.instance);
        }
        // Cleared so the next Home a test builds is the one seen here; VideoJobsTest.login
        // restores it afterwards for that reason.
        HomeActivity.instance = null;
        return server;
    }

    /** Opens the screen that the app started last, as the system would, and returns it. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T follow() {
        // Taking the intent removes it from Robolectric's queue, so a second call sees the next
        // start or null.
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (i == null) throw new AssertionError("no screen was started");
        try {
            // The cast is unchecked: if the caller's T differs from the started class, the
            // ClassCastException surfaces at the call site.
            Class<T> cls = (Class<T>) Class.forName(i.getComponent().getClassName());
            // The intent is passed in so its extras reach the activity; setup() carries it through
            // create, start and resume.
            return Robolectric.buildActivity(cls, i).setup().get();
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /** Runs the main looper until the condition holds (answers from the server arrive there). */
    public static void waitFor(BooleanSupplier condition) {
        // Ten-second cap; a condition already true returns at once without running the looper.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // Runs the main-looper tasks now due; the 10 ms sleep gives network threads time to
            // post their answers.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Lets queued answers arrive for a while. */
    public static void settle(long millis) {
        // Always runs for the full time, even when nothing is pending, so tests can check that a
        // value stays put.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** One raw HTTP call to the stand-in, as a second client would make it. */
    public static JSONObject call(String path, String json, String token) {
        try {
            // A GET unless a body is written below, in which case HttpURLConnection sends a POST.
            HttpURLConnection c = (HttpURLConnection) new URL(url + path).openConnection();
            // The header is sent only for a signed-in call; null means a guest request.
            if (token != null) c.setRequestProperty("X-AUTH-TOKEN", token);
            if (json != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                try (OutputStream o = c.getOutputStream()) {
                    o.write(json.getBytes(StandardCharsets.UTF_8));
                }
            }
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            // getInputStream throws for an error status, so a failed request fails the test
            // through the wrapped exception.
            try (InputStream in = c.getInputStream()) {
                in.transferTo(b);
            }
            // The body must be one JSON object, read as UTF-8.
            return JSON.parseObject(b.toString("UTF-8"));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Registers a user with the stand-in and stores it as the app keeps a logged-in user. */
    public static void login(String phone) {
        // This start() also clears HomeActivity.instance, which a caller with an open Home has to
        // restore.
        start();
        // Asks for a code so the server records one; smsCode() then reads it back, with no message
        // sent anywhere.
        call("userApi/sms/code/send?tel=" + phone, null, null);
        JSONObject req = new JSONObject();
        req.put("phone", phone);
        req.put("code", server.smsCode(phone));
        req.put("comefrom", MyApp.comeFrom);
        // The register answer carries the user, with its token, under "result".
        JSONObject ans = call("userApi/auth/users/register", req.toJSONString(), null);
        JSONObject user = ans.getJSONObject("result");
        // Written under the keys the app reads; commit() is synchronous, so getAccount() below
        // already sees them.
        MyApp.mSetEdit.putString("account_user_token", user.getString("token"));
        MyApp.mSetEdit.putString("account_user_inf", user.toJSONString());
        MyApp.mSetEdit.commit();
        // The app reloads its account from these settings; tests then read MyApp.user and
        // MyApp.token.
        MyApp.instance.getAccount();
    }
}
