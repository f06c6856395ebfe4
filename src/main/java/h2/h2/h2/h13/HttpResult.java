/*
 * Pairs a status with its headers, both stored as given and possibly null.
 */
package h2.h2.h2.h13;

import io.netty.handler.codec.http.HttpHeaders;

public class HttpResult {
  public final HttpResponse info;
  public final HttpHeaders headers;

  public HttpResult(HttpResponse info, HttpHeaders headers) {
    this.info = info;
    this.headers = headers;
  }
}
