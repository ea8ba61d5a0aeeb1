package com.obletra.shatteredpixeldungeon.items.weapon.danmaku.engine;

import com.obletra.shatteredpixeldungeon.Assets;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Levitation;
import com.obletra.shatteredpixeldungeon.effects.danmakufx.DanmakuFxLayer;
import com.obletra.shatteredpixeldungeon.effects.danmakufx.DanmakuLook;
import com.obletra.shatteredpixeldungeon.effects.danmakufx.DanmakuShotStyle;
import com.obletra.shatteredpixeldungeon.elemental.buffs.Burning;
import com.obletra.shatteredpixeldungeon.elemental.buffs.Chill;
import com.obletra.shatteredpixeldungeon.elemental.buffs.Corrosion;
import com.obletra.shatteredpixeldungeon.elemental.buffs.DarkAdhesion;
import com.obletra.shatteredpixeldungeon.elemental.buffs.DisintegrateAdhesion;
import com.obletra.shatteredpixeldungeon.elemental.buffs.ElectricalAdhesion;
import com.obletra.shatteredpixeldungeon.elemental.buffs.HighEnergyAdhesion;
import com.obletra.shatteredpixeldungeon.elemental.buffs.LightAdhesion;
import com.obletra.shatteredpixeldungeon.items.artifacts.TimekeepersHourglass;
import com.obletra.shatteredpixeldungeon.items.wands.WandOfBlastWave;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.BoomerangSpellCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.CCWRightAngleEffectorCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.ClockwiseRightAngleEffectorCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.ConditionEffectorCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.ContainerEffectorCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.EchoBounceHookCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.JumpEffectorCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.PhasingPassEffectorCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.SpecularRefractionEffectorCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.SpellCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.UTurnEffectorCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.pact.DanmakuPactAffix;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.pact.DanmakuPactBuff;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.pact.DanmakuPactBuff.MutationType;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.ui.DanmakuText;
import com.obletra.shatteredpixeldungeon.mechanics.Ballistica;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks;
import com.obletra.shatteredpixeldungeon.sprites.DanmakuMissileSprite;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.Game;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Callback;
import com.watabou.utils.PointF;
import com.watabou.utils.Random;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Each engine is bound to a single pact and both reads and writes that pact's slots, counters and
 * preparedIndex while firing. The one piece of per-engine mutable state is nextSegmentScale; the
 * zero-time hold is static and shared by every engine.
 */
public class DanmakuFiringEngine {

    /**
     * Counts pursuit casts that fire without spending time and have not yet finished. fireInternal
     * increments it, finishCast decrements it once per holding context and clamps it at zero, and
     * holdActorThread reads it.
     */
    private static final AtomicInteger ZERO_TIME_IN_FLIGHT = new AtomicInteger(0);
    /**
     * Set only when the counter rises from zero, so it marks the start of the current run of held
     * casts rather than the latest one.
     */
    private static volatile long zeroTimeSince = 0L;

    /**
     * Split scale handed to the next DanmakuProjectile built in fireSegment. fireChannel resets it
     * to 1, runEffector loads the parent projectile's scale, and a split sets it to the child
     * scale just before each child fireSegment. simulate saves and restores it.
     */
    private float nextSegmentScale = 1f;

    /**
     * Reports whether zero-time danmaku is still in flight. The hold expires 4000 ms after
     * zeroTimeSince: a cast that began at time t still holds at t+3999 ms, but at t+4001 ms the
     * counter is forced to zero and false is returned, even if some holding context never reached
     * finishCast.
     */
    public static boolean holdActorThread() {
        if (ZERO_TIME_IN_FLIGHT.get() <= 0) return false;
        if (System.currentTimeMillis() - zeroTimeSince > 4000) {
            ZERO_TIME_IN_FLIGHT.set(0);
            return false;
        }
        return true;
    }

    final DanmakuPactBuff pact;

    // ==================== Public API ====================

    public DanmakuFiringEngine(DanmakuPactBuff pact) {
        this.pact = pact;
    }

    // ==================== Shared Helpers ====================

    private void applyHit(CastContext ctx, SpellCard card, float projScale, Char ch, int distToChar, int maxRange) {
        if (ctx.simulate) {
            if (ctx.trace != null) ctx.trace.hit(ch.pos);
            return;
        }

        int dmg = DanmakuDamageCalc.compute(pact, ctx, card, projScale, ch, distToChar, maxRange);
        // Elemental mutation applies an elemental buff on hit
        int surgeTier = pact.getAffixTier(DanmakuPactAffix.ELEM_SURGE);
        if (ctx.mutation == MutationType.ELEMENTAL) {
            // Worked example: ELEM_SURGE tier 2 gives 2*0.2+1 = 1.4. An infused card doubles that
            // to 2.8, so fire adds 8*2.8 = 22.4 to the remaining burn, and each other element
            // applies 28 duration.
            float intensity = surgeTier > 0 ? (surgeTier * 0.2f + 1.0f) * 1.0f : 1.0f;
            if (card.element != null) {
                intensity *= 2f; // infused cards apply their own element at double strength
            }
            // A card with no element picks one of the eight names uniformly, since Random.Int(8)
            // yields 0 to 7. A card with an element uses its elementStr. A name outside the eight
            // cases matches no switch branch, so no buff is applied.
            String elemType = card.element != null
                    ? card.element.elementStr
                    : new String[]{"FIRE_ELEMENT", "ICE_ELEMENT", "CORROSION_ELEMENT", "ELECTRICITY_ELEMENT",
                    "LIGHT_ELEMENT", "DARK_ELEMENT", "DISINTEGRATE_ELEMENT",
                    "HIGH_ENERGY_ELEMENT"}[Random.Int(8)];
            switch (elemType) {
                case "FIRE_ELEMENT":
                    Burning effect1 = Buff.affect(ch, Burning.class);
                    // Passes the current remaining time plus the bonus, so repeated elemental hits
                    // lengthen an existing burn instead of resetting it to a fixed value.
                    effect1.reignite(ch, effect1.getLeft() + 8f * intensity);
                    break;
                case "ICE_ELEMENT":
                    Buff.affect(ch, Chill.class, 10f * intensity);
                    break;
                case "CORROSION_ELEMENT":
                    Buff.affect(ch, Corrosion.class, 10f * intensity);
                    break;
                case "ELECTRICITY_ELEMENT":
                    Buff.affect(ch, ElectricalAdhesion.class, 10f * intensity);
                    break;
                case "LIGHT_ELEMENT":
                    Buff.affect(ch, LightAdhesion.class, 10f * intensity);
                    break;
                case "DARK_ELEMENT":
                    Buff.affect(ch, DarkAdhesion.class, 10f * intensity);
                    break;
                case "DISINTEGRATE_ELEMENT":
                    Buff.affect(ch, DisintegrateAdhesion.class, 10f * intensity);
                    break;
                case "HIGH_ENERGY_ELEMENT":
                    Buff.affect(ch, HighEnergyAdhesion.class, 10f * intensity);
                    break;
            }
        }

        // Runs before ch.damage so the card has set its damage type for this particular target
        // before the hit is applied; onHit then receives the damage figure that was actually
        // passed in.
        card.updateDamageType(ch);
        ch.damage(dmg, card);
        card.onHit(Dungeon.hero, ch, dmg);

        // Charge big shot once per cast on non-big, non-pursuit attack
        if (!card.isBigShot() && !ctx.isPursuit && !ctx.chargedThisCast) {
            // The flag lives on the context, so split children, piercing continuations and bounces
            // of the same cast add at most one charge between them. Each shot of a frozen release
            // has its own context and can therefore charge separately.
            ctx.chargedThisCast = true;
            pact.addBigShotCharge();
        }

        GameHooks.triggerDanmakuHit(card, Dungeon.hero, ch, dmg, ctx.isPursuit);

        // Impact mutation knockback
        if (ctx.mutation == MutationType.IMPACT && ch.isAlive()) {
            Ballistica shoot = new Ballistica(Dungeon.hero.pos, ch.pos, 1);
            int pushDistance = 2;
            // Aims a Ballistica from the target toward a cell two steps past it on the
            // hero-to-target line, using extendBeyond with budget 2, so the push always points
            // away from the hero. throwChar then moves the target up to pushDistance cells along
            // that path.
            Ballistica pushBack = new Ballistica(ch.pos, extendBeyond(Dungeon.hero.pos, ch.pos, pushDistance), 7);
            WandOfBlastWave.throwChar(ch, pushBack, pushDistance, false, true, card);
        }
    }

    // ==================== Cast Context Construction ====================

