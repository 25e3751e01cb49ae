package com.pelvivo;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.NetworkOnMainThreadException;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.ListView;

import com.pelvivo.view.Login;
import com.pelvivo.view.MyActivityManager;
import com.pelvivo.view.R;
import com.pelvivo.view.StartActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.BooleanSupplier;

/** What the tests share: the app's threads waited for, screens followed, the stand-in server called. */
public final class Flow {
    public static final String SERVLETS = "http://photoserver.example:1987/photoFirend/servlet/";

    private Flow() {
    }

    /** Runs the main looper until the condition holds; the app's workers run meanwhile. */
    public static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        fail("timed out waiting for " + what);
    }

    /**
     * Lets the app's worker threads ("Thread-N") finish and their messages run, so that none reaches a
     * later step or test. Sleeping pollers are not waited for.
     */
    public static void settle() {
        await("the app's workers", () -> Thread.getAllStackTraces().keySet().stream().noneMatch(t ->
                t.getName().matches("Thread-\\d+") && t.getState() != Thread.State.TIMED_WAITING));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the steps under the device's rule that the main thread opens no connection: a request made
     * there throws, as on a device. The host's own sockets don't apply that rule by themselves.
     */
    public static void offMainThread(Runnable steps) {
        ProxySelector given = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                if (Looper.getMainLooper().isCurrentThread()) {
                    throw new NetworkOnMainThreadException();
                }
                return given.select(uri);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
                given.connectFailed(uri, address, e);
            }
        });
        try {
            steps.run();
        } finally {
            ProxySelector.setDefault(given);
        }
    }

    /** Waits for a toast with this text. */
    public static void awaitToast(String text) {
        await("toast " + text, () -> ShadowToast.showedToast(text));
    }

    /** Waits until the activity starts another screen; returns that intent. */
    public static Intent awaitStarted(Activity from) {
        Intent[] next = new Intent[1];
        await("a screen started by " + from.getClass().getSimpleName(),
                () -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Creates, starts and resumes the screen an intent names, as the system would, and lets its first loads finish. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T open(Intent intent) {
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
            settle();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Sets this phone's subscriber id (the IMSI the app sends). */
    public static void setPhoneId(String imsi) {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSubscriberId(imsi);
    }

    /** Registers a user through the server's own UserServlet request; returns the new user id. */
    public static int member(String email, String password, String nickName, boolean man) {
        String reply = call("UserServlet", password + "&" + nickName + "&" + (man ? 1 : 0) + "&" + email + "&null");
        return Integer.parseInt(reply.replaceAll("[{}]", "").trim());
    }

    /** Starts the app, logs in on the Login screen and returns the screen a member reaches, its first list loaded. */
    public static MyActivityManager logIn(String email, String password) {
        Activity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        Login login = open(awaitStarted(start));
        ((EditText) login.findViewById(R.login_id.etLoginId)).setText(email);
        ((EditText) login.findViewById(R.login_id.etLoginPwd)).setText(password);
        login.onLogin(null);
        MyActivityManager manager = open(awaitStarted(login));
        ListView list = manager.findViewById(R.act_manager_id.lvActivities);
        await("the first list", () -> list.getAdapter() != null
                || ShadowToast.showedToast("没有发现任何热门活动，赶快去创建一个公开活动吧"));
        return manager;
    }

    /** Calls a servlet of the stand-in server, as the app would; returns the reply. */
    public static String call(String servletAndQuery, String postBody) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(SERVLETS + servletAndQuery).openConnection();
            if (postBody != null) {
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(postBody.getBytes(StandardCharsets.UTF_8));
                }
            }
            try (InputStream in = conn.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }
}
