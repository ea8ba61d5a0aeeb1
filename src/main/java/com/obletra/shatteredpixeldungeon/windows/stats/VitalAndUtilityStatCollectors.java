/*
 * Builds the hero-stats rows for health, strength, view distance, regeneration, movement speed and
 * stealth, each returned as a HeroStatSummary.StatEntry. Each builder starts from a base value and
 * walks its modifiers in a fixed order, recording each one's signed change in a TermAccumulator so
 * the listed terms add up from the base toward the shown value. Strength, view distance and
 * movement speed replay the steps that HeroStatPipeline reports, while health and regeneration
 * rebuild their totals here from hero fields, buffs and equipped items. The builders share no
 * state, and StatCollectorSupport turns pipeline steps into source references and formats floats.
 */
package com.obletra.shatteredpixeldungeon.windows.stats;


import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.buffs.Blindness;
import com.obletra.shatteredpixeldungeon.actors.buffs.Healing;
import com.obletra.shatteredpixeldungeon.actors.buffs.LockedFloor;
import com.obletra.shatteredpixeldungeon.actors.buffs.MagicImmune;
import com.obletra.shatteredpixeldungeon.actors.buffs.Shadows;
import com.obletra.shatteredpixeldungeon.actors.buffs.Temperature;
import com.obletra.shatteredpixeldungeon.actors.buffs.WarmBelly;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.VitalRegeneration;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroClass;
import com.obletra.shatteredpixeldungeon.actors.hero.Talent;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.armor.Armor;
import com.obletra.shatteredpixeldungeon.items.artifacts.ChaliceOfBlood;
import com.obletra.shatteredpixeldungeon.items.potions.elixirs.ElixirOfAquaticRejuvenation;
import com.obletra.shatteredpixeldungeon.items.potions.elixirs.ElixirOfMight;
import com.obletra.shatteredpixeldungeon.items.rings.Ring;
import com.obletra.shatteredpixeldungeon.items.rings.RingOfEnergy;
import com.obletra.shatteredpixeldungeon.items.rings.RingOfMight;
import com.obletra.shatteredpixeldungeon.items.trinket_u.EquipTrinket;
import com.obletra.shatteredpixeldungeon.items.trinket_u.statictype.FlowerMobCap;
import com.obletra.shatteredpixeldungeon.items.trinkets.SaltCube;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks;
import com.obletra.shatteredpixeldungeon.mechanics.stats.HeroStatPipeline;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.plants.Sungrass;
import com.obletra.shatteredpixeldungeon.ui.Icons;
import com.obletra.shatteredpixeldungeon.windows.HeroStatSummary;

import java.util.Collections;
import java.util.List;

import Easing2.Interpolation;

public final class VitalAndUtilityStatCollectors {

    /**
     * Static-only holder, so instances are never created.
     */
    private VitalAndUtilityStatCollectors() {
    }

