package com.obletra.shatteredpixeldungeon.effects;

import Easing2.Interpolation;

/**
 * Pure timeline math for the predator bite effect: three bites, each with an
 * anticipation, a snap shut and a short hit-stop.
 */
public final class PredatorTimeline {
    // Bite contact times (emitter time).
    public static final float[] BITES = {0.72f, 1.10f, 1.58f};
    // Anticipation duration before each bite.
    public static final float[] ANTIC = {0.20f, 0.20f, 0.32f};
    // Openness reached at the end of each anticipation.
    public static final float[] PEAK = {1.05f, 1.12f, 1.25f};
    // Hit-stop after each bite: time during which animation time stands still.
    public static final float[] STOP = {0.05f, 0.06f, 0.12f};
    // Openness the mouth settles back to after each bite.
    public static final float[] REST = {0.55f, 0.55f, 0.12f};

    static final float REVEAL_ATTACK = 0.14f;
    static final float REVEAL_OVERSHOOT = 1.2f;
    static final float REVEAL_SETTLE = 1.06f;
    static final float REVEAL_END = 1.80f;
    static final float FADE_END = 2.33f;

    public static float clamp01(float v) {
        if (v < 0f) return 0f;
        if (v > 1f) return 1f;
        return v;
    }

    public static float easeIn(float t) {
        t = clamp01(t);
        return t * t * t;
    }

    public static float easeInOut(float t) {
        t = clamp01(t);
        return Interpolation.mulSubMul(t, 2f, 3f, t * t);
    }

    public static float easeOutBack(float t, float overshoot) {
        t = clamp01(t) - 1f;
        return Interpolation.mulMulAdd(overshoot, t, t, (overshoot + 1f) * t * t * t + 1f);
    }

    /** Emitter time -> animation seconds (clamp-released as frozen time passes). */
    public static float animTime(float emitterTime) {
        float anim = emitterTime;
        for (int i = 0; i < BITES.length; i++) {
            if (emitterTime > BITES[i]) {
                anim -= Math.min(emitterTime - BITES[i], STOP[i]);
            }
        }
        return anim;
    }

    /** Animation-seconds rebase for the pop spring that starts at bite {@code i}. */
    public static float biteAnim(int i) {
        // Subtracts the full hit-stops of all earlier bites, so bite i's contact lands in
        // animation time. Example: biteAnim(2) = 1.58 - 0.11 = 1.47.
        float released = 0f;
        for (int k = 0; k < i; k++) {
            released += STOP[k];
        }
        return BITES[i] - released;
    }

    /** Index of the bite crossed this frame, or -1. */
    public static int biteCrossed(float from, float to) {
        for (int i = 0; i < BITES.length; i++) {
            // Open at from and closed at to, so with back-to-back frames each bite is reported
            // once; if one frame crosses two bites, only the lower index is returned.
            if (from < BITES[i] && to >= BITES[i]) {
                return i;
            }
        }
        return -1;
    }

    public static boolean finished(float emitterTime) {
        return emitterTime >= FADE_END;
    }

    /**
     * Mouth openness: opens after the reveal, winds up towards PEAK before each
     * bite, snaps shut to -0.06, then springs back to REST.
     */
    public static float openness(float t) {
        // t is animation time, to match biteAnim. The mouth stays shut until REVEAL_ATTACK, then
        // opens with an overshoot over 0.26 s, up to t = 0.40.
        if (t < REVEAL_ATTACK) {
            return 0f;
        }
        if (t < 0.40f) {
            return easeOutBack((t - REVEAL_ATTACK) / 0.26f, 1.9f);
        }
        for (int i = 0; i < BITES.length; i++) {
            float bt = biteAnim(i);
            // The snap takes the last 0.05 s before contact, and the wind-up takes the ANTIC[i]
            // before that. Bite 0: wind-up 0.47-0.67, snap 0.67-0.72.
            float pop = bt - 0.05f;
            float antic = pop - ANTIC[i];
            if (t < antic) {
                // With i = 0 this gets settled(-1), which is fully open (1).
                return settled(i - 1, t);
            }
            if (t < pop) {
                float w = easeInOut((t - antic) / ANTIC[i]);
                float quiet = settled(i - 1, t);
                // The jitter grows with each bite: amplitude 0.012, 0.024, 0.036.
                return (i + 1) * 0.012f * w * (float) Math.sin(t * 95f)
                        + Interpolation.lerp(PEAK[i], quiet, w, quiet);
            }
            if (t < bt) {
                // Cubic ease-in ends exactly at -0.06 on contact.
                float w = easeIn((t - pop) / 0.05f);
                return Interpolation.lerp(-0.06f, PEAK[i], w, PEAK[i]);
            }
        }
        return settled(BITES.length - 1, t);
    }