    private CastContext buildCastContext(int baseSlot, SpellCard baseCard, boolean isPursuit,
                                          boolean autoAim, float autoAimDelay) {
        // A slot with no entry in mutatedSlots counts as NONE. CHAOS is re-rolled on every cast,
        // so a chaos slot can change behaviour from shot to shot.
        MutationType mutation = pact.mutatedSlots.get(baseSlot);
        if (mutation == null) mutation = MutationType.NONE;
        if (mutation == MutationType.CHAOS) {
            MutationType[] values = MutationType.values();
            // Random.Int(n) returns 0 to n-1, so the index runs from 1 through values.length-2.
            mutation = values[1 + Random.Int(values.length - 2)]; // skip the first and last mutation types
        }

        CastContext ctx = new CastContext();
        ctx.mutation = mutation;
        ctx.isPursuit = isPursuit;
        ctx.instant = autoAim;
        // Auto-aimed casts start as instant with the caller's delay. Non-auto casts start at zero
        // delay and get their delay only from the card, hook and effector actions run below.
        ctx.totalDelay = autoAim ? autoAimDelay : 0;

        // Mutation effects
        if (mutation == MutationType.OVERCLOCK) {
            ctx.damageMultiplier *= 1.3f;
        } else if (mutation == MutationType.IMPACT) {
            ctx.damageMultiplier *= 1.5f;
        }

        // Big shot bonus: consume charge, boost damage
        if (!isPursuit && baseCard.isBigShot() && pact.bigShotCharge > 0) {
            // Worked example: with bigShotCharge 4 on an OVERCLOCK slot, the multiplier is
            // (4*0.15+1)*1.3 = 2.08. The charge is then emptied, so the bonus is consumed by this
            // one cast; pursuit casts never use it.
            float bigShotFactor = (pact.bigShotCharge * 0.15f + 1.0f) * ctx.damageMultiplier;
            ctx.damageMultiplier = bigShotFactor;
            pact.bigShotCharge = 0;
        }

        // Execute base card config
        int savedCooldown = baseCard.cooldown;

        if (baseCard.getAction() != null) {
            baseCard.getAction().execute(ctx);
        }

        // Restore cooldown for instant casts (no actual delay to track)
        if (autoAim && autoAimDelay <= 0) {
            baseCard.cooldown = savedCooldown;
        }

        // Execute hook + effector config
        if (baseSlot < pact.maxSlots - 1) {
            SpellCard hookCard = pact.hooks[baseSlot];
            SpellCard effectorCard = pact.effectors[baseSlot];
            if (hookCard != null && effectorCard != null) {
                if (hookCard.getAction() != null) {
                    hookCard.getAction().execute(ctx);
                }
                executeEffectorDeferred(effectorCard, ctx);
            }
        }

        // Apply per-round delay effects
        if (!autoAim) {
            int lightTier = pact.getAffixTier(DanmakuPactAffix.ROUND_LIGHT_FRAME);
            if (lightTier > 0) {
                // Worked example: with delay 1.0 and tier 3 the result is 0.7. The 0.2 floor also
                // lifts a smaller delay, for example 0.1 at tier 1 becomes 0.2. Tiers of 10 and
                // above would otherwise reach zero or below.
                ctx.totalDelay = Math.max(0.2f, ctx.totalDelay * (1f - lightTier * 0.1f));
            }
            // Overload delay reduction
            if (pact.getAffixTier(DanmakuPactAffix.ROUND_OVERLOAD) > 0) {
                int stacks = pact.overloadStacks;
                if (stacks > 0) {
                    // Divides rather than subtracts, so the delay shrinks without reaching zero: 5
                    // stacks turn 1.0 into 1.0/1.5 ≈ 0.67.
                    ctx.totalDelay /= (1f + stacks * 0.1f);
                }
            }
            // Either natural flight or a Levitation buff qualifies. Tier 2 divides the delay by
            // 1.2.
            if (Dungeon.hero != null && (Dungeon.hero.flying || Dungeon.hero.buff(Levitation.class) != null)) {
                int lfTier2 = pact.getAffixTier(DanmakuPactAffix.BUFF_LEVITATION_FIRERATE);
                if (lfTier2 > 0) {
                    ctx.totalDelay /= (1f + lfTier2 * 0.1f);
                }
            }
        } else {
            // Instant casts keep the given delay
            ctx.totalDelay = autoAimDelay;
        }

        // Overload damage bonus (applies to both paths)
        if (pact.getAffixTier(DanmakuPactAffix.ROUND_OVERLOAD) > 0) {
            int stacks = pact.overloadStacks;
            if (stacks > 0) {
                // Unlike the delay part, this runs for auto-aimed casts too. For example, 4 stacks
                // multiply damage by 1.2.
                ctx.damageMultiplier = (stacks * 0.05f + 1.0f) * ctx.damageMultiplier;
            }
        }
        // Levitation damage bonus
        if (Dungeon.hero != null && (Dungeon.hero.flying || Dungeon.hero.buff(Levitation.class) != null)) {
            int ldTier = pact.getAffixTier(DanmakuPactAffix.BUFF_LEVITATION_DMG);
            if (ldTier > 0) {
                ctx.damageMultiplier = (ldTier * 0.1f + 1.0f) * ctx.damageMultiplier;
            }
        }
        // Set for every built context, including pursuit and frozen-release casts, and before the
        // later bonuses that can still return early from none of these checks.
        pact.firedDanmakuLastTurn = true;

        if (Dungeon.hero != null && Dungeon.hero.STR() > 10) {
            int strDiff = Dungeon.hero.STR() - 10;
            int prTier = pact.getAffixTier(DanmakuPactAffix.DMG_POTENTIAL_RESONANCE);
            if (prTier > 0) {
                // Only strength above 10 counts. Example: STR 15 with tier 2 gives (0.04*5+1) =
                // 1.2 times damage.
                ctx.damageMultiplier = ((prTier * 0.02f) * strDiff + 1.0f) * ctx.damageMultiplier;
            }
        }

        // Def-Graze: consume accumulated graze stacks for damage bonus
        int gmTier = pact.getAffixTier(DanmakuPactAffix.DEF_GRAZE_MOMENTUM);
        if (gmTier > 0 && pact.grazeMomentumStacks > 0) {
            // Stacks are spent on the first cast that has the affix. Example: 3 stacks at tier 2
            // give 3*0.3+1 = 1.9 times damage, after which the stacks are reset.
            ctx.damageMultiplier = (pact.grazeMomentumStacks * 0.15f * gmTier + 1.0f) * ctx.damageMultiplier;
            pact.grazeMomentumStacks = 0;
        }

        // Focus affix effects
        int calmTier = pact.getAffixTier(DanmakuPactAffix.FOC_CALM_MIND);
        // Full focus is judged by focus >= maxFocus, so a focus value above the maximum still
        // qualifies. Tier 2 gives 1.2 times damage.
        if (calmTier > 0 && pact.focus >= pact.maxFocus) {
            ctx.damageMultiplier = (calmTier * 0.1f + 1.0f) * ctx.damageMultiplier;
        }
        int lastStandTier = pact.getAffixTier(DanmakuPactAffix.FOC_LAST_STAND);
        // Focus of 3 or less qualifies, including zero or negative values. Both focus bonuses can
        // apply at once when maxFocus is 3 or less.
        if (lastStandTier > 0 && pact.focus <= 3) {
            ctx.damageMultiplier = (lastStandTier * 0.25f + 1.0f) * ctx.damageMultiplier;
        }

        // Only non-pursuit casts advance the rhythm counter. The interval is 10 minus the tier,
        // never below 5: at tier 3 every 7th cast becomes instant, and any tier of 5 or more gives
        // every 5th cast. The counter restarts at zero after each instant shot.
        if (!isPursuit) {
            int rhythmTier = pact.getAffixTier(DanmakuPactAffix.ROUND_RHYTHM);
            if (rhythmTier > 0) {
                pact.rhythmShotCount++;
                int rhythmInterval = 10 - rhythmTier;
                rhythmInterval = Math.max(5, rhythmInterval);
                if (pact.rhythmShotCount >= rhythmInterval) {
                    pact.rhythmShotCount = 0;
                    ctx.instant = true;
                    ctx.totalDelay = 0f;
                    if (Dungeon.hero != null && Dungeon.hero.sprite != null) {
                        Dungeon.hero.sprite.showStatus(0x00FF00, DanmakuText.get("rhythm_instant"));
                    }
                }
            }
        }

        return ctx;
    }

    /**
     * Pushes a point `budget` cells further along the line from `from` through `to`, measured in
     * king-move steps. Example: from (2,2) to (5,3) with budget 2 gives dx 3, dy 1 and maxStep 3,
     * so the new cell is (5+round(6/3), 3+round(2/3)) = (7,4), then clamped to the level. If the
     * two cells are equal or the budget is zero, `to` is returned unchanged.
     */
    private static int extendBeyond(int from, int to, int budget) {
        int w = Dungeon.level.width();
        int h = Dungeon.level.height();
        int fx = from % w, fy = from / w;
        int tx = to % w, ty = to / w;
        int dx = tx - fx, dy = ty - fy;
        int maxStep = Math.max(Math.abs(dx), Math.abs(dy));
        if (maxStep == 0 || budget <= 0) return to;
        int newTx = tx + Math.round((float) dx * budget / maxStep);
        int newTy = ty + Math.round((float) dy * budget / maxStep);
        // Clamp to level bounds
        newTx = Math.max(0, Math.min(w - 1, newTx));
        newTy = Math.max(0, Math.min(h - 1, newTy));
        return newTy * w + newTx;
    }

    /**
     * Also marks the context as launched, which fireInternal and releaseFrozenDanmaku check to
     * decide whether they must call finishCast themselves.
     */
    private void incrementActive(CastContext ctx) {
        ctx.launched = true;
        ctx.activeProjectiles.incrementAndGet();
    }

    /**
     * Every increment is paired with one decrement in a segment's callback. A continuation
     * fireSegment increments before its parent decrements, so the count stays above zero while a
     * chain is still alive.
     */
    private void decrementActive(CastContext ctx) {
        if (ctx.activeProjectiles.decrementAndGet() == 0) {
            finishCast(ctx);
        }
    }

    /**
     * Settles the end of a cast. Simulations do nothing. A holding context first gives up its
     * zero-time hold, then exactly one outcome follows: pass the completion to the group, spend
     * nothing (zero-delay pursuit), spend zero time (instant), or spend the clamped delay.
     */
    private void finishCast(CastContext ctx) {
        if (ctx.simulate) return;
        // Release the zero-time hold
        if (ctx.holdsActors) {
            ctx.holdsActors = false;
            // The clamp keeps the shared counter from going negative, for example after
            // holdActorThread has already reset it because of the 4000 ms timeout.
            if (ZERO_TIME_IN_FLIGHT.decrementAndGet() < 0) {
                ZERO_TIME_IN_FLIGHT.set(0);
            }
        }
        if (ctx.group != null) {
            decrementActive(ctx.group);
        } else if (ctx.isPursuit && ctx.totalDelay <= 0) {
            // Pursuit with no delay should not spend turn
        } else if (ctx.instant && ctx.totalDelay <= 0) {
            Dungeon.hero.spendAndNext(0);
        } else {
            // A non-instant cast with no accumulated delay still costs a full turn of 1. Long
            // delays are capped, for example 14 becomes 10. A pending boomerang catch then cancels
            // the whole delay and is consumed.
            float delay = ctx.totalDelay > 0 ? ctx.totalDelay : 1f;
            if (delay > 10f) delay = 10f;
            // Boomerang instant: zero delay, clear caught state
            BoomerangSpellCard.BoomerangCatchBuff caught = Dungeon.hero.buff(BoomerangSpellCard.BoomerangCatchBuff.class);
            if (caught != null) {
                caught.detach();
                delay = 0;
                if (Dungeon.hero.sprite != null) {
                    Dungeon.hero.sprite.showStatus(0x00FF00, DanmakuText.get("instant"));
                }
            }
            Dungeon.hero.spendAndNext(delay);
        }
    }

    // ==================== Fire Channel ====================

