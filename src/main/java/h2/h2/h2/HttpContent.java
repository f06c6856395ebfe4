package h2.h2.h2;

/** 响应体的一段 */
public interface HttpContent {
}
