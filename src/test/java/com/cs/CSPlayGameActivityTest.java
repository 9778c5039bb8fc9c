/*
 * Tests Play Games sign-in and services in CSPlayGameActivity through GrandfatherClock. The stored
 * KEY_AUTO_SIGN_IN preference decides whether the app signs in on start, and the login callbacks
 * answer the engine with the outcome. Tests also cover failed connections, activity results,
 * logout, leaderboards, achievements and the internet check. Tests that need a choice write the
 * preference before launch, and service calls are expected to have no effect until the client is
 * connected.
 */
package com.cs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import belvatix.GrandfatherClock.GrandfatherClock;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.GamesActivityResultCodes;

import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

public class CSPlayGameActivityTest extends EngineTest {
	private static SharedPreferences prefs() {
		// Reads the preferences file whose auto sign-in flag these tests set and check.
		return RuntimeEnvironment.getApplication().getSharedPreferences("CSPLAY_SHARED_PREFS", Context.MODE_PRIVATE);
	}

	/** GrandfatherClock, signed in on start or not. */
	private static ActivityController<GrandfatherClock> launch(boolean autoSignIn) {
		// commit() writes synchronously, so the flag is stored before the activity starts and
		// reads it.
		prefs().edit().putBoolean("KEY_AUTO_SIGN_IN", autoSignIn).commit();
		return launch(GrandfatherClock.class);
	}

	@Test
	public void signsInOnStartUnlessStoredOff() {
		// With the preferences cleared, sign-in happens by default; a package with no app_id, or
		// the flag stored as false, keeps the client disconnected.
		prefs().edit().clear().commit();
		assertTrue(launch(GrandfatherClock.class).get().mGoogleApiClient.isConnected());
		assertFalse(launch(NoAppId.class).get().mGoogleApiClient.isConnected());
		assertFalse(launch(false).get().mGoogleApiClient.isConnected());
	}

	/** A build with no app_id string for its package. */
	public static class NoAppId extends GrandfatherClock {
		@Override
		public String getPackageName() {
			return "no.app.id";
		}
	}

	@Test
	public void loginAnswersTheEngine() {
		GrandfatherClock g = launch(false).get();
		// A login made while one is in progress is answered at once with -1 for its own callback
		// id, and the first login gets 1 once the connection completes during idle(). A login made
		// when already connected also gets -1.
		g.jGAPI_login(3);
		assertTrue(g.jGAPI_isConnecting());
		g.jGAPI_login(4);
		assertArrayEquals(new Object[] {4, -1}, last("CallCallBackNative"));
		idle();
		assertArrayEquals(new Object[] {3, 1}, last("CallCallBackNative"));
		assertTrue(g.jGAPI_isConnected());
		assertFalse(g.jGAPI_isConnecting());
		g.jGAPI_login(5);
		assertArrayEquals(new Object[] {5, -1}, last("CallCallBackNative"));
	}

