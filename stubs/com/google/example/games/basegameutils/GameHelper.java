// Stand-in for Google's BaseGameUtils sample GameHelper: builds and drives the GoogleApiClient of an activity.
package com.google.example.games.basegameutils;

import android.app.Activity;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.Multiplayer;
import com.google.android.gms.plus.Plus;

/**
 * Builds a client with the APIs picked by the clientsToUse bit flags, registers itself for its
 * callbacks in setup, and reports sign-in results to the listener.
 */
public class GameHelper implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
	public static final int CLIENT_GAMES = 1;
	public static final int CLIENT_PLUS = 2;

	public interface GameHelperListener {
		void onSignInFailed();

		void onSignInSucceeded();
	}

	private final Activity activity;
	private final int requestedClients;
	private GoogleApiClient.Builder builder;
	private GoogleApiClient client;
	private GameHelperListener listener;
	private String invitationId;

	public GameHelper(Activity activity, int clientsToUse) {
		this.activity = activity;
		requestedClients = clientsToUse;
	}

	public GoogleApiClient.Builder createApiClientBuilder() {
		builder = new GoogleApiClient.Builder(activity);
		if ((requestedClients & CLIENT_GAMES) != 0)
			builder.addApi(Games.API).addScope(Games.SCOPE_GAMES);
		if ((requestedClients & CLIENT_PLUS) != 0)
			builder.addApi(Plus.API);
		return builder;
	}

	public void setup(GameHelperListener listener) {
		this.listener = listener;
		if (builder == null)
			createApiClientBuilder();
		client = builder.addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();
	}

	public GoogleApiClient getApiClient() {
		return client;
	}

	public boolean isSignedIn() {
		return client != null && client.isConnected();
	}

	public String getInvitationId() {
		return invitationId;
	}

	public void connect() {
		client.connect();
	}

	public void disconnect() {
		client.disconnect();
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		Invitation inv = connectionHint == null ? null : connectionHint.getParcelable(Multiplayer.EXTRA_INVITATION, Invitation.class);
		invitationId = inv == null ? null : inv.getInvitationId();
		listener.onSignInSucceeded();
	}

	@Override
	public void onConnectionSuspended(int cause) {
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		// Reports failure at once, unlike the library, which first tries to resolve the failure.
		listener.onSignInFailed();
	}
}
