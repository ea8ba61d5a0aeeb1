/*
 * Renders an animated night sky as a fragment shader whose source is assembled here as a string.
 * The full variant draws a gradient, aurora, Milky Way, moon, several cloud decks, stars, a meteor
 * and motes; the Lite variant draws fewer and cheaper layers and no moon. buildShader runs twice,
 * once per variant, at class initialization, and active() chooses which script to use from a
 * setting. applyLunarPhase turns wall-clock time into the moon's lit direction and illuminated
 * fraction through computeLunarPhaseState. It keeps the result in static fields shared by every
 * instance and recomputes it at most once per second. The shader reads only uniforms, the UV
 * varying and gl_FragCoord, with no textures.
 */
package com.obletra.shatteredpixeldungeon.ui;

import com.obletra.shatteredpixeldungeon.SPDSettings;
import com.watabou.glscripts.Script;
import com.watabou.glwrap.Uniform;
import com.watabou.noosa.NoosaScript;

/**
 * The two variants differ only in the source that shader() returns; every Uniform field and the
 * lunar-phase upload reach Lite through inheritance.
 */
public class CloudSkyScript extends NoosaScript {

    // Fixed observer latitude used to orient the moon's lit side on screen.
    private static final double OBSERVER_LAT_RAD = Math.toRadians(34.75);

    /**
     * Each handle is looked up by name when an instance is built, and every name matches a uniform
     * declared in both shader sources, so the same fields serve both variants. uTime drives every
     * drifting, twinkling and meteor effect; meteor cycles use floor(uTime / period), so a new
     * meteor path comes each period.
     */
    public Uniform uTime = uniform("uTime");
    /**
     * uAspect multiplies vUV.x so noise and star cells stay square on wide screens. The full
     * main() and both meteor routines clamp it to 0.55..2.50 first, while the lite main() uses it
     * unclamped for px.
     */
    public Uniform uAspect = uniform("uAspect");
    /**
     * In lite the lower frame is scaled by 1 - smoothstep(0.28, 1, py) * uDarkness, so uDarkness 1
     * turns py = 1 black; the full shader scales uDarkness by 0.903 first, leaving about 10%
     * there.
     */
    public Uniform uDarkness = uniform("uDarkness");
    /**
     * Read only by the full shader, as xyz = lit direction and w = illuminated fraction;
     * applyLunarPhase is the only writer here.
     */
    public Uniform uMoonPhase = uniform("uMoonPhase");
    /**
     * The three sky stops blend from top to horizon: uSkyTop to uSkyMid over py 0..0.52, then
     * toward uSkyHor from about py 0.42 onward.
     */
    public Uniform uSkyTop = uniform("uSkyTop");
    public Uniform uSkyMid = uniform("uSkyMid");
    public Uniform uSkyHor = uniform("uSkyHor");
    /**
     * uCloudFar is the lite far-deck color and a mix input in the full one; uCloudDark, uCloudMid
     * and uCloudRim are the shadow, body and lit-edge tones that the main and foreground decks
     * blend between.
     */
    public Uniform uCloudFar = uniform("uCloudFar");
    public Uniform uCloudDark = uniform("uCloudDark");
    public Uniform uCloudMid = uniform("uCloudMid");
    public Uniform uCloudRim = uniform("uCloudRim");
    /**
     * uCirrusCol and uStarCol also feed derived tints such as the aurora, meteor trail, motes and,
     * in the full shader, the moon glow, so changing them shifts more than cirrus and stars.
     */
    public Uniform uCirrusCol = uniform("uCirrusCol");
    public Uniform uStarCol = uniform("uStarCol");

    /**
     * Static accessor so the nested Lite class can return the private SHADER_LITE string from its
     * shader() override.
     */
    public static String getShaderLite() { return SHADER_LITE; }

    /**
     * The setting is read on each call, so a change takes effect the next time active() runs; the
     * returned script is whatever Script.use gives for the chosen class, and either class is a
     * CloudSkyScript.
     */
    public static CloudSkyScript active() {
        return Script.use(SPDSettings.useOptimizedCloudSky()
                ? Lite.class
                : CloudSkyScript.class);
    }

    /**
     * Wall-clock second of the last moon computation, shared by all instances. Starting at
     * Long.MIN_VALUE means the first applyLunarPhase call that gets past the location check always
     * computes, because currentTimeMillis()/1000 can never equal that value.
     */
    private static long lastMoonSec = Long.MIN_VALUE;
    // Moon state used until the first phase computation runs.
    private static final float[] cachedMoonState = new float[]{-0.89f, 0.25f, 0.43f, 0.71f};

    /**
     * Both sources are built once when the class initializes, so the long string concatenation in
     * buildShader never runs per frame or per instance.
     */
    private static final String SHADER_HIGH = buildShader(false);

    /**
     * buildShader reads no other static field, so its order relative to SHADER_HIGH and the
     * moon-cache fields does not matter.
     */
    private static final String SHADER_LITE = buildShader(true);

    /**
     * Full-quality source; Lite replaces only this method.
     */
    @Override
    public String shader() {
        return SHADER_HIGH;
    }

    // Reduced-cost variant, used when the optimized cloud sky setting is enabled.
    public static class Lite extends CloudSkyScript {
        /**
         * Lite inherits every Uniform field and applyLunarPhase unchanged. Its fragment program
         * draws no moon, uses one simpler star function, and has no self-shadow, god-ray or mote
         * pass.
         */
        @Override public String shader() { return getShaderLite(); }
    }

