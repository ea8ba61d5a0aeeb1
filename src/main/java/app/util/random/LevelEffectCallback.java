/*
 * One mode field drives both interfaces: call picks a music action and get picks an easing curve,
 * so a single instance supplies one of each. The static helpers are small arithmetic and buffer
 * formulas that share no state; each one computes its result from its arguments and any helper it
 * calls.
 */
package app.util.random;

import com.obletra.shatteredpixeldungeon.effects.skillfx.PixelCanvas;
import com.obletra.shatteredpixeldungeon.effects.skillfx.SmoothCanvas;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.ui.PublicGroup;
import com.obletra.shatteredpixeldungeon.mechanics.vfx.Easing;
import com.obletra.shatteredpixeldungeon.ui.RenderedTextBlock;
import com.watabou.noosa.ColorBlock;
import com.watabou.noosa.Group;
import com.watabou.noosa.audio.Music;
import com.watabou.utils.Callback;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Random;

public final class LevelEffectCallback implements Callback, Easing.Ease {

    public final int mode;
    public LevelEffectCallback(int mode) { this.mode = mode; }
    @Override
    public void call() {
        // Modes 22 and 26 loop a boss track, 23 and 25 fade out over 5 and then end playback, and
        // 24 and every other value end it at once.
        switch (mode) {
            case 22: Music.INSTANCE.play("music/clocktower_boss.ogg", true); break;
            case 23: Music.INSTANCE.fadeOut(5f, () -> Music.INSTANCE.end()); break;
            case 24: Music.INSTANCE.end(); break;
            case 25: Music.INSTANCE.fadeOut(5f, () -> Music.INSTANCE.end()); break;
            case 26: Music.INSTANCE.play("music/prison_boss.ogg", true); break;
            default: Music.INSTANCE.end();
        }
    }

    @Override
    public float get(float p) {
        // Only mode 28 takes the linear curve; every other mode, the music modes included, takes
        // the exponential ease-in.
        switch (mode) {
            case 28: return Easing.LINEAR.get(p);
            default: return Easing.EASE_IN_EXPO.get(p);
        }
    }

    public static double cosineScale(double angle, double scale, double offset) {
        return Math.cos(angle) * scale + offset;
    }

    public static double linearMap(double value, double origin, double scale, double offset) {
        return (value - origin) * scale + offset;
    }

    public static float easeOutRatio(float x, float m) {
        // x is divided by m before clamping, so x = 5 and m = 10 pass 0.5 to the clamp.
        return SmoothCanvas.easeOut(SmoothCanvas.clamp(x / m));
    }

    public static float easeOutScaled(float a, float b, float c) {
        return PixelCanvas.easeOut(a) * b + c;
    }

    public static float clampedLinear(float a, float b, float c, float d) {
        // Caps a * b + c at d; for a = 2, b = 3, c = 1 and d = 5 this gives min(5, 7) = 5.
        return Math.min(d, a * b + c);
    }

    public static float scaledLinear(float a, float b, float c, float d, float e) {
        return (a * b + c) * d + e;
    }

    public static float hashNoise(float a, float b, int x, int y) {
        return SmoothCanvas.hash(x, y) * a + b;
    }

    public static float blockHeightOffset(RenderedTextBlock block, float a, float b) {
        return block.height() + a + b;
    }

    public static float randomFloat(Random r, float a, float b) {
        // nextFloat lies in [0, 1), so a positive a gives a result in [b, a + b).
        return r.nextFloat() * a + b;
    }

    // Floor modulo: the result takes the sign of the divisor.
    public static int positiveMod(int a, int m) {
        int r = a % m;
        if (r == 0) return 0;
        // The xor's sign bit is set only when a and m differ in sign, and with the shift and the
        // or it gives -1 or 1. For a = -7 and m = 3, r is -1 and the signs differ, so the result
        // is 2. A zero remainder returns early, because adding m would give m.
        return (((a ^ m) >> 31) | 1) <= 0 ? r + m : r;
    }

