package com.cs;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;
import android.os.Looper;

import engine.DisplaySurface;
import engine.NativeEngine;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Launches activities as the host does and reads what the engine stand-in received. */
@RunWith(RobolectricTestRunner.class)
public abstract class EngineTest {
	@Before
	public void clearEngineLog() {
		// Each test starts with an empty log, so callback() and last() never find a call left over
		// from an earlier test that used the same callback number.
		NativeEngine.log.clear();
	}

	/** Started, resumed, focused and with a display surface: the engine is running. */
	static <T extends CSBaseActivity> ActivityController<T> launch(Class<T> activity) {
		ActivityController<T> a = Robolectric.buildActivity(activity).setup();
		// setup() only starts and resumes the activity; focus and a display surface have to be
		// added before the engine runs.
		a.windowFocusChanged(true);
		a.get().surfaceChanged(DisplaySurface.holder(), PixelFormat.RGBA_8888, 1080, 1920);
		idle();
		return a;
	}

	static void idle() {
		// Runs the tasks posted to the main looper so far.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static Object[] last(String call) {
		NativeEngine.Call c = NativeEngine.last(call);
		return c == null ? null : c.args;
	}

	/** Waits for the engine to get callback cb from another thread, and gives its value. */
	static int callback(int cb) throws InterruptedException {
		// 500 tries of 10 ms each waits about five seconds before the test fails.
		for (int i = 0; i < 500; i++) {
			for (NativeEngine.Call c : NativeEngine.log) {
				if (c.name.equals("CallCallBackNative") && c.args[0].equals(cb)) return (Integer) c.args[1];
			}
			Thread.sleep(10);
			idle();
		}
		throw new AssertionError("no callback " + cb);
	}
}
