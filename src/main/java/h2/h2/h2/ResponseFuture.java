package h2.h2.h2;

/** 一次请求的结果 */
public interface ResponseFuture {
}
