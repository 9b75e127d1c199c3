// Stand-in for Google Play games services' Multiplayer constants.
package com.google.android.gms.games.multiplayer;

public interface Multiplayer {
	String EXTRA_INVITATION = "invitation";
	String EXTRA_MIN_AUTOMATCH_PLAYERS = "min_automatch_players";
	String EXTRA_MAX_AUTOMATCH_PLAYERS = "max_automatch_players";
	String EXTRA_EXCLUSIVE_BIT_MASK = "exclusive_bit_mask";
}
