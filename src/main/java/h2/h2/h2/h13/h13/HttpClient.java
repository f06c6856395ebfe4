/*
 * execute builds a full request from an h5, arms the optional timer, then connects on a clone of
 * the shared bootstrap. The connect listener writes the request, and ResponseHandler in the
 * pipeline drives the StreamHandler until the last content or an ABORT completes the HttpFuture. A
 * timeout, a cancel, a connect error, a pipeline error or the connection closing all end that same
 * future through fail, which also closes the channel. bootstrap must be set by
 * NettyGroup.initBootstrap before the first execute.
 */
package h2.h2.h2.h13.h13;

import com.transsion.http2.Request;

import h2.h2.h2.ClientState;
import h2.h2.h2.ResponseFuture;
import h2.h2.h2.StreamHandler;
import h2.h2.h2.StreamHandler.StreamAction;
import h2.h2.h2.h13.DataContent;
import h2.h2.h2.h13.HttpFuture;
import h2.h2.h2.h13.HttpResponse;
import h2.h2.h2.h13.h10.NettyGroup;
import h2.h2.h2.h15.h5;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.DefaultFullHttpRequest;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpClientCodec;
import io.netty.handler.codec.http.HttpContent;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaderValues;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpObject;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.LastHttpContent;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.util.Timer;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.SSLException;

/**
 * HTTP/1.1 客户端 (http, https)
 * - 每个请求一条连接, 响应流式交给 StreamHandler
 * - 超时 h18 由 Timer 计时
 */
public class HttpClient {
  public final NettyGroup group;
  public final Timer timer;
  public final ClientState state;
  // 由 NettyGroup.initBootstrap 设置
  public Bootstrap bootstrap;
  // https 共用一个 (JDK 信任库)
  private SslContext sslContext;

  public HttpClient(NettyGroup group, Timer timer, ClientState state) {
    this.group = group;
    this.timer = timer;
    this.state = state;
  }

  /**
   * Errors while building or starting the request fail the returned future instead of escaping to
   * the caller; a caller may pass its own HttpFuture, otherwise a new one is made.
   */
  public ResponseFuture execute(Request request, StreamHandler handler, HttpFuture future) {
    final HttpFuture f = future == null ? new HttpFuture() : future;
    // Set before the try so the fail in the catch below can reach the handler.
    f.handler = handler;
    try {
      if (state.isClosed()) throw new IOException("client is closed");
      // Any Request type other than h5 fails the future with a ClassCastException.
      final h5 req = (h5) request;
      URI uri = new URI(request.getUrl());
      final boolean https = "https".equalsIgnoreCase(uri.getScheme());
      final String host = uri.getHost();
      final int port = uri.getPort() > 0 ? uri.getPort() : https ? 443 : 80;
      String path = uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
      if (uri.getRawQuery() != null) path += "?" + uri.getRawQuery();
      // The file h16 wins over the bytes h7; with neither the body is empty, as for a plain GET.
      byte[] body = req.h16 != null ? Files.readAllBytes(req.h16.toPath()) : req.h7 != null ? req.h7 : new byte[0];

      final FullHttpRequest http = new DefaultFullHttpRequest(HttpVersion.HTTP_1_1,
          HttpMethod.valueOf(req.h2), path, Unpooled.wrappedBuffer(body));
      // Caller headers go first so the Host and Connection values set next replace any the caller
      // gave.
      if (req.h6 != null) http.headers().add(req.h6);
      http.headers().set(HttpHeaderNames.HOST, uri.getPort() > 0 ? host + ":" + port : host)
          .set(HttpHeaderNames.CONNECTION, HttpHeaderValues.CLOSE);
      // An empty body gets no Content-Length header.
      if (body.length > 0) http.headers().set(HttpHeaderNames.CONTENT_LENGTH, body.length);
      // Built once and shared by all https requests; see sslContext.
      final SslContext ssl = https ? sslContext() : null;

      // A timeout of zero or less arms no timer; when it fires the future fails with
      // TimeoutException, which also closes the channel if one is already set.
      if (req.h18 > 0) {
        f.timeout = timer.newTimeout(t -> f.fail(new TimeoutException("request timeout " + req.h18 + "ms")),
            req.h18, TimeUnit.MILLISECONDS);
      }
      bootstrap.clone().handler(new ChannelInitializer<Channel>() {
        @Override
        protected void initChannel(Channel ch) {
          // TLS comes first in the pipeline, given the host and port for hostname checking, then
          // the HTTP codec and the response handler.
          if (ssl != null) ch.pipeline().addLast(ssl.newHandler(ch.alloc(), host, port));
          ch.pipeline().addLast(new HttpClientCodec(), new ResponseHandler(f));
        }
      }).connect(host, port).addListener((ChannelFutureListener) cf -> {
        // A refused or timed-out connect fails the future with its cause.
        if (!cf.isSuccess()) {
          f.fail(cf.cause());
          return;
        }
        // Stored before checking done: if end() ran earlier it saw no channel, so this branch must
        // close it; if end() runs later, it closes the stored one.
        f.channel = cf.channel();
        // Registered so closing the group's channels also closes this one.
        group.channels.add(cf.channel());
        if (f.done.get()) {
          cf.channel().close();
        } else {
          cf.channel().writeAndFlush(http);
        }
      });
    } catch (Throwable t) {
      f.fail(t);
    }
    return f;
  }

