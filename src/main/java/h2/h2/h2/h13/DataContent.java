/*
 * Wraps one chunk of response body bytes, stored without copying.
 */
package h2.h2.h2.h13;

import h2.h2.h2.HttpContent;

public class DataContent implements HttpContent {
  public final byte[] bytes;

  public DataContent(byte[] bytes) {
    this.bytes = bytes;
  }
}
