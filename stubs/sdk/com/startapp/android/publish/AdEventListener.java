package com.startapp.android.publish;

/**
 * Stand-in for StartApp's AdEventListener, which no registry serves. The stand-in only ever
 * calls onFailedToReceiveAd.
 */
public interface AdEventListener {

	void onReceiveAd(Ad ad);

	void onFailedToReceiveAd(Ad ad);
}
