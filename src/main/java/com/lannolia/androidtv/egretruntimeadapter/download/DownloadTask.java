/*
 * Runs one HTTP GET on a background thread, streams the body into a file and reports to the
 * mission's listener through AsyncTask's progress channel. The number of progress values picks the
 * callback: a single value goes to onPrepared as the size, and a pair goes to onProgress as total
 * and downloaded. A null result means success and a non-null one carries the failure, so only
 * failures reach onError, and success shows up only as the last progress call.
 */
package com.lannolia.androidtv.egretruntimeadapter.download;

import android.os.AsyncTask;

import com.lannolia.androidtv.egretruntimeadapter.download.exception.NormalError;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a mission's URL into its folder, under the URL's last path segment. The
 * listener hears on the main thread: onPrepared with the size, onProgress as bytes
 * arrive (the last time with both sizes equal), onError when it fails.
 */
public class DownloadTask extends AsyncTask<Mission, Integer, NormalError> {

    /**
     * Set in doInBackground and read later by the main-thread callbacks, which need the listener
     * and the file.
     */
    private Mission mission;
    private File file;

    @Override
    protected NormalError doInBackground(Mission... missions) {
        mission = missions[0];
        HttpURLConnection connection = null;
        try {
            URL url = new URL(mission.url);
            connection = (HttpURLConnection) url.openConnection();
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                return new NormalError("HTTP " + code + " for " + url);
            }
            // Without a Content-Length header this is -1, so onPrepared and every in-loop
            // onProgress then get -1 as the total.
            int size = connection.getContentLength();
            file = new File(mission.dir, new File(url.getPath()).getName());
            publishProgress(size);
            int downloaded = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                // Reads in 8192-byte chunks. With a known length, e.g. 50000, the last call
                // reports 50000 of 50000. A body of known length 0 gets onPrepared(0) and no
                // onProgress at all.
                for (int read; (read = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, read);
                    downloaded += read;
                    publishProgress(size, downloaded);
                }
            }
            // With an unknown length no earlier pair had equal values, so one last call reports
            // the byte count as both total and downloaded.
            if (size < 0) {
                publishProgress(downloaded, downloaded);
            }
            return null;
        } catch (IOException e) {
            return new NormalError("download of " + mission.url + " failed: " + e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        if (values.length == 1) {
            mission.listener.onPrepared(values[0]);
        } else {
            mission.listener.onProgress(file, values[0], values[1]);
        }
    }

    @Override
    protected void onPostExecute(NormalError error) {
        if (error != null) {
            mission.listener.onError(error);
        }
    }
}
