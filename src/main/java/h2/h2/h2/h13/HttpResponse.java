/*
 * Holds a status code; statusCode() returns the same value.
 */
package h2.h2.h2.h13;

/** 响应状态 */
public class HttpResponse {
  public final int code;

  public HttpResponse(int code) {
    this.code = code;
  }

  public int statusCode() {
    return code;
  }
}
