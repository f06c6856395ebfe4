// Stand-in for the legacy com.transsion.http library (used below SDK 26): a download's callback.
package com.transsion.http.impl;

import java.io.File;

public abstract class DownloadCallback {
    public DownloadCallback(boolean log) {
    }

    public abstract void onFailure(String msg, String url);

    public abstract void onSuccess(String url, File localFile);

    public abstract void onLoading(String url, long total, long current);
}
