/*
 * Holds the state of one spell cast as public fields with starting defaults: delay, damage
 * multiplier, projectile count, homing curve points, chain and mutation state, a segment budget
 * and an optional preview trace. It has no methods, so other code reads and writes the fields
 * directly. One context can refer to another through group.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.danmaku.engine;

import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.pact.DanmakuPactBuff;
import com.watabou.utils.PointF;

import java.util.concurrent.atomic.AtomicInteger;

public class CastContext {
    public float totalDelay = 0;
    /**
     * DanmakuDamageCalc multiplies the rolled damage by this value, so the default of 1 leaves it
     * unchanged.
     */
    public float damageMultiplier = 1f;
    public int projectilesToFire = 1;
    public boolean specularRefraction = false;
    public int phasingSteps = 0;
    public boolean penetrateHero = false;

    public boolean isHoming = false;
    public PointF homingStart = null;
    public PointF homingTarget = null;
    public PointF homingControl = null;

    // Number of projectiles currently in flight.
    public final AtomicInteger activeProjectiles = new AtomicInteger(0);

    // Chain / mutation state for this cast
    public int chainDepth = 0;
    public boolean jumpOccurred = false;
    public int lastJumpTarget = 0;
    public DanmakuPactBuff.MutationType mutation =
            DanmakuPactBuff.MutationType.NONE;
    public boolean chargedThisCast = false;

    public boolean isPursuit = false;

    public boolean instant = false;

    // Per-cast projectile-segment budget.
    public int segmentBudget = 400;

    public boolean launched = false;
    public CastContext group = null;
    public boolean holdsActors = false;
    public boolean simulate = false;

    public DanmakuPreviewTrace trace = null;
}
