/*
 * Checks the rules a place's lists follow: page sizes of ten moods, five photos and five replies,
 * with a "more" footer to load the next page. It also checks how reply counts carry back to the
 * list below and that a repeated reply is refused. The last test calls the history adapter
 * directly to check that a reused row view shows its own count. rows subtracts the footer from the
 * adapter count; more taps the footer, which sits at index rows(list), and then waits for the
 * expected count.
 */
package com.pelvivo.view;

import static org.junit.Assert.assertEquals;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.pelvivo.Flow;
import com.pelvivo.adapter.SignInListViewAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The rules a place's lists rest on: their pages, the reply counts they show, the replies refused. */
@RunWith(RobolectricTestRunner.class)
public class CheckInRulesTest {
    /**
     * For example, ten moods plus the footer give an adapter count of 11, so this returns 10.
     */
    static int rows(ListView list) {
        return list.getAdapter().getCount() - list.getFooterViewsCount();
    }

    /** Taps the list's "more" footer and waits for this many rows. */
    static void more(ListView list, int expected) {
        // The footer comes right after the last data row, so its index equals the row count.
        Talk.row(list, rows(list)).findViewById(R.foot_view_id.btnMore).performClick();
        Flow.await(expected + " rows", () -> rows(list) == expected);
    }

    @Test
    public void aPlacesCommentsComeTenAPageAndItsPhotosFive() {
        String a = Talk.unique("pagA"), place = Talk.unique("科技园");
        int aId = Talk.member(a), record = 0;
        // Eleven check-ins, one more than a page; record keeps the last one, which gets the
        // photos.
        for (int i = 0; i < 11; i++) {
            record = Talk.checkIn(aId, place, "心情" + i);
        }
        // Six photos, one more than a page of five.
        for (int i = 0; i < 6; i++) {
            Talk.photo(record);
        }
        SignIn signIn = Talk.signIn(a, place);
        signIn.LoadSignInDiscouse(null);
        ListView comments = ((CurrLoctionSignInDiscourseList) Flow.open(Flow.awaitStarted(signIn)))
                .findViewById(R.curr_location_sign_in_discourse_list_id.lvDiscourseList);
        assertEquals(10, rows(comments));
        more(comments, 11);
        // Moods are newest first, so the eleventh row, loaded by the second page, is the first one
        // made.
        assertEquals("心情0", Talk.text(Talk.row(comments, 10), R.curr_location_sign_in_discourse_item_id.tvComment));

        signIn.LoadSignInPhoto(null);
        ListView photos = ((CurrLoctionSignInPhotoList) Flow.open(Flow.awaitStarted(signIn)))
                .findViewById(R.curr_location_sign_in_photo_list_id.lvPhotoList);
        assertEquals(5, rows(photos));
        more(photos, 6);
    }

    @Test
    public void repliesComeFiveAPageAndThoseAddedAddToTheCommentsCount() {
        String a = Talk.unique("cntA"), place = Talk.unique("白石洲");
        int aId = Talk.member(a);
        int comment = Talk.comment(Talk.checkIn(aId, place, "热闹"));
        for (int i = 0; i < 6; i++) {
            // Six replies: one more than a page of five.
            Flow.call("FriendSignInServlet", aId + "&" + comment + "&回复" + i);
        }
        SignIn signIn = Talk.signIn(a, place);
        signIn.LoadSignInDiscouse(null);
        CurrLoctionSignInDiscourseList comments = Flow.open(Flow.awaitStarted(signIn));
        ListView list = comments.findViewById(R.curr_location_sign_in_discourse_list_id.lvDiscourseList);
        // The list's reply count includes every reply, not just the first page.
        assertEquals(" 6", Talk.text(Talk.row(list, 0), R.curr_location_sign_in_discourse_item_id.tvReplyCount));
        SignInCommentReply replies = Talk.tap(comments, Talk.row(list, 0).findViewById(R.curr_location_sign_in_discourse_item_id.reviewLayout));
        LinearLayout rows = replies.findViewById(R.signin_comment_reply_list_id.lvReviews);
        Flow.await("a page of replies", () -> rows.getChildCount() == 5);
        replies.LoadMoreData(null);
        Flow.await("the next page", () -> rows.getChildCount() == 6);

        // Six replies plus this one make the header read seven.
        CheckInRecordTest.publish(replies, R.signin_comment_reply_list_id.etReview, "再来", () -> replies.PublishReview(null),
                R.signin_comment_reply_list_id.tvReviews, "共有7位好友参加了评论");
        replies.finish();
        // Finishing the reply screen and restarting the list is what refreshes the row's count to
        // " 7".
        comments.onRestart();
        assertEquals(" 7", Talk.text(Talk.row(list, 0), R.curr_location_sign_in_discourse_item_id.tvReplyCount));

        SignInCommentReply again = Talk.tap(comments, Talk.row(list, 0).findViewById(R.curr_location_sign_in_discourse_item_id.reviewLayout));
        ((android.widget.EditText) again.findViewById(R.signin_comment_reply_list_id.etReview)).setText("再来");
        // Posting the same text a second time on this mood is refused with a toast.
        again.PublishReview(null);
        Flow.awaitToast("你已经发表过同样的评论!");
    }

