package com.milelix.shoebox.net;

import android.content.Context;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Authenticator;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.Route;

/**
 * Builds requests that carry the app's user agent and client headers, and configures client
 * builders.
 */
public final class HttpRequests {

    public static final MediaType OCTET_STREAM = MediaType.parse("application/octet-stream");
    public static final MediaType TEXT_PLAIN = MediaType.parse("text/plain");

    /**
     * Filled on the first newRequestBuilder call and reused for the rest of the process.
     */
    private static String userAgent;
    private static String clientVersion;

    public static Request buildPostRequest(String userAgent, String clientVersion, String endpoint, RequestBody body, String authentication) {
        return HttpRequests.newClientBuilder(userAgent, clientVersion)
                .url(endpoint).method("POST", body).addHeader("Authorization", authentication)
                .build();
    }

    public static Request buildPostRequest(Context context, String endpoint, RequestBody body, String authentication) {
        return HttpRequests.newRequestBuilder(context)
                .url(endpoint).method("POST", body).addHeader("Authorization", authentication)
                .build();
    }

    public static Request buildGetRequest(String userAgent, String clientVersion, String endpoint, String authentication) {
        return HttpRequests.newClientBuilder(userAgent, clientVersion)
                .url(endpoint).method("GET", (RequestBody) null).addHeader("Authorization", authentication)
                .build();
    }

    public static Request buildGetRequest(Context context, String endpoint, String authentication) {
        return HttpRequests.newRequestBuilder(context)
                .url(endpoint).method("GET", (RequestBody) null).addHeader("Authorization", authentication)
                .build();
    }

    /**
     * These overloads set only the endpoint and method. Any client or authorization headers must
     * already be on the builder passed in.
     */
    public static Request buildGetRequest(Request.Builder builder, String endpoint) {
        return builder
                .url(endpoint).method("GET", (RequestBody) null)
                .build();
    }

    public static Request buildGetRequest(Request.Builder builder, String endpoint, Map<String, String> headers) {
        // Extra headers are added before the endpoint and method, through the same call that adds
        // Authorization elsewhere.
        for (Map.Entry<String, String> header : headers.entrySet()) {
            builder.addHeader(header.getKey(), header.getValue());
        }

        return builder
                .url(endpoint).method("GET", (RequestBody) null)
                .build();
    }

    public static Request buildEmptyPostRequest(Request.Builder builder, String endpoint) {
        // Sends a POST with an empty text/plain body rather than no body at all.
        return builder
                .url(endpoint).method("POST", RequestBody.create(TEXT_PLAIN, ""))
                .build();
    }

    public static Request buildPostRequest(Request.Builder builder, String endpoint, RequestBody body) {
        return builder
                .url(endpoint).method("POST", body)
                .build();
    }

    public static Request buildPatchRequest(Request.Builder builder, String endpoint, RequestBody body) {
        return builder
                .url(endpoint).method("PATCH", body)
                .build();
    }

    public static Request buildDeleteRequest(Request.Builder builder, String endpoint) {
        return builder
                .url(endpoint).method("DELETE", (RequestBody) null)
                .build();
    }

    public static Request.Builder newRequestBuilder(Context context) {
        if (userAgent == null) {
            userAgent = AppUtils.getUserAgent(context);
        }

        if (clientVersion == null) {
            clientVersion = AppUtils.getAppVersionName(context);
        }

        return newClientBuilder(userAgent, clientVersion);
    }

    private static Request.Builder newClientBuilder(String userAgent, String clientVersion) {
        Request.Builder builder = new Request.Builder();

        setUserAgent(builder, userAgent);
        setClientHeaders(builder, clientVersion);

        return builder;
    }

    public static Response execute(Context context, OkHttpClient client, Request request) throws IOException {
        return executeIfConnected(AppUtils.isOnline(context), client, request);
    }

    /**
     * When offline, no network call is made. The state is reported as UnknownHostException so that
     * callers handle it like a lookup failure.
     */
    public static Response executeIfConnected(boolean connected, OkHttpClient client, Request request) throws IOException {
        if (connected) {
            return client.newCall(request.newBuilder().url(serverUrl(request.url().toString())).build()).execute();
        } else {
            throw new UnknownHostException("no connection available");
        }
    }

    /**
     * The system property shoebox.server (e.g. "http://127.0.0.1:8080", the local server of
     * stubs/) replaces the scheme, host and port of every URL the app fetches; unset, URLs stay
     * as written.
     */
    public static String serverUrl(String url) {
        String server = System.getProperty("shoebox.server");
        return (server == null || url == null) ? url : url.replaceFirst("^[a-zA-Z]+://[^/?#]*", server);
    }

    public static OkHttpClient.Builder withAuthorization(OkHttpClient.Builder builder, final String authorization) {
        // Installs a handler that retries a request with these credentials, unless they were
        // already on it.
        builder.authenticator(new Authenticator() {
            @Override
            public Request authenticate(Route route, Response chain) {
                // Give up if these credentials were already sent and rejected
                if (authorization.equals(chain.request().header("Authorization"))) {
                    return null;
                } else {
                    return chain.request().newBuilder().header("Authorization", authorization).build();
                }
            }
        });
        return builder;
    }

    public static OkHttpClient.Builder withConnectTimeout(OkHttpClient.Builder builder, int timeoutMs) {
        builder.connectTimeout(timeoutMs, TimeUnit.MILLISECONDS);
        return builder;
    }

    public static OkHttpClient.Builder withDefaultTimeout(OkHttpClient.Builder builder) {
        // 10000 ms, i.e. 10 seconds.
        return builder.connectTimeout(10000L, TimeUnit.MILLISECONDS);
    }

    public static OkHttpClient.Builder withReadTimeout(OkHttpClient.Builder builder, int timeoutMs) {
        builder.readTimeout(timeoutMs, TimeUnit.MILLISECONDS);
        return builder;
    }

    private static void setUserAgent(Request.Builder builder, String userAgent) {
        // If setting the header throws, "Shoebox " plus the cached static clientVersion is used
        // instead of the parameter.
        try {
            builder.header("User-Agent", userAgent);
        } catch (Exception e) {
            builder.header("User-Agent", "Shoebox " + clientVersion);
        }
    }

    private static void setClientHeaders(Request.Builder builder, String clientVersion) {
        // Every request built here names the client platform and app version.
        builder.addHeader("MSB-Client-Id", "Android");
        builder.addHeader("MSB-Client-Version", clientVersion);
    }

    public interface ProgressListener {
        void onProgress(long current, long total);
    }
}