  /**
   * Synchronized so concurrent https requests build the context only once; the HTTPS endpoint
   * check makes TLS verify the server's hostname against its certificate.
   */
  private synchronized SslContext sslContext() throws SSLException {
    if (sslContext == null) sslContext = SslContextBuilder.forClient().endpointIdentificationAlgorithm("HTTPS").build();
    return sslContext;
  }

  // 状态, 头部, 每段内容, 尾部头部依次交给处理器; ABORT 或最后一段时结束
  static class ResponseHandler extends SimpleChannelInboundHandler<HttpObject> {
    final HttpFuture future;

    ResponseHandler(HttpFuture future) {
      this.future = future;
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, HttpObject msg) throws Exception {
      // Messages that arrive after an abort, timeout or cancel are dropped.
      if (future.isDone()) return;
      StreamHandler handler = future.handler;
      StreamAction action = StreamAction.CONTINUE;
      // Netty's response type is named in full because HttpResponse here means the project's
      // status wrapper.
      if (msg instanceof io.netty.handler.codec.http.HttpResponse) {
        io.netty.handler.codec.http.HttpResponse response = (io.netty.handler.codec.http.HttpResponse) msg;
        // An ABORT from onStatus skips onHeaders and any content in the same message.
        action = handler.onStatus(new HttpResponse(response.status().code()));
        if (action == StreamAction.CONTINUE) action = handler.onHeaders(response.headers());
      }
      if (msg instanceof HttpContent) {
        ByteBuf content = ((HttpContent) msg).content();
        if (action == StreamAction.CONTINUE && content.isReadable()) {
          // Copied out because SimpleChannelInboundHandler releases the message once channelRead0
          // returns.
          byte[] bytes = new byte[content.readableBytes()];
          content.readBytes(bytes);
          action = handler.onContent(new DataContent(bytes));
        }
        if (msg instanceof LastHttpContent) {
          HttpHeaders trailing = ((LastHttpContent) msg).trailingHeaders();
          if (action == StreamAction.CONTINUE && !trailing.isEmpty()) handler.onTrailingHeaders(trailing);
          // After the last content the response is over, so action becomes ABORT whatever
          // onTrailingHeaders returned, and complete runs below.
          action = StreamAction.ABORT;
        }
      }
      // ABORT here covers both an early stop by the handler and the normal end; either way
      // onCompleted runs once.
      if (action == StreamAction.ABORT) future.complete();
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
      // Exceptions thrown by the handler callbacks in channelRead0 land here too and fail the
      // future.
      future.fail(cause);
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) {
      // After complete or fail this is a no-op, since end() has already run; otherwise a server
      // closing early fails the request.
      future.fail(new IOException("connection closed"));
    }
  }
}
