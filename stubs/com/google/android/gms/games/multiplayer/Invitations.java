// Stand-in for Google Play games services' Invitations API, backed by GamesServer.
package com.google.android.gms.games.multiplayer;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.GamesServer;

public final class Invitations {
	public void registerInvitationListener(GoogleApiClient client, OnInvitationReceivedListener listener) {
		GamesServer.get(client.getContext()).register(client, listener);
	}

	// Action "com.google.android.gms.games.SHOW_INVITATIONS"; extra "invitations": the player's pending ones.
	public Intent getInvitationInboxIntent(GoogleApiClient client) {
		return GamesServer.get(client.getContext()).inboxIntent(client);
	}
}
