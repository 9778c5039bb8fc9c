/*
 * Tests how the base activity starts, feeds and pauses the engine, and how touches and keys are
 * passed to it. The engine is started with the package path, the files directory and the display
 * metrics. Resume waits for window focus even after a surface has been set. The touch helper
 * builds multi-pointer events whose pointer ids equal their indexes.
 */
package com.cs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.PixelFormat;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;

import belvatix.GrandfatherClock.GrandfatherClock;

import engine.DisplaySurface;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class CSBaseActivityTest extends EngineTest {
	@Test
	public void startsTheEngineOnceReadyAndPausesItOnLeaving() {
		// The init call is expected to carry the package resource path, the files directory, and
		// the default display's width, height and x and y dpi, in that order.
		ActivityController<GrandfatherClock> a = Robolectric.buildActivity(GrandfatherClock.class).setup();
		GrandfatherClock g = a.get();
		DisplayMetrics m = new DisplayMetrics();
		g.getWindowManager().getDefaultDisplay().getMetrics(m);
		assertArrayEquals(new Object[] {g.getPackageResourcePath(), g.getFilesDir().getAbsolutePath(), m.widthPixels, m.heightPixels, m.xdpi, m.ydpi},
				last("NativeInit"));
		// The surface view sits at index 0 and the splash image, which has a drawable, lies above
		// it at index 1.
		assertTrue(g.fl.getChildAt(0) instanceof SurfaceView);
		assertEquals(g.splash, g.fl.getChildAt(1));
		assertNotNull(g.splash.getDrawable());

		// Without window focus, a new surface is passed on, with its width of 1080 as the second
		// argument, but the engine is not resumed; gaining focus then resumes it.
		a.windowFocusChanged(false);
		g.surfaceChanged(DisplaySurface.holder(), PixelFormat.RGBA_8888, 1080, 1920);
		assertEquals(1080, last("NativeSetSurface")[1]);
		assertNull(last("NativeResume"));
		a.windowFocusChanged(true);
		assertNotNull(last("NativeResume"));

		a.pause();
		assertNotNull(last("NativePause"));
	}

	@Test
	public void touchesReachTheEngineWithPointerIdsAndCoordinates() {
		GrandfatherClock g = launch(GrandfatherClock.class).get();
		g.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 20));
		assertArrayEquals(new Object[] {0, 10f, 20f}, last("nativeTouchDown"));
		// The pointer index is packed into the action above ACTION_POINTER_INDEX_SHIFT; with a
		// shift of 8, index 1 turns ACTION_POINTER_DOWN (5) into 0x105, so the second pointer, id
		// 1 at (30, 40), is reported.
		g.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 10, 20, 30, 40));
		assertArrayEquals(new Object[] {1, 30f, 40f}, last("nativeTouchDown"));
		g.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 11, 21, 31, 41));
		// A move reports every pointer, one call each in pointer order, so the last two log
		// entries are for ids 0 and 1.
		int n = engine.NativeEngine.log.size();
		assertEquals("nativeTouchMove(0, 11.0, 21.0)", engine.NativeEngine.log.get(n - 2).toString());
		assertEquals("nativeTouchMove(1, 31.0, 41.0)", engine.NativeEngine.log.get(n - 1).toString());
		g.onTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 11, 21, 32, 42));
		assertArrayEquals(new Object[] {1, 32f, 42f}, last("nativeTouchUp"));
		g.onTouchEvent(touch(MotionEvent.ACTION_UP, 12, 22));
		assertArrayEquals(new Object[] {0, 12f, 22f}, last("nativeTouchUp"));
		g.onTouchEvent(touch(MotionEvent.ACTION_CANCEL, 12, 22));
		assertArrayEquals(new Object[] {0}, last("nativeTouchCancel"));
	}

	@Test
	public void keysReachTheEngineAndBackGoesToIt() {
		GrandfatherClock g = launch(GrandfatherClock.class).get();
		g.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
		assertArrayEquals(new Object[] {KeyEvent.KEYCODE_A}, last("nativeKeyDown"));
		// Back needs both a down and an up event; then the engine is told and the activity
		// finishes.
		g.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		g.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertNotNull(last("nativeBackPressed"));
		assertTrue(g.isFinishing());
	}

	/** A touch event with pointers 0, 1, ... at the given x, y pairs. */
	static MotionEvent touch(int action, float... xy) {
		// Values pair as (x, y) per pointer, so touch(ACTION_MOVE, 11, 21, 31, 41) gives pointer 0
		// at (11, 21) and pointer 1 at (31, 41); integer division drops an odd trailing value.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		// Both times are 0, meta and button state 0, x and y precision 1, and device id, edge
		// flags, source and flags 0.
		return MotionEvent.obtain(0, 0, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}
}
