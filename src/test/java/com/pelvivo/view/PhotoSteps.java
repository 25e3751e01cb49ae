package com.pelvivo.view;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.KeyEvent;
import android.widget.AdapterView;
import android.widget.ListView;

import com.pelvivo.Flow;
import com.pelvivo.data.MyApp;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/** Steps the photo tests share: a member, images on the device's storage, screens driven as a user drives them. */
final class PhotoSteps {
    private static final AtomicInteger NEXT = new AtomicInteger((int) (System.nanoTime() % 100000) + 800000);

    private PhotoSteps() {
    }

    static MyApp app() {
        return (MyApp) RuntimeEnvironment.getApplication();
    }

    /** The screen the last member logged in reached. */
    static MyActivityManager home;

    /** A new member, logged in from the app's start; returns the id. */
    static int logIn() {
        int n = NEXT.incrementAndGet();
        int id = Flow.member("photo" + n + "@example.com", "secret" + n, "P" + n, true);
        home = Flow.logIn("photo" + n + "@example.com", "secret" + n);
        return id;
    }

    /** Creates an album through the server's own request; returns its dirId. */
    static int album(int owner, String name, boolean secret) {
        String reply = Flow.call("LoadImageServlet", "createPhotoAblum&" + owner + "/" + name + "&" + (secret ? 1 : 0));
        return Integer.parseInt(reply.replaceAll("[{}]", ""));
    }

    /** Uploads bytes as the app does (body "<path>|<bytes>"); returns the reply. */
    static String upload(String servlet, String path, byte[] bytes) throws IOException {
        java.net.HttpURLConnection conn = (java.net.HttpURLConnection) new java.net.URL(Flow.SERVLETS + servlet).openConnection();
        conn.setDoOutput(true);
        try (java.io.OutputStream out = conn.getOutputStream()) {
            out.write((path + "|").getBytes("utf-8"));
            out.write(bytes);
        }
        try (java.io.InputStream in = conn.getInputStream()) {
            return new String(in.readAllBytes(), "utf-8");
        }
    }

    /** GETs an image path under /photoFirend/; null when not served. */
    static byte[] served(String path) throws IOException {
        java.net.HttpURLConnection conn = (java.net.HttpURLConnection) new java.net.URL(
                Flow.SERVLETS.replace("servlet/", "") + path).openConnection();
        if (conn.getResponseCode() != 200) {
            return null;
        }
        try (java.io.InputStream in = conn.getInputStream()) {
            return in.readAllBytes();
        }
    }

    /** JPEG bytes of that size. */
    static byte[] jpeg(int width, int height) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** The viewed user's page (the member's own by its button), then its albums (EnterPhotoAlbum). */
    static ActivityController<PhotoAlbum> albums(int viewed) {
        PersonPage page = viewed == app().getLoginUser().getUserId() ? Pages.myPage(home)
                : Pages.pageOf(home, new String[] {"", String.valueOf(viewed)});
        String list = Flow.call("PhotoAlbumServlet?userId=" + viewed
                + (viewed == app().getLoginUser().getUserId() ? "&visible=all" : "&visible=public"), null);
        String total = String.valueOf(list.equals("{}") ? 0 : list.split(";").length);
        Flow.await("album total", () -> total.equals(Pages.text(page, R.person_page.tvPhotoAlbumTotal)));
        page.EnterPhotoAlbum(null);
        ActivityController<PhotoAlbum> albums = start(PhotoAlbum.class, Flow.awaitStarted(page));
        Flow.await("albums", () -> grid(albums.get()).getAdapter() != null && !albumRows(albums.get()).isEmpty());
        return albums;
    }

    static android.widget.GridView grid(PhotoAlbum albums) {
        return albums.findViewById(R.photoalbum.gvPhotoDirs);
    }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> albumRows(PhotoAlbum albums) {
        return ((com.pelvivo.adapter.GridViewAdapter) grid(albums).getAdapter()).getAdapterData();
    }

    /** The storage mounted, as the browser needs it; returns its root. */
    static File storage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        return Environment.getExternalStorageDirectory();
    }

    /** Writes a real JPEG of that size. */
    static File image(File dir, String name, int width, int height) throws IOException {
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    static <T extends Activity> ActivityController<T> start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** Opens the screen an activity started; the starting one stops meanwhile. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> ActivityController<T> next(ActivityController<? extends Activity> from, Class<T> type) {
        Intent intent = Flow.awaitStarted(from.get());
        if (!intent.getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError("started " + intent.getComponent());
        }
        from.pause().stop();
        return start(type, intent);
    }

    /** Closes a screen and returns to the one below. */
    static void back(ActivityController<? extends Activity> top, ActivityController<? extends Activity> below) {
        top.pause().stop().destroy();
        below.restart().start().resume();
        Flow.await("back", () -> true);
    }

    /** Waits for a dialog whose positive button says this, and presses it. */
    static void press(String button) {
        android.widget.Button[] found = new android.widget.Button[1];
        Flow.await("a dialog with " + button, () -> {
            android.app.AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
            found[0] = dialog == null || !dialog.isShowing() ? null : dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE);
            return found[0] != null && button.equals(found[0].getText().toString());
        });
        found[0].performClick();
    }

    static void click(AdapterView<?> view, int position) {
        view.performItemClick(null, position, position);
    }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> rows(ListView list) {
        android.widget.ListAdapter adapter = list.getAdapter();
        if (adapter instanceof android.widget.HeaderViewListAdapter) {
            adapter = ((android.widget.HeaderViewListAdapter) adapter).getWrappedAdapter();
        }
        return ((com.pelvivo.adapter.FileListViewAdapter) adapter).getAdapterData();
    }

    /** In the device's file browser: opens the folder row shown by that name and waits for its rows (any number if < 0). */
    static void open(OpenFileResource browser, String folder, int expectedRows) {
        ListView list = browser.findViewById(R.file_resource.lvFiles);
        // a folder's rows come from a worker thread, after its title
        Flow.await("row " + folder, () -> rows(list).stream().anyMatch(row -> folder.equals(row.get("fileName"))));
        List<Map<String, Object>> shown = rows(list);
        for (int i = 0; i < shown.size(); i++) {
            if (folder.equals(shown.get(i).get("fileName"))) {
                String name = new File(shown.get(i).get("filePath").toString()).getName();
                click(list, i);
                Flow.await(folder + " listed", () -> (expectedRows < 0 || rows(list).size() == expectedRows)
                        && name.equals(title(browser)));
                return;
            }
        }
        throw new AssertionError("no row " + folder + " in " + shown);
    }

    /** Checks every image shown, adds them to the queue, uploads and waits until all are done. */
    static void uploadAll(OpenFileResource browser) {
        browser.DisSelectAllImage(null);
        browser.AddSelectImage(null);
        Flow.await("queue", () -> "等待上传的图片".equals(title(browser)));
        browser.UpLoadCheckedImages(null);
        Flow.await("uploads done", () -> "继续上传".equals(title(browser)));
    }

    static String title(OpenFileResource browser) {
        return ((android.widget.TextView) browser.findViewById(R.file_resource.tvSelectFile)).getText().toString();
    }

    static void pressBack(Activity screen) {
        if (!screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))) {
            screen.finish();
        }
    }
}
