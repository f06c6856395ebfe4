/*
 * Receives one HTTP response piece by piece; every step returns CONTINUE or ABORT, onCompleted
 * supplies the request's result value and onThrowable receives any failure.
 */
package h2.h2.h2;

import h2.h2.h2.h13.HttpResponse;

import io.netty.handler.codec.http.HttpHeaders;

/**
 * 响应处理
 * - 状态, 头部, 每段内容, 尾部头部依次回调
 * - ABORT 关闭连接并结束
 */
public interface StreamHandler {

  enum StreamAction {CONTINUE, ABORT}

  StreamAction onStatus(HttpResponse status) throws Exception;

  StreamAction onHeaders(HttpHeaders headers) throws Exception;

  StreamAction onContent(HttpContent content) throws Exception;

  StreamAction onTrailingHeaders(HttpHeaders headers) throws Exception;

  Object onCompleted() throws Exception;

  void onThrowable(Throwable t);
}
