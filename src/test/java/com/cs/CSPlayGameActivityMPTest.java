/*
 * Tests real-time multiplayer in CSPlayGameActivityMP against the client the activity creates.
 * Each test starts signed in and answers the screens the activity opens through answer(). It then
 * checks the engine's room callbacks and jGAPI_getMPStatus, which the assertions show as 0 with no
 * room, 1 while a room is being made or chosen, and 2 once connected. The helpers idle the main
 * looper so that posted work has run before anything is checked.
 */
package com.cs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.realtime.Room;

import engine.NativeEngine;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

public class CSPlayGameActivityMPTest extends EngineTest {
	private ActivityController<CSPlayGameActivityMP> a;
	private CSPlayGameActivityMP mp;
	private GoogleApiClient server;

	@Before
	public void signIn() {
		// Runs before every test and requires the client to be connected already.
		a = launch(CSPlayGameActivityMP.class);
		mp = a.get();
		server = mp.mGoogleApiClient;
		assertTrue(server.isConnected());
	}

	/** Answers the screen that the activity started last. */
	private Intent answer(String screen, int result, Intent data) {
		// Takes the next activity started for a result and expects the Play Games action for the
		// screen. It delivers the result and idles so the handlers have run, then returns the
		// intent so a caller can send it a second result.
		ShadowActivity.IntentForResult shown = shadowOf(mp).getNextStartedActivityForResult();
		assertEquals("com.google.android.gms.games.SHOW_" + screen, shown.intent.getAction());
		shadowOf(mp).receiveResult(shown.intent, result, data);
		idle();
		return shown.intent;
	}

	private void quickGame() {
		// A quick game with exactly one automatched opponent is accepted and reports status 1
		// until the room connects during idle().
		assertTrue(mp.jGAPI_startQuickGame(1, 1));
		assertEquals(1, mp.jGAPI_getMPStatus());
		idle();
	}

	@Test
	public void quickGameConnectsARoomAndTheWaitingRoomClosesOrLeaves() {
		quickGame();
		Object[] connected = last("mpRoomConnected");
		// The connected callback carries parallel arrays of player ids, display names and avatar
		// URIs, with the local player first.
		assertArrayEquals(new String[] {"p0", "auto1"}, (String[]) connected[0]);
		assertArrayEquals(new String[] {"You", "Opponent 1"}, (String[]) connected[1]);
		assertArrayEquals(new String[] {"content://games/avatar/p0", "content://games/avatar/auto1"}, (String[]) connected[2]);
		assertEquals(2, mp.jGAPI_getMPStatus());
		// A second quick game is refused while a room exists.
		assertFalse(mp.jGAPI_startQuickGame(1, 1));

		Intent waiting = answer("WAITING_ROOM", Activity.RESULT_OK, null);
		assertEquals(server.room.getRoomId(), waiting.getStringExtra("room"));
		assertNotNull(last("mpRoomWaitingUIClosed"));
		// Answering the same waiting-room screen again with a cancel closes the room with code -1,
		// leaves it, and returns status to 0.
		shadowOf(mp).receiveResult(waiting, Activity.RESULT_CANCELED, null);
		idle();
		assertArrayEquals(new Object[] {-1}, last("mpRoomClosed"));
		assertNotNull(last("mpRoomLeave"));
		assertEquals(0, mp.jGAPI_getMPStatus());

		quickGame();
		// Leaving from the waiting room closes with code -3 instead.
		answer("WAITING_ROOM", GamesActivityResultCodes.RESULT_LEFT_ROOM, null);
		assertArrayEquals(new Object[] {-3}, last("mpRoomClosed"));
		assertEquals(0, mp.jGAPI_getMPStatus());
	}

	@Test
	public void invitedPlayersMakeTheRoomAndACancelClosesIt() {
		assertTrue(mp.JGAPI_invitePlayers(1, 3));
		ArrayList<String> players = new ArrayList<>(List.of("p7"));
		// Selecting one player with one or two automatch slots gives a room of the local player,
		// the chosen player and one automatched player.
		answer("SELECT_OPPONENTS", Activity.RESULT_OK,
				new Intent().putStringArrayListExtra("players", players).putExtra("min_automatch_players", 1).putExtra("max_automatch_players", 2));
		assertArrayEquals(new String[] {"p0", "p7", "auto1"}, (String[]) last("mpRoomConnected")[0]);
		mp.JGAPI_leaveRoom();
		idle();

		assertTrue(mp.JGAPI_invitePlayers(1, 3));
		answer("SELECT_OPPONENTS", Activity.RESULT_CANCELED, null);
		assertArrayEquals(new Object[] {-1}, last("mpRoomClosed"));
		assertEquals(0, mp.jGAPI_getMPStatus());

		// checkActivities(true) makes Robolectric throw when no activity resolves an intent, so
		// the selection screen can't start; the call returns false and status stays 0.
		shadowOf(mp.getApplication()).checkActivities(true);
		assertFalse(mp.JGAPI_invitePlayers(1, 3));
		assertEquals(0, mp.jGAPI_getMPStatus());
	}

	@Test
	public void theInvitationInboxJoinsTheChosenRoom() {
		assertTrue(mp.JGAPI_invitationInbox());
		assertEquals(1, mp.jGAPI_getMPStatus());
		Invitation inv = server.invite("Ann");
		// Choosing an invitation joins its room, whose second player id is p_ followed by the
		// inviter's name.
		answer("INVITATION_INBOX", Activity.RESULT_OK, new Intent().putExtra("invitation", inv));
		assertArrayEquals(new String[] {"p0", "p_Ann"}, (String[]) last("mpRoomConnected")[0]);
		mp.JGAPI_leaveRoom();
		idle();

		assertTrue(mp.JGAPI_invitationInbox());
		answer("INVITATION_INBOX", Activity.RESULT_CANCELED, null);
		assertArrayEquals(new Object[] {-1}, last("mpRoomClosed"));
	}

