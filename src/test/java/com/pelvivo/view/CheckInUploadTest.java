package com.pelvivo.view;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.os.Environment;
import android.widget.ListView;

import com.pelvivo.Flow;
import com.pelvivo.adapter.FileListViewAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;

/** Uploading check-in photos from the place's screen through the device's file browser. */
@RunWith(RobolectricTestRunner.class)
public class CheckInUploadTest {
    /** In the file browser: taps the folder row shown by that name and waits for its rows. */
    static void open(OpenFileResource browser, String folder, int rows) {
        ListView list = browser.findViewById(R.file_resource.lvFiles);
        List<Map<String, Object>> shown = shown(list);
        for (int i = 0; i < shown.size(); i++) {
            if (folder.equals(shown.get(i).get("fileName"))) {
                list.performItemClick(null, i, i);
                Flow.await(folder, () -> rows < 0 || shown(list).size() == rows);
                return;
            }
        }
        throw new AssertionError("no folder " + folder);
    }

    static List<Map<String, Object>> shown(ListView list) {
        android.widget.ListAdapter adapter = list.getAdapter();
        if (adapter instanceof android.widget.HeaderViewListAdapter) {
            adapter = ((android.widget.HeaderViewListAdapter) adapter).getWrappedAdapter();
        }
        return ((FileListViewAdapter) adapter).getAdapterData();
    }

    @Test
    public void uploadedPhotosRaiseThePlacesPhotoTotal() throws Exception {
        String a = Talk.unique("uplA"), place = Talk.unique("华侨城");
        int record = Talk.checkIn(Talk.member(a), place, " ");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // the browser lists the storage root 10 a page: other tests' folders are cleared so this one is on the first
        java.nio.file.Path root = Environment.getExternalStorageDirectory().toPath();
        try (java.util.stream.Stream<java.nio.file.Path> old = java.nio.file.Files.walk(root)) {
            old.sorted(java.util.Comparator.reverseOrder()).filter(p -> !p.equals(root)).forEach(p -> p.toFile().delete());
        }
        File pics = new File(Environment.getExternalStorageDirectory(), Talk.unique("Pics"));
        pics.mkdirs();
        for (String name : new String[] {"s1.jpg", "s2.jpg"}) {
            try (FileOutputStream out = new FileOutputStream(new File(pics, name))) {
                Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        }
        SignIn signIn = Talk.signIn(a, place);
        assertEquals("0张照片", Talk.text(signIn, R.signin_id.tvPhotoTotal));

        signIn.UpLoadSignInPhoto(null);
        ActivityController<OpenFileResource> browser = Robolectric.buildActivity(OpenFileResource.class, Flow.awaitStarted(signIn)).setup();
        OpenFileResource files = browser.get();
        open(files, "SD卡", -1);
        open(files, pics.getName(), 2);
        files.DisSelectAllImage(null);
        files.AddSelectImage(null);
        files.UpLoadCheckedImages(null);
        Flow.await("uploads done", () -> "继续上传".equals(Talk.text(files, R.file_resource.tvSelectFile)));
        files.finish();
        browser.pause().stop().destroy();
        signIn.onRestart();
        assertEquals("2张照片", Talk.text(signIn, R.signin_id.tvPhotoTotal));
        assertEquals(2, Flow.call("SignInPhotoServlet?registerId=" + record, null).split(";").length);
    }
}