    private void fireChannel(int originCell, int targetCell, CastContext ctx, int baseSlot) {
        // Resetting here stops a split scale left over from an earlier chain from shrinking the
        // first shot of this channel.
        nextSegmentScale = 1f;
        SpellCard baseCard = null;
        // Card lookup tries slots first and then subDanmakus at the same index, so an override
        // aimed at a sub-slot still finds its card. If neither holds a card, nothing launches,
        // ctx.launched stays false and the caller finishes the cast.
        if (baseSlot >= 0 && baseSlot < pact.maxSlots) {
            baseCard = pact.slots[baseSlot];
        }
        if (baseCard == null && baseSlot >= 0 && baseSlot < pact.subDanmakus.length) {
            baseCard = pact.subDanmakus[baseSlot];
        }
        if (baseCard == null) return;
        int segmentRange = baseCard.range();
        if (ctx.mutation == MutationType.ACCELERATION) {
            segmentRange += 2;
        }
        // Each jump in a chain shrinks range by 0.7 per level, with a floor of 1. Example: range
        // 10 at chainDepth 2 gives 10*0.49 = 4.9, which truncates to 4.
        if (ctx.chainDepth > 0) {
            segmentRange = Math.max(1, (int) (segmentRange * Math.pow(0.7, ctx.chainDepth)));
        }

        // Spread shots: roll the shot count (simulation always fires one)
        int shotCount = 1;
        // prepareLaunch and the shot-count roll happen only on real casts, so a preview neither
        // consumes nor rerolls anything.
        if (!ctx.simulate) {
            baseCard.prepareLaunch();
            // Clamp shot count to 1-3
            shotCount = Math.max(1, Math.min(3, baseCard.rollShotCount()));
        }

        // The main shot is always fired at the chosen target and is fired first. Spread shots
        // reuse the same range and context, so their segments share one active counter and one
        // finishCast.
        fireSegment(originCell, targetCell, segmentRange, 0, ctx, baseCard, baseSlot, false, null, 0, 0);

        // Additional spread shots go through fireSegment directly
        if (shotCount > 1) {
            int w = Dungeon.level.width(), h = Dungeon.level.height();
            int fx = originCell % w, fy = originCell / w;
            int tx = targetCell % w, ty = targetCell / w;
            // Side cells lie one step perpendicular to the fire line, measured at the target.
            // Example: origin (2,2) and target (6,2) give baseAngle 0, so left is (6,1) and right
            // is (6,3). Cells are clamped to the level, and a clamp can land back on the target or
            // the origin, in which case that shot is skipped below.
            double baseAngle = Math.atan2(ty - fy, tx - fx);

            long gw = w - 1L, gh = h - 1L;
            double perpAngle = baseAngle - Math.PI / 2;
            int left = (int) Math.max(0L, Math.min(gw, Math.round(tx + Math.cos(perpAngle))))
                     + (int) Math.max(0L, Math.min(gh, Math.round(ty + Math.sin(perpAngle)))) * w;

            perpAngle = baseAngle + Math.PI / 2;
            int right = (int) Math.max(0L, Math.min(gw, Math.round(tx + Math.cos(perpAngle))))
                      + (int) Math.max(0L, Math.min(gh, Math.round(ty + Math.sin(perpAngle)))) * w;

            if (shotCount == 2) {
                // With two shots, one side is picked with even odds; with three, both sides are
                // used.
                int pick = Random.Float() < 0.5f ? left : right;
                if (pick != originCell && pick != targetCell) {
                    fireSegment(originCell, pick, segmentRange, 0, ctx, baseCard, baseSlot, false, null, 0, 0);
                }
            } else {
                // 3 shots: target + left + right
                if (left != originCell && left != targetCell) {
                    fireSegment(originCell, left, segmentRange, 0, ctx, baseCard, baseSlot, false, null, 0, 0);
                }
                if (right != originCell && right != targetCell) {
                    fireSegment(originCell, right, segmentRange, 0, ctx, baseCard, baseSlot, false, null, 0, 0);
                }
            }
        }
    }

    // ==================== Segment Fire (Recursive) ====================

