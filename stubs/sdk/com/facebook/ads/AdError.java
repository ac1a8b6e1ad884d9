package com.facebook.ads;

/**
 * Stand-in for Facebook Audience Network's AdError, which no registry serves. The stand-in's
 * ads never load, so the one error it reports is "no fill".
 */
public class AdError {

	static final AdError NO_FILL = new AdError("No fill");

	private final String errorMessage;

	private AdError(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public String getErrorMessage() {
		return errorMessage;
	}
}
