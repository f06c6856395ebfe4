/*
 * Holds the outcome of one request and ends it at most once. complete, fail and cancel all go
 * through the same compare-and-set in end(), so only the first caller cancels the timer, closes
 * the channel and notifies the handler; later calls do nothing.
 */
package h2.h2.h2.h13;

import h2.h2.h2.ResponseFuture;
import h2.h2.h2.StreamHandler;

import io.netty.channel.Channel;
import io.netty.util.Timeout;

import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 请求结果
 * - 只结束一次: 完成, 失败或取消
 * - 结束时关闭连接, 取消超时
 */
public class HttpFuture implements ResponseFuture {
  // 阻塞的 get() 返回 onCompleted() 的值
  public final CompletableFuture<Object> result = new CompletableFuture<>();
  public final AtomicBoolean done = new AtomicBoolean(false);
  public volatile StreamHandler handler;
  public volatile Channel channel;
  public volatile Timeout timeout;

  public boolean isDone() {
    return done.get();
  }

  // 关闭连接, 处理器收到 CancellationException
  public boolean cancel(boolean mayInterruptIfRunning) {
    return fail(new CancellationException("request cancelled"));
  }

  /**
   * The handler must already be set; if onCompleted throws, the handler also gets onThrowable and
   * the result completes exceptionally with that error.
   */
  public void complete() {
    if (!end()) return;
    try {
      result.complete(handler.onCompleted());
    } catch (Throwable t) {
      handler.onThrowable(t);
      result.completeExceptionally(t);
    }
  }

  /**
   * Returns false when the future had already ended, as for the channelInactive that follows the
   * close done by end() after a normal complete.
   */
  public boolean fail(Throwable t) {
    if (!end()) return false;
    handler.onThrowable(t);
    result.completeExceptionally(t);
    return true;
  }

  private boolean end() {
    if (!done.compareAndSet(false, true)) return false;
    Timeout t = timeout;
    if (t != null) t.cancel();
    Channel ch = channel;
    if (ch != null) ch.close();
    return true;
  }
}