    /**
     * Rebuilds max HP step by step (flat boosts, then Ring of Might, then the elixir buff and
     * extra HP) so each source's share appears as its own term.
     */
    public static HeroStatSummary.StatEntry buildHealth(Hero hero) {

        HeroStatSummary.TermAccumulator hpAcc = new HeroStatSummary.TermAccumulator();

        // Base HP from level and class.
        int baseHt = 20 + (hero.lvl - 1) * Hero.hpPerLevel(hero.heroClass);
        // runningHt tracks the cumulative total that later deltas are measured against; for
        // example, level 5 with 5 HP per level gives a base of 20 + 4 * 5 = 40.
        int runningHt = baseHt;
        if (hero.HTBoost != 0) {
            runningHt += hero.HTBoost;
            hpAcc.addInt(HeroStatSummary.SourceRef.buffIcon(
                    Messages.get(VitalAndUtilityStatCollectors.class, "src_elixir_might"), 21), hero.HTBoost);
        }

        // Ring of Might: emit per-ring contributions against the stacked value so
        // the per-term deltas sum exactly to the cumulative HP.
        float multi = RingOfMight.HTMultiplier(hero);
        // The ring section is skipped entirely under MagicImmune or when the multiplier is exactly
        // 1, so no zero-size ring terms are emitted.
        if (hero.buff(MagicImmune.class) == null && multi != 1f) {
            int totalMightBonus = Ring.getBuffedBonus(hero, RingOfMight.Might.class);
            // The product is kept unrounded in a float and only rounded for each term, so rounding
            // error does not build up from ring to ring.
            float runningStacked = runningHt;
            int soloAccum = 0;
            for (RingOfMight r : StatCollectorSupport.equippedRingsOf(hero, RingOfMight.class)) {
                int solo = r.soloBuffedBonus();
                if (solo == 0) continue;
                soloAccum += solo;
                // Each ring level multiplies by 1.035; for example, 100 HP with a solo bonus of 2
                // gives 100 * 1.071225 = 107.12, rounded to 107, a +7 term.
                runningStacked *= (float) Math.pow(1.035, (double) solo);
                int after = Math.round(runningStacked);
                hpAcc.addInt(HeroStatSummary.SourceRef.item(r), after - runningHt);
                runningHt = after;
            }
            // Whatever the stacked might bonus has beyond the sum of per-ring solo bonuses is
            // attributed to a generic Might entry rather than to any single ring.
            int residualLevel = totalMightBonus - soloAccum;
            if (residualLevel != 0) {
                runningStacked *= (float) Math.pow(1.035, (double) residualLevel);
                int after = Math.round(runningStacked);
                hpAcc.addInt(HeroStatSummary.SourceRef.buffIcon(
                        Messages.get(RingOfMight.class, "name"), 21), after - runningHt);
                runningHt = after;
            }
        }

        // Dynamic Elixir of Might HT bonus.
        ElixirOfMight.HTBoost htBoost = hero.buff(ElixirOfMight.HTBoost.class);
        // The buff's boost is added flat after the ring multiplication, so it is not scaled by
        // Ring of Might.
        if (htBoost != null && htBoost.boost() != 0) {
            runningHt += htBoost.boost();
            HeroStatSummary.SourceRef ref = HeroStatSummary.SourceRef.buff(htBoost);
            // When the buff reports icon 0x7F, a generic icon carrying the same label replaces the
            // buff's own reference.
            HeroStatSummary.SourceRef icon = htBoost.icon() == 0x7F
                    ? HeroStatSummary.SourceRef.buffIcon(ref.label, 21) : ref;
            hpAcc.addInt(icon, htBoost.boost());
        }

        // Extra HP granted on top of the regular maximum.
        int extraHp = hero.extraHP();
        if (extraHp > 0) {
            runningHt += extraHp;
            hpAcc.addInt(HeroStatSummary.SourceRef.buffIcon(
                    Messages.get(VitalAndUtilityStatCollectors.class, "src_extra_hp"), 20), extraHp);
        }

        // Displayed HP never drops below 1.
        int finalHtClamped = Math.max(1, runningHt);

        String hpBase;
        // With extra HP, the display joins hero.HT and the extra amount with "+" instead of
        // showing the single clamped total.
        if (extraHp > 0) {
            hpBase = Interpolation.joinWith("+", hero.HT, extraHp);
        } else hpBase = Integer.toString(finalHtClamped);

        return new HeroStatSummary.StatEntry(
                Messages.get(HeroStatSummary.class, "stat_hp"),
                hpBase,
                Integer.toString(baseHt),
                hpAcc.buildIntTerms(""),
                null,
                false);
    }

    /**
     * Replays the strength pipeline, with each step's delta rounded on its own and the shown value
     * taken from the pipeline's rounded final value.
     */
    public static HeroStatSummary.StatEntry buildStrength(Hero hero) {

        HeroStatSummary.TermAccumulator strAcc = new HeroStatSummary.TermAccumulator();
        HeroStatPipeline.StatEvalResult strEval = HeroStatPipeline.evaluateStrength(hero);
        int strBase = Math.round(strEval.baseValue);

        for (HeroStatPipeline.StatStep step : strEval.steps) {
            strAcc.addInt(StatCollectorSupport.stepToSourceRef(step),
                    Math.round(step.afterValue - step.beforeValue));
        }

        int strFinal = Math.round(strEval.finalValue);
        return new HeroStatSummary.StatEntry(
                Messages.get(HeroStatSummary.class, "stat_str"),
                Integer.toString(strFinal),
                Integer.toString(strBase),
                strAcc.buildIntTerms(""),
                null,
                false);
    }

