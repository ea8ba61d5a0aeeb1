/*
 * Gathers stateless static helpers: four-argument float formulas sorted by shape, whole-number
 * variants that truncate or round to a floor, frame setters for noosa images, and string builders.
 * No member calls another and no field is kept, so calls can come in any order. Within a group
 * every name computes exactly the body shown, so the body, not the name, decides the result;
 * clampBetween, clampBlend and clampRange bound nothing. Several names are overloaded with other
 * shapes or result types, among them interpolate, scale, scaled, offset, offsetAlong and
 * scaleToInt, so the argument types and count pick the formula.
 */
package Easing2;

import com.watabou.noosa.Image;
import com.watabou.noosa.MovieClip;
import com.watabou.noosa.TextureFilm;

/**
 * The small arithmetic, string and frame helpers that the effects, buffs, items and windows share.
 * Each member is one expression whose arguments come in the order the expression reads them.
 * Members with the same body stand under several names because their callers use those names.
 */
public final class Interpolation {

    /**
     * The private constructor leaves the class with no instances, so every member is reached
     * through the class name.
     */
    private Interpolation() {}

    // (a - b) * c + d: a linear blend from d toward a by c when b == d, or an offset scaled by c.

    public static float diffMulAdd(float a, float b, float c, float d) { return (a - b) * c + d; }
    /**
     * b and d are separate parameters: (10, 2, 0.25, 2) gives 8 * 0.25 + 2 = 4, a quarter of the
     * way from 2 to 10, but (10, 0, 0.25, 2) gives 4.5 because the start is no longer subtracted
     * from a.
     */
    public static float lerp(float a, float b, float c, float d) { return (a - b) * c + d; }
    public static float lerpTo(float a, float b, float c, float d) { return (a - b) * c + d; }
    public static float lerpFloat(float a, float b, float c, float d) { return (a - b) * c + d; }
    public static float approach(float a, float b, float c, float d) { return (a - b) * c + d; }
    public static float blendBetween(float a, float b, float c, float d) { return (a - b) * c + d; }
    /**
     * Nothing limits c: (10, 2, 1.5, 2) gives 12 + 2 = 14, past the end value 10, and a negative c
     * moves the result away from a.
     */
    public static float bump(float a, float b, float c, float d) { return (a - b) * c + d; }
    public static float settle(float a, float b, float c, float d) { return (a - b) * c + d; }
    public static float curve(float a, float b, float c, float d) { return (a - b) * c + d; }
    public static float diffScaleAdd(float a, float b, float c, float d) { return (a - b) * c + d; }
    public static float follow(float a, float b, float c, float d) { return (a - b) * c + d; }
    public static float insetRange(float a, float b, float c, float d) { return (a - b) * c + d; }
    public static float linear(float a, float b, float c, float d) { return (a - b) * c + d; }
    public static float powerBlend(float a, float b, float c, float d) { return (a - b) * c + d; }
    public static float powerScale(float a, float b, float c, float d) { return (a - b) * c + d; }
    public static float scaledEdge(float a, float b, float c, float d) { return (a - b) * c + d; }
    public static float scaledOffset(float a, float b, float c, float d) { return (a - b) * c + d; }
    public static float smooth(float a, float b, float c, float d) { return (a - b) * c + d; }
    public static float subMulAdd(float a, float b, float c, float d) { return (a - b) * c + d; }
    /**
     * Unlike the float members above, dot works in int arithmetic, so (a - b) * c wraps silently
     * on overflow; (5, 2, 3, 1) gives 10.
     */
    public static int dot(int a, int b, int c, int d) { return (a - b) * c + d; }

    // a * b * c + d: a step along a direction (direction, length, scale, start).

