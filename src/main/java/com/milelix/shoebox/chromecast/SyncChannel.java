/*
 * Sends one payload-less {"action":"ready"} message on the sync namespace and returns
 * sendMessage's result.
 */
package com.milelix.shoebox.chromecast;

import org.json.JSONObject;

public final class SyncChannel extends CastMessageStream {
    public SyncChannel() {
        super("urn:x-cast:com.milelix.shoebox.chromecast.sync");
    }

    public final boolean sendReady() {
        JSONObject message = buildMessage("ready", null);

        return super.sendMessage(message);
    }
}
