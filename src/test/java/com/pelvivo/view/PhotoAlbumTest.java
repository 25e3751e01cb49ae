/*
 * Robolectric tests that drive the album grid, the create-album dialog, the upload target chooser,
 * the gallery, cover setting and photo reviews through the app's real screens. Each test logs in a
 * fresh member, seeds albums and JPEGs through the servlets with album() and upload(), and then
 * opens PhotoAlbum with albums(), which returns only once the grid adapter has rows. Screens are
 * chained with next(), which stops the starting activity, and back(), which destroys the top one
 * and restarts the one below. Work that finishes asynchronously, such as covers, thumbnails,
 * toasts and review pages, is polled with Flow.await and not asserted at once.
 */
package com.pelvivo.view;

import static com.pelvivo.view.PhotoSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.Spinner;

import com.pelvivo.Flow;
import com.pelvivo.adapter.GalleryFullAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.Map;

/** The photo album jobs: albums, creating one, viewing, setting the cover, reviews. */
@RunWith(RobolectricTestRunner.class)
public class PhotoAlbumTest {

    @Test
    public void albumsShowMineWithTheTileAndAnothersPublicOnes() throws Exception {
        // The owner's grid has the create tile at position 0 and then the albums in creation
        // order, so Empty, Trip and Diary land at 1, 2 and 3. That makes 4 rows, with Diary
        // created secret.
        int owner = logIn();
        album(owner, "Empty", false);
        int trip = album(owner, "Trip", false);
        album(owner, "Diary", true);
        // The body path is owner/dirId/file, which puts a.jpg into the Trip album.
        upload("PhotoAlbumServlet", owner + "/" + trip + "/a.jpg", jpeg(40, 30));

        PhotoAlbum mine = albums(owner).get();
        List<Map<String, Object>> rows = albumRows(mine);
        assertEquals(4, rows.size());
        assertEquals("Trip", rows.get(2).get("dirName"));
        View tile = grid(mine).getAdapter().getView(2, null, grid(mine));
        assertEquals("共1张", ((android.widget.TextView) tile.findViewById(R.photo_dir_item_id.tvDirPhotoNum)).getText().toString());
        assertEquals("Diary", rows.get(3).get("dirName"));
        assertEquals(View.VISIBLE, mine.findViewById(R.photoalbum.btnUpload).getVisibility());
        // Trip's cover arrives later than the row; the row is done once its bitmap is the
        // 40-pixel-wide upload.
        Flow.await("cover", () -> ((Bitmap) albumRows(mine).get(2).get("image")).getWidth() == 40);

        // A second logIn switches the login user, so albums(owner) now takes the visitor path with
        // visible=public. The secret Diary and the create tile drop out, leaving 2 rows: Empty at
        // 0 and Trip at 1.
        logIn();
        PhotoAlbum theirs = albums(owner).get();
        rows = albumRows(theirs);
        assertEquals(2, rows.size());
        assertEquals("Empty", rows.get(0).get("dirName"));
        // Even the album with no photos carries an image entry.
        assertNotNull(rows.get(0).get("image"));
        assertEquals(View.GONE, theirs.findViewById(R.photoalbum.btnUpload).getVisibility());
        Flow.await("visitor's cover", () -> ((Bitmap) albumRows(theirs).get(1).get("image")).getWidth() == 40);
    }

    @Test
    public void createAnAlbum() {
        int owner = logIn();
        album(owner, "Old", false);
        ActivityController<PhotoAlbum> screen = albums(owner);
        PhotoAlbum albums = screen.get();
        AlertDialog dialog = create(albums, "Secret", true);
        Flow.awaitToast("相册创建成功");
        // Rows go from 2 (tile and Old) to 3 once Secret is added.
        Flow.await("new row", () -> albumRows(albums).size() == 3);
        assertEquals("Secret", albumRows(albums).get(2).get("dirName"));
        assertFalse(dialog.isShowing());
        // visible=all lists the secret album with a count of 0 between its name and the next
        // field; the public listing must leave it out.
        assertTrue(Flow.call("PhotoAlbumServlet?userId=" + owner + "&visible=all", null).contains("&Secret&0&"));
        assertFalse(Flow.call("PhotoAlbumServlet?userId=" + owner + "&visible=public", null).contains("Secret"));

        // an album opened and left keeps its count; PersonPage gets the album total when the albums close
        click(grid(albums), 1);
        // Row 1 is Old, which has no photos.
        back(next(screen, GelleryActivity.class), screen);
        assertEquals("0", albumRows(albums).get(1).get("dirPhotoNum").toString());
        albums.GoBackToPersonPage(null);
        // Two albums exist at this point, Old and Secret, so the count is 2.
        assertEquals(2, app().successCount);
    }

