/*
 * Runs file downloads and HTTP requests on a fixed thread pool, choosing a back end by Android API
 * level. Below Android O (API 26) it wraps com.transsion.http download tasks and blocking calls,
 * tracking downloads in downloadTasks. From O on it runs Netty-based jobs that share one
 * NettyGroup, HttpClient and wheel timer, tracking them in nettyTasks. Both maps key work by an
 * id, so a new request under a known id cancels the earlier one, and pause, cancel and resume find
 * work by that id. getEngine lazily builds the shared instance; close runs its shutdown once and
 * clears instance, after which execute logs and returns.
 */
package com.transsion.http2;

import android.os.Build;

import com.transsion.core.CoreUtil;
import com.transsion.ga.AthenaAnalytics;
import com.transsion.http.HttpResponse;
import com.transsion.http.RequestCall;
import com.transsion.http.builder.HttpBuilder;
import com.transsion.http.download.DownLoaderTask;
import com.transsion.http.request.HttpMethod;
import com.transsion.http2.impl.DownloadCallback;
import com.transsion.http2.impl.HttpCallback;
import com.transsion.http2.util.Utils;

import h2.h2.h2.ClientState;
import h2.h2.h2.h13.h10.CloseChannelsListener;
import h2.h2.h2.h13.h10.NettyGroup;
import h2.h2.h2.h13.h13.HttpClient;
import h2.h2.h2.h15.DownloadJob;
import h2.h2.h2.h15.DownloadParams;
import h2.h2.h2.h15.HttpRequestJob;
import h2.h2.h2.h15.SliceDownloadJob;
import h2.h2.h2.h15.h3_2;
import h2.h2.h2.h15.h5;

