// Stand-in for the ads SDK's AdSize: only the size that AdPreference asks for.
package com.google.ads;

public class AdSize {
	/**
	 * BANNER carries no width or height in this stub, unlike the ads SDK, where it is 320 by 50
	 * dp.
	 */
	public static final AdSize BANNER = new AdSize();
}