    public static float mulMulAdd(float a, float b, float c, float d) { return a * b * c + d; }
    /**
     * The product is taken left to right as (a * b) * c before d is added: direction -1, length 3,
     * scale 16 and start 40 give -48 + 40 = -8.
     */
    public static float mulAdd(float a, float b, float c, float d) { return a * b * c + d; }
    /**
     * Of the two mulAdd overloads, a call whose arguments are all float or narrower takes the
     * float one; a single double argument moves the call to this version, which also returns
     * double.
     */
    public static double mulAdd(double a, double b, double c, double d) { return a * b * c + d; }
    public static float advance(float a, float b, float c, float d) { return a * b * c + d; }
    public static float blend(float a, float b, float c, float d) { return a * b * c + d; }
    public static float blendTo(float a, float b, float c, float d) { return a * b * c + d; }
    public static float clampBetween(float a, float b, float c, float d) { return a * b * c + d; }
    public static float directedOffset(float a, float b, float c, float d) { return a * b * c + d; }
    public static float drift(float a, float b, float c, float d) { return a * b * c + d; }
    public static float mix(float a, float b, float c, float d) { return a * b * c + d; }
    public static float offset(float a, float b, float c, float d) { return a * b * c + d; }
    public static float offsetAlong(float a, float b, float c, float d) { return a * b * c + d; }
    public static float offsetFromCenter(float a, float b, float c, float d) { return a * b * c + d; }
    public static float pointAlong(float a, float b, float c, float d) { return a * b * c + d; }
    public static float productAdd(float a, float b, float c, float d) { return a * b * c + d; }
    public static float productPlus(float a, float b, float c, float d) { return a * b * c + d; }
    public static float scaleAdd(float a, float b, float c, float d) { return a * b * c + d; }
    public static float scaledAdd(float a, float b, float c, float d) { return a * b * c + d; }
    public static float scaledProduct(float a, float b, float c, float d) { return a * b * c + d; }
    public static float scaleOffset(float a, float b, float c, float d) { return a * b * c + d; }
    public static float step(float a, float b, float c, float d) { return a * b * c + d; }
    public static float waveLevel(float a, float b, float c, float d) { return a * b * c + d; }
    public static float wobble(float a, float b, float c, float d) { return a * b * c + d; }
    public static double scaledAngle(double a, double b, double c, double d) { return a * b * c + d; }

    // (a * b + c) * d: a factor that grows with a (a * b + c) applied to d.

    public static float mulAddMul(float a, float b, float c, float d) { return (a * b + c) * d; }
    /**
     * (0.5, 2, 1, 3) gives (1 + 1) * 3 = 6; with b = 0 the result is c * d whatever a is.
     */
    public static float biasScale(float a, float b, float c, float d) { return (a * b + c) * d; }
    public static float clampBlend(float a, float b, float c, float d) { return (a * b + c) * d; }
    public static float clampedLerp(float a, float b, float c, float d) { return (a * b + c) * d; }
    public static float clampRange(float a, float b, float c, float d) { return (a * b + c) * d; }
    public static float easeBetween(float a, float b, float c, float d) { return (a * b + c) * d; }
    public static float easeBlend(float a, float b, float c, float d) { return (a * b + c) * d; }
    public static float easeRange(float a, float b, float c, float d) { return (a * b + c) * d; }
    public static float fade(float a, float b, float c, float d) { return (a * b + c) * d; }
    /**
     * The int overload of interpolate further down has the same formula; a call whose first and
     * last arguments are int resolves to that one and returns a truncated int instead of this
     * float.
     */
    public static float interpolate(float a, float b, float c, float d) { return (a * b + c) * d; }
    public static float lerpScaled(float a, float b, float c, float d) { return (a * b + c) * d; }
    public static float levelAlpha(float a, float b, float c, float d) { return (a * b + c) * d; }
    public static float offsetProduct(float a, float b, float c, float d) { return (a * b + c) * d; }
    public static float pick(float a, float b, float c, float d) { return (a * b + c) * d; }
    /**
     * a * b + c is neither wrapped nor reduced before the multiply: (10, 2, 1, 0.5) gives 21 * 0.5
     * = 10.5.
     */
    public static float pulse(float a, float b, float c, float d) { return (a * b + c) * d; }
    public static float rampRange(float a, float b, float c, float d) { return (a * b + c) * d; }
    public static float rangeScale(float a, float b, float c, float d) { return (a * b + c) * d; }
    public static float remap(float a, float b, float c, float d) { return (a * b + c) * d; }
    public static float remapScaled(float a, float b, float c, float d) { return (a * b + c) * d; }
    public static float scaleAffine(float a, float b, float c, float d) { return (a * b + c) * d; }
    public static float scaleByPoints(float a, float b, float c, float d) { return (a * b + c) * d; }
    /**
     * Like the other members here with clamp in their names, scaleClamped applies no limit: (2, 1,
     * 0, 1) gives 2 and (-2, 1, 0, 1) gives -2.
     */
    public static float scaleClamped(float a, float b, float c, float d) { return (a * b + c) * d; }
    public static float scaled(float a, float b, float c, float d) { return (a * b + c) * d; }
    public static float smoothBlend(float a, float b, float c, float d) { return (a * b + c) * d; }
    public static float stepScale(float a, float b, float c, float d) { return (a * b + c) * d; }
    public static float tipAngle(float a, float b, float c, float d) { return (a * b + c) * d; }
    public static float tween(float a, float b, float c, float d) { return (a * b + c) * d; }
    public static float wave(float a, float b, float c, float d) { return (a * b + c) * d; }
    public static float waveLerp(float a, float b, float c, float d) { return (a * b + c) * d; }
    public static float weight(float a, float b, float c, float d) { return (a * b + c) * d; }
    public static float weighted(float a, float b, float c, float d) { return (a * b + c) * d; }
    public static float wobbleX(float a, float b, float c, float d) { return (a * b + c) * d; }
    public static float wobbleY(float a, float b, float c, float d) { return (a * b + c) * d; }

