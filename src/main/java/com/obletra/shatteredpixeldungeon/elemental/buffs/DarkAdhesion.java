/*
 * Dark-element negative buff that grows with each hit its target takes and then rescales that hit
 * using how hurt the target already is. onBeforeDamage holds all of its logic and keeps layers and
 * intensity equal. name shows the layer count, while toString leaves it out.
 */
package com.obletra.shatteredpixeldungeon.elemental.buffs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.mechanics.damagedis.DamageInterceptorBuff;
import com.obletra.shatteredpixeldungeon.mechanics.damagedis.DamageParcel;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.ElementContentSpriteSheet;
import com.obletra.shatteredpixeldungeon.ui.BuffIcon;
import com.watabou.noosa.Image;

import Easing2.Interpolation;

public class DarkAdhesion extends DamageInterceptorBuff
{
    {
        type = buffType.NEGATIVE;
        announced = true;
    }

    @Override
    public void tintIcon(Image icon) {
        icon.texture( "fpd/png/element_content.png" );
        Interpolation.tintFilm(5,ElementContentSpriteSheet.getFilm(), icon);
        if (icon instanceof BuffIcon && !((BuffIcon) icon).isLarge()){
            icon.scale.set(0.4375f);
        }
    }

    @Override
    public String getElement() {
        return "DARK_ELEMENT";
    }

    @Override
    public int icon() {
        return 16;
    }

    @Override
    public int iconTextColor() {
        return 0xAA55FF;
    }

    @Override
    public String desc() {
        return Messages.get(this, "desc",
                (int) intensity,
                (int) (intensity * 10),
                layers);
    }

    @Override
    public int iconTextLeftColor() {
        return 0xAA55FF;
    }

    @Override
    public String name() {
        return Messages.get(this, "name") + " (" + layers + ")";
    }

    @Override
    public String toString() {
        return Messages.get(this, "name");
    }

    @Override
    public void onBeforeDamage(DamageParcel parcel) {
        // Layers grow by damage per depth, so 12 damage at depth 4 adds 3. At depth 0 or below,
        // one layer is added instead of dividing.
        if (Dungeon.depth > 0) {
            this.layers += (parcel.damage / Dungeon.depth);
        }
        else this.layers += 1;

        intensity = this.layers;

        // The multiplier comes from clampBetween, given intensity, 0.1, the victim's
        // missing-health fraction (HP 30 of HT 40 gives 0.25) and 1. The scaled damage is then
        // rounded back to a whole number.
        float n = Interpolation.clampBetween(intensity, 0.1f, 1f - (float) parcel.victim.HP / parcel.victim.HT, 1f);
        parcel.damage = Math.round(parcel.damage * n);
    }
}
