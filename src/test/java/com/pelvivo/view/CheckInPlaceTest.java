/*
 * Checks what a place's check-in screen shows of everyone who checked in there, using uniquely
 * named members and places so data from other tests does not count. The first test has two members
 * each add a photo and comments on the newer one. It then checks the screen's photo total, the
 * photo list with its reply count, and the comment screen that opens from a row. The second test
 * has two members leave moods, one with a reply, and checks the comment total, newest-first order
 * and the reply screen.
 */
package com.pelvivo.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.pelvivo.Flow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A place's photos and comments, from its check-in screen. */
@RunWith(RobolectricTestRunner.class)
public class CheckInPlaceTest {
    @Test
    public void photosTakenHereListEveryonesPhotosAndOpenTheirComments() {
        // Talk.unique makes each name unique, so only this test's members and place are seen.
        String a = Talk.unique("phoA"), b = Talk.unique("phoB"), place = Talk.unique("南山书城");
        int mine = Talk.checkIn(Talk.member(a), place, " ");
        int theirs = Talk.checkIn(Talk.member(b), place, " ");
        Talk.photo(mine);
        int latest = Talk.photo(theirs);
        // The comment goes on the newest photo, which should be first in the list.
        Flow.call("SignInPhotoCommentServlet", latest + "&" + mine + "&好看&2026-01-02 10:00:00");
        SignIn signIn = Talk.signIn(a, place);
        // The total counts both members' photos, not just the viewer's.
        assertEquals("2张照片", Talk.text(signIn, R.signin_id.tvPhotoTotal));

        signIn.LoadSignInPhoto(null);
        CurrLoctionSignInPhotoList photos = Flow.open(Flow.awaitStarted(signIn));
        ListView list = photos.findViewById(R.curr_location_sign_in_photo_list_id.lvPhotoList);
        // The "more" footer is subtracted so only photo rows are counted.
        assertEquals(2, list.getAdapter().getCount() - list.getFooterViewsCount());
        // The first row is the newest photo, the one commented on; its count has a leading space.
        assertEquals(" 1", Talk.text(Talk.row(list, 0), R.curr_location_sign_in_photo_item_id.tvReplyCount));

        SignInPhotoReviewList reviews = Talk.tap(photos, Talk.row(list, 0).findViewById(R.curr_location_sign_in_photo_item_id.replyLayout));
        // The review screen's intent carries the tapped photo's id and the comment list as a
        // string.
        assertEquals(latest, reviews.getIntent().getIntExtra("photoId", 0));
        assertTrue(reviews.getIntent().getStringExtra("reviewList_data").contains("好看"));
    }

    @Test
    public void commentsMadeHereListEveryonesMoodsAndOpenTheirReplies() {
        String a = Talk.unique("comA"), b = Talk.unique("comB"), place = Talk.unique("海岸城");
        Talk.checkIn(Talk.member(a), place, "第一条");
        int bId = Talk.member(b);
        // The second member replies to the comment of its own check-in, so that mood has one
        // reply.
        Flow.call("FriendSignInServlet", bId + "&" + Talk.comment(Talk.checkIn(bId, place, "第二条")) + "&回一句");
        SignIn signIn = Talk.signIn(a, place);
        assertEquals("2条评论", Talk.text(signIn, R.signin_id.tvReviewTotal));

        signIn.LoadSignInDiscouse(null);
        CurrLoctionSignInDiscourseList comments = Flow.open(Flow.awaitStarted(signIn));
        ListView list = comments.findViewById(R.curr_location_sign_in_discourse_list_id.lvDiscourseList);
        // Moods list newest first: the second member's is row 0 and the first member's is row 1.
        assertEquals("第二条", Talk.text(Talk.row(list, 0), R.curr_location_sign_in_discourse_item_id.tvComment));
        assertEquals("第一条", Talk.text(Talk.row(list, 1), R.curr_location_sign_in_discourse_item_id.tvComment));

        SignInCommentReply replies = Talk.tap(comments, Talk.row(list, 0).findViewById(R.curr_location_sign_in_discourse_item_id.reviewLayout));
        // The replies load after the screen opens, so the header is awaited before the row count
        // is checked.
        Flow.await("the replies", () -> Talk.text(replies, R.signin_comment_reply_list_id.tvReviews).equals("共有1位好友参加了评论"));
        assertEquals(1, ((com.pelvivo.custom.view.SignInReviewListView) replies.findViewById(R.signin_comment_reply_list_id.lvReviews)).getChildCount());
    }
}