    // The same with a whole-number result (damage, amounts, colour channels), cut toward zero.

    public static int scaleMul(float a, float b, float c, int d) { return (int) ((a * b + c) * d); }
    /**
     * The cast runs on the float result and cuts toward zero: (3, 0.5, 1, 3) gives 2.5 * 3 = 7.5,
     * then 7, and -7.5 would give -7. NaN casts to 0, and values past the int range stop at
     * Integer.MIN_VALUE or Integer.MAX_VALUE.
     */
    public static int interpolate(int a, float b, float c, int d) { return (int) ((a * b + c) * d); }
    public static int scale(int a, float b, float c, int d) { return (int) ((a * b + c) * d); }
    /**
     * A channel value outside 0 to 255 comes back unchanged apart from truncation: (200, 1.5, 0,
     * 1) gives 300.
     */
    public static int blendChannel(int a, float b, float c, float d) { return (int) ((a * b + c) * d); }
    public static int distanceScale(int a, float b, float c, int d) { return (int) ((a * b + c) * d); }
    public static int scaleAlpha(float a, float b, float c, int d) { return (int) ((a * b + c) * d); }
    /**
     * The int c is widened to float before it is added. Float keeps 24 bits of precision, so
     * amounts above 16777216 can lose their low digits.
     */
    public static int scaledAmount(int a, float b, int c, float d) { return (int) ((a * b + c) * d); }
    /**
     * This four-argument scaleToInt truncates, while the three-argument scaleToInt below rounds
     * and applies a floor, so the argument count changes both the formula and the rounding.
     */
    public static int scaleToInt(float a, float b, float c, float d) { return (int) ((a * b + c) * d); }

    // (c - a * b) * d: a weight that falls as a rises; with (t, 2, 3, t * t) it is smoothstep.

    public static float mulSubMul(float a, float b, float c, float d) { return (c - a * b) * d; }
    /**
     * easeInRange and easeOutRange share this body, so both names give the same curve for the same
     * arguments.
     */
    public static float easeInRange(float a, float b, float c, float d) { return (c - a * b) * d; }
    public static float easeOutRange(float a, float b, float c, float d) { return (c - a * b) * d; }
    public static float falloff(float a, float b, float c, float d) { return (c - a * b) * d; }
    public static float interpolateEase(float a, float b, float c, float d) { return (c - a * b) * d; }
    public static float mixRange(float a, float b, float c, float d) { return (c - a * b) * d; }
    public static float ramp(float a, float b, float c, float d) { return (c - a * b) * d; }
    public static float rampScale(float a, float b, float c, float d) { return (c - a * b) * d; }
    public static float scaleBlend(float a, float b, float c, float d) { return (c - a * b) * d; }
    public static float scaledFalloff(float a, float b, float c, float d) { return (c - a * b) * d; }
    public static float smoothCurve(float a, float b, float c, float d) { return (c - a * b) * d; }
    public static float smoothPoly(float a, float b, float c, float d) { return (c - a * b) * d; }
    /**
     * Traced for smoothstep: t = 0 gives 0, t = 0.25 gives 2.5 * 0.0625 = 0.15625, t = 0.5 gives 2
     * * 0.25 = 0.5, and t = 1 gives 1. t is not clamped, so t = 2 gives (3 - 4) * 4 = -4.
     */
    public static float smoothStep(float a, float b, float c, float d) { return (c - a * b) * d; }
    public static float taper(float a, float b, float c, float d) { return (c - a * b) * d; }
    public static float taperWeight(float a, float b, float c, float d) { return (c - a * b) * d; }
    public static float taperedWidth(float a, float b, float c, float d) { return (c - a * b) * d; }
    public static float tintChannel(float a, float b, float c, float d) { return (c - a * b) * d; }
    public static float weightedStep(float a, float b, float c, float d) { return (c - a * b) * d; }

