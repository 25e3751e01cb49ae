/*
 * Uploads two images from a fresh folder through the file browser on a place's check-in screen. It
 * then checks that the screen's photo total and the server's photo list for the record both read
 * two. The browser is driven through a controller so that it can be finished and destroyed before
 * the place screen is restarted to refresh its total.
 */
package com.pelvivo.view;

import static org.junit.Assert.assertEquals;

import com.pelvivo.Flow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

/** Uploading check-in photos from the place's screen through the device's file browser. */
@RunWith(RobolectricTestRunner.class)
public class CheckInUploadTest {

    @Test
    public void uploadedPhotosRaiseThePlacesPhotoTotal() throws Exception {
        String a = Talk.unique("uplA"), place = Talk.unique("华侨城");
        int record = Talk.checkIn(Talk.member(a), place, " ");
        // the browser lists the storage root 10 a page: other tests' folders are cleared so this one is on the first
        Path root = PhotoSteps.storage().toPath();
        // Sorting in reverse puts children before their folders, so each folder is already empty
        // when it is deleted; the root itself is kept.
        try (Stream<Path> old = java.nio.file.Files.walk(root)) {
            old.sorted(Comparator.reverseOrder()).filter(p -> !p.equals(root)).forEach(p -> p.toFile().delete());
        }
        File pics = new File(root.toFile(), Talk.unique("Pics"));
        // Two small images in a uniquely named folder, so only they are uploaded.
        PhotoSteps.image(pics, "s1.jpg", 30, 20);
        PhotoSteps.image(pics, "s2.jpg", 30, 20);
        SignIn signIn = Talk.signIn(a, place);
        assertEquals("0张照片", Talk.text(signIn, R.signin_id.tvPhotoTotal));

        signIn.UpLoadSignInPhoto(null);
        ActivityController<OpenFileResource> browser = Robolectric.buildActivity(OpenFileResource.class, Flow.awaitStarted(signIn)).setup();
        PhotoSteps.open(browser.get(), "SD卡", -1);
        PhotoSteps.open(browser.get(), pics.getName(), 2);
        PhotoSteps.uploadAll(browser.get());
        browser.get().finish();
        browser.pause().stop().destroy();
        // onRestart reloads the place's summary after the browser closes.
        signIn.onRestart();
        assertEquals("2张照片", Talk.text(signIn, R.signin_id.tvPhotoTotal));
        // The server lists the record's photos separated by ';', so two entries mean both uploads
        // were stored.
        assertEquals(2, Flow.call("SignInPhotoServlet?registerId=" + record, null).split(";").length);
    }
}
