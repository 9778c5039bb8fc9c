/* Stand-in for Google Play Games' RealTimeMessage, which no registry here serves. */
package com.google.android.gms.games.multiplayer.realtime;

public class RealTimeMessage {
	private final String sender;
	private final byte[] data;
	private final boolean reliable;

	public RealTimeMessage(String sender, byte[] data, boolean reliable) {
		this.sender = sender;
		this.data = data;
		this.reliable = reliable;
	}

	public String getSenderParticipantId() {
		return sender;
	}

	public byte[] getMessageData() {
		return data;
	}

	public boolean isReliable() {
		return reliable;
	}
}
