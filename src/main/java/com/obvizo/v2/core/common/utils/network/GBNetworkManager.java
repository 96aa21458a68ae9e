/*
 * Sends GET requests through HttpURLConnection and folds each outcome into an HttpResult without
 * ever throwing: any error becomes status -1 with an empty body. Parameters become a URL-encoded
 * query string and headers become request properties. Before sending, URLs on the push API's base
 * can be redirected to another host through a system property.
 */
package com.obvizo.v2.core.common.utils.network;

import com.obvizo.v2.core.common.utils.GBLog;
import com.obvizo.v2.core.common.utils.Utils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Runs the app's HTTP requests, synchronously: call it off the main thread.
 */
public class GBNetworkManager {

    private static final String TAG = GBNetworkManager.class.getSimpleName();

    /** The push API's host, replaced by the system property pushapi.url when it is set **/
    private static final String PUSH_API_BASE = "https://api.pushservice.example/";

    private static final int DEFAULT_TIMEOUT = 15000;

    private static GBNetworkManager mInstance;

    public static synchronized GBNetworkManager instance() {
        if (mInstance == null) {
            mInstance = new GBNetworkManager();
        }
        return mInstance;
    }

    /**
     * GET request
     * @param params sent as the query string
     * @param headers sent as request headers
     * @param timeout in milliseconds, -1 for the default one
     */
    public HttpResult get(String url, Map<String, String> params, Map<String, String> headers, int timeout) {
        String base = System.getProperty("pushapi.url");
        // Example: when pushapi.url is set to a base B, PUSH_API_BASE followed by "pushapi/x"
        // becomes B followed by "pushapi/x". URLs that do not start with PUSH_API_BASE are left as
        // they are.
        if (base != null && url.startsWith(PUSH_API_BASE)) {
            url = base + url.substring(PUSH_API_BASE.length());
        }
        try {
            StringBuilder query = new StringBuilder();
            // The first pair starts with '?' and each later pair with '&'. Keys and values are
            // encoded in UTF-8, a null value is sent as the text "null", and an empty map adds no
            // query. A null map throws inside the try and so ends as status -1.
            for (Map.Entry<String, String> param : params.entrySet()) {
                query.append(query.length() == 0 ? '?' : '&')
                        .append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(url + query).openConnection();
            // -1 selects 15000 ms for both the connect and the read timeout; any other value is
            // used as given, and HttpURLConnection treats 0 as no limit.
            int timeoutMillis = timeout == -1 ? DEFAULT_TIMEOUT : timeout;
            connection.setConnectTimeout(timeoutMillis);
            connection.setReadTimeout(timeoutMillis);
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            // getResponseCode sends the request and waits for the status.
            int status = connection.getResponseCode();
            // Statuses of 400 and up carry their body on the error stream, which can be null; a
            // null stream becomes an empty body.
            InputStream body = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            HttpResult result = new HttpResult(status, body == null ? "" : Utils.getTextFromStream(body));
            connection.disconnect();
            return result;
        } catch (Exception e) {
            GBLog.e(TAG, "GET " + url + " failed", e);
            return new HttpResult(-1, "");
        }
    }
}
