/*
 * Animates a live wallpaper: a background bitmap with drifting heart bitmaps and a few small dots
 * drawn over it, repainted on a background thread. The service creates a HeartsEngine for each
 * engine request, and each engine reads its options from the "settings" preferences. It then
 * rebuilds the background, hearts and dots on a worker thread while holding the surface holder's
 * lock. Becoming visible starts a RenderThread, which locks the canvas about fps times a second
 * and calls drawFrame under that same lock; drawFrame moves each heart and dot one step and paints
 * it. Launcher scrolling moves srcRect, the part of the background copied to the screen, and a
 * settings change stops rendering until the wallpaper next becomes visible.
 */
package com.lanravo.livewallpaper.hearts;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.net.Uri;
import android.os.Bundle;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import app.wallpaper.hearts.Dot;
import app.wallpaper.hearts.Heart;
import app.wallpaper.hearts.Metrics;
import app.wallpaper.hearts.Theme;

/**
 * The service only creates engines; its own onCreate and onDestroy just call the base class.
 */
public class Hearts extends WallpaperService {

	@Override
	public void onCreate() {
		super.onCreate();
		
	}
	
	@Override
	public Engine onCreateEngine() {
		// Each engine gets its own bitmaps, preference listener and render thread, so a preview
		// and the installed wallpaper do not share state.
		return new HeartsEngine();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Holds all animation state, which is touched by three threads: the main thread runs the
	 * callbacks, a worker thread runs the rebuild, and RenderThread draws. The rebuild and each
	 * frame synchronize on getSurfaceHolder() so they do not run at the same time.
	 */
	public class HeartsEngine extends Engine implements SensorEventListener, 
		SharedPreferences.OnSharedPreferenceChangeListener{
		
		/**
		 * Null until createHearts runs and again after recycleHearts; drawFrame skips the hearts
		 * while it is null.
		 */
		public Heart[] hearts;	
		public SharedPreferences prefs;
		public Dot[] dots;
		
		public boolean rotationEnabled = false;
		public boolean smoothScaling = false;
		
		public boolean collisionEnabled = true;
		public boolean beatEnabled = false;

		public float sizeScale = 1.0f;
		public float speedScale = 1.0f;
		
		public boolean customImages = false;
		public boolean scaleImages = true;
		
		public int imageCount = 1;
		public String imageUri = null;
		public String imageUri2 = null;
		
		public float lastWidthRatio = -1;
		public float lastHeightRatio = -1;
		
		/**
		 * A window into the background in bitmap pixels, set by updateOffset; dstRect is the whole
		 * screen, and drawFrame stretches the window onto it.
		 */
		public Rect srcRect = new Rect(0, 0, 0, 0);
		public Rect dstRect = new Rect(0, 0, 0, 0);
		
		/**
		 * The bitmap drawFrame actually paints. It is the theme image scaled to a
		 * Metrics.screenSize square, or the custom image scaled from decodedBackground.
		 */
		public Bitmap background = null;
		
		public int screenWidth = 0;
		public int screenHeight = 0;
		
		public RenderThread renderThread;

		public PointF offset = new PointF(0, 0);
		public Boolean visible = false;
		
		public Bitmap customBitmap1 = null;
		public Bitmap customBitmap2 = null;
		
		public float	scale = 0.01f;
		
		public int	heartCount = 12;
		
		public Paint heartPaint = new Paint();
		public Paint backgroundPaint = new Paint();

		public Rect heartRect = new Rect();

		/**
		 * The full decoded custom image, kept so onSurfaceChanged can rescale it without reading
		 * the file again.
		 */
		public Bitmap decodedBackground = null;
		
		public boolean customBackground = false;
		/**
		 * 1 scales with fitInside, 2 with fitOutside and 3 stretches to the screen; any other
		 * value leaves background unchanged.
		 */
		public int backgroundScaleMode = 1;
		public boolean backgroundSlide = false;
		public String backgroundUri = null;
		
		/**
		 * Read only when a new RenderThread is built, as frameDelay = 1000 / fps; 30 gives 33 ms.
		 * A value of 0 makes that integer division throw.
		 */
		public int fps = 60;
		
		/**
		 * Screen size is measured before the settings are applied, because the rebuild sizes the
		 * background from it.
		 */
		public HeartsEngine(){
			
			updateScreenSize();
			
			prefs = getSharedPreferences("settings", Context.MODE_PRIVATE);
			
			String strPkg = "";
			// Joined in order, these parts give the package name compared below.
			String[] strParts = new String[] {"com.", "lanravo.", "livewallpaper.", "hearts"};

			for(String c : strParts){
				strPkg += c;
			}
			
			// Settings changes are only listened to under the original package name
			if(getPackageName().equals(strPkg))
				prefs.registerOnSharedPreferenceChangeListener(this);

            // The handler ignores the key, so this call reads every setting and starts the first
            // build of bitmaps.
            onSharedPreferenceChanged(prefs, "");
						
		}
		
		/**
		 * Called once per frame by drawDots, so velocity is in pixels per frame.
		 */
		public final void updateDot(Dot dot){
			dot.position.x += dot.velocity.x;
			dot.position.y += dot.velocity.y;
			wrapDot(dot);
		}
		
		/**
		 * xOffset runs from 0 at the leftmost home page to 1 at the rightmost. Example:
		 * Metrics.screenSize 1920, screenWidth 1080 and xOffset 0.5 give 420. The preview is
		 * centred instead.
		 */
		public final void updateOffset(float xOffset){

			int xPixelOffset = (int)((Metrics.screenSize - screenWidth)
					* xOffset);
			
			if (isPreview())
				xPixelOffset = (Metrics.screenSize - screenWidth) / 2;
			
			// A sliding custom background scrolls over its own width rather than the theme square.
			// If background is null the call throws, the exception is printed, and the theme-based
			// offset from above is kept.
			if(customBackground && backgroundSlide){
				
				final SurfaceHolder currentHolder = getSurfaceHolder();

				synchronized (currentHolder) {
					try {
						
						xPixelOffset = (int)((background.getWidth() - screenWidth) * xOffset);
						
						if(isPreview())
							xPixelOffset = (background.getWidth() - screenWidth) / 2;
						
					}catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			
			// Only the left edge moves; the window is always screenWidth by screenHeight from the
			// top.
			srcRect.left = xPixelOffset;
			srcRect.top = 0;
			srcRect.right = screenWidth + xPixelOffset;
			srcRect.bottom = screenHeight;
		}
		
		/**
		 * Each heart is moved, and then drawn, in the same pass, so the animation speed is tied to
		 * the frame rate.
		 */
		public final void drawHearts(Canvas canvas){
			
			for(Heart heart : hearts){
				updateHeart(heart);
				drawHeart(canvas, heart);
			}
		}
		
		public final void drawHeart(Canvas canvas, Heart heart){
			
			// save and restore keep one heart's rotation from carrying into the next.
			canvas.save();
			
			if(rotationEnabled){
				
				// Angle of the line from the point (-screenWidth, screenHeight/2) to the heart.
				// Example: on a 1080x1920 screen, a heart at (0, 0) gives atan2(-960, 1080), about
				// -41.6 degrees.
				float rotation = (float) Math.toDegrees( Math.atan2(
						(heart.position.y - (screenHeight / 2)), 
						heart.position.x + screenWidth ));
				
				canvas.rotate(rotation, heart.position.x, heart.position.y);
			}
			
			if(beatEnabled){
				
				// In beat mode, scale moves between -beatDepth and 0 by beatSpeed each frame.
				// Example: beatDepth 6 and beatSpeed 0.4 take about 15 frames each way. The drawn
				// square shrinks by up to 2 * beatDepth pixels.
				if(heart.scale <= -heart.beatDepth){
					heart.growing = true;
					
				}else if(heart.scale >= 0.0f){
					heart.growing = false;
				}
				
				// Here position is the square's centre, while the non-beat branch below uses it
				// as the top-left corner.
				float modScale = (heart.height / 2) + heart.scale;

				// Example: height 80 and scale -6 give modScale 34, so a 68-pixel square is drawn
				// around the position.
				heartRect.left = (int) (heart.position.x - modScale);
				heartRect.top = (int) (heart.position.y - modScale);
				heartRect.right = (int) (heart.position.x + modScale);
				heartRect.bottom = (int) (heart.position.y + modScale);
					
				// A null source rectangle draws the whole bitmap scaled into heartRect.
				canvas.drawBitmap(heart.bitmap, null, heartRect, heartPaint);
				
				// The step comes after drawing, so scale can pass 0 or -beatDepth by up to one
				// beatSpeed before the checks above turn it around.
				if(heart.growing)
					heart.scale += heart.beatSpeed;
				else
					heart.scale -= heart.beatSpeed;					
			}else
				canvas.drawBitmap(heart.bitmap, heart.position.x, heart.position.y, heartPaint);
			
			canvas.restore();
		}
		
		/**
		 * The order is move, then push apart, then wrap, so a heart pushed off an edge respawns in
		 * the same frame.
		 */
		public final void updateHeart(Heart heart){
			
			heart.position.x += heart.velocity.x;
			heart.position.y += heart.velocity.y;
			
			if(collisionEnabled){
				applyCollisions(heart);
			}
			wrapHeart(heart);
			
		}
		
		/**
		 * Only the left, right and top edges wrap, because every vertical velocity set by
		 * randomizeDots and by this method is negative, so dots only rise. Example: with
		 * screenHeight 1920, a dot at y -101 moves to 2020.
		 */
		public final void wrapDot(Dot dot){
			 
			int outerEdge = 100;
			
			if(dot.position.x - outerEdge > screenWidth){
				// The dot respawns left of the screen by the margin plus its width.
				dot.position.x = -outerEdge - dot.width;
				// The new speed is 1 to 3 pixels per frame, pointing back across the screen.
				dot.velocity.x = (float) (Math.random() * 2 + 1);
			}
			else if(dot.position.x + dot.width + outerEdge < 0){
				dot.position.x = screenWidth + outerEdge;
				dot.velocity.x = (float) -(Math.random() * 2 + 1);
			}
			if(dot.position.y + outerEdge < 0){
				dot.position.y = screenHeight + outerEdge;
				dot.velocity.y = (float) -(Math.random() * 2 + 1);
			}
		}

		/**
		 * Same rule as wrapDot, using height as the heart's width and multiplying the new speeds
		 * by speedScale.
		 */
		public final void wrapHeart(Heart heart){
			 
			int outerEdge = 100;
			
			if(heart.position.x - outerEdge > screenWidth){
				heart.position.x = -outerEdge - heart.height;
				heart.velocity.x = (float) (Math.random() * 2 + 1) * speedScale;
			}
			else if(heart.position.x + heart.height + outerEdge < 0){
				heart.position.x = screenWidth + outerEdge;
				heart.velocity.x = (float) -(Math.random() * 2 + 1) * speedScale;
			}
			if(heart.position.y + outerEdge < 0){
				heart.position.y = screenHeight + outerEdge;
				heart.velocity.y = (float) -(Math.random() * 2 + 1) * speedScale;
			}
		}
		
		// Pushes nearby hearts apart horizontally
		public final void applyCollisions(Heart heart){
			
			float dx, dy;
			double angle, distance, overlap;
			
			// Repulsion is the position gap times this factor, added to the x velocity each frame.
			final float gravityScale = 0.00060f;
			
			for(Heart other : hearts) {
				if(heart != other){
					
					dx = other.position.x - heart.position.x;
					dy = other.position.y - heart.position.y;
					distance = Math.sqrt(dx * dx + dy * dy);
					
					// The distance is between heart positions, and the limit is 60 plus this
					// heart's height; a height of 80 gives 140 pixels.
					if(distance < (60 + heart.height)){
						
						angle = Math.atan2(dy, dx);
						overlap = (60 + heart.height);
						
						// Example: other is 100 pixels to the right on the same row, so the angle
						// is 0 and overlap is 140. That gives (140 - 100) * 0.0006 = 0.024 at
						// speedScale 1, moving this heart left and the other right. Each heart
						// runs this loop in its own turn, so a close pair is pushed twice per
						// frame.
						double repulsion = (heart.position.x + Math.cos(angle) * overlap - other.position.x) * gravityScale * speedScale;
						
						heart.velocity.x -= repulsion;
						other.velocity.x += repulsion;
						
					}
				}
			}
		}
		
		/**
		 * The real display size includes the system bars. Metrics gets the longer side, so a
		 * square background of that size covers both orientations. Example: 1080x1920 gives 1920.
		 */
		@SuppressLint("NewApi")
		public final void updateScreenSize() {
			
			WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			
			Point size = new Point();
			display.getRealSize(size);
			screenWidth = size.x;
			screenHeight = size.y;
			
			Metrics.setLandscape(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
			
			dstRect.right = screenWidth;
			dstRect.bottom = screenHeight;
	        
			Metrics.setScreenSize(Math.max(screenWidth, screenHeight));
	        
		}
		
		/**
		 * Frees the background, the heart bitmaps, the decoded custom background and both custom
		 * heart images, then requests garbage collection.
		 */
		public final void releaseBitmaps(){
			recycleBackground();
			recycleHearts();
			
			if(decodedBackground != null)
				decodedBackground.recycle();
			
			if(customBitmap1 != null)
				customBitmap1.recycle();
			
			if(customBitmap2 != null)
				customBitmap2.recycle();
			
			customBitmap1 = null;
			customBitmap2 = null;
			System.gc();
		}
		
		
		/**
		 * The canvas is cleared to transparent first. Dots are drawn after hearts, so they appear
		 * on top.
		 */
		public void drawFrame(Canvas canvas){
			
			canvas.drawColor(Color.BLACK, Mode.CLEAR);

			if(customBackground){
				
				if(background != null){
					if(backgroundSlide){
						canvas.drawColor(Color.BLACK, Mode.CLEAR);
						canvas.drawBitmap(background, srcRect, dstRect, null);
					}else{
						canvas.drawColor(Color.BLACK, Mode.CLEAR);
						// Without sliding, the custom image is centred at its scaled size.
						// Example: 1080x1600 on a 1080x1920 screen is drawn at (0, 160).
						canvas.drawBitmap(background, 
								((screenWidth - background.getWidth()) / 2), 
								((screenHeight - background.getHeight()) / 2), null);	
					}
				}
			}else{
				if(background != null){
					// The theme square is drawn through the scroll window with the dithering
					// paint.
					canvas.drawBitmap(background, srcRect, dstRect, backgroundPaint);
				}
			}
			
			if(hearts != null)
				drawHearts(canvas);
			
			if(dots != null)
				drawDots(canvas);
		}
		
		/**
		 * Must run after createDots. x velocity is -2 to 2, y velocity -3 to -1, and the start
		 * position is anywhere on screen.
		 */
		public final void randomizeDots() {
			
			for(Dot dot : dots){
				dot.velocity.x = (float) (Math.random() * 4 - 2);
				dot.velocity.y = (float) -(Math.random() * 2 + 1);
				dot.position.x = (float) (Math.random() * screenWidth);
				dot.position.y = (float) (Math.random() * screenHeight);
			}
		}

		/**
		 * Example: with speedScale 2, the rising speed is 2 to 6 pixels per frame and the sideways
		 * speed is up to 2.
		 */
		public final void randomizeHearts() {
			
			for(Heart heart : hearts){
				heart.velocity.x = (float) (Math.random() * 2 - 1) * speedScale;
				heart.velocity.y = (float) -(Math.random() * 2 + 1) * speedScale;
				heart.position.x = (float) (Math.random() * screenWidth);
				heart.position.y = (float) (Math.random() * screenHeight);
			}
		}

		/**
		 * "-1" means no image is chosen. The image is decoded in two passes: the first reads only
		 * the size, and the second decodes it with a sample size.
		 */
		public final void loadCustomBackground(){
			
			if(!backgroundUri.equals("-1")){
				
				Uri textUri = Uri.parse(backgroundUri);
				InputStream textStream = null;
			   
				try{
				    BitmapFactory.Options options = new BitmapFactory.Options();
				    options.inJustDecodeBounds = true;
				    options.inScaled = false;
				    
				    // The stream is opened again for the second pass because the first decode has
				    // read it.
				    textStream = getContentResolver().openInputStream(textUri);
				    BitmapFactory.decodeStream(textStream, null, options);
				    textStream.close();

				    // Example: a 4000x3000 image on a 1080x1920 screen gives heightRatio 2 and
				    // widthRatio 4; the smaller ratio, 2, is used, so about 2000x1500 is decoded.
				    // Sampling applies only when both ratios exceed 1.
				    int heightRatio = (int)Math.ceil((float)options.outHeight / (float)screenHeight);
				    
				    int widthRatio = (int)Math.ceil((float)options.outWidth / (float)screenWidth);
				    
				    if (heightRatio > 1 && widthRatio > 1) {
				        if (heightRatio > widthRatio) {
				            options.inSampleSize = widthRatio;
				        } else {
				            options.inSampleSize = heightRatio;
				        }
				    }
				    
				    options.inJustDecodeBounds = false;

				    textStream = getContentResolver().openInputStream(textUri);
				    decodedBackground = BitmapFactory.decodeStream(textStream, null, options);
				    textStream.close();
				    
				    // The stored rotation is in degrees, and a rotated, filtered copy replaces the
				    // decoded bitmap.
				    int rotation = prefs.getInt("custom_background_orientation", 0);
				    
				    if(rotation != 0 ){
				    	   Matrix mat = new Matrix();
				    	   mat.postRotate(rotation);
				    	    Bitmap bMapRotate = Bitmap.createBitmap(decodedBackground, 0, 0, 
				    	    		decodedBackground.getWidth(), decodedBackground.getHeight(), mat, true);
				    	    decodedBackground = bMapRotate;
				    	}	
				    
				}catch(IOException e){
				    // Only a missing or unreadable file is caught here. In that case
				    // decodedBackground keeps whatever it held before.
				    Log.v("ERROR", e.toString());
				}
			}else
				decodedBackground = null;
		}
		
		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);
			// Size is measured again now that the engine has a surface.
			updateScreenSize();
		}
		
		/**
		 * stopRendering only signals the loop and does not wait for it. A failure while freeing
		 * bitmaps is printed so the listener is still unregistered.
		 */
		@Override
		public void onDestroy() {
			super.onDestroy();
			stopRendering();

			try {
				releaseBitmaps();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			prefs.unregisterOnSharedPreferenceChangeListener(this);
		}
		
		/**
		 * All options are read again whatever the key. String options go through Integer.valueOf
		 * or Float.valueOf, so a non-numeric value throws here, before the rebuild starts.
		 */
		@Override
		public void onSharedPreferenceChanged(SharedPreferences prefs,
			    final String key) {
			
			stopRendering();
			
			updateScreenSize();
			
			// The defaults here replace the field initial values; for example, beat is on unless
			// set.
			customImages = prefs.getBoolean("custom", false);
			scaleImages = prefs.getBoolean("scale", true);
			imageCount = Integer.valueOf(prefs.getString("custom_number", "1"));

			imageUri = prefs.getString("image_uri", "-1");
			imageUri2 = prefs.getString("image_uri2", "-1");
				
			smoothScaling = prefs.getBoolean("smooth", false);
			collisionEnabled = prefs.getBoolean("collision", false);
			beatEnabled = prefs.getBoolean("beat", true);
			rotationEnabled = prefs.getBoolean("rotation", false);
			heartCount = Integer.valueOf(prefs.getString("total", "16"));
			// Float.valueOf accepts the trailing f in "1.0f".
			sizeScale = Float.valueOf(prefs.getString("size", "1.0f"));
			speedScale = Float.valueOf(prefs.getString("speed", "1"));
			// Theme is chosen before the rebuild thread, which reads Theme's resource ids.
			Theme.selectBackground(prefs.getString("theme", "Rose"));
			Theme.selectHeartTheme(prefs.getString("type", "Heart"), prefs.getString("color", "Pink"));
			customBackground = prefs.getBoolean("custom_background", false);
			backgroundUri = prefs.getString("custom_background_uri", "-1");
			backgroundScaleMode = Integer.valueOf(prefs.getString("custom_background_scale", "1"));
			backgroundSlide = prefs.getBoolean("custom_background_slide", false);
			
			fps = Integer.valueOf(prefs.getString("fps", "30"));
			
			// Order matters: the screen size feeds background scaling, and each randomize step
			// iterates the array just created. Any Throwable is printed and dropped, which can leave
			// hearts or dots null so drawFrame skips them.
			Thread t = new Thread(new Runnable() {
				
				@Override
				public void run() {
					// This is the lock RenderThread holds while drawing, so a frame cannot run
					// while the arrays are being rebuilt.
					final SurfaceHolder currentHolder = getSurfaceHolder();
		
					synchronized (currentHolder) {
						try {
							
							updateScreenSize();
							
							createBackground();
							
							createHearts();
							
							randomizeHearts();
		
							createDots();
							
							randomizeDots();
							
						}catch (Throwable e) {
							e.printStackTrace();
						}
					}
				}
			});
			
			// The method returns at once. Rendering, stopped at the top, resumes only through
			// onVisibilityChanged.
			t.start();

			"com.lanravo.livewallpaper.hearts".equals(getPackageName());

		}
		
		@Override
		public void onAccuracyChanged(Sensor arg0, int arg1) {
		}
		
		@Override
		public Bundle onCommand(String action, int x, int y, int z,
				Bundle extras, boolean resultRequested) {
			return super.onCommand(action, x, y, z, extras, resultRequested);
		}
		
		/**
		 * Only horizontal scrolling is used.
		 */
		@Override
		public void onOffsetsChanged(float xOffset, float yOffset,
				float xOffsetStep, float yOffsetStep, int xPixelOffset,
				int yPixelOffset) {
			updateOffset(xOffset);
		}
		
		@Override
		public void onSensorChanged(SensorEvent event) {
			
		}
		
		/**
		 * The surface size is stored first, but updateScreenSize then replaces it with the real
		 * display size.
		 */
		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width,
				int height) {
			super.onSurfaceChanged(holder, format, width, height);
			
			this.screenWidth = width;
			this.screenHeight = height;
			dstRect.right = width;
			dstRect.bottom = height;
			updateScreenSize();
			// Resets the window to the left edge, or the centre in preview, until the launcher
			// reports an offset again.
			updateOffset(0);
			
			if(customBackground){

				try{
					if(background != null){
						if(backgroundSlide){
							// Rescales from the kept original with the same mode rules as
							// createBackground. Any failure is dropped and the earlier background
							// is kept.
							Point newSize = fitInside(decodedBackground.getWidth(), 
									decodedBackground.getHeight(), screenWidth, screenHeight);
							background = Bitmap.createScaledBitmap(decodedBackground, 
									newSize.x, newSize.y, true);
						}else{
							
							if(backgroundScaleMode == 1){
								Point newSize = fitInside(decodedBackground.getWidth(), 
										decodedBackground.getHeight(), screenWidth, screenHeight);
								background = Bitmap.createScaledBitmap(decodedBackground, 
										newSize.x, newSize.y, true);
							}else if(backgroundScaleMode == 2){
								Point newSize = fitOutside(decodedBackground.getWidth(), 
										decodedBackground.getHeight(), screenWidth, screenHeight);
								background = Bitmap.createScaledBitmap(decodedBackground, 
										newSize.x, newSize.y, true);
							}else if(backgroundScaleMode == 3){
								background = Bitmap.createScaledBitmap(decodedBackground, 
										screenWidth, screenHeight, true);
							}
						}
					}

				}catch (Exception e) {
				}
			}
		}
		
		@Override
		public void onSurfaceCreated(SurfaceHolder holder) {
			super.onSurfaceCreated(holder);
		}
		
		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			super.onSurfaceDestroyed(holder);
			// Rendering stops with the surface; onVisibilityChanged is what starts it again.
			stopRendering();
			
		}
		
		@Override
		public void onTouchEvent(MotionEvent event) {
			super.onTouchEvent(event);
		}
		
		
		/**
		 * Becoming visible is the only thing that starts rendering.
		 */
		@Override
		public void onVisibilityChanged(boolean visible) {
			this.visible = visible;
			if (visible) {
				startRendering();
			} else {
				stopRendering();
			}
		}
		

		/**
		 * Decodes as loadCustomBackground does, but against 64 pixels, the side of the heart tile
		 * built in createHearts. Example: 512x384 gives ratios 8 and 6, so the sample is 6.
		 * Returns null for "-1" or on an IOException.
		 */
		public final Bitmap loadBitmap(String uri, int rotation) {
			
			Bitmap newBmp = null;
			
			if(!uri.equals("-1")){
				
				Uri textUri = Uri.parse(uri);
				InputStream textStream = null;
			   
				try{
				    BitmapFactory.Options options = new BitmapFactory.Options();
				    options.inJustDecodeBounds = true;
				    options.inScaled = false;
				    
				    textStream = getContentResolver().openInputStream(textUri);
				    BitmapFactory.decodeStream(textStream, null, options);
				    textStream.close();

				    int heightRatio = (int)Math.ceil(options.outHeight / 64.0f);
				    
				    int widthRatio = (int)Math.ceil(options.outWidth / 64.0f);
				    
				    if (heightRatio > 1 && widthRatio > 1) {
				        if (heightRatio > widthRatio) {
				            options.inSampleSize = widthRatio;
				        } else {
				            options.inSampleSize = heightRatio;
				        }
				    }
				    
				    options.inJustDecodeBounds = false;

				    textStream = getContentResolver().openInputStream(textUri);
				    newBmp = BitmapFactory.decodeStream(textStream, null, options);
				    textStream.close();
				    
				    if(rotation != 0){
				    	   Matrix mat = new Matrix();
				    	   mat.postRotate(rotation);
				    	    Bitmap bMapRotate = Bitmap.createBitmap(newBmp, 0, 0, 
				    	    		newBmp.getWidth(), newBmp.getHeight(), mat, true);
				    	    newBmp = bMapRotate;
				    	}	
				    
				}catch(IOException e){
				    Log.v("ERROR", e.toString());
				}
			}
			
			return newBmp;
		}
		
		/**
		 * The isRecycled check skips a bitmap that was already freed.
		 */
		public final void recycleBackground(){
			
			if(background != null && !background.isRecycled())
				background.recycle();
			
			background = null;

		}

		public final void recycleHearts(){
			if(hearts != null){
				for(Heart heart : hearts){
					heart.recycleBitmap();
				}
			}
			hearts = null;

		}

		/**
		 * Returns a size with the image's aspect ratio where one side equals the target and the
		 * other is at least as large, so the image covers the target. Example: a 1000x2000 image
		 * for 1080x1920 gives 1080x2160.
		 */
		public final Point fitInside(int bitmapWidth, int bitmapHeight, int targetWidth, int targetHeight) {
			float ratioT = (float) targetHeight / (float) targetWidth;
		    float ratioI = (float) bitmapHeight / (float) bitmapWidth;
		    Point v = new Point(0, 0);
		    
		    if (ratioT <= ratioI) {
		        v.x = targetWidth;
		        v.y = (int) (v.x * ratioI);
		    } else if (ratioT > ratioI) {
		        v.y = targetHeight;
		        v.x = (int) (v.y / ratioI);
		    }
		    return v;
		}
		
		/**
		 * Returns a size with the image's aspect ratio that fits within the target, with one side
		 * matching it. Example: a 1000x2000 image for 1080x1920 gives 960x1920.
		 */
		public final Point fitOutside(int bitmapWidth, int bitmapHeight, int targetWidth, int targetHeight){
			
			float ratioT = (float) targetHeight / (float) targetWidth;
		    float ratioI = (float) bitmapHeight / (float) bitmapWidth;
		    Point v = new Point(0, 0);

		    if (ratioT <= ratioI) {
		    	
		    	v.x = (int) (targetHeight / ratioI);
		    	v.y = targetHeight;
		    
		    	
		    } else if (ratioT > ratioI) {
		    	
		    	v.x = targetWidth;
		    	v.y = (int) (v.x * ratioI);
		    }
		    
		    return v;
		}
		
		
		/**
		 * When the custom image fails to decode, customBackground is switched off, so drawFrame
		 * and onSurfaceChanged use the theme path.
		 */
		public final void createBackground() {
			
			backgroundPaint.setDither(true);
			
			BitmapFactory.Options backOptions = new BitmapFactory.Options();
			
			backOptions.inDither = true;
			backOptions.inScaled = false;
			backOptions.inPreferredConfig = Bitmap.Config.RGB_565;
			
			if(customBackground)
				loadCustomBackground();
			
			if(decodedBackground == null)
				customBackground = false;
			
			if(customBackground){
				
				if(backgroundSlide){
					Point newSize = fitInside(decodedBackground.getWidth(), 
							decodedBackground.getHeight(), screenWidth, screenHeight);
					background = Bitmap.createScaledBitmap(decodedBackground, 
							newSize.x, newSize.y, true);
				}else{
					
					if(backgroundScaleMode == 1){
						Point newSize = fitInside(decodedBackground.getWidth(), 
								decodedBackground.getHeight(), screenWidth, screenHeight);
						background = Bitmap.createScaledBitmap(decodedBackground, 
								newSize.x, newSize.y, true);
					}else if(backgroundScaleMode == 2){
						Point newSize = fitOutside(decodedBackground.getWidth(), 
								decodedBackground.getHeight(), screenWidth, screenHeight);
						background = Bitmap.createScaledBitmap(decodedBackground, 
								newSize.x, newSize.y, true);
					}else if(backgroundScaleMode == 3){
						background = Bitmap.createScaledBitmap(decodedBackground, 
								screenWidth, screenHeight, true);
					}
				}
			}else{
				try {

					Bitmap temp = BitmapFactory.decodeResource(getResources(),
							Theme.backgroundRes, backOptions);
					// A square of the longer screen side leaves room for srcRect to scroll in
					// either orientation. On any Throwable, a blank screen-sized bitmap is used
					// instead.
					background = Bitmap.createScaledBitmap(temp, Metrics.screenSize, Metrics.screenSize, true);
					temp.recycle();
				} catch (Throwable t) {
					background = Bitmap.createBitmap(screenWidth, screenHeight,
							Config.RGB_565);
				}
			}
		}

		public final void createDots() {
			
			// Picks 2 to 8 dots.
			final int dotCount = (int) Math.round(Math.random() * 6) + 2;
			dots = new Dot[dotCount];
		
			BitmapFactory.Options d = new BitmapFactory.Options();
			
			d.inDither = true;
			d.inScaled = false;
			d.inPreferredConfig = Bitmap.Config.RGB_565;
			
			Bitmap decodeResource = BitmapFactory.decodeResource(getResources(), R.drawable.dot, d);
			
			double ratio;
			
			for (int i = 0; i < dotCount; i++) {
				Dot dot = new Dot();
				// Each dot is 0.2 to 0.8 times the size of the dot drawable. Positions start at
				// zero until randomizeDots sets them.
				ratio = Math.random() * 0.6 + 0.2;
				dot.bitmap = Bitmap.createScaledBitmap(decodeResource, (int)(decodeResource.getWidth() * ratio), 
						(int)(decodeResource.getHeight() * ratio), true);
				dot.width = dot.bitmap.getWidth();
				dot.height = dot.bitmap.getHeight();
				dot.position = new PointF(0, 0);
				dot.velocity = new PointF(0, 0);
				dots[i] = dot;
			}
		}

		public final void createHearts() {
			
			hearts = new Heart[heartCount];
			
			// heartPaint is also used for every frame's drawing, so these flags decide whether
			// hearts and dots are drawn filtered.
			if(smoothScaling){
				heartPaint.setAntiAlias(false);
				heartPaint.setDither(true);
				heartPaint.setFilterBitmap(true);
			}else {
				heartPaint.setAntiAlias(false);
				heartPaint.setDither(true);
				heartPaint.setFilterBitmap(false);
			}
			
			final Random rand = new Random();

			if(customImages){
				
				// Image counts other than 1 or 2 load nothing, and every heart then uses the theme
				// picture.
				if(imageCount == 1)
					customBitmap1 = loadBitmap(imageUri, prefs.getInt("image_uri_orientation", 0));
				else if(imageCount == 2){
					customBitmap1 = loadBitmap(imageUri, prefs.getInt("image_uri_orientation", 0));
					customBitmap2 = loadBitmap(imageUri2, prefs.getInt("image_uri2_orientation", 0));
				}
			}

			BitmapFactory.Options h = new BitmapFactory.Options();
			
			h.inDither = true;
			h.inScaled = false;
			h.inPreferredConfig = Bitmap.Config.RGB_565;
			
			Bitmap overlayHeartBitmap = null;
			
			Bitmap base = BitmapFactory.decodeResource(getResources(), Theme.maskRes, h);
			Bitmap overlay = BitmapFactory.decodeResource(getResources(), Theme.overlayRes, h);
			Bitmap beat = null;
			Bitmap heartBitmap = null;
			float heartSize;
			
			for (int i = 0; i < heartCount; i++) {
				
				if(customImages){
					
					// The result is 1 to imageCount; a custom image that failed to load is null,
					// and that heart falls back to the theme picture.
					int selection = rand.nextInt(imageCount) + 1;
					
					if(selection == 1)
						beat = customBitmap1;
					else if(selection == 2)
						beat = customBitmap2;
					else
						beat = null;
					
					if(beat != null){
						// Mask the custom image with the heart shape and draw the overlay on top
						overlayHeartBitmap = Bitmap.createBitmap(64, 64, Config.ARGB_8888);
						final Canvas canvas = new Canvas(overlayHeartBitmap);
						canvas.setDensity(Bitmap.DENSITY_NONE);
					
						if(scaleImages){
							canvas.drawBitmap(Bitmap.createScaledBitmap(beat, 64, 64, true), 
									0, 0, heartPaint);
						}else {
							canvas.drawBitmap(Bitmap.createScaledBitmap(beat, beat.getWidth(), beat.getHeight(), true), 
									0, 0, heartPaint);
						}
						// DST_OUT keeps the custom image only where the mask is transparent. The
						// mode is cleared before the overlay is drawn, and before heartPaint is
						// used for frames.
						heartPaint.setXfermode(new PorterDuffXfermode(Mode.DST_OUT));
						canvas.drawBitmap(base, 0, 0, heartPaint);
						heartPaint.setXfermode(null);
	
						canvas.drawBitmap(overlay, 0, 0, heartPaint);
						
						heartBitmap = overlayHeartBitmap;
					}else 
						heartBitmap = BitmapFactory.decodeResource(getResources(), Theme.pictureRes, h);
					
				}else 
					heartBitmap = BitmapFactory.decodeResource(getResources(), Theme.pictureRes, h);
				
				// Example: screenRatio 1.5 and a random value of 0.6 give 96 pixels; sizeScale 1.2
				// makes the heart 115 pixels.
				heartSize = (float) ((Math.random() + 0.4) * Metrics.screenRatio * 64.0);
				
				int height = (int) (heartSize * sizeScale);
				int width = (int) (heartSize * sizeScale);
				
				Heart heart = new Heart();
				
					heart.bitmap = Bitmap.createScaledBitmap(heartBitmap, height, width, true);

				heart.height = height;
				heart.width = width;
				
				heart.position = new PointF(0.0f, 0.0f);
				heart.velocity = new PointF(0.0f, 0.0f);

				// beatDepth, 4 to 11, is in pixels, and beatSpeed, 0.2 to 0.6, is the beat step
				// per frame.
				heart.beatDepth = (int) (Math.random() * 8) + 4;
				
				heart.beatSpeed = (float) (Math.random() * 0.4 + 0.2f);
				
				hearts[i] = heart;
			}
			

			// Frees the mask, the overlay and the last heart source. With heartCount 0 no source
			// exists, so this throws and the rebuild stops before the dots are made.
			base.recycle();
			overlay.recycle();
			heartBitmap.recycle();
			
		}

		/**
		 * Does nothing while a thread exists; a new thread uses the current fps.
		 */
		public final void startRendering() {
			
			if (renderThread == null) {
				renderThread = new RenderThread(getSurfaceHolder(),
						getApplicationContext(), fps);
				
				renderThread.running = true;
				renderThread.paused = false;
				renderThread.start();
			}
		}
		
		/**
		 * The field is cleared before the interrupt, so a later startRendering makes a new thread.
		 * The interrupt cuts a frame-pacing sleep short.
		 */
		public final void stopRendering() {
			
			RenderThread thread = renderThread;
			
			if (thread != null) {

				thread.running = false;
				thread.paused = true;
				renderThread = null;
				thread.interrupt();
			}

		}
		
		public final void drawDots(Canvas canvas) {
			
			for (Dot dot : dots) {
				updateDot(dot);
				drawDot(canvas, dot);
				
			}
		}
		
		/**
		 * Dots share heartPaint, so they follow the smoothing setting.
		 */
		public final void drawDot(Canvas canvas, Dot dot) {
			canvas.drawBitmap(dot.bitmap, dot.position.x, dot.position.y, heartPaint);
		}
		
		/**
		 * Draws through the engine's drawFrame; running ends the loop and paused skips frames.
		 */
		public class RenderThread extends Thread {
			
			public SurfaceHolder surfaceHolder;
			public Context context;
			public boolean paused;
			public boolean running;
			
			public int targetFps;
			public int frameCount = 0;
			public long lastFrameTime = 0;
			public int frameDelay = 0;
			
			public long lastDrawTime = 0;
			public long elapsedTime = 0;
			
			public RenderThread(SurfaceHolder surfaceHolder, Context context, int fps) {
				this.surfaceHolder = surfaceHolder;
				this.context = context;
				
				this.targetFps = fps;
				
				this.lastFrameTime = System.currentTimeMillis();
				this.lastDrawTime = System.currentTimeMillis();
				this.frameDelay = 1000 / targetFps;
				
			}
			
			@Override
			public void run() {
				while(running){
					
						if(!paused) {
							Canvas c = null;
							try {
								
								// Waits out the rest of the frame interval since the last draw
								// began. Example: a 33 ms delay with 10 ms elapsed sleeps 23 ms.
								elapsedTime = (System.currentTimeMillis() - lastDrawTime);
								
								if(elapsedTime < frameDelay){
									// An interrupt from stopRendering throws here and is caught
									// below, and the loop then sees running cleared.
									Thread.sleep(frameDelay - elapsedTime);
									lastDrawTime = System.currentTimeMillis();
								}
								else
									lastDrawTime = System.currentTimeMillis();
								
								// When no canvas is available, lockCanvas returns null, drawFrame
								// throws on it, and the error is printed; the finally block then
								// has nothing to post.
								c = surfaceHolder.lockCanvas(null);
								
								// Shares the lock with the rebuild thread and updateOffset.
								synchronized (surfaceHolder) {
									drawFrame(c);
								}
							}catch (Throwable t){
								t.printStackTrace();
							}finally {
								// Posting happens in finally, so a locked canvas is released even
								// if drawing failed.
								try {
									if(c != null)
										surfaceHolder.unlockCanvasAndPost(c);
								}catch (Exception e) { }
							}
						}
					}
		    	}
	    }
	}
}