    // (a + b) * c + d: with (cell row, 0.5, 16, 2) the pixel a little below a cell's centre.

    public static float addMulAdd(float a, float b, float c, float d) { return (a + b) * c + d; }
    /**
     * (3, 0.5, 16, 2) gives 3.5 * 16 + 2 = 58, two pixels below the centre 56 of the cell that
     * spans 48 to 64; with d = 0 the result is that centre itself.
     */
    public static float accumulateCentre(float a, float b, float c, float d) { return (a + b) * c + d; }
    public static float backBrightness(float a, float b, float c, float d) { return (a + b) * c + d; }
    public static float cellCenter(float a, float b, float c, float d) { return (a + b) * c + d; }
    public static float cellCoord(float a, float b, float c, float d) { return (a + b) * c + d; }
    public static float cellOffset(float a, float b, float c, float d) { return (a + b) * c + d; }
    public static float fadeBlend(float a, float b, float c, float d) { return (a + b) * c + d; }
    public static float gridOffset(float a, float b, float c, float d) { return (a + b) * c + d; }
    public static float gridToPixel(float a, float b, float c, float d) { return (a + b) * c + d; }
    public static float integrate(float a, float b, float c, float d) { return (a + b) * c + d; }
    public static float pairBlend(float a, float b, float c, float d) { return (a + b) * c + d; }
    public static float position(float a, float b, float c, float d) { return (a + b) * c + d; }
    public static float shiftScale(float a, float b, float c, float d) { return (a + b) * c + d; }
    public static float slotX(float a, float b, float c, float d) { return (a + b) * c + d; }
    public static float stepOffset(float a, float b, float c, float d) { return (a + b) * c + d; }
    public static float sumScaleAdd(float a, float b, float c, float d) { return (a + b) * c + d; }

    // a / b * c + d: a position a out of b mapped onto a span c starting at d.

    public static float divMulAdd(float a, float b, float c, float d) { return a / b * c + d; }
    /**
     * mapRange(3, 4, 100, 10) gives 0.75 * 100 + 10 = 85. The division is float, so b = 0 raises
     * no exception; the result becomes infinite or NaN and is passed back to the caller.
     */
    public static float mapRange(float a, float b, float c, float d) { return a / b * c + d; }
    public static float mapToRange(float a, float b, float c, float d) { return a / b * c + d; }
    public static float scaleAndOffset(float a, float b, float c, float d) { return a / b * c + d; }
    public static float spread(float a, float b, float c, float d) { return a / b * c + d; }
    public static float stepAngle(float a, float b, float c, float d) { return a / b * c + d; }

    // (a - b) / c + d: centring (outer size, inner size, 2, start).

    public static float diffDivPlus(float a, float b, float c, float d) { return (a - b) / c + d; }
    /**
     * centered(100, 40, 2, 10) gives 30 + 10 = 40, which places a 40-wide item in the middle of a
     * 100-wide span starting at 10. An inner size larger than the outer one gives a start before
     * d, and c = 0 gives an infinite or NaN result.
     */
    public static float centered(float a, float b, float c, float d) { return (a - b) / c + d; }
    public static float centeredStart(float a, float b, float c, float d) { return (a - b) / c + d; }
    public static float centerOffset(float a, float b, float c, float d) { return (a - b) / c + d; }
    public static float gap(float a, float b, float c, float d) { return (a - b) / c + d; }
    public static float interpolateOffset(float a, float b, float c, float d) { return (a - b) / c + d; }
    public static float map(float a, float b, float c, float d) { return (a - b) / c + d; }
    public static float phaseEase(float a, float b, float c, float d) { return (a - b) / c + d; }
    public static float spacing(float a, float b, float c, float d) { return (a - b) / c + d; }
    public static float spreadX(float a, float b, float c, float d) { return (a - b) / c + d; }

