// Stand-in for Google Play games services' servers: one in-memory server per application holding
// registered invitation listeners, invitations, real-time rooms and achievements. Every callback
// to the app is posted to the main looper.
package com.google.android.gms.games;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.Multiplayer;
import com.google.android.gms.games.multiplayer.OnInvitationReceivedListener;
import com.google.android.gms.games.multiplayer.Participant;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessage;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessageReceivedListener;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMultiplayer;
import com.google.android.gms.games.multiplayer.realtime.Room;
import com.google.android.gms.games.multiplayer.realtime.RoomConfig;
import com.google.android.gms.games.multiplayer.realtime.RoomStatusUpdateListener;
import com.google.android.gms.games.multiplayer.realtime.RoomUpdateListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Consumer;

public final class GamesServer {
	private static final Map<Context, GamesServer> servers = new WeakHashMap<>();

	// The server of c's application; a new application (e.g. a new test) gets a fresh one.
	public static synchronized GamesServer get(Context c) {
		return servers.computeIfAbsent(c.getApplicationContext(), a -> new GamesServer());
	}

	// The client's player id (its account name), or null before its first connect.
	public static String player(GoogleApiClient client) {
		Account a = client.getAccount();
		return a == null ? null : a.name;
	}

	private static final class Member {
		final Participant participant;
		final String player;
		RoomConfig config; // null until joined
		GoogleApiClient client; // the client that joined
		boolean left;

		Member(Participant participant, String player, RoomConfig config) {
			this.participant = participant;
			this.player = player;
			this.config = config;
		}
	}

	private static final class Table {
		final ArrayList<Participant> seats = new ArrayList<>();
		final ArrayList<Member> members = new ArrayList<>();
		final Room room;
		final int size;
		int autoSlots;
		long mask;
		boolean started;

		Table(String id, int variant, int size, int autoSlots) {
			room = new Room(id, variant, seats);
			this.size = size;
			this.autoSlots = autoSlots;
		}
	}

	private static final class Pending {
		final Invitation invitation;
		final Table table;
		final Member invitee;
		boolean told;

		Pending(Invitation invitation, Table table, Member invitee) {
			this.invitation = invitation;
			this.table = table;
			this.invitee = invitee;
		}
	}

	private final Handler main = new Handler(Looper.getMainLooper());
	private final Map<GoogleApiClient, ArrayList<OnInvitationReceivedListener>> listeners = new LinkedHashMap<>();
	private final Map<String, Table> rooms = new LinkedHashMap<>();
	private final Map<String, Pending> invitations = new LinkedHashMap<>();
	private final Map<String, Bundle> steps = new HashMap<>();
	private final Map<String, ArrayList<String>> unlocked = new HashMap<>();
	private int ids;
	private int tokens;

	private GamesServer() {
	}

	public void register(GoogleApiClient client, OnInvitationReceivedListener listener) {
		ArrayList<OnInvitationReceivedListener> l = listeners.computeIfAbsent(client, k -> new ArrayList<>());
		if (!l.contains(listener))
			l.add(listener);
	}

	public void unregister(GoogleApiClient client) {
		listeners.remove(client);
	}

	// The first invitation of the player not yet reported to it; reported from now on.
	public Invitation takeWaitingInvitation(String player) {
		for (Pending p : invitations.values())
			if (!p.told && p.invitee.player.equals(player)) {
				p.told = true;
				return p.invitation;
			}
		return null;
	}

	public Intent inboxIntent(GoogleApiClient client) {
		ArrayList<Invitation> list = new ArrayList<>();
		for (Pending p : invitations.values())
			if (p.invitee.player.equals(player(client)))
				list.add(p.invitation);
		return new Intent("com.google.android.gms.games.SHOW_INVITATIONS").putParcelableArrayListExtra("invitations", list);
	}

