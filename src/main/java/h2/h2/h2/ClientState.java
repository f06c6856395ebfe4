/*
 * Wraps a shared AtomicBoolean so HttpClient can ask whether the engine was closed.
 */
package h2.h2.h2;

import java.util.concurrent.atomic.AtomicBoolean;

/** 客户端所见的引擎关闭状态 */
public class ClientState {
  public final AtomicBoolean closed;

  public ClientState(AtomicBoolean closed) {
    this.closed = closed;
  }

  public boolean isClosed() {
    return closed.get();
  }
}
