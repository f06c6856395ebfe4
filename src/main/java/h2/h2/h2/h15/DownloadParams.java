/*
 * Derives cache paths from the final path, e.g. x/a.apk gives x/a.apk.temp and
 * x/a.apk.checksum.json, the names FileUtils.deleteFiles clears; isDebug follows the log level of
 * the shared tag.
 */
package h2.h2.h2.h15;

import android.util.Log;

import com.transsion.http2.util.Utils;

/** 下载参数 */
public class DownloadParams {
  public static final String TEMP_SUFFIX = ".temp";

  public final h3_2 request;
  public final String finalPath;
  // 只支持分片下载
  public final boolean sliced = true;

  public DownloadParams(h3_2 request) {
    this.request = request;
    this.finalPath = request.h27;
  }

  public boolean isDebug() {
    return Log.isLoggable(Utils.TAG, Log.DEBUG);
  }

  public String tempPath() {
    return finalPath + TEMP_SUFFIX;
  }

  public String checksumPath() {
    return finalPath + ".checksum.json";
  }
}
