// Stand-in for the legacy com.transsion.http library (used below SDK 26): a response's body.
package com.transsion.http;

public class HttpResponse {
    public final byte[] responseBody;

    public HttpResponse(byte[] responseBody) {
        this.responseBody = responseBody;
    }
}
