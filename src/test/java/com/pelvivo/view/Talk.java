package com.pelvivo.view;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvivo.Flow;

import org.robolectric.RuntimeEnvironment;

/** Test helpers of what is said and shown at a check-in: members, check-ins, photos and a place's screen. */
final class Talk {
    static final String LAT = "22.52", LNG = "113.933";

    private Talk() {
    }

    /** A new member: its id; its email is "<tag>@t.cn". */
    static int member(String tag) {
        return Flow.member(tag + "@t.cn", "pw1234", tag.substring(0, 6), true);
    }

    static String unique(String tag) {
        return tag + System.nanoTime();
    }

    /** Checks the member in at the place (with a mood, or " "), as SignIn sends it; returns the record's id. */
    static int checkIn(int userId, String place, String mood) {
        Flow.call("SignInServlet", userId + "&" + place + "&2026-01-02 10:00&" + LAT + "&" + LNG + "&" + mood + "&0");
        String summary = Flow.call("SignInRecordServlet", LNG + "&" + LAT + "&" + place + "&" + userId + "&0");
        return Integer.parseInt(summary.replaceAll("[{}]", "").split("&")[10]);
    }

    /** The record's newest comment id. */
    static int comment(int registerId) {
        return Integer.parseInt(Flow.call("SignInDiscourseServlet?registerId=" + registerId + "&pageIndex=", null).substring(1).split("&")[0]);
    }

    /** Uploads a photo to a check-in record, as the file browser does; returns the photo's id. */
    static int photo(int registerId) {
        String reply = Flow.call("SignInPhotoServlet", "signIn_images/" + registerId + "/" + unique("p") + ".jpg|jpeg");
        return Integer.parseInt(reply.replaceAll("[{}]", "").split("&")[0]);
    }

    /** Logs the member in and opens the place's check-in screen as the nearby list does, its summary loaded. */
    static SignIn signIn(String tag, String place) {
        Flow.logIn(tag + "@t.cn", "pw1234");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SignIn.class);
        intent.putExtra("locationName", place);
        intent.putExtra("locationAddr", place);
        intent.putExtra("lati", LAT);
        intent.putExtra("longi", LNG);
        intent.putExtra("distance", "0");
        SignIn signIn = Flow.open(intent);
        Flow.await("the place's summary", () -> !text(signIn, R.signin_id.tvPersonTotal).startsWith("0"));
        return signIn;
    }

    /** Taps a view and opens the screen it starts. */
    static <T extends Activity> T tap(Activity from, View view) {
        view.performClick();
        return Flow.open(Flow.awaitStarted(from));
    }

    /** A list's row as its adapter makes it. */
    static View row(ListView list, int i) {
        ListAdapter adapter = list.getAdapter();
        return adapter.getView(i, null, list);
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
