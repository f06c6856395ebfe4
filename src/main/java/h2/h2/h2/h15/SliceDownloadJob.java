/*
 * Downloads one file, optionally split into byte-range slices that are fetched concurrently, with
 * pause, resume and cancel. run() prepares the temp file and a slice manifest, then credits slices
 * already on disk, then polls every 100 ms. The manifest comes from the saved checksum file, from
 * a checksum service for listed hosts, or from a synthesized 5 MiB default. Each poll calls
 * dispatch() when sliceFinished is set, and dispatch() starts downloadSlice() requests up to
 * maxConcurrent. Each request's callback writes the slice file, checks it on completion and raises
 * sliceFinished. When nothing runs and every slice is done, verify() checks the whole temp file
 * and finish() renames it; the manifest and flags are shared between the polling thread and the
 * callback threads.
 */
package h2.h2.h2.h15;

import android.text.TextUtils;
import android.util.Log;

import com.transsion.core.CoreUtil;
import com.transsion.http2.Request;
import com.transsion.http2.impl.DownloadCallback;
import com.transsion.http2.reqeust.DownloadRequestBuilder;
import com.transsion.http2.util.FileUtils;
import com.transsion.http2.util.IOUtil;
import com.transsion.http2.util.StringUtils;
import com.transsion.http2.util.Utils;

import h2.h2.h2.HttpContent;
import h2.h2.h2.ResponseFuture;
import h2.h2.h2.StreamHandler.StreamAction;
import h2.h2.h2.h13.DataContent;
import h2.h2.h2.h13.HttpFuture;
import h2.h2.h2.h13.HttpResponse;
import h2.h2.h2.h13.h13.HttpClient;
import h2.h2.h2.h18.SliceManifest;
import h2.h2.h2.h19.DownloadReporter;
import h2.h2.h2.h9.ResponseHolder;

import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaders;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Locale;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 下载逻辑控制
 * - 分片
 * - 并发
 * - 暂停/继续
 */
public class SliceDownloadJob extends DownloadJob {

  /**
   * A remote checksum fetch happens only for URLs containing one of these hosts, and only when no
   * saved manifest was loaded.
   */
  public static final String[] CHECKSUM_HOSTS = {
      "static.content-cdn.example"
  };

  public final HttpClient client;
  public final DownloadParams params;

  // 并发数
  public int maxConcurrent = 1;

  /**
   * 0 means active; cancel() sets 1 for a pause and 2 for a cancel, and only state 2 makes a
   * cancelled slice delete its partial file in onThrowable. resume() resets it to 0.
   */
  public volatile int cancelState = 0;
  // 是否已经开始
  public volatile int started = 0;
  /**
   * Slice layout shared by the polling loop and every slice callback; it is kept across pause and
   * resume, so run() reuses it instead of reloading.
   */
  public SliceManifest manifest;

  public boolean debug = false;

  public final DownloadCallback callback;
  /**
   * Wake-up flag for the polling loop in run(): slice callbacks set it when a slice ends or the
   * slice list grows, and the loop clears it before each dispatch(). The constructor sets it, so
   * the first loop pass dispatches again right after the initial dispatch.
   */
  public final AtomicBoolean sliceFinished = new AtomicBoolean(false);

  public final DownloadReporter reporter;

  public SliceDownloadJob(HttpClient client, DownloadParams params, DownloadCallback callback) {
    this.sliceFinished.set(true);
    this.client = client;
    this.params = params;
    this.debug = params.isDebug();
    this.callback = callback;
    this.reporter = new DownloadReporter(params);

    // 并发数由网络类型决定
    int networkType = Utils.getNetworkType(CoreUtil.getContext()).ordinal();
    // Concurrency comes from the network type's ordinal: ordinal 1 gives 4, any ordinal n above 1
    // gives n - 1 (ordinal 3 gives 2), and ordinal 0 keeps the default of 1.
    if (networkType == 1) {
      maxConcurrent = 4;
    } else if (networkType > 1) {
      maxConcurrent = networkType - 1;
    }
  }

