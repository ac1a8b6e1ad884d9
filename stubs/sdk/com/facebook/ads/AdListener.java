package com.facebook.ads;

/**
 * Stand-in for Facebook Audience Network's AdListener, which no registry serves: the caller's
 * callbacks for a banner or interstitial. The stand-in only ever calls onError.
 */
public interface AdListener {

	void onError(Ad ad, AdError error);

	void onAdLoaded(Ad ad);

	void onAdClicked(Ad ad);
}
