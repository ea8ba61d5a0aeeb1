/*
 * Collects easing curves as Ease functions that map progress t to an eased value, with the math in
 * private methods exposed through public constants. Most curves take 0 to 0 and 1 to 1; BELL and
 * pulse curves are low at both ends instead, and the back and elastic curves overshoot past the
 * 0..1 range.
 */
package com.obletra.shatteredpixeldungeon.mechanics.vfx;

public class Easing {
    public interface Ease { float get(float t); }
    public static final Ease LINEAR          = Easing::linear;
    public static final Ease EASE_OUT_QUAD   = Easing::easeOutQuad;

    private static float easeOutQuad(float t) { return t * (2f - t); }
    private static float linear(float t) {
        return t;
    }
    /**
     * Example: t 0.25 gives 2 * 0.0625 = 0.125, and t 0.75 gives -1 + 2.5 * 0.75 = 0.875,
     * mirroring it.
     */
    private static float easeInOutQuad(float t){ return t < 0.5f ? 2f * t * t : -1f + (4f - 2f * t) * t; }
    private static float easeInOutCubic(float t){ return t < 0.5f ? 4f * t * t * t : (t - 1f) * (2f * t - 2f) * (2f * t - 2f) + 1f; }
    private static float easeOutElastic(float t){
        // The ends are pinned to exactly 0 and 1; in between the curve overshoots 1 and settles
        // with a shrinking oscillation.
        if (t <= 0f) return 0f;
        if (t >= 1f) return 1f;
        float p = 0.3f, s = p / 4f;
        return (float)(Math.pow(2, -10f * t) * Math.sin((t - s) * (2 * Math.PI) / p) + 1f);
    }

    //bell curve peaking at the midpoint
    public static final Ease BELL            = Easing::bell;
    // rises quickly to a peak at 0.2, then decays back to 0
    public static final Ease BURST_PULSE     = pulse(0.20f);

    public static final Ease EASE_IN_QUAD   = Easing::easeInQuad;
    public static final Ease EASE_IN_OUT_QUAD = Easing::easeInOutQuad;
    public static final Ease EASE_IN_CUBIC  = Easing::easeInCubic;
    public static final Ease EASE_OUT_CUBIC = Easing::easeOutCubic;
    public static final Ease EASE_IN_OUT_CUBIC = Easing::easeInOutCubic;
    public static final Ease EASE_IN_EXPO = Easing::easeInExpo;
    public static final Ease EASE_OUT_EXPO = Easing::easeOutExpo;
    public static final Ease EASE_IN_BACK = Easing::easeInBack;
    public static final Ease EASE_OUT_BACK = Easing::easeOutBack;
    public static final Ease EASE_OUT_ELASTIC = Easing::easeOutElastic;

    /**
     * The t == 1 case is needed because 1 - 2^-10 falls short of 1; likewise easeInExpo pins t ==
     * 0, where 2^-10 is not 0.
     */
    private static float easeOutExpo(float t)     { return t == 1f ? 1f : 1f - (float) Math.pow(2, -10 * t); }
    private static float easeInExpo(float t)      { return t == 0f ? 0f : (float) Math.pow(2, 10 * (t - 1)); }
    /**
     * Dips below 0 early, e.g. t 0.3 gives 0.09 * (0.810 - 1.702), about -0.08; easeOutBack
     * mirrors this by rising above 1 before settling.
     */
    private static float easeInBack(float t)      { return t * t * (2.70158f * t - 1.70158f); }
    private static float easeOutBack(float t)     { float i = t - 1; return i * i * (2.70158f * i + 1.70158f) + 1; }

    private static float easeInQuad(float t)  { return t * t; }
    private static float easeOutCubic(float t){ float c = t - 1; return c * c * c + 1; }

    private static float easeInCubic(float t) { return t * t * t; }

    private static float bell(float t) {
        float u = (t - 0.5f) * 2f;
        // At t 0 or 1, u is ±1 and the value is e^-3, about 0.05, so the ends are low but not
        // zero.
        return (float) Math.exp(-3f * u * u);
    }

    public static Ease pulse(float peakAt) {
        // Clamping keeps p away from 0 and 1, so neither division below is by zero.
        final float p = Math.max(0.01f, Math.min(0.99f, peakAt));
        return t -> {
            if (t <= 0f) return 0f;
            if (t >= 1f) return 0f;
            if (t < p) { float u = t / p; return u * (2f - u); }       // 0 → 1, easeOutQuad
            float u = (t - p) / (1f - p);                  // 0 → 1 over the falling half
            // Example with peak 0.2: t 0.1 gives u 0.5 and 0.75 on the rise; t 0.6 gives u 0.5 and
            // 0.25 on the fall.
            return (1f - u) * (1f - u);                                // 1 → 0
        };
    }

}
