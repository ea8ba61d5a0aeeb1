package com.obletra.shatteredpixeldungeon.effects;

import app.util.random.LevelEffectCallback;

import Easing2.Interpolation;

import PathUtils.BufferUtils2;

import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.watabou.noosa.Camera;
import com.watabou.noosa.ColorBlock;
import com.watabou.noosa.Game;
import com.watabou.noosa.Group;
import com.watabou.utils.Callback;
import com.watabou.utils.PointF;

import java.util.Random;

/**
 * A magnetic bolt travelling from the caster to a target cell.
 *
 * <p>A spark point gathers just ahead of the caster, with tip particles swirling around it,
 * then the bolt head moves to the target, shedding sparks. {@link #callback} fires once the
 * bolt has landed.</p>
 *
 * <p><b>Visual only.</b> The seeded {@link java.util.Random} here drives presentation only.</p>
 */
public class MagneticBoltEffect extends Group {

    /**
     * The bolt runs from EMIT to EMIT + BOLT (0.30 s to 0.62 s); CALLBACK equals that sum, so it
     * fires as the head reaches the target.
     */
    private static final float EMIT     = 0.30f;
    private static final float BOLT     = 0.32f;
    /** Callback fires once the bolt has landed. */
    private static final float CALLBACK = 0.62f;
    /**
     * Nothing is drawn after 0.62 s; the group lingers until DUR and then removes itself.
     */
    private static final float DUR      = 1.0699999f;

    private final MagneticFieldModel.Kind kind;
    private final float dirX, dirY, startX, startY, endX, endY;
    private final int[] palette;
    private Callback callback;
    private float time = 0f;

    private static final int TR = 18, TS = 4;          // tip particles x steps/particle
    private final float[] tipPhase  = new float[TR];
    private final float[] tipSpeed  = new float[TR];
    private final float[] tipLevel  = new float[TR];
    private final float[] tipOrder  = new float[TR];
    private final float[][] tipRadius = new float[TR][TS];
    private final float[][] tipAngle  = new float[TR][TS];

    private static final int SP = 40;                  // bolt sparks
    private final float[] sparkStart  = new float[SP];
    private final float[] sparkOffset = new float[SP];
    private final float[] sparkLevel  = new float[SP];
    private final int[]   sparkSide   = new int[SP];

    private final ColorBlock dot = new ColorBlock(1f, 1f, 0xFFFFFFFF);

    public MagneticBoltEffect(MagneticFieldModel.Kind kind, PointF from, PointF to, Callback callback) {
        this.kind = kind;
        this.palette = (kind == MagneticFieldModel.Kind.GRAVITY)
                ? MagneticFieldModel.PAL_GRAVITY : MagneticFieldModel.PAL_REPULSE;
        this.callback = callback;

        float dx = to.x - from.x, dy = to.y - from.y;
        // The length floor avoids a division by zero when from equals to; the direction is then
        // (0, 0) and the bolt stays on the caster.
        float len = (float) Math.max(0.001, Math.hypot(dx, dy));
        dirX = dx / len;
        dirY = dy / len;
        // The bolt streaks from just ahead of the caster to the target.
        startX = from.x + dirX * 6f;
        startY = from.y + dirY * 6f;
        endX = to.x;
        endY = to.y;

        // The seed depends only on kind, so every bolt of one kind looks the same.
        Random rnd = new Random(45_079L + kind.ordinal());   // visual only
        for (int j = 0; j < TR; j++) {
            tipPhase[j] = rnd.nextFloat();
            tipSpeed[j] = LevelEffectCallback.randomRange(rnd, 0.9f, 0.7f);
            tipLevel[j] = rnd.nextFloat();
            tipOrder[j] = rnd.nextFloat();
            for (int s = 0; s < TS; s++) {
                tipRadius[j][s] = rnd.nextFloat();
                tipAngle[j][s] = rnd.nextFloat();
            }
        }
        for (int j = 0; j < SP; j++) {
            sparkStart[j] = rnd.nextFloat();
            sparkOffset[j] = rnd.nextFloat();
            sparkLevel[j] = rnd.nextFloat();
            sparkSide[j] = rnd.nextBoolean() ? 1 : -1;
        }

        dot.camera = Camera.main;
    }

    /** Casts a magnetic bolt caster to target; calls {@code callback} when it lands. */
    public static MagneticBoltEffect cast(MagneticFieldModel.Kind kind, PointF from, PointF to, Callback callback) {
        MagneticBoltEffect bolt = new MagneticBoltEffect(kind, from, to, callback);
        GameScene.effectGroup(bolt);
        return bolt;
    }

