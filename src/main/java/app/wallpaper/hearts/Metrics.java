/*
 * Global screen measurements shared through static fields.
 */
package app.wallpaper.hearts;

import android.util.Log;

public class Metrics {
    public static int screenSize = 1024;
    public static float screenRatio;
    public static Boolean landscape;

    public static void setScreenSize(int size)
    {
        // Scale is relative to an 800 reference: a size of 1600 gives 2.0 and 400 gives 0.5.
        // screenRatio stays 0 until this method first runs.
        screenRatio = (float) size / 800;
        screenSize = size;
    }

    public static void setLandscape(Boolean l)
    {
        landscape = l;
        Log.v("ScreenSizeRatio", "Landscape: "+landscape);
    }
}
