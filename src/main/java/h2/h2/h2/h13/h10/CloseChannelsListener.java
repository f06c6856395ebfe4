/*
 * When the future it listens to completes, closes every channel still registered in the given
 * NettyGroup's channel group.
 */
package h2.h2.h2.h13.h10;

import io.netty.util.concurrent.Future;
import io.netty.util.concurrent.GenericFutureListener;

/** 事件循环组关闭后, 关闭组里仍持有的连接 */
public class CloseChannelsListener implements GenericFutureListener<Future<Object>> {
  public final NettyGroup group;

  public CloseChannelsListener(NettyGroup group) {
    this.group = group;
  }

  @Override
  public void operationComplete(Future<Object> future) {
    group.channels.close();
  }
}
