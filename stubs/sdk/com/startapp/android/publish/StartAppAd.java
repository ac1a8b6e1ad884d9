package com.startapp.android.publish;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for StartApp's StartAppAd, which no registry serves. No ad is ever served: it is
 * never ready, and loadAd(listener) reports the failure to the caller's listener on the main
 * thread, so the caller's own no-ad path runs.
 */
public class StartAppAd implements Ad {

	public StartAppAd(Context context) {
	}

	/**
	 * The ids name an account with the ad service; the stand-in has none to check them against.
	 */
	public static void init(Context context, String publisherId, String appId) {
	}

	public boolean isReady() {
		return false;
	}

	public void loadAd(final AdEventListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onFailedToReceiveAd(StartAppAd.this);
			}
		});
	}

	/**
	 * Loads the next ad silently; none is ever served.
	 */
	public void loadAd() {
	}

	/**
	 * Nothing is ever loaded, so nothing is shown.
	 */
	public boolean showAd() {
		return false;
	}
}
