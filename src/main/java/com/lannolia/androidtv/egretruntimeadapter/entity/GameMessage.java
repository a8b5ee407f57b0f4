/*
 * Holds a URL and a package name with plain getters and setters. Both stay null until they are
 * set.
 */
package com.lannolia.androidtv.egretruntimeadapter.entity;

/** The app download that the game offers. */
public class GameMessage {

    private String url;
    private String packageName;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }
}
