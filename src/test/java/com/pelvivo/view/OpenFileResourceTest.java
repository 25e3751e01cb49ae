/*
 * Drives the photo-upload file browser (OpenFileResource) under Robolectric against the servlets
 * reached through Flow. Each test logs in, creates albums and writes image files into device
 * storage. It then opens the browser, either from the album screens or directly with an Intent
 * carrying urlStr, imagePath and dirName, and walks folders with open. Finally it selects rows and
 * uploads them, checking each row's textStr result and what the server stored. The helpers column
 * and check both read the lvFiles list: column collects one key from every row map, and check
 * clicks rows by where their fileName sits in that column.
 */
package com.pelvivo.view;

import static com.pelvivo.view.PhotoSteps.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.pelvivo.Flow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Uploading photos through the device's file browser, and the rules it rests on. */
@RunWith(RobolectricTestRunner.class)
public class OpenFileResourceTest {

    @Test
    public void uploadPhotosIntoAnAlbumFromTheAlbums() throws Exception {
        int owner = logIn();
        // The returned album id is part of the server paths checked at the end, as
        // uploadImages/owner/dir/name.
        int dir = album(owner, "Trip", false);
        File camera = new File(storage(), "DCIM/Camera");
        // Two sizes, so the resize assertion below covers both a halved image and one kept at its
        // size.
        image(camera, "p1.jpg", 800, 600);
        image(camera, "p2.png", 400, 300);
        ActivityController<PhotoAlbum> albums = albums(owner);
        // The upload button offers a choice, and 添加照片 is the one that starts the browser, which
        // next then takes up from the albums screen.
        albums.get().findViewById(R.photoalbum.btnUpload).performClick();
        press("添加照片");
        ActivityController<OpenFileResource> browser = next(albums, OpenFileResource.class);

        // The camera entry shows a single folder, Camera, and that folder shows the two images
        // written above.
        open(browser.get(), "相机目录", 1);
        open(browser.get(), "Camera", 2);
        uploadAll(browser.get());
        Flow.awaitToast("图片已全部上传");
        assertEquals(List.of("上传成功", "上传成功"), column(browser.get(), "textStr"));
        pressBack(browser.get());
        back(browser, albums);

        // Row 1 of the album grid is the album made here; its photo count reads 2 once both
        // uploads are done.
        assertEquals("2", albumRows(albums.get()).get(1).get("dirPhotoNum").toString());
        assertTrue(app().list.isEmpty());
        // The cover is polled rather than asserted because it loads after the return; either
        // upload qualifies, since both are served 400 wide.
        Flow.await("cover", () -> ((Bitmap) albumRows(albums.get()).get(1).get("image")).getWidth() == 400);
        // The reply names each photo after an ampersand, so both file names must appear with that
        // prefix.
        String names = Flow.call("LoadImageServlet", "getPhotoNames&" + owner + "&" + dir);
        assertTrue(names, names.contains("&p1.jpg") && names.contains("&p2.png"));
        // the file is sent re-encoded: JPEG, sampled down to about 375 pixels on its longer side
        for (String path : new String[] {"p1.jpg", "thumbnail/p1.jpg", "p2.png"}) {
            byte[] served = served("uploadImages/" + owner + "/" + dir + "/" + path);
            // FF D8 is the JPEG start-of-image marker, expected even for the file uploaded as PNG.
            assertArrayEquals(new byte[] {(byte) 0xff, (byte) 0xd8}, new byte[] {served[0], served[1]});
            // Worked numbers: p1 at 800x600 comes back 400 wide, and p2 at 400x300 keeps its
            // width, so all three served files, the thumbnail included, are 400 wide.
            assertEquals(400, BitmapFactory.decodeByteArray(served, 0, served.length).getWidth());
        }
    }

    @Test
    public void uploadIntoAnEmptyAlbumFromItsGallery() throws Exception {
        int owner = logIn();
        album(owner, "Empty", false);
        image(new File(storage(), "Pics"), "e1.jpg", 300, 200);
        ActivityController<PhotoAlbum> albums = albums(owner);
        // Tapping the empty album's grid row shows the no-photos toast and still opens its
        // gallery, from which the upload button starts the browser.
        click(grid(albums.get()), 1);
        Flow.awaitToast("该相册暂时没有上传的图片,快上传几张美图吧");
        ActivityController<GelleryActivity> gallery = next(albums, GelleryActivity.class);
        gallery.get().findViewById(R.gallery_id.btnUpLoadImage).performClick();
        ActivityController<OpenFileResource> browser = next(gallery, OpenFileResource.class);
        open(browser.get(), "SD卡", -1);
        open(browser.get(), "Pics", 1);
        uploadAll(browser.get());
        pressBack(browser.get());
        back(browser, gallery);

        // The gallery is polled because the new photo arrives after the browser closes.
        Flow.await("the new photo in the gallery", () -> PhotoAlbumTest.full(gallery.get()).size() == 1);
        back(gallery, albums);
        assertEquals("1", albumRows(albums.get()).get(1).get("dirPhotoNum").toString());
    }

