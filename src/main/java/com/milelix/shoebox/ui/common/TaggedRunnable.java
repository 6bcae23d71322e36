/*
 * A Runnable base class that carries a payload object and a string tag, both set in one call for
 * subclasses to read.
 */
package com.milelix.shoebox.ui.common;

public abstract class TaggedRunnable implements Runnable {

    protected Object payload;

    protected String tag;

    public final void setPayloadAndTag(Object payload, String tag) {
        this.payload = payload;
        this.tag = tag;
    }

    public final Object getPayload() {
        return this.payload;
    }

    public final String getTag() {
        return this.tag;
    }

}
