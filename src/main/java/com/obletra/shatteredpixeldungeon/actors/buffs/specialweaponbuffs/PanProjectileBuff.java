/*
 * Exposes a pan projectile weapon's ammo recall as a special weapon action and shows that weapon
 * in the shared skill button. Each method finds the pan through getEquippedPanWeapon, which checks
 * the primary slot and then the secondary slot. Each method does nothing, or falls back, when
 * neither slot holds one.
 */
package com.obletra.shatteredpixeldungeon.actors.buffs.specialweaponbuffs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.newmelee.PanProjectileWeapon;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.ui.BuffIndicator;

import Easing2.Interpolation;

public class PanProjectileBuff extends SpecialWeaponBuffs {

    private PanProjectileWeapon getEquippedPanWeapon() {
        if (Dungeon.hero == null) return null;
        com.obletra.shatteredpixeldungeon.actors.hero.Belongings b = Dungeon.hero.belongings;
        if (b.weapon instanceof PanProjectileWeapon) return (PanProjectileWeapon) b.weapon;
        if (b.secondWep instanceof PanProjectileWeapon) return (PanProjectileWeapon) b.secondWep;
        return null;
    }

    @Override
    public String actionName() {
        return Messages.get(this, "action_name");
    }

    @Override
    public void doAction() {
        PanProjectileWeapon pan = getEquippedPanWeapon();
        // Does nothing, with no message, when no pan weapon is equipped.
        if (pan != null) pan.recallAmmo();
    }

    @Override
    public int icon() { return BuffIndicator.NONE; }

    @Override
    public com.watabou.noosa.Image getIcon() {
        PanProjectileWeapon pan = getEquippedPanWeapon();
        // A new item sprite of the equipped pan replaces the base dynamic icon.
        if (pan != null) return new com.obletra.shatteredpixeldungeon.sprites.ItemSprite(pan);
        return super.getIcon();
    }

    @Override
    public String getOverlayText() {
        PanProjectileWeapon pan = getEquippedPanWeapon();
        // Shows current ammo and maximum ammo joined with a slash. With no pan it returns an empty
        // string rather than the base overlay text.
        if (pan != null) return Interpolation.join("/", pan.ammo, pan.maxAmmo);
        return "";
    }
}