    private void fireSegment(
            int origin,
            int target,
            int maxRange,
            int distance_traveled,
            CastContext ctx,
            SpellCard baseCard,
            int baseSlot,
            boolean suppressLaunch,
            DanmakuMissileSprite borrowedSprite,
            int recursionDepth,
            int echoLevel
    ) {
        // Recursion depth guard
        if (--ctx.segmentBudget < 0) {
            // segmentBudget is decremented on every call, before anything else, so each segment
            // attempt counts even if it ends at once. simulate sets a budget of 160. Ending here
            // calls endProj but not incrementActive, so no counter is changed.
            endProj(ctx, baseCard, origin);
            return;
        }
        // Bounds chains of continuations; each effector, bounce, pierce or resonance step passes
        // recursionDepth + 1, so depth 101 ends the projectile at its origin.
        if (recursionDepth > 100) {
            endProj(ctx, baseCard, origin);
            return;
        }
        // Resolves one straight segment: it picks the aim cell, works out the hook trigger point,
        // builds the projectile and sprite, and then either flies to the collision cell
        // (proceedToDestination) or to the trigger point (proceedToEffectorCb). Further segments
        // are started from those callbacks. Any Throwable is reported through Game and the
        // projectile is ended at the segment origin.
        try {
            int spriteKey = baseCard.projectileImage();
            // distance_traveled carries the distance already flown by earlier segments of the same
            // projectile, so all continuations share one range budget of maxRange.
            int effectiveRange = maxRange - distance_traveled;
            if (effectiveRange <= 0) {
                endProj(ctx, baseCard, origin);
                return;
            }

            // Homing mutation detection: redirect to nearest visible enemy within 60° of fire direction
            int aimCell = target;
            boolean isHomingShot = false;
            if (ctx.mutation == MutationType.HOMING) {
                int w = Dungeon.level.width();
                int fox = origin % w, foy = origin / w;
                int ftx = target % w, fty = target / w;
                int dx = ftx - fox;
                int dy = fty - foy;
                // Origin equal to target would give atan2(0,0), so the fire direction is defaulted
                // to due east.
                if (dx == 0 && dy == 0) dx = 1;
                double fireAngle = Math.atan2(dy, dx);

                Char bestEnemy = null;
                float bestDist = Float.MAX_VALUE;
                for (Char mob : Dungeon.level.mobs) {
                    if (mob == Dungeon.hero || mob.alignment != Char.Alignment.ENEMY || mob.invisible > 0) continue;
                    if (!Dungeon.level.heroFOV[mob.pos]) continue;
                    int mdx = mob.pos % w - fox;
                    int mdy = mob.pos / w - foy;
                    // Distance is Euclidean here, while segments are measured in path steps, so a
                    // mob counts as in range only if its straight-line distance does not exceed
                    // effectiveRange.
                    float dist = (float) Math.sqrt(mdx * mdx + mdy * mdy);
                    if (dist > effectiveRange) continue;
                    float angleToMob = (float) Math.atan2(mdy, mdx);
                    float angleDiff = Math.abs(angleToMob - (float) fireAngle);
                    while (angleDiff > Math.PI) angleDiff = (float) (angleDiff - 2 * Math.PI);
                    if (Math.abs(angleDiff) <= Math.PI / 3) { // within 60°
                        if (dist < bestDist) {
                            bestDist = dist;
                            bestEnemy = mob;
                        }
                    }
                }
                if (bestEnemy != null) {
                    aimCell = bestEnemy.pos;
                    isHomingShot = true;
                }
            }

            // Ballistica flags differ while phasing and after a U-turn
            int flags = ctx.phasingSteps > 0 ? 3 : 7;
            if (ctx.penetrateHero) {
                flags |= 0x10;
            }
            // While phasing, a segment is limited to the remaining phasing steps. Example:
            // effective range 8 with 4 phasing steps yields a 4-cell segment; the rest of the
            // flight continues in later segments.
            int segmentRange = ctx.phasingSteps > 0 ? Math.min(effectiveRange, ctx.phasingSteps) : effectiveRange;

            // Determine trigger point and resonance BEFORE flight
            SpellCard hookCard = !suppressLaunch && baseSlot < pact.maxSlots - 1 ? pact.hooks[baseSlot] : null;
            SpellCard effectorCard = !suppressLaunch && baseSlot < pact.maxSlots - 1 ? pact.effectors[baseSlot] : null;
            boolean isActiveTransition = hookCard != null && effectorCard != null;

            HookTrigger trigger = isActiveTransition ? hookCard.hookTrigger() : HookTrigger.END;

            // Echo segments trigger their effector at the start
            if (echoLevel == 1) {
                trigger = HookTrigger.START;
                isActiveTransition = true;
            }

            // Resonance segments advance one cell at a time
            if (isActiveTransition && trigger.isResonance()) {
                segmentRange = 1;
            }

            Ballistica aim = new Ballistica(origin, aimCell, flags);
            // The first Ballistica only locates the cell segmentRange steps along the aim line;
            // the second, aimed at that cell, gives the real stop point and distance. Example:
            // aiming 10 cells away with segmentRange 3 targets path index 3, and b.dist may be
            // shorter if a wall or character blocks first.
            int segmentEnd = aim.dist > segmentRange ? aim.path.get(segmentRange) : aimCell;
            Ballistica b = new Ballistica(origin, segmentEnd, flags);
            final int collisionCell = b.collisionPos;
            final int segmentDist = b.dist;

            boolean triggerAtHalf = false;
            boolean isResonance = false;
            int triggerDist = segmentDist;
            int triggerPos = collisionCell;

            // The trigger decides where the effector runs. START uses the origin at distance 0.
            // HALF uses path index segmentDist/2 when the segment is longer than 1, so 5 gives 2.
            // BOUNDARY uses index segmentRange-1 only if the full range was flown and is at least
            // 2, so 6 gives 5. ECHO_BOUNCE needs a wall within range. Any other trigger fires at
            // the collision cell after a full flight.
            if (isActiveTransition) {
                if (trigger == HookTrigger.START) {
                    triggerAtHalf = true;
                    triggerDist = 0;
                    triggerPos = origin;
                } else if (trigger == HookTrigger.HALF) {
                    if (segmentDist > 1) {
                        triggerAtHalf = true;
                        triggerDist = segmentDist / 2;
                        triggerPos = b.path.get(triggerDist);
                    }
                } else if (trigger == HookTrigger.BOUNDARY) {
                    if (segmentDist == segmentRange && segmentRange >= 2) {
                        triggerAtHalf = true;
                        triggerDist = segmentRange - 1;
                        triggerPos = b.path.get(triggerDist);
                    } else {
                        // Boundary not reached: fly as a plain segment
                        isActiveTransition = false;
                    }
                } else if (trigger.isResonance()) {
                    isResonance = true;
                } else if (trigger == HookTrigger.ECHO_BOUNCE) {
                    if (segmentDist >= segmentRange || Dungeon.level.passable[collisionCell]) {
                        // No wall hit within range: fly as a plain segment
                        isActiveTransition = false;
                    }
                }
            }

            // Preview tracing: record the segment path
            if (ctx.simulate && ctx.trace != null) {
                // Mid-flight triggers draw the preview only up to the trigger cell; the
                // continuation draws its own segment.
                int traceEnd = triggerAtHalf ? triggerPos : collisionCell;
                ctx.trace.segment(origin, traceEnd, distance_traveled, maxRange, previewColor(baseCard));
            }

            // A fresh projectile is built for every segment. splitScale is read from
            // nextSegmentScale, which a split sets before calling fireSegment and which
            // fireChannel resets to 1.
            DanmakuProjectile proj = new DanmakuProjectile(spriteKey);
            proj.echoCount = echoLevel;
            proj.splitScale = nextSegmentScale;
            if (isHomingShot) {
                int w = Dungeon.level.width();
                proj.isHoming = true;
                // Positions are in pixels at cell centres, with 16 px cells: cell (3,2) becomes
                // (56,40). The control point sits half the start-to-target distance along the
                // original fire direction, so the drawn path leaves the hero along the aim line
                // before curving toward the chosen enemy.
                proj.homingStart = new PointF((origin % w + 0.5f) * 16f, (origin / w + 0.5f) * 16f);
                proj.homingTarget = new PointF((collisionCell % w + 0.5f) * 16f, (collisionCell / w + 0.5f) * 16f);
                // Control point along the original fire direction
                float dist = PointF.distance(proj.homingStart, proj.homingTarget);
                int fdx = (target % w) - (origin % w);
                int fdy = (target / w) - (origin / w);
                if (fdx == 0 && fdy == 0) fdx = 1;
                float fireA = (float) Math.atan2(fdy, fdx);
                float midX = proj.homingStart.x + (float) Math.cos(fireA) * dist * 0.5f;
                float midY = proj.homingStart.y + (float) Math.sin(fireA) * dist * 0.5f;
                proj.homingControl = new PointF(midX, midY);
            }
            proj.rotate = baseCard.rotateProjectile();
            if (baseCard.element != null) {
                proj.elementColor = baseCard.element.color;
            }
            if (ctx.mutation == MutationType.ACCELERATION) {
                proj.speedMult *= 2.0f;
            }
            if (ctx.mutation == MutationType.ELEMENTAL && baseCard.element == null && !ctx.simulate) {
                // Only colour is rolled here; applyHit makes its own separate roll for which
                // element buff to apply. No roll is made in simulation.
                int[] elemColors = {0xFF5500, 0x00FFFF, 0x00FF00, 0xCCCCFF, 0xFFFFFF, 0x333333, 0xFF00FF, 0xFFFF00};
                proj.elementColor = elemColors[Random.Int(8)];
            }
            // Take the context's homing path unless this segment was spawned by an effector
            if (!isHomingShot) {
                // Context homing, set up outside this method, carries over only to segments that
                // are not effector continuations; continuations fly straight unless this segment
                // found its own homing target.
                if (ctx.isHoming && !suppressLaunch) {
                    proj.isHoming = true;
                    proj.homingStart = ctx.homingStart;
                    proj.homingTarget = ctx.homingTarget;
                    proj.homingControl = ctx.homingControl;
                } else {
                    proj.isHoming = false;
                }
            }
            // Apply style configuration
            baseCard.styleProjectile(proj);
            // Big shots and the range-correction affix switch the look to the item sprite form.
            boolean useItemSprite = baseCard.isBigShot()
                    || pact.getAffixTier(DanmakuPactAffix.DMG_RANGE_CORRECTION) > 0;
            proj.look = DanmakuLook.resolve(baseCard.shotStyle(), proj.elementColor, useItemSprite);

            // Effector fires at the end of the segment (not mid-flight, not resonance)
            boolean isPlumbingAnchor = !triggerAtHalf && effectorCard != null && isActiveTransition && !isResonance;

            // Sprite routing: no sprite in simulation, borrow the passed sprite for continued segments
            DanmakuMissileSprite sprite = null;
            // A simulation uses no sprite, so every callback runs synchronously. A borrowed sprite
            // is reused and marked claimed so the parent's cleanup leaves it alone. Otherwise a
            // pooled sprite is obtained; if the hero sprite has no parent, the sprite is null and
            // the segment also resolves at once.
            if (ctx.simulate) {
                // no sprite needed for simulation
            } else if (borrowedSprite != null) {
                sprite = borrowedSprite;
                sprite.claimedBySegment = true;
            } else {
                sprite = (Dungeon.hero.sprite != null && Dungeon.hero.sprite.parent != null)
                      ? DanmakuMissileSprite.obtain(Dungeon.hero.sprite.parent) : null;
                if (sprite != null) sprite.claimedBySegment = false;
            }
            // Because && binds tighter than ||, this reads as (mid-flight trigger with effector)
            // or end-of-flight trigger or resonance. In each of these the sprite must survive the
            // flight's end so a continuation can borrow it.
            if (sprite != null) sprite.preserveAlive = triggerAtHalf && effectorCard != null && isActiveTransition || isPlumbingAnchor || isResonance;

            // Capture locals for the callbacks
            final int finalTriggerDist = triggerDist;
            final boolean finalIsResonance = isResonance;
            final DanmakuMissileSprite finalBorrowedSprite = sprite;
            final boolean finalTriggerAtHalf = triggerAtHalf;
            final boolean finalIsActiveTransition = isActiveTransition;
            final HookTrigger finalTriggerType = trigger;
            final int finalTriggerPos = triggerPos;
            final SpellCard finalHookCard = hookCard;
            final DanmakuProjectile finalProj = proj;

            final int finalEffectiveRange = effectiveRange;
            final int finalSegmentRange = segmentRange;

            // The two flags are per-segment and persist across the recursive runEffector calls
            // made for one trigger. inContainer stops a failed condition inside a container from
            // restarting the flight, and freshSprite makes the second container branch obtain a
            // new sprite.
            Callback triggerEffector = new Callback() {
                private boolean inContainer = false;
                private boolean freshSprite = false;
                @Override
                public void call() {
                    if (effectorCard == null) return;
                    if (ctx.simulate && ctx.trace != null) {
                        ctx.trace.hook(finalTriggerPos);
                    }
                    // Releasing the claim lets the parent callback's checks see whether a
                    // continuation picked the sprite up again. Resonance keeps the sprite because
                    // it advances in steps.
                    if (finalBorrowedSprite != null && !finalIsResonance) {
                        finalBorrowedSprite.claimedBySegment = false;  // effector fires; new child/chain manages it
                    }
                    runEffector(effectorCard);
                }

                // Runs one effector, recursing into nested ones. It computes the distance flown at
                // the trigger and the range left. Under ECHO, an unechoed projectile spawns
                // continuations at echo level 1, which are not suppressed and therefore fire their
                // effector again at once.
                private void runEffector(SpellCard ec) {
                    if (ec == null) return;
                    nextSegmentScale = finalProj.splitScale;
                    int triggerTraveled = distance_traveled + finalTriggerDist;
                    int remainingRange = maxRange - triggerTraveled;
                    // Example: maxRange 10, distance_traveled 2 and trigger at distance 3 give
                    // triggerTraveled 5 and remainingRange 5. With ECHO and echoCount 0, the
                    // continuation gets echo level 1 and chainInherit is false.
                    boolean isEchoSpawn = (ctx.mutation == MutationType.ECHO && finalProj.echoCount < 1);
                    boolean chainInherit = !isEchoSpawn && !finalIsResonance;
                    int nextEchoLevel = isEchoSpawn ? (finalProj.echoCount + 1) : finalProj.echoCount;

                    // Phasing decay after hook fires
                    if (ctx.phasingSteps > 0) {
                        // Phasing is charged for the cells flown to the trigger: 4 steps with a
                        // trigger at distance 3 leave 1.
                        ctx.phasingSteps = Math.max(0, ctx.phasingSteps - finalTriggerDist);
                    }

                    // Sprite routing for effector
                    boolean reuseSprite = !finalIsResonance && !freshSprite;
                    DanmakuMissileSprite effectorSprite = reuseSprite ? finalBorrowedSprite : null;

                    // Evaluates the condition hook at the trigger distance and compares the value
                    // with the threshold. A pass with a nested effector runs that effector. A pass
                    // without one ends the projectile. A failure at a mid-flight trigger, outside
                    // a container, continues toward the original target with the hook suppressed.
                    // A failure at the flight's end does nothing here.
                    if (ec instanceof ConditionEffectorCard) {
                        ConditionEffectorCard cec = (ConditionEffectorCard) ec;
                        boolean pass = false;
                        SpellCard cond = cec.conditionHook;
                        if (cond != null) {
                            int midScratch = maxRange - distance_traveled;
                            // Reports an obstacle only for end-of-flight triggers whose segment
                            // stopped short of the remaining range on an impassable cell.
                            boolean midObstacle = !finalTriggerAtHalf && segmentDist < midScratch && !Dungeon.level.passable[collisionCell];
                            Float condVal = cond.evaluateCondition(ctx, triggerTraveled, maxRange, midObstacle);
                            if (condVal != null) {
                                float val = condVal;
                                float tgt = cec.targetValue;
                                // The threshold comes from the card's targetValue unless the hook
                                // fixes it, or unless the hook takes no parameter, which compares
                                // against 1.
                                if (cec.conditionHook.getHookParameterType() ==
                                        SpellCard.HookParameterType.FIXED) {
                                    tgt = cec.conditionHook.getHookFixedThreshold();
                                } else if (cec.conditionHook.getHookParameterType() ==
                                        SpellCard.HookParameterType.NONE) {
                                    tgt = 1f;
                                }
                                // Operators: 0 ==, 1 !=, 2 >, 3 <, 4 >=, 5 <=
                                switch (cec.operatorType) {
                                    // Equality uses a 0.01 tolerance: a value of 0.995 against a
                                    // threshold of 1 passes ==, and 1.02 passes !=. An operator
                                    // outside 0 to 5 never passes.
                                    case 0:
                                        pass = Math.abs(val - tgt) < 0.01f;
                                        break;
                                    case 1:
                                        pass = Math.abs(val - tgt) >= 0.01f;
                                        break;
                                    case 2:
                                        pass = val > tgt;
                                        break;
                                    case 3:
                                        pass = val < tgt;
                                        break;
                                    case 4:
                                        pass = val >= tgt;
                                        break;
                                    case 5:
                                        pass = val <= tgt;
                                        break;
                                    default:
                                        pass = false;
                                        break;
                                }
                            }
                        }
                        if (pass && cec.nestedEffector != null) {
                            SpellCard nested = cec.nestedEffector;
                            if ((nested instanceof PhasingPassEffectorCard
                                    || nested instanceof SpecularRefractionEffectorCard) && nested.getAction() != null) {
                                // Phasing/Refraction from condition effector: apply config, decaying added delay
                                float td0 = ctx.totalDelay;
                                nested.getAction().execute(ctx);
                                float td = ctx.totalDelay - td0;
                                if (td > 0) {
                                    // Only the delay added by the nested effector decays, by half
                                    // per chain level. Example: 0.4 added at chainDepth 1 counts
                                    // as 0.2; at depth 0 it counts in full.
                                    ctx.totalDelay = td0 + td * (float) Math.pow(0.5, ctx.chainDepth);
                                }
                            }
                            runEffector(nested);
                        } else {
                            if (pass) {
                                // Condition met without a nested effector — terminate
                                if (effectorSprite != null) { effectorSprite.preserveAlive = false; effectorSprite.kill(); }
                                endProj(ctx, baseCard, finalTriggerPos);
                            } else if (!pass && finalTriggerAtHalf && !inContainer) {
                                // Condition failed mid-flight — continue from trigger to flight destination
                                if (remainingRange > 0) {
                                    fireSegment(finalTriggerPos, target, maxRange,
                                            triggerTraveled, ctx, baseCard, baseSlot, true, effectorSprite, recursionDepth + 1, finalProj.echoCount);
                                } else {
                                    if (effectorSprite != null) { effectorSprite.preserveAlive = false; effectorSprite.kill(); }
                                    endProj(ctx, baseCard, finalTriggerPos);
                                }
                            }
                        }
                    } else if (ec instanceof ContainerEffectorCard) {
                        // Runs both nested effectors in order at the same trigger. The first can
                        // borrow the current sprite, and the second gets a new one through
                        // freshSprite. Both flags are restored afterwards, so an outer container
                        // or the calling trigger keeps its own state.
                        ContainerEffectorCard cpc = (ContainerEffectorCard) ec;
                        boolean saved = inContainer;
                        boolean savedFresh = freshSprite;
                        inContainer = true;
                        if (cpc.nestedEffector1 != null) {
                            runEffector(cpc.nestedEffector1);
                            freshSprite = true;
                        }
                        if (cpc.nestedEffector2 != null) {
                            runEffector(cpc.nestedEffector2);
                        }
                        inContainer = saved;
                        freshSprite = savedFresh;
                    } else if (ec instanceof ClockwiseRightAngleEffectorCard
                            || ec instanceof CCWRightAngleEffectorCard) {
                        // Right-angle turn from the trigger point
                        if (remainingRange > 0) {
                            // Cell y grows downward, so adding π/2 to the flight angle turns the
                            // shot clockwise on screen and subtracting turns it counter-clockwise.
                            // The new leg uses all the remaining range.
                            int w2 = Dungeon.level.width(), h2 = Dungeon.level.height();
                            int ox2 = origin % w2, oy2 = origin / w2;
                            int tx2 = finalTriggerPos % w2, ty2 = finalTriggerPos / w2;
                            int ex2 = target % w2, ey2 = target / w2;
                            double flightAngle = extractBaseAngle(ox2, oy2, tx2, ty2, ex2, ey2, pact.fireDirection, finalBorrowedSprite);
                            // Echo bounce off a wall: mirror the flight direction first
                            if (finalHookCard instanceof EchoBounceHookCard && !Dungeon.level.passable[finalTriggerPos]) {
                                int prevX, prevY;
                                if (finalTriggerDist > 1) {
                                    // For a wall hit after an echo-bounce hook, the approach point
                                    // is the path cell two steps before the trigger index, or the
                                    // origin on short segments. Its offset decides which axis to
                                    // mirror.
                                    int prevIdx = b.path.get(finalTriggerDist - 2);
                                    prevX = prevIdx % w2;
                                    prevY = prevIdx / w2;
                                } else {
                                    prevX = ox2;
                                    prevY = oy2;
                                }
                                int bdx = tx2 - prevX;
                                int bdy = ty2 - prevY;
                                double dirX = Math.cos(flightAngle);
                                double dirY = Math.sin(flightAngle);
                                if (bdx != 0 && bdy == 0) {
                                    // Horizontal approach: flip x
                                    dirX = -dirX;
                                } else if (bdx == 0 && bdy != 0) {
                                    // Vertical approach: flip y
                                    dirY = -dirY;
                                } else {
                                    // For a diagonal approach the two corner cells are checked. If
                                    // only the corner in the trigger's column is blocked, x is
                                    // mirrored; if only the corner in the trigger's row is
                                    // blocked, y is mirrored; otherwise the direction is fully
                                    // reversed.
                                    boolean verticalLegal = Dungeon.level.passable[prevY * w2 + tx2];
                                    boolean horizontalLegal = Dungeon.level.passable[ty2 * w2 + prevX];
                                    if (!verticalLegal && horizontalLegal) {
                                        dirX = -dirX;
                                    } else if (verticalLegal && !horizontalLegal) {
                                        dirY = -dirY;
                                    } else {
                                        dirX = -dirX;
                                        dirY = -dirY;
                                    }
                                }
                                flightAngle = Math.atan2(dirY, dirX);
                            }
                            double turnAngle = (ec instanceof ClockwiseRightAngleEffectorCard)
                                    ? flightAngle + Math.PI / 2
                                    : flightAngle - Math.PI / 2;
                            // Scaling by 1/max(|cos|,|sin|) makes the larger axis offset equal to
                            // the step count. Example: at 45° with 4 cells left the scale is √2,
                            // giving an offset of (4,4), which is 4 king moves.
                            double scale = 1.0 / Math.max(Math.abs(Math.cos(turnAngle)), Math.abs(Math.sin(turnAngle)));
                            int turnDist = remainingRange;
                            int tx = (int) Math.max(0, Math.min(w2 - 1, Math.round(tx2 + Math.cos(turnAngle) * (turnDist * scale))));
                            int ty = (int) Math.max(0, Math.min(h2 - 1, Math.round(ty2 + Math.sin(turnAngle) * (turnDist * scale))));
                            int newTarget = tx + ty * w2;
                            // Continue from the trigger; step back one cell when it is impassable
                            int newOrigin = Dungeon.level.passable[finalTriggerPos]
                                    ? finalTriggerPos
                                    : (finalTriggerDist > 0 ? b.path.get(finalTriggerDist - 1) : origin);
                            // When clamping collapses the new leg to its own start, there is
                            // nothing to fly, so the sprite is dropped and the projectile ends.
                            if (newTarget == newOrigin) {
                                if (effectorSprite != null) { effectorSprite.preserveAlive = false; effectorSprite.kill(); }
                                endProj(ctx, baseCard, newOrigin);
                                return;
                            }
                            fireSegment(newOrigin, newTarget, maxRange, triggerTraveled, ctx, baseCard, baseSlot, chainInherit, effectorSprite, recursionDepth + 1, nextEchoLevel);
                        } else {
                            if (effectorSprite != null) { effectorSprite.preserveAlive = false; effectorSprite.kill(); }
                            endProj(ctx, baseCard, finalTriggerPos);
                        }
                    } else if (ec instanceof UTurnEffectorCard) {
                        if (remainingRange > 0) {
                            // Set on the shared context, so the extra Ballistica flag stays on for
                            // every later segment of this cast, not only the return leg.
                            ctx.penetrateHero = true;
                            int w2 = Dungeon.level.width(), h2 = Dungeon.level.height();
                            int ox2 = origin % w2, oy2 = origin / w2;
                            int tx2 = finalTriggerPos % w2, ty2 = finalTriggerPos / w2;
                            int ex2 = target % w2, ey2 = target / w2;
                            double flightAngle = extractBaseAngle(ox2, oy2, tx2, ty2, ex2, ey2, pact.fireDirection, finalBorrowedSprite);
                            double rTotal = remainingRange;
                            // Reverses the flight direction and scales it to the remaining range,
                            // as in the right-angle case.
                            double uAngle = flightAngle + Math.PI;
                            double uScale = 1.0 / Math.max(Math.abs(Math.cos(uAngle)), Math.abs(Math.sin(uAngle)));
                            int newTx = (int) Math.max(0, Math.min(w2 - 1, Math.round(tx2 + Math.cos(uAngle) * (rTotal * uScale))));
                            int newTy = (int) Math.max(0, Math.min(h2 - 1, Math.round(ty2 + Math.sin(uAngle) * (rTotal * uScale))));
                            int u = newTx + newTy * w2;
                            int newOrigin = Dungeon.level.passable[finalTriggerPos]
                                    ? finalTriggerPos
                                    : (finalTriggerDist > 0 ? b.path.get(finalTriggerDist - 1) : origin);
                            if (u == newOrigin) {
                                // Target equals the new origin: nothing to fly, just finish
                                if (effectorSprite != null) { effectorSprite.preserveAlive = false; effectorSprite.kill(); }
                                endProj(ctx, baseCard, newOrigin);
                                return;
                            }
                            fireSegment(newOrigin, u, maxRange, triggerTraveled, ctx, baseCard, baseSlot, chainInherit, effectorSprite, recursionDepth + 1, nextEchoLevel);
                        } else {
                            if (effectorSprite != null) { effectorSprite.preserveAlive = false; effectorSprite.kill(); }
                            endProj(ctx, baseCard, finalTriggerPos);
                        }
                    } else if (ec.getSplitAngles(finalHookCard) != null) {
                        double[] splitAngles = ec.getSplitAngles(finalHookCard);
                        int w2 = Dungeon.level.width(), h2 = Dungeon.level.height();
                        int ox2 = origin % w2, oy2 = origin / w2;
                        int tx2 = finalTriggerPos % w2, ty2 = finalTriggerPos / w2;
                        int ex2 = target % w2, ey2 = target / w2;
                        double flightAngle = extractBaseAngle(ox2, oy2, tx2, ty2, ex2, ey2, pact.fireDirection, finalBorrowedSprite);
                        // Echo bounce off a wall: mirror the flight direction first
                        if (finalHookCard instanceof EchoBounceHookCard && !Dungeon.level.passable[finalTriggerPos]) {
                            int prevX, prevY;
                            if (finalTriggerDist > 1) {
                                int prevIdx = b.path.get(finalTriggerDist - 2);
                                prevX = prevIdx % w2;
                                prevY = prevIdx / w2;
                            } else {
                                prevX = ox2;
                                prevY = oy2;
                            }
                            int bdx = tx2 - prevX;
                            int bdy = ty2 - prevY;
                            double dirX = Math.cos(flightAngle);
                            double dirY = Math.sin(flightAngle);
                            if (bdx != 0 && bdy == 0) {
                                dirX = -dirX;
                            } else if (bdx == 0 && bdy != 0) {
                                dirY = -dirY;
                            } else {
                                boolean verticalLegal = Dungeon.level.passable[prevY * w2 + tx2];
                                boolean horizontalLegal = Dungeon.level.passable[ty2 * w2 + prevX];
                                if (!verticalLegal && horizontalLegal) {
                                    dirX = -dirX;
                                } else if (verticalLegal && !horizontalLegal) {
                                    dirY = -dirY;
                                } else {
                                    dirX = -dirX;
                                    dirY = -dirY;
                                }
                            }
                            flightAngle = Math.atan2(dirY, dirX);
                        }
                        // Parameterised splits take the next slot's card when it holds one
                        int childSlot = baseSlot;
                        // A parameterised split fires the next slot's card when that slot is
                        // filled. Children of the same slot are fired with the hook suppressed, so
                        // only children of another slot can trigger their own hook and effector.
                        if (ec.needsParameter() && baseSlot < pact.maxSlots - 1 && pact.slots[baseSlot + 1] != null) {
                            childSlot = baseSlot + 1;
                        }
                        SpellCard childCard = pact.slots[childSlot];
                        if (childSlot != baseSlot && !ctx.simulate) {
                            childCard.prepareLaunch();
                        }
                        // A mid-flight trigger gives children the larger half of their range, so 7
                        // becomes 7-3 = 4. Any result of zero or below becomes 1.
                        int childRange = finalTriggerAtHalf ? childCard.range() - childCard.range() / 2 : childCard.range();
                        if (childRange <= 0) {
                            childRange = 1;
                        }
                        float childScale = ec.splitChildScale() * finalProj.splitScale;
                        int splitOrigin = Dungeon.level.passable[finalTriggerPos]
                                ? finalTriggerPos
                                : (finalTriggerDist > 0 ? b.path.get(finalTriggerDist - 1) : origin);
                        // Splits that hit their origin strike the char there once per child
                        Char originChar = Actor.findChar(splitOrigin);
                        // The character at the split point takes one hit per child angle using the
                        // child card, at distance 0. It stops early if the character dies.
                        // proceedToDestination skips its own hit in this case through hitBySplit,
                        // so the character is not struck twice.
                        if (ec.splitHitsOrigin() && originChar != null && originChar != Dungeon.hero) {
                            if (!ctx.simulate && originChar.isAlive()) {
                                DanmakuFxLayer.onHit(finalBorrowedSprite, finalProj, originChar,
                                        distance_traveled + finalTriggerDist, maxRange);
                            }
                            for (int k = 0; k < splitAngles.length && originChar.isAlive(); k++) {
                                applyHit(ctx, childCard, childScale, originChar, 0, childRange);
                            }
                        }
                        for (double splitAngle : splitAngles) {
                            double childAngle = splitAngle + flightAngle;
                            double stepScale = 1.0 / Math.max(Math.abs(Math.cos(childAngle)), Math.abs(Math.sin(childAngle)));
                            int cx = (int) Math.max(0, Math.min(w2 - 1, Math.round(tx2 + Math.cos(childAngle) * (stepScale * childRange))));
                            int cy = (int) Math.max(0, Math.min(h2 - 1, Math.round(ty2 + Math.sin(childAngle) * (stepScale * childRange))));
                            int childTarget = cy * w2 + cx;
                            // A child whose clamped target is the split origin is skipped, for
                            // example when the split point is at a level edge.
                            if (childTarget != splitOrigin) {
                                nextSegmentScale = childScale;
                                fireSegment(splitOrigin, childTarget, childRange, 0, ctx, childCard, childSlot,
                                        childSlot == baseSlot, null, recursionDepth + 1, nextEchoLevel);
                            }
                        }
                        // After splitting, the parent sprite is killed if it still carries this
                        // segment's projectile; a sprite that already moved on to another
                        // projectile is left alone.
                        if (!finalIsResonance) {
                            if (finalBorrowedSprite != null && finalBorrowedSprite.item == finalProj) {
                                finalBorrowedSprite.preserveAlive = false;
                                finalBorrowedSprite.kill();
                            }
                        }
                    } else if (ec instanceof SpecularRefractionEffectorCard
                            || ec instanceof PhasingPassEffectorCard) {
                        // Phasing is raised to at least 4 steps and never lowered. The refraction
                        // flag stays set on the context, which makes later wall stops in
                        // proceedToDestination bounce.
                        if (ec instanceof PhasingPassEffectorCard) {
                            ctx.phasingSteps = Math.max(ctx.phasingSteps, 4);
                        } else {
                            ctx.specularRefraction = true;
                        }
                        if (remainingRange > 0) {
                            // From an impassable trigger the restart goes back two path cells, or
                            // to the origin on segments shorter than 2.
                            int fireFrom = Dungeon.level.passable[finalTriggerPos] ? finalTriggerPos : (finalTriggerDist > 1 ? b.path.get(finalTriggerDist - 2) : origin);
                            int fireTo = target;
                            // Refraction only redirects when the trigger is a wall; at a passable
                            // trigger the shot resumes toward the original target.
                            if (ec instanceof SpecularRefractionEffectorCard) {
                                // Reflect off the wall at the trigger point
                                boolean refirePassable = Dungeon.level.passable[finalTriggerPos];
                                if (!refirePassable) {
                                    int w2 = Dungeon.level.width();
                                    int tx2 = finalTriggerPos % w2, ty2 = finalTriggerPos / w2;
                                    int fx2 = fireFrom % w2, fy2 = fireFrom / w2;
                                    int dirX = tx2 - fx2;
                                    int dirY = ty2 - fy2;
                                    int ex2 = target % w2, ey2 = target / w2;
                                    double flightAngle = extractBaseAngle(fx2, fy2, tx2, ty2, ex2, ey2, pact.fireDirection, finalBorrowedSprite);
                                    double cosA = Math.cos(flightAngle);
                                    double sinA = Math.sin(flightAngle);
                                    if (dirX != 0 && dirY == 0) {
                                        // Horizontal approach: flip x
                                        cosA = -cosA;
                                    } else if (dirX == 0 && dirY != 0) {
                                        // Vertical approach: flip y
                                        sinA = -sinA;
                                    } else {
                                        boolean verticalLegal = Dungeon.level.passable[fy2 * w2 + tx2];
                                        boolean horizontalLegal = Dungeon.level.passable[ty2 * w2 + fx2];
                                        if (!verticalLegal && horizontalLegal) {
                                            cosA = -cosA;
                                        } else if (verticalLegal && !horizontalLegal) {
                                            sinA = -sinA;
                                        } else {
                                            cosA = -cosA;
                                            sinA = -sinA;
                                        }
                                    }
                                    double reflectAngle = Math.atan2(sinA, cosA);
                                    double reflectScale = 1.0 / Math.max(Math.abs(Math.cos(reflectAngle)), Math.abs(Math.sin(reflectAngle)));
                                    int remainingDist = remainingRange;
                                    // The reflected leg starts from fireFrom rather than the
                                    // trigger and spans the remaining range, scaled per axis as in
                                    // the right-angle turn.
                                    int rx = (int) Math.max(0, Math.min(Dungeon.level.width() - 1, Math.round(fx2 + Math.cos(reflectAngle) * (remainingDist * reflectScale))));
                                    int ryTarget = (int) Math.max(0, Math.min(Dungeon.level.height() - 1, Math.round(fy2 + Math.sin(reflectAngle) * (remainingDist * reflectScale))));
                                    fireTo = rx + ryTarget * w2;
                                }
                            }
                            fireSegment(fireFrom, fireTo, maxRange, triggerTraveled, ctx, baseCard, baseSlot, chainInherit, effectorSprite, recursionDepth + 1, nextEchoLevel);
                        } else {
                            if (effectorSprite != null) { effectorSprite.preserveAlive = false; effectorSprite.kill(); }
                            endProj(ctx, baseCard, finalTriggerPos);
                        }
                    } else if (ec instanceof JumpEffectorCard) {
                        // A jump ends the current projectile and chains into another slot on the
                        // same context. It raises chainDepth, runs the target card's action, then
                        // its hook action and deferred effector, and fires a new channel from the
                        // trigger toward the original target. The chain depth is capped at 100.
                        JumpEffectorCard jec = (JumpEffectorCard) ec;

                        // Jump: find next independent slot after target
                        int targetSlot = jec.targetSlot;
                        int next = pact.findNextIndependentSlot((targetSlot + 1) % pact.maxSlots);
                        if (!ctx.simulate) {
                            // Only real casts touch preparedIndex. If no independent slot is
                            // found, it is set to the jump target itself. fireInternal later
                            // overwrites it again from lastJumpTarget when no override slot was
                            // given.
                            pact.preparedIndex = next == -1 ? jec.targetSlot : next;
                        }

                        ctx.jumpOccurred = true;
                        ctx.lastJumpTarget = jec.targetSlot;
                        // Kill sprite and end projectile immediately — chained fires manage their own sprites
                        if (effectorSprite != null) { effectorSprite.preserveAlive = false; effectorSprite.kill(); }
                        endProj(ctx, baseCard, finalTriggerPos);

                        if (ctx.chainDepth < 100) {
                            SpellCard chainCard = pact.slots[targetSlot];
                            if (chainCard != null) {
                                ctx.chainDepth++;
                                float chainDelay0 = ctx.totalDelay;
                                runAction(chainCard, ctx);
                                if (targetSlot < pact.maxSlots - 1) {
                                    SpellCard chainHook = pact.hooks[targetSlot];
                                    if (chainHook != null && pact.effectors[targetSlot] != null) {
                                        if (chainHook.getAction() != null) {
                                            pact.hooks[targetSlot].getAction().execute(ctx);
                                        }
                                        executeEffectorDeferred(pact.effectors[targetSlot], ctx);
                                    }
                                }
                                float chainDelay = ctx.totalDelay - chainDelay0;
                                if (chainDelay > 0) {
                                    // Delay added by the jumped-to cards decays by half per chain
                                    // level. Example: 0.6 added at chainDepth 2 counts as 0.15.
                                    float extraDecay = (float) Math.pow(0.5, ctx.chainDepth);
                                    ctx.totalDelay = chainDelay0 + chainDelay * extraDecay;
                                }
                                int resumeOrigin = Dungeon.level.passable[finalTriggerPos] ? finalTriggerPos : (finalTriggerDist > 0 ? b.path.get(finalTriggerDist - 1) : origin);
                                // fireChannel resets nextSegmentScale and shortens range by 0.7
                                // per chainDepth, so deeper jumps fly shorter.
                                fireChannel(resumeOrigin, target, ctx, targetSlot);
                            }
                        } else if (!ctx.simulate) {
                            GLog.w(DanmakuText.get("jump_limit"));
                        }
                    }
                }
            };

            if (!finalTriggerAtHalf) {
                // Full flight to the collision cell
                final Char targetChar = Actor.findChar(collisionCell);
                Callback proceedToDestination = new Callback() {
                    @Override
                    public void call() {
                        // Total distance flown so far, passed to applyHit for range-based damage.
                        // Example: 3 cells before this segment plus a 4-cell segment give 7 of
                        // maxRange.
                        int traveled = distance_traveled + segmentDist;
                        // Splits that hit their origin deal this hit themselves
                        boolean hitBySplit = effectorCard != null && finalIsActiveTransition && !finalIsResonance
                                && effectorCard.splitHitsOrigin();
                        if (targetChar != null && targetChar != Dungeon.hero && targetChar.isAlive() && !hitBySplit) {
                            if (!ctx.simulate) {
                                DanmakuFxLayer.onHit(finalBorrowedSprite, finalProj, targetChar, traveled, maxRange);
                            }
                            applyHit(ctx, baseCard, finalProj.splitScale, targetChar, traveled, maxRange);
                        }
                        if (ctx.phasingSteps > 0) {
                            ctx.phasingSteps = Math.max(0, ctx.phasingSteps - segmentDist);
                        }

                        // Specular refraction: bounce off the wall that stopped the segment
                        if (segmentDist < finalEffectiveRange
                                && !Dungeon.level.passable[collisionCell] && ctx.specularRefraction) {
                            int w2 = Dungeon.level.width();
                            int h2 = Dungeon.level.height();
                            int idx = b.path.indexOf(collisionCell);
                            int bounceFrom = collisionCell;
                            int wallCell = collisionCell;
                            if (Dungeon.level.solid[collisionCell]) {
                                if (idx > 0) {
                                    bounceFrom = b.path.get(idx - 1);
                                }
                            } else if (idx + 1 < b.path.size()) {
                                wallCell = b.path.get(idx + 1);
                            }
                            int bx = bounceFrom % w2, by = bounceFrom / w2;
                            int wx = wallCell % w2, wy = wallCell / w2;
                            int dx = wx - bx, dy = wy - by;
                            // Example: bounceFrom (4,4) and wall (5,4) give dx 1, dy 0. The solid
                            // cell (5,4) reverses x, y stays 0, and the bounce aims at (4 -
                            // bounceRange, 4), clamped to the level.
                            int rdx = wx != bx && Dungeon.level.solid[by * w2 + (bx + dx)] ? -dx : dx;
                            int rdy = wy != by && Dungeon.level.solid[(by + dy) * w2 + bx] ? -dy : dy;
                            if (rdx == dx && rdy == dy) {
                                rdx = -dx;
                                rdy = -dy;
                            }
                            int bounceRange = maxRange - traveled;
                            if (bounceRange > 0) {
                                if (ctx.simulate && ctx.trace != null) {
                                    ctx.trace.bounce(bounceFrom, wallCell);
                                }
                                int bounceTarget = Math.max(0, Math.min(w2 - 1, rdx * bounceRange + bx))
                                        + Math.max(0, Math.min(h2 - 1, rdy * bounceRange + by)) * w2;
                                // An echo-bounce hook handles the wall itself through its effector
                                // instead of the plain reflection.
                                if (finalIsActiveTransition && finalTriggerType == HookTrigger.ECHO_BOUNCE) {
                                    triggerEffector.call();
                                } else {
                                    fireSegment(bounceFrom, bounceTarget, maxRange, traveled, ctx, baseCard, baseSlot,
                                            suppressLaunch, finalBorrowedSprite, recursionDepth + 1, finalProj.echoCount);
                                }
                                // The continuation has already incremented the counter, so this
                                // decrement cannot finish the cast while the bounce is still
                                // flying.
                                decrementActive(ctx);
                                return;
                            }
                        }

                        // Resonance moves one cell per segment. The effector fires on odd or even
                        // total distance, so ODD_STEP fires at traveled 1, 3, 5 and so on. The
                        // shot then continues from the trigger cell until it is blocked, runs out
                        // of range, or stops at the target with no room left to extend.
                        if (finalIsResonance) {
                            // Resonance: trigger on odd/even steps, then keep advancing
                            if (finalTriggerType == HookTrigger.ODD_STEP && traveled % 2 == 1
                                    || finalTriggerType == HookTrigger.EVEN_STEP && traveled % 2 == 0) {
                                triggerEffector.call();
                            }
                            boolean blocked = targetChar != null && targetChar != Dungeon.hero
                                    || !Dungeon.level.passable[finalTriggerPos];
                            // The shot continues only when a full one-cell step was made, nothing
                            // blocked it and it has not reached the target. PIERCING ignores a
                            // character block but still stops at walls. At the target,
                            // extendBeyond pushes the aim further by the remaining range, and
                            // stops if that lands on the same cell.
                            boolean stop = !(segmentDist >= finalSegmentRange && !blocked && finalTriggerPos != target);
                            if (ctx.mutation == MutationType.PIERCING
                                    && targetChar != null && targetChar != Dungeon.hero) {
                                stop = false;
                            }
                            int left = maxRange - traveled;
                            int next = target;
                            if (!stop && finalTriggerPos == next) {
                                next = extendBeyond(origin, next, left);
                                if (next == finalTriggerPos) {
                                    stop = true;
                                }
                            }
                            if (segmentDist != 0 && !stop && left > 0) {
                                fireSegment(finalTriggerPos, next, maxRange, traveled, ctx, baseCard, baseSlot, false,
                                        finalBorrowedSprite, recursionDepth + 1, finalProj.echoCount);
                            } else {
                                if (finalBorrowedSprite != null) {
                                    finalBorrowedSprite.preserveAlive = false;
                                    finalBorrowedSprite.kill();
                                }
                                endProj(ctx, baseCard, finalTriggerPos);
                            }
                        } else if (effectorCard != null && finalIsActiveTransition) {
                            triggerEffector.call();
                            if (finalBorrowedSprite != null && finalBorrowedSprite.alive
                                    && !finalBorrowedSprite.claimedBySegment
                                    && finalBorrowedSprite.item == finalProj) {
                                finalBorrowedSprite.preserveAlive = false;
                                finalBorrowedSprite.kill();
                                endProj(ctx, baseCard, collisionCell);
                            }
                        } else {
                            // Piercing: continue past a hit char
                            if (ctx.mutation == MutationType.PIERCING
                                    && targetChar != null && targetChar != Dungeon.hero) {
                                int left = maxRange - traveled;
                                int next = target;
                                if (collisionCell == next) {
                                    next = extendBeyond(origin, next, left);
                                }
                                if (left > 0 && segmentDist > 0 && next != collisionCell) {
                                    fireSegment(collisionCell, next, maxRange, traveled, ctx, baseCard, baseSlot, false,
                                            finalBorrowedSprite, recursionDepth + 1, finalProj.echoCount);
                                    decrementActive(ctx);
                                    return;
                                }
                            }
                            if (ctx.simulate && ctx.trace != null && targetChar == null
                                    && !Dungeon.level.passable[collisionCell]) {
                                ctx.trace.wall(origin, collisionCell);
                            }
                            if (finalBorrowedSprite != null) {
                                finalBorrowedSprite.preserveAlive = false;
                                finalBorrowedSprite.kill();
                            }
                            endProj(ctx, baseCard, collisionCell);
                        }
                        decrementActive(ctx);
                    }
                };

                // With no sprite the callback runs inline, so simulations and scenes without a
                // hero sprite resolve a whole chain synchronously. The increment comes before the
                // call so the callback's decrement balances it.
                if (finalBorrowedSprite == null) {
                    incrementActive(ctx);
                    proceedToDestination.call();
                } else {
                    // Gives the sprite this segment's place within the overall range.
                    proj.startTraveled = distance_traveled;
                    proj.segmentDistance = segmentDist;
                    proj.maxRange = maxRange;

                    incrementActive(ctx);
                    // Shots leaving the hero's cell animate from the hero sprite, and shots at a
                    // character aim at that character's sprite; otherwise the animation uses cell
                    // positions.
                    if (origin == Dungeon.hero.pos) {
                        if (targetChar != null) {
                            finalBorrowedSprite.reset(Dungeon.hero.sprite, targetChar.sprite, proj, proceedToDestination);
                        } else {
                            finalBorrowedSprite.reset(Dungeon.hero.sprite, collisionCell, proj, proceedToDestination);
                        }
                    } else {
                        if (targetChar != null) {
                            finalBorrowedSprite.reset(origin, targetChar.sprite, proj, proceedToDestination);
                        } else {
                            finalBorrowedSprite.reset(origin, collisionCell, proj, proceedToDestination);
                        }
                    }
                }
            } else {
                // Fly to the trigger point, then run the effector
                Callback proceedToEffectorCb = new Callback() {
                    @Override
                    public void call() {
                        triggerEffector.call();
                        if (finalBorrowedSprite != null && !finalBorrowedSprite.claimedBySegment && finalBorrowedSprite.item == finalProj) {
                            finalBorrowedSprite.preserveAlive = false;
                            finalBorrowedSprite.kill();
                        }
                        // A sprite that now carries a different projectile has been handed to a
                        // continuation; its reservation is cleared so that segment manages it.
                        if (finalBorrowedSprite != null && finalBorrowedSprite.item != finalProj) {
                            finalBorrowedSprite.reserved = false;
                        }
                        decrementActive(ctx);
                    }
                };

                // A trigger at distance 0, such as START or an echo segment, has nothing to
                // animate and resolves at once.
                if (finalBorrowedSprite == null || finalTriggerDist <= 0) {
                    incrementActive(ctx);
                    proceedToEffectorCb.call();
                } else {
                    proj.startTraveled = distance_traveled;
                    proj.segmentDistance = segmentDist;
                    proj.maxRange = maxRange;

                    incrementActive(ctx);
                    if (origin == Dungeon.hero.pos) {
                        finalBorrowedSprite.reset(Dungeon.hero.sprite, finalTriggerPos, proj, proceedToEffectorCb);
                    } else {
                        finalBorrowedSprite.reset(origin, finalTriggerPos, proj, proceedToEffectorCb);
                    }
                }
            }
        } catch (Throwable t) {
            Game.reportException(new Exception("Caught Throwable in fireSegment: " + t.getMessage(), t));
            endProj(ctx, baseCard, origin);
        }
    }

