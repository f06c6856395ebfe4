/*
 * Mutable request data that HttpClient reads field by field; a fresh one is a GET with an empty
 * header set.
 */
package h2.h2.h2.h15;

import com.transsion.http2.Request;

import io.netty.handler.codec.http.DefaultHttpHeaders;
import io.netty.handler.codec.http.HttpHeaders;

import java.io.File;

/** HTTP 请求 */
public class h5 implements Request {
  // 请求方式
  public String h2 = "GET";
  public Url h3;
  /**
   * Added to the outgoing request before Host and Connection are set, so those two override any
   * given here.
   */
  public HttpHeaders h6 = new DefaultHttpHeaders();
  // 请求体, 或从文件 h16 读取
  public byte[] h7;
  /**
   * When set, HttpClient sends this file's contents and ignores h7.
   */
  public File h16;
  // 超时 (ms)
  public int h18;
  public int h19;
  // tag
  public Object h26;

  @Override
  public String getUrl() {
    return h3.url();
  }

  @Override
  public HttpHeaders getHeaders() {
    return h6;
  }

  public static class Url {
    public final String url;

    public Url(String url) {
      this.url = url;
    }

    public String url() {
      return url;
    }
  }
}
