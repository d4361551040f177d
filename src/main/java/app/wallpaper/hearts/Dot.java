/*
 * Plain mutable holder for a sprite's size, bitmap, position and velocity.
 */
package app.wallpaper.hearts;

import android.graphics.Bitmap;
import android.graphics.PointF;

public class Dot
{
	public int height = 0;
	public int width = 0;
	public Bitmap bitmap = null;
	public PointF position = null;
	public PointF velocity = null;
}
