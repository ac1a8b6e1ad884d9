package com.lannotra.sisoft;

import android.content.Intent;
import android.support.v7.app.ActionBarActivity;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;

/**
 * A base activity that defers to a YouTubePlayer's
 * {@link YouTubePlayer.OnInitializedListener#onInitializationFailure(YouTubePlayer.Provider, YouTubeInitializationResult) recovery dialog} for failures to
 * initialize in order to throw up a dialog that will let the user recover from the failure.
 */
public abstract class YouTubeFailureRecoveryActivity extends ActionBarActivity implements YouTubePlayer.OnInitializedListener {

	@Override
	public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult errorReason) {
		// Recoverable errors show the player's own dialog under RECOVERY_DIALOG_REQUEST. Other
		// errors show only a long toast.
		if (errorReason.isUserRecoverableError()) {
			// Recover
			errorReason.getErrorDialog(this, RECOVERY_DIALOG_REQUEST).show();
		} else {
			String errorMessage = String.format(getString(R.string.error_player), errorReason.toString());
			Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Reinitializes whenever the recovery request returns, whatever the resultCode, using the
		// key from preferences.
		if (requestCode == RECOVERY_DIALOG_REQUEST) {
			// Retry initialization if user performed a recovery action
			getPlayerProvider().initialize(ApiKeys.fetchApiKey(getApplicationContext()), this);
		}
	}

	protected abstract YouTubePlayer.Provider getPlayerProvider();

	/**
	 * Request code tying the recovery dialog to onActivityResult.
	 */
	private static final int RECOVERY_DIALOG_REQUEST = 1;
}
