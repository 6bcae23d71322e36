/*
 * An immutable code-and-message pair handed to every billing listener. Success means exactly code
 * 0, so a positive service code and a negative helper code both count as failure, and toString
 * adds the code for logging.
 */
package com.milelix.shoebox.billing;

/**
 * Outcome of an in-app billing operation: a billing response code (0 is OK; negative codes are the
 * helper's own errors) and a message.
 */
public class BillingResult {
    public final int response;
    public final String message;

    public BillingResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public boolean isSuccess() {
        return response == 0;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "BillingResult: " + message + " (response " + response + ")";
    }
}
