package com.lannolia.androidtv.egretruntimeadapter.download.exception;

/** Why a download failed. */
public class NormalError extends Exception {

    /**
     * The message names the URL together with the HTTP code or the IOException.
     */
    public NormalError(String message) {
        super(message);
    }
}
