/* Stand-in for Google Play Games' Room, which no registry here serves: a room's players by id. */
package com.google.android.gms.games.multiplayer.realtime;

import com.google.android.gms.games.multiplayer.Participant;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Room {
	public final RoomConfig config;
	private final String id;
	private final Map<String, Participant> participants = new LinkedHashMap<>();

	public Room(String id, RoomConfig config) {
		this.id = id;
		this.config = config;
	}

	public void add(Participant p) {
		participants.put(p.id, p);
	}

	public String getRoomId() {
		return id;
	}

	public List<String> getParticipantIds() {
		return new ArrayList<>(participants.keySet());
	}

	public Participant getParticipant(String participantId) {
		return participants.get(participantId);
	}
}
