/*
 * Tests the Hearts live wallpaper engine end to end on Robolectric with native graphics: the
 * default scene and its animation, how launcher offsets pan the background, and how changed
 * settings rebuild the background and hearts, including custom pictures from files and content
 * providers. WallpaperHost starts the engine and draws its frames on one bitmap; tests then sample
 * pixels with a per-channel tolerance, since drawing and scaling blend colours. Settings are
 * written to the engine's own SharedPreferences, and each test waits for the threads the change
 * starts before checking the scene.
 */
package com.lanravo.livewallpaper.hearts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.Uri;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import app.wallpaper.hearts.Heart;
import app.wallpaper.hearts.Metrics;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HeartsTest {

  /**
   * Opaque RGB values that sampled pixels are compared against.
   */
  static final int ROSE = 0xC0305A, NAVY = 0x000080, PINK = 0xFFA0C8, STAR_RED = 0xE00000;
  static final int GREEN = 0x00FF00, BLUE = 0x0000FF;

  @Rule public TemporaryFolder folder = new TemporaryFolder();

  /**
   * Starts the engine and counts its frames; each start() replaces its engine and screen.
   */
  final WallpaperHost host = new WallpaperHost();
  /**
   * Provider streams opened and not yet closed; served() keeps this count.
   */
  final AtomicInteger openStreams = new AtomicInteger();

  /**
   * A pixel matches only if fully opaque and each channel is within 8 of the target; e.g. red 9
   * away fails.
   */
  static boolean near(int color, int rgb) {
    return Color.alpha(color) == 255
        && Math.abs(Color.red(color) - Color.red(rgb)) <= 8
        && Math.abs(Color.green(color) - Color.green(rgb)) <= 8
        && Math.abs(Color.blue(color) - Color.blue(rgb)) <= 8;
  }

  static int count(Bitmap bitmap, int rgb) {
    int n = 0;
    for (int y = 0; y < bitmap.getHeight(); y++)
      for (int x = 0; x < bitmap.getWidth(); x++)
        if (near(bitmap.getPixel(x, y), rgb)) n++;
    return n;
  }

  /** The colour at a point of the 64x64 tile a heart was cut from. */
  static int tile(Heart heart, int x, int y) {
    // Scales tile coordinates to the heart's bitmap: for a heart 32 px wide, x 50 reads column
    // 50*32/64 = 25.
    return heart.bitmap.getPixel(x * heart.width / 64, y * heart.height / 64);
  }

  SharedPreferences.Editor edit() {
    return host.engine.prefs.edit();
  }

  /** Writes the settings as a settings screen would, and waits for the scene they rebuild. */
  void commit(SharedPreferences.Editor editor) throws InterruptedException {
    // Threads alive before the commit, so only threads started by it are joined.
    Set<Thread> running = Thread.getAllStackTraces().keySet();
    editor.commit();
    // every changed key starts a rebuild thread
    for (Thread thread : Thread.getAllStackTraces().keySet()) {
      // Joins new threads with the default Thread- name prefix so assertions see the rebuilt
      // scene; a new thread with any other name is not waited for.
      if (!running.contains(thread) && thread.getName().startsWith("Thread-")) thread.join();
    }
  }

  String picture(int width, int height, int rgb) throws Exception {
    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    // Alpha is forced to 255 so the saved PNG is opaque and near() can match it.
    bitmap.eraseColor(0xFF000000 | rgb);
    File file = folder.newFile();
    try (FileOutputStream out = new FileOutputStream(file)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    // Returned as a file URI string, the form the image settings hold.
    return Uri.fromFile(file).toString();
  }

  /** The picture served by a content provider whose streams are counted while they are open. */
  String served(int width, int height, int rgb) throws Exception {
    File file = new File(Uri.parse(picture(width, height, rgb)).getPath());
    Uri uri = Uri.parse("content://pictures/" + file.getName());
    // The supplier counts each stream it opens and the stream's close decrements the count, so
    // openStreams returns to 0 only if the engine closes every stream it reads.
    shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(uri, () -> {
      try {
        openStreams.incrementAndGet();
        return new FileInputStream(file) {
          @Override public void close() throws IOException {
            openStreams.decrementAndGet();
            super.close();
          }
        };
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
    });
    return uri.toString();
  }

  @Test
  public void startsAndDrawsTheDefaultThemeWithMovingHearts() throws Exception {
    Hearts.HeartsEngine engine = host.start(false);
    // Default scene: 16 hearts, 2 to 8 dots, and a square background Metrics.screenSize on each
    // side.
    assertEquals(16, engine.hearts.length);
    assertTrue(engine.dots.length >= 2 && engine.dots.length <= 8);
    assertEquals(Metrics.screenSize, engine.background.getWidth());
    assertEquals(Metrics.screenSize, engine.background.getHeight());
    float x = engine.hearts[0].position.x, y = engine.hearts[0].position.y;

    host.show(500);

    assertTrue(host.screen.frames > 3);
    // Half a second of drawing must post more than three frames and move the first heart.
    assertTrue(x != engine.hearts[0].position.x || y != engine.hearts[0].position.y);
    Bitmap frame = host.screen.bitmap;
    // The background colour covers more than half the frame, and pink hearts appear on it.
    assertTrue(count(frame, ROSE) > frame.getWidth() * frame.getHeight() / 2);
    assertTrue(count(frame, PINK) > 0);

    // Destroying releases the hearts and the render thread.
    engine.onDestroy();
    assertNull(engine.hearts);
    assertNull(engine.renderThread);
  }

  @Test
  public void launcherOffsetsPanTheBackgroundAndThePreviewStaysCentred() throws Exception {
    Hearts.HeartsEngine engine = host.start(false);
    // extra is how far the square background overhangs the screen; e.g. a 1080-wide screen on a
    // 1920 background leaves 840, which offset 1 pans fully and offset 0.5 pans to 420.
    int extra = Metrics.screenSize - engine.screenWidth;
    assertTrue(extra > 0);
    engine.onOffsetsChanged(1f, 0, 0.25f, 0, 0, 0);
    assertEquals(extra, engine.srcRect.left);
    assertEquals(extra + engine.screenWidth, engine.srcRect.right);
    engine.onOffsetsChanged(0.5f, 0, 0.25f, 0, 0, 0);
    assertEquals(extra / 2, engine.srcRect.left);

    // In preview the pan stays at extra/2 whatever offset the launcher sends.
    engine = host.start(true);
    engine.onOffsetsChanged(1f, 0, 0.25f, 0, 0, 0);
    assertEquals(extra / 2, engine.srcRect.left);
  }

  @Test
  public void changedSettingsRebuildTheScene() throws Exception {
    Hearts.HeartsEngine engine = host.start(false);
    engine.onVisibilityChanged(true);
    // One commit changes every scene setting at once; the threads it starts are joined before the
    // checks.
    commit(edit().putString("theme", "Navy").putString("type", "Star").putString("color", "Red")
        .putString("total", "5").putString("size", "2").putString("fps", "20")
        .putBoolean("beat", false).putBoolean("rotation", true).putBoolean("collision", true));

    // After the rebuild no render thread runs even though the engine was made visible, so show()
    // below needs a new one.
    assertNull(engine.renderThread);
    assertTrue(near(engine.background.getPixel(0, 0), NAVY));
    assertEquals(5, engine.hearts.length);
    // Star type in red: the centre of the heart tile is red.
    assertTrue(near(tile(engine.hearts[0], 32, 32), STAR_RED));
    assertTrue(engine.rotationEnabled && engine.collisionEnabled && !engine.beatEnabled);
    assertEquals(20, engine.fps);

    host.show(300);
    assertTrue(host.screen.frames > 0);
    assertTrue(count(host.screen.bitmap, STAR_RED) > 0);
  }

  @Test
  public void customHeartImagesAreCutByTheMaskOrFallBack() throws Exception {
    Hearts.HeartsEngine engine = host.start(false);
    // Two pictures for 40 hearts; each heart takes one of them and both are used.
    commit(edit().putBoolean("custom", true).putString("custom_number", "2").putString("total", "40")
        .putString("image_uri", picture(40, 40, GREEN)).putString("image_uri2", picture(40, 40, BLUE)));
    int green = 0, blue = 0;
    for (Heart heart : engine.hearts) {
      // Tile corner (1,1) is transparent, so each picture is cut to the heart's shape rather than
      // drawn as a square.
      assertEquals(0, Color.alpha(tile(heart, 1, 1)));
      // Both the centre (32,32) and a point to its right (50,32) must match, so a picture covering
      // only part of the tile does not count.
      if (near(tile(heart, 32, 32), GREEN) && near(tile(heart, 50, 32), GREEN)) green++;
      if (near(tile(heart, 32, 32), BLUE) && near(tile(heart, 50, 32), BLUE)) blue++;
    }
    assertTrue(green > 0 && blue > 0);
    assertEquals(40, green + blue);

    // unscaled, the 40x40 picture covers only the tile's top left
    commit(edit().putString("custom_number", "1").putBoolean("scale", false));
    for (Heart heart : engine.hearts) {
      assertTrue(near(tile(heart, 32, 32), GREEN));
      assertEquals(0, Color.alpha(tile(heart, 50, 32)));
    }

    // A picture from a content URI is read and its stream closed, which openStreams back at 0
    // shows.
    commit(edit().putString("image_uri", served(40, 40, BLUE)));
    assertTrue(near(tile(engine.hearts[0], 32, 32), BLUE));
    assertEquals(0, openStreams.get());

    // The value -1 and a file that does not exist both end in the default pink heart.
    commit(edit().putString("image_uri", "-1"));
    assertTrue(near(tile(engine.hearts[0], 32, 32), PINK));
    commit(edit().putString("image_uri", Uri.fromFile(new File(folder.getRoot(), "gone.png")).toString()));
    assertTrue(near(tile(engine.hearts[0], 32, 32), PINK));
  }

  @Test
  public void customBackgroundIsRotatedScaledAndSlid() throws Exception {
    Hearts.HeartsEngine engine = host.start(false);
    int width = engine.screenWidth, height = engine.screenHeight;
    String wide = picture(200, 100, GREEN);

    commit(edit().putBoolean("custom_background", true).putString("custom_background_uri", wide)
        .putString("custom_background_scale", "2"));
    // A 200x100 picture at scale 2 keeps its 2:1 shape at screen width: width by width/2.
    assertEquals(width, engine.background.getWidth());
    assertEquals(width / 2, engine.background.getHeight());
    host.show(200);
    int green = count(host.screen.bitmap, GREEN);
    // Green may cover at most the background's width*width/2 pixels and must cover more than three
    // fifths of them.
    assertTrue(green > width * width / 2 * 3 / 5 && green <= width * width / 2);

    commit(edit().putString("custom_background_scale", "1"));
    // Scale 1 expects the screen's height with 2:1 kept, so height*2 wide; scale 3 expects exactly
    // the screen size.
    assertEquals(height * 2, engine.background.getWidth());
    assertEquals(height, engine.background.getHeight());
    commit(edit().putString("custom_background_scale", "3"));
    assertEquals(width, engine.background.getWidth());
    assertEquals(height, engine.background.getHeight());
    commit(edit().putString("custom_background_scale", "1").putInt("custom_background_orientation", 90));
    assertEquals(width, engine.background.getWidth());
    // Turned 90 degrees the picture is 1:2, and scale 1 then expects the screen's width, so width
    // by width*2.
    assertEquals(width * 2, engine.background.getHeight());

    commit(edit().putInt("custom_background_orientation", 0).putBoolean("custom_background_slide", true));
    engine.onOffsetsChanged(1f, 0, 0.25f, 0, 0, 0);
    // With slide on, offset 1 pans to the far edge: background width height*2 minus the screen
    // width.
    assertEquals(height * 2 - width, engine.srcRect.left);

    // turned to landscape: the surface changes and the picture is scaled anew
    RuntimeEnvironment.setQualifiers("+land");
    engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBA_8888, height, width);
    // Width and height swap, so the new screen width is the old height, and scale 1 now gives
    // width*2 by width.
    assertEquals(height, engine.screenWidth);
    assertEquals(width * 2, engine.background.getWidth());
    assertEquals(width, engine.background.getHeight());

    commit(edit().putString("custom_background_uri", served(200, 100, BLUE)));
    // A served background is read and its stream closed like the heart picture.
    assertTrue(near(engine.background.getPixel(0, 0), BLUE));
    assertEquals(0, openStreams.get());

    commit(edit().putString("custom_background_uri", "-1"));
    // -1 drops the custom background, and the width returns to Metrics.screenSize.
    assertEquals(Metrics.screenSize, engine.background.getWidth());
    assertNotEquals(0, engine.background.getHeight());
  }
}
