package com.facebook.ads;

/**
 * Stand-in for Facebook Audience Network's Ad, which no registry serves: the ad an
 * AdListener hears about. Written from this project's callers only.
 */
public interface Ad {
}
