/*
 * Runs an Android live wallpaper that draws an analog needle meter and an optional row of
 * segmented bars, driven by audio data read from a Capture object on every frame. Each engine
 * reads the shared preferences, measures the default display and builds one background bitmap with
 * the base and panel painted into it. It keeps the needle, case and peak-LED bitmaps for drawing
 * on each frame. While the wallpaper is visible, draw reposts itself every 10 ms; each frame
 * redraws the background, turns the newest capture into a smoothed, auto-scaled needle angle and
 * bar heights, and paints them. A preference change only raises a flag, and the next frame
 * rebuilds the geometry and bitmaps before it draws. All drawing state, the capture included,
 * lives in fields of the outer service, so every engine it creates shares it.
 */
package com.brivetro.vumeterfree;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import java.util.Arrays;
import java.util.Random;

public class VUMeterFree extends WallpaperService
{
	public static final String PREFERENCES = "com.brivetro.vumeterfree";
	public static final String PREF_THEME = "pref_theme";
	public static final String PREF_BACKGROUND = "pref_background";
	public static final String PREF_BASE = "pref_base";
	public static final String PREF_BASE_ENABLE = "pref_base_enable";
	public static final String PREF_VUMETER_PANEL = "pref_vumeter_panel";
	public static final String PREF_VUMETER_ARROW = "pref_vumeter_arrow";
	public static final String PREF_VUMETER_CASE = "pref_vumeter_case";
	public static final String PREF_VUMETER_PEAKLED = "pref_vumeter_peakled";
	public static final String PREF_VUMETER_SIZE = "pref_vumeter_size";
	public static final String PREF_VUMETER_PEAKLED_ENABLE = "pref_vumeter_peakled_enable";
	public static final String PREF_VUMETER_NOSOUND_ENABLE = "pref_vumeter_nosound_enable";
	public static final String PREF_VUMETER_SCALING = "pref_vumeter_scaling";
	public static final String PREF_BV_ENABLE = "pref_bv_enable";
	public static final String PREF_BV_SIZE = "pref_bv_size";
	public static final String PREF_BV_COLOR = "pref_bv_color";
	public static final String PREF_BV_OPACITY = "pref_bv_opacity";
	public static final String PREF_BV_TOP_COLOR = "pref_bv_top_color";
	public static final String PREF_BV_TOP_SPEED = "pref_bv_top_speed";

	final String LOG = "VUMeter";
	Paint p_arrow, p_bv, p_bv_top;
	/**
	 * Taken from the default display, not from the surface size passed to onSurfaceChanged;
	 * height_canvas_noAB is that height minus offset_AB.
	 */
	int width_canvas, height_canvas;
	float height_canvas_noAB;
	float offset_AB;
	Capture mCapture;
	Rect mScreenRect;
	float y_arrow, x_arrow;
	float y_peakled, x_peakled;
	float y_case, x_case;
	float x_center, y_center;
	Bitmap[] b_arrow;
	Bitmap b_case;
	Bitmap[] b_peakled;
	Bitmap b_cache;
	Bitmap b_back;
	Canvas c_back;
	/**
	 * Set by onEngineInit when the display is narrower than it is tall; in landscape the top
	 * offset_AB pixels are left out of the layout.
	 */
	boolean orient_portret;
	float screen_side_min;
	float factor_scale;
	/**
	 * These five constants are in source-image pixels and are multiplied by factor_scale before
	 * use, so the layout keeps its proportions on any screen size.
	 */
	final float IMAGE_MAX_SIDE = 880.0f;
	final float IMAGE_OFFSET_ARROW = 130.0f;
	final float IMAGE_ANGLE_ARROW = 80.0f;
	final float IMAGE_OFFSET_PEAKLED_X = 232.0f;
	final float IMAGE_OFFSET_PEAKLED_Y = 93.0f;
	boolean pref_form_square = false;
	boolean pref_base_enable;
	int pref_theme;
	int pref_background;
	int pref_base;
	boolean pref_engine_reinit = false;
	int pref_vumeter_peakled;
	int pref_vumeter_panel;
	int pref_vumeter_arrow;
	int pref_vumeter_case;
	boolean pref_vumeter_peakled_enable;
	boolean pref_vumeter_nosound_enable;
	int pref_vumeter_scaling;
	int pref_vumeter_size;
	boolean pref_bv_enable;
	int pref_bv_size;
	int pref_bv_color;
	int pref_bv_opacity;
	int pref_bv_top_color;
	int pref_bv_top_speed;
	/**
	 * Holds the previous frame's needle angle when onVUDraw begins, and the change in angle after
	 * its first line.
	 */
	float M_draw_delta = 0.0f;
	final int N_capture = 512;
	final int N_capture_abs = 256;
	int[] M_capture;
	float[] M_capture_abs;
	float M_draw = 0.0f;
	/**
	 * Floor for the auto-gain divisor M_draw_max; the divisor rises above it on loud input and
	 * decays back toward it.
	 */
	float M_draw_max_max = 10.0f;
	final float M_draw_max_delta = 0.085f;
	final float M_draw_max_delta_abs = 0.005f;
	float M_draw_max, M_draw_max_2 = 10.0f;
	float[] M_draw_filter;
	float M_delay = 0.0f;
	/**
	 * The needle input is resampled once every N_delay frames; N_delayed counts the frames left
	 * before the next sample.
	 */
	final int N_delay = 3;
	int N_delayed = 0;
	long time_capture_elapsed = 0;
	/**
	 * Time of the last frame with non-zero input; once the gap from now exceeds nosound_daley
	 * (4500 ms), idle animation starts.
	 */
	long nosound_time_elapsed;
	final long nosound_daley = 4500;
	float M_dB;
	/**
	 * For each bar, the last four raw sums, with the newest at index 0.
	 */
	float[] M_bv_filter[];
	final int N_bv_max = 32;
	float[] M_bv_abs, M_bv_max, M_bv_capture_abs;
	float height_bv;
	float M_bv_max_max = 20.0f;
	float M_bv_max_delta = 2.5f;
	/**
	 * Height in pixels of the falling peak cap above each bar.
	 */
	float[] bv_top_y;
	int[] M_bv_pixels;
	/**
	 * Divides N_bv_max, so it sets the bar count: 1 gives 32 bars, 2 gives 16.
	 */
	int bv_decim = 1;

