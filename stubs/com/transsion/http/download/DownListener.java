// Stand-in for the legacy com.transsion.http library (used below SDK 26): told when a task ends other than by pause.
package com.transsion.http.download;

public interface DownListener {
    void onFinish(Object tag);
}
