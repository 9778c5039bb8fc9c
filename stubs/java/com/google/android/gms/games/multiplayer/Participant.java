/* Stand-in for Google Play Games' Participant, which no registry here serves: a player in a room. */
package com.google.android.gms.games.multiplayer;

import com.google.android.gms.games.Player;

public class Participant extends Player {
	public Participant(String id, String name) {
		super(id, name);
	}
}
