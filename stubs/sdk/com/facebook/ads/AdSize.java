package com.facebook.ads;

/**
 * Stand-in for Facebook Audience Network's AdSize, which no registry serves: the banner
 * heights the callers choose between.
 */
public enum AdSize {
	BANNER_HEIGHT_50, BANNER_HEIGHT_90
}