	public void create(GoogleApiClient client, RoomConfig config) {
		String me = signedIn(client);
		Bundle am = config.getAutoMatchCriteria();
		ArrayList<String> invitees = config.getInvitedPlayerIds();
		// Only the maximum auto-match count is read; the minimum is never used, so a room waits
		// for every auto-match seat, unlike Play services, which also honors the minimum.
		int max = am == null ? 0 : am.getInt(Multiplayer.EXTRA_MAX_AUTOMATCH_PLAYERS);
		long mask = am == null ? 0 : am.getLong(Multiplayer.EXTRA_EXCLUSIVE_BIT_MASK);
		Table t = null;
		if (am != null && invitees.isEmpty())
			for (Table w : rooms.values())
				if (!w.started && w.autoSlots > 0 && w.room.getVariant() == config.getVariant()
						&& (w.mask & mask) == 0 && member(w, me) == null) {
					t = w;
					t.autoSlots--;
					break;
				}
		if (t == null) {
			String id = "room_" + ++ids;
			t = new Table(id, config.getVariant(), 1 + max + invitees.size(), max);
			rooms.put(id, t);
		}
		t.mask |= mask;
		Member creator = add(t, me, config);
		creator.client = client;
		Room room = t.room;
		post(() -> config.getRoomUpdateListener().onRoomCreated(GamesStatusCodes.STATUS_OK, room));
		for (String invitee : invitees) {
			Pending p = new Pending(new Invitation("inv_" + ++ids, creator.participant), t, add(t, invitee, null));
			invitations.put(p.invitation.getInvitationId(), p);
			p.told = tell(invitee, l -> l.onInvitationReceived(p.invitation));
		}
		start(t);
	}

	public void join(GoogleApiClient client, RoomConfig config) {
		String me = signedIn(client);
		RoomUpdateListener l = config.getRoomUpdateListener();
		Pending p = invitations.get(config.getInvitationId());
		if (p == null || !p.invitee.player.equals(me)) {
			post(() -> l.onJoinedRoom(GamesStatusCodes.STATUS_INVALID_REAL_TIME_ROOM_ID, null));
			return;
		}
		invitations.remove(config.getInvitationId());
		p.invitee.config = config;
		p.invitee.client = client;
		post(() -> l.onJoinedRoom(GamesStatusCodes.STATUS_OK, p.table.room));
		start(p.table);
	}

	public void leave(GoogleApiClient client, RoomUpdateListener listener, String roomId) {
		post(() -> listener.onLeftRoom(GamesStatusCodes.STATUS_OK, roomId));
		Table t = rooms.get(roomId);
		Member leaver = t == null ? null : member(t, player(client));
		if (leaver != null)
			drop(t, leaver, true);
	}

	// The client's connection dropped: it leaves each room it joined, and the peers are told.
	public void disconnected(GoogleApiClient client) {
		unregister(client);
		for (Table t : new ArrayList<>(rooms.values()))
			for (Member m : t.members)
				if (m.client == client)
					drop(t, m, false);
	}

	// Takes a joined member out of its room; the last one out closes the room.
	private void drop(Table t, Member leaver, boolean left) {
		if (leaver.config == null || leaver.left)
			return;
		leaver.left = true;
		leaver.participant.setConnected(false);
		List<String> gone = Collections.singletonList(leaver.participant.getParticipantId());
		boolean empty = true;
		for (Member m : t.members)
			if (m.config != null && !m.left) {
				empty = false;
				RoomStatusUpdateListener s = m.config.getRoomStatusUpdateListener();
				if (s != null)
					post(() -> {
						if (left)
							s.onPeerLeft(t.room, gone);
						s.onPeersDisconnected(t.room, gone);
					});
			}
		if (!empty)
			return;
		rooms.remove(t.room.getRoomId());
		invitations.values().removeIf(p -> {
			if (p.table != t)
				return false;
			tell(p.invitee.player, l -> l.onInvitationRemoved(p.invitation.getInvitationId()));
			return true;
		});
	}

