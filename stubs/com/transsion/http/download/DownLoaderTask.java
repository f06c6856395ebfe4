// Stand-in for the legacy com.transsion.http library (used below SDK 26): downloads a RequestCall on HttpURLConnection.
// pause() keeps the partial file and a later run goes on from it with a Range request; cancel() deletes it.
package com.transsion.http.download;

import com.transsion.http.RequestCall;
import com.transsion.http.impl.DownloadCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownLoaderTask implements Runnable {
    private final RequestCall call;
    private final DownloadCallback callback;
    private final File partFile;
    private DownListener listener;
    private volatile boolean paused;
    private volatile boolean cancelled;

    public DownLoaderTask(RequestCall call, DownloadCallback callback) {
        this.call = call;
        this.callback = callback;
        this.partFile = new File(call.pathname + ".part");
    }

    public void setListener(DownListener listener) {
        this.listener = listener;
    }

    public Object getTag() {
        return call.tag;
    }

    public void pause() {
        paused = true;
    }

    public void cancel() {
        cancelled = true;
        partFile.delete();
    }

    @Override
    public void run() {
        paused = false;
        HttpURLConnection conn = null;
        try {
            if (cancelled) return;
            long current = partFile.length();
            conn = (HttpURLConnection) new URL(call.url).openConnection();
            if (current > 0) conn.setRequestProperty("Range", "bytes=" + current + "-");
            int code = conn.getResponseCode();
            if (code >= 300) throw new IOException("HTTP " + code + " " + conn.getResponseMessage());
            if (code != HttpURLConnection.HTTP_PARTIAL) current = 0;
            long total = current + conn.getContentLengthLong();
            try (InputStream in = conn.getInputStream();
                 OutputStream out = new FileOutputStream(partFile, current > 0)) {
                byte[] buffer = new byte[8192];
                for (int n; !paused && !cancelled && (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    current += n;
                    callback.onLoading(call.url, total, current);
                }
            }
            if (cancelled) {
                partFile.delete();
            } else if (!paused) {
                File file = new File(call.pathname);
                if ((file.exists() && !file.delete()) || !partFile.renameTo(file)) {
                    throw new IOException("can not rename to " + file);
                }
                callback.onSuccess(call.url, file);
            }
        } catch (IOException e) {
            if (!paused && !cancelled) callback.onFailure(e.getMessage(), call.url);
        } finally {
            if (conn != null) conn.disconnect();
            if (!paused && listener != null) listener.onFinish(call.tag);
        }
    }
}
