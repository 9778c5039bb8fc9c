/*
 * Stand-in for the Play Store's In-app Billing service, version 3, which is not rebuilt: a Binder
 * behind IInAppBillingService that answers unpaid. Its catalogue of products and the purchases
 * owned are both empty until a test's own call sets them. install() puts it on the Robolectric
 * device, as the Play Store is installed on a phone; the purchase screen that getBuyIntent names
 * is the host's part.
 */
package com.android.vending;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

public class PlayStoreBilling extends IInAppBillingService.Stub {
	public static final String BIND = "com.android.vending.billing.InAppBillingService.BIND";
	public static final String PURCHASE_SCREEN = "com.android.vending.billing.PURCHASE";

	/** Product id to price. */
	public final Map<String, String> catalogue = new LinkedHashMap<>();
	/** Product id to its purchase data. */
	public final Map<String, JSONObject> owned = new LinkedHashMap<>();

	private final Application app = RuntimeEnvironment.getApplication();

	/** Registers the service for its bind intent, with this binder behind it. */
	public PlayStoreBilling install() {
		ComponentName service = new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
		shadowOf(app.getPackageManager()).addServiceIfNotPresent(service);
		shadowOf(app.getPackageManager()).addIntentFilterForService(service, new IntentFilter(BIND));
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(BIND).setPackage("com.android.vending"), service, this);
		return this;
	}

	/** The player owns productId; a test purchase has no orderId. */
	public void own(String productId, boolean test) throws JSONException {
		JSONObject p = new JSONObject().put("productId", productId).put("purchaseToken", "token." + productId)
				.put("developerPayload", "");
		if (!test) p.put("orderId", "GPA." + productId);
		owned.put(productId, p);
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return "inapp".equals(type) ? 0 : 3;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<>();
		for (String id : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			if (catalogue.containsKey(id)) {
				// Each detail holds only productId and price; the real service's JSON carries more
				// fields, such as title and type.
				details.add("{\"productId\":" + JSONObject.quote(id) + ",\"price\":" + JSONObject.quote(catalogue.get(id)) + "}");
			}
		}
		Bundle b = response(0);
		b.putStringArrayList("DETAILS_LIST", details);
		return b;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		if (owned.containsKey(sku)) return response(7);
		if (!catalogue.containsKey(sku)) return response(4);
		Intent screen = new Intent(PURCHASE_SCREEN).setPackage("com.android.vending")
				.putExtra("productId", sku).putExtra("developerPayload", developerPayload);
		Bundle b = response(0);
		b.putParcelable("BUY_INTENT", PendingIntent.getActivity(app, 0, screen, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
		return b;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> data = new ArrayList<>();
		for (JSONObject p : owned.values()) data.add(p.toString());
		Bundle b = response(0);
		// This is always one page with every owned product; continuationToken and type are
		// ignored.
		b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(owned.keySet()));
		b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		return b;
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return owned.values().removeIf(p -> purchaseToken.equals(p.optString("purchaseToken"))) ? 0 : 8;
	}

	private static Bundle response(int code) {
		Bundle b = new Bundle();
		b.putInt("RESPONSE_CODE", code);
		return b;
	}
}
