/*
 * Tests the friend request screen, opened from the notice that a FriendServlet request posts:
 * accepting with a chosen group makes both members friends, and cancelling leaves them apart.
 * Results are read back through the message and user query servlets and the friend list screen.
 */
package com.pelvivo.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Spinner;

import com.pelvivo.Flow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FriendRequestTest {

    /** From the notice, pick a group and accept: both are friends and the request is read. */
    @Test
    public void acceptingPutsTheRequesterInTheChosenGroup() {
        String a = People.email();
        int me = People.member(a, "阿甲");
        int old = People.member(People.email(), "旧友");
        // An existing friend in 同事 gives the member a group to pick besides the default one.
        People.befriend(me, old, "同事");
        int from = People.member(People.email(), "求友");
        Flow.call("FriendServlet", from + "&" + me);
        FriendRequest screen = Flow.open(request(a));
        Spinner groups = screen.findViewById(R.friend_request_id.spUserGorups);
        // Position 1 is 同事, the group the requester is expected to land in.
        groups.setSelection(1);
        screen.AddNewFriend(null);
        Flow.awaitToast("添加好友成功");
        assertTrue(screen.isFinishing());

        // Once the request is read, the unread query returns only the group list.
        assertEquals("{未分组&同事}", Flow.call("LeaveMessageServlet?handle=unread&userId=" + me, null));
        assertTrue(Flow.call("UserQueryServlet", "queryFriendUser&" + from).contains("&" + me + "&阿甲&"));
        UserManager um = People.friendList(a, 3);
        assertEquals(Arrays.asList("同事"), People.list(um).getGroupData());
        // All three friends sit in the one group, in the order me, old, from.
        assertEquals(Arrays.asList(me, old, from), UserManagerTest.ids(People.list(um).getItemsData().get(0)));
    }

    /** Cancel closes the request (it was read on opening) and leaves the two apart. */
    @Test
    public void cancellingLeavesThemApart() {
        String a = People.email();
        int me = People.member(a, "阿甲");
        int from = People.member(People.email(), "求友");
        Flow.call("FriendServlet", from + "&" + me);
        FriendRequest screen = Flow.open(request(a));
        // Opening the screen alone marks the request read.
        Flow.await("read", () -> Flow.call("LeaveMessageServlet?handle=unread&userId=" + me, null).equals("{未分组}"));
        screen.CancelAddFriend(null);
        assertTrue(screen.isFinishing());
        assertFalse(Flow.call("UserQueryServlet", "queryFriendUser&" + me).contains("&" + from + "&"));
    }

    private static Intent request(String email) {
        // Unwraps the PendingIntent of the first notice for that email into the Intent it would
        // start.
        return shadowOf(People.notices(email).get(0).contentIntent).getSavedIntent();
    }
}
