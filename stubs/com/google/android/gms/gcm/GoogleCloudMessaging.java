/*
 * Stand-in for Google Cloud Messaging (com.google.android.gms.gcm.GoogleCloudMessaging): register()
 * gives the registration id of the app's package with the sender ids, the same for the same pair.
 */
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class GoogleCloudMessaging {
    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    /**
     * Never blocks or throws here, since no server is asked. The library's register() makes a
     * network call and can throw IOException, for example when the service is not available.
     */
    public String register(String... senderIds) throws IOException {
        String registration = context.getPackageName() + ":" + String.join(",", senderIds);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(registration.getBytes(StandardCharsets.UTF_8));
    }
}