    /**
     * Blindness or Shadows overrides everything: the row shows 0 tiles with one explanatory term,
     * and the pipeline is never consulted.
     */
    public static HeroStatSummary.StatEntry buildViewDistance(Hero hero) {
        if (hero.buff(Blindness.class) != null || hero.buff(Shadows.class) != null) {
            HeroStatSummary.SourceRef darkness = HeroStatSummary.SourceRef.buff(
                    hero.buff(Blindness.class) != null ? hero.buff(Blindness.class) : hero.buff(Shadows.class));
            String detailVal = Messages.get(VitalAndUtilityStatCollectors.class, "note_blind");
            String tip = Messages.get(VitalAndUtilityStatCollectors.class, "detail_blind", darkness.label);
            List<HeroStatSummary.SourceTerm> override = Collections.singletonList(
                    new HeroStatSummary.SourceTerm(darkness, false, detailVal, tip, 8f));
            // Passes true in the flag slot that buildRegen fills with its empirical value, and
            // also sets the note to the blind text.
            return new HeroStatSummary.StatEntry(
                    Messages.get(HeroStatSummary.class, "stat_view"),
                    Messages.get(VitalAndUtilityStatCollectors.class, "tiles_fmt", 0),
                    null, override, detailVal, true);
        }

        HeroStatSummary.TermAccumulator viewAcc = new HeroStatSummary.TermAccumulator();
        HeroStatPipeline.StatEvalResult evalResult = HeroStatPipeline.evaluateViewDistance(hero);
        int baseView = Math.round(evalResult.baseValue);
        int runningView = baseView;

        // Each step's afterValue is the cumulative view after that step, so its delta is taken
        // against the previous rounded value; for example, steps to 8 then 6 from a base of 8 give
        // 0 and -2.
        for (HeroStatPipeline.StatStep step : evalResult.steps) {
            int newView = Math.round(step.afterValue);
            int delta = newView - runningView;
            viewAcc.addInt(StatCollectorSupport.stepToSourceRef(step), delta);
            runningView = newView;
        }

        // The shown distance is clamped to at least 1 tile outside the blind override.
        int finalView = Math.max(1, Math.round(evalResult.finalValue));

        return new HeroStatSummary.StatEntry(
                Messages.get(HeroStatSummary.class, "stat_view"),
                Messages.get(VitalAndUtilityStatCollectors.class, "tiles_fmt", finalView),
                Integer.toString(baseView),
                viewAcc.buildIntTerms(""),
                null,
                false);
    }

