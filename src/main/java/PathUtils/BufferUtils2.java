package PathUtils;

import com.obletra.shatteredpixeldungeon.levels.Level;
import com.watabou.noosa.Visual;
import com.watabou.noosa.ui.Component;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.List;

/**
 * Buffer, cell, list, colour and three-term helpers of the raster effects and windows.
 * Its arithmetic names do not mean what the same names mean in Easing2.Interpolation: here
 * mulAdd is a * b + c + d.
 */
public final class BufferUtils2 {

    private BufferUtils2() {}

    // A direct byte buffer seen as floats in the platform's byte order (the order is set on b).

    public static FloatBuffer toFloatBuffer(ByteBuffer b) { return b.order(ByteOrder.nativeOrder()).asFloatBuffer(); }
    public static FloatBuffer asFloatBuffer(ByteBuffer b) { return b.order(ByteOrder.nativeOrder()).asFloatBuffer(); }
    public static FloatBuffer asFloats(ByteBuffer b) { return b.order(ByteOrder.nativeOrder()).asFloatBuffer(); }
    public static FloatBuffer allocateFloats(ByteBuffer b) { return b.order(ByteOrder.nativeOrder()).asFloatBuffer(); }

    // The cell at column x, row y of the level.

    public static int cell(Level level, int y, int x) { return x + y * level.width(); }
    public static int cellAt(Level level, int y, int x) { return x + y * level.width(); }
    public static int cellIndex(Level level, int y, int x) { return x + y * level.width(); }
    public static int cellOf(Level level, int y, int x) { return x + y * level.width(); }
    public static int index(Level level, int y, int x) { return x + y * level.width(); }
    public static int toCell(Level level, int y, int x) { return x + y * level.width(); }
    public static int wrapCell(Level level, int y, int x) { return x + y * level.width(); }

    // List elements counted back from the end (1 is the last): the far end of a push line's path,
    // a beam's last cell; the pocket watch's hit list always holds at least its first hit.

    public static <T> T at(List<T> list, int n) { return list.get(list.size() - n); }
    public static <T> T elementAt(List<T> list, int n) { return list.get(list.size() - n); }
    public static <T> T get(List<T> list, int n) { return list.get(list.size() - n); }
    public static <T> T second(List<T> list, int n) { return list.get(list.size() - n); }
    public static <T> T elementFromEnd(List<T> list, int n) { return list.get(list.size() - n); }
    public static <T> T fromEnd(List<T> list, int n) { return list.get(list.size() - n); }

    // An RGBA colour (alpha in the low byte) whose alpha is a * k, rounded.

    private static int rgbaScaled(float a, float k, int r, int g, int b) {
        return (r & 255) << 24 | (g & 255) << 16 | (b & 255) << 8 | (Math.round(a * k) & 255);
    }
    public static int alphaScaledRgba(float a, float k, int r, int g, int b) { return rgbaScaled(a, k, r, g, b); }
    public static int rgbScaledAlpha(float a, float k, int r, int g, int b) { return rgbaScaled(a, k, r, g, b); }
    public static int rgbaAlphaProduct(float a, float k, int r, int g, int b) { return rgbaScaled(a, k, r, g, b); }
    public static int rgbaAlphaScaled(float a, float k, int r, int g, int b) { return rgbaScaled(a, k, r, g, b); }
    public static int rgbaScaledAlpha(float a, float k, int r, int g, int b) { return rgbaScaled(a, k, r, g, b); }
    public static int rgbaUnitAlpha(float a, float k, int r, int g, int b) { return rgbaScaled(a, k, r, g, b); }
    public static int roundAlpha(float a, float k, int r, int g, int b) { return rgbaScaled(a, k, r, g, b); }
    public static int scaledAlphaColor(float a, float k, int r, int g, int b) { return rgbaScaled(a, k, r, g, b); }
    public static int scaledRgba(float a, float k, int r, int g, int b) { return rgbaScaled(a, k, r, g, b); }

    // A colour channel moved by a * b from c (a is the difference between two channels).

    public static int lerpChannel(float a, float b, float c) { return (int) (a * b + c); }
    public static int lerpDelta(float a, float b, float c) { return (int) (a * b + c); }
    public static int blendChannel(float a, float b, float c) { return (int) (a * b + c); }
    public static int mulAdd(float a, float b, float c) { return (int) (a * b + c); }

    // Placing a visual or a text block inside a span of size w that starts at x.

    public static float alignHorizontal(Visual v, float w, float c, float x) { return x + (w - v.width()) / c; }
    public static float alignImageX(Visual v, float w, float c, float x) { return x + (w - v.width()) / c; }
    public static float centerImageX(Visual v, float w, float c, float x) { return x + (w - v.width()) / c; }
    public static float centerX(Visual v, float w, float c, float x) { return x + (w - v.width()) / c; }
    public static float centerX(Component v, float w, float c) { return (w - v.width()) / c; }
    public static float rightAlignX(Component v, float w, float c) { return w - v.width() - c; }

