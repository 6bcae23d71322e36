/*
 * Stand-in for Google Play services Analytics' HitBuilders
 * (com.google.android.gms.analytics.HitBuilders): each builder gives the hit's parameters as a
 * map under the Measurement Protocol keys (&t, &ec, &ea, ...).
 */
package com.google.android.gms.analytics;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

/**
 * Builders here keep only the fields they set; the library's builders also carry custom
 * dimensions, metrics and product data.
 */
public class HitBuilders {

    public static class EventBuilder {
        private final Map<String, String> hit = new HashMap<String, String>();

        public EventBuilder() {
            hit.put("&t", "event");
        }

        public EventBuilder setCategory(String category) {
            hit.put("&ec", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            hit.put("&ea", action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            hit.put("&el", label);
            return this;
        }

        public EventBuilder setValue(long value) {
            hit.put("&ev", Long.toString(value));
            return this;
        }

        /** Takes the utm_* campaign parameters of the URL. */
        public EventBuilder setCampaignParamsFromUrl(String url) {
            // Only the five utm keys are read here; the library also reads ad click ids such as
            // gclid.
            Uri uri = Uri.parse(url);
            String[][] keys = {{"utm_source", "&cs"}, {"utm_medium", "&cm"}, {"utm_campaign", "&cn"},
                    {"utm_term", "&ck"}, {"utm_content", "&cc"}};
            for (String[] key : keys) {
                String value = uri.getQueryParameter(key[0]);
                if (value != null) {
                    hit.put(key[1], value);
                }
            }
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<String, String>(hit);
        }
    }

    public static class TimingBuilder {
        private final Map<String, String> hit = new HashMap<String, String>();

        public TimingBuilder() {
            hit.put("&t", "timing");
        }

        public TimingBuilder setCategory(String category) {
            hit.put("&utc", category);
            return this;
        }

        public TimingBuilder setVariable(String variable) {
            hit.put("&utv", variable);
            return this;
        }

        public TimingBuilder setValue(long value) {
            hit.put("&utt", Long.toString(value));
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<String, String>(hit);
        }
    }

    public static class AppViewBuilder {

        public Map<String, String> build() {
            Map<String, String> hit = new HashMap<String, String>();
            hit.put("&t", "screenview");
            return hit;
        }
    }
}
