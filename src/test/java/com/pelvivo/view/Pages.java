package com.pelvivo.view;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelvivo.Flow;
import com.pelvivo.tool.CommonMethod;
import com.pelvivo.tool.MyHandler;

import org.robolectric.shadows.ShadowAlertDialog;

/** The profile tests' steps: members, their pages, taps on labelled views and dialog buttons. */
final class Pages {
    private Pages() {
    }

    /** Registers a man with this nickname; returns "email id". */
    static String[] member(String name) {
        String email = "p4-" + System.nanoTime() + "@example.com";
        return new String[] {email, String.valueOf(Flow.member(email, "pw1234", name, true))};
    }

    /** Logs the member in; returns the screen reached. */
    static MyActivityManager logIn(String[] member) {
        return Flow.logIn(member[0], "pw1234");
    }

    /** The member's own page, by the 个人 button. */
    static PersonPage myPage(MyActivityManager manager) {
        tap(manager, "个人");
        return Flow.open(Flow.awaitStarted(manager));
    }

    /** Another user's page, as a tap on a user row opens it. */
    static PersonPage pageOf(Activity from, String[] member) {
        new CommonMethod().LoadUserInfo(new MyHandler(Looper.getMainLooper(), from), from,
            Integer.parseInt(member[1]), from.getApplication());
        return Flow.open(Flow.awaitStarted(from));
    }

    /** Taps the view showing this text (or its clickable parent). */
    static void tap(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        assertNotNull(text, view);
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Waits for the latest dialog with a positive button. */
    static AlertDialog dialog() {
        Flow.await("a dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
            && !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog)
            && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void ok(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Sets fields of the member's profile with the client's own edit request. */
    static void edit(String[] member, String kind, String sql) {
        Flow.call("ModifyUserInfoServlet", kind + "&" + member[1] + "&" + sql);
    }

    /** The member's record field, as the server sends it. */
    static String field(String[] member, int index) {
        String reply = Flow.call("UserQueryServlet?userId=" + member[1], null);
        return reply.substring(1, reply.lastIndexOf('}')).split(";")[index];
    }
}