    public static int gridIndex(int x, int y, int w, int offset) {
        // x and y are summed before scaling, so x = 2, y = 3, w = 10 and offset = 1 give 51.
        return (x + y) * w + offset;
    }

    public static ColorBlock addColorBlockToPublicGroup(
            PublicGroup group, ColorBlock block, float width, float height, int color) {
        // Adds the passed block to the group and returns a separate new block of the given size
        // and color, which is not added.
        group.add(block);
        return new ColorBlock(width, height, color);
    }

    public static ColorBlock addColorBlockToGroup(
            Group group, ColorBlock block, float width, float height, int color) {
        group.add(block);
        return new ColorBlock(width, height, color);
    }

    public static String concatParts(String first, String second, String third, String fourth) {
        // A null part appears as the text null, as Java string concatenation does.
        return first + second + third + fourth;
    }

    public static FloatBuffer toFloatBuffer(ByteBuffer buffer) {
        // Sets native order on the passed buffer itself; the float view starts at its current
        // position and shares its content.
        return buffer.order(ByteOrder.nativeOrder()).asFloatBuffer();
    }

    public static FloatBuffer putQuad(
            FloatBuffer dst, float r, float g, float b, float a) {
        // Each relative put advances the position by one, so the four advance it by four; if the
        // buffer runs out of room, earlier puts stay written.
        return dst.put(r).put(g).put(b).put(a);
    }

    public static void writeQuad(FloatBuffer dst, float a, float b, float c, float d) {
        dst.put(a).put(b).put(c).put(d);
    }

    public static double powerScale(double a, double b, double c, double d) {
        return (Math.pow(a, b) - c) * d;
    }

    public static float randomRange(float a, float b) {
        return com.watabou.utils.Random.Float() * a + b;
    }

    public static float clampRatio(float v, float lo, float hi) {
        return SmoothCanvas.clamp((v - lo) / hi);
    }

    public static float easeOutLinear(float t, float a, float b, float c) {
        return (SmoothCanvas.easeOut(t) * a + b) * c;
    }

    public static float easeOutOffset(float t, float a, float b) {
        return SmoothCanvas.easeOut(t) * a + b;
    }

    public static double polarX(double angle, double radius, double x) {
        return Math.cos(angle) * radius + x;
    }

    public static double centerX(double angle, double radius, double x) {
        return Math.cos(angle) * radius + x;
    }

    public static double scaledOffset(double a, int b, int c, double d) {
        // a * b is computed first in double, so b * c is never formed in int and cannot overflow
        // there.
        return a * b * c + d;
    }

    public static float taperScale(float a, float b, float c, float d) {
        return (c - a * b) * d;
    }

    public static float blend(float a, float b, float c, float d, float e) {
        return (a * b + c) * d + e;
    }

    public static float mulAddMulAdd(float a, float b, float c, float d, float e) {
        return (a * b + c) * d + e;
    }

    public static float offsetLerp(float a, float b, float c, float d, float e) {
        // Two separate products are summed rather than nested as in blend, so a = 1, b = 2, c = 3,
        // d = 4 and e = 5 give 19.
        return a * b + c * d + e;
    }

    public static float randomRange(Random r, float a, float b) {
        return r.nextFloat() * a + b;
    }

    public static float easeToward(float a, float b, float c, float d) {
        // Moves c up toward d by a * b, without passing d.
        return Math.min(d, a * b + c);
    }

    public static float ringRadius(float t, float a, float b) {
        return SmoothCanvas.easeOut(t) * a + b;
    }

    public static FloatBuffer putVertex(
            FloatBuffer dst, float x, float y, float u, float v) {
        return dst.put(x).put(y).put(u).put(v);
    }

    public static FloatBuffer putColor(
            FloatBuffer dst, float r, float g, float b, float a) {
        return dst.put(r).put(g).put(b).put(a);
    }
}
