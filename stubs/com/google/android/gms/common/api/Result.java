/*
 * Stand-in for Google Play services' Result (com.google.android.gms.common.api.Result): the answer
 * to an API call, carrying its status.
 */
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
