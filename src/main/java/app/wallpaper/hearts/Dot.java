package app.wallpaper.hearts;

import android.graphics.Bitmap;
import android.graphics.PointF;

public class Dot
{
	public int frameIndex = 0;
	public int alpha = 0;
	public Bitmap bitmap = null;
	public PointF position = null;
	public PointF velocity = null;
}
