package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for Facebook Audience Network's InterstitialAd, which no registry serves. No ad is
 * ever served: loadAd() reports a no-fill error to the caller's listener on the main thread,
 * so the caller's own no-ad path runs.
 */
public class InterstitialAd implements Ad {

	private InterstitialAdListener listener;

	/**
	 * Both ignored here; the real ad requests that placement.
	 */
	public InterstitialAd(Context context, String placementId) {
	}

	public void setAdListener(InterstitialAdListener listener) {
		this.listener = listener;
	}

	public void loadAd() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onError(InterstitialAd.this, AdError.NO_FILL);
				}
			}
		});
	}

	/**
	 * Nothing is ever loaded, so nothing is shown.
	 */
	public boolean show() {
		return false;
	}

	public void destroy() {
		listener = null;
	}
}
