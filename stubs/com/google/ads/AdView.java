// Stand-in for the ads SDK's AdView: a plain view that loads no ad, so destroy has nothing to free.
package com.google.ads;

import android.app.Activity;
import android.view.View;

public class AdView extends View {

	/**
	 * The size and ad unit id are ignored, so this view has no banner dimensions, unlike the SDK's
	 * AdView, which sizes itself from the AdSize.
	 */
	public AdView(Activity activity, AdSize size, String adUnitId) {
		super(activity);
	}

	public void loadAd(AdRequest request) {
	}

	public void destroy() {
	}
}
