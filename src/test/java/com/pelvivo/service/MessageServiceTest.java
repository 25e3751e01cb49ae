/*
 * Checks the friend-request notification end to end. Members are registered on the server, and a
 * request is posted through FriendServlet. The notices People.notices returns are then inspected
 * for their tap intent, their sound, vibration and light defaults, and their count.
 */
package com.pelvivo.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.pelvivo.Flow;
import com.pelvivo.tool.CommonHelper;
import com.pelvivo.view.FriendRequest;
import com.pelvivo.view.People;
import com.pelvivo.view.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MessageServiceTest {

    /** A member's screen starts the service; a new friend request gives one notice whose tap opens FriendRequest. */
    @Test
    public void newFriendRequestGivesOneNoticeOpeningFriendRequest() {
        String a = People.email();
        int me = People.member(a, "阿甲");
        int from = People.member(People.email(), "求友");
        // Gives the addressee an existing friend in group 同事, so the expected data extra, 未分组&同事,
        // lists that group after 未分组.
        People.befriend(me, People.member(People.email(), "旧友"), "同事");
        // The post body is the sender's id, then the addressee's, joined by &.
        Flow.call("FriendServlet", from + "&" + me);

        Intent request = shadowOf(People.notices(a).get(0).contentIntent).getSavedIntent();
        assertEquals(FriendRequest.class.getName(), request.getComponent().getClassName());
        assertEquals(from, request.getIntExtra("user_id_from", 0));
        assertEquals("求友", request.getStringExtra("petName"));
        // The sender has no photo, so the extra holds the literal text null rather than a Java
        // null.
        assertEquals("null", request.getStringExtra("photoUrl"));
        assertEquals("未分组&同事", request.getStringExtra("data"));
        assertTrue(request.getIntExtra("msgId", 0) > 0);
        FriendRequest screen = Flow.open(request);
        assertEquals("求友", ((android.widget.TextView) screen.findViewById(R.friend_request_id.tvPetName)).getText().toString());
    }

    /** Sound, vibration and light follow the settings; a request already noticed is not noticed again. */
    @Test
    public void noticeFollowsSettingsAndComesOncePerRequest() {
        String a = People.email();
        int me = People.member(a, "阿甲");
        Flow.call("FriendServlet", People.member(People.email(), "求友") + "&" + me);
        // isVoiceNotify is shared static state that shapes the notice built next. It is restored
        // in finally so that later tests don't get silent notices.
        CommonHelper.isVoiceNotify = false;
        try {
            // With sound off, only the vibrate and lights bits are expected in defaults.
            assertEquals(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS, People.notices(a).get(0).defaults);
        } finally {
            CommonHelper.isVoiceNotify = true;
        }
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Clearing the posted notices first means any notice counted below was posted after this
        // point.
        nm.cancelAll();
        int second = People.member(People.email(), "又一位");
        Flow.call("FriendServlet", second + "&" + me);
        List<Notification> now = People.notices(null);
        // Exactly one notice, from the second sender, shows that the first request, already
        // noticed, was not posted again.
        assertEquals(1, now.size());
        assertEquals(second, shadowOf(now.get(0).contentIntent).getSavedIntent().getIntExtra("user_id_from", 0));
    }
}
