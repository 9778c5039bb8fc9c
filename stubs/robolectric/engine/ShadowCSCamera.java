/* Stand-in for the engine's native side of com.cs.CSCamera: see NativeEngine. */
package engine;

import com.cs.CSCamera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(CSCamera.class)
public class ShadowCSCamera {
	@Implementation
	protected static void nativeInit() {
		NativeEngine.call("CSCamera.nativeInit");
	}
}
