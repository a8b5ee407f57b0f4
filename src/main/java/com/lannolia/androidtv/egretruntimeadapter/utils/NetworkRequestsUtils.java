/*
 * Sends each GET on its own new thread and calls the callback on that same thread, not on the main
 * thread. A 200 answer gives the body as UTF-8 text, any other status gives that status code, and
 * an IOException gives CONNECTION_FAILED. A caller that updates views from the callback has to
 * post back to the main thread.
 */
package com.lannolia.androidtv.egretruntimeadapter.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class NetworkRequestsUtils {

    /** The code handed to {@link CallBack#onFailured(int)} when no answer came. */
    public static final int CONNECTION_FAILED = -1;

    public interface CallBack {
        void onSuccessed(String result);

        void onFailured(int code);
    }

    /** GETs the URL with the parameters as its query, off the main thread. */
    public static void sendGETRequest(final String url, final Map<String, String> params, final CallBack callBack) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    StringBuilder query = new StringBuilder();
                    // Builds the query from the map in its iteration order, and an empty map adds
                    // nothing. URLEncoder uses form encoding, so a space becomes +. The map
                    // {channel=znds} gives "?channel=znds". A null map, key or value throws a
                    // NullPointerException, which the IOException catch does not handle, so the
                    // callback is never called.
                    for (Map.Entry<String, String> param : params.entrySet()) {
                        query.append(query.length() == 0 ? "?" : "&")
                                .append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                                .append(URLEncoder.encode(param.getValue(), "UTF-8"));
                    }
                    connection = (HttpURLConnection) new URL(url + query).openConnection();
                    // getResponseCode sends the request. An unreachable host throws here, and the
                    // catch turns that into CONNECTION_FAILED.
                    int code = connection.getResponseCode();
                    if (code != HttpURLConnection.HTTP_OK) {
                        callBack.onFailured(code);
                        return;
                    }
                    callBack.onSuccessed(readAll(connection.getInputStream()));
                } catch (IOException e) {
                    callBack.onFailured(CONNECTION_FAILED);
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        }).start();
    }

    /**
     * Collects the raw bytes and decodes them only at the end, so a multibyte UTF-8 character
     * split across two reads still decodes correctly. The try block closes the stream afterwards.
     */
    private static String readAll(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int read; (read = input.read(buffer)) != -1; ) {
                out.write(buffer, 0, read);
            }
            return out.toString("UTF-8");
        }
    }
}
