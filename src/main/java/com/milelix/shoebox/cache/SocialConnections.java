/*
 * Tracks linked social accounts and answers whether a given provider is connected by mapping each
 * account's provider id to an enum value.
 */
package com.milelix.shoebox.cache;

import java.util.LinkedList;
import java.util.List;

/** Contains information about social media account connectivity. */
public class SocialConnections {
    private static final String TAG = "s";

    /**
     * Only the facebook id is recognised; any other id, including null, maps to null.
     */
    private static SocialProvider providerOf(SocialAccount account) {
        if ("facebook".equals(account.providerId)) {
            return SocialProvider.FACEBOOK;
        } else {
            return null;
        }
    }

    public enum SocialProvider {
        FACEBOOK;

        @Override
        public final String toString() {
            switch (this) {
                case FACEBOOK:
                    return "facebook";
                default:
                    return null;
            }
        }
    }

    static final class SocialAccount {
        String providerId;
        private String accountName;
        private String status;

        public SocialAccount(String providerId, String name, String status) {
            this.providerId = providerId;
            this.accountName = name;
            this.status = status;
        }

        public final boolean isConnected() {
            // Only the exact status connected counts; null or any other status is false.
            return "connected".equals(status);
        }
    }

    List<SocialAccount> accounts = new LinkedList<>();

    public final boolean isConnected(SocialProvider p) {
        // The first account whose provider matches decides the answer, so a later duplicate is
        // ignored. A null provider matches the first account with an unrecognised id.
        for (SocialAccount acc : accounts) {
            if (providerOf(acc) == p) {
                return acc.isConnected();
            }
        }
        return false;
    }
}
