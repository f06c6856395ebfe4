/*
 * Fills one mutable request: the constructors set the method and, for a slice, copy fields from
 * the caller's request; build returns that same instance, not a copy.
 */
package com.transsion.http2.reqeust;

import android.net.Uri;

import h2.h2.h2.h15.DownloadParams;
import h2.h2.h2.h15.h3_2;
import h2.h2.h2.h15.h5;

public class DownloadRequestBuilder {
    private final h3_2 request = new h3_2();

    public DownloadRequestBuilder(String method, boolean debug) {
        request.h2 = method;
    }

    // 分片请求: 同一地址的 GET, 头部为副本, 分片的 Range 不会写回调用方的请求
    public DownloadRequestBuilder(DownloadParams params) {
        this("GET", params.isDebug());
        setUrl(params.request.url());
        request.h6 = params.request.h6.copy();
        request.h18 = params.request.h18;
        request.h19 = params.request.h19;
    }

    public DownloadRequestBuilder setUrl(String url) {
        request.h3 = new h5.Url(url);
        // The name is the URL's last path segment, e.g. a URL ending /dl/app.apk gives app.apk.
        request.name = Uri.parse(url).getLastPathSegment();
        return this;
    }

    public h3_2 build() {
        return request;
    }
}