import io.netty.util.HashedWheelTimer;
import io.netty.util.Timer;
import io.netty.util.concurrent.DefaultThreadFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadEngine {
    public final ExecutorService executor; //任务执行线程池
    /**
     * Set once by close(); from O on it is also handed to HttpClient through ClientState, so both
     * see the same flag.
     */
    public AtomicBoolean closed = new AtomicBoolean(false);

    /**
     * These three stay null below API 26, because only the O-and-later branch of the constructor
     * creates them.
     */
    public NettyGroup nettyGroup = null;
    public HttpClient httpClient = null;
    public Timer timer = null;

    /**
     * Holds only pre-O tasks, keyed by their tag (the request URL); the synchronized wrapper makes
     * each single get, put or remove atomic.
     */
    public final Map<Object, DownLoaderTask> downloadTasks = Collections.synchronizedMap(new HashMap<Object, DownLoaderTask>());

    /**
     * Static, so numbering runs on across engines, giving netty-dl-0, netty-dl-1 and so on.
     */
    public static int threadIndex = 0;

    /**
     * volatile is what makes the double-checked locking in getEngine publish a fully built engine.
     */
    public static volatile DownloadEngine instance;

    /**
     * Holds both SliceDownloadJob and HttpRequestJob entries as DownloadJob, so downloads and
     * plain requests share one id space.
     */
    public final Map<Object, DownloadJob> nettyTasks = Collections.synchronizedMap(new HashMap<Object, DownloadJob>());

    public DownloadEngine(int threadNum) {
        // Core and maximum size are both threadNum and the queue is unbounded, so surplus work
        // waits in the queue instead of being rejected.
        executor = new ThreadPoolExecutor(threadNum, threadNum, 0, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
            @Override public Thread newThread(Runnable r) {
                Thread thread = new Thread(r);
                thread.setName("netty-dl-" + threadIndex++);
                return thread;
            }
        });

        // Order matters: the group needs the timer, the client needs group, timer and closed flag,
        // and the bootstrap is then set up with the client.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            timer = createTimer();
            nettyGroup = new NettyGroup(timer);
            httpClient = new HttpClient(nettyGroup, timer, new ClientState(closed));
            nettyGroup.initBootstrap(httpClient);
        }
        if (CoreUtil.isInit()) {
            AthenaAnalytics.init(CoreUtil.getContext(), "Download", 0, false, false);
        }
    }

    /**
     * threadNum only takes effect on the first call; later calls return the existing engine
     * whatever count they pass.
     */
    public static DownloadEngine getEngine(int threadNum) {
        if (instance == null) {
            synchronized (DownloadEngine.class) {
                if (instance == null) {
                    instance = new DownloadEngine(threadNum);
                }
            }
        }
        return instance;
    }

    public boolean isClosed() {
        return this.closed.get();
    }

    public void execute(Request request, DownloadCallback downloadCallback) {
        if (instance == null) {
            Utils.LOG.e("Download engine is closed!");
            return;
        }

        // Requests that are not h3_2 are ignored without calling the callback.
        if (request instanceof h3_2) {
            h3_2 downloadRequest = (h3_2) request;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                RequestCall requestCall = com.transsion.http.HttpClient.download(CoreUtil.getContext())
                        .pathname(downloadRequest.h27)
                        .url(request.getUrl())
                        .log(true)
                        .tag(request.getUrl())
                        .build();
                // Adapts the legacy callback: onFailure swaps its arguments into (url, msg), and
                // onLoading passes 0 first and reorders to current, total.
                DownLoaderTask downloadTask = new DownLoaderTask(requestCall, new com.transsion.http.impl.DownloadCallback(true) {
                    @Override
                    public void onFailure(String msg, String url) {
                        downloadCallback.onFailure(url, msg);
                    }

                    @Override
                    public void onSuccess(String url, File localFile) {
                        downloadCallback.onSuccess(url, localFile);
                    }

                    @Override
                    public void onLoading(String url, long total, long current) {
                        downloadCallback.onLoading(0, url, current, total);
                    }
                });

                downloadTask.setListener(new com.transsion.http.download.DownListener() {

                    @Override
                    public void onFinish(Object id) {
                        // Removes the entry only if it still maps to this task, so an older task
                        // finishing late cannot drop a newer task stored under the same id.
                        if (downloadTasks.get(id) == downloadTask) downloadTasks.remove(id);
                    }
                });

                // The id is the tag set above, the URL; a running task for the same URL is
                // cancelled before the new one takes its place.
                Object id = downloadTask.getTag();
                if (id != null) {
                    DownLoaderTask old = downloadTasks.get(id);
                    if (old != null) {
                        old.cancel();
                    }
                    downloadTasks.put(downloadTask.getTag(), downloadTask);
                }
                executor.execute(downloadTask);
            } else {
                // The id falls back to h3.url() when h28 is null.
                Object id = downloadRequest.h28;
                if (id == null) {
                    id = downloadRequest.h3.url();
                }

                // The old job is cancelled with (true, false) before it is replaced in the map.
                DownloadJob old = nettyTasks.get(id);
                if (old != null) {
                    old.cancel(true, false);
                }

                SliceDownloadJob downloadTask = new SliceDownloadJob(httpClient, new DownloadParams(downloadRequest), downloadCallback);
                nettyTasks.put(id, downloadTask);
                executor.execute(downloadTask);
            }
        }
    }

    public void execute(Request request, HttpCallback httpCallback) {
        if (instance == null) {
            Utils.LOG.e("engine is closed!");
            return;
        }

        // Requests that are not h5 are ignored without calling the callback.
        if (request instanceof h5) {
            h5 httpRequest = (h5) request;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                // 请求方式可能为post或者get

                try {
                    HttpResponse httpResponse = null;
                    // Only GET and POST are handled; any other h2 leaves httpResponse null, and
                    // then neither callback is called.
                    if (httpRequest.h2.equals(HttpMethod.GET.toString())) {
                        httpResponse = HttpBuilder.getHttpResponse(httpRequest.h3.url(), httpRequest.h18, httpRequest.h19);
                    } else if (httpRequest.h2.equals(HttpMethod.POST.toString())) {
                        // 获取请求头
                        Map headerMap = new HashMap();

                        // Headers are copied into a plain map for postHttpResponse.
                        for (Map.Entry entry : httpRequest.h6.entries()) {
                            headerMap.put(entry.getKey(), entry.getValue());
                        }
                        // Starts as h7 and is replaced by the file contents when h16 is set.
                        byte[] body = httpRequest.h7;

                        // 获取 post 请求体
                        File bodyFile = httpRequest.h16;
                        if (bodyFile != null) {
                            FileInputStream instream = new FileInputStream(bodyFile);
                            int fileLength = (int) bodyFile.length();

                            byte[] fileContent = new byte[fileLength];

                            int offset = 0;

                            // read may return fewer bytes than asked, so it loops; e.g. a
                            // 10,000-byte file read as 8192 then 1808 reaches offset 10000.
                            while (offset < fileLength) {
                                int count = instream.read(fileContent, offset, fileLength - offset);
                                // A -1 before the end stops the loop, and the offset check below
                                // then throws.
                                if (count < 0) {
                                    break;
                                }
                                offset += count;
                            }

                            if (offset != fileLength) {
                                throw new IOException("Could not completely read file " + bodyFile.getName());
                            }
                            instream.close();

                            body = fileContent;
                        }

                        httpResponse = HttpBuilder.postHttpResponse(httpRequest.h3.url(), body, httpRequest.h18,
                                httpRequest.h19, headerMap, null);
                    }
                    if (httpResponse != null) {
                        Utils.LOG.d(new String(httpResponse.responseBody));

                        String ret = new String(httpResponse.responseBody);
                        // The body must be JSON with message, code and data.uploadCode and
                        // data.url; a missing key throws JSONException, reported below as -1.
                        JSONObject jsonObject = new JSONObject(ret);
                        String msg = jsonObject.getString("message");
                        int code = jsonObject.getInt("code");
                        jsonObject = jsonObject.getJSONObject("data");
                        int errorCode = jsonObject.getInt("uploadCode");
                        String id = jsonObject.getString("url");
                        // Success needs both codes at 0; e.g. code 0 with uploadCode 3 reports
                        // failure with code 0 and the message.
                        if (code == 0 && errorCode == 0) {
                            httpCallback.onSuccess(0, request.getUrl(), id);
                        } else {
                            httpCallback.onFailure(code, request.getUrl(), msg);
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // I/O and JSON errors both report status -1 with the exception message.
                    httpCallback.onFailure(-1, request.getUrl(), e.getMessage());
                } catch (JSONException e) {
                    e.printStackTrace();
                    httpCallback.onFailure(-1, request.getUrl(), e.getMessage());
                }
            } else {
                // h26 is used as the key with no fallback, and since the map is shared, a matching
                // download job is cancelled too.
                Object id = httpRequest.h26;
                DownloadJob old = nettyTasks.get(id);
                if (old != null) {
                    old.cancel(true, false);
                }

                HttpRequestJob httpTask = new HttpRequestJob(httpClient, httpRequest, httpCallback);
                nettyTasks.put(id, httpTask);
                executor.execute(httpTask);
            }
        }
    }

    /**
     * Below O the task pauses itself; from O on the job is cancelled with (true, true) but left in
     * nettyTasks so resume can find it.
     */
    public void pause(Object tag) {
        if (tag == null) return;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            DownLoaderTask downloadTask = downloadTasks.get(tag);
            if (downloadTask != null) {
                downloadTask.pause();
            }
        } else {
            try {
                DownloadJob old = nettyTasks.get(tag);
                if (old != null) {
                    old.cancel(true, true);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Below O a null tag does nothing; from O on a null tag cancels every job and clears the map.
     * The entry is removed, so a later resume finds nothing.
     */
    public void cancel(Object tag) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            if (tag == null) return;

            DownLoaderTask downloadTask = downloadTasks.get(tag);
            if (downloadTask != null) {
                downloadTask.cancel();
            }
            downloadTasks.remove(tag);
        } else {
            try {
                if (tag == null) {
                    for (final Map.Entry<Object, DownloadJob> entry : nettyTasks.entrySet()) {
                        entry.getValue().cancel(false, true);
                    }
                    nettyTasks.clear();
                } else {
                    DownloadJob old = nettyTasks.get(tag);
                    if (old != null) {
                        old.cancel(false, true);
                    }
                    nettyTasks.remove(tag);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Below O the same task object is resubmitted to the pool.
     */
    public void resume(Object tag) {
        if (tag == null) return;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            DownLoaderTask downloadTask = downloadTasks.get(tag);
            if (downloadTask != null) {
                executor.execute(downloadTask);
            }
        }

        try {
            // Runs on any API level, but nettyTasks is only filled in the O-and-later branches, so
            // below O this lookup finds nothing.
            DownloadJob old = nettyTasks.get(tag);
            if (old != null) {
                // resume() is called only for a cancelled job, yet the job is resubmitted either
                // way.
                if (old.isCancelled()) {
                    old.resume();
                }
                executor.execute(old);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void execute(Request request) {
        // Resolves to the HttpCallback overload, so only h5 requests are sent, and results are
        // dropped.
        execute(request, new HttpCallback() {
            @Override
            public void onSuccess(int statusCode, String url, String id) {

            }

            @Override
            public void onFailure(int statusCode, String url, String err) {

            }
        });
    }

    public void close() throws IOException {
        // compareAndSet makes only the first call perform the shutdown.
        if (closed.compareAndSet(false, true)) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                //close event loop group and timer
                try {
                    // Quiet period 2000 ms and timeout 4000 ms; the listener runs once the group
                    // has terminated.
                    nettyGroup.eventLoopGroup.shutdownGracefully(2000L, 4000L, TimeUnit.MILLISECONDS)
                            .addListener(new CloseChannelsListener(nettyGroup));
                } catch (Throwable e) {
                    e.printStackTrace();
                }

                try {
                    timer.stop();
                } catch (Throwable e) {
                    e.printStackTrace();
                }

                for (final Map.Entry<Object, DownloadJob> entry : nettyTasks.entrySet()) {
                    // Jobs get the no-argument cancel here, and their entries stay in nettyTasks.
                    entry.getValue().cancel();
                }
            }

            // shutdown lets queued tasks finish but rejects new ones.
            executor.shutdown();

            instance = null;
        }
    }

    public final Timer createTimer() {
        // A non-daemon thread named netty-timer at priority 5.
        DefaultThreadFactory timerThreadFactory = new DefaultThreadFactory("netty-timer", false, 5);
        // Ticks every 100 ms over 512 slots, so one turn of the wheel covers 51.2 s; leak
        // detection is on.
        final HashedWheelTimer timer = new HashedWheelTimer(timerThreadFactory, 100L, TimeUnit.MILLISECONDS, 512, true);
        // Starts the worker thread now instead of on the first scheduled timeout.
        timer.start();
        return timer;
    }
}