    @Test
    public void albumNameRules() {
        int owner = logIn();
        album(owner, "Old", false);
        PhotoAlbum albums = albums(owner).get();
        // A failed submit leaves the same dialog showing, so each later type() call resubmits it.
        AlertDialog dialog = create(albums, "", false);
        Flow.awaitToast("请输入新相册名称");
        assertTrue(dialog.isShowing());
        // 21 letters, one over the 20-character limit.
        type(dialog, "abcdefghijklmnopqrstu");
        Flow.awaitToast("新相册名称长度不能超过20位");
        // "Old" already exists for this owner, so it is rejected as a duplicate.
        type(dialog, "Old");
        Flow.awaitToast("相册已存在，不能重复添加");
        assertTrue(dialog.isShowing());
        // the tile is no album: "0" is a name like any other
        type(dialog, "0");
        Flow.awaitToast("相册创建成功");
        Flow.await("the new album's row", () -> albumRows(albums).size() == 3);
    }

    @Test
    public void uploadGoesIntoTheAlbumChosenByName() {
        int owner = logIn();
        // A name containing a comma must still be one spinner entry: 2 albums give exactly 2
        // items, with Home at index 1.
        album(owner, "Trip,2024", false);
        int home = album(owner, "Home", false);
        storage(); // 添加照片 needs it mounted
        ActivityController<PhotoAlbum> albums = albums(owner);
        albums.get().findViewById(R.photoalbum.btnUpload).performClick();
        Spinner choice = (Spinner) shadowOf(Pages.dialog()).getView();
        assertEquals(2, choice.getCount());
        assertEquals("Home", choice.getItemAtPosition(1));
        choice.setSelection(1);
        press("添加照片");
        Intent browser = Flow.awaitStarted(albums.get());
        // The "dirName" extra carries Home's dirId as a string, not its name, and imagePath is
        // owner/dirId/.
        assertEquals(String.valueOf(home), browser.getStringExtra("dirName"));
        assertEquals(owner + "/" + home + "/", browser.getStringExtra("imagePath"));
    }

    @Test
    public void viewAnAlbumsPhotos() throws Exception {
        int owner = logIn();
        int dir = album(owner, "Trip", false);
        upload("PhotoAlbumServlet", owner + "/" + dir + "/a.jpg", jpeg(50, 40));
        upload("PhotoAlbumServlet", owner + "/" + dir + "/b.jpg", jpeg(60, 40));
        ActivityController<PhotoAlbum> albums = albums(owner);
        // Position 1 is Trip, the first album after the create tile.
        click(grid(albums.get()), 1);
        GelleryActivity gallery = next(albums, GelleryActivity.class).get();

        assertEquals("Trip", ((android.widget.TextView) gallery.findViewById(R.gallery_id.tvPhotoAlbum)).getText().toString());
        List<Map<String, Object>> thumbs = ((com.pelvivo.adapter.GalleryAdapter)
                ((Gallery) gallery.findViewById(R.gallery_id.gallery)).getAdapter()).GetAdapterData();
        // Thumbnails keep upload order, so index 1 is b.jpg at 60 wide and index 0 is a.jpg at 50
        // wide.
        Flow.await("thumbnails", () -> thumbs.size() == 2 && thumbs.get(1).get("bitmap") != null);
        assertEquals(60, ((Bitmap) thumbs.get(1).get("bitmap")).getWidth());
        List<Map<String, Object>> large = full(gallery);
        Flow.await("large image", () -> large.size() == 2 && large.get(0).get("bitmap") != null);
        assertEquals(50, ((Bitmap) large.get(0).get("bitmap")).getWidth());
    }

