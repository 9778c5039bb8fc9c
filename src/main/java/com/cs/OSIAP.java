/*
 * Binds to the Play Store billing service, records whether in-app items and subscriptions are
 * supported, and serves price, ownership, purchase and test-reset requests from static state
 * shared by all callers. Init must come first: its service connection sets mService and the
 * support flags, then chains into an asynchronous purchase fetch that reports to the Init
 * callback. Each Async entry point creates a fresh OSIAP, stores the mode and arguments in its
 * fields and starts a thread. That thread's run calls the matching synchronous static method and
 * passes the result to CSBaseActivity.CallCallBack. BuyItem starts the Play purchase flow, whose
 * outcome arrives through the activity's result handling under a request code that embeds the
 * callback.
 */
package com.cs;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/*
 *	Java implementation of IAPs
 *  Uses the Google Play In-App Billing service, API version 3
 */
public class OSIAP implements Runnable {
	// Internal trackers
	private static final int MODE_GET_IAP_INFO = 1;
	/**
	 * Values for _tp_mode, on which run switches to pick the worker routine.
	 */
	private static final int MODE_GET_PURCHASE_INFO = 2;
	private static final int MODE_OWNS_ITEM = 3;
	private static final int MODE_RESET_TEST = 4;

	// Result from IAPs
	public static final int OSIAP_OK = 101;
	/**
	 * Codes handed to callbacks: OSIAP_OK is positive and failures are negative, so they never
	 * overlap the 0 to 8 billing codes below.
	 */
	public static final int OSIAP_NO_IAPS = -101;
	public static final int OSIAP_INVALID_PRODUCT = -102;
	public static final int OSIAP_PAYMENT_FAILED = -103;
	public static final int OSIAP_CANCELLED = -104;
	public static final int OSIAP_UNKNOWN_ERROR = -105;
	public static final int OSIAP_ALREADY_OWNED = -106;
	public static final int OSIAP_NOT_OWNED = -107;
	public static final int OSIAP_VALIDATE_FAILED = -108;

	// Version of IAP supported
	protected static final int VERSION = 3;

	// Return responses that match Google
	protected static final int BILLING_RESPONSE_RESULT_OK					= 0;
	protected static final int BILLING_RESPONSE_RESULT_USER_CANCELED		= 1;
	protected static final int BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE 	= 2;
	protected static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE 	= 3;
	protected static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE	 	= 4;
	protected static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR	 	= 5;
	protected static final int BILLING_RESPONSE_RESULT_ERROR				= 6;
	protected static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED	= 7;
	protected static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED		= 8;

	/**
	 * Holds the Init callback until onServiceConnected fires, after which it is reset to 0.
	 */
	protected static int cbTemp;
	protected static ServiceConnection mServiceConn = null;
	protected static IInAppBillingService mService = null;
	/**
	 * Written by GetIAPInfo, which can run on a worker thread, and read by GetPrice, so volatile
	 * makes the new reference visible across threads.
	 */
	protected static volatile _IAP[] iapList = null;					// most recent valid list
	protected static boolean ready = false;
	protected static boolean iapsSupported = false;
	protected static boolean subsSupported = false;
	/**
	 * Set when no service resolves for the billing bind intent, and cleared on connection.
	 */
	protected static boolean notAllowed = false;

	/**
	 * Bundle from the latest successful getPurchases call; ResetTestPurchases and OwnsItem read it
	 * right after calling GetPurchases.
	 */
	private static Bundle ownedItems = null;
	private static String plchars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789+/";

	// Temporary parameters for async requests
	private int _tp_mode = 0;
	private String _tp_iap = null;
	private String [] _tp_iaps = null;
	private int _tp_callback = 0;