    private static float clamp(float x) {
        return Math.max(0, Math.min(1, x));
    }

    /** The bolt's launch progress — a blend of linear and smoothstep motion. */
    private float progress(float t) {
        float x = clamp((t - EMIT) / BOLT);
        // This blends 65% linear with 35% smoothstep and keeps the ends at 0 and 1; for example x
        // = 0.25 gives 0.1625 + 0.0547 ≈ 0.217.
        return x * 0.65f + (x * x * (3f - 2f * x)) * 0.35f;
    }

    private static float smoothstep(float e0, float e1, float x) {
        float t = clamp((x - e0) / (e1 - e0));
        return Interpolation.weightedStep(t, 2f, 3f, t * t);
    }

    private void pixel(float x, float y, int color, float alpha) {
        dot.size(1, 1);
        dot.x = (float) Math.floor(x);
        dot.y = (float) Math.floor(y);
        // Alpha is stripped from the colour and set separately through alpha().
        dot.color(color & 0xFFFFFF);
        dot.alpha(alpha);
        dot.draw();
    }

    /** Tip particles swirling around the spark point gathering ahead of the caster. */
    private void drawTip(boolean gravity) {
        float fade = smoothstep(0f, 0.3f, time);
        for (int i = 0; i < TR; i++) {
            // Particles join as fade rises: at time 0 only tipOrder ≤ 0.05 shows, and by 0.3 s the
            // threshold is 1.05, so all show.
            if (tipOrder[i] > 0.05f + fade) continue;
            float cycle = LevelEffectCallback.scaledLinear(tipSpeed[i], 1.4f, 2.2f, time, tipPhase[i]);
            int step = (int) Math.floor(cycle);
            float lt = cycle - step;
            // The double modulo keeps s in [0, TS) even if cycle is negative.
            int s = (step % TS + TS) % TS;
            float radius = 3f + tipRadius[i][s] * 7f, angle = (float) (tipAngle[i][s] * Math.PI * 2.0);
            float dist, swirl;
            if (gravity) {
                dist = radius * (float) Math.pow(1f - lt, 1.3);
                swirl = angle + lt * 2.2f;
                // Gravity particles fall inward and are dropped within 1 px of the spark point.
                if (dist < 1f) continue;
            } else {
                dist = radius * (1f - (1f - lt) * (1f - lt));
                swirl = angle - lt * 0.6f;
            }
            float px = startX + (float) Math.cos(swirl) * dist;
            float py = Interpolation.scaleAdd(dist, (float) Math.sin(swirl), 0.9f, startY);
            // Gravity particles brighten as they close in; repulse particles fade as they fly out.
            float dim = tipLevel[i] * (gravity ? lt : 1f - lt);
            // Palette needs at least four entries, because palette[3] is used for the core.
            int core = dim > 0.55f ? palette[2] : dim > 0.25f ? palette[1] : palette[0];
            // Shadow pixel: turned back along the swirl for gravity, toward the centre for repulse.
            float sx = gravity ? (float) Math.cos(swirl - 0.5) : -(float) Math.cos(swirl);
            float sy = gravity ? (float) Math.sin(swirl - 0.5) : -(float) Math.sin(swirl);
            pixel(px + sx, py + sy, palette[0], 0.6f);      // the trailing shadow
            pixel(px, py, core, 1f);
        }
        // The building spark point hanging ahead of the caster.
        int radius = BufferUtils2.scaledInt(fade, 1.5f, 1);
        // |dx| + |dy| < radius draws a diamond; radius 1 is a single pixel, and radius 0 or less
        // draws nothing.
        for (int dy = -radius + 1; dy < radius; dy++)
            for (int dx = -radius + 1; dx < radius; dx++)
                if (Math.abs(dx) + Math.abs(dy) < radius)
                    pixel(startX + dx, startY + dy,
                            gravity ? palette[3] : (Math.abs(dx) + Math.abs(dy) > 0 ? palette[2] : palette[3]), 1f);
        if (gravity) pixel(startX - 1f, startY - radius, palette[2], 1f);
    }

