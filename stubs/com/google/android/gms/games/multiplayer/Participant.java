// Stand-in for Google Play games services' Participant: a player's seat in a room.
package com.google.android.gms.games.multiplayer;

public final class Participant {
	private final String participantId;
	private final String displayName;
	private final String playerId;
	private volatile boolean connected;

	public Participant(String participantId, String displayName, String playerId) {
		this.participantId = participantId;
		this.displayName = displayName;
		this.playerId = playerId;
	}

	public String getParticipantId() {
		return participantId;
	}

	public String getDisplayName() {
		return displayName;
	}

	public boolean isConnectedToRoom() {
		return connected;
	}

	public String getPlayerId() {
		return playerId;
	}

	/**
	 * Play services exposes no setter for a participant's connection state.
	 */
	public void setConnected(boolean connected) {
		this.connected = connected;
	}
}
