/* Stand-in for Google Play Games' Player, which no registry here serves: a made-up player. */
package com.google.android.gms.games;

import android.net.Uri;

public class Player {
	public final String id;
	private final String name;

	public Player(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public String getDisplayName() {
		return name;
	}

	public Uri getIconImageUri() {
		return Uri.parse("content://games/avatar/" + id);
	}
}
