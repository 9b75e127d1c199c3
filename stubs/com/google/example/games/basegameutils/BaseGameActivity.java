// Stand-in for Google's BaseGameUtils sample BaseGameActivity: an activity signed in to Google
// Play games services between onStart and onStop.
package com.google.example.games.basegameutils;

import android.app.Activity;
import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Sets up one lazily created helper in onCreate, connects it in onStart and disconnects it in
 * onStop, so the getters need onCreate first.
 */
public abstract class BaseGameActivity extends Activity implements GameHelper.GameHelperListener {
	private GameHelper helper;
	private int requestedClients = GameHelper.CLIENT_GAMES;

	protected void setRequestedClients(int requestedClients) {
		this.requestedClients = requestedClients;
	}

	public GameHelper getGameHelper() {
		if (helper == null)
			helper = new GameHelper(this, requestedClients);
		return helper;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getGameHelper().setup(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		helper.connect();
	}

	@Override
	protected void onStop() {
		super.onStop();
		helper.disconnect();
	}

	protected GoogleApiClient getApiClient() {
		return helper.getApiClient();
	}

	protected boolean isSignedIn() {
		return helper.isSignedIn();
	}

	protected String getInvitationId() {
		return helper.getInvitationId();
	}

	protected void disconnectFromGoogleExplicitly() {
		helper.disconnect();
	}
}