	@Override
	public Engine onCreateEngine()
	{
		return new VUMeterFreeEngine();
	}
	
	private class VUMeterFreeEngine extends Engine implements SharedPreferences.OnSharedPreferenceChangeListener
	{
		private boolean mVisible = false;
		private final Handler mHandler = new Handler();
		private final Runnable mUpdateDisplay = new Runnable()
		{
			@Override
			public void run()
			{
				draw();
			}
		};

		private SharedPreferences pref;
		
		public VUMeterFreeEngine()
		{
			super();
			
			// The engine registers as a listener here and unregisters in onDestroy, so a change
			// made while it lives reaches onSharedPreferenceChanged.
			pref = VUMeterFree.this.getSharedPreferences(VUMeterFree.PREFERENCES, 0);
		    pref.registerOnSharedPreferenceChangeListener(this);
			
	        Resources res = getResources();
	        
	        b_arrow = new Bitmap[4];
	        b_peakled = new Bitmap[2];
			p_arrow = new Paint();
			p_arrow.setAntiAlias(false);
			p_arrow.setFilterBitmap(true);
			
			p_bv = new Paint();
			p_bv_top = new Paint();
			
			// Height reserved at the top of the screen in landscape, rounded up to whole pixels;
			// at density 2.0 it is 50 px.
			offset_AB = (int)Math.ceil(25 * res.getDisplayMetrics().density);
			M_capture = new int[N_capture];
			M_capture_abs = new float[N_capture_abs];
			M_draw_max = M_draw_max_max;
			M_draw_filter = new float[10];
			
			M_bv_max = new float[N_bv_max];
			M_bv_abs = new float[N_bv_max];
			M_bv_filter = new float[N_bv_max][4];
			M_bv_capture_abs = new float[N_capture_abs/2];
			M_bv_pixels = new int[N_bv_max];
			// Full bar height in pixels; at 320 dpi this is 128.
			height_bv = 1.0f * res.getDisplayMetrics().densityDpi/2.5f;
			bv_top_y = new float[N_bv_max];
			
			// Capture is shared by all engines of the service
			if(mCapture != null)
				{
					mCapture.stop();
					mCapture.release();
					mCapture = null;
				}
		}
		