	// Initializes billing
	public static void Init(int callback) {
		// A repeated Init does not rebind and reports OSIAP_OK at once.
		if(mServiceConn != null)
		{
			CSBaseActivity.CallCallBack(callback, OSIAP_OK);
			return;
		}

		OSIAP.cbTemp = callback;
		ready = false;
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				mService = null;
				iapsSupported = false;
				subsSupported = false;
				ready = true;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				notAllowed = false;
				mService = IInAppBillingService.Stub.asInterface(service);
				try {
					String packageName = CSBaseActivity.instance.getPackageName();
					// Subscription support is only checked after in-app support succeeds, so a
					// failed in-app check leaves both flags false.
					int response = mService.isBillingSupported(VERSION, packageName, "inapp");
					if (response != BILLING_RESPONSE_RESULT_OK) {
						iapsSupported = false;
						subsSupported = false;
						ready = true;
						CSBaseActivity.CallCallBack(OSIAP.cbTemp, OSIAP_NO_IAPS);
						OSIAP.cbTemp = 0;
					} else {
						iapsSupported = true;
						response = mService.isBillingSupported(VERSION, packageName, "subs");
						if (response == BILLING_RESPONSE_RESULT_OK) {
							subsSupported = true;
						}
						ready = true;
						// On success the Init callback receives the result of an asynchronous
						// GetPurchases (OSIAP_OK or OSIAP_UNKNOWN_ERROR), not a direct OSIAP_OK.
						GetPurchasesAsync(OSIAP.cbTemp);
						OSIAP.cbTemp = 0;
					}
				}
				catch( Exception e) {
					// A RemoteException from either support check lands here and reports
					// OSIAP_NO_IAPS to the Init callback.
					iapsSupported = false;
					subsSupported = false;
					CSBaseActivity.CallCallBack(OSIAP.cbTemp, OSIAP_NO_IAPS);
					OSIAP.cbTemp = 0;
				}
			}
		};

		Intent serviceIntent =
				new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		List<ResolveInfo> intentServices = CSBaseActivity.instance.getPackageManager().queryIntentServices(serviceIntent, 0);

		// Binds only if the Play Store package resolves the bind intent; the else branch makes no
		// callback, so callers see it only through the flags.
		if (!intentServices.isEmpty()) {
			CSBaseActivity.instance.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
		} else {
			// No billing service available on this device
			iapsSupported = false;
			subsSupported = false;
			notAllowed = true;
		}
	}

	// Shuts down billing
	public static void Close() {
		// Unbinds only when a service is connected; clearing mServiceConn lets the next Init bind
		// again.
		if(mService != null) {
			CSBaseActivity.instance.unbindService(mServiceConn);
			mServiceConn = null;
			ready = false;
		}
		iapList = null;
	}

	// Returns if we have billing
	public static boolean CanMakePurchases() {
		return iapsSupported;
	}

	// Fetches the user's currently owned items
	public static int GetPurchases() {
		// OSIAP_OK only means the remote call returned; callers check RESPONSE_CODE in ownedItems
		// themselves, and a null mService ends in the catch with OSIAP_UNKNOWN_ERROR.
		int response = OSIAP_UNKNOWN_ERROR;

		try {
			ownedItems = mService.getPurchases(VERSION, CSBaseActivity.instance.getPackageName(), "inapp", null);
			response = OSIAP_OK;
		}
		catch(Exception e) {
		}
		return response;
	}

	// Consumes owned purchases that have no order id (test purchases)
	// Returns number of IAPs that were consumed
	public static int ResetTestPurchases() {
		int r = 0;
		try {
			GetPurchases();
			int response = ownedItems.getInt("RESPONSE_CODE");
			if (response == 0) {
				ArrayList<String> ownedSkus =
						ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
				for (int i = 0; i < ownedSkus.size(); ++i) {

					// The item list and the purchase data list are parallel: entry i of one
					// describes the purchase at entry i of the other.
					ArrayList<String> purchaseDataList =
							ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
					String purchaseData = purchaseDataList.get(i);

					String token = "", orderId = "";

					try {
						JSONObject o = new JSONObject(purchaseData);

						token = o.getString("purchaseToken");
						// A missing orderId makes getString throw, and that inner catch consumes
						// the purchase; r counts consumes that return 0, so two consumed test
						// items give 2.
						try {
							orderId = o.getString("orderId");
						}
						catch( JSONException e ) {
							// no order id: test purchase, consume it
							response = mService.consumePurchase(VERSION, CSBaseActivity.instance.getPackageName(), token );
							if(response == 0) { r++; }
						}
					} catch (JSONException e) {}
				}
			}
		}
		catch(Exception e) {
		}

		return r;
	}

	// Get info from google for the specific product ID list passed
	public static int GetIAPInfo(String [] iaps) {
		// Cleared first, so GetPrice returns null for every item when the input is null or empty.
		iapList = null;
		if(iaps == null || iaps.length <= 0) { return OSIAP_UNKNOWN_ERROR; }
		int response = OSIAP_UNKNOWN_ERROR;
		try {
			iapList = new _IAP[iaps.length];
			ArrayList<String> skuList = new ArrayList();
			for(int i=0; i<iaps.length; i++) {
				skuList.add(iaps[i]);
				// Each entry starts with a null price, so products missing from DETAILS_LIST keep
				// a null price.
				iapList[i] = new _IAP(iaps[i]);
			}

			Bundle querySkus = new Bundle();
			querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
			Bundle skuDetails = mService.getSkuDetails(VERSION, CSBaseActivity.instance.getPackageName(), "inapp", querySkus);

			int response1 = skuDetails.getInt("RESPONSE_CODE");
			if (response1 == 0) {
				ArrayList<String> responseList
						= skuDetails.getStringArrayList("DETAILS_LIST");

				for (String thisResponse : responseList) {
					try {
						JSONObject object = new JSONObject(thisResponse);
						String sku = object.getString("productId");
						String price = object.getString("price");

						// search for iap in iapList
						for(int i=0; i<iapList.length; i++) {
							if(sku.equals(iaps[i]) ) {
								iapList[i].price = price;
								break;
							}
						}
					} catch (JSONException e) {}
				}
				// OK is returned even when some requested products had no details.
				response = OSIAP_OK;
			}
		}
		catch(RemoteException e) {
		}

		return response;
	}

	/**
	 * Returns the stored price string, or null when the product was not in the last GetIAPInfo
	 * request or had no details.
	 */
	public static String GetPrice(String iap) {
		if(iapList != null) {
			for(int i=0; i<iapList.length; i++) {
				if(iap.equals(iapList[i].iap)) { return iapList[i].price; }
			}
		}
		return null;
	}

	// Returns if we own the current item
	public static int OwnsItem(String iap) {
		int response = OSIAP_UNKNOWN_ERROR;
		try {
			GetPurchases();
			int code = ownedItems.getInt("RESPONSE_CODE");
			if (code == 0) {
				ArrayList<String> ownedSkus =
						ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
				for (int i = 0; i < ownedSkus.size(); ++i) {
					String sku = ownedSkus.get(i);
					if(sku.equals(iap)) {
						return OSIAP_OK;
					}
				}
			}
			// A nonzero RESPONSE_CODE also yields OSIAP_NOT_OWNED; only an exception leaves
			// OSIAP_UNKNOWN_ERROR.
			response = OSIAP_NOT_OWNED;
		}
		catch(Exception e) {
		}
		return response;
	}

	public static int BuyItem(String iap, int callback) {
		// Returns billing codes rather than OSIAP codes: 0 when the purchase flow launched or the
		// callback already got OSIAP_ALREADY_OWNED, and 6 when billing is unsupported.
		int response = BILLING_RESPONSE_RESULT_ERROR;
		if(CanMakePurchases()) {
			try {
				String devPayload = "";
				SecureRandom rnd = new SecureRandom();
				// Builds 32 random characters from the 64-character plchars alphabet; the payload
				// is logged before the request, and each failure path logs an empty string
				// instead.
				for(int i=0; i<32; i++) { devPayload = devPayload + String.valueOf(plchars.charAt( rnd.nextInt(plchars.length()) )); }

				CSBaseActivity.LogPayload(devPayload);

			    Bundle buyIntentBundle = mService.getBuyIntent(VERSION, CSBaseActivity.instance.getPackageName(), iap, "inapp", devPayload);
				response = buyIntentBundle.getInt("RESPONSE_CODE");

				if(response == BILLING_RESPONSE_RESULT_OK) {
					PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
					// ORs the callback into the low bits of the request code; for example,
					// callback 5 gives 0x7b60005, and a callback of 0x10000 or more would overlap
					// the fixed bits.
					int rcv = 0x7b60000 | callback;
					CSBaseActivity.instance.startIntentSenderForResult(pendingIntent.getIntentSender(),
							rcv, new Intent(),
							Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
				}
				else if(response == BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED) {
					CSBaseActivity.LogPayload("");
					CSBaseActivity.CallCallBack(callback, OSIAP_ALREADY_OWNED);
					// Returns 0 here because the callback has already been told
					// OSIAP_ALREADY_OWNED.
					response = 0;		//already called.
				}
				else { CSBaseActivity.CallCallBack(callback, OSIAP_UNKNOWN_ERROR); }
			}
			catch(RemoteException e) {
				CSBaseActivity.LogPayload("");
				CSBaseActivity.CallCallBack(callback, OSIAP_UNKNOWN_ERROR);
			}
			catch (IntentSender.SendIntentException e) {
				CSBaseActivity.LogPayload("");
				CSBaseActivity.CallCallBack(callback, OSIAP_UNKNOWN_ERROR);
			}
		}
		else { CSBaseActivity.CallCallBack(callback, OSIAP_UNKNOWN_ERROR); }

		return response;
	}

	/**
	 * Each async wrapper returns at once; its result arrives only through the callback, from a new
	 * thread.
	 */
	public static void OwnsItemAsync(String iap, int callback) {
		OSIAP o = new OSIAP();
		o.execOwnsItemAsync(iap, callback);
	}
	public static void GetPurchasesAsync(int callback) {
		OSIAP o = new OSIAP();
		o.execGetPurchases(callback);
	}
	public static void GetIAPInfoAsync(String [] iaps, int callback) {
		OSIAP o = new OSIAP();
		o.execGetIAPInfo(iaps, callback);
	}
	public static void ResetTestPurchasesAsync(int callback) {
		OSIAP o = new OSIAP();
		o.execResetTestPurchases(callback);
	}

	// Plain method named like the class; not a constructor
	protected void OSIAP() {
	}

	// Routine for executing async GetIAPInfo
	private void execGetIAPInfo(String [] iaps, int callback) {
		_tp_mode = MODE_GET_IAP_INFO;
		_tp_iaps = iaps;
		_tp_callback = callback;
		(new Thread(this)).start();
	}
	// Routine for executing async GetPurchases
	private void execGetPurchases(int callback) {
		_tp_mode = MODE_GET_PURCHASE_INFO;
		_tp_callback = callback;
		(new Thread(this)).start();
	}
	// Routine for executing async OwnsItem
	private void execOwnsItemAsync(String iap, int callback) {
		_tp_mode = MODE_OWNS_ITEM;
		_tp_iap = iap;
		_tp_callback = callback;
		(new Thread(this)).start();
	}
	// Routine for executing async ResetTestPurchases()
	private void execResetTestPurchases(int callback) {
		_tp_mode = MODE_RESET_TEST;
		_tp_callback = callback;
		(new Thread(this)).start();
	}

	// IAP thread workhorse
	public void run() {
		switch(_tp_mode) {
			case MODE_GET_IAP_INFO:
				runGetIAPInfo();
				break;
			case MODE_GET_PURCHASE_INFO:
				runGetPurchases();
				break;
			case MODE_OWNS_ITEM:
				runOwnsItemAsync();
				break;
			case MODE_RESET_TEST:
				runResetTestPurchasesAsync();
				break;
		}
	}
	// Thread workhorse for Get IAP Info
	private void runGetIAPInfo() {
		// Reports OSIAP_NO_IAPS without calling GetIAPInfo when Init found no in-app support.
		if(CanMakePurchases()) {
			int b = GetIAPInfo(_tp_iaps);
			CSBaseActivity.CallCallBack(_tp_callback, b);
		}
		else { CSBaseActivity.CallCallBack(_tp_callback, OSIAP_NO_IAPS); }
	}
	// Thread workhorse for owns item
	private void runOwnsItemAsync() {
		if(CanMakePurchases()) {
			int b = OwnsItem(_tp_iap);
			CSBaseActivity.CallCallBack(_tp_callback, b);
		}
		else { CSBaseActivity.CallCallBack(_tp_callback, OSIAP_NO_IAPS); }
	}
	// Thread workhorse for get purchases
	private void runGetPurchases() {
		// No support check here; an unbound service makes GetPurchases return OSIAP_UNKNOWN_ERROR.
		int b = GetPurchases();
		CSBaseActivity.CallCallBack(_tp_callback, b);
	}
	// Thread workhorse for reset test purchases async
	private void runResetTestPurchasesAsync() {
		// The callback gets the count of consumed test purchases, not an OSIAP code; 0 also covers
		// failure.
		int b = ResetTestPurchases();
		CSBaseActivity.CallCallBack(_tp_callback, b);
	}
};
