/*
 * Bundles what a dust manipulation effect needs to draw one attack into a single object: four
 * canvases, the hero and enemy with their sprite masks, precomputed coordinates and flags,
 * per-splash-target data and reusable scratch buffers. Every field except attackHit is final and
 * is set once by the constructor, which stores each argument as given with no checks or copies.
 * Effects read the fields directly and reach the owning effect only through screenDim.
 */
package com.obletra.shatteredpixeldungeon.effects.skillfx.dust;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.effects.ScreenDim;
import com.obletra.shatteredpixeldungeon.effects.skillfx.DustManipulationFx;
import com.obletra.shatteredpixeldungeon.effects.skillfx.SmoothCanvas;
import com.obletra.shatteredpixeldungeon.effects.skillfx.SpriteMask;

import java.util.List;

/** Shared context for dust manipulation skill effects, built by DustManipulationFx. */
public final class DustFxContext {
    /**
     * Private and read only by screenDim, so effect code cannot reach the owning
     * DustManipulationFx any other way.
     */
    private final DustManipulationFx owner;
    /**
     * A front and a back canvas, each paired with a glow canvas; this class stores them and never
     * draws on them.
     */
    public final SmoothCanvas front;
    public final SmoothCanvas frontGlow;
    public final SmoothCanvas back;
    public final SmoothCanvas backGlow;
    public final Char hero;
    public final Char enemy;
    /**
     * These values come from the builder unchanged; nothing here derives one from another, so any
     * relation between them is the caller's to keep.
     */
    public final float hx;
    public final float hy;
    public final float ex;
    public final float ey;
    public final float dx;
    public final float dy;
    public final float nx;
    public final float ny;
    public final float attackAng;
    public final float spanDist;
    public final float upX;
    public final float upY;
    public final boolean umbrellaClosed;
    public final boolean evolved;
    public final boolean remoteWave;
    public final boolean hasNextCombo;
    /**
     * The dash and weave coordinates are stored whatever the matching flag holds, so only the flag
     * separates a real value from whatever was passed when the feature is absent.
     */
    public final boolean hasDash;
    public final float dashX;
    public final float dashY;
    public final boolean hasWeave;
    public final float weaveX;
    public final float weaveY;
    public final SpriteMask heroMask;
    public final float heroSx;
    public final float heroSy;
    public final float heroHalfW;
    public final float heroHalfH;
    public final SpriteMask enemyMask;
    public final float enemyLeft;
    public final float enemyTop;
    public final float enemySx;
    public final float enemySy;
    /**
     * The splash lists and arrays are stored by reference, not copied, so later writes by the
     * builder show up here; the constructor does not compare their lengths.
     */
    public final List<Char> splashTargets;
    public final List<SpriteMask> splashMasks;
    public final float[] splashX;
    public final float[] splashY;
    public final float[] splashLeft;
    public final float[] splashTop;
    public final float[] splashSx;
    public final float[] splashSy;

    /**
     * The only mutable scalar field; it starts true and stays true until some code sets it false.
     */
    public boolean attackHit = true;

    /**
     * Each scratch buffer is allocated once per context with a fixed capacity of 48 entries, so
     * effects can reuse it without allocating; index 48 or above throws
     * ArrayIndexOutOfBoundsException.
     */
    public final float[] bufX = new float[48];
    public final float[] bufY = new float[48];
    public final float[] bufW = new float[48];
    public final float[] bufW2 = new float[48];
    public final float[] bufW3 = new float[48];
    public final float[] bufYOff = new float[48];
    public final float[] bufInW = new float[48];
    public final float[] bufCoreW = new float[48];

    public DustFxContext(DustManipulationFx owner, SmoothCanvas front, SmoothCanvas frontGlow,
                         SmoothCanvas back, SmoothCanvas backGlow,
                         Char hero, Char enemy,
                         float hx, float hy, float ex, float ey,
                         float dx, float dy, float nx, float ny,
                         float attackAng, float spanDist,
                         float upX, float upY,
                         boolean umbrellaClosed, boolean evolved, boolean remoteWave,
                         boolean hasNextCombo, boolean hasDash, float dashX, float dashY,
                         boolean hasWeave, float weaveX, float weaveY,
                         SpriteMask heroMask, float heroSx, float heroSy, float heroHalfW, float heroHalfH,
                         SpriteMask enemyMask, float enemyLeft, float enemyTop, float enemySx, float enemySy,
                         List<Char> splashTargets, List<SpriteMask> splashMasks,
                         float[] splashX, float[] splashY, float[] splashLeft, float[] splashTop,
                         float[] splashSx, float[] splashSy) {
        this.owner = owner;
        this.front = front;
        this.frontGlow = frontGlow;
        this.back = back;
        this.backGlow = backGlow;
        this.hero = hero;
        this.enemy = enemy;
        this.hx = hx;
        this.hy = hy;
        this.ex = ex;
        this.ey = ey;
        this.dx = dx;
        this.dy = dy;
        this.nx = nx;
        this.ny = ny;
        this.attackAng = attackAng;
        this.spanDist = spanDist;
        this.upX = upX;
        this.upY = upY;
        this.umbrellaClosed = umbrellaClosed;
        this.evolved = evolved;
        this.remoteWave = remoteWave;
        this.hasNextCombo = hasNextCombo;
        this.hasDash = hasDash;
        this.dashX = dashX;
        this.dashY = dashY;
        this.hasWeave = hasWeave;
        this.weaveX = weaveX;
        this.weaveY = weaveY;
        this.heroMask = heroMask;
        this.heroSx = heroSx;
        this.heroSy = heroSy;
        this.heroHalfW = heroHalfW;
        this.heroHalfH = heroHalfH;
        this.enemyMask = enemyMask;
        this.enemyLeft = enemyLeft;
        this.enemyTop = enemyTop;
        this.enemySx = enemySx;
        this.enemySy = enemySy;
        this.splashTargets = splashTargets;
        this.splashMasks = splashMasks;
        this.splashX = splashX;
        this.splashY = splashY;
        this.splashLeft = splashLeft;
        this.splashTop = splashTop;
        this.splashSx = splashSx;
        this.splashSy = splashSy;
    }

    /**
     * Passes maxAlpha unchanged to the owner's dimScreen and returns whatever it produces.
     */
    public ScreenDim screenDim(int maxAlpha) {
        return owner.dimScreen(maxAlpha);
    }
}
