/* Stand-in for Google Play Games' RoomConfig, which no registry here serves. */
package com.google.android.gms.games.multiplayer.realtime;

import android.os.Bundle;

import java.util.ArrayList;

public class RoomConfig {
	public RoomUpdateListener listener;
	public RealTimeMessageReceivedListener messageListener;
	public String invitationId;
	public final ArrayList<String> invitees = new ArrayList<>();
	public Bundle autoMatch;

	public static Builder builder(RoomUpdateListener listener) {
		Builder b = new Builder();
		b.config.listener = listener;
		return b;
	}

	public static Bundle createAutoMatchCriteria(int minAutoMatchPlayers, int maxAutoMatchPlayers, long exclusiveBitMask) {
		Bundle b = new Bundle();
		b.putInt("min_automatch_players", minAutoMatchPlayers);
		b.putInt("max_automatch_players", maxAutoMatchPlayers);
		b.putLong("exclusive_bit_mask", exclusiveBitMask);
		return b;
	}

	public static class Builder {
		private final RoomConfig config = new RoomConfig();

		public Builder setMessageReceivedListener(RealTimeMessageReceivedListener l) {
			config.messageListener = l;
			return this;
		}

		/**
		 * Drops the listener, so no room status callback ever arrives here; the real builder keeps
		 * it for the service to call.
		 */
		public Builder setRoomStatusUpdateListener(RoomStatusUpdateListener l) {
			return this;
		}

		public Builder setInvitationIdToAccept(String invitationId) {
			config.invitationId = invitationId;
			return this;
		}

		public Builder addPlayersToInvite(ArrayList<String> playerIds) {
			if (playerIds != null) config.invitees.addAll(playerIds);
			return this;
		}

		public Builder setAutoMatchCriteria(Bundle criteria) {
			config.autoMatch = criteria;
			return this;
		}

		public RoomConfig build() {
			return config;
		}
	}
}