    private static float settled(int i, float t) {
        if (i < 0) {
            return 1f;
        }
        float endValue = REST[i];
        // At t = biteAnim(i) the spring is 1, so this gives REST - (REST + 0.06) = -0.06, the
        // snap's end value, with no jump.
        return endValue - spring(t - biteAnim(i), 24f, 9f) * (endValue + 0.06f);
    }

    /** Travelling Gaussian pulse after each bite, alternating in sign. */
    public static float wave(float t, float threat, float freq) {
        float total = 0f;
        for (int i = 0; i < BITES.length; i++) {
            // Uses emitter time: each pulse starts when its bite's hit-stop ends and lasts 0.25 s.
            // Bites 0 and 2 push positive, bite 1 negative.
            float u = t - BITES[i] - STOP[i];
            if (u < 0f || u > 0.25f) {
                continue;
            }
            float amp = Interpolation.divSubMul(u, 0.25f, 1f, 1.2f + 0.6f * i);
            float phase = threat - (freq - 260f * u);
            float gauss = phase / 5f;
            total += amp * (float) Math.exp(-gauss * gauss) * (i % 2 == 0 ? 1f : -1f);
        }
        return total;
    }

    /** Visibility: pops in with overshoot, holds, then fades out. */
    public static float reveal(float t) {
        if (t < REVEAL_ATTACK) {
            float p = easeOutBack(t / REVEAL_ATTACK, REVEAL_OVERSHOOT);
            // The overshoot is capped at REVEAL_SETTLE and kept from going negative.
            return Math.max(0f, Math.min(REVEAL_SETTLE, p));
        }
        // Fades out over 0.22 s from REVEAL_END.
        return t > REVEAL_END ? 1f - easeIn((t - REVEAL_END) / 0.22000003f) : 1f;
    }

    /** True during the first 0.02 seconds after each bite contact. */
    public static boolean impact(float t) {
        for (float bite : BITES) {
            if (t >= bite && t < bite + 0.02f) {
                return true;
            }
        }
        return false;
    }

    /** Sum of kicks (1.5 / 2.0 / 4.0), each spring-decayed after its bite's hit-stop. */
    public static float kick(float t) {
        float sum = 0f;
        float[] amp = {1.5f, 2f, 4f};
        for (int i = 0; i < BITES.length; i++) {
            if (t < BITES[i]) {
                continue;
            }
            float dt = t - BITES[i] - STOP[i];
            // Holds full amplitude through the hit-stop, then decays.
            sum += amp[i] * (dt > 0f ? spring(dt, 32f, 11f) : 1f);
        }
        return sum;
    }

    /** Hero offset: a short lunge arc, pulled back by a spring-decayed recoil after each bite. */
    public static float heroOffset(float t) {
        // A half-sine lunge that peaks at 2 at 0.15 animation seconds and is zero again from 0.30.
        float sway = 2f * (float) Math.sin(clamp01(animTime(t) / 0.30f) * Math.PI);
        for (int i = 0; i < BITES.length; i++) {
            if (t < BITES[i]) {
                continue;
            }
            float dt = t - BITES[i] - STOP[i];
            float amp = 1f + 0.5f * i;
            float osc;
            if (dt > 0f) {
                osc = spring(dt, 28f, 10f);
            } else {
                osc = 1f;
            }
            sway -= amp * osc;
        }
        return sway;
    }

    /** Red flash after the last bite, decaying over 0.45 seconds. */
    public static float redFlash(float t) {
        float dt = t - BITES[BITES.length - 1];
        if (dt < 0f || dt > 0.45f) {
            return 0f;
        }
        // At the 0.45 cutoff this is about 0.0044, so dropping to 0 there is barely visible.
        return (float) Math.exp(-dt * 10f) * 0.4f;
    }

    /** Damped cosine: cos(freq*t) * exp(-decay*t). */
    public static float spring(float t, float freq, float decay) {
        // Negative t returns 1, so callers hold full amplitude before a spring starts.
        if (t < 0f) return 1f;
        return (float) (Math.cos(freq * t) * Math.exp(-decay * t));
    }
}
