/*
 * Reads an optional deep link, server address and push token from system properties, then drives
 * the activity through create, start and resume. It then polls the main looper and prints each
 * newly loaded WebView URL, and asserts nothing.
 */
package com.priroro.homing;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.batch.android.Batch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: creates the real MainActivity in Robolectric, its host, and lets it run for about 15 seconds.
 * mvn -q test -Dtest=Launch -Dhoming.address=http://127.0.0.1:8000 -Dhoming.link='homing://open?user=7' -Dhoming.pushToken=abc
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void run() throws Exception {
        // Sends Android log output to the console alongside the printed URLs.
        ShadowLog.stream = System.out;
        String link = System.getProperty("homing.link");
        String token = System.getProperty("homing.pushToken");
        // With no link property the activity gets a plain main intent; otherwise the link becomes
        // the data of a view intent.
        Intent intent = link == null ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent);
        String address = System.getProperty("homing.address");
        if (address != null) {
            // Set on the built but not yet created activity, so every lifecycle step from create
            // on sees this server.
            controller.get().address = address;
        }
        if (token != null) {
            Batch.Push.setPushToken(token);
        }
        MainActivity activity = controller.create().start().resume().get();
        WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        String shown = null;
        // Robolectric runs posted main-thread work only when the looper is idled, so each 100 ms
        // round idles it before reading the URL.
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            shadowOf(Looper.getMainLooper()).idle();
            String url = shadowOf(webView).getLastLoadedUrl();
            // Prints a URL only when it differs from the one shown last, so repeated reads stay
            // silent.
            if (url != null && !url.equals(shown)) {
                System.out.println("WebView: " + url);
                shown = url;
            }
        }
    }
}
