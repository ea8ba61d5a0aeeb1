/*
 * Exposes a bowstring weapon's fire and load actions through the special weapon buff, and shows
 * the loaded bolt as its icon. Every method reads only the hero's primary weapon slot, choosing
 * fire when ammo is above 0 and load otherwise. addTo and removeFrom keep at most one instance on
 * the hero.
 */
package com.obletra.shatteredpixeldungeon.actors.buffs.specialweaponbuffs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.KindOfWeapon;
import com.obletra.shatteredpixeldungeon.items.weapon.bowstring.BowstringWeapon;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.ItemSprite;
import com.watabou.noosa.Image;

public class BowstringBuff extends SpecialWeaponBuffs{
    {
        iconNum = 5;
    }

    @Override
    public String actionName() {
        // The label uses the same ammo test as doAction, so the text matches what a press will do.
        if (Dungeon.hero!=null && Dungeon.hero.belongings.weapon instanceof BowstringWeapon) {
            if (((BowstringWeapon) Dungeon.hero.belongings.weapon).ammo > 0) {
                return Messages.get(BowstringBuff.class, "fire");
            } else {
                return Messages.get(BowstringBuff.class, "load");
            }
        } else {
            return Messages.get(BowstringBuff.class, "name");
        }
    }

    @Override
    public void doAction() {
        if (Dungeon.hero!=null && Dungeon.hero.belongings.weapon instanceof BowstringWeapon) {
            KindOfWeapon weapon = Dungeon.hero.belongings.weapon;
            if (((BowstringWeapon) weapon).ammo > 0) {
                ((BowstringWeapon) weapon).doFire(Dungeon.hero);
            } else {
                ((BowstringWeapon) weapon).doLoad(Dungeon.hero);
            }
        }
    }

    public static void addTo(Hero hero) {
        // The check comes first so that repeated calls never add a second instance.
        if (hero.buff(BowstringBuff.class) == null) {
            Buff.affect(hero, BowstringBuff.class);
        }
    }

    public static void removeFrom(Hero hero) {
        BowstringBuff buff = hero.buff(BowstringBuff.class);
        if (buff != null) {
            buff.detach();
        }
    }

    // 动态显示当前子弹图标
    @Override
    public Image getIcon() {
        if (Dungeon.hero!=null && Dungeon.hero.belongings.weapon instanceof BowstringWeapon) {
            BowstringWeapon bowstring = (BowstringWeapon) Dungeon.hero.belongings.weapon;
            Item loadedBolt = bowstring.getLoadedBolt();
            // With no loaded bolt the superclass icon is used.
            if (loadedBolt != null) {
                ItemSprite sprite = new ItemSprite();
                sprite.view(loadedBolt);
                return sprite;
            }
        }
        return super.getIcon();
    }

    @Override
    public String getLeftOverlayText() {
        if (Dungeon.hero!=null && Dungeon.hero.belongings.weapon instanceof BowstringWeapon) {
            BowstringWeapon bowstring = (BowstringWeapon) Dungeon.hero.belongings.weapon;
            Item loadedBolt = bowstring.getLoadedBolt();
            if (loadedBolt != null) {
                // Counts carried bolts of the loaded bolt's class; for example, 12 such bolts in
                // belongings show "12", and none show "0".
                Item bolt = Dungeon.hero.belongings.getItem(loadedBolt.getClass());
                return String.valueOf((bolt != null) ? bolt.quantity() : 0);
            }
        }
        return "0";
    }

    // 显示当前装填的弹药数
    @Override
    public String getRightOverlayText() {
        if (Dungeon.hero!=null && Dungeon.hero.belongings.weapon instanceof BowstringWeapon) {
            BowstringWeapon bowstring = (BowstringWeapon) Dungeon.hero.belongings.weapon;
            return String.valueOf(bowstring.ammo);
        }
        // Returns null rather than "0" when no bowstring is equipped, unlike the left overlay.
        return null;
    }
}
