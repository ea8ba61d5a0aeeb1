/*
 * Abstract base for melee weapons that switch between an open and a closed state. Subclasses
 * supply the two sprite indices and the toggle action, and image() picks between them from isOpen.
 * The open flag and an integer charge counter are shared with subclasses and saved and restored
 * with the parent weapon state, so a reload keeps both.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.melee.newmelee;

import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.MeleeWeapon;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.weapontype.UmbrellaType;
import com.obletra.shatteredpixeldungeon.sprites.CustomItemTexture;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.NewColdWeapons;
import com.watabou.noosa.TextureFilm;

public abstract class UmbrellaWeapon extends MeleeWeapon implements CustomItemTexture {

    protected boolean isOpen = false;
    protected int charge = 0;

    public UmbrellaWeapon(){
        super();
        // Every subclass constructor runs through here, so each umbrella carries UmbrellaType.
        addWeaponType(new UmbrellaType());
    }

    @Override
    public Object itemTexture() {
        return "fpd/png/new_melee_weapons.png";
    }

    @Override
    public TextureFilm itemFilm() {
        return NewColdWeapons.film;
    }

    public int getCharge() { return charge; }
    public boolean isOpen()  { return isOpen; }

    public abstract void onUmbrellaAction(Hero hero);

    public abstract int getOpenImage();
    public abstract int getClosedImage();

    @Override
    public int image() {
        return isOpen ? getOpenImage() : getClosedImage();
    }

    @Override
    public void storeInBundle(com.watabou.utils.Bundle bundle) {
        super.storeInBundle(bundle);
        bundle.put("isOpen", isOpen);
        bundle.put("charge", charge);
    }

    @Override
    public void restoreFromBundle(com.watabou.utils.Bundle bundle) {
        super.restoreFromBundle(bundle);
        // These keys must match the ones written in storeInBundle.
        isOpen = bundle.getBoolean("isOpen");
        charge = bundle.getInt("charge");
    }
}