    // Text: a value between two strings.

    public static String formatSigned(Object v, String before, String after) { return before + v + after; }
    public static String wrap(Object v, String before, String after) { return before + v + after; }

    // d - a * b * c: with (k, k, k, 1) and k = 1 - t it is the cubic ease-out.

    public static float curve(float a, float b, float c, float d) { return d - a * b * c; }
    public static float curveValue(float a, float b, float c, float d) { return d - a * b * c; }
    public static double ease(float a, float b, float c, float d) { return d - a * b * c; }
    public static float easeCurve(float a, float b, float c, float d) { return d - a * b * c; }
    public static float mulSub(float a, float b, float c, float d) { return d - a * b * c; }
    public static float reduceByStacks(float a, float b, float c, float d) { return d - a * b * c; }
    public static float scaledSubtract(float a, float b, float c, float d) { return d - a * b * c; }
    public static float subtractProduct(float a, float b, float c, float d) { return d - a * b * c; }
    public static float trailBack(float a, float b, float c, float d) { return d - a * b * c; }

    // A point on a circle: sin(angle) * radius + centre.

    public static double centerY(double a, double r, double c) { return Math.sin(a) * r + c; }
    public static double oscillate(double a, double r, double c) { return Math.sin(a) * r + c; }
    public static double polarY(double a, double r, double c) { return Math.sin(a) * r + c; }
    public static double depthWave(float a, float b, double c) { return Math.sin(a) * b * c; }

    // a * b + c as a whole number.

    public static int mulAddToInt(float a, float b, float c) { return Math.round(a * b + c); }
    public static int roundMulAdd(float a, float b, float c) { return Math.round(a * b + c); }
    public static int scaleAndOffset(float a, float b, float c) { return Math.round(a * b + c); }
    public static int scaleAndRound(float a, float b, float c) { return Math.round(a * b + c); }
    public static int scale(float a, float b, float c) { return (int) (a * b + c); }
    public static int scaledRoll(float a, float b, float c) { return (int) (a * b + c); }
    public static int addMagnitude(int a, float b, int c) { return c + Math.round(a * b); }
    public static int fraction(int a, float b, int c) { return c + Math.round(a * b); }
    public static int scaledInt(float a, float b, int c) { return Math.max(c, Math.round(a * b)); }
    public static int roundScaled(float a, float b, float c) { return Math.round((1f + a * b) * c); }

    // a * b + c + d: an offset a * b from c, shifted by d.

    public static float clampOffset(float a, float b, float c, float d) { return a * b + c + d; }
    public static float mix(float a, float b, float c, float d) { return a * b + c + d; }
    public static float mulAdd(float a, float b, float c, float d) { return a * b + c + d; }
    public static float mulAddShift(float a, float b, float c, float d) { return a * b + c + d; }
    public static double mulAddShift(double a, double b, double c, double d) { return a * b + c + d; }
    public static float offset(float a, float b, float c, float d) { return a * b + c + d; }
    public static float offsetAfterRows(float a, float b, float c, float d) { return a * b + c + d; }
    public static float offsetAlong(float a, float b, float c, float d) { return a * b + c + d; }
    public static float offsetX(float a, float b, float c, float d) { return a * b + c + d; }
    public static float phase(float a, float b, float c, float d) { return a * b + c + d; }
    public static float scaleAndOffset(float a, float b, float c, float d) { return a * b + c + d; }
    public static float scaledOffset(float a, float b, float c, float d) { return a * b + c + d; }
    public static float scaledSum(float a, float b, float c, float d) { return a * b + c + d; }
    public static float scaleShift(float a, float b, float c, float d) { return a * b + c + d; }
    public static float stepStart(float a, float b, float c, float d) { return a * b + c + d; }
    public static float weightedSum(float a, float b, float c, float d) { return a * b + c + d; }

    // a * b * c + d: a step along a direction.

    public static float alongOffset(float a, float b, float c, float d) { return a * b * c + d; }
    public static float centerOffset(float a, float b, float c, float d) { return a * b * c + d; }
    public static float combine(float a, float b, float c, float d) { return a * b * c + d; }
    public static float damp(float a, float b, float c, float d) { return a * b * c + d; }
    public static float drift(float a, float b, float c, float d) { return a * b * c + d; }
    public static float lerp(float a, float b, float c, float d) { return a * b * c + d; }
    public static float remap(float a, float b, float c, float d) { return a * b * c + d; }
    public static float spread(float a, float b, float c, float d) { return a * b * c + d; }
    public static float wave(float a, float b, float c, float d) { return a * b * c + d; }

    /** (a * b + c) * d: a phase that runs with time a. */
    public static float wavePhase(float a, float b, float c, float d) { return (a * b + c) * d; }
}