	@Test
	public void aFailedLoginGivesZeroAndStartsItsResolutionOrShowsAnError() {
		GrandfatherClock g = launch(false).get();
		g.jGAPI_login(6);
		g.mGoogleApiClient.disconnect();
		PendingIntent resolve = PendingIntent.getActivity(g, 0, new Intent("sign-in"), PendingIntent.FLAG_IMMUTABLE);
		// A failure with a resolution answers the pending login with 0 and starts the resolution's
		// intent sender with RC_SIGN_IN as the request code.
		g.onConnectionFailed(new ConnectionResult(4, resolve));
		assertArrayEquals(new Object[] {6, 0}, last("CallCallBackNative"));
		ShadowActivity.IntentSenderRequest request = shadowOf(g).getLastIntentSenderRequest();
		assertEquals(CSPlayGameActivity.RC_SIGN_IN, request.requestCode);
		assertEquals(resolve.getIntentSender(), request.intentSender);

		g = launch(false).get();
		g.jGAPI_login(7);
		g.mGoogleApiClient.disconnect();
		// With no resolution the login gets 0, connecting stops, and resolveConnectionFailure
		// shows its error with the result code, here 8, in brackets.
		g.onConnectionFailed(new ConnectionResult(8, null));
		assertArrayEquals(new Object[] {7, 0}, last("CallCallBackNative"));
		assertFalse(g.jGAPI_isConnecting());
		assertEquals(BaseGameUtils.R_signin_other_error + " (8)", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void signInResultStoresAutoSignIn() {
		GrandfatherClock g = launch(false).get();
		// A successful sign-in result stores auto sign-in as true and connects after idle().
		g.onActivityResult(CSPlayGameActivity.RC_SIGN_IN, Activity.RESULT_OK, null);
		idle();
		assertTrue(prefs().getBoolean("KEY_AUTO_SIGN_IN", false));
		assertTrue(g.mGoogleApiClient.isConnected());

		// RESULT_RECONNECT_REQUIRED disconnects for any request code; the flag is read with
		// default true, so the assertion proves that false was stored.
		g.onActivityResult(1234, GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED, null);
		assertFalse(g.mGoogleApiClient.isConnected());
		assertFalse(prefs().getBoolean("KEY_AUTO_SIGN_IN", true));

		prefs().edit().putBoolean("KEY_AUTO_SIGN_IN", true).commit();
		// A cancelled sign-in clears the flag and shows the failure dialog, whose bracketed pair
		// is the request code and the response code, 0 for RESULT_CANCELED.
		g.onActivityResult(CSPlayGameActivity.RC_SIGN_IN, Activity.RESULT_CANCELED, null);
		assertFalse(prefs().getBoolean("KEY_AUTO_SIGN_IN", true));
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(BaseGameUtils.R_signin_failed + " (9001, 0)", shadowOf(error).getMessage());
	}

	@Test
	public void logoutSignsOutForGood() {
		ActivityController<GrandfatherClock> a = launch(true);
		GrandfatherClock g = a.get();
		assertTrue(g.jGAPI_isConnected());
		// After logout, a full stop, restart and resume cycle does not sign in again.
		g.jGAPI_logout();
		assertFalse(g.jGAPI_isConnected());
		a.pause().stop().restart().start().resume();
		idle();
		assertFalse(g.jGAPI_isConnected());
	}

	@Test
	public void leaderboardsTakeScoresOnlyWhileConnectedAndShowTheirScreens() {
		GrandfatherClock g = launch(false).get();
		Map<String, Long> scores = g.mGoogleApiClient.scores;
		// A score submitted before login is dropped; after login(-1) and idle(), later scores are
		// stored under their leaderboard id.
		g.jGAPI_LeaderBoardSubmit("hours", 5);
		assertTrue(scores.isEmpty());
		g.jGAPI_login(-1);
		idle();
		g.jGAPI_LeaderBoardSubmit("hours", 12);
		assertEquals(Long.valueOf(12), scores.get("hours"));

		// Showing one leaderboard passes its id as an extra, while null shows the list of all
		// leaderboards; both use RC_LEADERBOARD_OFF as the request code.
		g.jGAPI_LeaderBoardShow("hours");
		ShadowActivity.IntentForResult one = shadowOf(g).getNextStartedActivityForResult();
		assertEquals("com.google.android.gms.games.SHOW_LEADERBOARD", one.intent.getAction());
		assertEquals("hours", one.intent.getStringExtra("leaderboard"));
		assertEquals(CSPlayGameActivity.RC_LEADERBOARD_OFF, one.requestCode);
		g.jGAPI_LeaderBoardShow(null);
		ShadowActivity.IntentForResult all = shadowOf(g).getNextStartedActivityForResult();
		assertEquals("com.google.android.gms.games.SHOW_LEADERBOARDS", all.intent.getAction());
		assertEquals(CSPlayGameActivity.RC_LEADERBOARD_OFF, all.requestCode);
	}

	@Test
	public void achievementsReachTheServiceOnlyWhileConnected() {
		GrandfatherClock g = launch(false).get();
		GoogleApiClient service = g.mGoogleApiClient;
		// Unlocks and increments made while disconnected are not recorded.
		g.jGAPI_AchievementUnlock("wound");
		g.jGAPI_AchievementIncrement("chimes", 2, 12);
		assertTrue(service.unlocked.isEmpty());
		assertTrue(service.steps.isEmpty());
		g.jGAPI_login(-1);
		idle();
		g.jGAPI_AchievementUnlock("wound");
		g.jGAPI_AchievementIncrement("chimes", 2, 12);
		// Increments add up by their step counts, so 2 + 3 gives 5; the third argument, 12, does
		// not enter the sum.
		g.jGAPI_AchievementIncrement("chimes", 3, 12);
		assertTrue(service.unlocked.contains("wound"));
		assertEquals(Integer.valueOf(5), service.steps.get("chimes"));

		g.jGAPI_AchievementsShow();
		ShadowActivity.IntentForResult shown = shadowOf(g).getNextStartedActivityForResult();
		assertEquals("com.google.android.gms.games.SHOW_ACHIEVEMENTS", shown.intent.getAction());
		assertEquals(CSPlayGameActivity.RC_ACHIEVEMENTS_OFF, shown.requestCode);
	}

	@Test
	public void internetCheckFollowsTheNetworks() {
		GrandfatherClock g = launch(false).get();
		assertTrue(g.jGAPI_HasInternetConnection());
		// Marking every known network as disconnected turns the check false.
		ConnectivityManager cm = (ConnectivityManager) g.getSystemService(Context.CONNECTIVITY_SERVICE);
		for (NetworkInfo n : cm.getAllNetworkInfo()) {
			shadowOf(cm).setNetworkInfo(n.getType(),
					ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, n.getType(), 0, true, NetworkInfo.State.DISCONNECTED));
		}
		assertFalse(g.jGAPI_HasInternetConnection());
	}
}
