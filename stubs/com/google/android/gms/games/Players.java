// Stand-in for Google Play games services' Players API: a player's id is its account name.
package com.google.android.gms.games;

import com.google.android.gms.common.api.GoogleApiClient;

public final class Players {
	public String getCurrentPlayerId(GoogleApiClient client) {
		return GamesServer.player(client);
	}
}
