/*
 * Drives one check-in record's screens opened from the member's history. These are the moods on
 * the record, its photo album, comments on a photo and replies to those, replies to a mood and to
 * a reply, and sharing a photo. The static helpers are shared with CheckInRulesTest. historyRow
 * opens the history and hands the screen back through an array, album goes on to open the first
 * record's album, publish types, posts and waits for a header count, and answerDialog fills in the
 * latest dialog. Each test makes its own member and uniquely named place, so its record is the
 * first history row.
 */
package com.pelvivo.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.pelvivo.Flow;
import com.pelvivo.data.MyApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** One check-in record's comments and album, its photos' comments and replies, from the member's history. */
@RunWith(RobolectricTestRunner.class)
public class CheckInRecordTest {
    /** The member's history from the place's screen: its first row. */
    static android.view.View historyRow(SignIn signIn, SignInHistory[] history) {
        // Loading the history starts a screen; its intent is awaited and then opened as
        // SignInHistory.
        signIn.LoadSignInHistoryRecord(null);
        // The screen goes out through the array because the method's return value is the row.
        history[0] = Flow.open(Flow.awaitStarted(signIn));
        // Row 0 is the record, since each test's member has checked in once at its place.
        return Talk.row((ListView) history[0].findViewById(R.signin_history_id.lvSignInRecord), 0);
    }

    static SignInGallery album(String tag, String place) {
        SignInHistory[] history = new SignInHistory[1];
        android.view.View row = historyRow(Talk.signIn(tag, place), history);
        SignInGallery album = Talk.tap(history[0], row.findViewById(R.listItem.photoLayout));
        // Photos load after the album opens, so this waits until the full-size gallery holds at
        // least one.
        Flow.await("the album's first photo", () -> ((Gallery) album.findViewById(R.signin_gallery_id.galleryFull)).getCount() > 0);
        return album;
    }

    /** Types the words, publishes them and waits for the screen's header to read the count. */
    static void publish(android.app.Activity screen, int edit, String words, Runnable publish, int header, String count) {
        ((EditText) screen.findViewById(edit)).setText(words);
        // The header is polled until it equals count; count also names the wait if it times out.
        publish.run();
        Flow.await(count, () -> Talk.text(screen, header).equals(count));
    }

    /** Types into the dialog's own EditText and confirms. */
    static void answerDialog(String words) {
        // The dialog's view is expected to be its EditText; the cast fails on any other dialog
        // layout.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) org.robolectric.Shadows.shadowOf(dialog).getView()).setText(words);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void commentsOnARecordStartInlineThenListAndPostOnTop() {
        String a = Talk.unique("recA"), place = Talk.unique("欢乐谷");
        Talk.checkIn(Talk.member(a), place, " ");
        SignInHistory[] history = new SignInHistory[1];
        // With no moods yet, tapping the record's comment area opens an input dialog rather than a
        // list.
        historyRow(Talk.signIn(a, place), history).findViewById(R.listItem.reviewLayout).performClick();
        answerDialog("早上好");
        Flow.awaitToast("发表心情成功");
        ListView records = history[0].findViewById(R.signin_history_id.lvSignInRecord);
        // The history row's count updates to " 1" after the mood is posted.
        assertEquals(" 1", Talk.text(Talk.row(records, 0), R.listItem.tvDiscourse));

        // Now that a mood exists, the same tap opens the mood list instead.
        DiscourseList moods = Talk.tap(history[0], Talk.row(records, 0).findViewById(R.listItem.reviewLayout));
        ListView list = moods.findViewById(R.discourse_list_id.lvDiscourse);
        assertEquals("早上好", Talk.text(Talk.row(list, 0), R.discouse_item_id.tvMoodComment));
        moods.PublishDiscourse(null);
        answerDialog("晚上好");
        // A newly published mood is inserted at row 0 above the existing one.
        Flow.await("the new mood on top", () -> Talk.text(Talk.row(list, 0), R.discouse_item_id.tvMoodComment).equals("晚上好"));
        assertEquals(2, CheckInRulesTest.rows(list));
        // Field 1 of the server's '&'-split reply is the newest mood, so the server orders them
        // the same way.
        assertEquals("晚上好", Flow.call("SignInDiscourseServlet?registerId=" + moods.getIntent().getIntExtra("registerId", 0)
                + "&pageIndex=", null).split("&")[1]);
    }

