// Stand-in for the legacy com.transsion.http library (used below SDK 26): GET and POST on HttpURLConnection.
package com.transsion.http.builder;

import com.transsion.http.HttpResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class HttpBuilder {
    public static HttpResponse getHttpResponse(String url, int connectTimeout, int readTimeout) throws IOException {
        return send(open(url, connectTimeout, readTimeout));
    }

    public static HttpResponse postHttpResponse(String url, byte[] body, int connectTimeout, int readTimeout,
                                                Map<Object, Object> headers, String contentType) throws IOException {
        HttpURLConnection conn = open(url, connectTimeout, readTimeout);
        conn.setRequestMethod("POST");
        for (Map.Entry<Object, Object> header : headers.entrySet()) {
            conn.addRequestProperty(String.valueOf(header.getKey()), String.valueOf(header.getValue()));
        }
        if (contentType != null) conn.setRequestProperty("Content-Type", contentType);
        conn.setDoOutput(true);
        try (OutputStream out = conn.getOutputStream()) {
            out.write(body == null ? new byte[0] : body);
        }
        return send(conn);
    }

    private static HttpURLConnection open(String url, int connectTimeout, int readTimeout) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(connectTimeout);
        conn.setReadTimeout(readTimeout);
        return conn;
    }

    private static HttpResponse send(HttpURLConnection conn) throws IOException {
        try (InputStream in = conn.getInputStream()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
            return new HttpResponse(body.toByteArray());
        } finally {
            conn.disconnect();
        }
    }
}
