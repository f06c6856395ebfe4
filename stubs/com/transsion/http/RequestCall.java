// Stand-in for the legacy com.transsion.http library (used below SDK 26): a download's url, target and tag.
package com.transsion.http;

public class RequestCall {
    public final String url;
    public final String pathname;
    public final Object tag;

    public RequestCall(String url, String pathname, Object tag) {
        this.url = url;
        this.pathname = pathname;
        this.tag = tag;
    }
}
