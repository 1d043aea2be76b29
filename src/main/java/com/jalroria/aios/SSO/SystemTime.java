package com.jalroria.aios.SSO;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the server time for the SSO signature. The address is the system property
 * "aios.sso.time.url"; its reply body is the time in ms as a plain number. done gets 0 when the
 * property is unset or the request fails, and is called on a background thread.
 */
public class SystemTime {
    private Context mContext;

    public interface AsynTaskListener {
        void done(long time_stamp);
    }

    public SystemTime(Context context) {
        mContext = context;
    }

    public void getServerTime(final AsynTaskListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Stays 0 unless a 200 reply parses as a number, so a listener must read 0 as "no
                // server time".
                long time = 0;
                String url = System.getProperty("aios.sso.time.url");
                if (url != null && !url.equals("")) {
                    try {
                        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                        // A server that does not connect within 5 s, or stalls a read for 10 s,
                        // ends in the catch with 0.
                        conn.setConnectTimeout(5 * 1000);
                        conn.setReadTimeout(10 * 1000);
                        if (conn.getResponseCode() == 200) {
                            InputStream in = conn.getInputStream();
                            ByteArrayOutputStream buf = new ByteArrayOutputStream();
                            byte[] buffer = new byte[256];
                            int len;
                            while ((len = in.read(buffer)) != -1) {
                                buf.write(buffer, 0, len);
                            }
                            in.close();
                            // Trimmed so a trailing newline does not make parseLong throw; a body
                            // that is not a number lands in the catch.
                            time = Long.parseLong(buf.toString("UTF-8").trim());
                        }
                        conn.disconnect();
                    } catch (Exception e) {
                        time = 0;
                    }
                }
                // Runs on the worker thread, so a listener that touches views must post to the UI
                // thread.
                listener.done(time);
            }
        }).start();
    }
}
