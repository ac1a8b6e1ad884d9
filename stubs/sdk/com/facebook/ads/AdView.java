package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

/**
 * Stand-in for Facebook Audience Network's banner AdView, which no registry serves. An empty
 * view: no banner is ever served, and loadAd() reports a no-fill error to the caller's listener
 * on the main thread, so the caller's own no-ad path runs.
 */
public class AdView extends View implements Ad {

	private AdListener listener;

	/**
	 * Both ignored here; the real view uses them.
	 */
	public AdView(Context context, String placementId, AdSize adSize) {
		super(context);
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	public void loadAd() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onError(AdView.this, AdError.NO_FILL);
				}
			}
		});
	}

	public void destroy() {
		listener = null;
	}
}
