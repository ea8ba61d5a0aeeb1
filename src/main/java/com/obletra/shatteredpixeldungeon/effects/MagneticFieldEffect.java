package com.obletra.shatteredpixeldungeon.effects;

import PathUtils.BufferUtils2;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.tiles.DungeonTilemap;
import com.watabou.noosa.Camera;
import com.watabou.noosa.ColorBlock;
import com.watabou.noosa.Game;
import com.watabou.noosa.Group;
import com.watabou.utils.PointF;

import java.util.Arrays;

import Easing2.Interpolation;

/**
 * A magnetic field over a cell.
 *
 * <p>A fixed pool of particle slots driven by a seeded {@link MagneticFieldModel}. Slots are
 * started and stopped as the amount changes; stopped slots keep drawing until they have
 * drained. The shown scale and STRONG ramp ease toward their targets, and after
 * {@link #dissipate()} the field removes itself once the collapse has played out.</p>
 *
 * <p><b>Visual only.</b> The seeded state never enters game state.</p>
 */
public class MagneticFieldEffect extends Group {

    /**
     * particleCount(amount) must not exceed POOL, or setAmount indexes past the slot arrays.
     */
    private static final int POOL = 320;

    private static final float LOOP_DUR    = 2.4f;
    private static final float DRAIN = 0.55f;

    private final MagneticFieldModel model;
    public final int cell;
    private final float cx, cy;                    // world-pixel centre of the cell

    /** Requested amount, and live particle slots (filled {@code [0, active)}). */
    private int amount = 0;
    private int active = 0;

    // Per-slot timing state.
    private final float[] startAt = new float[POOL];   // sim-time a slot started
    private final float[] stopI   = new float[POOL];  // sim-time a slot stopped (+inf = alive)
    private final MagneticFieldModel.Particle particle = new MagneticFieldModel.Particle();
    private float stopAt = Float.POSITIVE_INFINITY;

    /** The per-field scale and STRONG onset ramp, smoothed in {@link #update}. */
    private float scale, strongAmp;

    private float offX = 0f, offY = 0f;
    private float handoffAlpha = 1f;
    private boolean handoff = false;

    private float time = 0f;
    private boolean dead = false;

    private final ColorBlock dot = new ColorBlock(1f, 1f, 0xFFFFFFFF);

    public MagneticFieldEffect(int cell, MagneticFieldModel.Kind kind, int eye) {
        this.cell = cell;
        PointF p = DungeonTilemap.tileCenterToWorld(cell);
        // Seed from cell and kind, so each field is stable and distinct.
        long seed = 753_331L + cell * 7_919L + kind.ordinal();
        this.cx = p.x;
        this.cy = p.y;
        this.model = new MagneticFieldModel(kind, seed);
        // Unused slots read as never stopped, so lastActive skips them.
        Arrays.fill(stopI, Float.POSITIVE_INFINITY);

        // Start at the target scale and STRONG ramp; later amount changes ease in (see update()).
        this.scale = MagneticFieldModel.scale(eye);
        this.strongAmp = MagneticFieldModel.strengthOf(eye) == MagneticFieldModel.Strength.STRONG ? 1f : 0f;
        setAmount(eye);

        dot.camera = Camera.main;
        MagneticFieldPass.register(this);
        MagneticCollapseEffect.preload();
    }

    /** Summons a field over {@code cell}; added on the effect layer. */
    public static MagneticFieldEffect show(int cell, MagneticFieldModel.Kind kind, int eye) {
        MagneticFieldEffect field = new MagneticFieldEffect(cell, kind, eye);
        GameScene.effectGroup(field);
        return field;
    }

    public int amount() { return amount; }

    public void setAmount(int eye) {
        this.amount = Math.max(0, eye);
        int target = MagneticFieldModel.particleCount(amount);
        // Growing restarts slots [active, target) from now, including any that were still
        // draining.
        for (int i = active; i < target; i++) {                 // spawn
            startAt[i] = time;
            stopI[i] = Float.POSITIVE_INFINITY;
        }
        // Math.min keeps the earliest stop, so shrinking again never postpones a slot's drain.
        for (int i = target; i < active; i++) {                 // stop the excess slots
            stopI[i] = Math.min(stopI[i], time);
        }
        active = target;
    }

    /** Begins the collapse from the current time. */
    public void dissipate() {
        // Only the first call sets stopAt, so repeated calls don't restart the collapse.
        if (stopAt == Float.POSITIVE_INFINITY) stopAt = time;
    }

    /** The field's amplitude; zero once the handoff has begun. */
    public float amplitude() { return handoff ? 0f : MagneticFieldModel.amplitude(time, stopAt); }

