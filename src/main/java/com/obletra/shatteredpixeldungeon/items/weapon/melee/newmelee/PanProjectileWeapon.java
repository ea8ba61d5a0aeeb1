/*
 * Abstract base for melee weapons that can also hit at range while ammo remains. Reach checks
 * accept targets out to throwRange when ammo is above zero, and proc logs ranged hits with the
 * ammo count. recallAmmo refills ammo to the maximum and clears outAmmo. Both of those counts are
 * saved and restored with the item.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.melee.newmelee;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.specialweaponbuffs.SpecialWeaponBuffs;
import com.obletra.shatteredpixeldungeon.effects.Splash;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.MeleeWeapon;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.weapontype.PanProjectileType;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.MissileSprite;
import com.obletra.shatteredpixeldungeon.ui.ActionIndicator;
import com.obletra.shatteredpixeldungeon.ui.AttackIndicator;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Bundle;

public abstract class PanProjectileWeapon extends MeleeWeapon {

    /**
     * ammo and outAmmo go into the bundle. maxAmmo and throwRange do not, so after loading they
     * hold whatever the initializer or a subclass sets.
     */
    public int ammo = 3;
    public int maxAmmo = 3;
    public int throwRange = 4;
    public int outAmmo = 0;
    public boolean isPerformingRangedAttack = false;

    {
        addWeaponType(new PanProjectileType());
    }

    /**
     * recallAmmo and proc read the cap through this method, so a subclass can override it.
     */
    public int maxAmmo() { return maxAmmo; }

    @Override
    public boolean canReach(Char owner, int from) {

        int distance = Dungeon.level.distance(owner.pos, from);

        // Melee reach always succeeds. Beyond it, with throwRange 4, a distance of 5 is out of
        // reach, and 3 is in reach only while ammo is above 0.
        if (distance <= RCH) return true;

        if (distance <= throwRange && ammo > 0) {
            return true;
        }

        return false;
    }

    @Override
    public int proc(Char attacker, Char defender, int damage) {

        if (attacker != null && defender != null) {

            boolean isRangedAttack = false;

            // With no level loaded, the hit is treated as melee and nothing is logged.
            if (Dungeon.level != null) {
                isRangedAttack =
                        Dungeon.level.distance(attacker.pos, defender.pos) > RCH;
            }

            if (isRangedAttack) {
                int max = maxAmmo();

                GLog.i(Messages.get(this, "ranged_hit",
                        ammo, max));
            }
        }

        return super.proc(attacker, defender, damage);
    }

    /**
     * Empty hook for subclasses.
     */
    public void onRangedMissileSpawned(MissileSprite missile) { }

    public void recallAmmo() {

        int max = maxAmmo();

        // There is nothing to recall when no ammo is out and the count is already at max, so only
        // a message is shown.
        if (outAmmo <= 0 && ammo >= max) {

            GLog.i(Messages.get(this, "ammo_full",
                    ammo, max));

            return;
        }

        // Refilling sets ammo straight to the cap, whatever the previous counts were.
        ammo = max;
        outAmmo = 0;

        Sample.INSTANCE.play("sounds/chains.mp3");

        if (Dungeon.hero != null && Dungeon.hero.sprite != null) {
            Splash.at(
                    Dungeon.hero.sprite.center(),
                    0xCCCCCC,
                    5
            );
        }

        GLog.i(Messages.get(this, "recalled",
                ammo, max));

        // Refreshes the buff UI, the quickslot, and the attack and action indicators so they show
        // the new count.
        SpecialWeaponBuffs.updateWeaponBuffUI();
        Item.updateQuickslot();
        AttackIndicator.updateState();
        ActionIndicator.refresh();
    }

    @Override
    public void storeInBundle(Bundle bundle) {
        super.storeInBundle(bundle);
        bundle.put("pan_ammo", ammo);
        bundle.put("pan_out", outAmmo);
    }

    @Override
    public void restoreFromBundle(Bundle bundle) {
        super.restoreFromBundle(bundle);

        ammo = bundle.getInt("pan_ammo");
        outAmmo = bundle.getInt("pan_out");
    }
}
