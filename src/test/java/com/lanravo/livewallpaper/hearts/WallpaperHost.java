package com.lanravo.livewallpaper.hearts;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.Surface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.lang.reflect.Field;

import sun.misc.Unsafe;

/**
 * The start: stands in for Android's wallpaper host, which Robolectric can't be (a wallpaper
 * engine's attach fails inside it). It does the system's part and no more: it creates the
 * {@link Hearts} service and its engine, gives the engine what attach would (the preview flag and
 * a screen-sized surface), then calls the engine as the system and a launcher do. The tests use
 * the same part. Run: mvn -q test -Dtest=WallpaperHost
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperHost {

  /** The screen: every frame the engine posts is drawn on one bitmap. */
  public static class Screen extends Surface {
    public final Bitmap bitmap;
    public volatile int frames;

    public Screen(int width, int height) {
      bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }

    @Override
    public Canvas lockCanvas(Rect dirty) {
      return new Canvas(bitmap);
    }

    @Override
    public void unlockCanvasAndPost(Canvas canvas) {
      frames++;
    }
  }

  public Hearts.HeartsEngine engine;
  public Screen screen;

  /** Creates the engine and attaches it, as the system does when the wallpaper is shown. */
  public Hearts.HeartsEngine start(boolean preview) throws Exception {
    Hearts service = Robolectric.setupService(Hearts.class);
    engine = (Hearts.HeartsEngine) service.onCreateEngine();

    // attach's part: the engine wrapper that isPreview() reads, and the surface to draw on
    Field unsafeField = Unsafe.class.getDeclaredField("theUnsafe");
    unsafeField.setAccessible(true);
    Object wrapper = ((Unsafe) unsafeField.get(null)).allocateInstance(
        Class.forName("android.service.wallpaper.WallpaperService$IWallpaperEngineWrapper"));
    ReflectionHelpers.setField(wrapper, "mIsPreview", preview);
    ReflectionHelpers.setField(engine, "mIWallpaperEngine", wrapper);
    screen = new Screen(engine.screenWidth, engine.screenHeight);
    ReflectionHelpers.setField(engine.getSurfaceHolder(), "mSurface", screen);
    ReflectionHelpers.setField(engine, "mDrawingAllowed", true);

    engine.onCreate(engine.getSurfaceHolder());
    engine.onSurfaceCreated(engine.getSurfaceHolder());
    engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBA_8888,
        engine.screenWidth, engine.screenHeight);
    awaitScene();
    return engine;
  }

  /** Waits until the engine's worker thread has built the background, hearts and dots. */
  public void awaitScene() throws InterruptedException {
    for (int i = 0; i < 200; i++) {
      synchronized (engine.getSurfaceHolder()) {
        // the worker holds this lock through the whole build, and makes the dots last
        if (engine.dots != null) {
          return;
        }
      }
      Thread.sleep(50);
    }
    throw new AssertionError("the scene was not built");
  }

  /** Lets the engine's RenderThread draw for the given time, then stops it. */
  public void show(long millis) throws InterruptedException {
    engine.onVisibilityChanged(true);
    Thread renderThread = engine.renderThread;
    Thread.sleep(millis);
    engine.onVisibilityChanged(false);
    renderThread.join();
  }

  @Test
  public void run() throws Exception {
    start(false);
    engine.onVisibilityChanged(true);
    Thread renderThread = engine.renderThread;
    for (int page = 0; page <= 4; page++) {
      Thread.sleep(300);
      engine.onOffsetsChanged(page / 4f, 0, 0.25f, 0, 0, 0);
    }
    engine.onVisibilityChanged(false);
    renderThread.join();
    engine.onDestroy();

    try (FileOutputStream out = new FileOutputStream("target/wallpaper.png")) {
      screen.bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("Hearts drew " + screen.frames + " frames of " + screen.bitmap.getWidth()
        + "x" + screen.bitmap.getHeight() + "; the last is target/wallpaper.png");
  }
}
