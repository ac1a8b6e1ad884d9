package com.google.android.youtube.player;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Stand-in for the YouTube Android Player API's YouTubePlayerFragment, which no registry serves.
 * A platform fragment (usable from a layout's fragment tag) whose view is a plain black screen
 * showing the loaded video's id. initialize() hands its YouTubePlayer to the listener on the main
 * thread; endVideo() is for the host (a test or the start command) to end the playing video.
 */
public class YouTubePlayerFragment extends Fragment implements YouTubePlayer.Provider {

	private final YouTubePlayer player = new YouTubePlayer();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		TextView screen = new TextView(inflater.getContext());
		screen.setBackgroundColor(Color.BLACK);
		screen.setTextColor(Color.WHITE);
		screen.setGravity(Gravity.CENTER);
		player.screen = screen;
		return screen;
	}

	@Override
	public void initialize(final String developerKey, final YouTubePlayer.OnInitializedListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (developerKey == null || developerKey.trim().length() == 0) {
					listener.onInitializationFailure(YouTubePlayerFragment.this,
							YouTubeInitializationResult.INVALID_KEY);
				} else {
					// wasRestored is always false here; the real fragment passes true when it
					// restores a player.
					listener.onInitializationSuccess(YouTubePlayerFragment.this, player, false);
				}
			}
		});
	}

	/** The host's part: the playing video has reached its end. */
	public void endVideo() {
		player.end();
	}
}