    /**
     * Tells the card where its projectile stopped. The third argument is always 0 here. Nothing
     * happens in simulation.
     */
    private static void endProj(CastContext ctx, SpellCard baseCard, int origin) {
        if (ctx.simulate) return;
        baseCard.onProjectileEnd(Dungeon.hero, origin, 0);
    }

    /**
     * Runs an effector's config but puts back damage multiplier, projectile count, phasing and
     * refraction afterwards. Other changes it makes, such as to totalDelay or cooldown, stay in
     * effect; the restored effects are applied later in runEffector when the effector triggers.
     */
    private static void executeEffectorDeferred(SpellCard card, CastContext ctx) {
        if (card == null || card.getAction() == null) return;
        float mul = ctx.damageMultiplier;
        int proj = ctx.projectilesToFire;
        int phase = ctx.phasingSteps;
        boolean refract = ctx.specularRefraction;
        card.getAction().execute(ctx);
        ctx.damageMultiplier = mul;
        ctx.projectilesToFire = proj;
        ctx.phasingSteps = phase;
        ctx.specularRefraction = refract;
    }

    /**
     * Returns the flight angle in radians, with y pointing down. It prefers the homing
     * start-to-target line of the sprite's projectile, then origin to trigger point, then origin
     * to target, and finally the pact's stored fire angle when all three points coincide.
     */
    private double extractBaseAngle(int ox, int oy, int hx, int hy,
                                      int tx, int ty, int fireDir, DanmakuMissileSprite sprite) {
        if (sprite != null
                && sprite.item instanceof DanmakuProjectile
                && ((DanmakuProjectile) sprite.item).isHoming) {
            PointF hs = ((DanmakuProjectile) sprite.item).homingStart;
            PointF ht = ((DanmakuProjectile) sprite.item).homingTarget;
            if (hs != null && ht != null) {
                float hvx = ht.x - hs.x;
                float hvy = ht.y - hs.y;
                return Math.atan2(hvy, hvx);
            }
        }
        if (hx != ox || hy != oy) {
            return Math.atan2(hy - oy, hx - ox);
        } else if (tx != ox || ty != oy) {
            return Math.atan2(ty - oy, tx - ox);
        } else {
            return pact.getFireAngle();
        }
    }

