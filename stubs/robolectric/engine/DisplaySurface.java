/*
 * Stand-in for the device's display: a SurfaceHolder with a real Surface, which the holder of
 * Robolectric's SurfaceView lacks. Only getSurface answers; it is all that the activity asks.
 */
package engine;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.lang.reflect.Proxy;

public final class DisplaySurface {
	private DisplaySurface() {
	}

	public static SurfaceHolder holder() {
		Surface surface = new Surface(new SurfaceTexture(0));
		// Other methods give null; primitive ones throw.
		return (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(), new Class<?>[] {SurfaceHolder.class},
				(proxy, method, args) -> method.getName().equals("getSurface") ? surface : null);
	}
}
