/*
 * Sends form-encoded GET and POST requests and prebuilt multipart bodies over HttpURLConnection,
 * and gives back the reply body as UTF-8 text. post and get build the URL from a path through
 * UrlBuilder and encode their pairs with the session's user id added. postMultipart takes a full
 * URL and serializes the entity itself. All three end in request, which writes any body, reads the
 * success or error stream, and logs exceptions without passing them on.
 */
package com.melvovio.app.utils;

import android.content.Context;
import android.util.Log;

import com.melvovio.app.utils.session.UserSession;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Calls the REST API. Every call answers the body as text, or "" on any failure.
 */
public class ApiClient {

    public static String post(String path, List<NameValuePair> pairs, Context context) {
        Map<String, String> headers = new HashMap<>();
        // The header names the charset, so the server decodes the UTF-8 bytes built below.
        headers.put("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        return request(UrlBuilder.buildUrl(context, path), "POST", encode(pairs, context).getBytes(StandardCharsets.UTF_8), headers);
    }

    public static String get(String path, List<NameValuePair> pairs, Context context, boolean noCache) {
        // The pairs go in the query string; with no pairs and no user id the URL ends in a bare
        // "?".
        String url = UrlBuilder.buildUrl(context, path) + "?" + encode(pairs, context);
        Map<String, String> headers = new HashMap<>();
        if (noCache) {
            // The header is sent only when noCache is set; otherwise the connection's default
            // caching applies.
            headers.put("Cache-Control", "no-cache");
        }
        return request(url, "GET", null, headers);
    }

    public static String postMultipart(String url, HttpEntity entity, Map<String, String> headers) {
        try {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // The whole entity is buffered in memory before sending, so request gets a plain byte
            // array.
            entity.writeTo(body);
            // A multipart content type carries the boundary, so it must come from the entity; this
            // also writes into the caller's map.
            headers.put("Content-Type", entity.getContentType().getValue());
            return request(url, "POST", body.toByteArray(), headers);
        } catch (Exception e) {
            Log.e("ApiClient", url, e);
            return "";
        }
    }

    /**
     * The user id of the session goes with every call, so the server knows who asks.
     */
    private static String encode(List<NameValuePair> pairs, Context context) {
        // The list is copied, so the added user id never changes the caller's list.
        List<NameValuePair> all = new ArrayList<>(pairs);
        String userId = UserSession.getUserId(context);
        // With no signed-in user nothing is added; a "userid" pair already in the caller's list is
        // not replaced, so both would be sent.
        if (userId != null) {
            all.add(new BasicNameValuePair("userid", userId));
        }
        StringBuilder sb = new StringBuilder();
        try {
            for (NameValuePair pair : all) {
                if (sb.length() > 0) sb.append('&');
                // Example: the pair (mood, "hi there") with user id 7 gives
                // "mood=hi+there&userid=7", since URLEncoder writes spaces as +; a null value
                // gives "name=".
                sb.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=')
                        .append(pair.getValue() == null ? "" : URLEncoder.encode(pair.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            // Every Java platform supports UTF-8, so this branch does not run in practice.
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }

    private static String request(String url, String method, byte[] body, Map<String, String> headers) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            if (body != null) {
                // setDoOutput must come before getOutputStream, which otherwise throws.
                connection.setDoOutput(true);
                OutputStream out = connection.getOutputStream();
                out.write(body);
                out.close();
            }
            // Codes below 400 read the normal stream and 4xx or 5xx the error stream, so an HTTP
            // error still returns the server's body rather than "".
            InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream result = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // getErrorStream can be null when there is no error body, and the null check then
            // gives ""; the loop ends when read returns 0 or -1.
            for (int n; in != null && (n = in.read(buffer)) > 0; ) {
                result.write(buffer, 0, n);
            }
            return result.toString("UTF-8");
        } catch (Exception e) {
            Log.e("ApiClient", url, e);
            return "";
        } finally {
            // disconnect runs after success and failure alike.
            if (connection != null) connection.disconnect();
        }
    }
}
