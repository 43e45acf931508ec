/*
 * Sends requests through HttpURLConnection. doGet puts the encoded parameters on the URL, and
 * doPost and doUpload wrap their payload in a Body. All three go through request, which resolves
 * the host, attaches the first stored cookie, writes any body, and reads a 200 answer as UTF-8
 * text. Cookies from a 200 answer become BasicClientCookie objects and go to PreferencesUtils, so
 * the next request reads them back. Failures inside request are logged and become null, but an
 * unknown charset in encode throws IllegalArgumentException to the caller before request runs.
 */
package cn.com.norvivel.buzz.https;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import cn.com.norvivel.buzz.utils.LogUtil;
import cn.com.norvivel.buzz.utils.PreferencesUtils;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * GET, POST form and multipart upload requests that carry the stored ACCESS_TOKEN cookie and keep the one the server sets.
 * Each returns the response body, or null on any failure.
 */
public class CookieHttpUtils {
    private static final String TAG = "CookieHttpUtils";

    /**
     * The hosts the code names (*.example) go to the server that the system property buzz.server names
     * (a base URL such as http://127.0.0.1:8123); without it the URL stays as written.
     */
    public static String resolve(String url) {
        String server = System.getProperty("buzz.server");
        if (server == null || server.isEmpty()) {
            return url;
        }
        int hostStart = url.indexOf("://") + 3;
        int hostEnd = url.indexOf('/', hostStart);
        String host = url.substring(hostStart, hostEnd < 0 ? url.length() : hostEnd);
        return host.endsWith(".example") ? server + (hostEnd < 0 ? "" : url.substring(hostEnd)) : url;
    }

    /**
     * Returns true only when there is an active network and it is connected; a missing
     * ConnectivityManager counts as no network.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public String doGet(String url, Map<String, String> params, String charset, Context context) {
        String query = encode(params, charset);
        // Empty or null params leave the URL untouched. Otherwise the query is joined with '&'
        // when the URL already has a '?': x?b=2 with {a=1} becomes x?b=2&a=1.
        return request(query.isEmpty() ? url : url + (url.contains("?") ? "&" : "?") + query, null, null, context);
    }

    public String doPost(String url, Map<String, String> params, String charset, Context context) {
        // URLEncoder output is plain ASCII, so UTF-8 here only copies it into bytes; the charset
        // argument only decides the percent-encoding.
        final byte[] form = encode(params, charset).getBytes(Charset.forName("UTF-8"));
        return request(url, "application/x-www-form-urlencoded", new Body() {
            @Override
            public void write(OutputStream out) throws IOException {
                out.write(form);
            }
        }, context);
    }

    /** A multipart POST of the fields and the files (by field name). */
    public String doUpload(String url, final Map<String, String> params, final Map<String, File> files, Context context) {
        // Each request gets a fresh random boundary, which goes both in the Content-Type header
        // and between the parts.
        final String boundary = UUID.randomUUID().toString();
        return request(url, "multipart/form-data; boundary=" + boundary, new Body() {
            @Override
            public void write(OutputStream out) throws IOException {
                // Fields are written first, in the map's iteration order, and a null value is sent
                // as an empty part.
                for (Map.Entry<String, String> e : params.entrySet()) {
                    out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + e.getKey() + "\"\r\n\r\n"
                            + (e.getValue() == null ? "" : e.getValue()) + "\r\n").getBytes("UTF-8"));
                }
                for (Map.Entry<String, File> e : files.entrySet()) {
                    out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + e.getKey() + "\"; filename=\""
                            + e.getValue().getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
                    // The file is streamed in 8 KiB chunks rather than loaded whole; the CRLF
                    // after it ends the part before the next boundary.
                    InputStream in = new FileInputStream(e.getValue());
                    copy(in, out);
                    in.close();
                    out.write("\r\n".getBytes("UTF-8"));
                }
                // The closing delimiter, the boundary with a trailing "--", tells the server that
                // no parts follow.
                out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
            }
        }, context);
    }

    /**
     * Lets request write the payload only after the method and headers are set; a null Body means
     * a plain GET.
     */
    private interface Body {
        void write(OutputStream out) throws IOException;
    }

    /**
     * The steps run in this order: resolve the URL, set a 15 s connect and 30 s read timeout, add
     * the cookie, send any body, check the status, save cookies, then read the body.
     */
    private String request(String url, String contentType, Body body, Context context) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(resolve(url)).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            List<BasicClientCookie> cookies = PreferencesUtils.getCookie(context);
            // Only the first stored cookie is sent, and only when its value is not null.
            if (cookies.get(0).getValue() != null) {
                conn.setRequestProperty("Cookie", cookies.get(0).getName() + "=" + cookies.get(0).getValue());
            }
            // setDoOutput, the method and Content-Type must all come before getOutputStream,
            // because opening the stream commits the request headers.
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", contentType);
                OutputStream out = conn.getOutputStream();
                body.write(out);
                out.close();
            }
            // getResponseCode sends the request if it has not gone yet. Any status other than 200
            // returns null without touching the stored cookies.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                LogUtil.logE(TAG, url + " answered " + conn.getResponseCode());
                return null;
            }
            saveCookies(conn, context);
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            copy(in, answer);
            in.close();
            // The body is always decoded as UTF-8, whatever charset the caller gave for the
            // parameters.
            return answer.toString("UTF-8");
        } catch (Exception e) {
            LogUtil.logE(TAG, url + " failed: " + e);
            return null;
        } finally {
            // Runs on every path, including the early null returns, so the connection is released.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        // Ends when read reports end of stream; each chunk written is exactly the n bytes read.
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
    }

    private static void saveCookies(HttpURLConnection conn, Context context) {
        // header names are case-insensitive (the JDK's server sends "Set-cookie")
        List<String> headers = new ArrayList<String>();
        // getHeaderFields can hold a null key for the status line, and equalsIgnoreCase(null) is
        // false, so that entry is skipped.
        for (Map.Entry<String, List<String>> field : conn.getHeaderFields().entrySet()) {
            if ("Set-Cookie".equalsIgnoreCase(field.getKey())) {
                headers.addAll(field.getValue());
            }
        }
        List<Cookie> cookies = new ArrayList<Cookie>();
        for (String header : headers) {
            // One header can hold several cookies; each becomes its own BasicClientCookie.
            for (HttpCookie c : HttpCookie.parse(header)) {
                BasicClientCookie cookie = new BasicClientCookie(c.getName(), c.getValue());
                // With no Domain attribute, the cookie is tied to the host actually contacted,
                // which is the resolved one.
                cookie.setDomain(c.getDomain() != null ? c.getDomain() : conn.getURL().getHost());
                cookie.setPath(c.getPath());
                cookie.setVersion(c.getVersion());
                cookies.add(cookie);
            }
        }
        // The whole list goes to PreferencesUtils, even when it is empty.
        PreferencesUtils.setCookie(context, cookies);
    }

    /**
     * With UTF-8, {q="a b", n=null} gives "q=a+b&n=". Pairs are joined with '&' in the map's
     * order.
     */
    private static String encode(Map<String, String> params, String charset) {
        StringBuilder sb = new StringBuilder();
        if (params == null) {
            return "";
        }
        try {
            for (Map.Entry<String, String> e : params.entrySet()) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(URLEncoder.encode(e.getKey(), charset)).append('=')
                        .append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), charset));
            }
        } catch (java.io.UnsupportedEncodingException e) {
            // The unsupported charset is rethrown unchecked; callers reach this before request's
            // try block.
            throw new IllegalArgumentException(e);
        }
        return sb.toString();
    }
}
