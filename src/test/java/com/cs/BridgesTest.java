/*
 * Tests, under Robolectric, how the GrandfatherClock activity connects to the engine through the
 * on-screen keyboard, the accelerometer, orientation changes, the sound stream, the splash and
 * keep-awake flag, dialogs, intents and the native hooks. Each test launches the activity with the
 * inherited launch helper. It drives the activity through Android calls or the static
 * CSBaseActivity entry points, then checks what the engine received with last(...), which the
 * assertions expect to be null when no such call was made. Some state is static, so tests that
 * change CS_DEBUG or the sound player set it back before they finish.
 */
package com.cs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import belvatix.GrandfatherClock.GrandfatherClock;

import engine.NativeEngine;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

public class BridgesTest extends EngineTest {
	@Test
	public void onScreenKeyboardSendsTypingOnlyWhileShown() throws Exception {
		GrandfatherClock g = launch(GrandfatherClock.class).get();
		InputMethodManager imm = (InputMethodManager) g.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Shows the keyboard through the same private static hook the engine calls, so the soft
		// input becomes visible and typed keys start going to the engine.
		keyboard("OSKeyboard_Show");
		assertTrue(shadowOf(imm).isSoftInputVisible());
		g.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
		// A typed letter reaches the engine as its key code together with the character it
		// produces, here lower-case a because no shift is held.
		assertArrayEquals(new Object[] {KeyEvent.KEYCODE_A, (int) 'a'}, last("nativeKeyPress"));
		g.onKeyDown(KeyEvent.KEYCODE_DEL, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
		assertNotNull(last("nativeDelete"));
		g.onKeyDown(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		// Enter is expected to close the text entry rather than add a character.
		assertNotNull(last("nativeClose"));

		keyboard("OSKeyboard_Hide");
		// Clearing the log is needed because the earlier key press and delete entries would
		// otherwise make the null checks below fail; after it, null means nothing was forwarded
		// once hidden.
		NativeEngine.log.clear();
		g.onKeyDown(KeyEvent.KEYCODE_B, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_B));
		g.onKeyDown(KeyEvent.KEYCODE_DEL, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
		assertNull(last("nativeKeyPress"));
		assertNull(last("nativeDelete"));

		keyboard("OSKeyboard_Show");
		// The keyboard is closed outside the engine's hooks, then the hide hook runs, to check
		// that hiding an already hidden keyboard leaves it hidden.
		imm.hideSoftInputFromWindow(null, 0); // the user dismisses it
		keyboard("OSKeyboard_Hide");
		assertFalse(shadowOf(imm).isSoftInputVisible());
	}

	/**
	 * Calls a private static, no-argument method of OSKeyboard by name; invoke takes null as the
	 * target because the method is static, and a wrong name fails the test with
	 * NoSuchMethodException.
	 */
	private static void keyboard(String nativeCall) throws Exception {
		Method m = OSKeyboard.class.getDeclaredMethod(nativeCall);
		m.setAccessible(true);
		m.invoke(null);
	}

	@Test
	public void accelerometerIsMappedByTheDisplayRotation() {
		launch(GrandfatherClock.class);
		// This first launch has no accelerometer registered with the sensor service, so activating
		// the sensor reports failure.
		assertFalse(CSBaseActivity.jActivateSensor(true, 60));

		SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		ShadowSensorManager device = shadowOf(sm);
		// After the sensor is added, a second activity is launched so it can find it; only this
		// second instance is checked below.
		device.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		ActivityController<GrandfatherClock> a = launch(GrandfatherClock.class);
		GrandfatherClock g = a.get();
		assertTrue(CSBaseActivity.jActivateSensor(true, 60));
		assertTrue(device.hasListener(g));
		// The listener follows the activity lifecycle: it is removed on pause and registered again
		// on resume.
		a.pause();
		assertFalse(device.hasListener(g));
		a.resume();
		assertTrue(device.hasListener(g));
		device.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(g.sensor).setValues(new float[] {1, 2, 3}).build());
		assertArrayEquals(new Object[] {1f, 2f, 3f}, last("nativeUpdateSensor"));
		// With the display turned 90 degrees, raw values (1, 2, 3) are expected as (-2, 1, 3): the
		// new x is minus the raw y, the new y is the raw x, and z is unchanged.
		shadowOf(g.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
		device.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(g.sensor).setValues(new float[] {1, 2, 3}).build());
		assertArrayEquals(new Object[] {-2f, 1f, 3f}, last("nativeUpdateSensor"));

		// Turning the sensor off reports success and unregisters the listener.
		assertTrue(CSBaseActivity.jActivateSensor(false, 0));
		assertFalse(device.hasListener(g));
	}

	@Test
	public void orientationChangesReachTheEngine() {
		ActivityController<GrandfatherClock> a = launch(GrandfatherClock.class);
		// Landscape is expected to arrive as true and portrait as false, with the float argument 0
		// in both cases.
		a.configurationChange(orientation(a, Configuration.ORIENTATION_LANDSCAPE));
		assertArrayEquals(new Object[] {true, 0f}, last("nativeOrientationChanged"));
		a.configurationChange(orientation(a, Configuration.ORIENTATION_PORTRAIT));
		assertArrayEquals(new Object[] {false, 0f}, last("nativeOrientationChanged"));
	}

	private static Configuration orientation(ActivityController<GrandfatherClock> a, int orientation) {
		// Copies the activity's current configuration so that only the orientation differs and the
		// activity's own Configuration object is left unchanged.
		Configuration c = new Configuration(a.get().getResources().getConfiguration());
		c.orientation = orientation;
		return c;
	}

	@Test
	public void soundStreamsTheEngineMixWhileTheActivityRuns() throws Exception {
		List<byte[]> written = new ArrayList<>();
		// Collects every buffer written to any AudioTrack; the registration is static, so the
		// listener is removed in finally.
		ShadowAudioTrack.OnAudioDataWrittenListener device = (track, data, format) -> written.add(data);
		ShadowAudioTrack.addAudioDataListener(device);
		try {
			ActivityController<GrandfatherClock> a = launch(GrandfatherClock.class);
			a.get().jEnableSound(true);
			// Waits up to 300 × 10 ms, about three seconds, for the sound thread to write its
			// first buffer, and leaves the loop as soon as one arrives.
			for (int i = 0; i < 300 && written.isEmpty(); i++) Thread.sleep(10);
			assertTrue(CSSound.IsActive());
			byte[] first = written.get(0);
			// Each buffer is twice SAMPLES_PER_BUFFER bytes long, and bytes 10 and 11 not both
			// being zero shows that the engine's mix was copied in rather than silence.
			assertEquals(CSSound.SAMPLES_PER_BUFFER * 2, first.length);
			assertTrue(first[10] != 0 || first[11] != 0);

			CSSound.Pause(true);
			Thread.sleep(100);
			// While paused, the engine's fill counter must stay the same across a further 100 ms,
			// so no buffers are requested; the first sleep gives a fill already under way time to
			// end.
			int fills = NativeEngine.audioFills.get();
			Thread.sleep(100);
			assertEquals(fills, NativeEngine.audioFills.get());
			CSSound.Pause(false);

			a.get().jEnableSound(false);
			assertFalse(CSSound.IsActive());
			// Enabling and at once disabling again must still leave sound inactive after the
			// thread has had 100 ms to start.
			a.get().jEnableSound(true);
			a.get().jEnableSound(false);
			Thread.sleep(100);
			assertFalse(CSSound.IsActive());
			a.get().jEnableSound(true);
			// Once the activity is paused, requests to enable sound are ignored, so sound stays
			// inactive.
			a.pause();
			assertFalse(CSSound.IsActive());
			a.get().jEnableSound(true);
			assertFalse(CSSound.IsActive());
		} finally {
			ShadowAudioTrack.removeAudioDataListener(device);
			CSSound.Shutdown();
		}
	}

	@Test
	public void splashComesOffAndTheScreenIsKeptAwakeOnRequest() {
		GrandfatherClock g = launch(GrandfatherClock.class).get();
		// Removing the splash clears the splash field and leaves the frame layout with just the
		// surface view; both are checked only after idle().
		g.jSplashOff();
		idle();
		assertNull(g.splash);
		assertEquals(1, g.fl.getChildCount());
		// The keep-awake request sets or clears FLAG_KEEP_SCREEN_ON in the window attributes,
		// which are read only after idle().
		g.keepDeviceAwake(true);
		idle();
		assertTrue((g.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		g.keepDeviceAwake(false);
		idle();
		assertEquals(0, g.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Test
	public void alertsShowAndDebugAlertsQueueInADebuggableBuild() {
		GrandfatherClock g = launch(GrandfatherClock.class).get();
		// Alert is static and shows a dialog with the message, the title and a neutral OK button.
		CSBaseActivity.Alert("The clock stopped", "Clock");
		idle();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("The clock stopped", shadowOf(alert).getMessage());
		assertEquals("Clock", shadowOf(alert).getTitle());
		assertEquals("OK", alert.getButton(AlertDialog.BUTTON_NEUTRAL).getText());

		// CS_DEBUG is static, so it is switched back off below to keep later tests unaffected.
		CSBaseActivity.CS_DEBUG = true;
		g.DebugAlert("first");
		// Debug alerts queue: the second stays hidden until the first is dismissed with its
		// neutral button, and it appears once idle() has run.
		g.DebugAlert("second");
		AlertDialog debug = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("first", shadowOf(debug).getMessage());
		debug.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		idle();
		assertEquals("second", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		CSBaseActivity.CS_DEBUG = false;
		// Resetting the shadow dialogs makes the null check meaningful: with CS_DEBUG off, no
		// debug dialog is created.
		ShadowAlertDialog.reset();
		g.DebugAlert("release");
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void urlsOpenAndTextIsShared() {
		GrandfatherClock g = launch(GrandfatherClock.class).get();
		// Opening a URL starts an ACTION_VIEW intent whose data is the URL unchanged.
		CSBaseActivity.jOpenURL("https://example.org/clock");
		Intent view = shadowOf(g).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://example.org/clock", view.getDataString());

		// Sharing starts a chooser wrapping an ACTION_SEND intent of type text/plain, with the
		// first argument as subject and the second as text.
		g.jShare("Time", "It is noon");
		Intent chooser = shadowOf(g).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertEquals("Time", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("It is noon", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void nativeHooksAnswerWhileThereIsAnActivity() {
		ActivityController<GrandfatherClock> a = launch(GrandfatherClock.class);
		assertTrue(CSBaseActivity.jNativeReady());
		// While the activity exists, the general hook answers 1 for this request and callbacks are
		// passed on with both numbers; after destroy, the same request answers -1.
		assertEquals(1, CSBaseActivity.jNativeGeneral("list", "{}"));
		assertTrue(CSBaseActivity.CallCallBack(7, 42));
		assertArrayEquals(new Object[] {7, 42}, last("CallCallBackNative"));
		a.pause().stop().destroy();
		assertEquals(-1, CSBaseActivity.jNativeGeneral("list", "{}"));
	}
}
