/*
 * Connects a Facebook account through the API client using the two strings it was given. On
 * success it starts a background refresh of connected services, and that refresh notifies
 * listeners. On failure it tells each registered listener directly that the Facebook connection
 * did not succeed.
 */
package com.milelix.shoebox.cache;

public final class ConnectFacebookTask implements Runnable {

    final String first;
    final String second;
    final DataManager dataManager;

    public ConnectFacebookTask(DataManager mgr, String a, String b) {
        dataManager = mgr;
        first = a;
        second = b;
    }

    @Override
    public void run() {
        boolean success = dataManager.store.connectFacebookAccount(
                first, second);

        // result
        if (success) {
            // update status list
            dataManager.refreshConnectedServices();
        } else {
            // notify failure
            synchronized (dataManager) {
                // The loop holds the manager's monitor, the same lock that addListener and
                // removeListener take, so the list cannot be changed from another thread mid-loop.
                // Each listener's exception is caught, so one failing listener does not stop the
                // rest.
                for (DataManager.DataListener listener : dataManager.listeners) {
                    try {
                        listener.onServiceConnected(
                                SocialConnections.SocialProvider.FACEBOOK, false);
                    } catch (Exception e) {
                        // ignore failing listener
                    }
                }

            }
        }

    }

}
