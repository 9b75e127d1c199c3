// Stand-in for Google+ (Plus) API: the signed-in player's profile, read from the AccountManager
// user data of the client's account ("gender", "image").
package com.google.android.gms.plus;

import android.accounts.Account;
import android.accounts.AccountManager;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.plus.model.people.Person;

public final class Plus {
	public static final Api API = new Api("Plus.API");
	public static final Scope SCOPE_PLUS_PROFILE = new Scope("https://www.googleapis.com/auth/plus.me");
	public static final People PeopleApi = new People();

	private Plus() {
	}

	public static final class People {
		private People() {
		}

		public Person getCurrentPerson(GoogleApiClient client) {
			Account a = client.getAccount();
			if (!client.hasConnectedApi(API) || a == null)
				return null;
			AccountManager am = AccountManager.get(client.getContext());
			return new Person(a.name, am.getUserData(a, "gender"), am.getUserData(a, "image"));
		}
	}
}
