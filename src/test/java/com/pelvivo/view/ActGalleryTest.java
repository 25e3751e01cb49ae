/*
 * Runs one activity album end to end: a host creates an activity, a befriended participant signs
 * up, finds the album empty, uploads one image through the file browser, then reopens the album.
 * It then checks that the photo comes back at full size, takes a comment and is shared with the
 * friend. Order matters: the signup must come before the first album load, and the friend must
 * exist before the share picker lists its rows. The photos helper reads each gallery row as a map,
 * with "bitmap" and "photo" entries.
 */
package com.pelvivo.view;

import static com.pelvivo.view.PhotoSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.EditText;
import android.widget.Gallery;

import com.pelvivo.Flow;
import com.pelvivo.adapter.ActGalleryAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.List;
import java.util.Map;

/** The activity album: upload as a participant, the photos served back, comments, sharing. */
@RunWith(RobolectricTestRunner.class)
public class ActGalleryTest {

    @Test
    public void activityAlbum() throws Exception {
        int host = Flow.member(EventsJobsTest.mail("host"), "pw1", "Host", false);
        // The host's id is appended so the title is unique, which lets EventsJobsTest.detail find
        // this activity among those other tests made.
        String title = "Album" + host;
        int act = EventsJobsTest.act(host, title, EventsJobsTest.day(3, "9:00"), EventsJobsTest.day(3, "18:00"), 5, 1);
        // A 500-by-300 image is written into the Party folder; its width is what the served bitmap
        // is checked against below.
        image(new File(storage(), "Party"), "party.jpg", 500, 300);
        int friend = Flow.member(EventsJobsTest.mail("pal"), "pw1", "Pal", true);
        // Befriending here gives the share picker at the end exactly one friend row.
        People.befriend(logIn(), friend, "同事");
        ActivityDetailInfo detail = EventsJobsTest.detail(home, title);
        // Signing up first is what makes the later album load show the toast for an empty album
        // the member may upload to.
        detail.ApplyAttendActivty(null);
        Flow.awaitToast("已经成功报名!");

        detail.LoadActPhotoAlbum(null);
        Flow.awaitToast("活动尚未上传照片，你已经参加活动，可立即上传活动图片");
        // The album is built from the intent the detail screen just started.
        ActivityController<ActGallery> empty = start(ActGallery.class, Flow.awaitStarted(detail));
        empty.get().UploadImages(null);
        ActivityController<OpenFileResource> browser = next(empty, OpenFileResource.class);
        open(browser.get(), "SD卡", -1);
        open(browser.get(), "Party", 1);
        uploadAll(browser.get());
        pressBack(browser.get());
        // Returning from the browser to the still-empty album is what should refresh it with the
        // uploaded photo.
        back(browser, empty);
        Flow.await("uploaded photo shown", () -> photos(empty.get()).size() == 1);
        // The server keeps a thumbnail under a path keyed by the activity's id.
        assertNotNull(served("uploadImages/actionList_images/" + act + "/thumbnail/party.jpg"));

        detail.LoadActPhotoAlbum(null);
        ActivityController<ActGallery> gallery = start(ActGallery.class, Flow.awaitStarted(detail));
        // Both conditions are awaited because the adapter fills its row before the bitmap finishes
        // loading.
        Flow.await("photo served", () -> photos(gallery.get()).size() == 1 && photos(gallery.get()).get(0).get("bitmap") != null);
        // 500 matches the width of the image written above.
        assertEquals(500, ((Bitmap) photos(gallery.get()).get(0).get("bitmap")).getWidth());
        Flow.offMainThread(() -> {
            click(gallery.get().findViewById(R.act_gallery_id.galleryFull), 0);
            assertEquals(PhotoReviewList.class.getName(), Flow.awaitStarted(gallery.get()).getComponent().getClassName());
        });

        gallery.get().ReviewActPhoto(null);
        ActivityController<PhotoReviewList> reviews = next(gallery, PhotoReviewList.class);
        ((EditText) reviews.get().findViewById(R.photo_review_list.etReview)).setText("Great party");
        reviews.get().PublishReview(null);
        // The app's successCount reaching 1 marks the comment as posted.
        Flow.await("comment posted", () -> app().successCount == 1);
        back(reviews, gallery);
        // After coming back, the review button's label carries the photo's new comment count.
        assertEquals("评论(1)", ((Button) gallery.get().findViewById(R.act_gallery_id.btnReview)).getText().toString());
        int photoId = ((com.pelvivo.entity.Photo) photos(gallery.get()).get(0).get("photo")).getPhotoId();
        // The server's comment list is '&'-separated, so the text enclosed by '&' on both sides
        // shows it stored as a field of its own.
        assertTrue(Flow.call("ActionPhotoCommentServlet?photoId=" + photoId + "&pageIndex=", null).contains("&Great party&"));

        gallery.get().SharedActPhotoWithFriend(null);
        ActivityController<InVisitedFriend> pick = next(gallery, InVisitedFriend.class);
        assertEquals(2, pick.get().getIntent().getIntExtra("invisit_type", 0));
        ListView friends = pick.get().findViewById(R.invisited_friend_id.lvFreeFriends);
        // Exactly one row is awaited: the friend made above.
        Flow.await("friend row", () -> friends.getChildCount() == 1);
        ((CheckBox) friends.getChildAt(0).findViewById(R.invisited_friend_item.ckbInvisit)).performClick();
        pick.get().ConfirmSelect(null);
        Flow.offMainThread(() -> {
            back(pick, gallery);
            Flow.awaitToast("已经将图片分享给选择的好友");
        });
        Flow.settle();
        // After the share completes, the app's selectIds is back to empty.
        assertEquals("", app().selectIds);
    }

    /**
     * Returns an empty list while the gallery has no adapter yet, so the awaits above can poll
     * before the photos load.
     */
    private static List<Map<String, Object>> photos(ActGallery gallery) {
        Object adapter = ((Gallery) gallery.findViewById(R.act_gallery_id.galleryFull)).getAdapter();
        return adapter == null ? List.of() : ((ActGalleryAdapter) adapter).GetAdapterData();
    }
}
