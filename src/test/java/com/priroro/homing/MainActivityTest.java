/*
 * Tests the main activity against a local HTTP server that each test fills with response bodies by
 * path. start points a built activity at that server before create. lastUrl reads what the WebView
 * last loaded, and awaitUrl waits for an expected URL while background work finishes. The cases
 * cover choosing the start page, the version check with bundle download and unzip, passing the
 * push token to the page, reloading on a new link, unzip's entry checks, and getString.
 */
package com.priroro.homing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.batch.android.Batch;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Response bodies by request path; a path missing from the map gets a 404 with no body.
     */
    private final Map<String, byte[]> served = new ConcurrentHashMap<>();
    /**
     * Every requested path in arrival order, so tests can check which downloads happened; both
     * collections are concurrent because requests are handled off the test thread.
     */
    private final List<String> requested = new CopyOnWriteArrayList<>();
    private HttpServer server;
    private String address;
    private File filesDir;

    @Before
    public void serve() throws IOException {
        // Port 0 lets the system pick a free port, which is read back into address below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requested.add(exchange.getRequestURI().getPath());
            byte[] body = served.get(exchange.getRequestURI().getPath());
            // A length of -1 sends no body, so a 404 only needs the exchange closed.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        address = "http://127.0.0.1:" + server.getAddress().getPort();
        filesDir = RuntimeEnvironment.getApplication().getFilesDir();
    }

    @After
    public void stop() {
        server.stop(0);
        // The push token is static, so it is cleared to keep one test's token out of the next.
        Batch.Push.setPushToken(null);
    }

    private ActivityController<MainActivity> start(Intent intent) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent);
        controller.get().address = address;
        controller.create();
        return controller;
    }

    private static String lastUrl(MainActivity activity) {
        // Runs pending main-looper work first, so URLs posted from other threads are loaded before
        // reading.
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup content = activity.findViewById(android.R.id.content);
        return shadowOf((WebView) content.getChildAt(0)).getLastLoadedUrl();
    }

    private static void awaitUrl(MainActivity activity, String url) throws InterruptedException {
        // Polls up to 150 times at 100 ms, about 15 seconds; the final assert reports the last URL
        // if it never matches.
        for (int i = 0; i < 150 && !url.equals(lastUrl(activity)); i++) {
            Thread.sleep(100);
        }
        assertEquals(url, lastUrl(activity));
    }

    private static byte[] zip(String... names) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String name : names) {
                zip.putNextEntry(new ZipEntry(name));
                // Names ending in a slash become empty directory entries, and each file holds its
                // own name, so tests can tell which entry an extracted file came from.
                zip.write(name.endsWith("/") ? new byte[0] : name.getBytes());
            }
        }
        return bytes.toByteArray();
    }

    private File installBundle() throws IOException {
        // Places a page under build in the files directory, as if a bundle were already installed.
        File index = new File(filesDir, "build/index.html");
        index.getParentFile().mkdirs();
        Files.write(index.toPath(), "page".getBytes());
        return index;
    }

    private static Intent link(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }

    @Test
    public void launchLoadsLaunchPageOrInstalledBundleWithLinkQuery() throws Exception {
        // With no link and no bundle, the packaged asset page is expected and the task stays in
        // front.
        MainActivity plain = start(new Intent(Intent.ACTION_MAIN)).get();
        assertEquals("file:///android_asset/www/index.html", lastUrl(plain));
        assertFalse(shadowOf(plain).isTaskMovedToBack());

        File index = installBundle();
        // The extra asks for a background start; the link's query ?user=7 is expected on the
        // installed index file.
        Intent intent = link("homing://open?user=7").putExtra("cdvStartInBackground", true);
        MainActivity linked = start(intent).get();
        assertEquals("file://" + index + "?user=7", lastUrl(linked));
        assertTrue(shadowOf(linked).isTaskMovedToBack());
    }

    @Test
    public void newVersionIsDownloadedUnzippedStoredAndShownAfterAFailedDownload() throws Exception {
        // The trailing newline checks that the version is read without it, since 5 is what gets
        // stored.
        served.put("/version.txt", "5\n".getBytes());
        ActivityController<MainActivity> controller = start(link("homing://open?user=7"));
        MainActivity activity = controller.get();
        // Waits until the bundle has been requested, failing with a 404 here, and alive is false;
        // the next intent is then expected to fetch it again, now served.
        for (int i = 0; i < 150 && (!requested.contains("/bundle.zip") || activity.alive); i++) {
            Thread.sleep(100);
        }
        served.put("/bundle.zip", zip("build/", "build/index.html", "build/js/", "build/js/app.js"));
        controller.newIntent(link("homing://open?user=7"));

        File index = new File(filesDir, "build/index.html");
        // An already running page is switched by injected JavaScript, so the expected URL is a
        // location.replace call.
        awaitUrl(activity, "javascript:location.replace('file://" + index + "?user=7');");
        assertEquals("build/index.html", new String(Files.readAllBytes(index.toPath())));
        assertTrue(new File(filesDir, "build/js/app.js").exists());
        // The archive is expected to be deleted after unzipping, with the new version recorded.
        assertFalse(new File(filesDir, "bundle.zip").exists());
        assertEquals("5", activity.getSharedPreferences("HOMING_PRIVATE_DATA", 0).getString("bundle_version", null));
    }

    @Test
    public void sameVersionDownloadsNothingThenPushTokenReachesPage() throws Exception {
        served.put("/version.txt", "5".getBytes());
        // Storing the same version the server reports should make the activity skip the bundle
        // download.
        RuntimeEnvironment.getApplication().getSharedPreferences("HOMING_PRIVATE_DATA", 0)
                .edit().putString("bundle_version", "5").commit();
        MainActivity activity = start(new Intent(Intent.ACTION_MAIN)).get();
        // Set only after start, so the token is expected to reach the page through a later
        // set_push_token call.
        Batch.Push.setPushToken("tok");

        awaitUrl(activity, "javascript:set_push_token('tok');");
        assertTrue(requested.contains("/version.txt"));
        assertFalse(requested.contains("/bundle.zip"));
    }

    @Test
    public void newLinkWhileRunningReloadsBundleWithItsQuery() throws Exception {
        File index = installBundle();
        ActivityController<MainActivity> controller = start(link("homing://open?user=7"));
        controller.newIntent(link("homing://open?user=8&name=O'Brien"));
        // The apostrophe is expected as \x27 so it cannot end the single-quoted JavaScript string.
        String reload = "javascript:location.replace('file://" + index + "?user=8&name=O\\x27Brien');";
        assertEquals(reload, lastUrl(controller.get()));

        // A link without a query changes nothing: the last URL and the stored query stay those of
        // the previous link.
        controller.newIntent(link("homing://open"));
        assertEquals(reload, lastUrl(controller.get()));
        assertEquals("user=8&name=O'Brien", controller.get().query);
    }

    @Test
    public void unzipExtractsFoldersAndFilesAndRefusesEntriesOutside() throws Exception {
        // Built but never created, so only its helper methods run and no page loads.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).get();
        File zipFile = new File(filesDir, "in.zip");
        File target = new File(filesDir, "out");

        Files.write(zipFile.toPath(), zip("a/", "a/b/", "a/b/c.txt", "d.txt"));
        activity.unzip(zipFile.getPath(), target.getPath());
        assertEquals("a/b/c.txt", new String(Files.readAllBytes(new File(target, "a/b/c.txt").toPath())));
        assertEquals("d.txt", new String(Files.readAllBytes(new File(target, "d.txt").toPath())));

        // An entry climbing out of the target with .. must be refused with an IOException before
        // anything is written outside.
        Files.write(zipFile.toPath(), zip("../x.txt"));
        try {
            activity.unzip(zipFile.getPath(), target.getPath());
            fail();
        } catch (IOException e) {
            assertEquals("Zip entry outside target directory: ../x.txt", e.getMessage());
        }
        assertFalse(new File(filesDir, "x.txt").exists());
    }

    @Test
    public void getStringJoinsLinesAndGivesNullOnFailure() throws Exception {
        served.put("/text", "one\ntwo\r\nthree\n".getBytes());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).get();
        // Both kinds of line break are dropped rather than replaced, and a 404 gives null instead
        // of an exception.
        assertEquals("onetwothree", activity.getString(address + "/text"));
        assertNull(activity.getString(address + "/missing"));
    }
}
