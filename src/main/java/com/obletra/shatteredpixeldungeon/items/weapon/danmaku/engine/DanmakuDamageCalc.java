package com.obletra.shatteredpixeldungeon.items.weapon.danmaku.engine;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Blindness;
import com.obletra.shatteredpixeldungeon.actors.buffs.MagicalSleep;
import com.obletra.shatteredpixeldungeon.actors.buffs.Sleep;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.SpellCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.pact.DanmakuPactAffix;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.pact.DanmakuPactBuff;

import Easing2.Interpolation;

/**
 * Damage math for danmaku projectile hits.
 */
public final class DanmakuDamageCalc {

    /**
     * Compute final damage for one projectile hit on one target. The result is never below 1.
     */
    public static int compute(DanmakuPactBuff buff,
                              CastContext context,
                              SpellCard card,
                              float decayFactor,
                              Char target,
                              int distance,
                              int totalSegmentDistance) {
        // Linear falloff from 1.0 down to 0.33 across the travel range
        float rangeFalloff = Math.max(0.33f,
                1f - (totalSegmentDistance > 1
                        ? Math.max(0f, Math.min(1f, (float) (distance - 1) / (totalSegmentDistance - 1)))
                        : 0f) * 0.67f);
        // BigShot cards and the Range Correction affix ignore the falloff
        if (card.isBigShot()
                || buff.getAffixTier(DanmakuPactAffix.DMG_RANGE_CORRECTION) > 0) {
            // Without this override, falloff drops linearly. With totalSegmentDistance 4, distance
            // 1 keeps 1.0, distance 3 keeps about 0.55 (1 - 2/3*0.67), and distance 4 or more
            // keeps 0.33. A total of 1 or less keeps 1.0.
            rangeFalloff = 1.0f;
        }

        float baseDamage = card.rollDamage();
        
        // Brute Force affix
        Hero hero = Dungeon.hero;
        // No bonus at STR 10 or below. For example, STR 14 at tier 2 adds (14-10)*0.5*2 = 4 to the
        // base damage.
        if (hero != null && hero.STR() > 10) {
            int tier = buff.getAffixTier(DanmakuPactAffix.DMG_BRUTE_FORCE);
            if (tier > 0) {
                // +0.5 flat damage per STR point above 10 scaled by tier
                baseDamage += (Dungeon.hero.STR() - 10) * 0.5f * tier;
            }
        }
        // Chain depth scales by 0.6 per level, so depth 2 keeps 0.36. Rounding happens once, on
        // the full product.
        int damage = Math.round(baseDamage
                * context.damageMultiplier
                * decayFactor
                * (float) Math.pow(0.6, context.chainDepth)
                * rangeFalloff);

        // Affix bonuses use the hero's distance to the target when a level is loaded
        if (Dungeon.level != null && Dungeon.hero != null) {
            // Distance is replaced only after falloff has used the caller's value. From here on,
            // affixes measure from the hero to the target, not along the projectile path.
            distance = Dungeon.level.distance(Dungeon.hero.pos, target.pos);
        }

        // DMG_POINT_BLANK
        int distTerm = buff.getAffixTier(DanmakuPactAffix.DMG_POINT_BLANK);
        if (distance <= 2 && distTerm > 0) damage = Interpolation.scaleMul(distTerm, 0.1f, 1f, damage);

        // DMG_SNIPER
        int sniTerm = buff.getAffixTier(DanmakuPactAffix.DMG_SNIPER);
        if (distance >= 4 && sniTerm > 0) {
            // Grows by 0.05 for each cell past 3. Distance 4 gives 0.05, and distance 7 gives 0.2.
            float p = (distance - 3) * 0.05f;
            damage = Interpolation.scaleMul(p, sniTerm, 1f, damage);
        }

        // DMG_EXECUTE — targets below 30% HP
        int execTerm = buff.getAffixTier(DanmakuPactAffix.DMG_EXECUTE);
        // The comparison is strict: with HT 20, only HP below 6 qualifies, and HP 6 does not.
        if (target.HP < target.HT * 0.3f && execTerm > 0) damage = Interpolation.scaleMul(execTerm, 0.2f, 1f, damage);

        // DMG_AMBUSH — mobs that are not hunting, or are asleep or blinded
        int ambTerm = buff.getAffixTier(DanmakuPactAffix.DMG_AMBUSH);
        if (target instanceof Mob) {
            Mob mob = (Mob) target;
            // Only a hunting mob that is not asleep and not blinded counts as alert. Targets that
            // are not mobs never get this bonus.
            boolean alert = mob.state == mob.HUNTING;
            alert = alert
                    && target.buff(MagicalSleep.class) == null
                    && target.buff(Sleep.class) == null
                    && target.buff(Blindness.class) == null;
            if (!alert && ambTerm > 0) damage = Interpolation.scaleMul(ambTerm, 0.1f, 1.2f, damage);
        }

        // ELEM_SURGE — only for cards with an element
        int esTerm = buff.getAffixTier(DanmakuPactAffix.ELEM_SURGE);
        if (card.element != null && esTerm > 0) damage = Interpolation.scaleMul(esTerm, 0.2f, 1f, damage);

        // Hits always deal at least 1, even when the multipliers round damage down to 0.
        return Math.max(1, damage);
    }
}
