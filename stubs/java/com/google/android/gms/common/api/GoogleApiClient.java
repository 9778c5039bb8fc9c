/*
 * Stand-in for Google Play services' GoogleApiClient, which no registry here serves. It plays the
 * sign-in service and the game server for one player signed in on this device: connecting always
 * succeeds, and every callback is posted on the main looper, as the real client does. The
 * service's records (scores, achievements, rooms, invitations) are kept here, per client.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.OnInvitationReceivedListener;
import com.google.android.gms.games.multiplayer.Participant;
import com.google.android.gms.games.multiplayer.realtime.Room;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GoogleApiClient {
	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(com.google.android.gms.common.ConnectionResult result);
	}

	public static class Builder {
		private final List<ConnectionCallbacks> callbacks = new ArrayList<>();

		public Builder(Context context) {
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks callback) {
			callbacks.add(callback);
			return this;
		}

		/**
		 * The listener is dropped, since connecting never fails here; the real client calls it on
		 * failure.
		 */
		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
			return this;
		}

		public Builder addApi(String api) {
			return this;
		}

		public Builder addScope(String scope) {
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient(callbacks);
		}
	}

	// The service's side: the signed-in player and what it keeps for them
	public final Participant player = new Participant("p0", "You");
	public final Map<String, Long> scores = new HashMap<>();
	public final Set<String> unlocked = new HashSet<>();
	public final Map<String, Integer> steps = new HashMap<>();
	public final Map<String, Invitation> invitations = new HashMap<>();
	public OnInvitationReceivedListener invitationListener;
	public Room room;
	public int rooms, tokens, invites;

	private final List<ConnectionCallbacks> callbacks;
	private final Handler main = new Handler(Looper.getMainLooper());
	private boolean connecting, connected;

	private GoogleApiClient(List<ConnectionCallbacks> callbacks) {
		this.callbacks = callbacks;
	}

	public void post(Runnable r) {
		main.post(r);
	}

	public void connect() {
		connecting = true;
		post(() -> {
			if (!connecting) return;
			connecting = false;
			connected = true;
			for (ConnectionCallbacks c : callbacks) c.onConnected(null);
		});
	}

	public void disconnect() {
		connecting = false;
		connected = false;
	}

	public boolean isConnected() {
		return connected;
	}

	/** The server's part: another player invites this one; registered listeners hear of it. */
	public Invitation invite(String inviterName) {
		Invitation inv = new Invitation("inv" + (++invites), new Participant("p_" + inviterName, inviterName));
		invitations.put(inv.getInvitationId(), inv);
		if (invitationListener != null) post(() -> invitationListener.onInvitationReceived(inv));
		return inv;
	}
}
