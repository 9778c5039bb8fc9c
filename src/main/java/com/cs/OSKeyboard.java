/*
 * Shows and hides the soft keyboard for the activity passed to SetContext, and forwards key
 * presses to native code only while the showing flag is set. SetContext must run before Show or
 * Hide, which both use the stored activity.
 */
package com.cs;

import android.app.Activity;
import android.content.Context;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;

public class OSKeyboard {
	private static Activity context = null;
	private static boolean showing = false;

	public static void SetContext(Activity appContext) {
		context = appContext;
	}

	private static boolean OSKeyboard_Show() {
		if (!showing) {
			InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
			// toggleSoftInput would close an open keyboard, so the showing flag guards against
			// toggling twice.
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
			showing = true;
		}

		return true;
	}

	private static void OSKeyboard_Hide() {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(context.getWindow().getDecorView().getWindowToken(), 0);
		showing = false;
	}

	public static void OSKeyboard_Press(int keyCode, int unichar) {
		if (!showing) return;

		// Delete and Enter map to their own native calls; any other key is forwarded only when it
		// carries a nonzero character.
		if (keyCode == KeyEvent.KEYCODE_DEL) {
			nativeDelete();
		}

		else if (keyCode == KeyEvent.KEYCODE_ENTER) {
			nativeClose();
		}

		else
			if (unichar != 0)
				nativeKeyPress(keyCode, unichar);
	}

	protected native static void nativeKeyPress(int keyCode, int unichar);

	protected native static void nativeDelete();

	protected native static void nativeClose();
};
