/*
 * Adapts a support-library MediaRouter.RouteInfo to CastRoute by forwarding each getter to the
 * wrapped route.
 */
package com.milelix.cast.route;

import android.support.v7.media.MediaRouter;

/**
 * Cast route wrapper.
 */
public class MediaRouteWrapper implements CastRoute {
    public MediaRouteWrapper(MediaRouter.RouteInfo routeInfo) {
        this.routeInfo = routeInfo;
    }

    public final String getId() {
        return routeInfo.getId();
    }

    public final String getName() {
        return routeInfo.getName();
    }

    public final String getDescription() {
        return routeInfo.getDescription();
    }

    public final boolean isDefault() {
        return routeInfo.isDefault();
    }

    /**
     * Returns the route's name, so the wrapper reads as that name wherever it is turned into text.
     */
    public String toString() {
        return routeInfo.getName();
    }

    public MediaRouter.RouteInfo routeInfo;
    private static final String TAG = "b";
}
