package com.milelix.cast.metadata;

/**
 * Marker interface for holders of Cast application state.
 */
public interface CastSession {
}
