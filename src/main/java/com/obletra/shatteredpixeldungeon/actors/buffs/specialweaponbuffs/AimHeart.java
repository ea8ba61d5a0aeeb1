/*
 * Builds up a stack counter and, once it reaches 5, lets the hero pick a target cell and make one
 * rapier strike. doAction checks the stacks and then checks the chosen cell against the reach of
 * an equipped rapier. doAimHeartAttack then runs the strike through either an effect animation or
 * the plain sprite attack. In both paths the strike callback runs before the callback that spends
 * the attack time and resets stacks to 0.
 */
package com.obletra.shatteredpixeldungeon.actors.buffs.specialweaponbuffs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.skillfx.AimHeartFx;
import com.obletra.shatteredpixeldungeon.items.weapon.Weapon;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.MeleeWeapon;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.weapontype.RapierType;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.CellSelector;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.obletra.shatteredpixeldungeon.ui.BuffIndicator;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.utils.Bundle;
import com.watabou.utils.Callback;

public class AimHeart extends SpecialWeaponBuffs {
    /**
     * This class only reads and resets the count; any value of 5 or more shows as "MAX" and allows
     * the action.
     */
    public int stacks = 0;

    @Override
    public String actionName() {
        return Messages.get(this, "action_name");
    }

    @Override
    public int icon() {
        return BuffIndicator.NONE;
    }

    @Override
    public String getOverlayText() {
        return stacks >= 5 ? "MAX" : String.valueOf(stacks);
    }

    @Override
    public boolean act() {
        return super.act();
    }

    @Override
    public void doAction() {
        // Below 5 stacks only a warning is logged; no cell selection starts and no time passes.
        if (stacks < 5) {
            GLog.w(Messages.get(AimHeart.class, "not_ready"));
            return;
        }

        GameScene.selectCell(new CellSelector.Listener() {
            @Override
            public void onSelect(Integer cell) {
                // A cancelled selection (null) or the hero's own cell ends the action silently.
                if (cell == null || cell == Dungeon.hero.pos) return;

                Char enemy = Actor.findChar(cell);
                if (enemy == null) {
                    GLog.w(Messages.get(AimHeart.class, "need_enemy"));
                    return;
                }

                Weapon rapier = getEquippedRapier();
                // Without a rapier the reach is 1, so only targets at distance 1 pass.
                int reach = (rapier != null) ? rapier.reachFactor(Dungeon.hero) : 1;

                int distance = Dungeon.level.distance(Dungeon.hero.pos, cell);
                // Example: with reach 2, a target at distance 3 is rejected with the shared
                // out_of_range message.
                if (distance > reach) {
                    GLog.w(Messages.get(SpecialWeaponBuffs.class, "out_of_range"));
                    return;
                }

                doAimHeartAttack(enemy);
            }

            @Override
            public String prompt() {
                return Messages.get(AimHeart.class, "prompt");
            }
        });
    }

    private void doAimHeartAttack(Char enemy) {
        // The rapier is looked up again; if none is found the hero is not made busy and the stacks
        // are kept.
        Weapon rapier = getEquippedRapier();
        if (rapier == null) return;

        Hero hero = Dungeon.hero;
        // The hero stays busy until useCallback calls spendAndNext.
        hero.busy();

        if (hero.sprite != null) {
            hero.sprite.showStatus(CharSprite.POSITIVE, Messages.get(this, "status"));
        }

        // 第一段：使用细剑攻击
        Callback effectCallback = () -> hero.attack(enemy, 1.6f, 0f, Char.INFINITE_ACCURACY);

        // 第二段：结算攻击耗时并清空层数
        Callback useCallback = () -> {
            hero.spendAndNext(hero.attackDelay());
            stacks = 0;
            updateWeaponBuffUI();
        };

        // The effect animation is used only when both sprites exist and the enemy is visible;
        // otherwise the sprite attack animation runs both callbacks back to back.
        if (hero.sprite != null && enemy.sprite != null && enemy.sprite.visible) {
            new AimHeartFx(hero, enemy, effectCallback, useCallback).play();
        } else {
            hero.sprite.attack(enemy.pos, () -> {
                effectCallback.call();
                useCallback.call();
            });
        }
    }

    // === 核心逻辑 ===
    private Weapon getEquippedRapier() {
        Hero hero = Dungeon.hero;
        if (hero == null) return null;

        if (hero.belongings.weapon instanceof Weapon) {
            Weapon w = (Weapon) hero.belongings.weapon;
            if (w instanceof MeleeWeapon && ((MeleeWeapon) w).hasWeaponType(RapierType.class)) {
                return w;
            }
        }

        if (Dungeon.hero.belongings.secondWep instanceof Weapon) {
            Weapon w = (Weapon) Dungeon.hero.belongings.secondWep;
            if (w instanceof MeleeWeapon && ((MeleeWeapon) w).hasWeaponType(RapierType.class)) {
                return w;
            }
        }

        return null;
    }

    @Override
    public void restoreFromBundle(Bundle bundle) {
        super.restoreFromBundle(bundle);
        // This key must match the one written in storeInBundle.
        stacks = bundle.getInt("stacks");
    }

    @Override
    public void storeInBundle(Bundle bundle) {
        super.storeInBundle(bundle);
        bundle.put("stacks", stacks);
    }
}
