/*
 * Stand-in for Google Play services' ConnectionResult (com.google.android.gms.common.ConnectionResult):
 * the outcome of connecting to Play services, SUCCESS or an error code.
 */
package com.google.android.gms.common;

/**
 * Only SUCCESS is defined here; the library's ConnectionResult also defines the error codes and
 * has a public constructor.
 */
public final class ConnectionResult {
    public static final int SUCCESS = 0;

    private ConnectionResult() {
    }
}
