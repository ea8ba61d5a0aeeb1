/*
 * A tier-4 slashing thrown axe drawn with the hand-axe sprite, holding three ammo with a throw
 * range of four cells.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.melee.newmelee;

public class TetheredAxe extends PanProjectileWeapon {

    {
        image = com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet.HAND_AXE;
        hitSound = "sounds/hit_slash.mp3";
        hitSoundPitch = 1f;
        tier = 4;
        maxAmmo = 3;
        ammo = 3;
        throwRange = 4;
        setDamageTypeId("SLASH_TYPE");
    }

    public TetheredAxe() {
    }

}
