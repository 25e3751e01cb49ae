package com.pelvivo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.pelvivo.view.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (README): under Robolectric, the app's host here, builds the application from the
 * manifest, launches StartActivity and follows the screens it opens, printing each one's name.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        Activity screen = Robolectric.buildActivity(StartActivity.class).setup().get();
        System.out.println("screen: " + screen.getClass().getSimpleName());
        for (int i = 0; i < 5; i++) {
            Intent next = null;
            long end = System.currentTimeMillis() + 10000;
            while (next == null && System.currentTimeMillis() < end) {
                shadowOf(android.os.Looper.getMainLooper()).idle();
                next = shadowOf(screen).getNextStartedActivity();
            }
            if (next == null) {
                break;
            }
            screen = Flow.open(next);
            System.out.println("screen: " + screen.getClass().getSimpleName());
        }
    }
}
