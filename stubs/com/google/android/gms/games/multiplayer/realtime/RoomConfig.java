// Stand-in for Google Play games services' RoomConfig: how to create or join a real-time room.
package com.google.android.gms.games.multiplayer.realtime;

import android.os.Bundle;

import com.google.android.gms.games.multiplayer.Multiplayer;

import java.util.ArrayList;

public final class RoomConfig {
	public static final class Builder {
		private final RoomUpdateListener updateListener;
		private RealTimeMessageReceivedListener messageListener;
		private RoomStatusUpdateListener statusListener;
		private Bundle autoMatchCriteria;
		private int variant = -1;
		private final ArrayList<String> invitees = new ArrayList<>();
		private String invitationId;

		private Builder(RoomUpdateListener listener) {
			updateListener = listener;
		}

		public Builder setMessageReceivedListener(RealTimeMessageReceivedListener listener) {
			messageListener = listener;
			return this;
		}

		public Builder setRoomStatusUpdateListener(RoomStatusUpdateListener listener) {
			statusListener = listener;
			return this;
		}

		public Builder setAutoMatchCriteria(Bundle criteria) {
			autoMatchCriteria = criteria;
			return this;
		}

		public Builder setVariant(int variant) {
			this.variant = variant;
			return this;
		}

		public Builder addPlayersToInvite(ArrayList<String> playerIds) {
			if (playerIds != null)
				invitees.addAll(playerIds);
			return this;
		}

		public Builder setInvitationIdToAccept(String invitationId) {
			this.invitationId = invitationId;
			return this;
		}

		/**
		 * No listener is checked here; the Play services build requires a message listener and
		 * fails without one.
		 */
		public RoomConfig build() {
			return new RoomConfig(this);
		}
	}

	public static Builder builder(RoomUpdateListener listener) {
		return new Builder(listener);
	}

	public static Bundle createAutoMatchCriteria(int minAutoMatchPlayers, int maxAutoMatchPlayers, long exclusiveBitMask) {
		Bundle b = new Bundle();
		b.putInt(Multiplayer.EXTRA_MIN_AUTOMATCH_PLAYERS, minAutoMatchPlayers);
		b.putInt(Multiplayer.EXTRA_MAX_AUTOMATCH_PLAYERS, maxAutoMatchPlayers);
		b.putLong(Multiplayer.EXTRA_EXCLUSIVE_BIT_MASK, exclusiveBitMask);
		return b;
	}

	private final RoomUpdateListener updateListener;
	private final RealTimeMessageReceivedListener messageListener;
	private final RoomStatusUpdateListener statusListener;
	private final Bundle autoMatchCriteria;
	private final int variant;
	private final ArrayList<String> invitees;
	private final String invitationId;

	private RoomConfig(Builder b) {
		updateListener = b.updateListener;
		messageListener = b.messageListener;
		statusListener = b.statusListener;
		autoMatchCriteria = b.autoMatchCriteria;
		variant = b.variant;
		invitees = new ArrayList<>(b.invitees);
		invitationId = b.invitationId;
	}

	public RoomUpdateListener getRoomUpdateListener() {
		return updateListener;
	}

	public RealTimeMessageReceivedListener getMessageReceivedListener() {
		return messageListener;
	}

	public RoomStatusUpdateListener getRoomStatusUpdateListener() {
		return statusListener;
	}

	public Bundle getAutoMatchCriteria() {
		return autoMatchCriteria;
	}

	public int getVariant() {
		return variant;
	}

	/**
	 * This stub returns its own list; Play services returns a String array of the invited player
	 * ids.
	 */
	public ArrayList<String> getInvitedPlayerIds() {
		return invitees;
	}

	public String getInvitationId() {
		return invitationId;
	}
}
