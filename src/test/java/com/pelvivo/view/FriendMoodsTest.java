/*
 * Checks the friends' moods screen reached from Index: only a friend's latest check-in is listed,
 * and its reply count grows when a reply is posted from the reply screen. The setup runs through
 * servlets: it makes two members friends, gives b two check-ins and adds one reply from a.
 */
package com.pelvivo.view;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ListView;

import com.pelvivo.Flow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Friends' latest check-in moods, from the index, and the replies to one of them. */
@RunWith(RobolectricTestRunner.class)
public class FriendMoodsTest {
    @Test
    public void friendsMoodsShowTheirReplyCountWhichAddsTheRepliesPosted() {
        String a = Talk.unique("mooA"), b = Talk.unique("mooB"), place = Talk.unique("深圳湾");
        int aId = Talk.member(a), bId = Talk.member(b);
        // Confirms the friendship between a and b, so b's moods reach a's list.
        Flow.call("LeaveMessageServlet", "confirm&" + aId + "&" + bId + "&朋友");
        Talk.checkIn(bId, place, "旧心情");
        // The later check-in is the one listed, and its comment id takes a's first reply.
        int comment = Talk.comment(Talk.checkIn(bId, place, "在海边"));
        Flow.call("FriendSignInServlet", aId + "&" + comment + "&好地方");
        Flow.logIn(a + "@t.cn", "pw1234");
        Index index = Flow.open(new Intent(RuntimeEnvironment.getApplication(), Index.class));
        index.LoadFriendActStatus(null);
        FriendNewStatus moods = Flow.open(Flow.awaitStarted(index));
        ListView list = moods.findViewById(R.friend_new_status_id.lvFriendStatus);
        // There is one row, though b checked in twice.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("在海边", Talk.text(Talk.row(list, 0), R.friend_status_item_id.tvMoodComment));
        assertEquals("评论(1)", Talk.text(Talk.row(list, 0), R.friend_status_item_id.btnReply));

        SignInCommentReply replies = Talk.tap(moods, Talk.row(list, 0).findViewById(R.friend_status_item_id.btnReply));
        CheckInRecordTest.publish(replies, R.signin_comment_reply_list_id.etReview, "羡慕", () -> replies.PublishReview(null),
                R.signin_comment_reply_list_id.tvReviews, "共有2位好友参加了评论");
        // onRestart reloads the list, and the count now includes the new reply.
        moods.onRestart();
        assertEquals("评论(2)", Talk.text(Talk.row(list, 0), R.friend_status_item_id.btnReply));
    }
}