    /**
     * Rebuilds HP regeneration per turn from a base of 0.1. Multiplicative modifiers come first
     * (chalice, energy ring, Light Cloak, salt, cold, healing multiplier), then flat healing
     * sources are added on top.
     */
    public static HeroStatSummary.StatEntry buildRegen(Hero hero) {

        HeroStatSummary.TermAccumulator regenAcc = new HeroStatSummary.TermAccumulator();
        // True whenever MagicImmune is present, and it suppresses the chalice section below.
        boolean hasArtifact = hero.buff(MagicImmune.class) != null;
        float baseRegen = 0.1f;

        // Chalice of Blood artifact regen.
        ChaliceOfBlood.chaliceRegen chalice = hero.buff(ChaliceOfBlood.chaliceRegen.class);
        if (chalice != null && !hasArtifact) {
            ChaliceOfBlood artifactRef = StatCollectorSupport.findEquippedArtifact(hero, ChaliceOfBlood.class);
            HeroStatSummary.SourceRef chaliceRef = artifactRef != null
                    ? HeroStatSummary.SourceRef.item(artifactRef)
                    : HeroStatSummary.SourceRef.buff(chalice);
            // A cursed chalice lowers the rate from 0.1 to 0.06666667, recorded as a -0.03333333
            // term, and skips the ring and talent boosts.
            if (chalice.isCursed()) {
                regenAcc.addFloat(chaliceRef, -0.03333333f);
                baseRegen = 0.06666667f;
            } else {
                // The delay shrinks by 0.667 per item level; for example, level 10 gives 10 -
                // (1.33 + 6.67) = 2 turns, a rate of 0.5 and a term of +0.4. The 0.1 floor keeps
                // the delay positive, so the rate is at most 10.
                float REGEN_DELAY = 10f - (1.33f + 0.667f * chalice.itemLevel());
                float chaliceDelay = 1f / Math.max(0.1f, REGEN_DELAY);
                regenAcc.addFloat(chaliceRef, chaliceDelay - 0.1f);
                baseRegen = chaliceDelay;
                // The helper scales the chalice rate by the energy ring using factor 1.175 and
                // records its own term in regenAcc.
                baseRegen = StatCollectorSupport.applyRingMultiplierFloat(hero, RingOfEnergy.class, RingOfEnergy.Energy.class,
                        1.175, baseRegen, regenAcc);
                // Light Cloak boosts by 0.2 * points / 3, so 3 points give *1.2 and 1 point gives
                // about *1.067. It is not applied for the Rogue class.
                if (hero.heroClass != HeroClass.ROGUE && hero.hasTalent(Talent.LIGHT_CLOAK)) {
                    float boosted = baseRegen * (1f + 0.2f * hero.pointsInTalent(Talent.LIGHT_CLOAK) / 3f);
                    regenAcc.addFloat(HeroStatSummary.SourceRef.talent(Talent.LIGHT_CLOAK), boosted - baseRegen);
                    baseRegen = boosted;
                }
            }
        }
        // SaltCube global multiplier; a multiplier of 0 blocks regen entirely.
        Item saltCube = hero.belongings != null ? hero.belongings.getItem(SaltCube.class) : null;
        // The multiplier is still queried with level -1 when no salt cube is carried, so a non-1
        // result without the item is labelled by name with a backpack icon.
        float saltMult = saltCube != null ? SaltCube.healthRegenMultiplier(saltCube.buffedLvl())
                : SaltCube.healthRegenMultiplier(-1);
        float postSaltRegen = baseRegen;
        boolean saltBlocked = false;
        if (saltMult != 1f) {
            postSaltRegen = baseRegen * saltMult;
            HeroStatSummary.SourceRef saltRef = saltCube != null
                    ? HeroStatSummary.SourceRef.item(saltCube)
                    : HeroStatSummary.SourceRef.text(Messages.get(SaltCube.class, "name"), Icons.BACKPACK);
            regenAcc.addFloat(saltRef, postSaltRegen - baseRegen);
            // A multiplier of exactly 0 also sets saltBlocked, which later picks the salt note.
            if (saltMult == 0f) {
                saltBlocked = true;
            }
        }
        // FlowerMobCap adds a flat bonus scaled by the salt multiplier; only the first one counts.
        if (hero.belongings != null && saltMult > 0f) {
            for (EquipTrinket t : hero.belongings.activeTrinkets()) {
                if (t instanceof FlowerMobCap) {
                    // The flat bonus is 0.1 times the salt multiplier, so salt at 0.5 adds 0.05.
                    // It is added after salt, so salt does not scale it a second time.
                    float trinketDelta = saltMult * 0.1f;
                    postSaltRegen += trinketDelta;
                    regenAcc.addFloat(HeroStatSummary.SourceRef.item(t), trinketDelta);
                    break;
                }
            }
        }
        Temperature temperature = hero.buff(Temperature.class);
        // Cold or freezing without WarmBelly keeps 75% of the rate; for example, 0.2 becomes 0.15,
        // a -0.05 term.
        if (temperature != null && temperature.isColdOrFreezing() && hero.buff(WarmBelly.class) == null) {
            float penalty = postSaltRegen * 0.75f;
            regenAcc.addFloat(HeroStatSummary.SourceRef.buff(temperature), penalty - postSaltRegen);
            postSaltRegen = penalty;
        }

        // Shared healing multiplier pool.
        HeroStatPipeline.StatEvalResult healEval = HeroStatPipeline.evaluateHealingMultiplier(hero);
        // healMul is taken from the pipeline even when no regen is left, because the flat sources
        // below and the notes depend on it.
        float healMul = healEval.finalValue;
        if (postSaltRegen > 0f && !healEval.steps.isEmpty()) {
            float runningRegen = postSaltRegen;
            for (HeroStatPipeline.StatStep step : healEval.steps) {
                // Each step's afterValue is a cumulative multiplier applied to the pre-multiplier
                // rate, not to the previous result, and is clamped at 0. For example, 0.1 with
                // steps 1.5 then 0.75 gives 0.15 (+0.05) then 0.075 (-0.075).
                float after = postSaltRegen * Math.max(0f, step.afterValue);
                float delta = after - runningRegen;
                regenAcc.addFloat(StatCollectorSupport.stepToSourceRef(step), delta);
                runningRegen = after;
            }
            postSaltRegen = runningRegen;
        }

        Healing healing = hero.buff(Healing.class);
        if (healing != null) {
            int perTick = healing.currentTickHeal();
            // Uses the value Interpolation.scaleToInt returns for the per-tick heal and healMul;
            // only positive results are added.
            int fromBuff = Interpolation.scaleToInt(perTick, healMul, 0);
            if (fromBuff > 0) {
                HeroStatSummary.SourceRef healRef = HeroStatSummary.SourceRef.buff(healing);
                regenAcc.addFloat(healRef, fromBuff);
                postSaltRegen += fromBuff;
            }
        }

        Sungrass.Health sungrassBuff = hero.buff(Sungrass.Health.class);
        if (sungrassBuff != null && hero.HT > 0) {
            // The gain is healMul * (HT + 40) / 150, so HT 110 with a multiplier of 1 gives 150 /
            // 150 = 1.0 per turn. It requires HT above 0.
            float hpPool = hero.HT + 40f;
            float sungrassGain = Math.max(0f, healMul) * (hpPool / 150f);
            if (sungrassGain > 0f) {
                HeroStatSummary.SourceRef sungRef = HeroStatSummary.SourceRef.buff(sungrassBuff);
                regenAcc.addFloat(sungRef, sungrassGain);
                postSaltRegen += sungrassGain;
            }
        }

        ElixirOfAquaticRejuvenation.AquaHealing aquaHeal = hero.buff(ElixirOfAquaticRejuvenation.AquaHealing.class);
        // Applies only when not flying and standing on a water tile; the bounds check keeps
        // hero.pos inside the level's water array.
        if (aquaHeal != null && !hero.flying
                && Dungeon.level != null && hero.pos >= 0
                && hero.pos < Dungeon.level.water.length
                && Dungeon.level.water[hero.pos]) {
            // Heals HT / 50 per turn with a floor of 1, so HT 200 gives 4 and HT 30 gives 1.
            float aquaDelta = Math.max(1f, hero.HT / 50f);
            regenAcc.addFloat(HeroStatSummary.SourceRef.buff(aquaHeal), aquaDelta);
            postSaltRegen += aquaDelta;
        }

        // Vital regeneration: per-turn rate scaled by the healing multiplier, only while injured.
        VitalRegeneration trinketRecombo = hero.buff(VitalRegeneration.class);
        // Counts only while the hero is below max HP. For example, a rate of 0.5 with healMul 2
        // adds 1.0, and a healMul at or below 0 adds nothing.
        if (trinketRecombo != null && trinketRecombo.ratePerTurn() > 0f && hero.HP < hero.HT) {
            float bonus = trinketRecombo.ratePerTurn() * Math.max(0f, healMul);
            if (bonus > 0f) {
                regenAcc.addFloat(HeroStatSummary.SourceRef.buff(trinketRecombo), bonus);
                postSaltRegen += bonus;
            }
        }
        float actualRegen = postSaltRegen;

        String noteStr = null;
        boolean empirical = true;
        // The first matching note wins: no healing, natural regen blocked, salt block, then
        // starving. Any of these leaves empirical true.
        if (healMul <= 0f) noteStr = Messages.get(VitalAndUtilityStatCollectors.class, "note_no_heal");
        else if (!GameHooks.canNaturalRegen(hero)) noteStr = Messages.get(VitalAndUtilityStatCollectors.class, "note_regen_blocked");
        else if (saltBlocked) noteStr = Messages.get(VitalAndUtilityStatCollectors.class, "note_salt_blocked");
        else if (hero.isStarving()) noteStr = Messages.get(VitalAndUtilityStatCollectors.class, "note_starving");
        else {
            // Only here is the figure marked non-empirical. A locked floor with regen off adds a
            // note without changing that.
            empirical = false;
            if (hero.buff(LockedFloor.class) != null && !hero.buff(LockedFloor.class).regenOn())
                noteStr = Messages.get(VitalAndUtilityStatCollectors.class, "note_floor_locked");
        }

        String regenBase =
                StatCollectorSupport.fmtFloat(actualRegen) +
                Messages.get(HeroStatSummary.class, "per_turn_suffix");
        // The base column always shows the default 0.1, whatever the chalice or salt changed.
        String baseRegenStr = StatCollectorSupport.fmtFloat(0.1f);

        return new HeroStatSummary.StatEntry(
                Messages.get(HeroStatSummary.class, "stat_regen"),
                regenBase,
                baseRegenStr,
                regenAcc.buildFloatTerms(""),
                noteStr,
                empirical);
    }

