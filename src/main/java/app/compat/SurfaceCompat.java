/*
 * Sets a surface's frame-rate hint with the default compatibility mode.
 */
package app.compat;

import android.view.Surface;

public final class SurfaceCompat {

    public static void setFrameRate(Surface surface, float fps) {
        surface.setFrameRate(fps, Surface.FRAME_RATE_COMPATIBILITY_DEFAULT);
    }
}
