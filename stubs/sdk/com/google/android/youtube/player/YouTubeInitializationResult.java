package com.google.android.youtube.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

/**
 * Stand-in for the YouTube Android Player API's YouTubeInitializationResult, which no registry
 * serves. The stand-in player fails to start only when no developer key is given.
 */
public enum YouTubeInitializationResult {
	INVALID_KEY;

	/** No failure of the stand-in can be fixed by the user. */
	public boolean isUserRecoverableError() {
		return false;
	}

	public Dialog getErrorDialog(Activity activity, int requestCode) {
		return new AlertDialog.Builder(activity).setMessage(toString()).create();
	}
}
