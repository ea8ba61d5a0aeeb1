/*
 * Ice-element negative buff whose stack count drives a speed factor, a description and its icon.
 * Unlike the other element buffs here, it overrides no damage hook, so it only reads the layers,
 * intensity and cooldown kept by DamageInterceptorBuff. speedFactor feeds desc and any other
 * caller, and fx turns the chilled sprite state on or off for the target.
 */
package com.obletra.shatteredpixeldungeon.elemental.buffs;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.mechanics.damagedis.DamageInterceptorBuff;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.ElementContentSpriteSheet;
import com.obletra.shatteredpixeldungeon.ui.BuffIcon;
import com.watabou.noosa.Image;

import Easing2.Interpolation;

/***
 * 冰冻元素
 */
public class Chill extends DamageInterceptorBuff
{
    {
        type = buffType.NEGATIVE;
        announced = true;
    }

    public Chill() {
        super();
    }

    @Override
    public boolean attachTo(Char target) {
        return super.attachTo(target);
    }

    public float speedFactor() {
        // Layers below one count as one, and the result never drops under 0.5: 0 or 1 layer gives
        // 0.9, 3 layers give 0.7, and 5 or more give 0.5.
        return Math.max(0.5f, 1f - 0.1f * Math.max(layers,1));
    }

    @Override
    public void tintIcon(Image icon) {
        icon.texture( "fpd/png/element_content.png" );
        Interpolation.tintFilm(1,ElementContentSpriteSheet.getFilm(), icon);

        // Only small buff-bar icons are shrunk; large icons keep their size.
        if (icon instanceof BuffIcon && !((BuffIcon) icon).isLarge()){
            icon.scale.set(0.4375f);
        }
    }

    @Override
    public String getElement() {
        return "ICE_ELEMENT";
    }

    @Override
    public String desc() {
        // Slowdown is shown as a percentage, so a speed factor of 0.7 reads as 30.
        return Messages.get(this, "desc", dispTurns(),
                Messages.decimalFormat("#.##", (1 - speedFactor()) * 100),
                layers,
                (int) intensity);
    }

    public String dispTurns(){
        // Each layer past the first adds one turn to the shown duration, so a cooldown of 4 with 3
        // layers shows 6.
        return dispTurns(visualcooldown() + Math.max(0,layers - 1));
    }

    @Override
    public float iconFadePercent() {
        // The icon fades as the cooldown falls: 4 turns left gives 0.6, and cooldowns of 10 or
        // more give 0.
        return Math.max(0, (10-visualcooldown())/10f);
    }

    @Override
    public int icon() {
        return 15;
    }

    @Override
    public int iconTextColor() {
        return 0x00FFFF;
    }

    @Override
    public String iconTextDisplay() {
        return Integer.toString((int) visualcooldown());
    }

    @Override
    public String iconTextDisplayLeft() {
        return Integer.toString((int) intensity);
    }

    @Override
    public int iconTextLeftColor() {
        return 0x00FFFF;
    }

    @Override
    public void fx(boolean on) {
        if (on) target.sprite.add( CharSprite.State.CHILLED );
        else    target.sprite.remove( CharSprite.State.CHILLED );
    }
}
