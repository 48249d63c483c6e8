/*
 * Shows a start screen with three buttons: one sends the user to the system screen for applying
 * the VUMeterFree live wallpaper, and the other two open store pages in whatever app handles a
 * view intent. The open button picks its intent by platform level and falls back through other
 * actions, showing a toast when none resolves. Either way it closes the activity afterwards so the
 * home screen shows.
 */
package com.brivetro.vumeterfree;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.RelativeLayout;
import android.widget.Toast;

public class MainActivity extends Activity {

	/**
	 * Rebuilt on every press of the open button, so it only ever holds the last intent that
	 * listener tried.
	 */
	private Intent wallpaperIntent;
	private RelativeLayout rlOpenButton;
	private RelativeLayout rlSeeMoreButton;
	private RelativeLayout rlRateButton;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        
        //Инициализация кнопок
        rlOpenButton = (RelativeLayout) findViewById(R.id.rlOpenButton);
        rlSeeMoreButton = (RelativeLayout) findViewById(R.id.rlSeeMoreButton);
        rlRateButton = (RelativeLayout) findViewById(R.id.rlRateButton);

        //Листенер кнопки открывания вумитра
        OnClickListener oclOpen = new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// API level 16 and up accept an intent that names the wallpaper component
				// directly, so the user lands on its preview. Older levels only offer the general
				// live wallpaper chooser, where the user must pick it.
				if(Build.VERSION.SDK_INT > 15){
	        		wallpaperIntent = new Intent();
	        		wallpaperIntent.setAction(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
					// The component is built from the VUMeterFree class itself, so the intent
					// keeps pointing at that class if it is moved or renamed.
					String packageName = VUMeterFree.class.getPackage().getName();
					String className = VUMeterFree.class.getCanonicalName();
					wallpaperIntent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,   new ComponentName(packageName,className));
					try{
						// This throws ActivityNotFoundException when no installed activity handles
						// the action; the catch turns that into a long toast instead of a crash.
						startActivityForResult(wallpaperIntent,0);
					}catch(ActivityNotFoundException e){
						Toast toast = Toast.makeText(getApplicationContext(),R.string.wallpaper_cant_load, Toast.LENGTH_LONG);
						toast.show();
					}
	        	}else{
	        		try{
		        		wallpaperIntent = new Intent();
		        		wallpaperIntent.setAction(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);
		        		startActivityForResult(wallpaperIntent,0);
	        		}catch(ActivityNotFoundException e1){
	        			// Second fallback is a vendor-specific wallpaper action, started without
	        			// asking for a result; if it also fails the user gets the same toast.
	        			try{
			        		wallpaperIntent = new Intent();
			        		wallpaperIntent.setAction("com.bn.nook.CHANGE_WALLPAPER");
			        		startActivity(wallpaperIntent);
		        		}catch(ActivityNotFoundException e2){
		        			Toast toast = Toast.makeText(getApplicationContext(),R.string.wallpaper_cant_load, Toast.LENGTH_LONG);
		        			toast.show();
		        		}
	        		}
	        	}
				//After set wallpaper showing desktop
				finish();
			}
		};

        OnClickListener oclSeeMore = new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// No ActivityNotFoundException handling here, so a device with nothing able to
				// view this URI throws from startActivity.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/developer?id=SETTRUEAPPS"));
				startActivity(intent);
			}
		};
		
		OnClickListener oclRate = new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Points at the store listing for this app's own package.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.brivetro.vumeterfree"));
				startActivity(intent);
			}
		};
		
		//Set listener for button
		rlOpenButton.setOnClickListener(oclOpen);
		rlSeeMoreButton.setOnClickListener(oclSeeMore);
		rlRateButton.setOnClickListener(oclRate);
	}

}