    /**
     * Applies the action-time-scale steps on top of a given speed: each step's afterValue times
     * actionScale gives a percentage, and its delta is taken against runningPct. For example,
     * scale 1.0, start 100 and a step of 0.5 give 50, a -50 term. With no steps, runningPct is
     * returned unchanged.
     */
    public static int applyActionTimeScalePct(Hero hero, float actionScale, int runningPct, HeroStatSummary.TermAccumulator acc) {
        for (HeroStatPipeline.StatStep step : HeroStatPipeline.evaluateActionTimeScale(hero).steps) {
            int after = Math.round(step.afterValue * actionScale * 100f);
            acc.addInt(StatCollectorSupport.stepToSourceRef(step), after - runningPct);
            runningPct = after;
        }
        return runningPct;
    }

    /**
     * Replays the move-speed pipeline in percent, then chains the action-time-scale steps onto the
     * rounded final engine speed so slowing effects appear as further terms.
     */
    public static HeroStatSummary.StatEntry buildMoveSpeed(Hero hero) {

        HeroStatSummary.TermAccumulator spdAcc = new HeroStatSummary.TermAccumulator();
        HeroStatPipeline.StatEvalResult speedEval = HeroStatPipeline.evaluateMoveSpeed(hero);

        int basePct = Math.round(speedEval.baseValue * 100f);
        int runningPct = basePct;
        for (HeroStatPipeline.StatStep step : speedEval.steps) {
            // Each step's cumulative afterValue is rounded to a percent, for example 1.25 to 125,
            // and its delta is taken against the previous rounded percent.
            int after = Math.round(step.afterValue * 100f);
            spdAcc.addInt(StatCollectorSupport.stepToSourceRef(step), after - runningPct);
            runningPct = after;
        }

        float engineSpeed = speedEval.finalValue;
        int engineSpeedPct = Math.round(engineSpeed * 100f);
        // The chained result, not the engine speed alone, is the displayed percentage.
        int postSlowPct = applyActionTimeScalePct(hero, engineSpeed, engineSpeedPct, spdAcc);
        String spdBase = postSlowPct + "%";
        String baseSpdStr = basePct + "%";

        return new HeroStatSummary.StatEntry(
                Messages.get(HeroStatSummary.class, "stat_move_spd"),
                spdBase,
                baseSpdStr,
                spdAcc.buildIntTerms("%"),
                null,
                false);
    }

    /**
     * Shows the hero's stealth value against a base of "0".
     */
    public static HeroStatSummary.StatEntry buildStealth(Hero hero) {
        float stealth = hero.stealth();
        // Returns null for values within 0.05 of zero, so callers must handle a missing row.
        if (Math.abs(stealth) < 0.05f) return null;

        HeroStatSummary.TermAccumulator stealthAcc = new HeroStatSummary.TermAccumulator();
        Armor armor = hero.belongings != null ? hero.belongings.armor() : null;
        // The whole stealth value is credited to the worn armor. Without armor the row has no
        // terms.
        if (armor != null) stealthAcc.addFloat(HeroStatSummary.SourceRef.item(armor), stealth);

        return new HeroStatSummary.StatEntry(
                Messages.get(HeroStatSummary.class, "stat_stealth"),
                StatCollectorSupport.fmtFloat(stealth),
                "0",
                stealthAcc.buildFloatTerms(""),
                null,
                false);
    }

}
