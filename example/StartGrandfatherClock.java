/*
 * The start: does the host's part for GrandfatherClock, the class that Android launches. It
 * launches the activity through Robolectric on a device that has the Play Store, gives it window
 * focus and a display surface, then pauses and stops it. The engine stand-in prints each call
 * that it receives.
 * Run with: mvn -q test -Dtest=StartGrandfatherClock
 */
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;
import android.os.Looper;

import belvatix.GrandfatherClock.GrandfatherClock;

import com.android.vending.PlayStoreBilling;

import engine.DisplaySurface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartGrandfatherClock {
	@Test
	public void start() {
		new PlayStoreBilling().install();
		ActivityController<GrandfatherClock> app = Robolectric.buildActivity(GrandfatherClock.class).setup();
		// Focus comes before the surface because the engine resumes only once it has both.
		app.windowFocusChanged(true);
		app.get().surfaceChanged(DisplaySurface.holder(), PixelFormat.RGBA_8888, 1080, 1920);
		// Runs the work posted to the main thread before the activity is paused.
		shadowOf(Looper.getMainLooper()).idle();
		app.pause().stop();
	}
}
