package com.jalroria.aios.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.Header;

/**
 * One POST request: send it, then read the reply body and headers.
 */
public class HttpTool {
    /**
     * Kept between calls, because httpread and getResponseHeader read the connection of the last
     * send.
     */
    private HttpURLConnection conn;

    /**
     * POSTs the body with the given headers and returns the HTTP status.
     */
    public int send(String url, String body, Header[] headers) throws IOException {
        conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(5 * 1000);
        conn.setReadTimeout(10 * 1000);
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        // Set before the caller's headers, so a caller's own Content-Type replaces it.
        conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
        if (headers != null) {
            for (Header h : headers) {
                conn.setRequestProperty(h.getName(), h.getValue());
            }
        }
        OutputStream out = conn.getOutputStream();
        // A null body still opens and closes the output, so the server gets an empty POST.
        if (body != null) {
            out.write(body.getBytes("UTF-8"));
        }
        out.close();
        // Every status is returned as it is. For 400 and above, httpread throws, because
        // getInputStream does.
        return conn.getResponseCode();
    }

    /**
     * The reply body of the last send.
     */
    public String httpread() throws IOException {
        // Valid only after send; before it, conn is null.
        InputStream in = conn.getInputStream();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len;
        while ((len = in.read(buffer)) != -1) {
            buf.write(buffer, 0, len);
        }
        in.close();
        return buf.toString("UTF-8");
    }

    /**
     * A header of the last reply, "" when it is absent.
     */
    public String getResponseHeader(String name) {
        String value = conn == null ? null : conn.getHeaderField(name);
        return value == null ? "" : value;
    }
}
