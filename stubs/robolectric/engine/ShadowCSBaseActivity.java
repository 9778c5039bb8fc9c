/* Stand-in for the engine's native side of com.cs.CSBaseActivity: see NativeEngine. */
package engine;

import static engine.NativeEngine.call;

import android.view.Surface;

import com.cs.CSBaseActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(CSBaseActivity.class)
public class ShadowCSBaseActivity extends ShadowActivity {
	@Implementation
	protected static boolean CallCallBackNative(int cbId, int nReturnValue) {
		call("CallCallBackNative", cbId, nReturnValue);
		// Answers true for any cbId and nReturnValue; the arguments are only logged.
		return true;
	}

	/** A fresh start: nothing was initialised before. */
	@Implementation
	protected boolean NativeInit(String apkPath, String filesDir, int width, int height, float xdpi, float ydpi) {
		call("NativeInit", apkPath, filesDir, width, height, xdpi, ydpi);
		// Reports success for any apkPath, size or dpi, but nothing is initialised; the arguments
		// are only logged.
		return true;
	}

	@Implementation
	protected static void NativeSetSurface(Surface surface, int width, int height) {
		call("NativeSetSurface", surface, width, height);
	}

	@Implementation
	protected static void nativeOrientationChanged(boolean landscape, float rot) {
		call("nativeOrientationChanged", landscape, rot);
	}

	@Implementation
	protected static void nativeUpdateSensor(float x, float y, float z) {
		call("nativeUpdateSensor", x, y, z);
	}

	/** Lets Android handle back. */
	@Implementation
	protected static boolean nativeBackPressed() {
		call("nativeBackPressed");
		return true;
	}

	@Implementation
	protected static void nativeKeyDown(int val) {
		call("nativeKeyDown", val);
	}

	@Implementation
	protected static void NativeResume() {
		call("NativeResume");
	}

	@Implementation
	protected static void NativePause() {
		call("NativePause");
	}

	@Implementation
	protected static void nativeTouchDown(int id, float x, float y) {
		call("nativeTouchDown", id, x, y);
	}

	@Implementation
	protected static void nativeTouchMove(int id, float x, float y) {
		call("nativeTouchMove", id, x, y);
	}

	@Implementation
	protected static void nativeTouchUp(int id, float x, float y) {
		call("nativeTouchUp", id, x, y);
	}

	@Implementation
	protected static void nativeTouchCancel(int id) {
		call("nativeTouchCancel", id);
	}
}
