/*
 * Base for response handlers that carry a DownloadReporter; subclasses supply the StreamHandler
 * callbacks.
 */
package h2.h2.h2.h15;

import h2.h2.h2.h19.DownloadReporter;
import h2.h2.h2.StreamHandler;

/** 响应处理的基类 */
public abstract class StreamCallback implements StreamHandler {
  public final DownloadReporter reporter;

  public StreamCallback(DownloadReporter reporter) {
    this.reporter = reporter;
  }
}
