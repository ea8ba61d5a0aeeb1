/*
 * A negative, announced reaction after-effect. It raises each incoming hit by 25% (rounded) and
 * halves the target's defense multiplier while attached, doubling it back on detach.
 */
package com.obletra.shatteredpixeldungeon.elemental.reactions;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.mechanics.damagedis.DamageInterceptorBuff;
import com.obletra.shatteredpixeldungeon.mechanics.damagedis.DamageParcel;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.NewBuffsSpriteSheet;
import com.watabou.noosa.Image;

public class Fragile extends DamageInterceptorBuff {

    {
        type = Buff.buffType.NEGATIVE;
        announced=true;
    }

    public Fragile() { }
    @Override
    public String getElement() {
        // A reaction's after-effect, not an element: physical, so its layer count starts no reaction.
        return "PHYSICAL_ELEMENT";
    }
    @Override
    public void onBeforeDamage(DamageParcel parcel) {
        // For example, 8 becomes 10 and 3 becomes 4 (3.75 rounded); 0 stays 0.
        parcel.damage = Math.round(parcel.damage*1.25f);
    }


    @Override
    public boolean attachTo(Char t) {
        if(super.attachTo(t)){
            // Defense is halved only after the base attach succeeds; on failure false is returned
            // and nothing changes.
            t.multiplyDefenseMultiplier(0.5f);
        }else{
            return false;
        }
        return true;
    }

    public String desc() {
        // Only the layer count is passed to the message.
        return Messages.get(this, "desc", layers);
    }

    public int icon() {

        return  46;
    }
    @Override
    public void tintIcon(Image icon) {
        NewBuffsSpriteSheet.applyIcon(icon,  37);
    }
    @Override
    public void detach() {
        Char t = target;
        if(t!=null){
            // Doubling reverses the 0.5 from attachTo; it runs whenever a target is set, with no
            // flag.
            t.multiplyDefenseMultiplier(2f);
        }
        super.detach();

    }
}
