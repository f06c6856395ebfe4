/*
 * Owns the Netty event loop that HttpClient connects through and a channel group tracking open
 * connections, so both can be shut down together.
 */
package h2.h2.h2.h13.h10;

import h2.h2.h2.h13.h13.HttpClient;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.group.ChannelGroup;
import io.netty.channel.group.DefaultChannelGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.util.Timer;
import io.netty.util.concurrent.DefaultThreadFactory;
import io.netty.util.concurrent.GlobalEventExecutor;

/** 事件循环组与它持有的连接 */
public class NettyGroup {
  public final Timer timer;
  /**
   * Zero threads means Netty's default count; the daemon thread factory keeps these I/O threads
   * from holding the JVM open.
   */
  public final EventLoopGroup eventLoopGroup = new NioEventLoopGroup(0, new DefaultThreadFactory("netty-io", true));
  public final ChannelGroup channels = new DefaultChannelGroup(GlobalEventExecutor.INSTANCE);

  public NettyGroup(Timer timer) {
    this.timer = timer;
  }

  // 客户端连接所用的 bootstrap
  public void initBootstrap(HttpClient client) {
    // Each request clones this bootstrap and adds its own handler; connects give up after 15000
    // ms.
    client.bootstrap = new Bootstrap().group(eventLoopGroup).channel(NioSocketChannel.class)
        .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 15000);
  }
}
