/*
 * Base for positive, unannounced buffs tied to a ChargeWeapon; subclasses supply
 * executeChargedAction. The weapon is found lazily from the hero's slots and then cached. On each
 * act the buff detaches once that weapon is missing or no longer equipped, and otherwise calls
 * diactivate. Name and description fall back to shared keys filled with the weapon's name when a
 * subclass has no usable text.
 */
package com.obletra.shatteredpixeldungeon.actors.buffs.specialweaponbuffs;

import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.weapon.charge.ChargeWeapon;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.ItemSprite;
import com.obletra.shatteredpixeldungeon.ui.BuffIcon;
import com.watabou.noosa.Image;
import com.watabou.utils.PointF;

public abstract class ChargedBuff extends Buff {
    public ChargeWeapon weapon;
    {
        type = Buff.buffType.POSITIVE;
        announced = false;
    }

    public ChargeWeapon getWeapon() {
        // Once a weapon is cached, later calls return it even if the slots change; act catches
        // that case through isEquipped.
        if (weapon == null && target instanceof Hero) {
            Hero hero = (Hero) target;
            if (hero.belongings.weapon instanceof ChargeWeapon) {
                weapon = (ChargeWeapon) hero.belongings.weapon;
            } else if (hero.belongings.secondWep instanceof ChargeWeapon) {
                weapon = (ChargeWeapon) hero.belongings.secondWep;
            }
        }
        return weapon;
    }

    @Override
    public boolean act() {
        ChargeWeapon weapon = getWeapon();
        // The equipment check applies only to hero targets; any other target goes straight to
        // diactivate.
        if (target instanceof Hero) {
            if (weapon == null || !weapon.isEquipped((Hero) target)) {
                detach();
                return true;
            }
        }
        diactivate();
        return true;
    }

    @Override
    public int icon() {
        return 45;
    }

    @Override
    public void tintIcon(Image icon) {
        ChargeWeapon weapon = getWeapon();
            if (weapon != null) {
                ItemSprite sprite = new ItemSprite();
                sprite.view(weapon);
                icon.copy(sprite);

                // Small BuffIcon views get the sprite scaled to 7/16, while large ones keep full
                // size.
                if (icon instanceof BuffIcon && !((BuffIcon) icon).isLarge()) {
                    icon.scale = new PointF(7/16f, 7/16f);
                } else {
                    icon.scale = new PointF(1,1);
                }

                icon.tint(0x7F7F7F, 0.85f);//图标糊一点
            }
    }
    @Override
    public String name() {
        ChargeWeapon weapon = getWeapon();
    String result = Messages.get(this,"name");
    // Text that is empty or starts with "???" or "Ms:" counts as having no usable subclass entry,
    // which switches to the ChargedBuff keys.
    if(result.isEmpty() || result.startsWith("???") || result.startsWith("Ms:")){
        result = (weapon!=null)?
                Messages.get(ChargedBuff.class,"name_with_wep",weapon.name())
                :
                Messages.get(ChargedBuff.class,"name");
    }
        return result;
    }

    @Override
    public String desc() {
        ChargeWeapon weapon = getWeapon();
        String result = Messages.get(this,"desc");
        // Uses the same fallback as name(), with the desc keys.
        if(result.isEmpty() || result.startsWith("???") || result.startsWith("Ms:")){
            result = (weapon!=null)?
                    Messages.get(ChargedBuff.class,"desc_with_wep",weapon.name())
                    :
                    Messages.get(ChargedBuff.class,"desc");
        }
        return result;
    }

    // 执行充能效果
    public abstract void executeChargedAction(Hero hero, Integer cell);
}
