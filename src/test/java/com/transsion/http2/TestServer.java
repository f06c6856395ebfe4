/*
 * Serves fixed random data and an upload endpoint over the JDK HttpServer on a free port,
 * recording what clients send so tests can assert on it. Handler threads and test threads share
 * ranges, uploaded and answer, hence the copy-on-write list and volatile fields. Recorder collects
 * events from either callback interface and opens a latch at the first result.
 */
package com.transsion.http2;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.transsion.http2.impl.DownloadCallback;
import com.transsion.http2.impl.HttpCallback;
import com.transsion.http2.reqeust.DownloadRequestBuilder;

import h2.h2.h2.h15.h3_2;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** A server on 127.0.0.1: /file with Range support (slowed when throttled), /upload answers {@link #answer}. */
class TestServer implements AutoCloseable {
    /**
     * 6291463 bytes, filled from Random(7) so every run serves the same content.
     */
    final byte[] data = new byte[6 * 1024 * 1024 + 7];
    /**
     * Only requests carrying a Range header are added.
     */
    final List<String> ranges = new CopyOnWriteArrayList<>();
    final HttpServer server;
    volatile boolean throttled;
    volatile byte[] uploaded;
    volatile String answer = "{\"code\":0,\"message\":\"ok\",\"data\":{\"uploadCode\":0,\"url\":\"http://files/1\"}}";

    TestServer() throws Exception {
        new Random(7).nextBytes(data);
        // Port 0 asks for a free port; url() reads the one actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void handle(HttpExchange exchange) {
        // Errors, such as a client dropping the connection on pause or cancel, are swallowed after
        // the stream is closed.
        try (OutputStream out = exchange.getResponseBody()) {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/upload")) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                InputStream in = exchange.getRequestBody();
                // Reads the request body to its end; an empty POST leaves a zero-length array.
                for (int b; (b = in.read()) >= 0; ) body.write(b);
                uploaded = body.toByteArray();
                byte[] bytes = answer.getBytes("UTF-8");
                // The status is always 200 with the exact length; only the JSON in answer decides
                // success or failure.
                exchange.sendResponseHeaders(200, bytes.length);
                out.write(bytes);
                return;
            }
            if (!path.equals("/file")) {
                // A length of -1 tells HttpServer there is no body.
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            String range = exchange.getRequestHeaders().getFirst("Range");
            int from = 0, to = data.length - 1;
            if (range != null) {
                ranges.add(range);
                // "bytes=4000000-" splits into one part, so to stays at the last byte;
                // "bytes=0-99" gives to 99, capped at data.length - 1.
                String[] parts = range.substring("bytes=".length()).split("-");
                from = Integer.parseInt(parts[0]);
                if (parts.length > 1) to = Math.min(to, Integer.parseInt(parts[1]));
                exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
            }
            // 206 with Content-Range for a range, 200 for the whole file; the length is the
            // inclusive span.
            exchange.sendResponseHeaders(range == null ? 200 : 206, to - from + 1);
            // Writes 65536-byte chunks; when throttled it waits 20 ms after each, so the whole
            // file, 97 chunks, takes at least about 1.9 seconds.
            for (int at = from; at <= to; at += 65536) {
                out.write(data, at, Math.min(65536, to + 1 - at));
                if (throttled) Thread.sleep(20);
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }

    static h3_2 request(String method, String url, File target, Object tag) {
        h3_2 request = new DownloadRequestBuilder(method, false).setUrl(url).build();
        // A null target leaves h27 null, as for uploads.
        request.h27 = target == null ? null : target.getPath();
        request.h28 = tag;
        return request;
    }

    /** Records what a callback is told; {@link #end} opens at success or failure. */
    static class Recorder implements DownloadCallback, HttpCallback {
        final List<String> events = new CopyOnWriteArrayList<>();
        final List<Long> progress = new CopyOnWriteArrayList<>();
        final CountDownLatch end = new CountDownLatch(1);
        volatile File file;

        /**
         * Waits at most 30 seconds; false means no success or failure arrived.
         */
        boolean await() throws InterruptedException {
            return end.await(30, TimeUnit.SECONDS);
        }

        @Override public void onStart() { events.add("start"); }
        @Override public void onLoading(int index, String url, long current, long total) {
            progress.add(current);
            // Progress past the total is logged as an event, which fails any test comparing the
            // events list.
            if (current > total) events.add("over " + current + "/" + total);
        }
        /**
         * Any success or failure opens the latch; later results are still recorded.
         */
        @Override public void onSuccess(String url, File file) { this.file = file; events.add("success " + url); end.countDown(); }
        @Override public void onFailure(String url, String msg) { events.add("failure " + url + " " + msg); end.countDown(); }
        @Override public void onPause() { events.add("pause"); }
        @Override public void onCancel() { events.add("cancel"); }
        @Override public void onSuccess(int code, String url, String id) { events.add("ok " + code + " " + url + " " + id); end.countDown(); }
        @Override public void onFailure(int code, String url, String err) { events.add("fail " + code + " " + url + " " + err); end.countDown(); }
    }
}