    @Test
    public void browsingListsFoldersAndImagesTenAPage() throws Exception {
        logIn();
        File many = new File(storage(), "Many");
        // Twelve images, m10 to m21, more than one page of ten.
        for (int i = 10; i < 22; i++) {
            image(many, "m" + i + ".jpg", 20, 20);
        }
        // Upper-case extension, hidden name, non-image and empty folder: all four must be left out
        // of the listing.
        image(many, "X.JPG", 20, 20);
        image(many, ".hidden.jpg", 20, 20);
        image(many, "notes.txt", 20, 20);
        new File(many, "Empty").mkdirs();
        // Sub holds one image, so it is the only listed folder; with the twelve images Many has 13
        // rows.
        image(new File(many, "Sub"), "s.bmp", 20, 20);
        image(new File(storage(), "DCIM/Camera"), "c.jpg", 20, 20);
        for (int i = 10; i < 30; i++) {
            image(new File(storage(), "Twenty"), "t" + i + ".jpg", 20, 20);
        }
        OpenFileResource browser = browser("1/1/", "1");

        open(browser, "SD卡", -1);
        // DCIM is left out of the storage root's listing.
        assertFalse(column(browser, "fileName").contains("DCIM"));
        open(browser, "Many", 10);
        ListView list = browser.findViewById(R.file_resource.lvFiles);
        assertEquals(1, list.getFooterViewsCount());
        HeaderViewListAdapter withFooter = (HeaderViewListAdapter) list.getAdapter();
        // The footer is the last position of the wrapping adapter, and its btnMore loads the next
        // page.
        withFooter.getView(withFooter.getCount() - 1, null, list).findViewById(R.foot_view_id.btnMore).performClick();
        Flow.await("second page", () -> rows(list).size() == 13);
        List<String> names = column(browser, "fileName");
        assertTrue(names.contains("Sub") && names.contains("m21.jpg"));
        // The leftovers here are the four unlisted entries; 13 rows are the twelve images plus
        // Sub.
        assertFalse(names.contains("X.JPG") || names.contains(".hidden.jpg") || names.contains("Empty") || names.contains("notes.txt"));
        // a folder opened after "more" starts at its first page
        open(browser, "Sub", 1);

        // a folder of exactly two pages: "more" brings the second, and the footer goes
        pressBack(browser);
        // Going back to Many shows only its first page of ten again.
        Flow.await("Many again", () -> rows(list).size() == 10);
        pressBack(browser);
        Flow.await("the storage's folders", () -> column(browser, "fileName").contains("Twenty"));
        open(browser, "Twenty", 10);
        withFooter = (HeaderViewListAdapter) list.getAdapter();
        withFooter.getView(withFooter.getCount() - 1, null, list).findViewById(R.foot_view_id.btnMore).performClick();
        Flow.await("Twenty's second page", () -> rows(list).size() == 20);
        // With all 20 of Twenty's images shown, the footer is removed.
        assertEquals(0, list.getFooterViewsCount());
    }

