/*
 * An h5 request that also carries a target path, tag and name.
 */
package h2.h2.h2.h15;

/** 下载请求 */
public class h3_2 extends h5 {
  // 目标路径
  public String h27;
  // tag
  public Object h28;
  public String name;

  public String url() {
    return h3.url();
  }
}
