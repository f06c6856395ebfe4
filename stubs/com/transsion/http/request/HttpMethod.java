// Stand-in for the legacy com.transsion.http library (used below SDK 26): request methods.
package com.transsion.http.request;

public enum HttpMethod {
    GET, POST
}
