/*
 * Light-element negative buff that changes only incoming light-element damage, rescaling it by
 * intensity; every other hit passes through unchanged.
 */
package com.obletra.shatteredpixeldungeon.elemental.buffs;

import com.obletra.shatteredpixeldungeon.elemental.Elements;
import com.obletra.shatteredpixeldungeon.mechanics.damagedis.DamageInterceptorBuff;
import com.obletra.shatteredpixeldungeon.mechanics.damagedis.DamageParcel;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.ElementContentSpriteSheet;
import com.obletra.shatteredpixeldungeon.ui.BuffIcon;
import com.watabou.noosa.Image;

import Easing2.Interpolation;

public class LightAdhesion extends DamageInterceptorBuff
{
    {
        type = buffType.NEGATIVE;
        announced = true;
    }

    @Override
    public void tintIcon(Image icon) {
        icon.texture( "fpd/png/element_content.png" );
        Interpolation.tintFilm(4,ElementContentSpriteSheet.getFilm(), icon);

        if (icon instanceof BuffIcon && !((BuffIcon) icon).isLarge()){
            icon.scale.set(0.4375f);
        }
    }

    @Override
    public String getElement() {
        return "LIGHT_ELEMENT";
    }

    @Override
    public int icon() {
        return 22;
    }

    @Override
    public int iconTextColor() {
        return 0xFFFFFF;
    }

    @Override
    public String desc() {
        // The description receives intensity both as a whole number and multiplied by ten, plus
        // the layer count.
        return Messages.get(this, "desc",
                (int) intensity,
                (int) (intensity * 10),
                layers);
    }

    @Override
    public int iconTextLeftColor() {
        return 0xFFFFFF;
    }

    @Override
    public void onBeforeDamage(DamageParcel parcel) {
        // Sources that do not implement Elements are treated as physical. So only an Elements
        // source that reports LIGHT_ELEMENT reaches the scaling, which passes intensity, 0.1, 1
        // and the damage to scaleMul.
        if ("LIGHT_ELEMENT".equals(parcel.source instanceof Elements ? ((Elements) parcel.source).getElement() : "PHYSICAL_ELEMENT"))
            parcel.damage = Interpolation.scaleMul(intensity, 0.1f, 1f, parcel.damage);
    }
}
