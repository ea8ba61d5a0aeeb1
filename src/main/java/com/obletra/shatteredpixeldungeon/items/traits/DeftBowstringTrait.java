/*
 * Adds critical hits to charged attacks and shortens charging. onWeaponHit and the static
 * rollChargedCrit both go through critRoll, which gives a 25% chance of dealing 1.5 times damage,
 * along with a sound, a sprite pop and a hero-crit event.
 */
package com.obletra.shatteredpixeldungeon.items.traits;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.specialweaponbuffs.ChargedBuff;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.weapon.Weapon;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.CombatHook;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Random;

public class DeftBowstringTrait extends Trait implements CombatHook {
    @Override
    public int icon() {
        return 23;
    }

    @Override
    public int onWeaponHit(Hero hero, Weapon weapon, Char target, int damage, boolean block) {
        if (!isActive() || hero == null || target == null) return damage;
        // Without ChargedBuff the hit passes through unchanged, so only charged hits can crit on
        // this path.
        if (hero.buff(ChargedBuff.class) == null) return damage;
        return critRoll(hero, target, damage);
    }

    private int critRoll(Hero hero, Char target, int damage) {
        if (Random.Float() < 0.25f) {
            // Math.round rounds halves up, so 7 becomes 11 (10.5).
            damage = Math.round(damage * 1.5f);
            if (hero.sprite != null) {
                popThrottled(hero);
            }
            Sample.INSTANCE.play("sounds/hit_strong.mp3");
            GameHooks.triggerHeroCrit(hero, target);
        }
        return damage;
    }

    /**
     * Lets code that holds only the hero apply the same roll. Unlike onWeaponHit, it does not
     * check for ChargedBuff.
     */
    public static int rollChargedCrit(Hero hero, Char target, int damage) {
        if (hero == null) return damage;
        DeftBowstringTrait trait = Trait.getTrait(hero, DeftBowstringTrait.class);
        if (trait == null || !trait.isActive()) return damage;
        return trait.critRoll(hero, target, damage);
    }

    @Override
    public float modifyWeaponChargeTime(Hero hero, Weapon weapon, float baseTime) {
        if (!isActive() || hero == null) return baseTime;
        // Charge time drops by half a turn but never goes below 0.1, so 2 becomes 1.5 and 0.4
        // becomes 0.1.
        return Math.max(0.1f, baseTime - 0.5f);
    }
}