	    private void onEngineInit()
	    {
	    	// "zero" matches no key, so only the branches joined with init_all run. The theme
	    	// branch has no init_all, so onThemeSet is not applied here, only when the theme key
	    	// itself changes.
	    	onPreferencesInit(pref, "zero", false, true);
	    	
	    	Resources res = getResources();

	    	WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
	    	Display display = wm.getDefaultDisplay();
	    	width_canvas = display.getWidth();
	    	height_canvas = display.getHeight();
			height_canvas_noAB = height_canvas - offset_AB;
	    	
	    	// The layout side is the smaller usable dimension: the width in portrait, the height
	    	// minus offset_AB in landscape.
	    	if(width_canvas < height_canvas)
	    	{
	    		orient_portret = true;
	    		screen_side_min = width_canvas;
	    	}
	    	else
	    	{
	    		orient_portret = false;
	    		screen_side_min = height_canvas_noAB;
	    	}
	    	
	    	x_center = width_canvas/2f;
	    	// In landscape the centre sits in the middle of the area below offset_AB; for a height
	    	// of 720 and an offset of 50 that is 670/2 + 50 = 385.
	    	if(height_canvas>width_canvas) y_center = height_canvas/2f;
	    	else y_center = height_canvas_noAB/2+offset_AB;
	    	
	    	// Both branches give the same ratio, so a 1080 px side scales the source images by
	    	// about 1.227 and a 720 px side by about 0.818.
	    	float image_side_req = screen_side_min;
	    	if(image_side_req<IMAGE_MAX_SIDE)
	    	{
	    		factor_scale = image_side_req/IMAGE_MAX_SIDE;
	    	} else {
	    		factor_scale = image_side_req/IMAGE_MAX_SIDE;
	    	}
	    	
	    	// Any non-zero size choice shrinks the whole meter to 70 %.
	    	if(pref_vumeter_size != 0){
	    		factor_scale *= 0.7f;
	    	}
	    	        
	    	// Must run after factor_scale and the centre are set, since it scales and centres the
	    	// images with them, and before the positions below, which read the scaled bitmap
	    	// sizes.
	    	onBitmapLoad();
	    	
	    	// Top-left corner that puts the centre of the needle bitmap IMAGE_OFFSET_ARROW scaled
	    	// pixels below the screen centre; onVUDraw rotates about that bitmap centre.
	    	x_arrow = x_center-b_arrow[0].getWidth()/2f;
	    	y_arrow = y_center+(IMAGE_OFFSET_ARROW*factor_scale)-b_arrow[0].getHeight()/2f;
	    	
	    	// The LED position is only computed when the LED bitmaps were loaded, since b_peakled
	    	// is filled only under the same flag.
	    	if(pref_vumeter_peakled_enable)
	    	{
	    		x_peakled = x_center+(IMAGE_OFFSET_PEAKLED_X*factor_scale)-b_peakled[0].getWidth()/2f;
	    		y_peakled = y_center-(IMAGE_OFFSET_PEAKLED_Y*factor_scale)-b_peakled[0].getHeight()/2f;
	    	}

	    	x_case = x_center-b_case.getWidth()/2f;
	    	y_case = y_center-b_case.getHeight()/2f;
	    	
	    	// Values 0 to 4 pick a solid colour, 5 a three-stop horizontal gradient over the
	    	// display width, and any other value a seven-stop rainbow.
	    	if(pref_bv_color == 0){
				p_bv.setShader(null);
				p_bv.setColor(Color.WHITE);
			}
			else if(pref_bv_color == 1){
				p_bv.setShader(null);
				p_bv.setColor(Color.BLACK);
			}
			else if(pref_bv_color == 2){
				p_bv.setShader(null);
				p_bv.setColor(0xffff0000);
			}
			else if(pref_bv_color == 3){
				p_bv.setShader(null);
				p_bv.setColor(0xff1c4eaf);
			}
			else if(pref_bv_color == 4){
				p_bv.setShader(null);
				p_bv.setColor(0xff00ff00);
			}
			else if(pref_bv_color == 5){
				Shader shader = new LinearGradient(0, 0, width_canvas, 0, new int[] {0xff000099, 0xff990000, 0xff009900}, null, Shader.TileMode.CLAMP);
				p_bv.setShader(shader);
			}
			else {
				Shader shader = new LinearGradient(0, 0, width_canvas, 0, new int[] {0xffff0000, 0xffff8000, 0xffffff00, 0xff00ff00, 0xff61c3ff, 0xff0000ff, 0xff5a009d}, null, Shader.TileMode.CLAMP);
				p_bv.setShader(shader);
			}
	    	
	    	// Independent checks: a value outside 0 to 6 leaves p_bv_top with whatever shader and
	    	// colour it already had.
	    	if(pref_bv_top_color == 0){
	    		p_bv_top.setShader(null);
	    		p_bv_top.setColor(Color.WHITE);
	    	}
	    	if(pref_bv_top_color == 1){
	    		p_bv_top.setShader(null);
	    		p_bv_top.setColor(Color.BLACK);
	    	}
	    	if(pref_bv_top_color == 2){
	    		p_bv_top.setShader(null);
	    		p_bv_top.setColor(0xff990000);
	    	}
	    	if(pref_bv_top_color == 3){
				p_bv_top.setShader(null);
				p_bv_top.setColor(0xff1c4eaf);
			}
			if(pref_bv_top_color == 4){
	    		p_bv_top.setShader(null);
	    		p_bv_top.setColor(0xff009900);
	    	}
			if(pref_bv_top_color == 5){
				Shader shader = new LinearGradient(0, 0, width_canvas, 0, new int[] {0xff000099, 0xff990000, 0xff009900}, null, Shader.TileMode.CLAMP);
				p_bv_top.setShader(shader);
			}
			if(pref_bv_top_color == 6){
				Shader shader = new LinearGradient(0, 0, width_canvas, 0, new int[] {0xffff0000, 0xffff8000, 0xffffff00, 0xff00ff00, 0xff61c3ff, 0xff0000ff, 0xff5a009d}, null, Shader.TileMode.CLAMP);
				p_bv_top.setShader(shader);
			}
	    	
	    	// Comes after setColor, because setColor also replaces the alpha with the colour's own
	    	// (0xff here); the stored strings such as "50" or "150" are 0 to 255 alpha values.
	    	p_bv.setAlpha(pref_bv_opacity);
			
	    	if(pref_bv_size == 1){
				bv_decim = 2;
			} else {
				bv_decim = 1;
			}
				
	    	// Cleared last, so a frame that saw the flag runs one full rebuild before drawing.
	    	pref_engine_reinit = false;
	    }
		
