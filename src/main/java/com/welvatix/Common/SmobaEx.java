/*
 * Starts the game either at once in onCreate or, when DelayStartUnit was called first, only once
 * the license dialog's listener fires. Starting and stopping the device sampler follow the
 * screen's create and destroy.
 */
package com.welvatix.Common;

import android.os.Bundle;

/**
 * The game screen. With DelayStartUnit the game starts only when the user agrees to the license:
 * Apollo is set up and the device sampler starts from the dialog's dismiss listener.
 */
public class SmobaEx extends ApolloPlayerActivityEx {
	private boolean delayStart = false;

	protected SmobaEx() {
	}

	/**
	 * Takes effect only if it is called before onCreate reaches its check of delayStart.
	 */
	protected void DelayStartUnit() {
		delayStart = true;
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!delayStart) {
			startGame(savedInstanceState);
			return;
		}
		// The listener captures savedInstanceState, so the delayed start gets the same bundle that
		// onCreate received.
		LicenseDialog.show(this, dialog -> startGame(savedInstanceState));
	}

	private void startGame(Bundle savedInstanceState) {
		InitApollo(savedInstanceState);
		SGameUtility.startSampling();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		SGameUtility.stopSampling();
	}
}
