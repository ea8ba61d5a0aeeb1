/*
 * Connects the special weapon action button to an equipped ChargeWeapon: the label, icon, overlay
 * text and the action itself all come from that weapon. The weapon is looked up again on each
 * call, primary slot first and then secondWep, so swapping weapons changes what is shown.
 * Detaching also removes every ChargedBuff on the hero.
 */
package com.obletra.shatteredpixeldungeon.actors.buffs.specialweaponbuffs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.weapon.charge.ChargeWeapon;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.ItemSprite;
import com.obletra.shatteredpixeldungeon.ui.BuffIndicator;
import com.watabou.noosa.Image;

public class ChargeBuff extends SpecialWeaponBuffs{
    public static void addTo(Hero hero) {
        if (hero.buff(ChargeBuff.class) == null) {
            Buff.affect(hero, ChargeBuff.class);
        }
    }

    public static void removeFrom(Hero hero) {
        ChargeBuff buff = hero.buff(ChargeBuff.class);
        if (buff != null) {
            buff.detach();
        }
    }

    // ===== 获取装备的 ChargeWeapon =====
    private ChargeWeapon getEquippedChargeWeapon() {
        Hero hero = Dungeon.hero;
        if (hero == null) return null;

        // The primary slot wins when both slots hold a ChargeWeapon.
        if (hero.belongings.weapon instanceof ChargeWeapon) {
            return (ChargeWeapon) hero.belongings.weapon;
        }
        if (hero.belongings.secondWep instanceof ChargeWeapon) {
            return (ChargeWeapon) hero.belongings.secondWep;
        }
        return null;
    }

    // ===== UI 名称 =====
    @Override
    public String actionName() {
        ChargeWeapon weapon = getEquippedChargeWeapon();
        return weapon != null
                ? weapon.actionName(Dungeon.hero)
                : Messages.get(this, "charge"); // fallback
    }

    // ===== 执行动作 =====
    @Override
    public void doAction() {
        ChargeWeapon weapon = getEquippedChargeWeapon();
        if (weapon != null && Dungeon.hero != null) {
            weapon.onSpecialAction(Dungeon.hero);
            // The buff UI is refreshed right after the weapon acts, so the overlay text shows any
            // change the action made.
            SpecialWeaponBuffs.updateWeaponBuffUI();
        }
    }

    // ===== 显示武器图标 =====
    @Override
    public int icon() {
        // There is no indicator icon; getIcon supplies the weapon sprite instead.
        return BuffIndicator.NONE;
    }

    @Override
    public Image getIcon() {
        ChargeWeapon weapon = getEquippedChargeWeapon();
        if (weapon != null) {
            return new ItemSprite(weapon);
        }
        return super.getIcon();
    }

    // ===== 显示覆盖层文本 =====
    @Override
    public String getOverlayText() {
        ChargeWeapon weapon = getEquippedChargeWeapon();
        // Returns an empty string when no ChargeWeapon is equipped.
        return weapon != null ? weapon.getOverlayText(Dungeon.hero) : "";
    }

    // ===== Buff 被卸下时清理所有 ChargedBuff =====
    @Override
    public void detach() {
        super.detach();
        if (target instanceof Hero) {
            // Removing every ChargedBuff here means none of them stays on the hero after this buff
            // is gone.
            for (ChargedBuff buff : ((Hero) target).buffs(ChargedBuff.class)) {
                buff.detach();
            }
        }
    }
}
