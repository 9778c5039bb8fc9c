/* Stand-in for the engine's audio mixer behind com.cs.CSSound: see NativeEngine. */
package engine;

import com.cs.CSSound;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(CSSound.class)
public class ShadowCSSound {
	/** Mixes a plain 440 Hz tone into the buffer; counted, not logged. */
	@Implementation
	protected static void JNIAudioFillStreamBuffer(short[] buf, int samples) {
		long start = (long) NativeEngine.audioFills.getAndIncrement() * samples;
		for (int i = 0; i < samples; i++) {
			buf[i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * (start + i) / CSSound.WAVE_SAMPLES_PER_SEC));
		}
	}
}
