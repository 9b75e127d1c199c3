// Stand-in for Google Play services' GoogleApiClient: signs in the device's first Google account
// (AccountManager type "com.google") and reports back on the main looper.
package com.google.android.gms.common.api;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesServer;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.Multiplayer;

import java.util.ArrayList;

public final class GoogleApiClient {
	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	public static final class Builder {
		private final Context context;
		private final ArrayList<Api> apis = new ArrayList<>();
		private final ArrayList<ConnectionCallbacks> callbacks = new ArrayList<>();
		private final ArrayList<OnConnectionFailedListener> failedListeners = new ArrayList<>();

		public Builder(Context context) {
			this.context = context;
		}

		public Builder addApi(Api api) {
			apis.add(api);
			return this;
		}

		/**
		 * The scope is ignored in this stub, unlike Play services, which asks the user for every
		 * added scope at sign-in.
		 */
		public Builder addScope(Scope scope) {
			return this;
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
			callbacks.add(listener);
			return this;
		}

		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
			failedListeners.add(listener);
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient(this);
		}
	}

	private static final int DISCONNECTED = 0, CONNECTING = 1, CONNECTED = 2;

	private final Context context;
	private final ArrayList<Api> apis;
	private final ArrayList<ConnectionCallbacks> callbacks;
	private final ArrayList<OnConnectionFailedListener> failedListeners;
	private final Handler main = new Handler(Looper.getMainLooper());
	private volatile int state = DISCONNECTED;
	private volatile Account account;
	private int attempt;

	private GoogleApiClient(Builder b) {
		context = b.context;
		apis = new ArrayList<>(b.apis);
		callbacks = new ArrayList<>(b.callbacks);
		failedListeners = new ArrayList<>(b.failedListeners);
	}

	public void connect() {
		if (state != DISCONNECTED)
			return;
		Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
		if (accounts.length == 0) {
			ConnectionResult result = new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED);
			main.post(() -> {
				for (OnConnectionFailedListener l : failedListeners)
					l.onConnectionFailed(result);
			});
			return;
		}
		account = accounts[0];
		state = CONNECTING;
		int current = ++attempt;
		Invitation waiting = apis.contains(Games.API)
				? GamesServer.get(context).takeWaitingInvitation(account.name) : null;
		Bundle hint = waiting == null ? null : new Bundle();
		if (hint != null)
			hint.putParcelable(Multiplayer.EXTRA_INVITATION, waiting);
		main.post(() -> {
			if (attempt != current || state != CONNECTING)
				return;
			state = CONNECTED;
			for (ConnectionCallbacks c : callbacks)
				c.onConnected(hint);
		});
	}

	public void disconnect() {
		state = DISCONNECTED;
		GamesServer.get(context).disconnected(this);
	}

	public boolean isConnected() {
		return state == CONNECTED;
	}

	public boolean hasConnectedApi(Api api) {
		return isConnected() && apis.contains(api);
	}

	public Context getContext() {
		return context;
	}

	// The account picked at the last connect (kept after disconnect), or null.
	public Account getAccount() {
		return account;
	}
}
