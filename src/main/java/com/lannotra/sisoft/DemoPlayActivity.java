package com.lannotra.sisoft;

import android.os.Bundle;

import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerFragment;

/**
 * Plays the one video named by the "youtubeId" extra full screen in the YouTube player.
 */
public class DemoPlayActivity extends YouTubeFailureRecoveryActivity {

	private YouTubePlayerFragment playerFragment;
	private String youtubeId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		youtubeId = getIntent().getStringExtra("youtubeId");

		// The player fragment fills the window; after a restart the restored one is reused.
		playerFragment = (YouTubePlayerFragment) getFragmentManager().findFragmentById(android.R.id.content);
		if (playerFragment == null) {
			playerFragment = new YouTubePlayerFragment();
			getFragmentManager().beginTransaction().add(android.R.id.content, playerFragment).commit();
		}
		playerFragment.initialize(ApiKeys.fetchApiKey(this), this);
	}

	@Override
	public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
		// Only a fresh player loads the video; a restored player keeps its own playback state, so
		// loading again here would start the video over.
		if (!wasRestored) {
			player.loadVideo(youtubeId);
		}
	}

	@Override
	protected YouTubePlayer.Provider getPlayerProvider() {
		// This is the fragment found or added in onCreate, so it is null only before onCreate has
		// run.
		return playerFragment;
	}
}