    @Test
    public void albumShowsPhotosTheirCommentCountAndTheLight() {
        String a = Talk.unique("albA"), place = Talk.unique("世界之窗");
        int record = Talk.checkIn(Talk.member(a), place, " ");
        int first = Talk.photo(record);
        Talk.photo(record);
        // Only the first photo gets a comment, so the count below belongs to it.
        Flow.call("SignInPhotoCommentServlet", first + "&1&漂亮&2026-01-02 10:00:00");
        SignInGallery album = album(a, place);
        assertEquals(2, ((Gallery) album.findViewById(R.signin_gallery_id.gallery)).getCount());
        // The header shows the comment count of the photo on display, here the commented first
        // one.
        Flow.await("the comment count", () -> Talk.text(album, R.signin_gallery_id.btnReview).equals("评论(1)"));
        // Each LightControl call flips the button label, so two calls bring it back to the start.
        album.LightControl(null);
        assertEquals("关灯", Talk.text(album, R.signin_gallery_id.btnOpenLight));
        album.LightControl(null);
        assertEquals("开灯", Talk.text(album, R.signin_gallery_id.btnOpenLight));
    }

    /** A friend's check-in album, opened from the friend's history, offers no upload. */
    @Test
    public void aFriendsAlbumOffersNoUpload() {
        String a = Talk.unique("ownA"), b = Talk.unique("ownB"), place = Talk.unique("红树林");
        int aId = Talk.member(a);
        People.befriend(Talk.member(b), aId, "好友");
        Talk.photo(Talk.checkIn(aId, place, " "));
        // The friend logs in and opens the first member's person page, which leads to that
        // member's history.
        PersonPage page = Pages.pageOf(Flow.logIn(b + "@t.cn", "pw1234"), new String[] {"", String.valueOf(aId)});
        SignInHistory history = Talk.tap(page, page.findViewById(R.person_page.SignInTotalLayout));
        ListView records = history.findViewById(R.signin_history_id.lvSignInRecord);
        SignInGallery album = Talk.tap(history, Talk.row(records, 0).findViewById(R.listItem.photoLayout));
        // Viewed by someone other than its owner, the album hides the upload button.
        assertEquals(android.view.View.GONE, album.findViewById(R.signin_gallery_id.btnUpLoad).getVisibility());
    }

