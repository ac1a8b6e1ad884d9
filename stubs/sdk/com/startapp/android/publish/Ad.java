package com.startapp.android.publish;

/**
 * Stand-in for StartApp's Ad, which no registry serves: the ad an AdEventListener hears about.
 * Written from this project's callers only.
 */
public interface Ad {
}
