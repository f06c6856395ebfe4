package h2.h2.h2.h13.h10;

import io.netty.util.concurrent.Future;
import io.netty.util.concurrent.GenericFutureListener;

/** 事件循环组关闭后, 关闭组里仍持有的连接 */
public class h4_2 implements GenericFutureListener<Future<Object>> {
  public final h2_2 group;

  public h4_2(h2_2 group) {
    this.group = group;
  }

  @Override
  public void operationComplete(Future<Object> future) {
    group.channels.close();
  }
}
