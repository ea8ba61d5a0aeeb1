/*
 * Marks the hero as deployed with a melee weapon of the deployable type. The hero's position is
 * recorded on first attach. Each turn the buff detaches if the target is not the hero, if neither
 * main nor second weapon is deployable, or, with a warning, if the hero has left the recorded
 * cell. The icon copies the remembered weapon's sprite, scaled and tinted. Only deployPos is
 * written to the bundle, so weapon is re-found on the next act after loading.
 */
package com.obletra.shatteredpixeldungeon.actors.buffs.specialweaponbuffs;

import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.KindOfWeapon;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.MeleeWeapon;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.weapontype.DeployableType;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.ItemSprite;
import com.obletra.shatteredpixeldungeon.ui.BuffIcon;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.Image;
import com.watabou.utils.Bundle;
import com.watabou.utils.PointF;

public class DeployedBuff extends Buff {

    /**
     * Set the first time a deployable weapon is found and not replaced afterward, even if the
     * other hand's weapon is the one later checked.
     */
    public Item weapon;
    public int deployPos = -1; // 部署时所在位置（-1=未设置）

    {
        type = buffType.POSITIVE;
        announced = false;
    }

    @Override
    public boolean act() {
        if (target instanceof Hero) {
            Hero hero = (Hero) target;

            // The main hand is checked first and the second weapon only when the main hand is not
            // deployable.
            KindOfWeapon curWeap = hero.belongings.weapon;

            // 主手或副手需持有可部署武器，否则脱离
            if (curWeap instanceof MeleeWeapon && ((MeleeWeapon) curWeap).hasWeaponType(DeployableType.class)) {
                if (weapon == null) {
                    weapon = (Item) curWeap;
                }
            } else {
                curWeap = hero.belongings.secondWep;
                if (curWeap instanceof MeleeWeapon && ((MeleeWeapon) curWeap).hasWeaponType(DeployableType.class)) {
                    if (weapon == null) {
                        weapon = (Item) curWeap;
                    }
                } else {
                    detach();
                    return true;
                }
            }

            // 位置变化 → 脱离
            // 如果角色不在这个位置，说明已经移动了，应该脱离
            if (deployPos != -1 && hero.pos != deployPos) {
                detach();
                GLog.w(Messages.get(this, "moved_cancel"));
                return true;
            }

            // One tick is spent so the weapon and position checks run again every turn.
            spend(Actor.TICK);
        } else {
            detach();
        }
        return true;
    }

    @Override
    public boolean attachTo(Char target) {
        // 在 attachTo 时记录部署位置
        if (target != null && deployPos == -1) {
            // Only filled when unset, so a value restored from the bundle is not overwritten.
            deployPos = target.pos;
        }
        return super.attachTo(target);
    }

    @Override
    public int icon() {
        return 54;
    }

    @Override
    public void tintIcon(Image icon) {
        // Without a remembered weapon the icon is left unchanged.
        if (weapon != null) {
            ItemSprite sprite = new ItemSprite();
            sprite.view(weapon);
            icon.copy(sprite);
            // Non-BuffIcon and large icons keep full scale; small buff icons are shrunk.
            if (!(icon instanceof BuffIcon) || (((BuffIcon) icon).isLarge()) == true){
                icon.scale = new PointF(1, 1);
            } else {
                icon.scale = new PointF(0.4375f, 0.4375f);
            }
            icon.tint(0x49D13B, 0.85f);
        }
    }

    @Override
    public String name() {
        return Messages.get(this, "name");
    }

    @Override
    public String desc() {
        return Messages.get(this, "desc");
    }

    /**
     * The same key is used for saving and restoring deployPos.
     */
    static final String DEPLOY_POS = "deploy_pos";

    @Override
    public void restoreFromBundle(Bundle bundle) {
        super.restoreFromBundle(bundle);
        deployPos = bundle.getInt(DEPLOY_POS);
    }

    @Override
    public void storeInBundle(Bundle bundle) {
        super.storeInBundle(bundle);
        bundle.put(DEPLOY_POS, deployPos);
    }
}
