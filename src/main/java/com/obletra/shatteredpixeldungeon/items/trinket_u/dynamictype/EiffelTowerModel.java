/*
 * Places a timed tower effect on a visible cell the hero picks, behind a long cooldown. After the
 * equip and cooldown checks, a cell prompt's listener replaces any EiffelTowerBuff on the hero
 * with a new one. The new buff holds the centre cell, duration, size, depth and branch, and the
 * same cell, duration and size are registered with GameHooks. The cooldown is then set to 100;
 * onTrinketTurn counts it down, status shows it and the bundle methods save it.
 */
package com.obletra.shatteredpixeldungeon.items.trinket_u.dynamictype;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.EiffelTowerBuff;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.trinket_u.DynamicTrinket;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.CellSelector;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.TrinketUDSpriteSheet;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.Image;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Bundle;

import Easing2.Interpolation;

public class EiffelTowerModel extends DynamicTrinket {

    {
        image = 4;
    }

    public int cooldown = 0;

    @Override
    public Image activeAbilityIcon() {
        Image icon = new Image("fpd/png/trinket_u_d.png");
        Interpolation.apply(4, TrinketUDSpriteSheet.film, icon);
        return icon;
    }

    @Override
    public String activeAbilityName() {
        return Messages.get(this, "ability_name");
    }

    @Override
    public void executeActiveAbility(Hero hero) {
        if (!isEquipped(hero)) {
            GLog.i(Messages.get(this, "need_to_equip"));
            return;
        }

        if (cooldown > 0) {
            GLog.w(Messages.get(this, "cooldown", cooldown));
            return;
        }

        GameScene.selectCell(new CellSelector.Listener() {
            @Override
            public void onSelect(Integer cell) {
                // If the prompt is cancelled or the cell is off the level or out of sight, nothing
                // is placed and no cooldown or turn is spent.
                if (cell == null || cell < 0 || cell >= Dungeon.level.length() || !Dungeon.level.heroFOV[cell]) return;

                // Grows by 5 per buffed level: level 0 gives 10, level 2 gives 20.
                int duration = 10 + buffedLvl() * 5;
                EiffelTowerBuff previous = hero.buff(EiffelTowerBuff.class);
                // Detaching first leaves the hero with at most one tower buff, so a new placement
                // replaces the old one instead of stacking.
                if (previous != null) previous.detach();

                EiffelTowerBuff buff = Buff.affect(hero, EiffelTowerBuff.class);
                buff.centerCell = cell;
                buff.duration = duration;
                buff.size = 5;
                // Depth and branch are stored with the cell because a cell index alone does not
                // say which level it belongs to.
                buff.depth = Dungeon.depth;
                buff.branch = Dungeon.branch;

                GameHooks.addEiffelTower(cell, duration, buff.size);
                Sample.INSTANCE.play("sounds/plant.mp3");

                // The cooldown starts only after a valid placement.
                cooldown = 100;
                hero.spendAndNext(1f);
            }

            @Override
            public String prompt() {
                return Messages.get(EiffelTowerModel.class, "prompt");
            }
        });
    }

    @Override
    public void onTrinketTurn(Hero hero) {
        if (cooldown > 0) {
            cooldown--;
            Item.updateQuickslot();
        }
    }

    @Override
    public void restoreFromBundle(Bundle bundle) {
        super.restoreFromBundle(bundle);
        cooldown = bundle.getInt("cooldown");
    }

    @Override
    public String status() {
        return cooldown > 0 ? Integer.toString(cooldown) : null;
    }

    @Override
    public void storeInBundle(Bundle bundle) {
        super.storeInBundle(bundle);
        bundle.put("cooldown", cooldown);
    }
}