    private static int previewColor(SpellCard card) {
        // Element tint overrides behavior color; only the RGB channels are kept
        if (card.element != null) {
            // Drops the alpha byte: 0xFF112233 becomes 0x112233.
            return card.element.color & 0x00FFFFFF;
        }
        return card.previewColor();
    }

    /**
     * The same helper serves real jumps and previews; only simulations undo the cooldown change,
     * so a real jump puts its target card on cooldown.
     */
    private static void runAction(SpellCard card, CastContext ctx) {
        if (card == null || card.getAction() == null) return;
        // Simulated runs must not change the cooldown
        int savedCooldown = card.cooldown;
        card.getAction().execute(ctx);
        if (ctx.simulate) {
            card.cooldown = savedCooldown;
        }
    }

    // ==================== Sound ====================

    private static void playDanmakuFireSound(SpellCard card, CastContext ctx) {
        if (card != null && (card.isBigShot()
                || (ctx != null && ctx.mutation == MutationType.OVERCLOCK))) {
            Sample.INSTANCE.play(Random.element(Assets.Sounds.FPD_DMK_VOLLEYS),
                    0.95f, Random.Float(0.96f, 1.04f));
            return;
        }
        DanmakuShotStyle style = card != null ? card.shotStyle() : DanmakuShotStyle.BASIC;
        String[] pool;
        if (style == DanmakuShotStyle.HEART || style == DanmakuShotStyle.FLOWER) {
            pool = Assets.Sounds.FPD_DMK_BLOOMS;
        } else if (style == DanmakuShotStyle.SPEAR || style == DanmakuShotStyle.BLADE) {
            pool = Assets.Sounds.FPD_DMK_BLADES;
        } else if (style == DanmakuShotStyle.BOOMERANG || style == DanmakuShotStyle.LINE) {
            pool = Assets.Sounds.FPD_DMK_WHIRLS;
        } else {
            pool = Assets.Sounds.FPD_DMK_ORBS;
        }
        Sample.INSTANCE.play(Random.element(pool), 0.95f, Random.Float(0.95f, 1.05f));
    }

