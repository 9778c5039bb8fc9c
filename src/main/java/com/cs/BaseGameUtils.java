package com.cs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.IntentSender;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Sign-in helpers for CSPlayGameActivity: resolving a failed connection, and telling the user
 * that a sign-in did not succeed.
 */
class BaseGameUtils
{
	/**
	 * Starts the result's resolution for requestCode when it has one; if that can't be started the
	 * client connects again. A result with no resolution shows an error dialog.
	 */
	static boolean resolveConnectionFailure(Activity activity, GoogleApiClient client, ConnectionResult result, int requestCode)
	{
		// Returns true only when a resolution screen was started; its result comes back to the
		// activity under requestCode.
		if (result.hasResolution())
		{
			try
			{
				result.startResolutionForResult(activity, requestCode);
				return true;
			}
			catch (IntentSender.SendIntentException e)
			{
				// A failed send is not shown to the user; the client just tries to connect again.
				client.connect();
				return false;
			}
		}
		// The error code goes in brackets after the text, e.g. code 8 gives "...try again later.
		// (8)".
		showError(activity, R_signin_other_error + " (" + result.getErrorCode() + ")");
		return false;
	}

	static void showActivityResultError(Activity activity, int requestCode, int responseCode)
	{
		// Both codes go in brackets, e.g. request 9001 with result 0 ends in "(9001, 0)".
		showError(activity, R_signin_failed + " (" + requestCode + ", " + responseCode + ")");
	}

	private static void showError(Activity activity, String message)
	{
		// The OK button has no listener, so pressing it only dismisses the dialog.
		new AlertDialog.Builder(activity)
			.setMessage(message)
			.setNeutralButton(android.R.string.ok, null)
			.create()
			.show();
	}

	static final String R_signin_failed = "Failed to sign in. Please check your network connection and try again.";
	static final String R_signin_other_error = "There was an issue with sign in. Please try again later.";
}
