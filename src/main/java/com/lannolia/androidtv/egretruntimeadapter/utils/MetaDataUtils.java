/*
 * Reads one string value from the app's own manifest meta-data through the package manager.
 */
package com.lannolia.androidtv.egretruntimeadapter.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class MetaDataUtils {

    /** The application's meta-data string for the key; null when absent. */
    public static String getApplicationData(Context context, String key) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // metaData is null when the manifest declares none. Bundle.getString also returns null
            // when the key holds a value that is not a String.
            return info.metaData == null ? null : info.metaData.getString(key);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