    // ==================== Fire Entry Points ====================

    /** Fires the next prepared slot at the target cell. */
    public void fire(int targetCell) {
        // A plain manual shot: no pursuit, no auto-aim delay, and no override slot, so the next
        // independent prepared slot is used.
        fireInternal(targetCell, false, false, 0f, -1, null);
    }

    /**
     * Entry point for every live cast. It resolves the slot, rejects empty or cooling-down cards,
     * queues the shot during a time freeze, builds the context, then either takes the zero-time
     * hold or makes the hero busy. It then fires, finishes at once if nothing launched, plays
     * feedback and advances preparedIndex.
     */
    public void fireInternal(int targetCell, boolean isPursuit, boolean autoAim, float autoAimDelay, int overrideSlot, String overrideMsg) {
        int slot = overrideSlot;

        // Without a usable override, find next independent slot with card from preparedIndex
        if (slot < 0 || slot >= pact.maxSlots || pact.slots[slot] == null) {
            // An override pointing at an empty slot that has a sub-danmaku is kept as it is; any
            // other unusable override falls back to the next independent slot from preparedIndex.
            if (slot >= 0 && slot < pact.maxSlots && slot < pact.subDanmakus.length && pact.subDanmakus[slot] != null) {
                // sub-slot — use it directly
            } else {
                slot = pact.findNextIndependentSlot(pact.preparedIndex);
            }
        }

        if (slot == -1 || slot >= pact.maxSlots) {
            if (!isPursuit) GLog.w(DanmakuText.get("no_cards"));
            // When the shot is refused, a positive auto-aim delay is still spent, so an automated
            // caller's turn passes even without a shot.
            if (autoAimDelay > 0) {
                Dungeon.hero.spendAndNext(autoAimDelay);
            }
            return;
        }

        // Resolve card: slots[] first, then subDanmakus[] fallback
        SpellCard card = pact.slots[slot];
        if (card == null && overrideSlot >= 0 && overrideSlot < pact.subDanmakus.length) {
            card = pact.subDanmakus[overrideSlot];
        }
        if (card == null) {
            if (autoAimDelay > 0) {
                Dungeon.hero.spendAndNext(autoAimDelay);
            }
            return;
        }

        // Cooldown check — skipped for instant casts without delay
        if (!(autoAim && !(autoAimDelay > 0)) && card.cooldown > 0) {
            GLog.w(DanmakuText.get("on_cooldown", card.name(), card.cooldown));
            if (autoAimDelay > 0) {
                Dungeon.hero.spendAndNext(autoAimDelay);
            }
            return;
        }

        // While time is frozen, queue the shot instead of firing it
        TimekeepersHourglass.timeFreeze freeze = Dungeon.hero.buff(TimekeepersHourglass.timeFreeze.class);
        // During a time freeze, a non-pursuit danmaku runs its card action on a throwaway context
        // so its config, such as cooldown, takes effect now. The shot is queued as hero position,
        // target and slot, and preparedIndex moves on; the queued shots are fired later by
        // releaseFrozenDanmaku.
        if (freeze != null && card.isDanmaku() && !isPursuit) {
            if (card.getAction() != null) {
                card.getAction().execute(new CastContext());
            }
            freeze.queueDanmakuFire(Dungeon.hero.pos, targetCell, slot);
            int next = pact.findNextIndependentSlot((slot + 1) % pact.maxSlots);
            if (next != -1) {
                pact.preparedIndex = next;
            }
            return;
        }

        // Build cast context (applies cards, mutations, overloads, etc.)
        CastContext ctx = buildCastContext(slot, card, isPursuit, autoAim, autoAimDelay);

        // Zero-delay pursuit shots hold the actor thread instead of making the hero busy
        boolean zeroTimePending = isPursuit && !(autoAimDelay > 0);

        if (zeroTimePending) {
            ctx.holdsActors = true;
            if (ZERO_TIME_IN_FLIGHT.getAndIncrement() <= 0) {
                zeroTimeSince = System.currentTimeMillis();
            }
        } else {
            Dungeon.hero.busy();
        }

        fireChannel(Dungeon.hero.pos, targetCell, ctx, slot);
        // When fireChannel launched nothing, no callback will ever call finishCast, so it is
        // called here to release the busy state or the hold.
        if (!ctx.launched) {
            finishCast(ctx);
        }
        if (Dungeon.hero.sprite != null) {
            Dungeon.hero.sprite.zap(targetCell);
            if (overrideMsg != null) {
                Dungeon.hero.sprite.showStatus(0x00FF00, overrideMsg);
            }
        }
        playDanmakuFireSound(card, ctx);

        // Advance preparedIndex; an override slot leaves it as it is
        if (overrideSlot < 0) {
            if (!ctx.jumpOccurred) {
                int next = pact.findNextIndependentSlot((slot + 1) % pact.maxSlots);
                if (next != -1) pact.preparedIndex = next;
            } else {
                int next = pact.findNextIndependentSlot((ctx.lastJumpTarget + 1) % pact.maxSlots);
                if (next != -1) pact.preparedIndex = next;
            }
        }
    }

