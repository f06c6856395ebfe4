/*
 * Outcome callback: status code and URL, plus an id or error text.
 */
package com.transsion.http2.impl;

public interface HttpCallback {
    void onSuccess(int statusCode, String url, String id);

    void onFailure(int statusCode, String url, String err);
}
