/*
 * Disintegrate-element negative buff that deals an extra hit equal to its intensity whenever its
 * target is damaged. Each trigger spends one stack, and the buff removes itself once the stacks
 * are gone.
 */
package com.obletra.shatteredpixeldungeon.elemental.buffs;

import com.obletra.shatteredpixeldungeon.mechanics.damagedis.DamageInterceptorBuff;
import com.obletra.shatteredpixeldungeon.mechanics.damagedis.DamageParcel;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.ElementContentSpriteSheet;
import com.obletra.shatteredpixeldungeon.ui.BuffIcon;
import com.watabou.noosa.Image;

import Easing2.Interpolation;

public class DisintegrateAdhesion extends DamageInterceptorBuff
{
    {
        type = buffType.NEGATIVE;
        announced = true;
    }

    @Override
    public void tintIcon(Image icon) {
        icon.texture( "fpd/png/element_content.png" );
        Interpolation.tintFilm(6,ElementContentSpriteSheet.getFilm(), icon);
        if (icon instanceof BuffIcon && !((BuffIcon) icon).isLarge()){
            icon.scale.set(0.4375f);
        }
    }

    @Override
    public String getElement() {
        return "DISINTEGRATE_ELEMENT";
    }

    @Override
    public int icon() {
        return 18;
    }

    @Override
    public int iconTextColor() {
        return 0xAA00FF;
    }

    @Override
    public String desc() {
        return Messages.get(this, "desc",
                (int) intensity,
                layers);
    }

    @Override
    public int iconTextLeftColor() {
        return 0xAA00FF;
    }

    @Override
    public void onBeforeDamage(DamageParcel parcel) {
        // 受到伤害时额外造成等于强度的伤害，并消耗一层
        if (parcel.source instanceof DamageInterceptorBuff) return;

        parcel.victim.damage((int) intensity, this);

        // With intensity 3, the extra hit deals 3, then intensity falls to 2 and layers follows
        // it; at 0 the buff detaches.
        intensity -= 1;
        layers = (int) intensity;

        if (intensity < 1) detach();
    }
}