    // Builds the shader source. When lite is true, cheaper hashes, noise and cloud decks are used;
    // both variants are fully procedural and driven by uniforms.
    private static String buildShader(boolean lite) {

        // hash12 and hash11 map coordinates to a pseudo-random value in [0,1) using only fract,
        // dot and multiplies, so the same input always gives the same value. All noise, star
        // placement and meteor paths rest on them. The HIGH variant first wraps inputs with mod
        // 289.0, which keeps large arguments small before the multiplies; these include cell ids
        // that grow as uTime scrolls the noise. The lite variant feeds inputs in directly.
        // Changing either hash alters every cloud shape and star position.
        String lib = lite
                ?
                // ---- LITE: polynomial hashes without the mod-289 input wrap ----
                "// mod-free polynomial hashes; Archs wraps cloudTime safely\n"
             +  "float hash12(vec2 p) {\n"
             +  "\tvec3 p3 = fract(vec3(p.xyx) * 0.1031);\n"
             +  "\tp3 += dot(p3, p3.yzx + 33.33);\n"
             +  "\treturn fract((p3.x + p3.y) * p3.z);\n"
             +  "}\n\n"
             +  "float hash11(float p) {\n"
             +  "\tp = fract(p * 0.1031);\n"
             +  "\tp *= p + 33.33;\n"
             +  "\tp *= p + p;\n"
             +  "\treturn fract(p);\n"
             +  "}\n\n"
                :
                // ---- HIGH: polynomial hashes with inputs wrapped to 289 ----
                "// Sine-free polynomial hashes safe for GLES mediump precision\n"
             +  "float hash12(vec2 p) {\n"
             +  "\tvec2 pm = mod(p, 289.0);\n"
             +  "\tvec3 p3 = fract(vec3(pm.xyx) * 0.1031);\n"
             +  "\tp3 += dot(p3, p3.yzx + 33.33);\n"
             +  "\treturn fract((p3.x + p3.y) * p3.z);\n"
             +  "}\n\n"
             +  "float hash11(float p) {\n"
             +  "\tp = mod(p, 289.0);\n"
             +  "\tp = fract(p * 0.1031);\n"
             +  "\tp *= p + 33.33;\n"
             +  "\tp *= p + p;\n"
             +  "\treturn fract(p);\n"
             +  "}\n\n";

        // Value noise: smoothstep fade for LITE, quintic fade for HIGH.
        lib += lite
             ? "float vnoise(vec2 x) {\n"
             + "\tvec2 i = floor(x);\n"
             + "\tvec2 f = fract(x);\n"
             + "\tvec2 u = f * f * (3.0 - 2.0 * f);\n"
             : "// Quintic C2-continuous value noise for silky grid-free volumetric billows\n"
             + "float vnoise(vec2 x) {\n"
             + "\tvec2 i = floor(x);\n"
             + "\tvec2 f = fract(x);\n"
             + "\tvec2 u = f * f * f * (f * (f * 6.0 - 15.0) + 10.0);\n";
        // vnoise hashes the four corners of the integer cell around x and blends them bilinearly
        // with the fade weights u, giving a continuous value in [0,1). nextOctave rotates p by the
        // unit matrix (0.80, -0.60; 0.60, 0.80), about 36.9 degrees, then scales it, so octaves do
        // not line up on one grid. Each fbmN sums N octaves with amplitudes 0.5, 0.5*gain,
        // 0.5*gain^2 and so on, then multiplies by invNorm. When invNorm is the reciprocal of that
        // sum, the result stays in [0,1): fbm3 with gain 0.5 sums 0.875, and 1/0.875 = 1.1428571.
        lib += "\tfloat a = hash12(i);\n"
             + "\tfloat b = hash12(i + vec2(1.0, 0.0));\n"
             + "\tfloat c = hash12(i + vec2(0.0, 1.0));\n"
             + "\tfloat d = hash12(i + vec2(1.0, 1.0));\n"
             + "\treturn mix(mix(a, b, u.x), mix(c, d, u.x), u.y);\n"
             + "}\n\n"
             + "vec2 nextOctave(vec2 p) {\n"
             // 0.80/0.60 rotation and rescale between octaves (HIGH also adds an offset).
             + (lite ? "\treturn vec2(0.80 * p.x - 0.60 * p.y, 0.60 * p.x + 0.80 * p.y) * 2.07;\n"
                     : "\treturn vec2(0.80 * p.x - 0.60 * p.y, 0.60 * p.x + 0.80 * p.y) * 2.04 + vec2(1.7, 9.2);\n")
             + "}\n\n"
             // fbm variants take a per-octave gain and a precomputed normalization reciprocal invNorm.
             + "float fbm2(vec2 p, float gain, float invNorm) {\n"
             + "\tfloat total = 0.5 * vnoise(p);\n"
             + "\tp = nextOctave(p);\n"
             + "\ttotal += (0.5 * gain) * vnoise(p);\n"
             + "\treturn total * invNorm;\n"
             + "}\n\n"
             + "float fbm3(vec2 p, float gain, float invNorm) {\n"
             + "\tfloat total = 0.0, amp = 0.5;\n"
             + "\tfor (int i = 0; i < 3; i++) { total += amp * vnoise(p); p = nextOctave(p); amp *= gain; }\n"
             + "\treturn total * invNorm;\n"
             + "}\n\n"
             + "float fbm4(vec2 p, float gain, float invNorm) {\n"
             + "\tfloat total = 0.0, amp = 0.5;\n"
             + "\tfor (int i = 0; i < 4; i++) { total += amp * vnoise(p); p = nextOctave(p); amp *= gain; }\n"
             + "\treturn total * invNorm;\n"
             + "}\n\n"
             + "float fbm5(vec2 p, float gain, float invNorm) {\n"
             + "\tfloat total = 0.0, amp = 0.5;\n"
             + "\tfor (int i = 0; i < 5; i++) { total += amp * vnoise(p); p = nextOctave(p); amp *= gain; }\n"
             + "\treturn total * invNorm;\n"
             + "}\n\n"
             + (lite ? "" :
               "float fbm6(vec2 p, float gain, float invNorm) {\n"
             + "\tfloat total = 0.0, amp = 0.5;\n"
             + "\tfor (int i = 0; i < 6; i++) { total += amp * vnoise(p); p = nextOctave(p); amp *= gain; }\n"
             + "\treturn total * invNorm;\n"
             + "}\n\n");

        // Lite variant: two twinkling star layers, a simple shooting star and cheaper cloud decks.
        if (lite) {
            // The vertex program comes first, transforming aXYZW and passing aUV through; a lone
            // "//" line follows, then the fragment program. The fragment works in px =
            // vUV.x*uAspect and py = vUV.y, with py 0 at the top of the gradient. Each layer is
            // computed only inside its own py band and keeps alpha 0 elsewhere. Cirrus and far
            // decks are also skipped once mainAlpha reaches 0.97. Layers are then mixed in a fixed
            // order, so later ones cover earlier ones. centerClear thins upper layers near the
            // middle: at top centre it is 1 - 0.58 = 0.42, and it reaches 1 below py 0.48.
            return
                "uniform mat4 uCamera;\n" +
                "uniform mat4 uModel;\n" +

                "attribute vec4 aXYZW;\n" +
                "attribute vec2 aUV;\n" +
                "varying vec2 vUV;\n" +

                "void main() {\n" +
                "\tgl_Position = uCamera * uModel * aXYZW;\n" +
                "\tvUV = aUV;\n" +
                "}\n" +

                "//\n" +

                "#ifdef GL_ES\n" +
                "\t#ifdef GL_FRAGMENT_PRECISION_HIGH\n" +
                "\t\tprecision highp float;\n" +
                "\t#else\n" +
                "\t\tprecision mediump float;\n" +
                "\t#endif\n" +
                "#endif\n" +

                "varying vec2 vUV;\n" +

                "uniform vec4 uColorM;\n" +
                "uniform vec4 uColorA;\n" +
                "uniform float uDesaturate;\n" +

                "uniform float uTime;\n" +
                "uniform float uAspect;\n" +
                "uniform float uDarkness;\n" +
                "uniform vec4 uMoonPhase;\n" +

                "uniform vec4 uSkyTop;\n" +
                "uniform vec4 uSkyMid;\n" +
                "uniform vec4 uSkyHor;\n" +
                "uniform vec4 uCloudFar;\n" +
                "uniform vec4 uCloudDark;\n" +
                "uniform vec4 uCloudMid;\n" +
                "uniform vec4 uCloudRim;\n" +
                "uniform vec4 uCirrusCol;\n" +
                "uniform vec4 uStarCol;\n\n" +
                lib +
                "float starLayer(vec2 p, float scale, float thresh, float radScale, float speed) {\n" +
                "\tvec2 sp = p * scale;\n" +
                "\tvec2 id = floor(sp);\n" +
                "\tvec2 gv = fract(sp) - 0.5;\n" +
                "\tfloat rnd = hash12(id);\n" +
                "\tfloat keep = step(thresh, rnd);\n" +
                "\tvec2 offs = vec2(hash12(id + vec2(17.3, 9.1)), hash12(id + vec2(41.9, 27.7))) - 0.5;\n" +
                "\tgv -= offs * 0.54;\n" +
                "\tfloat d2 = dot(gv, gv);\n" +
                "\tfloat phase = mod(uTime * speed + rnd * 62.83185, 6.2831853);\n" +
                "\tfloat tw = 0.5 + 0.5 * sin(phase);\n" +
                "\tfloat twinkle = 0.20 + 0.85 * tw * tw;\n" +
                "\tfloat glint = exp(-abs(gv.x) * 95.0) * exp(-abs(gv.y) * 14.0)\n" +
                "\t            + exp(-abs(gv.y) * 95.0) * exp(-abs(gv.x) * 14.0);\n" +
                "\tfloat core = exp(-d2 * radScale) + 0.35 * glint * step(0.955, rnd);\n" +
                "\treturn keep * core * twinkle;\n" +
                "}\n\n" +

                "float shootingStar(vec2 uv) {\n" +
                "\tfloat period = 5.2;\n" +
                "\tfloat cyc = floor(uTime / period);\n" +
                "\tfloat lt = fract(uTime / period);\n" +
                "\tfloat visWin = smoothstep(0.16, 0.21, lt) * (1.0 - smoothstep(0.38, 0.46, lt));\n" +
                "\tif (visWin <= 0.001) return 0.0;\n" +
                "\tfloat prog = clamp((lt - 0.16) / 0.30, 0.0, 1.0);\n" +
                "\tfloat onRight = step(0.45, hash11(cyc * 3.1 + 1.0));\n" +
                "\tfloat sx = mix(0.07 + 0.15 * hash11(cyc * 13.7 + 2.1), 0.73 + 0.16 * hash11(cyc * 13.7 + 2.1), onRight);\n" +
                "\tfloat sy = 0.06 + 0.11 * hash11(cyc * 7.3 + 5.9);\n" +
                "\tvec2 dir = normalize(vec2(mix(0.88, -0.88, onRight), 0.36));\n" +
                "\tvec2 head = vec2(sx, sy) + dir * (prog * 0.22);\n" +
                "\tfloat safeAspect = clamp(uAspect, 0.55, 2.50);\n" +
                "\tvec2 rel = vec2((uv.x - head.x) * safeAspect, uv.y - head.y);\n" +
                "\tvec2 dirAsp = normalize(vec2(dir.x * safeAspect, dir.y));\n" +
                "\tfloat along = dot(rel, dirAsp);\n" +
                "\tfloat perp = abs(rel.x * dirAsp.y - rel.y * dirAsp.x);\n" +
                "\tfloat tailLen = 0.16 * (0.4 + 0.6 * sin(prog * 3.14159));\n" +
                "\tfloat inTail = smoothstep(-tailLen, 0.002, along) * (1.0 - smoothstep(0.0, 0.007, along));\n" +
                "\tfloat w = mix(0.0015, 0.0042, smoothstep(-tailLen, 0.0, along));\n" +
                "\tfloat lineMask = smoothstep(w, 0.0, perp);\n" +
                "\tfloat fadeTail = smoothstep(-tailLen, 0.0, along);\n" +
                "\tfadeTail *= fadeTail;\n" +
                "\treturn visWin * inTail * lineMask * fadeTail * 0.92;\n" +
                "}\n\n" +

                "void main() {\n" +
                "\tfloat px = vUV.x * uAspect;\n" +
                "\tfloat py = vUV.y;\n\n" +

                "\tfloat t1 = smoothstep(0.0, 0.52, py);\n" +
                "\tfloat t2 = smoothstep(0.42, 0.95, py);\n" +
                "\tvec3 col = mix(mix(uSkyTop.rgb, uSkyMid.rgb, t1), uSkyHor.rgb, t2);\n\n" +

                "\tfloat dxCenter = (px - uAspect * 0.5) / 0.38;\n" +
                "\tfloat upperMask = 1.0 - smoothstep(0.28, 0.48, py);\n" +
                "\tfloat centerClear = 1.0 - 0.58 * exp(-dxCenter * dxCenter) * upperMask;\n\n" +

                "\tif (py < 0.65) {\n" +
                "\t\tfloat ax = px * 0.95 - uTime * 0.032;\n" +
                "\t\tfloat ay = py * 1.45 + uTime * 0.014;\n" +
                "\t\tfloat aw = fbm2(vec2(ax * 0.9, ay * 0.9), 0.5, 1.3333333);\n" +
                "\t\tfloat aPhase = mod(uTime * 0.35, 6.2831853);\n" +
                "\t\tfloat wave = 0.5 + 0.5 * sin(px * 2.1 - py * 1.6 - aPhase + aw * 3.2);\n" +
                "\t\tfloat aEnv = smoothstep(0.04, 0.24, py) * (1.0 - smoothstep(0.32, 0.62, py));\n" +
                "\t\tfloat aurora = smoothstep(0.36, 0.84, aw) * wave * aEnv * centerClear * 0.16;\n" +
                "\t\tcol = mix(col, mix(uCirrusCol.rgb, uCloudRim.rgb, 0.45), aurora);\n" +
                "\t}\n\n" +

                "\tfloat mainAlpha = 0.0;\n" +
                "\tvec3 cloudRgb = uCloudMid.rgb;\n" +
                "\tif (py > 0.33) {\n" +
                "\t\tfloat mx = px * 2.40 + 11.3 - uTime * 0.072;\n" +
                "\t\tfloat my = py * 3.80 + 4.9;\n" +
                "\t\tfloat qx = fbm2(vec2(mx * 0.65 - uTime * 0.028, my * 0.65 + uTime * 0.022), 0.5, 1.3333333);\n" +
                "\t\tfloat qy = fbm2(vec2(mx * 0.65 + 5.2 + uTime * 0.024, my * 0.65 + 1.3 - uTime * 0.026), 0.5, 1.3333333);\n" +
                "\t\tfloat wx = mx + 0.48 * qx;\n" +
                "\t\tfloat wy = my + 0.38 * qy;\n" +
                "\t\tfloat mainF = fbm5(vec2(wx, wy), 0.48, 1.0835574);\n" +
                "\t\tfloat sunF = fbm3(vec2(wx - 0.06, wy - 0.11), 0.46, 1.1964585);\n" +
                "\t\tmainAlpha = smoothstep(0.45, 0.67, mainF + (py - 0.48) * 0.62) * smoothstep(0.35, 0.50, py);\n" +
                "\t\tfloat litDiff = clamp((mainF - sunF) * 2.7 + 0.43, 0.0, 1.0);\n" +
                "\t\tfloat puffCore = smoothstep(0.36, 0.72, mainF);\n" +
                "\t\tfloat topRim = smoothstep(0.40, 0.80, litDiff) * puffCore * (1.0 - smoothstep(0.60, 0.94, py) * 0.55);\n" +
                "\t\tfloat midFill = smoothstep(0.22, 0.68, mainF);\n" +
                "\t\tcloudRgb = mix(uCloudDark.rgb, uCloudMid.rgb, midFill);\n" +
                "\t\tcloudRgb = mix(cloudRgb, uCloudRim.rgb, topRim * 0.86);\n" +
                "\t}\n\n" +

                "\tfloat cirrusAlpha = 0.0;\n" +
                "\tif (py > 0.12 && py < 0.66 && mainAlpha < 0.97) {\n" +
                "\t\tfloat cx = px * 1.45 + 3.1 - uTime * 0.026;\n" +
                "\t\tfloat cy = py * 4.80 + 1.7 + uTime * 0.007;\n" +
                "\t\tfloat cwarp = fbm2(vec2(cx * 0.7 - uTime * 0.015, cy * 0.5 + uTime * 0.012), 0.5, 1.3333333);\n" +
                "\t\tfloat cirrusN = fbm4(vec2(cx + 0.92 * cwarp, cy + 0.40 * cwarp), 0.5, 1.0666667);\n" +
                "\t\tfloat cirrusEnv = smoothstep(0.14, 0.34, py) * (1.0 - smoothstep(0.42, 0.64, py));\n" +
                "\t\tcirrusAlpha = smoothstep(0.49, 0.74, cirrusN) * cirrusEnv * centerClear * 0.34;\n" +
                "\t}\n\n" +

                "\tfloat farAlpha = 0.0;\n" +
                "\tif (py > 0.32 && mainAlpha < 0.97) {\n" +
                "\t\tfloat fx = px * 2.10 + 7.4 - uTime * 0.042;\n" +
                "\t\tfloat fy = py * 3.60 + 2.2;\n" +
                "\t\tfloat fw = fbm2(vec2(fx * 0.8 + uTime * 0.018, fy * 0.8 - uTime * 0.014), 0.5, 1.3333333);\n" +
                "\t\tfloat farN = fbm4(vec2(fx + 0.9 * fw, fy + 0.6 * fw), 0.5, 1.0666667);\n" +
                "\t\tfloat farEnv = smoothstep(0.34, 0.55, py) * (1.0 - smoothstep(0.78, 1.0, py) * 0.28);\n" +
                "\t\tfarAlpha = smoothstep(0.41, 0.67, farN + (py - 0.42) * 0.38) * farEnv * 0.56;\n" +
                "\t}\n\n" +

                "\tfloat foreAlpha = 0.0;\n" +
                "\tvec3 foreRgb = uCloudDark.rgb;\n" +
                "\tif (py > 0.46) {\n" +
                "\t\tfloat fx2 = px * 1.75 + 21.7 - uTime * 0.125;\n" +
                "\t\tfloat fy2 = py * 3.30 + 8.4;\n" +
                "\t\tfloat fw2 = fbm2(vec2(fx2 * 0.65 + uTime * 0.032, fy2 * 0.65 - uTime * 0.024), 0.5, 1.3333333);\n" +
                "\t\tfloat fwx = fx2 + 0.42 * fw2;\n" +
                "\t\tfloat fwy = fy2 + 0.32 * fw2;\n" +
                "\t\tfloat foreF = fbm4(vec2(fwx, fwy), 0.48, 1.0983025);\n" +
                "\t\tfloat foreSun = fbm2(vec2(fwx - 0.05, fwy - 0.09), 0.46, 1.3698630);\n" +
                "\t\tforeAlpha = smoothstep(0.48, 0.72, foreF + (py - 0.64) * 0.76) * smoothstep(0.48, 0.70, py) * 0.84;\n" +
                "\t\tfloat foreLit = clamp((foreF - foreSun) * 2.4 + 0.38, 0.0, 1.0) * smoothstep(0.36, 0.72, foreF);\n" +
                "\t\tforeRgb = mix(uCloudDark.rgb, uCloudRim.rgb, foreLit * 0.58);\n" +
                "\t}\n\n" +

                "\tfloat starVis = 0.0, meteor = 0.0;\n" +
                "\tif (py < 0.44) {\n" +
                "\t\tvec2 starUv = vec2(px - uTime * 0.004, py);\n" +
                "\t\tfloat s1 = starLayer(starUv, 13.0, 0.88, 680.0, 2.2);\n" +
                "\t\tfloat s2 = starLayer(starUv + vec2(3.7, 1.9), 22.0, 0.90, 820.0, 3.1) * 0.75;\n" +
                "\t\tfloat cloudOcc = clamp(cirrusAlpha * 1.4 + farAlpha + mainAlpha, 0.0, 1.0);\n" +
                "\t\tfloat skyEnv = 1.0 - smoothstep(0.22, 0.43, py);\n" +
                "\t\tstarVis = clamp(max(s1, s2), 0.0, 1.0) * skyEnv * (1.0 - cloudOcc) * centerClear * 0.95;\n" +
                "\t\tmeteor = shootingStar(vUV) * (1.0 - clamp(cirrusAlpha * 1.2 + farAlpha + mainAlpha, 0.0, 1.0));\n" +
                "\t}\n\n" +

                "\tcol = mix(col, uCirrusCol.rgb, cirrusAlpha);\n" +
                "\tcol = mix(col, uCloudFar.rgb, farAlpha);\n" +
                "\tcol = mix(col, cloudRgb, mainAlpha);\n" +
                "\tcol = mix(col, foreRgb, foreAlpha);\n" +
                "\tcol = mix(col, uStarCol.rgb, starVis);\n" +
                "\tcol += mix(uCloudRim.rgb, uStarCol.rgb, 0.55) * meteor;\n" +
                "\tcol *= (1.0 - smoothstep(0.28, 1.0, py) * uDarkness);\n" +
                "\tcol = col * uColorM.rgb + uColorA.rgb;\n" +
                "\tfloat lum = dot(col, vec3(0.299, 0.587, 0.114));\n" +
                "\tcol = mix(col, vec3(lum), uDesaturate);\n" +
                "\tgl_FragColor = vec4(col, uColorM.a);\n" +
                "}\n";
        }

        // The vertex stage and uniform block match the lite program, so one set of Uniform fields
        // fits both. The moon sits at (0.815*aspect, 0.170), and dirToMoon steers the self-shadow
        // taps, the far and foreground rim lighting and the god-ray chord. On the disc, nMoon is a
        // hemisphere normal with +z toward the viewer, so a lit direction of (0,0,-1) gives
        // regolith 0 and leaves only earthshine, while (0,0,1) lights the face. Main-deck light is
        // beer = exp(-2.85*optDepth) from three taps toward the moon. The tonemap maps 1.0 to
        // 1.14/1.28 ≈ 0.89, and the dither adds at most ±0.5/255.
        return
                "uniform mat4 uCamera;\n" +
                "uniform mat4 uModel;\n" +

                "attribute vec4 aXYZW;\n" +
                "attribute vec2 aUV;\n" +
                "varying vec2 vUV;\n" +

                "void main() {\n" +
                "\tgl_Position = uCamera * uModel * aXYZW;\n" +
                "\tvUV = aUV;\n" +
                "}\n" +

                "//\n" +

                "#ifdef GL_ES\n" +
                "\t#ifdef GL_FRAGMENT_PRECISION_HIGH\n" +
                "\t\tprecision highp float;\n" +
                "\t#else\n" +
                "\t\tprecision mediump float;\n" +
                "\t#endif\n" +
                "#endif\n" +

                "varying vec2 vUV;\n" +

                "uniform vec4 uColorM;\n" +
                "uniform vec4 uColorA;\n" +
                "uniform float uDesaturate;\n" +

                "uniform float uTime;\n" +
                "uniform float uAspect;\n" +
                "uniform float uDarkness;\n" +
                "uniform vec4 uMoonPhase;\n" +

                "uniform vec4 uSkyTop;\n" +
                "uniform vec4 uSkyMid;\n" +
                "uniform vec4 uSkyHor;\n" +
                "uniform vec4 uCloudFar;\n" +
                "uniform vec4 uCloudDark;\n" +
                "uniform vec4 uCloudMid;\n" +
                "uniform vec4 uCloudRim;\n" +
                "uniform vec4 uCirrusCol;\n" +
                "uniform vec4 uStarCol;\n\n" +
                lib +

                // main cloud deck density with a two-stage domain warp
                "float mainCloudSample(vec2 p, float py) {\n" +
                "\tfloat mx = p.x * 2.35 + 11.3 - uTime * 0.056;\n" +
                "\tfloat my = py * 3.70 + 4.9;\n" +
                "\tfloat qx = fbm3(vec2(mx * 0.60 - uTime * 0.020, my * 0.60 + uTime * 0.017), 0.5, 1.1428571);\n" +
                "\tfloat qy = fbm3(vec2(mx * 0.60 + 5.2 + uTime * 0.018, my * 0.60 + 1.3 - uTime * 0.019), 0.5, 1.1428571);\n" +
                "\tvec2 w1 = vec2(mx + 0.52 * qx, my + 0.38 * qy);\n" +
                "\tfloat rx = fbm3(w1 * 1.18 + vec2(uTime * 0.024, -uTime * 0.016), 0.5, 1.1428571);\n" +
                "\tvec2 w2 = w1 + vec2(0.18 * rx, -0.14 * rx);\n" +
                "\treturn fbm6(w2, 0.50, 1.0158730);\n" +
                "}\n\n" +

                // cheaper main-deck density, used for self-shadow taps and god-ray occlusion
                "float mainCloudShadowSample(vec2 p, float py) {\n" +
                "\tfloat mx = p.x * 2.35 + 11.3 - uTime * 0.056;\n" +
                "\tfloat my = py * 3.70 + 4.9;\n" +
                "\tfloat qx = vnoise(vec2(mx * 0.60 - uTime * 0.020, my * 0.60 + uTime * 0.017));\n" +
                "\tfloat qy = vnoise(vec2(mx * 0.60 + 5.2 + uTime * 0.018, my * 0.60 + 1.3 - uTime * 0.019));\n" +
                "\treturn fbm4(vec2(mx + 0.45 * qx, my + 0.33 * qy), 0.48, 1.0983025);\n" +
                "}\n\n" +

                // colored twinkling star layer with optional diffraction spikes
                "vec4 starLayerColored(vec2 p, float scale, float thresh, float radScale, float speed, float spikeStrength) {\n" +
                "\tvec2 sp = p * scale;\n" +
                "\tvec2 id = floor(sp);\n" +
                "\tvec2 gv = fract(sp) - 0.5;\n" +
                "\tfloat rnd = hash12(id);\n" +
                "\tif (rnd < thresh) return vec4(0.0);\n" +
                "\tvec2 offs = vec2(hash12(id + vec2(17.3, 9.1)), hash12(id + vec2(41.9, 27.7))) - 0.5;\n" +
                "\tgv -= offs * 0.60;\n" +
                "\tfloat d2 = dot(gv, gv);\n" +
                "\tfloat phase = mod(uTime * speed + rnd * 62.83185, 6.2831853);\n" +
                "\tfloat tw = 0.5 + 0.5 * sin(phase);\n" +
                "\tfloat twinkle = 0.25 + 0.85 * tw * tw;\n" +
                "\tfloat core = exp(-d2 * radScale) + 0.14 * exp(-d2 * radScale * 0.18);\n" +
                "\tfloat isBright = step(0.955, rnd);\n" +
                "\tfloat crossGlint = exp(-abs(gv.x) * 145.0) * exp(-abs(gv.y) * 18.0)\n" +
                "\t                 + exp(-abs(gv.y) * 145.0) * exp(-abs(gv.x) * 18.0);\n" +
                "\tvec2 dg = vec2(gv.x + gv.y, gv.x - gv.y) * 0.7071;\n" +
                "\tfloat diagGlint = exp(-abs(dg.x) * 170.0) * exp(-abs(dg.y) * 32.0)\n" +
                "\t                + exp(-abs(dg.y) * 170.0) * exp(-abs(dg.x) * 32.0);\n" +
                "\tfloat intensity = (core + spikeStrength * isBright * (0.48 * crossGlint + 0.16 * diagGlint)) * twinkle;\n" +
                "\tfloat temp = hash12(id + vec2(73.1, 19.7));\n" +
                "\tvec3 coolTint = mix(uStarCol.rgb, uCirrusCol.rgb, 0.30) + vec3(-0.04, 0.01, 0.08);\n" +
                "\tvec3 warmTint = mix(uStarCol.rgb, vec3(1.0, 0.93, 0.80), 0.35);\n" +
                "\treturn vec4(mix(coolTint, warmTint, temp) * intensity, intensity);\n" +
                "}\n\n" +

                // meteor with a glowing, fading tail and a bright head
                "float shootingStar(vec2 uv) {\n" +
                "\tfloat period = 4.6;\n" +
                "\tfloat cyc = floor(uTime / period);\n" +
                "\tfloat lt = fract(uTime / period);\n" +
                "\tfloat visWin = smoothstep(0.14, 0.19, lt) * (1.0 - smoothstep(0.42, 0.50, lt));\n" +
                "\tif (visWin <= 0.001) return 0.0;\n" +
                "\tfloat prog = clamp((lt - 0.14) / 0.34, 0.0, 1.0);\n" +
                "\tfloat onRight = step(0.68, hash11(cyc * 3.1 + 1.0));\n" +
                "\tfloat sx = mix(0.08 + 0.18 * hash11(cyc * 13.7 + 2.1), 0.58 + 0.08 * hash11(cyc * 13.7 + 2.1), onRight);\n" +
                "\tfloat sy = 0.07 + 0.10 * hash11(cyc * 7.3 + 5.9);\n" +
                "\tvec2 dir = normalize(vec2(mix(0.88, -0.88, onRight), 0.34));\n" +
                "\tvec2 head = vec2(sx, sy) + dir * (prog * 0.24);\n" +
                "\tfloat safeAspect = clamp(uAspect, 0.55, 2.50);\n" +
                "\tvec2 rel = vec2((uv.x - head.x) * safeAspect, uv.y - head.y);\n" +
                "\tvec2 dirAsp = normalize(vec2(dir.x * safeAspect, dir.y));\n" +
                "\tfloat along = dot(rel, dirAsp);\n" +
                "\tfloat perp = abs(rel.x * dirAsp.y - rel.y * dirAsp.x);\n" +
                "\tfloat tailLen = 0.18 * (0.45 + 0.55 * sin(prog * 3.14159));\n" +
                "\tfloat inTail = smoothstep(-tailLen, 0.002, along) * (1.0 - smoothstep(0.0, 0.007, along));\n" +
                "\tfloat w = mix(0.0008, 0.0034, smoothstep(-tailLen, 0.0, along));\n" +
                "\tfloat lineMask = smoothstep(w, 0.0, perp);\n" +
                "\tfloat glowMask = exp(-perp * 220.0) * 0.26;\n" +
                "\tfloat fadeTail = smoothstep(-tailLen, 0.0, along);\n" +
                "\tfadeTail *= fadeTail;\n" +
                "\tfloat headSpark = exp(-dot(rel, rel) * 24000.0) * 1.15;\n" +
                "\treturn visWin * ((inTail * (lineMask + glowMask) * fadeTail) + headSpark) * 0.92;\n" +
                "}\n\n" +

                // faint drifting atmospheric dust motes
                "float atmosphericMotes(vec2 p) {\n" +
                "\tfloat acc = 0.0;\n" +
                "\tfor (int k = 0; k < 2; k++) {\n" +
                "\t\tfloat fk = float(k);\n" +
                "\t\tfloat sc = mix(10.0, 16.5, fk);\n" +
                "\t\tvec2 mp = p * sc + vec2(-uTime * mix(0.11, 0.18, fk) + fk * 5.3, uTime * mix(0.04, 0.07, fk));\n" +
                "\t\tvec2 id = floor(mp);\n" +
                "\t\tvec2 gv = fract(mp) - 0.5;\n" +
                "\t\tfloat r = hash12(id + fk * 31.7);\n" +
                "\t\tif (r > 0.91) {\n" +
                "\t\t\tvec2 off = vec2(sin(uTime * (0.55 + r * 0.6) + r * 20.0) * 0.26, cos(uTime * (0.48 + r * 0.5) + r * 17.0) * 0.26);\n" +
                "\t\t\tfloat d2 = dot(gv - off, gv - off);\n" +
                "\t\t\tfloat pulse = 0.25 + 0.75 * pow(0.5 + 0.5 * sin(uTime * (1.4 + r) + r * 40.0), 2.5);\n" +
                "\t\t\tacc += exp(-d2 * mix(1600.0, 2600.0, fk)) * pulse * mix(0.38, 0.26, fk);\n" +
                "\t\t}\n" +
                "\t}\n" +
                "\treturn acc;\n" +
                "}\n\n" +

                "void main() {\n" +
                "\tfloat safeAspect = clamp(uAspect, 0.55, 2.50);\n" +
                "\tfloat px = vUV.x * safeAspect;\n" +
                "\tfloat py = vUV.y;\n" +
                "\tvec2 pos = vec2(px, py);\n\n" +

                "\tvec2 moonPos = vec2(safeAspect * 0.815, 0.170);\n" +
                "\tvec2 toMoon = moonPos - pos;\n" +
                "\tfloat moonDist = length(toMoon);\n" +
                "\tvec2 dirToMoon = toMoon / max(moonDist, 0.0001);\n\n" +

                "\tfloat t1 = smoothstep(0.0, 0.52, py);\n" +
                "\tfloat t2 = smoothstep(0.42, 0.96, py);\n" +
                "\tvec3 col = mix(mix(uSkyTop.rgb * 0.78, uSkyMid.rgb * 0.92, t1), uSkyHor.rgb * 0.96, t2);\n" +
                "\tfloat horAzimuth = exp(-pow(abs((px - moonPos.x) * 1.1), 2.0));\n" +
                "\tfloat horBand = exp(-pow(abs((py - 0.54) * 5.2), 2.0));\n" +
                "\tcol += mix(uSkyHor.rgb, uCirrusCol.rgb, 0.40) * horBand * (0.04 + 0.08 * horAzimuth);\n\n" +
                "\tfloat dxCenter = (px - safeAspect * 0.5) / 0.36;\n" +
                "\tfloat upperMask = 1.0 - smoothstep(0.24, 0.46, py);\n" +
                "\tfloat centerClear = 1.0 - 0.62 * exp(-dxCenter * dxCenter) * upperMask;\n\n" +

                // faint procedural Milky Way band
                "\tif (py < 0.54) {\n" +
                "\t\tvec2 mwUv = vec2(px * 0.82 + py * 1.18 - safeAspect * 0.24, py * 1.38 - px * 0.46 + 0.14);\n" +
                "\t\tfloat band = exp(-pow(abs((mwUv.y - 0.24) * 5.2), 2.0));\n" +
                "\t\tfloat mwDust = fbm5(mwUv * 2.8 + vec2(3.1, 7.4) - uTime * 0.0025, 0.52, 1.032);\n" +
                "\t\tfloat mwRift = fbm3(mwUv * 5.6 + vec2(9.2, 1.5), 0.5, 1.1428571);\n" +
                "\t\tfloat mwVal = smoothstep(0.42, 0.84, mwDust) * (1.0 - 0.68 * smoothstep(0.46, 0.72, mwRift));\n" +
                "\t\tfloat mwEnv = (1.0 - smoothstep(0.26, 0.52, py)) * smoothstep(0.0, 0.08, py);\n" +
                "\t\tcol += mix(uSkyHor.rgb, uCirrusCol.rgb, 0.52) * band * mwVal * mwEnv * (0.085 + 0.035 * centerClear);\n" +
                "\t}\n\n" +

                // slow aurora curtains in the upper sky
                "\tif (py < 0.58) {\n" +
                "\t\tfloat ax = px * 0.90 - uTime * 0.026;\n" +
                "\t\tfloat ay = py * 1.35 + uTime * 0.011;\n" +
                "\t\tfloat warpA = fbm4(vec2(ax * 0.82, ay * 0.82), 0.5, 1.0666667);\n" +
                "\t\tfloat r1 = 0.5 + 0.5 * sin(px * 2.1 - py * 1.35 - uTime * 0.28 + warpA * 4.4);\n" +
                "\t\tfloat r2 = 0.5 + 0.5 * sin(px * 3.4 + py * 0.85 + uTime * 0.21 - warpA * 3.2 + 1.9);\n" +
                "\t\tfloat curtain = 0.48 + 0.52 * sin(px * 18.0 + warpA * 10.5 - uTime * 0.42);\n" +
                "\t\tfloat aMask1 = pow(smoothstep(0.32, 0.98, r1), 1.6) * smoothstep(0.38, 0.84, warpA);\n" +
                "\t\tfloat aMask2 = pow(smoothstep(0.42, 0.98, r2), 1.8) * smoothstep(0.42, 0.86, warpA);\n" +
                "\t\tfloat aEnv = smoothstep(0.04, 0.20, py) * (1.0 - smoothstep(0.28, 0.54, py));\n" +
                "\t\tvec3 aurCol1 = mix(uCirrusCol.rgb, uCloudRim.rgb, 0.42);\n" +
                "\t\tvec3 aurCol2 = mix(uCirrusCol.rgb, uStarCol.rgb, 0.28) + vec3(-0.02, 0.035, 0.05);\n" +
                "\t\tfloat aInt = aEnv * centerClear * curtain;\n" +
                "\t\tcol += aurCol1 * aMask1 * aInt * 0.14 + aurCol2 * aMask2 * aInt * 0.095;\n" +
                "\t}\n\n" +

                // moon: uMoonPhase.xyz is the lit direction, uMoonPhase.w the illuminated fraction
                "\tfloat illum = clamp(uMoonPhase.w, 0.0, 1.0);\n" +
                "\tfloat moonGlowGain = 0.14 + 0.86 * illum;\n" +
                "\tfloat cloudMoonGain = 0.45 + 0.55 * illum;\n" +
                "\tvec3 moonGlowCol = mix(uCirrusCol.rgb, uStarCol.rgb, 0.62);\n" +
                "\tfloat coronaWide = exp(-moonDist * 4.2)  * 0.11 * moonGlowGain;\n" +
                "\tfloat coronaMid  = exp(-moonDist * 13.0) * 0.22 * moonGlowGain;\n" +
                "\tfloat coronaCore = exp(-moonDist * 34.0) * 0.42 * moonGlowGain;\n" +
                "\tfloat ringDist = abs(moonDist - 0.092);\n" +
                "\tfloat moonbow = exp(-ringDist * ringDist * 1800.0) * 0.038 * illum;\n" +
                "\tfloat moonRad = 0.027;\n" +
                "\tfloat moonDisc = 1.0 - smoothstep(moonRad * 0.86, moonRad * 1.05, moonDist);\n" +
                "\tvec3 moonAdd = vec3(0.0);\n" +
                "\tif (moonDisc > 0.001) {\n" +
                "\t\tvec2 mLocal = (pos - moonPos) / moonRad;\n" +
                "\t\tfloat limb = sqrt(max(0.0, 1.0 - clamp(dot(mLocal, mLocal), 0.0, 1.0)));\n" +
                "\t\tvec3 nMoon = vec3(mLocal, limb);\n" +
                "\t\tfloat maria = fbm4(mLocal * 3.8 + vec2(4.4, 2.5), 0.5, 1.0666667);\n" +
                "\t\tvec3 sDir = normalize(uMoonPhase.xyz + vec3(0.0, 0.0, 0.0001));\n" +
                "\t\tfloat ndotl = dot(nMoon, sDir);\n" +
                "\t\tfloat litMask = smoothstep(-0.04, 0.06, ndotl);\n" +
                "\t\tfloat regolith = pow(max(ndotl, 0.0), 0.36);\n" +
                "\t\tvec3 litFace = mix(uCloudRim.rgb, uStarCol.rgb, 0.82) * (0.74 + 0.26 * maria) * (0.82 + 0.18 * limb);\n" +
                "\t\tfloat earthshine = (1.0 - illum) * 0.060 * (0.65 + 0.35 * limb);\n" +
                "\t\tmoonAdd = litFace * (litMask * regolith * 0.92 + earthshine);\n" +
                "\t}\n" +
                "\tcol += moonGlowCol * (coronaWide + coronaMid + coronaCore) + mix(uCirrusCol.rgb, uCloudRim.rgb, 0.5) * moonbow;\n\n" +

                "\tfloat cirrusAlpha = 0.0;\n" +
                "\tvec3 cirrusRgb = uCirrusCol.rgb;\n" +
                "\tif (py > 0.07 && py < 0.62) {\n" +
                "\t\tfloat cx = px * 1.55 + 3.1 - uTime * 0.020;\n" +
                "\t\tfloat cy = py * 5.60 + 1.7 + uTime * 0.005;\n" +
                "\t\tfloat cwarp = fbm3(vec2(cx * 0.65 - uTime * 0.013, cy * 0.45 + uTime * 0.009), 0.5, 1.1428571);\n" +
                "\t\tfloat cwarp2 = fbm3(vec2(cx * 1.3 + cwarp * 0.85, cy * 0.95 - uTime * 0.008), 0.5, 1.1428571);\n" +
                "\t\tfloat cirrusN = fbm6(vec2(cx + 0.95 * cwarp + 0.24 * cwarp2, cy + 0.36 * cwarp), 0.50, 1.0158730);\n" +
                "\t\tfloat cirrusEnv = smoothstep(0.09, 0.26, py) * (1.0 - smoothstep(0.40, 0.60, py));\n" +
                "\t\tcirrusAlpha = smoothstep(0.54, 0.79, cirrusN) * cirrusEnv * mix(centerClear, 1.0, 0.18) * 0.46;\n" +
                "\t\tfloat moonFwd = exp(-moonDist * 4.8) * moonGlowGain;\n" +
                "\t\tcirrusRgb = mix(mix(uSkyHor.rgb, uCirrusCol.rgb, 0.62), mix(uCloudRim.rgb, uStarCol.rgb, 0.72), clamp(0.18 + moonFwd * 0.95, 0.0, 1.0));\n" +
                "\t}\n\n" +

                "\tfloat farAlpha = 0.0;\n" +
                "\tvec3 farRgb = uCloudFar.rgb;\n" +
                "\tif (py > 0.34) {\n" +
                "\t\tfloat fx = px * 2.05 + 7.4 - uTime * 0.034;\n" +
                "\t\tfloat fy = py * 3.90 + 2.2;\n" +
                "\t\tfloat fw = fbm3(vec2(fx * 0.78 + uTime * 0.014, fy * 0.78 - uTime * 0.011), 0.5, 1.1428571);\n" +
                "\t\tfloat farN = fbm5(vec2(fx + 0.86 * fw, fy + 0.54 * fw), 0.50, 1.0322581);\n" +
                "\t\tfloat farLitSample = fbm4(vec2(fx + 0.86 * fw, fy + 0.54 * fw) + dirToMoon * 0.14, 0.48, 1.0983025);\n" +
                "\t\tfloat farEnv = smoothstep(0.36, 0.54, py) * (1.0 - smoothstep(0.76, 1.0, py) * 0.28);\n" +
                "\t\tfarAlpha = smoothstep(0.45, 0.69, farN + (py - 0.46) * 0.38) * farEnv * 0.64;\n" +
                "\t\tfloat farRim = clamp((farN - farLitSample) * 3.4 + 0.32, 0.0, 1.0) * smoothstep(0.40, 0.74, farN);\n" +
                "\t\tfarRgb = mix(mix(uSkyMid.rgb, uCloudFar.rgb, 0.68), uCloudRim.rgb, farRim * 0.60 * cloudMoonGain * (0.32 + 0.78 * exp(-moonDist * 2.0)));\n" +
                "\t}\n\n" +

                // main deck: self-shadowing toward the moon (Beer-Lambert), silver lining and forward scattering
                "\tfloat mainAlpha = 0.0;\n" +
                "\tvec3 cloudRgb = uCloudMid.rgb;\n" +
                "\tif (py > 0.34) {\n" +
                "\t\tfloat mainF = mainCloudSample(pos, py);\n" +
                "\t\tfloat elevBias = (py - 0.51) * 0.66;\n" +
                "\t\tfloat mainDensityRaw = clamp(mainF + elevBias - 0.45, 0.0, 1.0);\n" +
                "\t\tmainAlpha = smoothstep(0.45, 0.66, mainF + elevBias) * smoothstep(0.36, 0.52, py);\n" +
                "\t\tif (mainAlpha > 0.002) {\n" +
                "\t\t\tfloat s1 = mainCloudShadowSample(pos + dirToMoon * 0.030, py + dirToMoon.y * 0.030);\n" +
                "\t\t\tfloat s2 = mainCloudShadowSample(pos + dirToMoon * 0.082, py + dirToMoon.y * 0.082);\n" +
                "\t\t\tfloat s3 = mainCloudShadowSample(pos + dirToMoon * 0.160, py + dirToMoon.y * 0.160);\n" +
                "\t\t\tfloat optDepth = max(0.0, s1 - 0.39) * 0.60 + max(0.0, s2 - 0.37) * 0.90 + max(0.0, s3 - 0.35) * 1.25;\n" +
                "\t\t\tfloat beer = exp(-optDepth * 2.85);\n" +
                "\t\t\tfloat powder = 1.0 - exp(-mainDensityRaw * 5.6);\n" +
                "\t\t\tfloat directLit = beer * mix(0.36, 1.22, powder);\n" +
                "\t\t\tfloat localRidge = clamp((mainF - s1) * 3.4 + 0.38, 0.0, 1.0);\n" +
                "\t\t\tfloat forwardScatter = exp(-moonDist * 2.1) * moonGlowGain;\n" +
                "\t\t\tfloat silverLining = smoothstep(0.34, 0.86, directLit) * smoothstep(0.30, 0.78, localRidge) * (1.0 - smoothstep(0.62, 0.95, py) * 0.58) * cloudMoonGain;\n" +
                "\t\t\tfloat edgeGlow = smoothstep(0.03, 0.28, mainAlpha) * (1.0 - smoothstep(0.36, 0.88, mainAlpha)) * (0.28 + 1.05 * forwardScatter) * beer * (1.0 - smoothstep(0.56, 0.88, py));\n" +
                "\t\t\tfloat heightGrad = clamp(1.0 - smoothstep(0.40, 0.88, py), 0.0, 1.0);\n" +
                "\t\t\tfloat puffFill = smoothstep(0.20, 0.72, mainF * 0.76 + directLit * 0.34);\n" +
                "\t\t\tvec3 deepShadow = mix(uSkyTop.rgb * 0.78, uCloudDark.rgb, 0.76);\n" +
                "\t\t\tvec3 midBody = mix(uCloudDark.rgb, uCloudMid.rgb, 0.35 + 0.65 * puffFill);\n" +
                "\t\t\tvec3 rimBright = mix(uCloudRim.rgb, uStarCol.rgb, 0.60 * forwardScatter) * 1.18;\n" +
                "\t\t\tcloudRgb = mix(deepShadow, midBody, clamp(0.16 + 0.84 * beer + 0.22 * heightGrad, 0.0, 1.0));\n" +
                "\t\t\tcloudRgb = mix(cloudRgb, rimBright, clamp(silverLining * (0.82 + 0.42 * forwardScatter) + edgeGlow * 0.72, 0.0, 0.98));\n" +
                "\t\t}\n" +
                "\t}\n\n" +

                // god rays: occlusion sampled in 6 steps along the pixel-to-moon chord
                "\tfloat godRay = 0.0;\n" +
                "\tif (py > 0.22 && py < 0.86 && moonDist < 1.10) {\n" +
                "\t\tfloat rayAcc = 0.0;\n" +
                "\t\tfor (int i = 1; i <= 6; i++) {\n" +
                "\t\t\tvec2 sp = mix(pos, moonPos, (float(i) / 6.5) * 0.72);\n" +
                "\t\t\tfloat occMain = smoothstep(0.43, 0.69, mainCloudShadowSample(sp, sp.y) + (sp.y - 0.50) * 0.58) * smoothstep(0.34, 0.52, sp.y);\n" +
                "\t\t\trayAcc += (1.0 - occMain);\n" +
                "\t\t}\n" +
                "\t\trayAcc /= 6.0;\n" +
                "\t\tvec2 dm = pos - moonPos;\n" +
                "\t\tfloat rayNoise = fbm3(vec2(atan(dm.y, dm.x + (moonDist < 0.001 ? 0.001 : 0.0)) * 3.8 + uTime * 0.015, moonDist * 1.4), 0.5, 1.1428571);\n" +
                "\t\tfloat rayEnv = exp(-moonDist * 2.55) * smoothstep(0.26, 0.48, py) * (1.0 - smoothstep(0.62, 0.86, py));\n" +
                "\t\tgodRay = pow(rayAcc, 1.6) * smoothstep(0.34, 0.78, rayNoise) * rayEnv * 0.14 * moonGlowGain;\n" +
                "\t}\n\n" +

                "\tfloat foreAlpha = 0.0;\n" +
                "\tvec3 foreRgb = uCloudDark.rgb;\n" +
                "\tif (py > 0.46) {\n" +
                "\t\tfloat fx2 = px * 1.72 + 21.7 - uTime * 0.105;\n" +
                "\t\tfloat fy2 = py * 3.25 + 8.4;\n" +
                "\t\tfloat fw2 = fbm3(vec2(fx2 * 0.65 + uTime * 0.028, fy2 * 0.65 - uTime * 0.022), 0.5, 1.1428571);\n" +
                "\t\tfloat fwx = fx2 + 0.44 * fw2, fwy = fy2 + 0.34 * fw2;\n" +
                "\t\tfloat foreF = fbm5(vec2(fwx, fwy), 0.49, 1.058);\n" +
                "\t\tfloat foreSun = fbm4(vec2(fwx, fwy) + dirToMoon * 0.11, 0.46, 1.1643612);\n" +
                "\t\tforeAlpha = smoothstep(0.49, 0.73, foreF + (py - 0.65) * 0.76) * smoothstep(0.48, 0.70, py) * 0.84;\n" +
                "\t\tfloat foreLit = clamp((foreF - foreSun) * 2.9 + 0.34, 0.0, 1.0) * smoothstep(0.36, 0.74, foreF);\n" +
                "\t\tforeRgb = mix(uCloudDark.rgb * 0.82, uCloudRim.rgb, foreLit * 0.62 * (0.42 + 0.65 * exp(-moonDist * 1.9)));\n" +
                "\t}\n\n" +

                "\tvec3 starLight = vec3(0.0);\n" +
                "\tfloat meteor = 0.0;\n" +
                "\tif (py < 0.50) {\n" +
                "\t\tvec2 starUv = vec2(px - uTime * 0.0035, py);\n" +
                "\t\tvec4 s1 = starLayerColored(starUv, 11.5, 0.880, 680.0, 1.9, 1.05);\n" +
                "\t\tvec4 s2 = starLayerColored(starUv + vec2(3.7, 1.9), 21.0, 0.892, 920.0, 2.7, 0.55) * 0.80;\n" +
                "\t\tvec4 s3 = starLayerColored(starUv + vec2(8.1, 4.3), 38.0, 0.910, 1300.0, 3.6, 0.0) * 0.46;\n" +
                "\t\tfloat cloudOcc = clamp(cirrusAlpha * 1.45 + farAlpha * 1.15 + mainAlpha * 1.25, 0.0, 1.0);\n" +
                "\t\tfloat moonOcc = 1.0 - smoothstep(moonRad * 1.25, moonRad * 3.4, moonDist);\n" +
                "\t\tfloat skyEnv = 1.0 - smoothstep(0.26, 0.49, py);\n" +
                "\t\tstarLight = (s1.rgb + s2.rgb + s3.rgb) * skyEnv * (1.0 - cloudOcc) * (1.0 - moonOcc) * mix(centerClear, 1.0, 0.28) * 1.05;\n" +
                "\t\tmeteor = shootingStar(vUV) * (1.0 - clamp(cirrusAlpha * 1.15 + farAlpha + mainAlpha, 0.0, 1.0));\n" +
                "\t}\n\n" +

                // composite: moon and stars first, then cloud decks over them, god rays around the main deck
                "\tfloat moonBehindCloud = 1.0 - clamp(cirrusAlpha * 0.72 + farAlpha + mainAlpha, 0.0, 1.0);\n" +
                "\tcol += moonAdd * moonDisc * moonBehindCloud + starLight;\n" +
                "\tcol = mix(col, cirrusRgb, cirrusAlpha);\n" +
                "\tcol = mix(col, farRgb, farAlpha);\n" +
                "\tcol += moonGlowCol * godRay * (1.0 - mainAlpha * 0.40);\n" +
                "\tcol = mix(col, cloudRgb, mainAlpha);\n" +
                "\tcol += moonGlowCol * godRay * 0.35 * mainAlpha;\n" +
                "\tcol = mix(col, foreRgb, foreAlpha);\n" +
                "\tcol += mix(uCloudRim.rgb, uStarCol.rgb, 0.65) * meteor;\n" +
                "\tfloat motes = atmosphericMotes(pos) * smoothstep(0.22, 0.48, py) * (1.0 - smoothstep(0.75, 1.0, py) * 0.6);\n" +
                "\tcol += mix(uCirrusCol.rgb, uStarCol.rgb, 0.72) * motes * 0.75;\n\n" +

                // darkening toward the bottom, soft tonemap and dither against banding
                "\tcol *= (1.0 - smoothstep(0.32, 1.0, py) * (uDarkness * 0.903));\n" +
                "\tcol = max(col, vec3(0.0));\n" +
                "\tcol = col * (1.0 + 0.14 * col) / (1.0 + 0.28 * col);\n" +
                "\tfloat dither = (hash12(gl_FragCoord.xy + fract(uTime) * 13.7) - 0.5) / 255.0;\n" +
                "\tcol = clamp(col + dither, 0.0, 1.0);\n" +
                "\tcol = col * uColorM.rgb + uColorA.rgb;\n" +
                "\tfloat lum = dot(col, vec3(0.299, 0.587, 0.114));\n" +
                "\tcol = mix(col, vec3(lum), uDesaturate);\n" +
                "\tgl_FragColor = vec4(col, uColorM.a);\n" +
                "}\n";
    }

