/*
 * Blocking HTTP GET helper that reads the whole response body into memory and reports every kind
 * of failure as a null result.
 */
package com.synelia.guanx;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Util {

    // The body of an HTTP GET, or null when the request fails or doesn't answer 200
    public static byte[] httpGet(String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            // getResponseCode sends the request, so a redirect or an error status also gives null
            // without the body being read.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            // The exception is only printed, so callers cannot tell a network failure from a
            // non-200 answer.
            e.printStackTrace();
            return null;
        } finally {
            // Running in finally, the disconnect happens on every path out, including the early
            // null return.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
