/*
 * Builds an error record from either a numeric Cast status code or a free-text description. A
 * numeric code picks a fixed description from the switch and falls back to "Unknown". A
 * description-only error is stored with code 13, which the switch labels as an unknown
 * communication error, and is marked recoverable only when the caller asks for it.
 */
package com.milelix.cast.error;

public final class CastError implements CastErrorInfo {
    private String description;
	private int errorCode;
	/**
	 * Set only by the description constructor; errors built from a code keep the default false.
	 */
	private boolean recoverable;

	/**
	 * Creates a CastError instance from a known cast error code.
	 */
	public CastError(int errorCode) {
		// Codes the switch does not list, for example 42, keep this default.
		String description = "Unknown";

        // For example, 2006 yields the message-too-large description, and 0 yields the success
        // text.
        switch (errorCode) {
			case 0:
				description = "success - no errors detected";
				break;
			case 7:
				description = "Error communicating with Chromecast application [network error]";
				break;
			case 13:
				description = "Error communicating with Chromecast application [unknown]";
				break;
			case 15:
				description = "Error communicating with Chromecast application [timeout]";
				break;
			case 2000:
				description = "Error communicating with Chromecast application [app auth failed]";
				break;
			case 2001:
				description = "Error communicating Chromecast application [invalid request]";
				break;
			case 2002:
				description = "Error communicating with Chromecast application [cancelled]";
				break;
			case 2003:
				description = "Error communicating with Chromecast application [not allowed]";
				break;
			case 2004:
				description = "Error loading Chromecast application [app not found]";
				break;
			case 2005:
				description = "Error loading Chromecast application [app not running]";
				break;
			case 2006:
				description = "Error sending Chromecast message [message too large]";
				break;
			case 2007:
				description = "Error sending Chromecast message [message send buffer too full]";
				break;
			default:
				break;
		}

		this.description = description;
		this.errorCode = errorCode;
	}
	
	/**
	 * Creates a CastError instance from an error description
	 */
	public CastError(String description) {
		// Defaults to not recoverable.
		this(description, false);
	}

	/**
	 * Creates a CastError instance from an error description
	 */
	public CastError(String description, boolean recoverable) {
		this.description = description;
		// Every error built from a description carries code 13, whatever its text.
		this.errorCode = 13;
		this.recoverable = recoverable;
	}
	
	public final String getDescription() {
		return description;
	}
	



	public final boolean isRecoverable() {
		return recoverable;
	}


}
