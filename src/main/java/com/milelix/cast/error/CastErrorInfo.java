/*
 * Exposes a readable error description and whether the failure is recoverable.
 */
package com.milelix.cast.error;

public interface CastErrorInfo {
	public String getDescription();
	public boolean isRecoverable();
}
