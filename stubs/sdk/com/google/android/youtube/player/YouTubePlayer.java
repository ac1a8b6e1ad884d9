package com.google.android.youtube.player;

import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

/**
 * Stand-in for the YouTube Android Player API's player, which no registry serves. Its members
 * carry the short names this project's callers use. It plays nothing: loading a video shows the
 * video id on the fragment's view and reports loading, loaded, started and playing through the
 * listeners the caller set; the host says when the video has ended
 * (YouTubePlayerFragment.endVideo()).
 */
public final class YouTubePlayer {

	/** Hands out a player through initialize. */
	public interface Provider {
		void initialize(String developerKey, OnInitializedListener listener);
	}

	public interface OnInitializedListener {
		void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

		void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
	}

	public interface OnFullscreenListener {
		void onFullscreen(boolean fullscreen);
	}

	/** a: loading, b: ad started, c: video started, d: video ended. */
	public interface PlayerStateChangeListener {
		void a();

		void onLoaded(String videoId);

		void b();

		void c();

		void d();

		void onError(ErrorReason reason);
	}

	/** a: playing, b: paused, c: stopped. */
	public interface PlaybackEventListener {
		void a();

		void b();

		void c();

		void onBuffering(boolean buffering);

		void onSeekTo(int millis);
	}

	public enum PlayerStyle {
		DEFAULT, MINIMAL
	}

	public enum ErrorReason {
		NOT_PLAYABLE
	}

	private final Handler handler = new Handler(Looper.getMainLooper());
	private OnFullscreenListener fullscreenListener;
	private PlayerStateChangeListener stateListener;
	private PlaybackEventListener playbackListener;
	private int fullscreenFlags;
	private boolean fullscreen;
	private int loads;
	private boolean playing;
	TextView screen;

	YouTubePlayer() {
	}

	public void setOnFullscreenListener(OnFullscreenListener listener) {
		fullscreenListener = listener;
	}

	public void setPlayerStateChangeListener(PlayerStateChangeListener listener) {
		stateListener = listener;
	}

	public void setPlaybackEventListener(PlaybackEventListener listener) {
		playbackListener = listener;
	}

	/** The stand-in draws no controls, so every style looks the same. */
	public void setPlayerStyle(PlayerStyle style) {
	}

	/** Sets the fullscreen control flags. */
	public void a(int flags) {
		fullscreenFlags = flags;
	}

	/** Adds one fullscreen control flag. */
	public void b(int flag) {
		fullscreenFlags |= flag;
	}

	/** The fullscreen control flags. */
	public int b() {
		return fullscreenFlags;
	}

	/** Enters or leaves fullscreen, telling the fullscreen listener on a change. */
	public void a(boolean fullscreen) {
		if (this.fullscreen != fullscreen) {
			this.fullscreen = fullscreen;
			if (fullscreenListener != null) {
				fullscreenListener.onFullscreen(fullscreen);
			}
		}
	}

	/** Loads the video and plays it; a later load replaces one that has not been reported yet. */
	public void a(final String videoId) {
		final int load = ++loads;
		playing = false;
		if (screen != null) {
			screen.setText(videoId);
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (load != loads) {
					return;
				}
				if (videoId == null || videoId.length() == 0) {
					if (stateListener != null) {
						stateListener.onError(ErrorReason.NOT_PLAYABLE);
					}
					return;
				}
				playing = true;
				if (stateListener != null) {
					stateListener.a();
					stateListener.onLoaded(videoId);
					stateListener.c();
				}
				if (playbackListener != null) {
					playbackListener.a();
				}
			}
		});
	}

	/** Pauses the video. */
	public void a() {
		if (playing) {
			playing = false;
			if (playbackListener != null) {
				playbackListener.b();
			}
		}
	}

	/** The host's part: the playing video has reached its end. */
	void end() {
		if (playing) {
			playing = false;
			if (playbackListener != null) {
				playbackListener.c();
			}
			if (stateListener != null) {
				stateListener.d();
			}
		}
	}
}
