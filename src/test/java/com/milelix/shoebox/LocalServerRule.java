/*
 * Starts a local server before each test and publishes its URL in a system property; afterwards
 * releases the app's data manager, stops the server and clears the property.
 */
package com.milelix.shoebox;

import com.milelix.shoebox.cache.DataManager;
import com.milelix.shoebox.server.LocalServer;
import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

/** A local server on a free port for each test, named to the app by the system property shoebox.server. */
public final class LocalServerRule extends ExternalResource {
    private LocalServer server;

    @Override
    protected void before() throws Throwable {
        // Port 0 lets the system pick a free port, which getUrl then reports.
        server = LocalServer.start(0, null);
        System.setProperty("shoebox.server", server.getUrl());
    }

    @Override
    protected void after() {
        // The app's data manager outlives the test in this JVM; a new process would start without it.
        DataManager.getInstance(RuntimeEnvironment.getApplication()).release();
        server.stop();
        System.clearProperty("shoebox.server");
    }

    public LocalServer get() {
        return server;
    }
}
