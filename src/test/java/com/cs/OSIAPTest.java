/*
 * Drives OSIAP's in-app billing calls through the launched game activity, against a
 * PlayStoreBilling binder installed on the Robolectric device, and checks the result codes the
 * engine receives through callbacks. OSIAP's billing state is static, so it is reset before each
 * test. init installs a store whose catalogue holds coins and gems, launches the game, calls Init
 * and waits for its answer; buy then checks the purchase screen that is started and feeds back a
 * result carrying the payload that screen was given.
 */
package com.cs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.ServiceConnection;

import belvatix.GrandfatherClock.GrandfatherClock;

import com.android.vending.PlayStoreBilling;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

public class OSIAPTest extends EngineTest {
	private PlayStoreBilling store;
	private GrandfatherClock g;

	@Before
	public void closeBilling() {
		// JUnit runs EngineTest's log clearing first; without this reset, a connection bound in
		// one test would carry over into the next.
		OSIAP.mServiceConn = null;
		OSIAP.mService = null;
		OSIAP.iapsSupported = false;
		OSIAP.iapList = null;
	}

	/** Launches the game on a phone with the given Play Store and initialises billing. */
	private int init(PlayStoreBilling playStore, int cb) throws Exception {
		// install returns the same store object, so catalogue entries added after it are the ones
		// the bound service answers with.
		store = playStore.install();
		store.catalogue.put("coins", "$0.99");
		store.catalogue.put("gems", "$1.99");
		g = launch(GrandfatherClock.class).get();
		OSIAP.Init(cb);
		return callback(cb);
	}

	@Test
	public void initBindsTheStoreAndCloseUnbindsIt() throws Exception {
		assertEquals(OSIAP.OSIAP_OK, init(new PlayStoreBilling(), 1));
		assertTrue(OSIAP.CanMakePurchases());
		ServiceConnection bound = OSIAP.mServiceConn;
		OSIAP.Close();
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().contains(bound));
	}

	@Test
	public void aStoreWithoutBillingOrNoStoreAllowsNoPurchases() throws Exception {
		PlayStoreBilling noBilling = new PlayStoreBilling() {
			@Override
			public int isBillingSupported(int apiVersion, String packageName, String type) {
				// Any answer other than 0 to the support check, here 3, makes Init report
				// OSIAP_NO_IAPS.
				return 3;
			}
		};
		assertEquals(OSIAP.OSIAP_NO_IAPS, init(noBilling, 2));
		assertFalse(OSIAP.CanMakePurchases());
		OSIAP.OwnsItemAsync("coins", 3);
		assertEquals(OSIAP.OSIAP_NO_IAPS, callback(3));
	}

	@Test
	public void withoutTheStoreNothingIsBound() {
		launch(GrandfatherClock.class);
		// No store is installed, so nothing can be bound; idle runs the posted work, after which
		// mService is still null.
		OSIAP.Init(4);
		idle();
		assertFalse(OSIAP.CanMakePurchases());
		assertNull(OSIAP.mService);
	}

	@Test
	public void productInfoGivesTheCataloguePrices() throws Exception {
		init(new PlayStoreBilling(), 5);
		OSIAP.GetIAPInfoAsync(new String[] {"coins", "sword"}, 6);
		assertEquals(OSIAP.OSIAP_OK, callback(6));
		assertEquals("$0.99", OSIAP.GetPrice("coins"));
		// sword is not in the catalogue, so the store leaves it out of its details and no price is
		// known; an empty request gives OSIAP_UNKNOWN_ERROR.
		assertNull(OSIAP.GetPrice("sword"));
		OSIAP.GetIAPInfoAsync(new String[0], 7);
		assertEquals(OSIAP.OSIAP_UNKNOWN_ERROR, callback(7));
	}

	@Test
	public void ownershipFollowsThePurchases() throws Exception {
		init(new PlayStoreBilling(), 8);
		OSIAP.OwnsItemAsync("coins", 9);
		assertEquals(OSIAP.OSIAP_NOT_OWNED, callback(9));
		store.own("coins", false);
		OSIAP.OwnsItemAsync("coins", 10);
		assertEquals(OSIAP.OSIAP_OK, callback(10));
	}

	/** Buys item, checks the purchase screen that comes up and answers it. */
	private void buy(String item, int cb, int result, String purchaseData) {
		OSIAP.BuyItem(item, cb);
		ShadowActivity.IntentSenderRequest request = shadowOf(g).getLastIntentSenderRequest();
		// The callback id sits in the low bits of the request code: for cb 12 it is 0x7b60000 | 12
		// = 0x7b6000c.
		assertEquals(0x7b60000 | cb, request.requestCode);
		Intent screen = shadowOf(g).getNextStartedActivity();
		assertEquals(PlayStoreBilling.PURCHASE_SCREEN, screen.getAction());
		assertEquals(item, screen.getStringExtra("productId"));
		String payload = screen.getStringExtra("developerPayload");
		assertEquals(32, payload.length());
		// PAYLOAD in the given text is replaced by the payload the screen carried, so a test can
		// send either the matching one or another.
		Intent data = new Intent().putExtra("INAPP_PURCHASE_DATA", purchaseData.replace("PAYLOAD", payload));
		g.onActivityResult(request.requestCode, result, data);
	}

	@Test
	public void purchaseResultsAreCheckedAgainstTheirPayload() throws Exception {
		init(new PlayStoreBilling(), 11);
		buy("coins", 12, Activity.RESULT_OK, "{\"developerPayload\":\"PAYLOAD\"}");
		assertEquals(101, callback(12));
		buy("gems", 20, Activity.RESULT_OK, "{\"developerPayload\":\"PAYLOAD\"}");
		assertEquals(101, callback(20));
		buy("coins", 13, Activity.RESULT_OK, "{\"developerPayload\":\"other\"}");
		assertEquals(-108, callback(13));
		buy("coins", 14, Activity.RESULT_CANCELED, "{}");
		assertEquals(-104, callback(14));
		buy("coins", 15, Activity.RESULT_OK, "unreadable");
		assertEquals(-105, callback(15));

		// sword is not in the catalogue, so the store gives no purchase screen and the callback
		// gets -105.
		OSIAP.BuyItem("sword", 16);
		assertEquals(-105, callback(16));
		store.own("gems", false);
		// gems is already owned, so the store refuses the purchase and the callback gets -106.
		OSIAP.BuyItem("gems", 17);
		assertEquals(-106, callback(17));
	}

	@Test
	public void resetConsumesOnlyTestPurchases() throws Exception {
		init(new PlayStoreBilling(), 18);
		// coins becomes a test purchase without an orderId and gems a paid one; only coins is
		// consumed by the reset.
		store.own("coins", true);
		store.own("gems", false);
		OSIAP.ResetTestPurchasesAsync(19);
		assertEquals(1, callback(19));
		assertEquals(List.of("gems"), List.copyOf(store.owned.keySet()));
	}
}
