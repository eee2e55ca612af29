/*
 * All requests go through open, which rewrites the address when the vote.server property is set
 * and applies a 10 s connect timeout and a 20 s read timeout. read then checks the status and
 * collects the UTF-8 body. doGet and doPost wrap this and turn every exception, a non-2xx status
 * included, into null.
 */
package com.pelsaro.and.vote.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plain HttpURLConnection requests. Both return the body, or null on any failure.
 */
public class HttpUtil {

    static final int CONNECT_TIMEOUT = 10000;
    static final int READ_TIMEOUT = 20000;

    /**
     * With the system property vote.server set (e.g. "http://127.0.0.1:8089"), the url's path and
     * query go to that server instead; unset, the url is returned as written.
     */
    private static String url(String url) {
        String server = System.getProperty("vote.server");
        if (server == null || server.isEmpty()) {
            return url;
        }
        int path = url.indexOf('/', url.indexOf("://") + 3);
        return server + (path < 0 ? "" : url.substring(path));
    }

    public static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url(url)).openConnection();
        conn.setConnectTimeout(CONNECT_TIMEOUT);
        conn.setReadTimeout(READ_TIMEOUT);
        return conn;
    }

    /**
     * Reads the body of a 2xx answer as UTF-8; any other status throws.
     */
    static String read(HttpURLConnection conn) throws IOException {
        try {
            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " " + conn.getURL());
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(conn.getInputStream(), out);
            return out.toString("UTF-8");
        } finally {
            // Runs on success and when a status is thrown alike, so the connection is always
            // released.
            conn.disconnect();
        }
    }

    /**
     * Writes the rest of in to out, then closes in.
     */
    static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        // in.read returns -1 only at the end of the stream. out stays open for the caller.
        for (int n; (n = in.read(buf)) != -1; ) {
            out.write(buf, 0, n);
        }
        in.close();
    }

    public static String doGet(String url) {
        try {
            // A non-2xx status throws in read and ends here as null, the same as a network error.
            return read(open(url));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String doPost(String content, String url, String contentType) {
        try {
            HttpURLConnection conn = open(url);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", contentType);
            OutputStream out = conn.getOutputStream();
            // The content is written as UTF-8. A null content throws inside the try and so also
            // yields null.
            out.write(content.getBytes("UTF-8"));
            out.close();
            return read(conn);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
