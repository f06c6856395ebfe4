/*
 * Buffers a whole response body in memory for the checksum manifest: the status code is recorded,
 * each DataContent chunk is appended to body, headers and trailers are ignored, and every callback
 * returns CONTINUE. Failures are reported as step 06-SumErr with the URL and message instead of
 * being rethrown.
 */
package h2.h2.h2.h15;

import com.transsion.http2.Request;

import h2.h2.h2.HttpContent;
import h2.h2.h2.h13.DataContent;
import h2.h2.h2.h13.HttpResponse;
import h2.h2.h2.h19.DownloadReporter;

import io.netty.handler.codec.http.HttpHeaders;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;

/** 下载校验清单: 200 时返回响应体, 否则 null */
public class ChecksumCallback extends StreamCallback {
  public final Request request;
  public final ByteArrayOutputStream body = new ByteArrayOutputStream();
  /**
   * Stays 0 if no status arrives, so onCompleted then returns null.
   */
  public int code;

  public ChecksumCallback(Request request, DownloadReporter reporter) {
    super(reporter);
    this.request = request;
  }

  @Override
  public StreamAction onStatus(HttpResponse status) {
    code = status.statusCode();
    return StreamAction.CONTINUE;
  }

  @Override
  public StreamAction onHeaders(HttpHeaders headers) {
    return StreamAction.CONTINUE;
  }

  @Override
  public StreamAction onContent(HttpContent content) {
    // Any content that is not DataContent throws ClassCastException here.
    byte[] bytes = ((DataContent) content).bytes;
    body.write(bytes, 0, bytes.length);
    return StreamAction.CONTINUE;
  }

  @Override
  public StreamAction onTrailingHeaders(HttpHeaders headers) {
    return StreamAction.CONTINUE;
  }

  @Override
  public Object onCompleted() throws Exception {
    return code == HttpURLConnection.HTTP_OK ? body.toString("UTF-8") : null;
  }

  @Override
  public void onThrowable(Throwable t) {
    reporter.report("06-SumErr", request.getUrl(), t.getMessage());
  }
}