    @Test
    public void aCountLeftForTheListBelowOutlivesBrowsingTheRepliesAbove() {
        String a = Talk.unique("lefA"), place = Talk.unique("蛇口");
        int aId = Talk.member(a);
        int comment = Talk.comment(Talk.checkIn(aId, place, "海风"));
        Flow.call("FriendSignInServlet", aId + "&" + comment + "&舒服");
        SignIn signIn = Talk.signIn(a, place);
        signIn.LoadSignInDiscouse(null);
        CurrLoctionSignInDiscourseList comments = Flow.open(Flow.awaitStarted(signIn));
        ListView list = comments.findViewById(R.curr_location_sign_in_discourse_list_id.lvDiscourseList);
        Talk.row(list, 0).findViewById(R.curr_location_sign_in_discourse_item_id.reviewLayout).performClick();
        // The reply screen is built through a controller so that its lifecycle can be stepped by
        // hand below.
        ActivityController<SignInCommentReply> replies = Robolectric.buildActivity(SignInCommentReply.class,
                Flow.awaitStarted(comments)).setup();
        LinearLayout rows = replies.get().findViewById(R.signin_comment_reply_list_id.lvReviews);
        Flow.await("the reply", () -> rows.getChildCount() == 1);
        CheckInRecordTest.publish(replies.get(), R.signin_comment_reply_list_id.etReview, "是啊", () -> replies.get().PublishReview(null),
                R.signin_comment_reply_list_id.tvReviews, "共有2位好友参加了评论");

        // Tapping the second reply starts a screen for that reply's own replies; only its start is
        // awaited, and it is never built.
        rows.getChildAt(1).findViewById(R.signin_comment_reply_item_id.reviewLayout).performClick();
        Flow.awaitStarted(replies.get()); // the replies to that reply, only looked at
        // The reply screen is walked through stop and restart, as if returning from that screen.
        replies.pause().stop().restart().start().resume();
        // The top reply's label is checked after the restart.
        assertEquals(" +", Talk.text(rows.getChildAt(0), R.signin_comment_reply_item_id.tvReply));
        replies.get().finish(); // back
        replies.pause().stop().destroy();
        comments.onRestart();
        // The count sent back for the list survives the detour, reading " 2" after the restart.
        assertEquals(" 2", Talk.text(Talk.row(list, 0), R.curr_location_sign_in_discourse_item_id.tvReplyCount));
    }

    @Test
    public void aRecycledHistoryRowShowsItsCommentCount() {
        // Two rows that differ only in comment count: 0 and 3.
        List<Map<String, Object>> records = new ArrayList<>();
        for (int comments : new int[] {0, 3}) {
            Map<String, Object> row = new HashMap<>();
            row.put("location", "南头");
            row.put("number", "1");
            row.put("date", "2026-01-02 10:00");
            row.put("photoCount", "0");
            row.put("reviewCount", String.valueOf(comments));
            row.put("registerId", "1");
            records.add(row);
        }
        SignInListViewAdapter adapter = new SignInListViewAdapter(RuntimeEnvironment.getApplication(),
                LayoutInflater.from(RuntimeEnvironment.getApplication()), records, false, 1);
        // The view first bound to the zero-count row is passed back as the reused view for the
        // three-count row.
        View row = adapter.getView(0, null, null);
        row = adapter.getView(1, row, null);
        // The reused view must show the label and read " 3", whatever state the zero-count row
        // left it in.
        assertEquals(View.VISIBLE, row.findViewById(R.listItem.tvDiscourse).getVisibility());
        assertEquals(" 3", Talk.text(row, R.listItem.tvDiscourse));
    }
}
