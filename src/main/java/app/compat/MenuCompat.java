/*
 * Static one-line wrappers that forward menu item, text view, vibration, configuration and path
 * calls to the platform and java.nio APIs. They hold no state, so they may be called in any order.
 */
package app.compat;

import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.os.VibrationEffect;
import android.view.MenuItem;
import android.widget.TextView;

import java.nio.file.Path;
import java.nio.file.Paths;

public final class MenuCompat {

    public static void setTooltip(MenuItem item, CharSequence label) {
        item.setTooltipText(label);
    }

    public static VibrationEffect createOneShotVibration(long durationMs) {
        // The effect lasts durationMs milliseconds at the device's default strength.
        return VibrationEffect.createOneShot(durationMs, VibrationEffect.DEFAULT_AMPLITUDE);
    }

    public static Path buildAssetPath(String[] segments) {
        // The segments follow the fixed root as further path elements, and the relative result
        // resolves against the process working directory; an empty array gives the root alone.
        return Paths.get("src/main/assets", segments);
    }

    public static void setColorMode(Configuration cfg, int mode) {
        // Writes the public field of the caller's own Configuration, changing that object in
        // place.
        cfg.colorMode = mode;
    }
    public static void setNumericShortcut(MenuItem item, char key, int modifiers) {
        item.setNumericShortcut(key, modifiers);
    }
    public static void setIconTintList(MenuItem item, ColorStateList tint) {
        item.setIconTintList(tint);
    }
    public static void setIconTintMode(MenuItem item, PorterDuff.Mode mode) {
        item.setIconTintMode(mode);
    }
    public static void setContentDescription(MenuItem item, CharSequence desc) {
        item.setContentDescription(desc);
    }
    public static void setAutoSizeUniform(TextView tv, int minSize, int maxSize, int granularity) {
        // All three sizes are taken in pixels, not scaled units.
        tv.setAutoSizeTextTypeUniformWithConfiguration(minSize, maxSize, granularity, android.util.TypedValue.COMPLEX_UNIT_PX);
    }
    public static void setFontVariationSettings(TextView tv, String settings) {
        tv.setFontVariationSettings(settings);
    }
    public static void setAutoSizePresetSizes(TextView tv, int[] sizes) {
        // Each preset size is likewise taken in pixels.
        tv.setAutoSizeTextTypeUniformWithPresetSizes(sizes, android.util.TypedValue.COMPLEX_UNIT_PX);
    }
    public static void setAlphabeticShortcut(MenuItem item, char key, int modifiers) {
        item.setAlphabeticShortcut(key, modifiers);
    }
    public static Path buildCoreAssetPath(String[] segments) {
        return Paths.get("core/src/main/assets", segments);
    }
}
