// Stand-in for Google Play games services' Room: a live view of a GamesServer room.
package com.google.android.gms.games.multiplayer.realtime;

import com.google.android.gms.games.multiplayer.Participant;

import java.util.ArrayList;

public final class Room {
	private final String roomId;
	private final int variant;
	private final ArrayList<Participant> participants;

	// participants: the server's live list of the room's seats.
	public Room(String roomId, int variant, ArrayList<Participant> participants) {
		this.roomId = roomId;
		this.variant = variant;
		this.participants = participants;
	}

	public String getRoomId() {
		return roomId;
	}

	public int getVariant() {
		return variant;
	}

	public ArrayList<Participant> getParticipants() {
		return new ArrayList<>(participants);
	}

	public String getParticipantId(String playerId) {
		for (Participant p : participants)
			if (p.getPlayerId().equals(playerId))
				return p.getParticipantId();
		return null;
	}
}
