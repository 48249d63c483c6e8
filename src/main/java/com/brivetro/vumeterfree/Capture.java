/*
 * Wraps a Visualizer on audio session 0 whose capture size also sizes both buffers. Each
 * getFormattedData call overwrites and returns the same int array, so a caller that keeps a frame
 * must copy it.
 */
package com.brivetro.vumeterfree;

import android.media.audiofx.Visualizer;

/**
 * Reads the spectrum of the sound output (audio session 0) through a Visualizer.
 */
public class Capture {
	private Visualizer mVisualizer;
	private byte[] mFft;
	private int[] mData;

	public Capture(int size) {
		mVisualizer = new Visualizer(0);
		mVisualizer.setCaptureSize(size);
		mFft = new byte[size];
		mData = new int[size];
	}

	public void start() {
		mVisualizer.setEnabled(true);
	}

	public void stop() {
		mVisualizer.setEnabled(false);
	}

	public void release() {
		mVisualizer.release();
	}

	/**
	 * Latest FFT capture as ints, each byte times num over den. Pairs from index 2 on are the real
	 * and imaginary parts of one frequency.
	 */
	public int[] getFormattedData(int num, int den) {
		mVisualizer.getFft(mFft);
		for (int i = 0; i < mFft.length; i++) {
			// The byte is widened to int before multiplying, so 127 times 2 gives 254. Integer
			// division truncates toward zero, so num 1 and den 2 turn a byte of -3 into -1.
			mData[i] = mFft[i] * num / den;
		}
		return mData;
	}
}
