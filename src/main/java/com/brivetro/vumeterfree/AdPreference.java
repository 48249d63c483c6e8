/*
 * Adds a banner ad to a preference row. Each time the settings list builds the row's view, any
 * earlier banner is destroyed, and a new one is attached to the row layout and sent an ad request.
 */
package com.brivetro.vumeterfree;

import android.app.Activity;
import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

public class AdPreference extends Preference {
	
	final String ID = "YOUR_ADMOB_PUBLISHER_ID";
	private AdView adView;
	
	public AdPreference(Context context, AttributeSet attrs, int defStyle) {
	    super(context, attrs, defStyle);   
	}
	
	public AdPreference(Context context, AttributeSet attrs) {
	    super(context, attrs);
	}

	public AdPreference(Context context) {
	    super(context);  
	}

	@Override
	protected View onCreateView(ViewGroup parent) {
	    View view = super.onCreateView(parent);

	    // The preference's context must be an Activity for the banner to be created.
	    Activity activity = (Activity)this.getContext();

	    // onCreateView can run again for the same preference, so the old banner is destroyed
	    // before the field is overwritten.
	    if(adView != null) {
	    	adView.destroy();
	    }
	    adView = new AdView(activity, AdSize.BANNER, ID);
	    ((LinearLayout)view).addView(adView);

	    AdRequest request = new AdRequest();
		
	    adView.loadAd(request);
	    
	    return view;
	}
}
