/*
 * Tier 2 inner armor with DR 6–10 and 150 durability, strongest against piercing (×1.4, DR 8–14).
 * It also acts as a CombatHook: while equipped, damage from a fire source rises by half and costs
 * a flat 10 durability.
 */
package com.obletra.shatteredpixeldungeon.items.armor.innerarmor;

import com.obletra.shatteredpixeldungeon.actors.blobs.Fire;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.elemental.buffs.Burning;
import com.obletra.shatteredpixeldungeon.levels.traps.BurningTrap;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.CombatHook;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.InnerArmorSpriteSheet;

public class RattanArmor extends InnerArmor implements CombatHook {

    public RattanArmor() {
        super(2);
        image = InnerArmorSpriteSheet.RATTAN_ARMOR;
        minDR = 6;
        maxDR = 10;
        durability = 150;
        maxDurability = 150;
    }

    @Override
    public float getDefenseMultiplier(DamageType type) {
        switch (type) {
            case BLUNT:
                return 0.8f;
            case SLASH:
                return 1.1f;
            case SLICE:
                return 1.1f;
            case PIERCE:
                return 1.4f;
            default:
                return 1.0f;
        }
    }

    /**
     * Null is not fire; a source counts as fire if it is a Burning, Fire or BurningTrap, or if its
     * lowercased class simple name contains "fire", "flame" or "burn".
     */
    private boolean isFireSource(Object src) {
        if (src == null) return false;
        if (src instanceof Burning) return true;
        if (src instanceof Fire) return true;
        if (src instanceof BurningTrap) return true;
        String name = src.getClass().getSimpleName().toLowerCase();
        if (name.contains("fire") || name.contains("flame") || name.contains("burn")) return true;
        return false;
    }

    @Override
    public int modifyDamageTaken(Hero hero, Object src, int dmg) {
        if (isEquipped(hero) && dmg > 0 && isFireSource(src)) {
            // The extra damage is half the hit rounded, at least 1: 5 becomes 5 + 3 = 8, and 1
            // becomes 1 + 1 = 2.
            int vulnerableDmg = Math.max(1, Math.round(dmg * 0.5f));
            // A flat cost that does not depend on dmg; takeDurabilityDamage stops it at 0.
            takeDurabilityDamage(10);
            return dmg + vulnerableDmg;
        }
        return dmg;
    }
}
