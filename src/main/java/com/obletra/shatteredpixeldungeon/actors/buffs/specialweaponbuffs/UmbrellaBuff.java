/*
 * Drives a weapon action through whichever UmbrellaWeapon the hero holds, checking the main slot
 * before the second slot. With no umbrella held, the action name falls back to a default, the
 * action does nothing, the icon comes from the superclass and the overlay is empty. With one held,
 * the action calls onUmbrellaAction, the label follows its open state, the icon is its item sprite
 * and the overlay shows its charge. The buff keeps no state of its own.
 */
package com.obletra.shatteredpixeldungeon.actors.buffs.specialweaponbuffs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.hero.Belongings;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.KindOfWeapon;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.newmelee.UmbrellaWeapon;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.ItemSprite;
import com.obletra.shatteredpixeldungeon.ui.BuffIndicator;
import com.watabou.noosa.Image;

public class UmbrellaBuff extends SpecialWeaponBuffs {

    /**
     * Returns BuffIndicator.NONE; the image is supplied separately by getIcon.
     */
    @Override
    public int icon() {
        return BuffIndicator.NONE;
    }

    /**
     * If both slots hold umbrellas, the main weapon wins.
     */
    private UmbrellaWeapon getEquippedUmbrella() {
        if (Dungeon.hero == null) {
            return null;
        }
        Belongings belongings = Dungeon.hero.belongings;
        KindOfWeapon weapon = belongings.weapon;
        if (weapon instanceof UmbrellaWeapon) {
            return (UmbrellaWeapon) weapon;
        }
        KindOfWeapon secondary = belongings.secondWep;
        if (secondary instanceof UmbrellaWeapon) {
            return (UmbrellaWeapon) secondary;
        }
        return null;
    }

    @Override
    public String actionName() {
        UmbrellaWeapon umbrella = getEquippedUmbrella();
        if (umbrella == null) {
            return Messages.get(this, "default");
        }
        return Messages.get(this, umbrella.isOpen() ? "close" : "open");
    }

    @Override
    public void doAction() {
        UmbrellaWeapon umbrella = getEquippedUmbrella();
        if (umbrella == null) {
            return;
        }
        Hero hero = Dungeon.hero;
        if (hero == null) {
            return;
        }
        umbrella.onUmbrellaAction(hero);
        // Refreshes the UI so the label and charge overlay reflect the umbrella's new state.
        updateWeaponBuffUI();
    }

    @Override
    public Image getIcon() {
        UmbrellaWeapon umbrella = getEquippedUmbrella();
        if (umbrella == null) {
            return super.getIcon();
        }
        // Builds a new ItemSprite on each call, so the image follows the current umbrella.
        return new ItemSprite(umbrella);
    }

    @Override
    public String getOverlayText() {
        UmbrellaWeapon umbrella = getEquippedUmbrella();
        return umbrella == null ? "" : String.valueOf(umbrella.getCharge());
    }
}
