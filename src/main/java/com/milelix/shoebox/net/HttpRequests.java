package com.milelix.shoebox.net;

import android.content.Context;

import java.net.UnknownHostException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.aa;
import okhttp3.internal.c_2;
import okhttp3.t;
import okhttp3.v;
import okhttp3.x;
import okhttp3.y;
import okhttp3.z;

/**
 * Builds requests that carry the app's user agent and client headers, and configures client
 * builders.
 */
public final class HttpRequests {

    public static final t OCTET_STREAM = t.a("application/octet-stream");
    public static final t TEXT_PLAIN = t.a("text/plain");

    /**
     * Filled on the first newRequestBuilder call and reused for the rest of the process.
     */
    private static String userAgent;
    private static String clientVersion;

    public static y buildPostRequest(String userAgent, String clientVersion, String endpoint, z body, String authentication) {
        return HttpRequests.newClientBuilder(userAgent, clientVersion)
                .a(endpoint).a("POST", body).b("Authorization", authentication)
                .a();
    }

    public static y buildPostRequest(Context context, String endpoint, z body, String authentication) {
        return HttpRequests.newRequestBuilder(context)
                .a(endpoint).a("POST", body).b("Authorization", authentication)
                .a();
    }

    public static y buildGetRequest(String userAgent, String clientVersion, String endpoint, String authentication) {
        return HttpRequests.newClientBuilder(userAgent, clientVersion)
                .a(endpoint).a("GET", (z) null).b("Authorization", authentication)
                .a();
    }

    public static y buildGetRequest(Context context, String endpoint, String authentication) {
        return HttpRequests.newRequestBuilder(context)
                .a(endpoint).a("GET", (z) null).b("Authorization", authentication)
                .a();
    }

    /**
     * These overloads set only the endpoint and method. Any client or authorization headers must
     * already be on the builder passed in.
     */
    public static y buildGetRequest(y.a_2 builder, String endpoint) {
        return builder
                .a(endpoint).a("GET", (z) null)
                .a();
    }

    public static y buildGetRequest(y.a_2 builder, String endpoint, Map<String, String> headers) {
        // Extra headers are added before the endpoint and method, through the same call that adds
        // Authorization elsewhere.
        for (Map.Entry<String, String> header : headers.entrySet()) {
            builder.b(header.getKey(), header.getValue());
        }

        return builder
                .a(endpoint).a("GET", (z) null)
                .a();
    }

    public static y buildEmptyPostRequest(y.a_2 builder, String endpoint) {
        // Sends a POST with an empty text/plain body rather than no body at all.
        return builder
                .a(endpoint).a("POST", z.a(TEXT_PLAIN, ""))
                .a();
    }

    public static y buildPostRequest(y.a_2 builder, String endpoint, z body) {
        return builder
                .a(endpoint).a("POST", body)
                .a();
    }

    public static y buildPatchRequest(y.a_2 builder, String endpoint, z body) {
        return builder
                .a(endpoint).a("PATCH", body)
                .a();
    }

    public static y buildDeleteRequest(y.a_2 builder, String endpoint) {
        return builder
                .a(endpoint).a("DELETE", (z) null)
                .a();
    }

    public static y.a_2 newRequestBuilder(Context context) {
        if (userAgent == null) {
            userAgent = AppUtils.getUserAgent(context);
        }

        if (clientVersion == null) {
            clientVersion = AppUtils.getAppVersionName(context);
        }

        return newClientBuilder(userAgent, clientVersion);
    }

    private static y.a_2 newClientBuilder(String userAgent, String clientVersion) {
        y.a_2 builder = new y.a_2();

        setUserAgent(builder, userAgent);
        setClientHeaders(builder, clientVersion);

        return builder;
    }

    public static aa execute(Context context, v client, y request) throws UnknownHostException {
        return executeIfConnected(AppUtils.isOnline(context), client, request);
    }

    /**
     * When offline, no network call is made. The state is reported as UnknownHostException so that
     * callers handle it like a lookup failure.
     */
    public static aa executeIfConnected(boolean connected, v client, y request) throws UnknownHostException {
        if (connected) {
            return x.a(client, request, false).a();
        } else {
            throw new UnknownHostException("no connection available");
        }
    }

    public static v.a_2 withAuthorization(v.a_2 builder, final String authorization) {
        // Installs a handler that retries a request with these credentials, unless they were
        // already on it.
        builder.r = new okhttp3.b_2() {
            @Override
            public y a(aa chain) {
                // Give up if these credentials were already sent and rejected
                if (authorization.equals(chain.a.a("Authorization"))) {
                    return null;
                } else {
                    return chain.a.a().a("Authorization", authorization).a();
                }
            }
        };
        return builder;
    }

    public static v.a_2 withConnectTimeout(v.a_2 builder, int timeoutMs) {
        builder.x = c_2.a("timeout", timeoutMs, TimeUnit.MILLISECONDS);
        return builder;
    }

    public static v.a_2 withDefaultTimeout(v.a_2 builder) {
        // 10000 ms, i.e. 10 seconds.
        return builder.a(10000L, TimeUnit.MILLISECONDS);
    }

    public static v.a_2 withReadTimeout(v.a_2 builder, int timeoutMs) {
        builder.z = c_2.a("timeout", timeoutMs, TimeUnit.MILLISECONDS);
        return builder;
    }

    private static void setUserAgent(y.a_2 builder, String userAgent) {
        // If setting the header throws, "Shoebox " plus the cached static clientVersion is used
        // instead of the parameter.
        try {
            builder.a("User-Agent", userAgent);
        } catch (Exception e) {
            builder.a("User-Agent", "Shoebox " + clientVersion);
        }
    }

    private static void setClientHeaders(y.a_2 builder, String clientVersion) {
        // Every request built here names the client platform and app version.
        builder.b("MSB-Client-Id", "Android");
        builder.b("MSB-Client-Version", clientVersion);
    }

    public interface ProgressListener {
        void onProgress(long current, long total);
    }
}
