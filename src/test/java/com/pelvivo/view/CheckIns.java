package com.pelvivo.view;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvivo.Flow;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Test helpers of the check-in screens: a member at a place, the nearby list, a place's screen. */
final class CheckIns {
    /** The device's fix: among the Baidu stand-in's places in Nanshan. */
    static final double LAT = 22.5200, LNG = 113.9330;

    private CheckIns() {
    }

    static String unique(String tag) {
        return tag + System.nanoTime();
    }

    /** Registers a member through the server; returns its id. */
    static int member(String email) {
        return Flow.member(email, "pw1234", email.substring(0, 6), true);
    }

    /** A new member logged in at the device's fix; returns the screen a member reaches. */
    static MyActivityManager logIn(String tag) {
        String email = unique(tag) + "@example.com";
        member(email);
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(LAT);
        fix.setLongitude(LNG);
        fix.setTime(System.currentTimeMillis());
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
        return Flow.logIn(email, "pw1234");
    }

    /** Waits until the wait dialog the screen showed last has closed. */
    static void awaitDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        Flow.await("the wait dialog to close", () -> !dialog.isShowing());
    }

    /** 签到 on MyActivityManager: the nearby places, once listed. */
    static SignInAddrsssList nearby(MyActivityManager manager) {
        manager.SignIn(null);
        SignInAddrsssList list = Flow.open(Flow.awaitStarted(manager));
        Flow.await("nearby places", () -> text(list, R.sign_in_address_id.tvTitle).startsWith("内检索到"));
        awaitDialog();
        return list;
    }

    /** Taps a row of a place list; returns the SignIn screen it opens, its summary loaded. */
    static SignIn open(Activity from, ListView list, int row) {
        shadowOf(list).performItemClick(row);
        SignIn signIn = Flow.open(Flow.awaitStarted(from));
        awaitDialog();
        return signIn;
    }

    /** A new member's SignIn screen for the nearby place of that name. */
    static SignIn signInAt(String place, String tag) {
        SignInAddrsssList nearby = nearby(logIn(tag));
        ListView list = nearby.findViewById(R.sign_in_address_id.lvSignInAddrList);
        for (int row = 0; row < list.getAdapter().getCount(); row++) {
            if (place.equals(((java.util.Map<?, ?>) list.getAdapter().getItem(row)).get("locationName"))) {
                return open(nearby, list, row);
            }
        }
        throw new AssertionError(place + " is not listed");
    }

    /** Another member checks in at the screen's place through the server's own request; returns its id. */
    static int checkInAs(SignIn screen, String tag) {
        int id = member(unique(tag) + "@example.com");
        Intent at = screen.getIntent();
        Flow.call("SignInServlet", id + "&" + at.getStringExtra("locationAddr") + "&2026-12-01 10:00&" + at.getStringExtra("lati")
                + "&" + at.getStringExtra("longi") + "& &0");
        return id;
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
