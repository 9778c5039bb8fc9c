/*
 * Tests the camera bridge: with no cameras the packed info is 0, and two registered cameras pack
 * into one int. Activating camera 1 sets 640 × 480 picture and preview sizes and starts the
 * preview, while -1 releases it and clears activeCam.
 */
package com.cs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;

import belvatix.GrandfatherClock.GrandfatherClock;

import org.junit.Test;
import org.robolectric.shadows.ShadowCamera;

public class CSCameraTest extends EngineTest {
	@Test
	public void camerasArePackedAndOpenedWithTheSmallestSameAspectSize() {
		launch(GrandfatherClock.class);
		assertEquals(0, CSCamera.getCameraInfo());

		ShadowCamera.addCameraInfo(0, info(Camera.CameraInfo.CAMERA_FACING_FRONT, 270));
		ShadowCamera.addCameraInfo(1, info(Camera.CameraInfo.CAMERA_FACING_BACK, 90));
		// The expected packed value is fixed by the two facings and orientations registered just
		// above.
		assertEquals(0x5264, CSCamera.getCameraInfo());

		assertEquals(0, CSCamera.activateCamera(1));
		Camera cam = CSCamera.activeCam;
		Camera.Parameters p = cam.getParameters();
		assertEquals(640, p.getPictureSize().width);
		assertEquals(480, p.getPictureSize().height);
		assertEquals(640, p.getPreviewSize().width);
		assertEquals(480, p.getPreviewSize().height);
		assertTrue(shadowOf(cam).isPreviewing());

		assertEquals(-1, CSCamera.activateCamera(-1));
		assertNull(CSCamera.activeCam);
		assertTrue(shadowOf(cam).isReleased());
	}

	private static Camera.CameraInfo info(int facing, int orientation) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = facing;
		info.orientation = orientation;
		return info;
	}
}