    /** The bolt head moving from the caster to the target, with sparks shed off it. */
    private void drawBolt(boolean gravity) {
        float p = progress(time);
        // Sparks time off the unsmoothed launch, and the head position uses the eased p.
        float launch = clamp((time - EMIT) / BOLT);
        // The bolt head moves from just ahead of the caster toward the target.
        float ox = Interpolation.diffMulAdd(endX, startX, p, startX), oy = Interpolation.diffMulAdd(endY, startY, p, startY);
        float px = -dirY, py = dirX;    // perpendicular for spark offsets

        for (int i = 0; i < SP; i++) {
            // Each spark lives for a 0.45 launch window from its own start; t is its age
            // normalised to [0, 1].
            float a = launch - sparkStart[i];
            if (a < 0 || a > 0.45f) continue;
            float t = a / 0.45f;
            float radius, alongBack;
            if (gravity) {
                // Gravity sparks live only 0.2 and shrink toward the bolt line, while repulse
                // sparks spread outward.
                if (a > 0.2f) continue;
                radius = (6f + sparkOffset[i] * 6f) * (float) Math.pow(1f - Math.min(1f, a / 0.2f), 1.2);
                alongBack = 1.5f + 4f * Math.min(1f, a / 0.2f);
            } else {
                radius = (2f + sparkOffset[i] * 9f) * (1f - (1f - t) * (1f - t));
                alongBack = 3f + t * 10f;
            }
            float along = -alongBack;
            // Spark sits behind the bolt head, off to its side.
            float cx = ox + dirX * along, cy = oy + dirY * along;
            float sx = Interpolation.scaleAdd(px, sparkSide[i], radius, cx);
            float sy = Interpolation.scaleAdd(py, sparkSide[i], radius, cy);
            float level = (1f - t) * sparkLevel[i];
            if (level < 0.12f) continue;
            pixel(sx, sy, level > 0.6f ? palette[2] : level > 0.3f ? palette[1] : palette[0], 1f);
            // The trail pixel sits ahead of the spark for gravity and behind it for repulse.
            pixel(sx + dirX * (gravity ? 1 : -1), sy + dirY * (gravity ? 1 : -1), palette[0], 0.6f);
        }

        // The bolt core, angled along the travel direction.
        for (int j = 1; j <= 4; j++)
            pixel(ox - dirX * j, oy - dirY * j, j < 3 ? palette[1] : palette[0], j < 3 ? 0.9f : 0.6f);
        if (gravity) {
            for (int[] c : new int[][]{{0, 0}, {1, 0}, {0, 1}, {1, 1}, {-1, 0}, {0, -1}})
                pixel(ox + c[0], oy + c[1], palette[3], 1f);
            for (float end : new float[]{-1.1f, -0.55f, 0f, 0.55f, 1.1f}) {
                // This rotates the direction by `end` radians at 2.2 px, giving five points on a
                // ±1.1 rad arc ahead of the head.
                float ex = (dirX * (float) Math.cos(end) - dirY * (float) Math.sin(end)) * 2.2f;
                float ey = (dirY * (float) Math.cos(end) + dirX * (float) Math.sin(end)) * 2.2f;
                pixel(ox + ex + 0.5f, oy + ey + 0.5f, Math.abs(end) < 0.6f ? palette[2] : palette[1], 1f);
            }
        } else {
            for (int[] c : new int[][]{{0, 0}, {1, 0}, {0, 1}, {1, 1}})
                pixel(ox + c[0], oy + c[1], palette[3], 1f);
            for (int[] c : new int[][]{{-1, 0}, {2, 0}, {0, -1}, {1, -1}, {0, 2}, {1, 2}, {-1, 1}, {2, 1}})
                pixel(ox + c[0], oy + c[1], palette[1], 1f);
            pixel(BufferUtils2.scaledOffset(dirX, 2f, ox, 0.5f), BufferUtils2.scaledOffset(dirY, 2f, oy, 0.5f), palette[2], 1f);
        }
    }

    @Override
    public void draw() {
        boolean gravity = (kind == MagneticFieldModel.Kind.GRAVITY);
        // The tip stays until 0.35 s, overlapping the start of the bolt at 0.30 s by 0.05 s.
        if (time < 0.35000002f) drawTip(gravity);
        if (time >= EMIT && time < BOLT + EMIT) drawBolt(gravity);
    }

    @Override
    public void update() {
        super.update();
        time += Game.elapsed;

        // The callback is cleared before it is called, so it fires at most once, even if calling
        // it leads back into update.
        if (callback != null && time >= CALLBACK) {
            Callback fire = callback;
            callback = null;
            fire.call();
        }

        if (time >= DUR) killAndErase();
    }
}
