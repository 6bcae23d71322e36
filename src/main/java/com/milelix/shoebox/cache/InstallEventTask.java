/*
 * Forwards its two strings to the client's adjustInstallCallback on whatever thread runs it. It
 * checks no result and notifies no listener.
 */
package com.milelix.shoebox.cache;

public final class InstallEventTask implements Runnable {

    final String first;
    final String second;
    final DataManager dataManager;

    public InstallEventTask(DataManager mgr, String a, String b) {
        dataManager = mgr;
        first = a;
        second = b;
    }

    @Override
    public void run() {
        dataManager.store.adjustInstallCallback(first, second);
    }

}