  @Override
  public void run() {
    if (debug) Utils.LOG.d("download job start");
    if (isCancelled()) {
      Utils.LOG.d("download job cancel");
      return;
    }
    // Once started is 1, cancel() also aborts in-flight slice requests; resume() resets it.
    started = 1;
    reporter.begin();
    DownloadCallback cb = callback;
    if (cb != null) {
      cb.onStart();
    }

    // 准备
    File tempFile = new File(params.tempPath());
    boolean loadSlice = false;
    // Labelled block: any break skips the rest of preparation and leaves loadSlice false, so
    // neither dispatch nor polling runs.
    prepare:
    {
      if (!tempFile.exists()) {
        try {
          File parent = tempFile.getParentFile();
          // A parent directory that is missing and cannot be created fails the job at once; an
          // exception here breaks out without calling the callback.
          if (!parent.exists() && !parent.mkdirs()) {
            cb = callback;
            if (cb != null) {
              cb.onFailure(params.request.url(), "can not create dir: " + parent.getAbsolutePath());
            }
            reporter.report(0L, 0L, "can not create dir: " + parent.getAbsolutePath(), 0);
            break prepare;
          }
        } catch (Exception e) {
          if (debug) Utils.LOG.e(Log.getStackTraceString(e));
          break prepare;
        }
      }
      reporter.report("02-Slice", params.sliced ? "true" : "false");
      // With sliced false this branch is skipped but loadSlice is still set, so later phases run
      // only if a manifest already exists.
      if (params.sliced) {
        String jsonFile = null;
        try {
          // A non-null manifest means this run follows a pause, so the existing slice state is
          // reused instead of rereading the checksum file.
          if (manifest == null) {
            jsonFile = FileUtils.read(params.checksumPath());
            if (!TextUtils.isEmpty(jsonFile)) {
              SliceManifest loaded = new SliceManifest(jsonFile);
              // Slice names are validated before the manifest is accepted, so a bad name throws
              // and leaves manifest null.
              checkSlicePaths(loaded);
              manifest = loaded;
              // Creates the temp file at the manifest's total size, the same size verify() later
              // requires.
              FileUtils.createFile(params.tempPath(), manifest.totalSize);
              reporter.report("03-ReuseSum", params.checksumPath());
            }
            if (manifest == null) {
              for (String host : CHECKSUM_HOSTS) {
                String url = params.request.url().toLowerCase();
                // Matching uses the lowercased URL; URLs containing .jpg, .webp or png are
                // excluded, and the first matching host triggers one synchronous fetch.
                if (url.contains(host) && !url.contains(".jpg") && !url.contains(".webp") && !url.contains("png")) {
                  fetchChecksum();
                  break;
                }
              }
            }
          } else {
            if (debug) Utils.LOG.d("pause -> resume " + manifest.name);
          }
          // If the temp file already has the expected size and whole-file MD5, the job finishes
          // straight away without sending any request.
          if (manifest != null) {
            // 临时文件完整且校验一致时直接完成
            boolean exist = manifest.totalSize == tempFile.length() &&
                TextUtils.equals(manifest.md5, FileUtils.getFileMD5String(tempFile));
            if (exist) {
              finish(0); // 校验正确直接跳过，进行拷贝
              break prepare;
            }
          } else { // 实在没拉到，就根据默认5M分片初始化一个
            // Fallback manifest with one slice ending at 5242880 bytes and no checksums; onHeaders
            // later recognises it by its empty MD5 and 5242880 total and reslices by the real
            // length.
            jsonFile = String.format(Locale.ENGLISH, "{\"name\": \"%s\",\"checksum\": \"\",\"checksumAlgo\": \"MD5\"," +
                "\"origin\": \"%s\",\"shards\": [{\"segmentTo\": %d,\"checksum\": \"\"}]}", params.request.name, params.request.url(), 5242880);
            manifest = new SliceManifest(jsonFile);
          }
        } catch (Exception e) {
          if (debug) Utils.LOG.e(Log.getStackTraceString(e));
          boolean res = FileUtils.deleteFiles(params.finalPath);
          if (debug) Utils.LOG.d(res ? "clean cache file success" : "clean cache file fail");
          if (manifest == null && cb != null) cb.onFailure(params.request.url(), e.getMessage());
        }
      }
      loadSlice = true;
    }
    /* 以上是为了构造slice列表 */

    /* 以下开始下载前准备 */
    if (loadSlice && manifest != null) {
      long downloaded = 0L;
      String path = params.finalPath;
      // 校验文件是否完整（已存在）
      for (SliceManifest.Slice slice : manifest.slices) {
        File file = new File(path + slice.name);
        boolean isCorrect = false;
        if (file.exists()) {
          isCorrect = file.length() == slice.length;
          if (!TextUtils.isEmpty(slice.md5)) {
            isCorrect = isCorrect && TextUtils.equals(slice.md5, FileUtils.getFileMD5String(file));
          }

          if (isCorrect) {
            if (debug) Utils.LOG.d("checksum is same " + file.getName());
            try {
              FileUtils.writeSlice(params.tempPath(), slice);
              slice.done.set(true);
              downloaded += file.length();
            } catch (Exception e) {
              e.printStackTrace();
            }
          }
        } else if (slice.done.get()) {
          downloaded += slice.length;
        }
        slice.retries.set(0);
        slice.path = file.getPath();
      }

      manifest.downloaded = downloaded;
      reporter.report("10-dl_begin", params.request.url(), maxConcurrent + "");
      // 发起下载
      dispatch();
    }

    // 轮询
    if (loadSlice && manifest != null) {
      // Polls every 100 ms until cancelled; a new dispatch happens only after a callback raises
      // sliceFinished, and a true result from dispatch() ends run().
      while (!isCancelled()) {
        if (sliceFinished.get()) {
          sliceFinished.set(false);
          if (dispatch()) break;
        }
        try {
          // Interruption does not end the loop; only cancellation or a terminal dispatch result
          // does.
          Thread.sleep(100L);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
      }
    }

  }


  @Override
  public boolean isCancelled() {
    // Pause (1) and cancel (2) both count as cancelled.
    return cancelState != 0;
  }

  @Override
  public void resume() {
    if (debug) Utils.LOG.d("resume");
    // Only clears the flags and restarts nothing; a later run() reuses the kept manifest and its
    // slice state.
    started = 0;
    cancelState = 0;
  }

  @Override
  public void cancel(boolean syncSlice, boolean notify) {
    if (debug) Utils.LOG.d("cancel resumable = " + syncSlice);
    cancelState = syncSlice ? 1 : 2;
    boolean cancelNow = started == 1;
    // In-flight requests are cancelled only after run() has started and only for sliced downloads
    // with a manifest; cancelState is set before this, so dispatch() starts nothing new.
    if (cancelNow && params.sliced && manifest != null) {
      for (SliceManifest.Slice slice : manifest.slices) {
        ResponseFuture future = slice.future;
        if (future != null && !((HttpFuture) future).isDone()) {
          ((HttpFuture) future).cancel(true);
        }
      }
    }
    DownloadCallback cb = callback;
    if (cb != null && notify) {
      if (syncSlice) {
        cb.onPause();
      } else {
        cb.onCancel();
      }
    }

  }

  @Override
  public void cancel() {
    // The no-argument form cancels without keeping slices and without notifying the callback.
    this.cancel(false, false);
  }

  /**
   * Returns true once the job reaches an end state (finished, verify failed, download failed or an
   * exception), and false while work remains or after cancellation.
   */
  public final boolean dispatch() {
    // Counts running slices, stopping at the limit; e.g. with maxConcurrent 2 and three slices
    // running, the count stays 2 and nothing new starts.
    int runningCount = 0;
    for (SliceManifest.Slice slice : manifest.slices) {
      if (slice.running.get()) {
        runningCount += 1;
        Utils.LOG.i("slice download, running " + slice.name);
        if (runningCount >= maxConcurrent) {
          break; // 最大并发数量
        }
      }
    }

    if (runningCount < maxConcurrent) {
      for (SliceManifest.Slice slice : manifest.slices) {
        // Starts idle, unfinished slices with fewer than 16 retries until the count reaches
        // maxConcurrent. A slice whose file is already complete is marked done inside
        // downloadSlice but still counts here, so the next poll re-dispatches; a slice that throws
        // is skipped without counting.
        if (!slice.running.get() && !slice.done.get() && slice.retries.get() < 16) {
          try {
            if (isCancelled()) {
              break;
            }
            downloadSlice(slice);
            runningCount += 1;
          } catch (Exception e) {
            if (debug) {
              Utils.LOG.e(Log.getStackTraceString(e));
            }
            continue;
          }

          if (runningCount >= maxConcurrent) {
            break;
          }
        }
      }
    }


    // Nothing running and not cancelled means no slice could start: either all are done, or each
    // remaining one failed to start or exhausted its retries, which ends the job as a failure.
    if (!isCancelled() && runningCount == 0) {
      try {
        boolean allDone = true;
        for (SliceManifest.Slice slice : manifest.slices) {
          if (!slice.done.get()) {
            allDone = false;
            break;
          }
        }
        // 全部下载成功
        if (allDone) {
          // 类似校验的同步操作直接执行
          if (verify()) {
            // The manifest's retry total goes into the success report.
            finish(manifest.retryCount());
          }
          return true;
        } else {
          reporter.report(manifest.downloaded, manifest.totalSize, "file download failed", manifest.retryCount());
          DownloadCallback cb = callback;
          if (cb != null) {
            cb.onFailure(params.request.url(), "file download failed");
          }
          return true;
        }
      } catch (Exception e) {
        if (debug) {
          Utils.LOG.e(Log.getStackTraceString(e));
        }
        return true;
      }
    }

    return false;
  }

  /**
   * Issues one ranged request for the slice; both onCompleted and onThrowable clear the slice's
   * running flag and raise sliceFinished when the request ends.
   */
  public final void downloadSlice(SliceManifest.Slice slice) {
    // 分片文件长度等于分片长度 - 直接完成
    // 文件长度不超过分片范围 - 从 start+file.length 追加请求
    // 文件长度超过分片范围 - 删除文件，重新下载
    Utils.LOG.i("slice download ->" + slice.name);
    try {
      File sliceFile = new File(slice.path);
      // Example: a slice [5242880, 10485760) with a 1000-byte file resumes at offset 5243880 and
      // appends, while a file longer than end - start is deleted and restarts at start.
      if (slice.length == sliceFile.length()) {
        slice.done.set(true);
        sliceFinished.set(true);
        FileUtils.writeSlice(params.tempPath(), slice);
        return;
      } else {
        if (sliceFile.length() > slice.end - slice.start) {
          sliceFile.delete();
          slice.offset = slice.start;
        } else {
          slice.offset = slice.start + sliceFile.length();
        }
      }
    } catch (Exception e) {
      if (debug) {
        Utils.LOG.e(e.getMessage());
      }
    }
    reporter.sliceBegin(slice.name, slice.offset, slice.offset > slice.start); // 开始分段下载

    Request request = new DownloadRequestBuilder(params).build();
    HttpHeaders headers = request.getHeaders();
    // The builder's headers are cleared so the request carries only the Range from here; slice end
    // is exclusive, hence end - 1, e.g. bytes=0-5242879 for the first default slice.
    headers.clear();
    headers.add("RANGE", "bytes=" + (slice.offset) + "-" + (slice.end - 1));
    if (debug) {
      Utils.LOG.d("sendRequest " + slice.name + " [" + slice.offset + "-" + slice.end + "]");
    }

    // Set before the request is issued so dispatch() already counts this slice as running.
    slice.running.set(true);

    StreamCallback streamCallback = new StreamCallback(reporter) {
      BufferedOutputStream output = null;
      final ResponseHolder holder = new ResponseHolder();

      @Override
      public StreamAction onStatus(HttpResponse status) throws Exception {
        if (debug) {
          Utils.LOG.d("onStatusReceived " + status.statusCode() + "," + slice.name);
        }
        reporter.report("18-data-status", slice.name, status.statusCode() + "");
        holder.response = status;
        if (status.statusCode() == HttpURLConnection.HTTP_OK
            || status.statusCode() == HttpURLConnection.HTTP_PARTIAL) {
          StreamAction action = StreamAction.CONTINUE;
          try {
            // Appends when resuming mid-slice; otherwise the slice file is truncated and written
            // from its start.
            boolean isAppend = (slice.offset > slice.start);
            if (output == null) {
              output = new BufferedOutputStream
                  (new FileOutputStream(new File(slice.path), isAppend), 65536);
            }
          } catch (Exception e) {
            if (debug) {
              Utils.LOG.e(Log.getStackTraceString(e));
            }
          }

          return action;
        } else {
          throw new IOException("net work code is wrong!!! " + status.statusCode());
        }
      }

      @Override
      public StreamAction onHeaders(HttpHeaders headers) throws Exception {
        if (debug) {
          Utils.LOG.d("onHeadersReceived " + headers.toString());
        }

        // check header
        holder.headers = (holder.headers == null) ? headers : holder.headers.add(headers);

        StreamAction action = StreamAction.CONTINUE;
        try {
          // Content-Range has the form bytes a-b/total, so the part after the slash is the full
          // file size.
          int code = holder.result().info.statusCode();
          if (code == HttpURLConnection.HTTP_PARTIAL) {// 上报真实长度
            long totalLength = Long.parseLong(headers.get(HttpHeaderNames.CONTENT_RANGE).split("/")[1]);
            Utils.LOG.d("totalLength  " + totalLength);
            if (!manifest.sizeReported) {
              reporter.report("171-resp-size", manifest.key, totalLength + "");
              manifest.sizeReported = true;
            }
            // 默认清单时按真实长度重新分片
            if (TextUtils.isEmpty(manifest.md5) && manifest.totalSize == 5242880L) {
              manifest.totalSize = totalLength;
              // 在第一次下载时候创建空文件，填充文件大小
              FileUtils.createFile(params.tempPath(), totalLength);
              // Example: a 1000-byte file shrinks slice 0 to end 1000, and the loop adds nothing
              // because ceil(1000 / 5242880.0) is 1.
              if (totalLength < 5242880L) { // 小于5M的文件只生成一个分片文件
                manifest.slices.get(0).length = totalLength;
                manifest.slices.get(0).end = totalLength;
              }
              long start = 5242880L;
              long end;
              for (int i = 1; i < Math.ceil(totalLength / 5242880.0); i++) {
                SliceManifest.Slice sli = new SliceManifest.Slice();
                sli.name = String.format(Locale.ENGLISH, ".tmp%03d", i);
                sli.start = start;

                end = (start += 5242880L);
                if (end <= totalLength) {
                  sli.end = end;
                  sli.length = 5242880L;
                } else {
                  sli.end = totalLength;
                  sli.length = totalLength % 5242880L;
                }
                sli.path = params.finalPath + sli.name;
                manifest.slices.add(sli);
              }
              // Saving the resliced manifest and raising sliceFinished lets the poll dispatch the
              // new slices while slice 0 is still downloading.
              manifest.save(params.checksumPath());
              sliceFinished.set(true);
            } else if (manifest.totalSize != totalLength) {
              reporter.report("170-len-err", manifest.key, totalLength + "," + manifest.totalSize);
            }
          }

          // A Content-Length of -1 aborts the stream; a missing header lets it continue.
          String length = headers.get(HttpHeaderNames.CONTENT_LENGTH);
          if (!TextUtils.isEmpty(length) && Long.parseLong(length) == -1) {
            action = StreamAction.ABORT;
          }
        } catch (Exception e) {
          if (debug) {
            Utils.LOG.e(Log.getStackTraceString(e));
          }
        }
        return action;
      }

      @Override
      public StreamAction onContent(HttpContent content) throws Exception {
        // Every chunk counts toward downloaded, even if the output could not be opened. Since the
        // counter only grows, even for slices later retried, progress is clamped to totalSize.
        StreamAction action = StreamAction.CONTINUE;
        try {
          BufferedOutputStream output = this.output;
          if (output != null) {
            output.write((((DataContent) content).bytes));
          }
          manifest.downloaded = manifest.downloaded + (((DataContent) content).bytes.length);
          DownloadCallback cb = callback;
          if (cb != null) {
            cb.onLoading(0, params.request.url(), Math.min(manifest.downloaded, manifest.totalSize), manifest.totalSize);
          }
        } catch (Exception ex) {
          if (debug) {
            Utils.LOG.e(Log.getStackTraceString(ex));
          }
          // Write failures are rethrown as IOException, ending this slice's stream.
          throw new IOException(ex.getMessage());
        }

        return action;
      }

      @Override
      public StreamAction onTrailingHeaders(HttpHeaders headers) {
        if (debug) {
          Utils.LOG.d("onTrailingHeadersReceived " + headers.toString());
        }
        holder.headers = (holder.headers == null) ? headers : holder.headers.add(headers);
        return StreamAction.CONTINUE;
      }

      @Override
      public Object onCompleted() throws Exception {
        Utils.LOG.i("slice download complete " + slice.name);
        if (debug) {
          Utils.LOG.d("onCompleted " + Thread.currentThread().getName() + "," + slice.name);
        }
        reporter.report("20-data-end", slice.name, "", slice.retries.get());
        reporter.report(slice.name, slice.length, "success");
        IOUtil.closeQuietly(output);
        try {
          File sliceFile = new File(slice.path);
          // Completion is judged by file size, plus MD5 when the slice has one; a mismatch deletes
          // the slice file and adds a retry, so dispatch() restarts it from scratch.
          boolean checkSumSame = slice.length == sliceFile.length();
          String errInfo = "";
          if (!checkSumSame) errInfo += " length is error! "+slice.length + "," + sliceFile.length();
          if (!TextUtils.isEmpty(slice.md5)) {
            String sum = FileUtils.getFileMD5String(sliceFile);
            checkSumSame = checkSumSame && TextUtils.equals(slice.md5, sum);
            errInfo += " check sum error! "+slice.md5 + "," + sum;
          }
          reporter.report("21-sum_result", slice.name, checkSumSame ? "true" : "false");
          if (checkSumSame) {
            slice.done.set(true);
            FileUtils.writeSlice(params.tempPath(), slice);
            reporter.report("24-merge", manifest.key, "success", manifest.retryCount());
          } else {
            FileUtils.deleteFile(slice.path);
            slice.retries.incrementAndGet();
          }

          // The manifest is saved after each completed slice, so the checksum file holds the
          // latest slice state.
          manifest.save(params.checksumPath());
        } catch (Exception e) {
          if (debug) {
            Utils.LOG.e(Log.getStackTraceString(e));
          }
          reporter.report("24-merge", manifest.key, e.getMessage(), manifest.retryCount());
        }
        // Clearing running and raising sliceFinished lets the polling loop dispatch the next
        // slice.
        slice.running.set(false);
        sliceFinished.set(true);
        return holder.result();
      }

      @Override
      public void onThrowable(Throwable t) {
        Utils.LOG.e("slice download throwable " + slice.name)  ;
        Utils.LOG.e(StringUtils.stackTrace2String(t));
        if (debug) {
          Utils.LOG.d("onThrowable " + t.getMessage() + "," + slice.name + "," + manifest.key);
        }
        reporter.report("19-data-fail", slice.name, t.getMessage(), slice.retries.get()); // 分段失败
        reporter.report(slice.name, slice.length, t.getMessage());
        IOUtil.closeQuietly(output);

        // Cancellation never counts as a retry; only a full cancel (state 2) deletes the partial
        // file, so a pause keeps it for resuming by offset.
        if (t instanceof CancellationException) {
          if (SliceDownloadJob.this.cancelState == 2) {
            FileUtils.deleteFile(slice.path);
          }
        } else {
          slice.retries.incrementAndGet();
        }
        slice.running.set(false);
        sliceFinished.set(true);
      }
    };

    // The future is kept on the slice so cancel() can abort it.
    slice.future = client.execute(request, streamCallback, null);
  }

  /**
   * The assembled temp file must have exactly totalSize bytes, and must match the manifest MD5
   * when there is one. On failure the checksum and temp files are deleted so a later run does not
   * reuse them; on success a final full-progress update is sent.
   */
  public final boolean verify() {
    String[] parts = new String[manifest.slices.size()];
    for (int i = 0; i < parts.length; i++) {
      parts[i] = manifest.slices.get(i).path;
    }
    String info = "";
    boolean isFileLegal = true;
    File file = new File(params.tempPath());
    isFileLegal &= manifest.totalSize == file.length();
    if (!isFileLegal) {
      info = info + " file size is error " + manifest.totalSize;
      reporter.report("22-total-sum", manifest.key, info);
    }
    if (isFileLegal && !TextUtils.isEmpty(manifest.md5)) {
      isFileLegal &= TextUtils.equals(manifest.md5, FileUtils.getFileMD5String(file));
      if (!isFileLegal) {
        info = info + "check sum diff: " + manifest.md5 + " " + FileUtils.getFileMD5String(file);
        reporter.report("22-total-sum", manifest.key, info);
      }
    }

    if (debug)
      Utils.LOG.d(isFileLegal ? "verify file checksum success" :"file checksum failed");
    reporter.merge(file.length(), isFileLegal ? "true" : "false");
    if (!isFileLegal) {
      // 清理失败
      try {
        FileUtils.deleteFile(params.checksumPath());
        FileUtils.deleteFile(params.tempPath());
      } catch (Exception e) {
        if (debug) {
          Utils.LOG.e(Log.getStackTraceString(e));
        }
      }

      DownloadCallback cb = callback;
      if (cb != null) {
        cb.onFailure(params.request.url(), info);
      }
      reporter.report(manifest.downloaded, manifest.totalSize, info, manifest.retryCount());
    } else {
      DownloadCallback cb = callback;
      if (cb != null) {
        cb.onLoading(0, params.request.url(), manifest.totalSize, manifest.totalSize);
      }
    }

    return isFileLegal;
  }


  /**
   * Blocks until the checksum download completes, then parses the result. Only a manifest whose
   * slice names pass checkSlicePaths replaces manifest and is saved to checksumPath. Any failure
   * leaves manifest null, so run() falls back to the default manifest.
   */
  public final void fetchChecksum() {
    String url = params.request.url() + ".checksum.json";
    try {
      URL sourceUrl = new URL(params.request.url());
      // The request uses only the source URL's path and query plus .checksum.json; if the URL
      // cannot be parsed, the suffix goes on the full URL instead.
      url = "https://checksum-gateway.example/files" + sourceUrl.getFile() + ".checksum.json";
    } catch (MalformedURLException e) {
      e.printStackTrace();
    }
    Request request = new DownloadRequestBuilder("GET", false).setUrl(url).build();
    reporter.report("04-DlSum", url);
    ResponseFuture future = client.execute(request, new ChecksumCallback(request, reporter), null);
    String jsonFile;
    try {
      // 同步等待校验文件下载结果
      jsonFile = (String) ((HttpFuture) future).result.get();
      if (!TextUtils.isEmpty(jsonFile)) {
        if (debug) {
          Utils.LOG.d("checksum.json " + jsonFile);
        }
        try {
          SliceManifest fetched = new SliceManifest(jsonFile);
          checkSlicePaths(fetched);
          manifest = fetched;
          FileUtils.createFile(params.tempPath(), manifest.totalSize);
          FileUtils.write(params.checksumPath(), jsonFile.getBytes(Charset.forName("UTF-8")));
        } catch (Exception e) {
          if (debug) {
            Utils.LOG.e(Log.getStackTraceString(e));
          }
          reporter.report("06-SumErr", e.getMessage());
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Each slice path is resolved canonically, and its parent must be the final file's directory. A
   * name that resolves elsewhere, for example one climbing with .., throws and rejects the whole
   * manifest.
   */
  private void checkSlicePaths(SliceManifest m) throws IOException {
    File base = new File(params.finalPath).getCanonicalFile().getParentFile();
    for (SliceManifest.Slice slice : m.slices) {
      File parent = new File(params.finalPath + slice.name).getCanonicalFile().getParentFile();
      if (base == null ? parent != null : !base.equals(parent)) {
        throw new IOException("invalid slice name: " + slice.name);
      }
    }
  }

  /**
   * Renames the temp file over any existing final file, then deletes the checksum file whether or
   * not the rename worked; retryCount is only passed through to the report.
   */
  public final void finish(int retryCount) {
    try {
      File tmp = new File(params.tempPath());
      File file = new File(params.finalPath);
      boolean deleteSuccess = true;
      if (file.exists()) {
        deleteSuccess = file.delete();
      }

      boolean success = deleteSuccess && tmp.renameTo(file);
      if (success) {
        DownloadCallback cb = callback;
        if (cb != null) {
          cb.onSuccess(params.request.url(), file);
          reporter.report(manifest.downloaded, manifest.totalSize, "success", retryCount);
        }
      } else if (callback != null) {
        String info = "";
        if (tmp.exists()) {
          info += " temp size is " + tmp.length();
        } else {
          info += " temp size is -1";
        }
        info += deleteSuccess ? " true" : " false";
        info += success ? " true" : " false";
        callback.onFailure(params.request.url(), "file rename failed " + params.request.url());
        reporter.report(manifest.downloaded, manifest.totalSize, "file rename failed " + info, retryCount);
      }

      FileUtils.deleteFile(params.checksumPath());
    } catch (Exception e) {
      if (debug) Utils.LOG.e(Log.getStackTraceString(e));
      DownloadCallback cb = callback;
      if (cb != null) {
        cb.onFailure(params.request.url(), e.getMessage());
        reporter.report(manifest.downloaded, manifest.totalSize, e.getMessage(), retryCount);
      }
    }
  }

}
