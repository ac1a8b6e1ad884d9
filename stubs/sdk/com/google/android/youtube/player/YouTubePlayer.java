package com.google.android.youtube.player;

import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

/**
 * Stand-in for the YouTube Android Player API's player, which no registry serves; it declares
 * only the members this project's callers use. It plays nothing: loading a video shows the
 * video id on the fragment's view and reports loading, loaded, started and playing through the
 * listeners the caller set; the host says when the video has ended
 * (YouTubePlayerFragment.endVideo()).
 */
public final class YouTubePlayer {

	/** Fullscreen control flag: the player shows and hides the system UI with its own. */
	public static final int FULLSCREEN_FLAG_CONTROL_SYSTEM_UI = 2;

	/** Fullscreen control flag: the caller lays the player out for fullscreen itself. */
	public static final int FULLSCREEN_FLAG_CUSTOM_LAYOUT = 8;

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

	/**
	 * This stub never calls onAdStarted; the real player does when an ad plays.
	 */
	public interface PlayerStateChangeListener {
		void onLoading();

		void onLoaded(String videoId);

		void onAdStarted();

		void onVideoStarted();

		void onVideoEnded();

		void onError(ErrorReason reason);
	}

	/**
	 * onBuffering and onSeekTo are never called here; the real player reports buffering and seeks.
	 */
	public interface PlaybackEventListener {
		void onPlaying();

		void onPaused();

		void onStopped();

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
	public void setFullscreenControlFlags(int flags) {
		fullscreenFlags = flags;
	}

	/** Adds one fullscreen control flag. */
	public void addFullscreenControlFlag(int flag) {
		fullscreenFlags |= flag;
	}

	/** The fullscreen control flags. */
	public int getFullscreenControlFlags() {
		return fullscreenFlags;
	}

	/** Enters or leaves fullscreen, telling the fullscreen listener on a change. */
	public void setFullscreen(boolean fullscreen) {
		if (this.fullscreen != fullscreen) {
			this.fullscreen = fullscreen;
			if (fullscreenListener != null) {
				fullscreenListener.onFullscreen(fullscreen);
			}
		}
	}

	/** Loads the video and plays it; a later load replaces one that has not been reported yet. */
	public void loadVideo(final String videoId) {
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
					stateListener.onLoading();
					stateListener.onLoaded(videoId);
					stateListener.onVideoStarted();
				}
				if (playbackListener != null) {
					playbackListener.onPlaying();
				}
			}
		});
	}

	/** Pauses the video. */
	public void pause() {
		if (playing) {
			playing = false;
			if (playbackListener != null) {
				playbackListener.onPaused();
			}
		}
	}

	/** The host's part: the playing video has reached its end. */
	void end() {
		if (playing) {
			playing = false;
			if (playbackListener != null) {
				playbackListener.onStopped();
			}
			if (stateListener != null) {
				stateListener.onVideoEnded();
			}
		}
	}
}
