/*
 * Gathers status and headers; result() wraps their current values in a new HttpResult.
 */
package h2.h2.h2.h9;

import h2.h2.h2.h13.HttpResponse;
import h2.h2.h2.h13.HttpResult;

import io.netty.handler.codec.http.HttpHeaders;

public class ResponseHolder {
  public HttpResponse response;
  public HttpHeaders headers;

  public HttpResult result() {
    return new HttpResult(response, headers);
  }
}