    // ==================== TimeFreeze Release ====================

    /**
     * Fires the danmaku queued while time was frozen as one group.
     * Each shot is an instant cast; the group ends the cast once every shot has finished.
     */
    public void releaseFrozenDanmaku(List<int[]> entries) {
        // Group context collects all shots of the release
        CastContext group = new CastContext();
        group.totalDelay = 0.01f;
        group.activeProjectiles.set(1); // group self-guard
        Dungeon.hero.busy();

        for (int[] entry : entries) {
            int slot = entry[2];
            if (slot < 0 || slot >= pact.maxSlots) continue;
            SpellCard card = pact.slots[slot];
            if (card == null) continue;

            // Each entry is an auto-aimed cast with zero delay, so it is instant, keeps its
            // cooldown unchanged and ignores cooldown checks. Entries with invalid or empty slots
            // are skipped without adding to the group.
            CastContext ctx = buildCastContext(slot, card, false, true, 0);
            ctx.group = group;
            group.activeProjectiles.incrementAndGet();
            if (Dungeon.hero.sprite != null) {
                Dungeon.hero.sprite.zap(entry[1]);
            }
            fireChannel(entry[0], entry[1], ctx, slot);
            if (!ctx.launched) {
                finishCast(ctx);
            }
        }

        Sample.INSTANCE.play(Random.element(Assets.Sounds.FPD_DMK_VOLLEYS),
                1.0f, Random.Float(0.96f, 1.04f));
        decrementActive(group);
    }

    // ==================== Config Simulation ====================

    /**
     * Traces the next prepared shot without spawning projectiles or dealing damage.
     * Runs the card, hook and effector config on a scratch context, then records the path.
     */
    public DanmakuPreviewTrace simulate(int targetCell) {
        // Builds a preview of the next prepared shot. CHAOS is treated as NONE so the preview
        // makes no mutation roll, and a 160-segment budget bounds long chains. Exceptions leave
        // whatever the trace recorded so far, and preparedIndex and nextSegmentScale are restored
        // in every case.
        DanmakuPreviewTrace result = new DanmakuPreviewTrace();
        if (Dungeon.hero == null || Dungeon.level == null) return result;

        int slot = pact.findNextIndependentSlot(pact.preparedIndex);
        if (slot < 0 || slot >= pact.maxSlots) return result;
        SpellCard card = pact.slots[slot];
        if (card == null) return result;

        int savedSlot = pact.preparedIndex;
        float savedScale = nextSegmentScale;
        try {
            CastContext ctx = new CastContext();
            ctx.simulate = true;
            ctx.trace = result;
            ctx.segmentBudget = 160;
            MutationType mutation = pact.mutatedSlots.get(slot);
            ctx.mutation = (mutation == null || mutation == MutationType.CHAOS)
                    ? MutationType.NONE : mutation;

            runAction(card, ctx);
            if (slot < pact.maxSlots - 1) {
                SpellCard hook = pact.hooks[slot];
                if (hook != null && pact.effectors[slot] != null) {
                    runAction(hook, ctx);
                    // Save/restore the effector's cooldown around the scratch config run
                    SpellCard effector = pact.effectors[slot];
                    // executeEffectorDeferred restores several context fields but not the card's
                    // cooldown, so it is saved and restored here around the config run.
                    int savedCd = effector.cooldown;
                    executeEffectorDeferred(effector, ctx);
                    effector.cooldown = savedCd;
                }
            }
            fireChannel(Dungeon.hero.pos, targetCell, ctx, slot);
        } catch (Throwable t) {
            // swallow — simulation needs best-effort, not crash
        } finally {
            // Simulation must not change the prepared slot or the segment scale
            pact.preparedIndex = savedSlot;
            nextSegmentScale = savedScale;
        }
        return result;
    }


}
