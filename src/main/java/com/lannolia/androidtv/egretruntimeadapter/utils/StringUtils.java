package com.lannolia.androidtv.egretruntimeadapter.utils;

import java.net.MalformedURLException;
import java.net.URL;

public class StringUtils {

    /** The trimmed URL when it is a well-formed http or https URL with a host; null otherwise. */
    public static String formatUrl(String url) {
        if (url == null || url.trim().isEmpty()) {
            return null;
        }
        String trimmed = url.trim();
        try {
            URL parsed = new URL(trimmed);
            boolean web = parsed.getProtocol().equals("http") || parsed.getProtocol().equals("https");
            return web && !parsed.getHost().isEmpty() ? trimmed : null;
        } catch (MalformedURLException e) {
            return null;
        }
    }
}
