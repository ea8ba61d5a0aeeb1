/*
 * Builds color ramps from time-stamped RGBA keys and samples them by linear interpolation. addKey
 * decodes a packed RGB int into 0..1 channels, pairs it with a separate alpha and re-sorts the
 * keys by time, so keys may be added in any order. eval clamps the input, returns an end key
 * outside the key range and otherwise blends the two keys that bracket the input. The presets are
 * shared static instances, so adding keys to one changes it for every user.
 */
package com.obletra.shatteredpixeldungeon.mechanics.vfx;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Piecewise-linear color ramp keyed by progress in [0, 1].
 */
public class ColorGradient {

    public static class Key {
        public final float time;
        public final float r, g, b, a;

        public Key(float time, float r, float g, float b, float a) {
            // Only time is clamped to [0, 1]; channel values are stored as given.
            this.time = Math.max(0f, Math.min(1f, time));
            this.r = r; this.g = g; this.b = b; this.a = a;
        }
    }

    private final ArrayList<Key> keys = new ArrayList<>();

    public ColorGradient() {}

    private void sortKeys() {
        // The sort is stable, so keys added at the same time keep their insertion order.
        Collections.sort(keys, Comparator.comparingDouble(key -> key.time));
    }

    //pass in an int color, it will decode it
    public ColorGradient addKey(float time, int color, float alpha) {
        // The top byte is ignored, so alpha comes only from the alpha argument.
        float r = ((color >>> 16) & 0xFF) / 255f;
        float g = ((color >>> 8)  & 0xFF) / 255f;
        float b = (color          & 0xFF) / 255f;
        keys.add(new Key(time, r, g, b, alpha));
        sortKeys();
        return this;
    }

    /** Writes RGBA in [0, 1] into out[4] at t in [0, 1]. */
    public void eval(float t, float[] out) {
        if (keys.isEmpty()) {
            // With no keys the result is opaque white.
            out[0] = 1f; out[1] = 1f; out[2] = 1f; out[3] = 1f;
            return;
        }
        t = Math.max(0f, Math.min(1f, t));
        if (t <= keys.get(0).time) {
            Key k = keys.get(0);
            out[0] = k.r; out[1] = k.g; out[2] = k.b; out[3] = k.a;
            return;
        }
        if (t >= keys.get(keys.size() - 1).time) {
            Key k = keys.get(keys.size() - 1);
            out[0] = k.r; out[1] = k.g; out[2] = k.b; out[3] = k.a;
            return;
        }
        // The end checks above leave t strictly inside the key range, so some adjacent pair
        // brackets it and the loop returns.
        for (int i = 0; i < keys.size() - 1; i++) {
            Key a = keys.get(i);
            Key b = keys.get(i + 1);
            if (t >= a.time && t <= b.time) {
                // Guards against dividing by a near-zero gap. Example for FIRE_RAMP at t 0.3: keys
                // at 0.15 and 0.45 give localT 0.5, so alpha is 1 + (0.9 - 1) * 0.5 = 0.95.
                float localT = (b.time - a.time) > 1e-4f ? (t - a.time) / (b.time - a.time) : 0f;
                out[0] = (b.r - a.r) * localT + a.r;
                out[1] = (b.g - a.g) * localT + a.g;
                out[2] = (b.b - a.b) * localT + a.b;
                out[3] = (b.a - a.a) * localT + a.a;
                return;
            }
        }
    }

    /**
     * Every preset ends at alpha 0, so an effect sampled up to t 1 fades out.
     */
    public static final ColorGradient INK_SINKING = new ColorGradient()
            .addKey(0.0f, 0xFFFFFF, 1.00f)
            .addKey(0.2f, 0x76E5FC, 0.95f)
            .addKey(0.55f, 0x1E3B70, 0.85f)
            .addKey(0.85f, 0x0A0D1A, 0.60f)
            .addKey(1.0f, 0x020306, 0.00f);

    public static final ColorGradient BLEED_CRIMSON = new ColorGradient()
            .addKey(0.0f, 0xFF7A7A, 1.00f)
            .addKey(0.18f, 0xE81424, 0.95f)
            .addKey(0.60f, 0x7D0711, 0.80f)
            .addKey(1.00f, 0x240205, 0.00f);

    public static final ColorGradient FIRE_RAMP = new ColorGradient()
            .addKey(0.0f, 0xFFFFFF, 1.00f)
            .addKey(0.15f, 0xFFEE55, 1.00f)
            .addKey(0.45f, 0xFF5500, 0.90f)
            .addKey(0.8f, 0x661100, 0.50f)
            .addKey(1.0f, 0x222222, 0.00f);

    public static final ColorGradient ELECTRIC_CYAN = new ColorGradient()
            .addKey(0.0f, 0xEEFFFF, 1.00f)
            .addKey(0.25f, 0x00F0FF, 1.00f)
            .addKey(0.65f, 0x7038FF, 0.80f)
            .addKey(1.00f, 0x220555, 0.00f);

    public static final ColorGradient GOLDEN_HOLY = new ColorGradient()
            .addKey(0.0f, 0xFFFFFF, 1.00f)
            .addKey(0.3f, 0xFFD700, 1.00f)
            .addKey(0.7f, 0xFFA500, 0.80f)
            .addKey(1.0f, 0x8B4500, 0.00f);

    /**
     * Alpha stays at 0.9 or above through 0.68, then drops to 0 over the last stretch.
     */
    public static final ColorGradient FRENZY_INK = new ColorGradient()
            .addKey(0.0f, 0xEEEEFF, 1.00f)
            .addKey(0.12f, 0xFF1828, 0.95f)
            .addKey(0.35f, 0x480810, 0.95f)
            .addKey(0.68f, 0x120C12, 0.90f)
            .addKey(1.00f, 0x020204, 0.00f);

}
