/*
 * Receives a download's events: start, progress by index and URL, success with its file, failure,
 * pause and cancel.
 */
package com.transsion.http2.impl;

import java.io.File;

public interface DownloadCallback {
    void onStart();

    void onLoading(int index, String url, long current, long total);

    void onSuccess(String url, File file);

    void onFailure(String url, String msg);

    void onPause();

    void onCancel();
}