	// Reliable: returns a fresh token and reports to callback; unreliable: returns a status.
	public int send(RealTimeMultiplayer.ReliableMessageSentCallback callback, byte[] data, String roomId,
			String to, boolean reliable) {
		byte[] copy = data.clone();
		int result = reliable ? ++tokens : recipient(roomId, to) != null
				? GamesStatusCodes.STATUS_OK : GamesStatusCodes.STATUS_REAL_TIME_MESSAGE_SEND_FAILED;
		post(() -> {
			Member m = recipient(roomId, to);
			RealTimeMessageReceivedListener l = m == null ? null : m.config.getMessageReceivedListener();
			if (l != null)
				l.onRealTimeMessageReceived(new RealTimeMessage(copy));
			if (callback != null)
				callback.onRealTimeMessageSent(m != null ? GamesStatusCodes.STATUS_OK
						: GamesStatusCodes.STATUS_REAL_TIME_MESSAGE_SEND_FAILED, result, to);
		});
		return result;
	}

	public void unlock(GoogleApiClient client, String id) {
		ArrayList<String> u = unlocked.computeIfAbsent(player(client), k -> new ArrayList<>());
		if (!u.contains(id))
			u.add(id);
	}

	public void increment(GoogleApiClient client, String id, int numSteps) {
		Bundle b = steps.computeIfAbsent(player(client), k -> new Bundle());
		// Steps only add up here with no total and no unlock; in Play services an incremental
		// achievement stops at its total steps and is unlocked on reaching it.
		b.putInt(id, b.getInt(id) + numSteps);
	}

	public Intent achievementsIntent(GoogleApiClient client) {
		String p = player(client);
		return new Intent("com.google.android.gms.games.SHOW_ACHIEVEMENTS")
				.putExtra("steps", new Bundle(steps.getOrDefault(p, Bundle.EMPTY)))
				.putStringArrayListExtra("unlocked", new ArrayList<>(unlocked.getOrDefault(p, new ArrayList<>())));
	}

	private static String signedIn(GoogleApiClient client) {
		String p = player(client);
		if (p == null)
			throw new IllegalStateException("GoogleApiClient is not connected yet.");
		return p;
	}

	private void post(Runnable r) {
		main.post(r);
	}

	private Member add(Table t, String player, RoomConfig config) {
		Member m = new Member(new Participant("p_" + ++ids, player, player), player, config);
		t.seats.add(m.participant);
		t.members.add(m);
		return m;
	}

	private static Member member(Table t, String player) {
		for (Member m : t.members)
			if (m.player.equals(player))
				return m;
		return null;
	}

	private Member recipient(String roomId, String participantId) {
		Table t = rooms.get(roomId);
		if (t != null)
			for (Member m : t.members)
				if (m.participant.getParticipantId().equals(participantId) && m.participant.isConnectedToRoom())
					return m;
		return null;
	}

	// Posts what to every listener the player's connected clients registered; false if there is none.
	private boolean tell(String player, Consumer<OnInvitationReceivedListener> what) {
		boolean any = false;
		for (Map.Entry<GoogleApiClient, ArrayList<OnInvitationReceivedListener>> e : listeners.entrySet())
			if (e.getKey().isConnected() && player.equals(player(e.getKey())))
				for (OnInvitationReceivedListener l : e.getValue()) {
					any = true;
					post(() -> what.accept(l));
				}
		return any;
	}

	// Once every seat is taken, connects all members; their callbacks are posted before any message.
	private void start(Table t) {
		for (Member m : t.members)
			if (m.config == null || m.left)
				return;
		if (t.started || t.members.size() < t.size)
			return;
		t.started = true;
		for (Member m : t.members)
			m.participant.setConnected(true);
		for (Member m : t.members) {
			ArrayList<String> others = new ArrayList<>();
			for (Member o : t.members)
				if (o != m)
					others.add(o.participant.getParticipantId());
			RoomStatusUpdateListener s = m.config.getRoomStatusUpdateListener();
			RoomUpdateListener u = m.config.getRoomUpdateListener();
			post(() -> {
				if (s != null) {
					s.onPeerJoined(t.room, others);
					s.onConnectedToRoom(t.room);
					s.onPeersConnected(t.room, others);
				}
				u.onRoomConnected(GamesStatusCodes.STATUS_OK, t.room);
			});
		}
	}
}