    @Test
    public void queueResults() throws Exception {
        int owner = logIn();
        int dir = album(owner, "Q", false);
        File folder = new File(storage(), "Queue");
        for (int i = 1; i <= 4; i++) {
            image(folder, "q" + i + ".jpg", 30, 20);
        }
        // q1 is put on the server first, so the browser's first batch reports it as already there.
        upload("PhotoAlbumServlet", owner + "/" + dir + "/q1.jpg", jpeg(30, 20));
        OpenFileResource browser = browser(owner + "/" + dir + "/", String.valueOf(dir));
        open(browser, "SD卡", -1);
        open(browser, "Queue", 4);
        check(browser, "q1.jpg", "q2.jpg");
        // Selected rows move into the queue first; upload sends the queue, and the title turns to
        // 继续上传 when the batch ends.
        browser.AddSelectImage(null);
        browser.UpLoadCheckedImages(null);
        Flow.await("first batch", () -> "继续上传".equals(title(browser)));
        // Rows report in queue order: q1 已存在, q2 上传成功.
        assertEquals(List.of("已存在", "上传成功"), column(browser, "textStr"));

        // each later batch sends only what it added
        for (String name : new String[] {"q3.jpg", "q4.jpg"}) {
            browser.AddImages(null);
            open(browser, "SD卡", -1);
            open(browser, "Queue", 4);
            check(browser, name);
            browser.AddSelectImage(null);
            browser.UpLoadCheckedImages(null);
            Flow.await("batch " + name, () -> "继续上传".equals(title(browser)));
            assertEquals(List.of("上传成功"), column(browser, "textStr"));
        }
        // Four records: q1 stored directly, plus q2, q3 and q4 uploaded in three batches.
        assertEquals(4, Flow.call("LoadImageServlet", "getPhotoNames&" + owner + "&" + dir).split(";").length);

        // a queue emptied by hand: upload says so
        image(folder, "q5.jpg", 30, 20);
        browser.AddImages(null);
        open(browser, "SD卡", -1);
        open(browser, "Queue", 5);
        check(browser, "q5.jpg");
        browser.AddSelectImage(null);
        Flow.await("queue", () -> "等待上传的图片".equals(title(browser)));
        ListView list = browser.findViewById(R.file_resource.lvFiles);
        android.view.View checkBox = list.getAdapter().getView(0, null, list).findViewById(R.file_resource_item_id.ckbUpload);
        // Two clicks on the only queued row's checkbox, then 确定, leave the queue empty.
        checkBox.performClick();
        checkBox.performClick();
        press("确定");
        Flow.await("queue emptied", () -> rows(list).isEmpty());
        browser.UpLoadCheckedImages(null);
        Flow.awaitToast("你没有选择任何上传的图片");
    }

    @Test
    public void failedRepliesEndTheRowAndTheQueueGoesOn() throws Exception {
        logIn();
        File folder = new File(storage(), "Bad");
        image(folder, "b1.jpg", 30, 20);
        image(folder, "b2.jpg", 30, 20);
        // An unknown servlet makes every row end as 上传失败, not stop the batch.
        Intent intent = new Intent(app(), OpenFileResource.class).putExtra("urlStr", Flow.SERVLETS + "NoSuchServlet")
                .putExtra("imagePath", "1/1/").putExtra("dirName", "1");
        OpenFileResource browser = start(OpenFileResource.class, intent).get();
        open(browser, "SD卡", -1);
        open(browser, "Bad", 2);
        uploadAll(browser);
        assertEquals(List.of("上传失败", "上传失败"), column(browser, "textStr"));

        // an album the server does not have: its text is the row's result
        browser = browser("1/999999/", "999999");
        open(browser, "SD卡", -1);
        open(browser, "Bad", 2);
        uploadAll(browser);
        assertEquals(List.of("相册不存在", "相册不存在"), column(browser, "textStr"));

        // after a batch that failed whole, the next batch queues only what it adds
        OpenFileResource again = browser;
        image(folder, "b3.jpg", 30, 20);
        again.AddImages(null);
        open(again, "SD卡", -1);
        open(again, "Bad", 3);
        check(again, "b3.jpg");
        again.AddSelectImage(null);
        Flow.await("queue", () -> "等待上传的图片".equals(title(again)));
        // The queue lists b3 alone, not the failed b1 and b2.
        assertEquals(List.of("b3.jpg"), column(again, "fileName"));
    }

    /** The browser as PhotoAlbum opens it for an album. */
    private static OpenFileResource browser(String imagePath, String dirId) {
        // imagePath is the owner/album prefix with a trailing slash, the same form the test uses
        // for the file stored directly; dirName carries the album id.
        Intent intent = new Intent(app(), OpenFileResource.class).putExtra("urlStr", Flow.SERVLETS + "PhotoAlbumServlet")
                .putExtra("imagePath", imagePath).putExtra("dirName", dirId);
        return start(OpenFileResource.class, intent).get();
    }

    private static void check(OpenFileResource browser, String... names) {
        // Each name must be on the page now shown, since rows are clicked by their position in the
        // current fileName column.
        ListView list = browser.findViewById(R.file_resource.lvFiles);
        List<String> shown = column(browser, "fileName");
        for (String name : names) {
            click(list, shown.indexOf(name));
        }
    }

    private static List<String> column(OpenFileResource browser, String key) {
        List<String> out = new ArrayList<>();
        for (Map<String, Object> row : rows(browser.findViewById(R.file_resource.lvFiles))) {
            // String.valueOf turns a missing key into the text "null", so a row without the key
            // still yields an entry.
            out.add(String.valueOf(row.get(key)));
        }
        return out;
    }
}