    /** Draws the field's particles and their trails. */
    public void drawParticles() {
        // floorAt reads Dungeon.level, so a null level must return here first.
        if (dead || Dungeon.level == null || handoffAlpha <= 0f) return;
        int[] p = model.palette();
        boolean full = MagneticFieldModel.strengthOf(amount) == MagneticFieldModel.Strength.STRONG;
        float prad = MagneticFieldModel.particleRadius(full, scale);
        int last = Math.max(active, lastActive());
        for (int i = 0; i < last; i++) {
            // A slot ends at whichever comes first, the field's collapse or its own stop.
            model.particle(i, time, startAt[i], Math.min(stopAt, stopI[i]), prad, particle);
            if (!particle.visible) continue;

            float wx = (float) Math.floor(cx + offX + particle.x);
            float wy = (float) Math.floor(cy + offY + particle.y);
            // Particles over solid cells or outside the hero's view are skipped; a null heroFOV
            // counts as all visible.
            if (!floorAt(wx, wy)) continue;
            // The particle takes the palette colour of its own tone.
            int c = p[particle.tone], c0 = p[particle.tone == 2 ? 1 : 0];
            for (int t = 1; t <= particle.trail; t++) {           // back-stepped streak chain
                float tx = (float) Math.floor(wx + particle.tx * t), ty = (float) Math.floor(wy + particle.ty * t);
                if (!floorAt(tx, ty)) continue;
                pixel(tx, ty, 1, c0, 0.6f * handoffAlpha);
            }
            pixel(wx, wy, particle.big ? 2 : 1, c, handoffAlpha);
        }
        // The centre pixel ignores handoffAlpha and is drawn at full alpha.
        if (amplitude() > 0.5f)
            pixel((float) Math.floor(cx), (float) Math.floor(cy), 1, p[3], 1f);
    }

    /**
     * This scans down to active for the highest slot stopped within the drain time and returns one
     * past it, so drawing covers draining slots.
     */
    private int lastActive() {
        float drain = model.drainTime();
        for (int i = POOL - 1; i >= active; i--)
            if (stopI[i] != Float.POSITIVE_INFINITY && time - stopI[i] < drain) return i + 1;
        return active;
    }

    private static boolean floorAt(float x, float y) {
        // Tiles are 16 px; the bounds check comes before the index into solid and heroFOV.
        int tx = (int) Math.floor(x / 16f), ty = (int) Math.floor(y / 16f);
        if (tx < 0 || ty < 0 || tx >= Dungeon.level.width() || ty >= Dungeon.level.height()) return false;
        int pos = BufferUtils2.cellIndex(Dungeon.level, ty, tx);
        return !Dungeon.level.solid[pos] && (Dungeon.level.heroFOV == null || Dungeon.level.heroFOV[pos]);
    }

    private void pixel(float x, float y, int size, int color, float alpha) {
        dot.size(size, size);
        dot.x = x;
        dot.y = y;
        dot.color(color & 0xFFFFFF);
        dot.alpha(alpha);
        dot.draw();
    }

    /**
     * Drawing happens only through drawParticles; the group's own draw pass draws nothing.
     */
    @Override
    public void draw() {}

    /** The field centre, including the handoff offset. */
    public float centerX() { return cx + offX; }
    public float centerY() { return cy + offY; }

    /** The particle radius for the current strength and smoothed scale. */
    public float particleRadius() {
        return MagneticFieldModel.particleRadius(MagneticFieldModel.strengthOf(amount) == MagneticFieldModel.Strength.STRONG, scale);
    }

    /** The current smoothed per-field scale. */
    public float scale() { return scale; }

    /** The current smoothed STRONG onset ramp ([0,1]). */
    public float strongAmp() { return strongAmp; }

    public MagneticFieldModel model() { return model; }

    /** Loop phase in [0,1) across one LOOP_DUR cycle. */
    public float loopPhase() { return (time % LOOP_DUR) / LOOP_DUR; }

    public void setHandoff(float dx, float dy, float alpha) {
        this.offX = dx;
        this.offY = dy;
        this.handoffAlpha = Math.max(0f, Math.min(1f, alpha));
    }

    /** Starts the handoff; the field's amplitude drops to zero. */
    public void beginHandoff() { this.handoff = true; }

    /** Removes the field at once. */
    public void killImmediately() {
        // dead is set first, so update and drawParticles stop at once.
        dead = true;
        MagneticFieldPass.unregister(this);
        if (parent != null) parent.remove(this);
    }

    @Override
    public void destroy() {
        dead = true;
        MagneticFieldPass.unregister(this);
        super.destroy();
    }

    @Override
    public void update() {
        super.update();
        if (dead) return;
        time += Game.elapsed;

        // Ease the shown scale toward the target for the current amount instead of snapping.
        final float K = 3.0f, TRANS = 0.5f;
        // e = min(1, 6·elapsed), about 0.1 at 60 fps; the cap stops long frames from going past
        // the target.
        float e = Math.min(1f, K * Game.elapsed / TRANS);
        // Amount 0 keeps the scale of amount 1.
        float sc = MagneticFieldModel.scale(Math.max(1, amount));
        scale = Interpolation.diffMulAdd(sc, scale, e, scale);
        // STRONG amp: step toward the target by at most elapsed / TRANS.
        float targetStrong = MagneticFieldModel.strengthOf(amount) == MagneticFieldModel.Strength.STRONG ? 1f : 0f;
        // This is a linear step, so a full 0→1 ramp takes TRANS, 0.5 s.
        float dStrong = Math.signum(targetStrong - strongAmp) * Math.min(Math.abs(targetStrong - strongAmp), Game.elapsed / TRANS);
        strongAmp += dStrong;

        // Once dissipating, remove the field after the drain has played out.
        if (time > Math.max(DRAIN, model.drainTime()) + stopAt)
            killImmediately();
    }
}