		private void onCapture(){
			// Without a capture the buffer is zeroed, so the needle and bars fall to rest.
			if (mCapture != null)
			{
				M_capture = mCapture.getFormattedData(1,1);
			}else{
				Arrays.fill(M_capture, 0);
			}
			float M_draw_cache = 0.000f;
			// Needle level: takes the value pairs at indices 4i and 4i+1 for i from 0 to 127,
			// forms the magnitude of each pair and divides it by i*i+1. Low indices dominate: i=0
			// counts fully, i=3 at one tenth. The highest index read is 509.
			for(int i=0;i<N_capture_abs/2;i++)
			{
				M_capture_abs[i] = (float)Math.sqrt((M_capture[2*2*i]*M_capture[2*2*i]+M_capture[2*2*i+1]*M_capture[2*2*i+1]))/((i*i+1));
				M_draw_cache += M_capture_abs[i];
			}
			// Bar input: magnitudes of consecutive pairs 2i and 2i+1, unweighted, reading indices
			// 0 to 255.
			for(int i=0;i<N_capture_abs/2;i++){
				M_bv_capture_abs[i] = (float)Math.sqrt((M_capture[2*i]*M_capture[2*i]+M_capture[2*i+1]*M_capture[2*i+1]));
			}
			// Each bar sums four neighbouring magnitudes; 32 bars cover magnitudes 0 to 127, and
			// 16 bars cover 0 to 63.
			for(int i=0;i<N_bv_max/bv_decim;i++){
				M_bv_abs[i] = (M_bv_capture_abs[i*4+0]+M_bv_capture_abs[i*4+1]+M_bv_capture_abs[i*4+2]+M_bv_capture_abs[i*4+3]);
			}
			// After a stretch of silence, show random movement
			if(pref_vumeter_nosound_enable){
				// Only an exactly zero sum counts as silence; any sound restarts the timer. Since
				// nosound_time_elapsed starts at 0, silence on the first frames gives random
				// motion at once.
				if(M_draw_cache == 0.00){
					if((System.currentTimeMillis()-nosound_time_elapsed)>nosound_daley){
						Random rand = new Random();
						// Random needle level in [0, 115) before smoothing and scaling.
						M_draw_cache = rand.nextFloat() * 115;
						for(int i=0;i<N_bv_max/bv_decim;i++){
							// Each random bar value is the integer mean of two values from 0 to
							// 49.
							M_bv_abs[i] = (Math.abs(rand.nextInt()%50)+Math.abs(rand.nextInt()%50))/2;
						}
					}
				} else {
					nosound_time_elapsed = System.currentTimeMillis();
				}
			}
			// Sample and hold: M_delay takes a new value on one frame in three and keeps it for
			// the other two; N_delayed starts at 0, so the first frame samples.
			if(N_delayed <=0){
				M_delay = M_draw_cache;
				N_delayed = N_delay;
			}
			N_delayed--;
			M_draw_filter[0] = M_delay;
			// Ten-tap moving average at 0.1 per tap: the current value plus the nine before it. A
			// step from 0 to 100 gives 10, 20, … and reaches 100 on the tenth frame.
			M_draw_cache = M_draw_filter[0]*0.1f + M_draw_filter[1]*0.1f + M_draw_filter[2]*0.1f + M_draw_filter[3]*0.1f + M_draw_filter[4]*0.1f + M_draw_filter[5]*0.1f + M_draw_filter[6]*0.1f + M_draw_filter[7]*0.1f + M_draw_filter[8]*0.1f + M_draw_filter[9]*0.1f;
			// Shifted oldest-first so that no value is overwritten before it is copied.
			M_draw_filter[9] = M_draw_filter[8];
			M_draw_filter[8] = M_draw_filter[7];
			M_draw_filter[7] = M_draw_filter[6];
			M_draw_filter[6] = M_draw_filter[5];
			M_draw_filter[5] = M_draw_filter[4];
			M_draw_filter[4] = M_draw_filter[3];
			M_draw_filter[3] = M_draw_filter[2];
			M_draw_filter[2] = M_draw_filter[1];
			M_draw_filter[1] = M_draw_filter[0];

			// Auto gain: a louder level lifts the divisor just above it, so the ratio below stays
			// under 1.
			if(M_draw_cache>M_draw_max)
			{
				M_draw_max = M_draw_cache + 1.0f;
			}
			
			// The expression equals M_draw_max, which never decays much below 10, so the level
			// becomes a fraction in [0, 1).
			M_draw_cache = M_draw_cache / (0.0f * M_draw_max + M_draw_max);
			
			// Maps the fraction onto the 0 to 80 degree needle sweep.
			M_draw = M_draw_cache * IMAGE_ANGLE_ARROW;
			
			// Scaling mode 1 lets the gain recover slowly, 0.005 per frame, while the others use
			// 0.085; falling from 50 to 10 takes about 8000 frames against about 470.
			if(pref_vumeter_scaling == 1){
				if(M_draw_max>M_draw_max_max){
					M_draw_max -= M_draw_max_delta_abs;
				}
			}else{
				if(M_draw_max>M_draw_max_max)
				{
					M_draw_max -= M_draw_max_delta;
				}
			}
			
			for(int i=0;i<N_bv_max/bv_decim;i++){
				// Weights 0.3, 0.3, 0.2 and 0.2 sum to 1 and act on earlier frames only. The
				// current M_bv_abs enters the filter after the sum, so bars lag by one frame.
				float M_bv_abs_cache = M_bv_filter[i][0]*0.3f + M_bv_filter[i][1]*0.3f + M_bv_filter[i][2]*0.2f + M_bv_filter[i][3]*0.2f;
				M_bv_filter[i][3] = M_bv_filter[i][2];
				M_bv_filter[i][2] = M_bv_filter[i][1];
				M_bv_filter[i][1] = M_bv_filter[i][0];
				M_bv_filter[i][0] = M_bv_abs[i];
				M_bv_abs[i] = M_bv_abs_cache;
				// Per-bar peak tracking: the peak is raised to at least the current value, so the
				// height below never exceeds height_bv.
				if(M_bv_max[i]<M_bv_abs[i]){
					M_bv_max[i] = M_bv_abs[i];
				}
				// For a value of 30 against a peak of 60 with height_bv 128, the bar is 64 px. On
				// the first frame the peak is 0; a zero value then gives 0/0, which the int cast
				// turns into 0.
				M_bv_pixels[i] = (int)((M_bv_abs[i]/M_bv_max[i])*height_bv);
				// The peak decays by 2.5/sqrt(1+i) per frame, so higher bars recover more slowly
				// (bar 3 loses 1.25). Once at or below 20 it is held at 20, which stops quiet
				// noise from filling the bars.
				if(M_bv_max[i]>M_bv_max_max)
				{
					M_bv_max[i] -= M_bv_max_delta/(float)Math.sqrt(1+i);
				}
				else
				{
					M_bv_max[i] = M_bv_max_max;
				}
			}
		}
		