    @Test
    public void photoCommentsAndTheirRepliesPostOnTop() {
        String a = Talk.unique("pcmA"), place = Talk.unique("大梅沙");
        int record = Talk.checkIn(Talk.member(a), place, " ");
        // The photo starts with one comment, so posting one more should make the header read two.
        Flow.call("SignInPhotoCommentServlet", Talk.photo(record) + "&1&第一评&2026-01-02 10:00:00");
        SignInGallery album = album(a, place);
        album.ReviewActPhoto(null);
        SignInPhotoReviewList reviews = Flow.open(Flow.awaitStarted(album));
        LinearLayout rows = reviews.findViewById(R.sign_in_photo_review_list_id.lvReviews);
        publish(reviews, R.sign_in_photo_review_list_id.etReview, "第二评", () -> reviews.PublishReview(null),
                R.sign_in_photo_review_list_id.tvReviews, "相片评论(2条)");
        // New comments go on top, which moves the first comment to child 1.
        assertEquals("第二评", Talk.text(rows.getChildAt(0), R.signin_comment_reply_item_id.tvReviewComment));

        // Tapping the older comment opens its reply screen, headed by that comment's text.
        SignInPhotoCommentReply replies = Talk.tap(reviews, rows.getChildAt(1).findViewById(R.signin_comment_reply_item_id.reviewLayout));
        assertEquals("第一评", Talk.text(replies, R.signin_photo_comment_reply_list_id.tvMoodComment));
        publish(replies, R.signin_photo_comment_reply_list_id.etReview, "同意", () -> replies.PublishReview(null),
                R.signin_photo_comment_reply_list_id.tvReviews, "该评论现共有1条回复");
        assertEquals("同意", Talk.text(((LinearLayout) replies.findViewById(R.signin_photo_comment_reply_list_id.lvReviews)).getChildAt(0),
                R.review_item_id.tvComment));

        ((EditText) reviews.findViewById(R.sign_in_photo_review_list_id.etReview)).setText("第三评");
        reviews.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        reviews.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Back is sent as a down then up key event; the screen must show the discard question and
        // stay open.
        assertEquals("确定要放弃发表已输入的评论吗?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(reviews.isFinishing());
    }

    @Test
    public void repliesToACommentAndToAReplyPostOnTop() {
        String a = Talk.unique("repA"), place = Talk.unique("东门");
        int aId = Talk.member(a);
        // A mood with one reply is made on the server before any screen opens.
        int comment = Talk.comment(Talk.checkIn(aId, place, "人好多"));
        Flow.call("FriendSignInServlet", aId + "&" + comment + "&是啊");
        SignIn signIn = Talk.signIn(a, place);
        signIn.LoadSignInDiscouse(null);
        CurrLoctionSignInDiscourseList comments = Flow.open(Flow.awaitStarted(signIn));
        ListView list = comments.findViewById(R.curr_location_sign_in_discourse_list_id.lvDiscourseList);
        SignInCommentReply replies = Talk.tap(comments, Talk.row(list, 0).findViewById(R.curr_location_sign_in_discourse_item_id.reviewLayout));
        LinearLayout rows = replies.findViewById(R.signin_comment_reply_list_id.lvReviews);
        // The existing reply loads after the screen opens, so it is awaited before posting.
        Flow.await("the first reply", () -> rows.getChildCount() == 1);
        publish(replies, R.signin_comment_reply_list_id.etReview, "真的", () -> replies.PublishReview(null),
                R.signin_comment_reply_list_id.tvReviews, "共有2位好友参加了评论");
        assertEquals("真的", Talk.text(rows.getChildAt(0), R.signin_comment_reply_item_id.tvReviewComment));
        // The new reply sits at child 0; tapping it opens a screen headed by that reply.
        RegisterUserReply mine = Talk.tap(replies, rows.getChildAt(0).findViewById(R.signin_comment_reply_item_id.reviewLayout));
        assertEquals("真的", Talk.text(mine, R.register_user_reply_list_id.tvMoodComment));

        // Child 1 is the older reply; a reply posted to it shows at the top of its own list.
        RegisterUserReply more = Talk.tap(replies, rows.getChildAt(1).findViewById(R.signin_comment_reply_item_id.reviewLayout));
        publish(more, R.register_user_reply_list_id.etReview, "嗯", () -> more.PublishReview(null),
                R.register_user_reply_list_id.tvReviews, "该评论现共有1条回复");
        assertEquals("嗯", Talk.text(((LinearLayout) more.findViewById(R.register_user_reply_list_id.lvReviews)).getChildAt(0),
                R.review_item_id.tvComment));
    }

    @Test
    public void aCheckInPhotoIsSharedWithTheChosenFriends() {
        String a = Talk.unique("shaA"), place = Talk.unique("莲花山");
        int aId = Talk.member(a);
        // The confirm request makes the two members friends, giving the share picker one row.
        Flow.call("LeaveMessageServlet", "confirm&" + aId + "&" + Talk.member(Talk.unique("shaB")) + "&朋友");
        Talk.photo(Talk.checkIn(aId, place, " "));
        SignInGallery album = album(a, place);
        album.SharedActPhotoWithFriend(null);
        InVisitedFriend friends = Flow.open(Flow.awaitStarted(album));
        ListView list = friends.findViewById(R.invisited_friend_id.lvFreeFriends);
        Talk.row(list, 0).findViewById(R.invisited_friend_item.ckbInvisit).performClick();
        friends.ConfirmSelect(null);
        // onRestart is called on the album directly, standing for the return from the picker,
        // where the share is sent.
        album.onRestart();
        Flow.awaitToast("已经将图片分享给选择的好友");
        // Once shared, the app's selectIds is back to empty.
        assertEquals("", ((MyApp) RuntimeEnvironment.getApplication()).selectIds);
    }
}
