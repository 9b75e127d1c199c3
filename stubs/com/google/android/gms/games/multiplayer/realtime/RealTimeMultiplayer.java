// Stand-in for Google Play games services' RealTimeMultiplayer API, backed by GamesServer.
package com.google.android.gms.games.multiplayer.realtime;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.GamesServer;

public final class RealTimeMultiplayer {
	public interface ReliableMessageSentCallback {
		void onRealTimeMessageSent(int statusCode, int tokenId, String recipientParticipantId);
	}

	public void create(GoogleApiClient client, RoomConfig config) {
		GamesServer.get(client.getContext()).create(client, config);
	}

	public void join(GoogleApiClient client, RoomConfig config) {
		GamesServer.get(client.getContext()).join(client, config);
	}

	public void leave(GoogleApiClient client, RoomUpdateListener listener, String roomId) {
		GamesServer.get(client.getContext()).leave(client, listener, roomId);
	}

	// Returns the message token.
	public int sendReliableMessage(GoogleApiClient client, ReliableMessageSentCallback callback,
			byte[] messageData, String roomId, String recipientParticipantId) {
		// A fresh token comes back even when the recipient is missing, with the failure reported
		// only to the callback; Play services returns REAL_TIME_MESSAGE_FAILED for a send it
		// cannot make.
		return GamesServer.get(client.getContext()).send(callback, messageData, roomId, recipientParticipantId, true);
	}

	// Returns a GamesStatusCodes status.
	public int sendUnreliableMessage(GoogleApiClient client, byte[] messageData, String roomId,
			String recipientParticipantId) {
		return GamesServer.get(client.getContext()).send(null, messageData, roomId, recipientParticipantId, false);
	}

	// Whoever plays this screen answers with Games.EXTRA_PLAYER_IDS (+ Multiplayer.EXTRA_MIN/MAX_AUTOMATCH_PLAYERS).
	public Intent getSelectOpponentsIntent(GoogleApiClient client, int minPlayers, int maxPlayers) {
		return new Intent("com.google.android.gms.games.SELECT_OPPONENTS")
				.putExtra("min_players", minPlayers).putExtra("max_players", maxPlayers);
	}
}
