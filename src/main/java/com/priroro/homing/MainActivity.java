/*
 * Hosts a Cordova WebView that shows a locally stored web bundle when one exists, or the default
 * launch URL otherwise. On creation and on each new intent it starts a background check that
 * fetches a remote version string and compares it with the version saved in shared preferences.
 * When they differ it downloads a zip, replaces the build directory with its contents, records the
 * version and sends the page to the new index. The encoded query of the intent's URI is kept in a
 * field and appended to every local URL loaded. After each version fetch that returns text it also
 * polls for a push token and passes it to the page through a JavaScript call.
 */
package com.priroro.homing;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.batch.android.Batch;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity
        implements Runnable{
    /**
     * Chunk size shared by the zip extraction and download copy loops.
     */
    private static final int BUFFER_SIZE = 4096;

    /**
     * Uses mkdir, which creates only one level, for the target and for each directory entry; any
     * entry resolving outside the target aborts the whole extraction with an IOException, and
     * entries already written stay on disk.
     */
    public void unzip(String zip, String location) throws IOException {
        File f = new File(location);
        if(!f.exists()) {
            f.mkdir();
        }

        // The trailing separator makes the prefix test match whole directory names: a target of
        // /data/files gives /data/files/, so /data/filesX/a fails.
        String basePath = f.getCanonicalPath() + File.separator;

        ZipInputStream zin = new ZipInputStream(new FileInputStream(zip));
        ZipEntry ze = null;
        try {
            while ((ze = zin.getNextEntry()) != null) {
                String path = location + File.separator + ze.getName();
                String canonicalPath = new File(path).getCanonicalPath();
                // Adding the separator here too lets an entry that resolves to the target
                // directory itself pass.
                if (!(canonicalPath + File.separator).startsWith(basePath)) {
                    zin.close();
                    throw new IOException("Zip entry outside target directory: " + ze.getName());
                }

                if (ze.isDirectory()) {
                    File unzipFile = new File(path);
                    unzipFile.mkdir();
                } else {
                    // A file whose parent directory was not created by an earlier entry makes
                    // FileOutputStream throw.
                    extractFile(zin, path);
                }
                zin.closeEntry();
            }
        } finally {
            zin.close();
        }
    }
    /**
     * read returns -1 at the end of the current entry, so only that entry's bytes are written; the
     * caller then closes the entry.
     */
    private void extractFile(ZipInputStream zipIn, String filePath) throws IOException {
        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(filePath));
        byte[] bytesIn = new byte[BUFFER_SIZE];
        int read = 0;
        try {
            while ((read = zipIn.read(bytesIn)) != -1) {
                bos.write(bytesIn, 0, read);
            }
        } finally {
            bos.close();
        }
    }

    /**
     * Lines are joined without their line breaks, so a body of "1.2\n" yields "1.2", which keeps
     * the version comparison exact.
     */
    private String readInputStream(InputStream stream) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
        StringBuilder response = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            response.append(line);
        }
        String output = response.toString();
        reader.close();
        return output;
    }

    /**
     * Any failure, including a status of 400 or more, which makes getInputStream throw, is printed
     * and yields null; the checker treats null as a reason to retry.
     */
    public String getString(String url) throws IOException {
        URL u = new URL(url);
        HttpURLConnection connection = (HttpURLConnection)u.openConnection();
        connection.setRequestMethod("GET");
        connection.setConnectTimeout(1200);
        connection.setReadTimeout(6000);
        connection.setInstanceFollowRedirects(false);

        try {
            InputStream stream = connection.getInputStream();
            String output = readInputStream(stream);
            stream.close();
            connection.disconnect();
            return output;
        }  catch (Exception e) {
            e.printStackTrace();
        }

        connection.disconnect();
        return null;
    }

    /**
     * Throws for any status other than 200 before the old file is touched; otherwise overwrites
     * bundle.zip in the files directory, the same path the checker unzips from.
     */
    void downloadBundle(String url) throws Exception {

        int count;

        URL u = new URL(url);
        HttpURLConnection connection = (HttpURLConnection)u.openConnection();
        connection.connect();


        // expect HTTP 200 OK, so we don't mistakenly save error report
        // instead of the file
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new Exception("not found!");
        }

        // this will be useful to display download percentage
        // might be -1: server did not report the length
        int fileLength = connection.getContentLength();

        // download the file
        InputStream stream = connection.getInputStream();

        File outputfile = new File(String.format("%s/bundle.zip", getFilesDir().getAbsoluteFile()));
        deleteRecursive(outputfile);

        OutputStream output = new FileOutputStream(outputfile);

        byte data[] = new byte[BUFFER_SIZE];
        long total = 0;
        try {
            while ((count = stream.read(data)) != -1) {
                total += count;
                // publishing the progress....
                if (fileLength > 0) {
                    // Progress is logged only when the server sent a length.
                    Log.v("hello_world", total + "/" + fileLength);
                }
                output.write(data, 0, count);
            }
        } finally {
            output.close();
            stream.close();

            connection.disconnect();
        }
    }

    // A value for a JavaScript string in a javascript: URL, which the WebView percent-decodes before it runs
    static String jsString(String value) {
        // Backslash goes first so escapes added afterwards are not escaped again; for example a'b
        // becomes a\x27b, and %27 becomes \x2527, which the WebView's percent-decoding leaves
        // alone.
        return value.replace("\\", "\\x5c").replace("'", "\\x27").replace("%", "\\x25");
    }

    /**
     * Children are deleted first because File.delete does not remove a non-empty directory; the
     * result of delete is ignored.
     */
    void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles()) {
                deleteRecursive(child);
            }
        }

        fileOrDirectory.delete();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v("hello_world", "on create");

        Intent intent = getIntent();
        if (intent != null) {
            Bundle b = getIntent().getExtras();
            // The cdvStartInBackground extra sends the task to the back.
            if(null != b && b.getBoolean("cdvStartInBackground", false)) {
                moveTaskToBack(true);
            }
            Uri data = intent.getData();
            if (data != null) {
                String tmpQuery = data.getEncodedQuery();
                // The query starts as "", so any non-null query from the launch URI replaces it.
                if (tmpQuery != null && !tmpQuery.equals(query)) {
                    this.query = tmpQuery;
                }
            }
        }
        this.dataDir = getFilesDir().getAbsoluteFile().toString();

        // A previously extracted bundle takes precedence over launchUrl.
        File f = new File(String.format("%s/build/index.html", dataDir));
        if (f.exists()) {
            String url = String.format("file://%s/build/index.html?%s", this.dataDir, this.query);
            Log.v("hello_world", "launching: " + url);
            this.loadUrl(url);
        } else {
            this.loadUrl(launchUrl);
        }

        this.startChecking();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.v("hello_world", "new_intent");
        this.recheck(intent);
    }


    /**
     * Set in onCreate; recheck and the checker thread build paths from it, so onCreate must run
     * first.
     */
    String dataDir;
    String query = "";
    /**
     * Navigates the already loaded page with location.replace rather than recreating the activity,
     * and only when the intent carries a query; a check is started in every case.
     */
    void recheck(Intent intent) {

        if (intent != null) {

            Uri data = intent.getData();
            if (data != null) {
                String query = data.getEncodedQuery();
                if (query != null) {
                    this.query = query;

                    File f = new File(String.format("%s/build/index.html", this.dataDir));
                    if (f.exists()) {
                        String url = String.format("file://%s/build/index.html?%s", this.dataDir, this.query);
                        Log.v("hello_world", "launching: " + url);
                        // The URL is escaped because it is placed inside a single-quoted
                        // JavaScript string.
                        this.appView.loadUrl(String.format("javascript:location.replace('%s');", jsString(url)));
                    }
                }
            }
        }

        this.startChecking();
    }

    boolean findingToken = false;
    /**
     * The thread polls every 2.5 seconds until the SDK reports a token, hands the first one to the
     * page, then ends.
     */
    void updatePush() {

        if (findingToken) {
            return;
        }

        (new Thread(() -> {
            findingToken = true;
            String token = null;
            while (token == null) {
                try {
                    Thread.sleep(2500);

                    token = Batch.Push.getLastKnownPushToken();
                    if (token != null) {

                        String finalToken = token;
                        // The WebView must be called on the UI thread.
                        this.runOnUiThread(() -> {

                            this.appView.loadUrl(String.format("javascript:set_push_token('%s');", finalToken));

                        });


                    }
                } catch (Exception e) {

                    e.printStackTrace();
                }
            }
        })).start();
    }

    /**
     * True while a check thread runs, so repeated intents do not start parallel checks.
     */
    boolean alive = false;
    String address = "https://updates.example";
    void startChecking() {

        if (alive) {
            return;
        }
        alive = true;

        (new Thread(() -> {
            String version = null;
            // A null fetch result sleeps 500 ms and tries again; the loop ends once any version
            // text arrives.
            while (version == null) {
                try {

                    version = getString(String.format("%s/version.txt", address));
                    Log.v("hello_world", String.format("Host version is %s", version));
                    if (version != null) {
                        SharedPreferences prefs = getSharedPreferences("HOMING_PRIVATE_DATA", MODE_PRIVATE);
                        // The default "0" means the first run downloads unless the server also
                        // reports "0".
                        String storedVersion = prefs.getString("bundle_version", "0");
                        if (!version.equals(storedVersion)) {
                            Log.v("hello_world", "Downloading bundle");
                            downloadBundle(String.format("%s/bundle.zip", address));

                            // The old build tree is removed before unzipping so files dropped from
                            // the new bundle do not remain.
                            deleteRecursive(new File(String.format("%s/build", dataDir)));
                            unzip(String.format("%s/bundle.zip", dataDir), dataDir);
                            deleteRecursive(new File(String.format("%s/bundle.zip", dataDir)));

                            SharedPreferences.Editor editor = prefs.edit();
                            // Reached only after download and extraction succeed; if either
                            // throws, the version is not stored, the loop exits because version is
                            // set, and the next check downloads again.
                            editor.putString("bundle_version", version);
                            editor.apply();
                            String url = String.format("file://%s/build/index.html?%s", this.dataDir, this.query);
                            Log.v("hello_world", "launching: " + url);

                            Thread.sleep(2150);

                            this.runOnUiThread(() -> this.appView.loadUrl(String.format("javascript:location.replace('%s');", jsString(url))));

                        }

                        // Runs after every successful version fetch, whether or not a new bundle
                        // was installed.
                        updatePush();

                        alive = false;
                        return;
                    }

                    Thread.sleep(500);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Reached when an exception occurred after the version was fetched.
            alive = false;
        })).start();
    }

    /**
     * Empty; the threads here run lambdas, not this method.
     */
    @Override
    public void run() {
    }
}
