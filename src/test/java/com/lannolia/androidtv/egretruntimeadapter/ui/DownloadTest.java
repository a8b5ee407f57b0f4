/*
 * Checks what android_download from the game leads to. An installed app is launched. A valid URL
 * is fetched by the activity's download task into the external cache and handed to the installer.
 * An invalid URL or malformed JSON stops before any task exists. The last test runs DownloadTask
 * alone against a 404 answer and checks what its listener hears.
 */
package com.lannolia.androidtv.egretruntimeadapter.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;

import com.lannolia.androidtv.egretruntimeadapter.download.DownloadTask;
import com.lannolia.androidtv.egretruntimeadapter.download.Mission;
import com.lannolia.androidtv.egretruntimeadapter.download.exception.NormalError;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The game offers an app to download and install. */
public class DownloadTest extends GameTest {

    private static final String GAME_PACKAGE = "com.example.othergame";

    /**
     * Waits for the background work of the task held in the activity's private downloadTask field,
     * then idles the main looper so the queued progress and completion callbacks run.
     */
    private void finishDownload() throws Exception {
        AsyncTask<?, ?, ?> task = ReflectionHelpers.getField(activity, "downloadTask");
        // Blocks until doInBackground returns; throws TimeoutException after 10 seconds.
        task.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theApkIsDownloadedIntoTheCacheAndHandedToTheInstaller() throws Exception {
        // 50000 bytes takes several 8192-byte reads, and the non-zero last byte shows the file was
        // written to its end.
        byte[] apk = new byte[50000];
        apk[49999] = 7;
        serve("/files/other.apk", 200, apk);
        // The URL has no port, so it reaches port 80 where serve listens. The saved name other.apk
        // is the last segment of the URL's path.
        fromGame("android_download", "{\"url\":\"http://localhost/files/other.apk\",\"packageName\":\"" + GAME_PACKAGE + "\"}");
        finishDownload();
        File file = new File(activity.getExternalCacheDir(), "other.apk");
        assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
        Intent installer = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals(Uri.fromFile(file), installer.getData());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // Exactly one activity was started: the installer, once.
        assertNull(shadowOf(activity.getApplication()).getNextStartedActivity());
    }

    @Test
    public void anInvalidUrlToastsAndBadJsonIsCaught() {
        // The package is not installed here, so the URL itself decides, and its ftp scheme makes
        // it invalid.
        fromGame("android_download", "{\"url\":\"ftp://localhost/other.apk\",\"packageName\":\"" + GAME_PACKAGE + "\"}");
        assertEquals("应用下载URL不合法", ShadowToast.getTextOfLatestToast());
        fromGame("android_download", "{\"url\":");
        // Malformed JSON shows no second toast, and like the bad URL it leaves downloadTask unset.
        assertEquals(1, ShadowToast.shownToastCount());
        assertNull(ReflectionHelpers.getField(activity, "downloadTask"));
    }

    @Test
    public void anInstalledAppIsOpened() {
        PackageInfo info = new PackageInfo();
        info.packageName = GAME_PACKAGE;
        // The package needs both an install record and a MAIN/LAUNCHER activity, or no launch
        // intent resolves for it.
        shadowOf(activity.getPackageManager()).installPackage(info);
        ComponentName main = new ComponentName(GAME_PACKAGE, GAME_PACKAGE + ".Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(main, filter);
        fromGame("android_download", "{\"url\":\"http://localhost/files/other.apk\",\"packageName\":\"" + GAME_PACKAGE + "\"}");
        assertEquals(main, shadowOf(activity.getApplication()).getNextStartedActivity().getComponent());
        assertNull(ReflectionHelpers.getField(activity, "downloadTask"));
    }

    @Test
    public void aMissingFileReachesOnError() throws Exception {
        // HttpServer matches contexts by path prefix, so /files/ also answers /files/gone.apk.
        serve("/files/", 404, new byte[0]);
        List<String> heard = new ArrayList<>();
        DownloadTask task = new DownloadTask();
        // Uses DownloadTask directly, without the activity, and records every listener call in
        // order.
        task.execute(new Mission("http://localhost/files/gone.apk", activity.getExternalCacheDir(), new Mission.DownloadListener() {
            @Override
            public void onError(NormalError errorCause) {
                heard.add(errorCause.toString());
            }

            @Override
            public void onPrepared(int size) {
                heard.add("prepared");
            }

            @Override
            public void onProgress(File todoFile, int totleSize, int downSize) {
                heard.add("progress");
            }
        }));
        task.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        // A non-200 answer returns before any progress is published, so onPrepared and onProgress
        // never fire. Only the error is heard, and its text carries the status.
        assertEquals(1, heard.size());
        assertTrue(heard.get(0), heard.get(0).contains("404"));
    }
}
