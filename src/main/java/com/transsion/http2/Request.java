/*
 * Read-only access to a request's URL and Netty HTTP headers.
 */
package com.transsion.http2;

import io.netty.handler.codec.http.HttpHeaders;

public interface Request {
    String getUrl();

    HttpHeaders getHeaders();
}