		private void onClean()
		{
			// The background is recycled before onBitmapLoad decodes a new one, so two full-screen
			// bitmaps are not held at once.
			if(b_back!=null)
			{
    			b_back.recycle();
    			b_back = null;
			}
			if(c_back!=null)
			{
				c_back = null;
			}
    		System.gc();
		}
		
		@Override
		public void onVisibilityChanged(boolean visible)
		{
			mVisible = visible;
			if(visible)
			{
				// The capture is created on first show and reused after; hiding only stops it, and
				// onDestroy releases it.
				if(mCapture == null)
				{
					mCapture = new Capture(N_capture);
				}
				mCapture.start();
				// Starts the frame loop; draw keeps reposting itself while mVisible is true.
				draw();
			}
			else
			{
				// Cancels the pending frame, so no drawing or capture reading happens while
				// hidden.
				mHandler.removeCallbacks(mUpdateDisplay);
				if (mCapture != null)
				{
					mCapture.stop();
				}
			}
		}
		
		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height)
		{
			super.onSurfaceChanged(holder,format,width,height);
			// Lock region for draw; the drawing geometry itself is rebuilt from the display by
			// onEngineInit.
			mScreenRect = new Rect(0,0,width,height);
			onEngineInit();
			draw();
		}
		
		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder)
		{
			super.onSurfaceDestroyed(holder);
			mVisible = false;
			mHandler.removeCallbacks(mUpdateDisplay);
		}
		
		@Override
		public void onDestroy()
		{
			super.onDestroy();
			mVisible = false;
			mHandler.removeCallbacks(mUpdateDisplay);
			// Pairs with the registration in the constructor.
			pref.unregisterOnSharedPreferenceChangeListener(this);
			if(mCapture != null)
			{
				mCapture.stop();
				mCapture.release();
				mCapture = null;
			}
		}
		
		@SuppressLint("WrongCall")
		private void draw()
		{
			SurfaceHolder holder = getSurfaceHolder();
			Canvas canvas = null;
			try
			{
				// Returns null when the surface is not ready; that frame is then skipped, but the
				// loop below still reschedules.
				canvas = holder.lockCanvas(mScreenRect);
				if(canvas !=null)
				{
					onDraw(canvas);
				}
			}
			finally
			{
		        // Only a canvas that was locked is posted; an IllegalArgumentException from
		        // posting is swallowed, so the loop goes on.
		        if(canvas != null)
		        {
		        	try
		        	{
		        		holder.unlockCanvasAndPost(canvas);
		        	}
		        	catch(IllegalArgumentException iae)
		        	{
		        		
		        	}
		        }
			}
			// Removing before posting keeps at most one pending frame, even though draw is also
			// called from onVisibilityChanged and onSurfaceChanged.
			mHandler.removeCallbacks(mUpdateDisplay);
			if(mVisible)
			{
				mHandler.postDelayed(mUpdateDisplay,10);
			}
		}
		
		private void onVUDraw(Canvas canvas){
			Matrix mRot = new Matrix();
			// M_draw_delta still holds last frame's angle here, so this is the frame-to-frame
			// movement in degrees.
			M_draw_delta = Math.abs(M_draw - M_draw_delta);
			
			// Shifts 0 to 80 degrees to -40 to +40 about the bitmap centre, then moves the bitmap
			// to its screen position.
			mRot.setRotate(M_draw-IMAGE_ANGLE_ARROW/2, b_arrow[0].getWidth()/2f,b_arrow[0].getHeight()/2f);
			mRot.postTranslate(x_arrow, y_arrow);
			// Faster movement uses a more blurred arrow image
			if(M_draw_delta>5){
				canvas.drawBitmap(b_arrow[3],mRot,p_arrow);
			}else {
				if(M_draw_delta>3){
					canvas.drawBitmap(b_arrow[2],mRot,p_arrow);
				}else{
					if(M_draw_delta>2){
						canvas.drawBitmap(b_arrow[1],mRot,p_arrow);
					}else{
						canvas.drawBitmap(b_arrow[0],mRot,p_arrow);
					}
				}
			}
			if(pref_vumeter_peakled_enable){
				// The second LED image shows once the needle reaches 70 degrees, 87.5 % of the
				// sweep.
				if(M_draw>=(0.875f*(IMAGE_ANGLE_ARROW)))
				{
					canvas.drawBitmap(b_peakled[1], x_peakled, y_peakled, null);
				}
				else
				{
					canvas.drawBitmap(b_peakled[0], x_peakled, y_peakled, null);
				}
			}
			// Stored for the next frame's movement check.
			M_draw_delta = M_draw;
			
			// The case goes last so it covers the needle.
			canvas.drawBitmap(b_case, x_case, y_case, null);
		}
		
		private void onBVDraw(Canvas canvas){
			for(int i=0;i<N_bv_max/bv_decim;i++){
				// Bars are stacks of 4 px segments on a 6 px pitch; 128 px of height gives 21
				// segments.
				int lines_count = (int)(M_bv_pixels[i]/6f);
				for(int j=0;j<lines_count;j++){
					// Integer arithmetic: with 1080 px and 32 bars each slot is 33 px wide, drawn
					// 1 px narrower to leave a gap.
					canvas.drawRect(width_canvas*i/(N_bv_max/bv_decim), height_canvas-4-j*6,
							width_canvas*i/(N_bv_max/bv_decim)+width_canvas/(N_bv_max/bv_decim)-1,
							height_canvas-j*6, p_bv);
				}
				// The cap jumps up to a taller bar at once and then falls on its own.
				if(bv_top_y[i]<M_bv_pixels[i]){
					bv_top_y[i] = M_bv_pixels[i];
				}
				// The cap is 5 px tall and sits above bv_top_y.
				canvas.drawRect(width_canvas*i/(N_bv_max/bv_decim), height_canvas-bv_top_y[i]-5,
						width_canvas*i/(N_bv_max/bv_decim)+width_canvas/(N_bv_max/bv_decim)-1,
						height_canvas-bv_top_y[i], p_bv_top);
				// Fall speed per frame: 3.5, 2.7, 1.7 px for settings 0 to 2, and 1.0 px for any
				// other value; it stops once it drops below zero.
				if(pref_bv_top_speed == 0){
					if(bv_top_y[i]>=0){
						bv_top_y[i]-=3.5f;
					}
				} else if(pref_bv_top_speed == 1){
					if(bv_top_y[i]>=0){
						bv_top_y[i]-=2.7f;
					}
				}else if(pref_bv_top_speed == 2){
					if(bv_top_y[i]>=0){
						bv_top_y[i]-=1.7f;
					}
				}else{
					if(bv_top_y[i]>=0){
						bv_top_y[i]-=1.0f;
					}
				}
			}
		}
		
		private void onDraw(Canvas canvas)
		{
			// A preference change flagged by the listener is applied here, before anything is
			// drawn.
			if(pref_engine_reinit)
			{
				onEngineInit();
			}
			
			// Base and panel are already painted into b_back, so one bitmap draw clears the last
			// frame.
			canvas.drawBitmap(b_back, new Matrix(), null);
			
			// Capture runs before both meters, which read the values it computes on this frame.
			onCapture();

			onVUDraw(canvas);
			
			if(pref_bv_enable){
				onBVDraw(canvas);
			}
		}
		
		private void onPreferencesInit(SharedPreferences sharedPreferences, String key, boolean reinit, boolean init_all)
		{
			if(key.equals(PREF_THEME))
			{
		        // Values are stored as strings and parsed, so a stored value that is not an
		        // integer makes parseInt throw NumberFormatException.
		        pref_theme = Integer.parseInt(sharedPreferences.getString(PREF_THEME, "0"));
		        // Writes the theme's values into the preferences; each commit notifies the
		        // listener, which then reloads the changed keys through this method.
		        onThemeSet(pref_theme);
				// Set only for calls from the listener; onEngineInit passes false so that it does
				// not loop into itself.
				if(reinit){pref_engine_reinit = true;}
			}
			// The non-short-circuit OR evaluates both sides; the branch runs when this key changed
			// or on a full reload.
			if(key.equals(PREF_BACKGROUND)|init_all)
			{
		        pref_background = Integer.parseInt(sharedPreferences.getString(PREF_BACKGROUND, "0"));
				if(reinit){pref_engine_reinit = true;}
			}
			if(key.equals(PREF_BASE)|init_all)
			{
				pref_base = Integer.parseInt(sharedPreferences.getString(PREF_BASE, "2"));
				if(reinit){pref_engine_reinit = true;}
			}
			if(key.equals(PREF_VUMETER_PANEL)|init_all)
			{
		        pref_vumeter_panel = Integer.parseInt(sharedPreferences.getString(PREF_VUMETER_PANEL, "1"));          
				if(reinit){pref_engine_reinit = true;}
			}
			if(key.equals(PREF_VUMETER_ARROW)|init_all)
			{
		        pref_vumeter_arrow = Integer.parseInt(sharedPreferences.getString(PREF_VUMETER_ARROW, "1"));
				if(reinit){pref_engine_reinit = true;}
			}
			if(key.equals(PREF_VUMETER_CASE)|init_all)
			{
		        pref_vumeter_case = Integer.parseInt(sharedPreferences.getString(PREF_VUMETER_CASE, "0"));
				if(reinit){pref_engine_reinit = true;}
				// Case values 4, 5, 8, 9 and 12 set pref_form_square; every other value clears it.
				if(pref_vumeter_case == 4){
					pref_form_square = true;
				} else if(pref_vumeter_case == 5) {
					pref_form_square =  true;
				} else if(pref_vumeter_case == 8) {
					pref_form_square =  true;
				} else if(pref_vumeter_case == 9) {
					pref_form_square =  true;
				} else if(pref_vumeter_case == 12) {
					pref_form_square =  true;
				} else {
					pref_form_square = false;
				}
			}
			if(key.equals(PREF_VUMETER_PEAKLED)|init_all)
			{
		        pref_vumeter_peakled = Integer.parseInt(sharedPreferences.getString(PREF_VUMETER_PEAKLED, "0"));
				if(reinit){pref_engine_reinit = true;}
			}
			if(key.equals(PREF_VUMETER_SIZE)|init_all)
			{
		        pref_vumeter_size = Integer.parseInt(sharedPreferences.getString(PREF_VUMETER_SIZE, "0"));
				if(reinit){pref_engine_reinit = true;}
			}
		    if(key.equals(PREF_VUMETER_PEAKLED_ENABLE)|init_all)
		    {
			    pref_vumeter_peakled_enable = sharedPreferences.getBoolean(PREF_VUMETER_PEAKLED_ENABLE, true);
			    if(reinit){pref_engine_reinit = true;}
		    }
		    if(key.equals(PREF_VUMETER_NOSOUND_ENABLE)|init_all)
		    {
		    	pref_vumeter_nosound_enable = sharedPreferences.getBoolean(PREF_VUMETER_NOSOUND_ENABLE, false);
		    	if(reinit){pref_engine_reinit = true;}
			}
		    if(key.equals(PREF_VUMETER_SCALING)|init_all)
		    {
		    	pref_vumeter_scaling = Integer.parseInt(sharedPreferences.getString(PREF_VUMETER_SCALING, "0"));
		    	if(reinit){pref_engine_reinit = true;}
			}
		    
		    if(key.equals(PREF_BV_ENABLE)|init_all)
		    {
			    pref_bv_enable = sharedPreferences.getBoolean(PREF_BV_ENABLE, false);
			    if(reinit){pref_engine_reinit = true;}
		    }
		    if(key.equals(PREF_BV_SIZE)|init_all)
		    {
			    pref_bv_size = Integer.parseInt(sharedPreferences.getString(PREF_BV_SIZE, "0"));
			    if(reinit){pref_engine_reinit = true;}
		    }
		    if(key.equals(PREF_BV_COLOR)|init_all)
		    {
			    pref_bv_color = Integer.parseInt(sharedPreferences.getString(PREF_BV_COLOR, "0"));
			    if(reinit){pref_engine_reinit = true;}
		    }
		    if(key.equals(PREF_BV_OPACITY)|init_all)
		    {
				pref_bv_opacity = Integer.parseInt(sharedPreferences.getString(PREF_BV_OPACITY, "50"));
				if(reinit){pref_engine_reinit = true;}
		    }
		    if(key.equals(PREF_BV_TOP_COLOR)|init_all)
		    {
				pref_bv_top_color = Integer.parseInt(sharedPreferences.getString(PREF_BV_TOP_COLOR, "1"));
				if(reinit){pref_engine_reinit = true;}
		    }
		    if(key.equals(PREF_BV_TOP_SPEED)|init_all)
		    {
				pref_bv_top_speed = Integer.parseInt(sharedPreferences.getString(PREF_BV_TOP_SPEED, "0"));
				if(reinit){pref_engine_reinit = true;}
		    }
		}
		
		private void onThemeSet(int mTheme)
		{
			// Themes 0, 1 and 2 have their own presets, and any other value takes the last one;
			// keys not listed here keep their values.
			SharedPreferences sharedPreferences = VUMeterFree.this.getSharedPreferences(PREFERENCES, 0);
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if(mTheme == 0)
			{
				editor.putString(PREF_BACKGROUND, "0");
				editor.putString(PREF_BASE, "2");
				editor.putString(PREF_VUMETER_PANEL, "1");
				editor.putString(PREF_VUMETER_ARROW, "1");
				editor.putString(PREF_VUMETER_CASE, "0");
				editor.putString(PREF_VUMETER_PEAKLED, "0");
				editor.putString(PREF_BV_COLOR, "0");
				editor.putString(PREF_BV_OPACITY, "50");
				editor.putString(PREF_BV_TOP_COLOR, "1");
			}else if(mTheme == 1)
			{
				editor.putString(PREF_BACKGROUND, "1");
				editor.putString(PREF_BASE, "2");
				editor.putString(PREF_VUMETER_PANEL, "1");
				editor.putString(PREF_VUMETER_ARROW, "1");
				editor.putString(PREF_VUMETER_CASE, "1");
				editor.putString(PREF_VUMETER_PEAKLED, "0");
				editor.putString(PREF_BV_COLOR, "0");
				editor.putString(PREF_BV_OPACITY, "150");
				editor.putString(PREF_BV_TOP_COLOR, "2");
			}else if(mTheme == 2)
			{
				editor.putString(PREF_BACKGROUND, "0");
				editor.putString(PREF_BASE, "1");
				editor.putString(PREF_VUMETER_PANEL, "0");
				editor.putString(PREF_VUMETER_ARROW, "1");
				editor.putString(PREF_VUMETER_CASE, "1");
				editor.putString(PREF_VUMETER_PEAKLED, "0");
				editor.putString(PREF_BV_COLOR, "0");
				editor.putString(PREF_BV_OPACITY, "50");
				editor.putString(PREF_BV_TOP_COLOR, "1");
			}else
			{
				editor.putString(PREF_BACKGROUND, "1");
				editor.putString(PREF_BASE, "0");
				editor.putString(PREF_VUMETER_PANEL, "1");
				editor.putString(PREF_VUMETER_ARROW, "1");
				editor.putString(PREF_VUMETER_CASE, "0");
				editor.putString(PREF_VUMETER_PEAKLED, "0");
				editor.putString(PREF_BV_COLOR, "0");
				editor.putString(PREF_BV_OPACITY, "150");
				editor.putString(PREF_BV_TOP_COLOR, "2");
			}
			// Synchronous commit, so the values are stored before the method returns.
			editor.commit();
		}
		
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
		{
			onPreferencesInit(sharedPreferences, key, true, false);
		}
		
		private void onBitmapLoad()
		{
			Resources res = getResources();
			onClean();
    		if(pref_background == 0)
    		{
        		// The copy yields a mutable ARGB_8888 bitmap, which is then stretched to the
        		// display size; the base and panel below are painted onto it once, through c_back.
        		b_back = BitmapFactory.decodeResource(res, R.drawable.b_1).copy(Bitmap.Config.ARGB_8888, true);
    		}
    		else
    		{
    			b_back = BitmapFactory.decodeResource(res, R.drawable.b_2).copy(Bitmap.Config.ARGB_8888, true);
    		}
			b_back = Bitmap.createScaledBitmap(b_back,width_canvas,height_canvas,true);
	    	c_back = new Canvas(b_back);
	    	// Base choice: 0 and 1 pick their own image and any other value the third.
	    	if(pref_base == 0)
	    	{
	    		b_cache = BitmapFactory.decodeResource(res,R.drawable.bs_1);
	    	}else if(pref_base==1)
	    		{
	    			b_cache = BitmapFactory.decodeResource(res,R.drawable.bs_2);
	    		}else
	    		{
	    			b_cache = BitmapFactory.decodeResource(res,R.drawable.bs_13);
	    		}
	    	// Scaled sizes truncate to whole pixels: a 100 px side at 0.818 becomes 81.
	    	if(factor_scale != 1f)
	    	{
	    		b_cache = Bitmap.createScaledBitmap(b_cache, (int)(b_cache.getWidth()*factor_scale), (int)(b_cache.getHeight()*factor_scale), true);
	    	}
	    	// Drawn centred on (x_center, y_center) and then recycled, since its pixels now live
	    	// in b_back.
	    	c_back.drawBitmap(b_cache, x_center-b_cache.getWidth()/2f, y_center-b_cache.getHeight()/2f, null);
	    	if(b_cache != null)
	    	{
	    		b_cache.recycle();
	    		b_cache = null;
	    	}
	    	
    		if(pref_vumeter_panel == 0)
    		{
    			b_cache=BitmapFactory.decodeResource(res, R.drawable.p_1);
    		}
    		else
    		{
    			b_cache=BitmapFactory.decodeResource(res, R.drawable.p_12);
    		}
    		
    		if(factor_scale != 1f)
    		{
    			b_cache = Bitmap.createScaledBitmap(b_cache, (int)(b_cache.getWidth()*factor_scale), (int)(b_cache.getHeight()*factor_scale), true);
    		}
    		c_back.drawBitmap(b_cache, x_center-b_cache.getWidth()/2f, y_center-b_cache.getHeight()/2f, null);
    		if(b_cache != null)
    		{
    			b_cache.recycle();
    			b_cache = null;
    		}
    		// Unlike the base and panel, the case is kept as a separate bitmap, because onVUDraw
    		// must draw it over the needle on every frame.
    		if(pref_vumeter_case == 0)
    		{
    			b_case = BitmapFactory.decodeResource(res, R.drawable.c_1);
    		}
    		else
    		{
    			b_case = BitmapFactory.decodeResource(res, R.drawable.c_2);
    		}
    		
    		if(factor_scale != 1f)
    		{
    			b_case = Bitmap.createScaledBitmap(b_case, (int)(b_case.getWidth()*factor_scale), (int)(b_case.getHeight()*factor_scale), true);
    		}

    		// The LED images are loaded only when enabled; onVUDraw reads them only under the same
    		// flag.
    		if(pref_vumeter_peakled_enable)
    		{
    			if(pref_vumeter_peakled == 0)
    			{
    				b_peakled[0] = BitmapFactory.decodeResource(res, R.drawable.pl_1_f);
    				b_peakled[1] = BitmapFactory.decodeResource(res, R.drawable.pl_1_n);
    			}
    			else
    			{
    				b_peakled[0] = BitmapFactory.decodeResource(res, R.drawable.pl_2_f);
    				b_peakled[1] = BitmapFactory.decodeResource(res, R.drawable.pl_2_n);
    			}
    			
    			if(factor_scale != 1f)
    			{
    				b_peakled[0] = Bitmap.createScaledBitmap(b_peakled[0], (int)(b_peakled[0].getWidth()*factor_scale), (int)(b_peakled[0].getHeight()*factor_scale), true);
    				b_peakled[1] = Bitmap.createScaledBitmap(b_peakled[1], (int)(b_peakled[1].getWidth()*factor_scale), (int)(b_peakled[1].getHeight()*factor_scale), true);
    			}
    		}
    		
    		// Four needle images per style, indexed by movement speed in onVUDraw; image 0 also
    		// sets the needle position in onEngineInit.
    		if(pref_vumeter_arrow == 0)
    		{
    			b_arrow[0] = BitmapFactory.decodeResource(res, R.drawable.a_1_0);
        		b_arrow[1] = BitmapFactory.decodeResource(res, R.drawable.a_1_1);
        		b_arrow[2] = BitmapFactory.decodeResource(res, R.drawable.a_1_2);
       			b_arrow[3] = BitmapFactory.decodeResource(res, R.drawable.a_1_3);
    		}
    		else
    		{
    			b_arrow[0] = BitmapFactory.decodeResource(res, R.drawable.a_2_0);
        		b_arrow[1] = BitmapFactory.decodeResource(res, R.drawable.a_2_1);
        		b_arrow[2] = BitmapFactory.decodeResource(res, R.drawable.a_2_2);
       			b_arrow[3] = BitmapFactory.decodeResource(res, R.drawable.a_2_3);
    		}
    		
    		if(factor_scale != 1f)
    		{
    			for(int i=0;i<4;i++)
    			{
    				b_arrow[i] = Bitmap.createScaledBitmap(b_arrow[i], (int)(b_arrow[i].getWidth()*factor_scale), (int)(b_arrow[i].getHeight()*factor_scale), true);
    			}
    		}
		}
	}
}
