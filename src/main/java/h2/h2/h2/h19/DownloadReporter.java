/*
 * Turns each download step into one analytics event named by the step, with its values joined by
 * commas as the detail. The final result event adds the time since begin(), so begin must run
 * first; otherwise beginTime is 0 and the elapsed value is the current epoch time.
 */
package h2.h2.h2.h19;

import com.transsion.ga.AthenaAnalytics;

import h2.h2.h2.h15.DownloadParams;

/** 下载过程打点, 每次一个事件交给 AthenaAnalytics */
public class DownloadReporter {
  public final DownloadParams params;
  public long beginTime;

  public DownloadReporter(DownloadParams params) {
    this.params = params;
  }

  public void begin() {
    beginTime = System.currentTimeMillis();
    event("01-begin", params.request.url(), params.finalPath);
  }

  public void sliceBegin(String slice, long offset, boolean resumed) {
    event("11-slice_begin", slice, offset, resumed);
  }

  public void merge(long size, String result) {
    event("23-merge", size, result);
  }

  public void report(String step, String value) {
    event(step, value);
  }

  public void report(String step, String key, String value) {
    event(step, key, value);
  }

  public void report(String step, String key, String value, int retries) {
    event(step, key, value, retries);
  }

  /**
   * Chosen over the three-String report when the second argument is a long.
   */
  public void report(String slice, long length, String result) {
    event("25-slice_result", slice, length, result);
  }

  // 最终结果, 附带自 begin() 起的耗时
  public void report(long downloaded, long total, String result, int retries) {
    event("99-result", params.request.url(), downloaded, total, result, retries,
        System.currentTimeMillis() - beginTime);
  }

  private void event(String name, Object... values) {
    StringBuilder detail = new StringBuilder();
    for (Object value : values) {
      // Commas go only between values, e.g. 1024 and "ok" give "1024,ok"; a null value prints as
      // null.
      detail.append(detail.length() == 0 ? "" : ",").append(value);
    }
    AthenaAnalytics.onEvent(name, detail.toString());
  }
}
