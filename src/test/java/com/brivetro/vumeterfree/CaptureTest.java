/*
 * Checks that Capture returns the Visualizer's FFT bytes scaled by num over den. A Robolectric
 * shadow source is put behind the private visualizer.
 */
package com.brivetro.vumeterfree;

import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import android.media.audiofx.Visualizer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVisualizer;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CaptureTest {

	@Test
	public void fftBytesComeBackScaled() {
		Capture capture = new Capture(4);
		// Read by reflection because Capture has no accessor, so this string must match the
		// field's name.
		Visualizer visualizer = ReflectionHelpers.getField(capture, "mVisualizer");
		shadowOf(visualizer).setSource(new ShadowVisualizer.VisualizerSource() {
			@Override
			public int getFft(byte[] fft) {
				fft[0] = 10;
				fft[1] = -20;
				fft[2] = 3;
				fft[3] = 127;
				return Visualizer.SUCCESS;
			}
		});
		capture.start();

		assertArrayEquals(new int[] {10, -20, 3, 127}, capture.getFormattedData(1, 1));
		// Each call reads the source again and refills the shared array. That is why the same four
		// bytes come back doubled rather than scaled twice.
		assertArrayEquals(new int[] {20, -40, 6, 254}, capture.getFormattedData(2, 1));
	}
}
