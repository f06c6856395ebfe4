/*
 * Runs one upload through HttpClient and turns its JSON reply into an HttpCallback success or
 * failure; cancel aborts the running HttpFuture and the cancelled flag stops run from sending.
 */
package h2.h2.h2.h15;

import com.transsion.http2.impl.HttpCallback;
import com.transsion.http2.util.Utils;

import h2.h2.h2.h13.HttpFuture;
import h2.h2.h2.h13.h13.HttpClient;

import org.json.JSONObject;

import java.util.concurrent.CancellationException;

/**
 * HTTP 请求任务 (上传 POST)
 * - 应答 {code, message, data: {uploadCode, url}}, 与旧版 POST 分支相同
 * - 暂停/取消中止请求, 继续时重新发送
 */
public class HttpRequestJob extends DownloadJob {
  public final HttpClient client;
  public final h5 request;
  public final HttpCallback callback;
  public volatile boolean cancelled = false;
  /**
   * Volatile so a cancel on another thread sees the request that run started.
   */
  public volatile HttpFuture future;

  public HttpRequestJob(HttpClient client, h5 request, HttpCallback callback) {
    this.client = client;
    this.request = request;
    this.callback = callback;
  }

  @Override
  public void run() {
    if (isCancelled()) return;
    // 收集响应体, 按旧版 POST 分支应答
    future = (HttpFuture) client.execute(request, new ChecksumCallback(request, null) {
      @Override
      public Object onCompleted() throws Exception {
        String ret = body.toString("UTF-8");
        Utils.LOG.d(ret);
        // A reply that isn't this JSON shape throws here; HttpFuture.complete passes that error to
        // onThrowable, which reports code -1.
        JSONObject jsonObject = new JSONObject(ret);
        String msg = jsonObject.getString("message");
        int code = jsonObject.getInt("code");
        jsonObject = jsonObject.getJSONObject("data");
        int errorCode = jsonObject.getInt("uploadCode");
        String id = jsonObject.getString("url");
        // Success needs both codes to be 0; code 3 with uploadCode 1 reports onFailure(3, url,
        // message).
        if (code == 0 && errorCode == 0) {
          callback.onSuccess(0, request.getUrl(), id);
        } else {
          callback.onFailure(code, request.getUrl(), msg);
        }
        return ret;
      }

      @Override
      public void onThrowable(Throwable t) {
        // Cancellation comes from pause or cancel, so it is not reported as a failure.
        if (!(t instanceof CancellationException)) {
          callback.onFailure(-1, request.getUrl(), t.getMessage());
        }
      }
    }, null);
  }

  @Override
  public boolean isCancelled() {
    return cancelled;
  }

  @Override
  public void resume() {
    // Only clears the flag; the request goes out again only when run is called again.
    cancelled = false;
  }

  @Override
  public void cancel(boolean syncSlice, boolean notify) {
    cancelled = true;
    HttpFuture f = future;
    if (f != null) f.cancel(true);
  }

  @Override
  public void cancel() {
    cancel(false, false);
  }
}
