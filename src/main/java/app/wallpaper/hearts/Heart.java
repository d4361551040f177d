/*
 * Mutable state for one animated sprite: size, scale, beat settings, bitmap, position and
 * velocity.
 */
package app.wallpaper.hearts;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;

public class Heart {
    public Canvas canvas = null;
    public int width = 0, height = 0;
    public float scale = 0;
    public float beatSpeed = 0;

    public int beatDepth = 10;

    public boolean growing = false;
    public Bitmap bitmap = null;

    public PointF position = null;
    public PointF velocity = null;

    /**
     * Frees the bitmap's pixels and drops the reference, so a second call does nothing more.
     */
    public final void recycleBitmap()
    {
        if (bitmap != null)
            bitmap.recycle();

        bitmap = null;
    }
}