    @Test
    public void setTheCoverAndReviewAPhoto() throws Exception {
        int owner = logIn();
        int dir = album(owner, "Trip", false);
        upload("PhotoAlbumServlet", owner + "/" + dir + "/a.jpg", jpeg(50, 40));
        upload("PhotoAlbumServlet", owner + "/" + dir + "/b.jpg", jpeg(70, 40));
        ActivityController<PhotoAlbum> albums = albums(owner);
        click(grid(albums.get()), 1);
        ActivityController<GelleryActivity> gallery = next(albums, GelleryActivity.class);
        GelleryActivity screen = gallery.get();
        Flow.await("photos", () -> full(screen).size() == 2);
        ((Gallery) screen.findViewById(R.gallery_id.galleryFull)).setSelection(1);
        Flow.await("second photo", () -> full(screen).get(1).get("bitmap") != null);

        screen.findViewById(R.gallery_id.btnSetCover).performClick();
        Flow.awaitToast("已经成功设置为相册封面");
        // The album listing now starts with the cover file, the album name and the count, e.g.
        // b.jpg, Trip, 2.
        assertTrue(Flow.call("PhotoAlbumServlet?userId=" + owner + "&visible=all", null).startsWith("{b.jpg&Trip&2&"));

        screen.findViewById(R.gallery_id.btnReview).performClick();
        ActivityController<PhotoReviewList> reviews = next(gallery, PhotoReviewList.class);
        ((EditText) reviews.get().findViewById(R.photo_review_list.etReview)).setText("Nice one");
        reviews.get().PublishReview(null);
        Flow.await("review posted", () -> PhotoSteps.app().successCount == 1);
        // The review is read back from the server using the id of the photo shown at index 1.
        assertTrue(Flow.call("LoadImageServlet?photoId=" + photoId(screen, 1) + "&pageIndex=", null).contains("&Nice one&"));
        back(reviews, gallery);
        // Returning to the gallery updates the review count on its button.
        assertEquals("评论(1)", ((android.widget.Button) screen.findViewById(R.gallery_id.btnReview)).getText().toString());

        back(gallery, albums);
        // After the cover change, the album row shows the 70-pixel b.jpg with a count of "2".
        Flow.await("cover shown", () -> ((Bitmap) albumRows(albums.get()).get(1).get("image")).getWidth() == 70);
        assertEquals("2", albumRows(albums.get()).get(1).get("dirPhotoNum").toString());
    }

    @Test
    public void reviewsComeFiveAPageNewestFirst() throws Exception {
        int owner = logIn();
        int dir = album(owner, "R", false);
        // The reply starts with "{" and then the photo id up to the first "&"; substring(1,
        // indexOf('&')) takes that id.
        String reply = upload("PhotoAlbumServlet", owner + "/" + dir + "/r.jpg", jpeg(30, 20));
        String photo = reply.substring(1, reply.indexOf('&'));
        // Six reviews dated day 1 to day 6, so c6 is the newest and c1 the oldest.
        for (int i = 1; i <= 6; i++) {
            Flow.call("LoadImageServlet", "photoReview&" + photo + "&" + owner + "&c" + i + "&2024-01-0" + i + " 10:00:00");
        }
        ActivityController<PhotoAlbum> albums = albums(owner);
        click(grid(albums.get()), 1);
        ActivityController<GelleryActivity> gallery = next(albums, GelleryActivity.class);
        android.widget.Button review = gallery.get().findViewById(R.gallery_id.btnReview);
        Flow.await("review total", () -> "评论(6)".equals(review.getText().toString()));

        click(gallery.get().findViewById(R.gallery_id.galleryFull), 0); // a tap on the large image
        PhotoReviewList reviews = next(gallery, PhotoReviewList.class).get();
        com.pelvivo.custom.view.ReviewListView list = reviews.findViewById(R.photo_review_list.lvReviews);
        View more = reviews.findViewById(R.photo_review_list_id.moreLayout);
        // A page holds 5 reviews, so the first page shows c6 to c2 with "more" visible.
        Flow.await("first page", () -> list.getChildCount() == 5 && more.getVisibility() == View.VISIBLE);
        assertEquals("c6", ((android.widget.TextView) list.getChildAt(0).findViewById(R.review_item_id.tvComment)).getText().toString());
        reviews.LoadMoreData(null);
        // The second page adds the single remaining review, c1, at the end.
        Flow.await("second page", () -> list.getChildCount() == 6);
        assertEquals("c1", ((android.widget.TextView) list.getChildAt(5).findViewById(R.review_item_id.tvComment)).getText().toString());
    }

    /**
     * Gives an empty list while the large gallery has no adapter yet, so Flow.await conditions can
     * poll it before loading ends.
     */
    static List<Map<String, Object>> full(GelleryActivity gallery) {
        Object adapter = ((Gallery) gallery.findViewById(R.gallery_id.galleryFull)).getAdapter();
        return adapter == null ? List.of() : ((GalleryFullAdapter) adapter).GetAdapterData();
    }

    static int photoId(GelleryActivity gallery, int index) {
        // Each large-image row keeps its Photo entity under "photo".
        return ((com.pelvivo.entity.Photo) full(gallery).get(index).get("photo")).getPhotoId();
    }

    /** Taps the create tile and fills the dialog. */
    private static AlertDialog create(PhotoAlbum albums, String name, boolean secret) {
        // Position 0 of the owner's grid is the create tile, which opens the dialog.
        click(grid(albums), 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        ((CheckBox) dialog.findViewById(R.create_galley_id.ckbSectet)).setChecked(secret);
        type(dialog, name);
        return dialog;
    }

    private static void type(AlertDialog dialog, String name) {
        ((EditText) dialog.findViewById(R.create_galley_id.etPhotoAblum)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Flow.await("dialog", () -> true);
    }
}
