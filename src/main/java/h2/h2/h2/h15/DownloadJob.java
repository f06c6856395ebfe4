package h2.h2.h2.h15;

/** 可暂停, 继续, 取消的任务 */
public abstract class DownloadJob implements Runnable {

  public abstract boolean isCancelled();

  public abstract void resume();

  // syncSlice: 暂停, 保留已下载部分; notify: 回调 onPause/onCancel
  public abstract void cancel(boolean syncSlice, boolean notify);

  public abstract void cancel();
}