	private AlertDialog invited(String by) {
		// Clearing the dialogs first means that a null result shows no offer dialog was opened for
		// this invitation.
		ShadowAlertDialog.reset();
		server.invite(by);
		idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void incomingInvitationsAreOfferedOneAtATime() {
		AlertDialog offer = invited("Bob");
		assertEquals("Bob has invited you to play a game!", shadowOf(offer).getTitle());
		// Accepting the offer tells the engine true, and the room connects with the inviter.
		offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertArrayEquals(new Object[] {true}, last("mpInviteAccepted"));
		assertEquals(2, mp.jGAPI_getMPStatus());
		assertArrayEquals(new String[] {"p0", "p_Bob"}, (String[]) last("mpRoomConnected")[0]);

		// While in a room, a new invitation opens no dialog and leaves nothing pending.
		assertNull(invited("Cy"));
		assertTrue(server.invitations.isEmpty());
		mp.JGAPI_leaveRoom();
		idle();

		invited("Dee").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(server.invitations.isEmpty());

		// An offer already on screen blocks the next one, leaving both pending; removing the shown
		// one lets a later invitation be offered.
		assertNotNull(invited("Eve"));
		String eve = server.invitations.keySet().iterator().next();
		assertNull(invited("Fay"));
		assertEquals(2, server.invitations.size());
		mp.onInvitationRemoved(eve);
		assertNotNull(invited("Gus"));
	}

	@Test
	public void anInviteThatStartedTheAppIsAcceptedOnRequest() {
		// Before any invitation hint, the check answers false.
		mp.jGAPI_checkForStartupInvite();
		assertArrayEquals(new Object[] {false}, last("mpInviteAccepted"));
		Bundle hint = new Bundle();
		hint.putParcelable("invitation", server.invite("Hal"));
		// An invitation in the connection hint is kept, so the next check accepts it and, after
		// idle(), joins its room.
		mp.onConnected(hint);
		mp.jGAPI_checkForStartupInvite();
		assertArrayEquals(new Object[] {true}, last("mpInviteAccepted"));
		idle();
		assertArrayEquals(new String[] {"p0", "p_Hal"}, (String[]) last("mpRoomConnected")[0]);
	}

	@Test
	public void messagesAreEchoedAndPeersReported() {
		// Sending fails with -1 when there is no room, and likewise when the recipient is not in
		// it.
		assertEquals(-1, mp.JGAPI_SendMessage("auto1", true, new byte[] {1}));
		quickGame();
		int token = mp.JGAPI_SendMessage("auto1", true, new byte[] {1, 2});
		assertTrue(token > 0);
		// Each successful send returns a positive token one above the previous one.
		assertEquals(token + 1, mp.JGAPI_SendMessage("auto1", false, new byte[] {3}));
		assertEquals(-1, mp.JGAPI_SendMessage("nobody", true, new byte[] {4}));
		idle();
		// The latest echoed message is the unreliable one, delivered with reliable false and its
		// bytes unchanged.
		Object[] reply = last("mpRoomRTMessage");
		assertEquals("auto1", reply[0]);
		assertEquals(false, reply[1]);
		assertArrayEquals(new byte[] {3}, (byte[]) reply[2]);

		Room room = server.room;
		mp.onPeerJoined(room, List.of("auto1"));
		// Joins are reported with display names at index 1, and leaves with ids at index 0.
		assertArrayEquals(new String[] {"Opponent 1"}, (String[]) last("mpRoomPeersJoined")[1]);
		mp.onPeerLeft(room, List.of("auto1"));
		assertArrayEquals(new String[] {"auto1"}, (String[]) last("mpRoomPeersLeft")[0]);
		// A disconnect is reported and also leaves the room, so status returns to 0.
		mp.onDisconnectedFromRoom(room);
		assertNotNull(last("mpRoomDisconnected"));
		assertNotNull(last("mpRoomLeave"));
		assertEquals(0, mp.jGAPI_getMPStatus());
	}

	@Test
	public void leavingARoomAndStoppingLeaveIt() {
		assertFalse(mp.JGAPI_leaveRoom());
		quickGame();
		assertTrue(mp.JGAPI_leaveRoom());
		idle();
		assertNotNull(last("mpRoomLeave"));
		assertEquals(0, mp.jGAPI_getMPStatus());

		quickGame();
		// The log is cleared so that the leave checked below can only come from stopping the
		// activity.
		NativeEngine.log.clear();
		a.pause().stop();
		idle();
		assertNotNull(last("mpRoomLeave"));
		assertEquals(0, mp.jGAPI_getMPStatus());
	}

	@Test
	public void avatarsLoadAsRgba() {
		// Right after sign-in, and again for a load made outside a room, the avatar callback names
		// __UNKNOWN instead of the requested id.
		assertEquals("__UNKNOWN", last("mpRoomLoadedAvatar")[0]);
		mp.JGAPI_loadAvatar("content://games/avatar/auto1", "auto1");
		idle();
		assertEquals("__UNKNOWN", last("mpRoomLoadedAvatar")[0]);
		quickGame();
		mp.JGAPI_loadAvatar("content://games/avatar/auto1", "auto1");
		idle();
		Object[] avatar = last("mpRoomLoadedAvatar");
		assertEquals("auto1", avatar[0]);
		// Inside a room the avatar arrives as width × height × 4 bytes, four per RGBA pixel, so a
		// 2 × 3 image would carry 24 bytes.
		assertEquals((int) avatar[1] * (int) avatar[2] * 4, ((byte[]) avatar[3]).length);
	}
}
