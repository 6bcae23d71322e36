/*
 * Read-only view of a media route's id, name, description and default flag.
 */
package com.milelix.cast.route;

/**
 * Cast route.
 */
public interface CastRoute {

    String getId();
    String getName();
    String getDescription();
    boolean isDefault();

}
