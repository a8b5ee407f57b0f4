/*
 * Carries what DownloadTask reads: the URL, the target folder and the listener for its callbacks.
 * The fields are final and package-private, so only code in the download package can read them.
 */
package com.lannolia.androidtv.egretruntimeadapter.download;

import com.lannolia.androidtv.egretruntimeadapter.download.exception.NormalError;

import java.io.File;

/** A file to download into a folder, and who hears of it. */
public class Mission {

    public interface DownloadListener {
        void onError(NormalError errorCause);

        void onPrepared(int size);

        void onProgress(File todoFile, int totleSize, int downSize);
    }

    final String url;
    final File dir;
    final DownloadListener listener;

    public Mission(String url, File dir, DownloadListener listener) {
        this.url = url;
        this.dir = dir;
        this.listener = listener;
    }
}
