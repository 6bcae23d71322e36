/*
 * Stand-in for the support library's MediaRouter (android.support.v7.media.MediaRouter,
 * mediarouter-v7). It has the phone's own default route, selected at first. A callback asking for a
 * cast control category starts discovery, which finds the one cast device on this stand-in's
 * network and adds its route. Selecting a route unselects the previous one; callbacks are told on
 * the main thread, as the library does.
 */
package android.support.v7.media;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.cast.CastDevice;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class MediaRouter {
    public static final int CALLBACK_FLAG_PERFORM_ACTIVE_SCAN = 1;
    private static final String CAST_CATEGORY = "com.google.android.gms.cast.CATEGORY_CAST";

    private static MediaRouter instance;

    private final List<RouteInfo> routes = new ArrayList<RouteInfo>();
    private final Map<Callback, MediaRouteSelector> callbacks = new LinkedHashMap<Callback, MediaRouteSelector>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private RouteInfo selectedRoute;

    private MediaRouter() {
        selectedRoute = new RouteInfo(this, "DEFAULT_ROUTE", "Phone", null, true, new Bundle());
        routes.add(selectedRoute);
    }

    /**
     * This stub ignores the context and makes no main-thread check, unlike the support library,
     * which throws IllegalArgumentException for a null context and IllegalStateException off the
     * main thread.
     */
    public static synchronized MediaRouter getInstance(Context context) {
        if (instance == null) {
            instance = new MediaRouter();
        }
        return instance;
    }

    public synchronized List<RouteInfo> getRoutes() {
        return new ArrayList<RouteInfo>(routes);
    }

    public synchronized RouteInfo getSelectedRoute() {
        return selectedRoute;
    }

    /**
     * flags are ignored here, while the library uses CALLBACK_FLAG_PERFORM_ACTIVE_SCAN to request
     * active scanning. A null callback is also accepted here, where the library throws
     * IllegalArgumentException.
     */
    public void addCallback(MediaRouteSelector selector, Callback callback, int flags) {
        synchronized (this) {
            callbacks.put(callback, selector);
        }
        for (String category : selector.controlCategories) {
            if (category.startsWith(CAST_CATEGORY)) {
                discoverCastDevice();
            }
        }
    }

    public synchronized void removeCallback(Callback callback) {
        callbacks.remove(callback);
    }

    private void discoverCastDevice() {
        final RouteInfo route;
        synchronized (this) {
            if (routes.size() > 1) {
                return;
            }
            CastDevice device = new CastDevice("cast-device-1", "Living Room TV");
            Bundle extras = new Bundle();
            device.putInBundle(extras);
            route = new RouteInfo(this, device.getDeviceId(), device.getFriendlyName(), "Chromecast", false, extras);
            routes.add(route);
        }
        dispatch(new Dispatch() {
            @Override
            public void to(Callback callback) {
                callback.onRouteAdded(MediaRouter.this, route);
            }
        });
    }

    void selectRoute(final RouteInfo route) {
        final RouteInfo previous;
        synchronized (this) {
            if (route == selectedRoute) {
                return;
            }
            previous = selectedRoute;
            selectedRoute = route;
        }
        dispatch(new Dispatch() {
            @Override
            public void to(Callback callback) {
                callback.onRouteUnselected(MediaRouter.this, previous);
            }
        });
        dispatch(new Dispatch() {
            @Override
            public void to(Callback callback) {
                callback.onRouteSelected(MediaRouter.this, route);
            }
        });
    }

    private interface Dispatch {
        void to(Callback callback);
    }

    private void dispatch(final Dispatch event) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                List<Callback> current;
                synchronized (MediaRouter.this) {
                    current = new ArrayList<Callback>(callbacks.keySet());
                }
                for (Callback callback : current) {
                    event.to(callback);
                }
            }
        });
    }

    public abstract static class Callback {
        public void onRouteSelected(MediaRouter router, RouteInfo route) {
        }

        public void onRouteUnselected(MediaRouter router, RouteInfo route) {
        }

        public void onRouteAdded(MediaRouter router, RouteInfo route) {
        }

        public void onRouteRemoved(MediaRouter router, RouteInfo route) {
        }

        public void onRouteChanged(MediaRouter router, RouteInfo route) {
        }
    }

    public static final class RouteInfo {
        private final MediaRouter router;
        private final String id;
        private final String name;
        private final String description;
        private final boolean isDefault;
        private final Bundle extras;

        RouteInfo(MediaRouter router, String id, String name, String description, boolean isDefault, Bundle extras) {
            this.router = router;
            this.id = id;
            this.name = name;
            this.description = description;
            this.isDefault = isDefault;
            this.extras = extras;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getDescription() {
            return description;
        }

        public boolean isDefault() {
            return isDefault;
        }

        public boolean isSelected() {
            return router.getSelectedRoute() == this;
        }

        public Bundle getExtras() {
            return extras;
        }

        public void select() {
            router.selectRoute(this);
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