    // (c - a / b) * d: what is left of b after a, as a share of c, scaled by d (a fade-out).

    public static float divSubMul(float a, float b, float c, float d) { return (c - a / b) * d; }
    /**
     * easeOut(1, 4, 1, 1) gives 0.75. Once a passes b the result turns negative, e.g. (6, 4, 1, 1)
     * gives -0.5, because nothing stops it at zero.
     */
    public static float easeOut(float a, float b, float c, float d) { return (c - a / b) * d; }
    public static float fadeWindow(float a, float b, float c, float d) { return (c - a / b) * d; }
    public static float normalizedPosition(float a, float b, float c, float d) { return (c - a / b) * d; }
    public static float smoothRamp(float a, float b, float c, float d) { return (c - a / b) * d; }

    // Products and the other shapes.

    public static float product(float a, float b, float c, float d) { return a * b * c * d; }
    public static float easeOutOffset(float a, float b, float c, float d) { return a * b * c * d; }
    public static float waveBlend(float a, float b, float c, float d) { return a * b * c * d; }
    public static float windingAngle(float a, float b, float c, float d) { return a * b * c * d; }
    public static float sumProduct(float a, float b, float c, float d) { return (a + b) * c * d; }
    /**
     * The product b * c is subtracted before the result is scaled: (10, 4, 2, 3) gives (10 - 8) *
     * 3 = 6.
     */
    public static float centeredOffset(float a, float b, float c, float d) { return (a - b * c) * d; }
    /**
     * This three-argument offset truncates a * b + c to int, whereas the four-argument offset
     * above returns the float a * b * c + d; (2.5, 3, 0.9) gives 8.4, then 8.
     */
    public static int offset(float a, float b, float c) { return (int) (a * b + c); }
    public static double weightedSum(double a, double b, double c) { return a * b + c; }
    /**
     * combine adds two terms after a single product, unlike this class's mulAdd, which multiplies
     * three values; combine in BufferUtils2 is a * b * c + d instead.
     */
    public static float combine(float a, float b, float c, float d) { return a * b + c + d; }
    public static float arcJump(float a, float b, float c, float d) { return a * b + c + d; }
    /**
     * Two products are summed and then offset: (2, 3, 4, 5, 1) gives 6 + 20 + 1 = 27.
     */
    public static float driftX(float a, float b, float c, float d, float e) { return a * b + c * d + e; }
    /**
     * The five-argument offsetAlong differs from the four-argument one above: here (1, 2, 3, 4, 5)
     * gives (1 + 6) * 4 + 5 = 33.
     */
    public static float offsetAlong(float a, float b, float c, float d, float e) { return (a + b * c) * d + e; }

    // a * b rounded, never below c: a share of a total that still counts for something.

