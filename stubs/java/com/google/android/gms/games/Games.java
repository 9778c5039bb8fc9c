/*
 * Stand-in for Google Play Games' Games entry point, which no registry here serves. It does the
 * game service's part for the player signed in on the client: it keeps scores, unlocks and steps,
 * runs real-time rooms (made-up opponents that echo every message back), and answers its screens
 * with intents that name what they show; the host answers those screens.
 */
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.OnInvitationReceivedListener;
import com.google.android.gms.games.multiplayer.Participant;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessage;
import com.google.android.gms.games.multiplayer.realtime.Room;
import com.google.android.gms.games.multiplayer.realtime.RoomConfig;
import com.google.android.gms.games.multiplayer.realtime.RoomUpdateListener;

public final class Games {
	public static final String API = "games";
	public static final String SCOPE_GAMES = "https://www.googleapis.com/auth/games";

	public static void signOut(GoogleApiClient client) {
		client.disconnect();
	}

	static Intent screen(String name) {
		return new Intent("com.google.android.gms.games.SHOW_" + name);
	}

	public static final class Leaderboards {
		/**
		 * Overwrites with the last score submitted, where the real leaderboard keeps the player's
		 * best one.
		 */
		public static void submitScore(GoogleApiClient client, String leaderboardId, long score) {
			client.scores.put(leaderboardId, score);
		}

		public static Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId) {
			return screen("LEADERBOARD").putExtra("leaderboard", leaderboardId);
		}

		public static Intent getAllLeaderboardsIntent(GoogleApiClient client) {
			return screen("LEADERBOARDS");
		}
	}

	public static final class Achievements {
		public static void unlock(GoogleApiClient client, String id) {
			client.unlocked.add(id);
		}

		public static void increment(GoogleApiClient client, String id, int numSteps) {
			client.steps.merge(id, numSteps, Integer::sum);
		}

		public static Intent getAchievementsIntent(GoogleApiClient client) {
			return screen("ACHIEVEMENTS");
		}
	}

	public static final class Players {
		public static Player getCurrentPlayer(GoogleApiClient client) {
			return client.player;
		}
	}

	public static final class Invitations {
		public static void registerInvitationListener(GoogleApiClient client, OnInvitationReceivedListener listener) {
			client.invitationListener = listener;
		}

		public static Intent getInvitationInboxIntent(GoogleApiClient client) {
			return screen("INVITATION_INBOX");
		}
	}

	public static final class RealTimeMultiplayer {
		/** A room of the signed-in player, the invited players and the auto-match minimum of opponents. */
		public static void create(GoogleApiClient client, RoomConfig config) {
			Room room = open(client, config);
			for (String id : config.invitees) room.add(new Participant(id, "Player " + id));
			int opponents = config.autoMatch == null ? 0 : config.autoMatch.getInt("min_automatch_players");
			// Adds exactly the minimum number of made-up opponents at once; the real service
			// matches real players.
			for (int i = 1; i <= opponents; i++) room.add(new Participant("auto" + i, "Opponent " + i));
			client.post(() -> {
				config.listener.onRoomCreated(GamesStatusCodes.STATUS_OK, room);
				config.listener.onRoomConnected(GamesStatusCodes.STATUS_OK, room);
			});
		}

		/** Joins the room of the invitation to accept, with its inviter. */
		public static void join(GoogleApiClient client, RoomConfig config) {
			Invitation inv = client.invitations.remove(config.invitationId);
			Room room = open(client, config);
			room.add(inv.getInviter());
			client.post(() -> {
				config.listener.onJoinedRoom(GamesStatusCodes.STATUS_OK, room);
				config.listener.onRoomConnected(GamesStatusCodes.STATUS_OK, room);
			});
		}

		private static Room open(GoogleApiClient client, RoomConfig config) {
			client.room = new Room("room" + (++client.rooms), config);
			client.room.add(client.player);
			return client.room;
		}

		public static void leave(GoogleApiClient client, RoomUpdateListener listener, String roomId) {
			client.room = null;
			client.post(() -> listener.onLeftRoom(GamesStatusCodes.STATUS_OK, roomId));
		}

		public static void declineInvitation(GoogleApiClient client, String invitationId) {
			client.invitations.remove(invitationId);
		}

		public static int sendReliableMessage(GoogleApiClient client, Object callback, byte[] data, String roomId, String participantId) {
			return send(client, data, roomId, participantId, true);
		}

		public static int sendUnreliableMessage(GoogleApiClient client, byte[] data, String roomId, String participantId) {
			return send(client, data, roomId, participantId, false);
		}

		/** The participant answers with the same bytes. */
		private static int send(GoogleApiClient client, byte[] data, String roomId, String to, boolean reliable) {
			Room room = client.room;
			if (room == null || !room.getRoomId().equals(roomId) || room.getParticipant(to) == null) return -1;
			// The recipient at once sends the same bytes back to this player, which the real
			// service never does.
			RealTimeMessage reply = new RealTimeMessage(to, data.clone(), reliable);
			client.post(() -> room.config.messageListener.onRealTimeMessageReceived(reply));
			return ++client.tokens;
		}

		public static Intent getWaitingRoomIntent(GoogleApiClient client, Room room, int minParticipantsToStart) {
			return screen("WAITING_ROOM").putExtra("room", room.getRoomId());
		}

		public static Intent getSelectOpponentsIntent(GoogleApiClient client, int minPlayers, int maxPlayers) {
			return screen("SELECT_OPPONENTS").putExtra("min_players", minPlayers).putExtra("max_players", maxPlayers);
		}
	}
}
