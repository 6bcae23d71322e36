/*
 * Stand-in for the Facebook SDK 3 FacebookDialog (com.facebook.widget.FacebookDialog), used by a
 * screen that is not built (ShoeboxSharePhotoActivity). Nothing is shared.
 */
package com.facebook.widget;

import android.app.Activity;

public class FacebookDialog {

    private FacebookDialog() {
    }

    public PendingCall present() {
        return new PendingCall();
    }

    public interface Callback {
    }

    public static class PendingCall {

        private PendingCall() {
        }
    }

    public static class ShareDialogBuilder {

        public ShareDialogBuilder(Activity activity) {
        }

        public void setName(String name) {
        }

        public void setCaption(String caption) {
        }

        public void setLink(String link) {
        }

        public FacebookDialog build() {
            return new FacebookDialog();
        }
    }
}
