/*
 * Builds a form-encoded POST and sends it on the BambooTask thread. Calls go setUrl, then setArgs
 * or putArgs, then doPost to attach the callback, then callHttp, which queues post. The fields are
 * read only when post runs, so changes made after callHttp but before the task starts are sent
 * too. All requests share BambooTask's single thread, so they go out one after another, and the
 * callback runs on that thread, not the caller's.
 */
package com.zhuziplay.common.net;

import com.zhuziplay.common.BambooTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * A form POST, sent off the calling thread (BambooTask). Values are put as given: callers encode
 * what needs it.
 */
public class HttpBuilder {
    private String url;
    private String args = "";
    private HttpCallback callback;

    public static HttpBuilder newBuilder() {
        return new HttpBuilder();
    }

    public HttpBuilder setUrl(String url) {
        this.url = url;
        return this;
    }

    public HttpBuilder setArgs(String query) {
        // Replaces everything put so far with the given query.
        args = query;
        return this;
    }

    public HttpBuilder putArgs(String key, String value) {
        // The first pair goes in bare and later ones follow an "&". For example, putArgs("a","1")
        // then putArgs("b",2) gives a=1&b=2.
        args += (args.isEmpty() ? "" : "&") + key + "=" + value;
        return this;
    }

    public HttpBuilder putArgs(String key, int value) {
        return putArgs(key, String.valueOf(value));
    }

    public HttpBuilder putArgs(String key, long value) {
        return putArgs(key, String.valueOf(value));
    }

    public HttpBuilder doPost(HttpCallback callback) {
        this.callback = callback;
        return this;
    }

    public void callHttp() {
        BambooTask.addATask(this::post);
    }

    /**
     * onSuccess(body) on HTTP 200, else onFail(status, body); onFail(-1, message) without a reply.
     */
    private void post() {
        int status;
        String body;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            // Connecting and reading each wait at most 10 seconds before an IOException, which
            // ends up in onFail(-1, ...).
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(args.getBytes(StandardCharsets.UTF_8));
            }
            status = connection.getResponseCode();
            // Status codes below 400, such as 302, read the normal stream. Codes of 400 and up
            // read the error stream, which may be null.
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            body = read(in);
            connection.disconnect();
        } catch (IOException e) {
            // String.valueOf turns a null exception message into "null".
            callback.onFail(-1, String.valueOf(e.getMessage()));
            return;
        }
        if (status == HttpURLConnection.HTTP_OK) {
            callback.onSuccess(body);
        } else {
            callback.onFail(status, body);
        }
    }

    private static String read(InputStream in) throws IOException {
        // A missing error stream gives an empty body.
        if (in == null) return "";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }
}