    /**
     * Java's % keeps the dividend's sign, so a negative remainder is shifted up by one turn: -30
     * gives -30 % 360 = -30 and then 330, and 725.5 gives 5.5.
     */
    private static double modDeg(double a) {
        a %= 360.0;
        return a < 0 ? a + 360.0 : a;
    }

    // Returns {lit direction x, lit direction y, lit direction z, illuminated fraction} of the moon.
    public static float[] computeLunarPhaseState(long epochMillis) {
        // Days since the J2000.0 epoch.
        final long J2000_MS = 946728000000L;
        // d is fractional days and is negative for earlier times. Every mean angle below grows
        // linearly in d and goes through modDeg. Passing J2000_MS itself gives d = 0, the case
        // traced in the comments that follow.
        double d = (epochMillis - J2000_MS) / 86400000.0;
        
        // 1. SUN MEAN ANOMALY & MEAN LONGITUDE
        double M = modDeg(357.5291 + 0.98560028 * d);
        double L0 = modDeg(280.4665 + 0.98564736 * d);
        // Only M needs radians here; L0 stays in degrees because it is added to C directly.
        double M_rad = M * Math.PI / 180.0;
        
        // 2. SUN TRUE LONGITUDE (Equation of Center)
        double C = 1.915 * Math.sin(M_rad) + 0.020 * Math.sin(2.0 * M_rad);
        // At d = 0, M_rad lies about 2.47 degrees short of a full turn, so C ≈ 1.915*(-0.0431) +
        // 0.020*(-0.0862) ≈ -0.084 and sunLon ≈ 280.382. sunLon is not wrapped; later it is used
        // only through modDeg or trigonometry.
        double sunLon = L0 + C;
        
        // 3. MOON ORBITAL ARGUMENTS
        double L_moon = modDeg(218.316 + 13.176396 * d);
        // The daily rates are about 13.18, 13.06 and 13.23 degrees, so at d = 0 these three values
        // are just their constant terms: 218.316, 134.963 and 93.272.
        double M_moon = modDeg(134.963 + 13.064993 * d);
        double D_moon = modDeg(93.272 + 13.229350 * d);
        
        // 4. MOON LONGITUDE AND LATITUDE
        double M1_moon_rad = M_moon * Math.PI / 180.0;
        // Twice the gap between the moon's and sun's mean longitudes; at d = 0 it is 2*(218.316 -
        // 280.4665) = -124.301 degrees.
        double elongRad = 2.0 * (L_moon - L0) * Math.PI / 180.0;
        
        // Five periodic terms correct the mean longitude, the largest 6.289 degrees on the moon's
        // anomaly. At d = 0 they add about 4.450, 1.252, -0.544, -0.214 and 0.008, so moonLon ≈
        // 223.27 degrees. moonLon itself is left unwrapped.
        double moonLon = L_moon 
            + 6.289 * Math.sin(M1_moon_rad) 
            + 1.274 * Math.sin(elongRad - M1_moon_rad) 
            + 0.658 * Math.sin(elongRad) 
            + 0.214 * Math.sin(2.0 * M1_moon_rad) 
            - 0.186 * Math.sin(M_rad);
        
        double D_moon_rad = D_moon * Math.PI / 180.0;
        // Latitude stays within ±5.128 degrees; at d = 0 it is 5.128*sin(93.272°) ≈ 5.12.
        double moonLat = 5.128 * Math.sin(D_moon_rad);
        
        // 5. GEOCENTRIC ELONGATION
        double psi_total = modDeg(moonLon - sunLon) * Math.PI / 180.0;
        // psi is the moon-minus-sun longitude wrapped to a full turn: at d = 0, modDeg(223.27 -
        // 280.38) = 302.89 degrees, so cosPsi ≈ 0.543 and sinPsi ≈ 0.840.
        double cosPsi = Math.cos(psi_total);
        // The absolute value keeps the sideways length of the lit direction non-negative. Which
        // side of the disc is lit then comes only from limbAngle.
        double sinPsi = Math.abs(Math.sin(psi_total));
        
        // k runs from 0 at psi 0 to 1 at psi 180 degrees; the d = 0 example gives 0.5*(1 - 0.543)
        // ≈ 0.23.
        double k = 0.5 * (1.0 - cosPsi); // Moon's illumination fraction
        
        // 6. CONVERT TO EQUATORIAL COORDINATES (RA / DEC)
        double eps = 0.4090929593627069; // obliquity of the ecliptic, radians
        // eps is about 23.44 degrees; its sine and cosine are reused by both the moon and sun
        // conversions.
        double cosEps = Math.cos(eps);
        double sinEps = Math.sin(eps);
        
        double bRad = moonLat * Math.PI / 180.0;
        // Only sines, cosines and a tangent of these are taken, so leaving moonLon and moonLat
        // unwrapped is harmless.
        double lRad = moonLon * Math.PI / 180.0;
        
        // Moon celestial coords
        double moonRA  = Math.atan2(Math.sin(lRad) * cosEps - Math.tan(bRad) * sinEps, Math.cos(lRad));
        // moonRA from atan2 lies in (-π, π] and moonDec from asin in [-π/2, π/2]; both feed only
        // trigonometric functions below.
        double moonDec = Math.asin(Math.sin(bRad) * cosEps + Math.cos(bRad) * sinEps * Math.sin(lRad));
        
        // Sun celestial coords
        double sLRad = sunLon * Math.PI / 180.0;
        // The sun is treated as lying on the ecliptic, latitude 0, so the tan(b) and cos(b) terms
        // of the moon's conversion drop out.
        double sunRA = Math.atan2(Math.sin(sLRad) * cosEps, Math.cos(sLRad));
        // sin(eps) ≈ 0.398, so sunDec stays within about ±23.44 degrees.
        double sunDec = Math.asin(Math.sin(sLRad) * sinEps);
        
        // 7. BRIGHT LIMB POSITION ANGLE
        double psi_ra = sunRA - moonRA;
        // X and Y combine the sun's and moon's equatorial coordinates; with the arguments in this
        // order, atan2(X, Y) measures theta from the Y direction toward X, in (-π, π].
        double X = Math.cos(sunDec) * Math.sin(psi_ra);
        double Y = Math.sin(sunDec) * Math.cos(moonDec) - Math.cos(sunDec) * Math.sin(moonDec) * Math.cos(psi_ra);
        double theta = Math.atan2(X, Y); // Geocentric bright limb angle
        
        // Local sidereal angle calculation
        double gmstDeg = modDeg(280.46061837 + 360.98564736629 * d);
        // gmstDeg grows about 360.9856 degrees per day and is 280.46061837 at d = 0; adding the
        // east offset gives the local sidereal angle, which becomes localRA in radians.
        double lstDeg = modDeg(gmstDeg + 113.62); // fixed observer longitude, degrees east
        double localRA = lstDeg * Math.PI / 180.0;
        
        // Moon hour angle, altitude and parallactic angle for the observer
        double hRad = localRA - moonRA;
        // hRad = localRA - moonRA may fall outside (-π, π], which the sin, cos and atan2 uses
        // below tolerate; together with this constant latitude it sets altitude and parallactic
        // angle.
        double latRad = OBSERVER_LAT_RAD;
        
        // sin(alt) = cos H · cos δ · cos φ + sin δ · sin φ, so altRad lands in [-π/2, π/2].
        double sinAlt = Math.cos(hRad) * Math.cos(moonDec) * Math.cos(latRad) + Math.sin(moonDec) * Math.sin(latRad);
        // altRad only feeds the ramp below; any altitude under 2 degrees, including below the
        // horizon, yields a ramp of 0.
        double altRad = Math.asin(sinAlt);
        
        // Rotates the geocentric limb angle into the observer's up direction. At hRad = 0 the
        // first argument is 0, so the angle is 0 or π depending on the sign of the second.
        double parAngle = Math.atan2(
            Math.sin(hRad),
            Math.cos(moonDec) * Math.tan(latRad) - Math.cos(hRad) * Math.sin(moonDec)
        );
        
        // Blend the parallactic rotation in as the moon rises from 2 to 12 degrees above the horizon
        double altDeg = altRad * 180.0 / Math.PI;
        // A linear ramp clamped to 0..1: 2 degrees or lower gives 0, 7 gives 0.5, 12 or higher
        // gives 1. In limbAngle, atan2(s·sin p, s·cos p + 1 - s) is 0 at s = 0, leaving theta
        // unchanged, and equals p at s = 1; between them it interpolates the vector toward p, so
        // the turn grows smoothly with altitude.
        double refractionStrength = Math.max(0.0, Math.min(1.0, (altDeg - 2.0) / 10.0));
        
        // Bright limb angle as seen on screen
        double limbAngle = theta - Math.atan2(Math.sin(parAngle) * refractionStrength, Math.cos(parAngle) * refractionStrength + (1.0 - refractionStrength));
        
        // With sinPsi > 0, limbAngle 0 gives (0, -sinPsi), lighting the side toward smaller py,
        // the top of the sky gradient. 90 degrees gives (-sinPsi, 0), the side toward smaller x.
        double worldX = -Math.sin(limbAngle) * sinPsi;
        double worldY = sinPsi * -Math.cos(limbAngle);
        // worldZ points the light away from the viewer at psi 0 (z = -1, k = 0) and toward them at
        // psi 180 degrees (z = +1, k = 1, x = y = 0). Because sinPsi² + cosPsi² = 1, the xyz
        // vector always has unit length.
        double worldZ = -cosPsi;

        // Returns a fresh array on each call; applyLunarPhase copies it into the shared cache
        // rather than keeping it.
        return new float[]{(float) worldX, (float) worldY, (float) worldZ, (float) k};
    }

    /**
     * Recomputes at most once per wall-clock second but uploads the cached four floats on every
     * call, so per-frame calls mostly cost one uniform upload.
     */
    public void applyLunarPhase() {
        // A negative location means the program has no active uMoonPhase, as OpenGL reports -1 for
        // such a uniform. Neither the computation nor the upload then happens, and the shared
        // cache and timestamp stay as they were.
        if (uMoonPhase.location() < 0) return;
        // Truncating to whole seconds both gates recomputation and sets the time used: nowSec *
        // 1000 drops the milliseconds, so every call within one second sees the same moon.
        long nowSec = System.currentTimeMillis() / 1000L;
        if (nowSec != lastMoonSec) {
            float[] moonState = computeLunarPhaseState(nowSec * 1000L);
            // Copied into the existing static array rather than replacing it, so every instance
            // reads the same four values through the same reference.
            System.arraycopy(moonState, 0, cachedMoonState, 0, 4);
            lastMoonSec = nowSec;
        }
        // Uploads even in seconds when nothing was recomputed, so an instance receives the shared
        // state when another instance did the last computation.
        uMoonPhase.value4f(cachedMoonState[0], cachedMoonState[1], cachedMoonState[2], cachedMoonState[3]);
    }

}