    public static int scaleAtLeast(float a, float b, int c) { return Math.max(c, Math.round(a * b)); }
    /**
     * Math.round on a float rounds halves up and returns an int. (0.25, 10, 1) gives round(2.5) =
     * 3; (0.04, 10, 1) gives round(0.4) = 0, which is lifted to the floor 1. NaN rounds to 0, and
     * very large products stop at Integer.MAX_VALUE before the max is taken.
     */
    public static int amountFor(float a, float b, int c) { return Math.max(c, Math.round(a * b)); }
    public static int applyMultiplier(float a, float b, int c) { return Math.max(c, Math.round(a * b)); }
    public static int cellToPixel(float a, float b, int c) { return Math.max(c, Math.round(a * b)); }
    public static int clampSize(float a, float b, int c) { return Math.max(c, Math.round(a * b)); }
    public static int percentOf(float a, float b, int c) { return Math.max(c, Math.round(a * b)); }
    public static int percentOfMax(float a, float b, int c) { return Math.max(c, Math.round(a * b)); }
    public static int pointCount(float a, float b, int c) { return Math.max(c, Math.round(a * b)); }
    public static int portion(float a, float b, int c) { return Math.max(c, Math.round(a * b)); }
    public static int roundScaled(float a, float b, int c) { return Math.max(c, Math.round(a * b)); }
    /**
     * The three-argument scale uses this round-and-floor formula, while the four-argument scale
     * takes an int first argument and truncates (a * b + c) * d.
     */
    public static int scale(float a, float b, int c) { return Math.max(c, Math.round(a * b)); }
    public static int scaleCount(float a, float b, int c) { return Math.max(c, Math.round(a * b)); }
    public static int scaleDamage(float a, float b, int c) { return Math.max(c, Math.round(a * b)); }
    /**
     * scaled(float, float, int) returns this rounded int, whereas scaled with four floats returns
     * the float (a * b + c) * d.
     */
    public static int scaled(float a, float b, int c) { return Math.max(c, Math.round(a * b)); }
    public static int scaledAtLeast(float a, float b, int c) { return Math.max(c, Math.round(a * b)); }
    public static int scaledSize(float a, float b, int c) { return Math.max(c, Math.round(a * b)); }
    public static int scaleToInt(float a, float b, int c) { return Math.max(c, Math.round(a * b)); }
    /**
     * A negative c still acts as the floor: (-0.5, 10, -3) gives max(-3, -5) = -3.
     */
    public static int segmentCount(float a, float b, int c) { return Math.max(c, Math.round(a * b)); }

    // Sets an image to the frame with the given id (an index or a key) of a film.

    public static void applyFrame(Object id, TextureFilm film, Image img) { img.frame(film.get(id)); }
    /**
     * The film is asked for the frame on each call. Only img's frame is set, never its colour,
     * scale or position, and tint and tintFilm behave the same way.
     */
    public static void applyFilm(Object id, TextureFilm film, Image img) { img.frame(film.get(id)); }
    public static void apply(Object id, TextureFilm film, Image img) { img.frame(film.get(id)); }
    public static void frame(Object id, TextureFilm film, Image img) { img.frame(film.get(id)); }
    public static void fromFilm(Object id, TextureFilm film, Image img) { img.frame(film.get(id)); }
    public static void setFrame(Object id, TextureFilm film, Image img) { img.frame(film.get(id)); }
    public static void tint(Object id, TextureFilm film, Image img) { img.frame(film.get(id)); }
    public static void tintFilm(Object id, TextureFilm film, Image img) { img.frame(film.get(id)); }

    /** Fills prev with frames of the film and returns a new, empty animation to fill next. */
    public static MovieClip.Animation framesAndNext(MovieClip.Animation prev, TextureFilm film, Object[] ids, int fps, boolean loop) {
        // prev is changed in place, and its frames follow the order of ids.
        prev.frames(film, ids);
        // The new animation starts with no frames and shares nothing with prev; its fps and loop
        // come only from the arguments. Its frames come from a later frames call, for example the
        // next call of this method with it passed as prev.
        return new MovieClip.Animation(fps, loop);
    }

    // Text.

    public static String concat(Object a, Object b, Object c) { return "" + a + b + c; }
    /**
     * The leading empty string turns every + into a string join from the start, so (1, 2, "x")
     * gives "12x", not "3x", and a null argument appears as "null".
     */
    public static String path(Object a, Object b, Object c) { return "" + a + b + c; }
    /** a after b and c: (points, title, " +") gives "title +points". */
    public static String concatAfter(Object a, Object b, Object c) { return "" + b + c + a; }
    /** a and b joined by sep. */
    public static String join(String sep, Object a, Object b) { return a + sep + b; }
    /**
     * join(" - ", 1, 5) gives "1 - 5"; a null sep is written out as the text null.
     */
    public static String joinRange(String sep, Object a, Object b) { return a + sep + b; }
    public static String joinWith(String sep, Object a, Object b) { return a + sep + b; }
    /** The value after its title and separator. */
    public static String format(Object v, Object title, Object sep) { return "" + title + sep + v; }
    public static String append(Object a, Object b) { return "" + a + b; }
    public static String withSuffix(Object a, Object b) { return "" + a + b; }
    public static String formatWithSuffix(Object a, Object b) { return "" + a + b; }
}
