/* Stand-in for the engine's keyboard input behind com.cs.OSKeyboard: see NativeEngine. */
package engine;

import static engine.NativeEngine.call;

import com.cs.OSKeyboard;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(OSKeyboard.class)
public class ShadowOSKeyboard {
	@Implementation
	protected static void nativeKeyPress(int keyCode, int unichar) {
		// Key presses, deletes and close are only logged, never acted on.
		call("nativeKeyPress", keyCode, unichar);
	}

	@Implementation
	protected static void nativeDelete() {
		call("nativeDelete");
	}

	@Implementation
	protected static void nativeClose() {
		call("nativeClose");
	}
}
