// Stand-in for Google Play games services' Achievements API, kept per player by GamesServer.
package com.google.android.gms.games.achievement;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.GamesServer;

public final class Achievements {
	public void unlock(GoogleApiClient client, String id) {
		GamesServer.get(client.getContext()).unlock(client, id);
	}

	public void increment(GoogleApiClient client, String id, int numSteps) {
		GamesServer.get(client.getContext()).increment(client, id, numSteps);
	}

	// Action "com.google.android.gms.games.SHOW_ACHIEVEMENTS"; extras "steps" (Bundle id -> int), "unlocked" (ids).
	public Intent getAchievementsIntent(GoogleApiClient client) {
		if (!client.isConnected())
			throw new IllegalStateException("GoogleApiClient must be connected.");
		return GamesServer.get(client.getContext()).achievementsIntent(client);
	}
}
