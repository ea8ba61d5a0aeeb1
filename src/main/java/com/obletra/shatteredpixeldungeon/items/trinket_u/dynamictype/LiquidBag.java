/*
 * Stores charge, gaining one per dew collected while equipped, up to 10. The active ability spends
 * that charge to turn a chosen visible cell of terrain 2 or 30 into terrain 15, and at +2 or
 * higher it may convert one matching neighbour as well. Cost is max(2, 5 - buffedLvl()). It is
 * checked before the cell selector opens and again when a cell is picked, and charge is deducted
 * only after a conversion. The charge is saved in the bundle.
 */
package com.obletra.shatteredpixeldungeon.items.trinket_u.dynamictype;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.trinketfx.LiquidBagFX;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.trinket_u.DynamicTrinket;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.WorldAndDropHook;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.CellSelector;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.TrinketUDSpriteSheet;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.Image;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Bundle;
import com.watabou.utils.PathFinder;
import com.watabou.utils.Random;

import java.util.ArrayList;

import Easing2.Interpolation;

public class LiquidBag extends DynamicTrinket implements WorldAndDropHook {

    /**
     * Capped at 10 by onDewCollected.
     */
    public int charge = 0; // 当前蓄能

    public LiquidBag() {
        image = 2;
    }

    @Override
    public Image activeAbilityIcon() {
        Image icon = new Image("fpd/png/trinket_u_d.png");
        Interpolation.setFrame(2, TrinketUDSpriteSheet.film, icon);
        return icon;
    }

    @Override
    public String activeAbilityName() {
        return Messages.get(this, "ability_name");
    }

    // ========== 主动：限定区域喷泉 ==========

    @Override
    public void executeActiveAbility(Hero hero) {
        if (!isEquipped(hero)) {
            GLog.i(Messages.get(this, "need_to_equip"));
            return;
        }

        // 消耗 = max(2, 5 - 锻造等级)
        int cost = Math.max(2, 5 - buffedLvl());
        // The early check avoids opening the cell selector when the ability could not be paid for
        // anyway.
        if (charge < cost) {
            GLog.w(Messages.get(this, "no_charge"));
            return;
        }

        GameScene.selectCell(new CellSelector.Listener() {
            @Override
            public void onSelect(Integer cell) {
                // A null cell means the selection was cancelled. Off-map cells and cells outside
                // the hero's field of view are ignored without a message.
                if (cell == null || cell < 0 || cell >= Dungeon.level.length() || !Dungeon.level.heroFOV[cell]) {
                    return;
                }
                // 仅地形 2 与 30 可作为目标
                int terrain = Dungeon.level.map[cell];
                if (terrain != 2 && terrain != 30) {
                    GLog.w(Messages.get(LiquidBag.class, "need_grass"));
                    return;
                }
                // 消耗 = max(2, 5 - 锻造等级)
                int springCost = Math.max(2, 5 - buffedLvl());
                if (charge < springCost) {
                    GLog.w(Messages.get(LiquidBag.class, "no_charge"));
                    return;
                }
                // Collects every converted cell for LiquidBagFX.
                ArrayList<Integer> changedCells = new ArrayList<Integer>();
                Level.set(cell, 15);
                changedCells.add(cell);
                // +2：25%概率多转化一块相邻草地
                // +3：50%概率多转化一块相邻草地
                float bonusChance = 0f;
                // Levels 0 and 1 get no bonus roll; level 2 gets a 25% chance and level 3 or more
                // gets 50%.
                if (buffedLvl() == 2) {
                    bonusChance = 0.25f;
                } else if (buffedLvl() >= 3) {
                    bonusChance = 0.50f;
                }
                if (bonusChance > 0f && Random.Float() < bonusChance) {
                    ArrayList<Integer> grassNeighbors = new ArrayList<Integer>();
                    for (int offset : PathFinder.NEIGHBOURS8) {
                        int neighbor = cell + offset;
                        // Neighbours must be inside the map, truly adjacent (a flat offset can
                        // wrap across a row edge) and visible to the hero.
                        if (!Dungeon.level.insideMap(neighbor) || !Dungeon.level.adjacent(cell, neighbor) || !Dungeon.level.heroFOV[neighbor]) {
                            continue;
                        }
                        int neighborTerrain = Dungeon.level.map[neighbor];
                        if (neighborTerrain == 2 || neighborTerrain == 30) {
                            grassNeighbors.add(neighbor);
                        }
                    }
                    // If no neighbour matches, the bonus roll passes without effect.
                    if (!grassNeighbors.isEmpty()) {
                        int bonusCell = Random.element(grassNeighbors);
                        Level.set(bonusCell, 15);
                        changedCells.add(bonusCell);
                    }
                }
                // Refreshes the hero's view after the terrain change, before the effect plays.
                Dungeon.observe();
                LiquidBagFX.show(hero, cell, changedCells);
                Sample.INSTANCE.play("sounds/water.mp3");
                // Charge is deducted and a turn spent only after a successful conversion.
                charge -= springCost;
                hero.spendAndNext(1f);
            }

            @Override
            public String prompt() {
                return Messages.get(LiquidBag.class, "prompt");
            }
        });
    }

    // ========== 被动：充能 ==========

    @Override
    public void onDewCollected(Hero hero) {
        // Charge grows only while equipped and stops at 10.
        if (isEquipped(hero) && charge < 10) {
            charge++;
            Item.updateQuickslot();
        }
    }

    @Override
    public String status() {
        // Shown as the current charge out of 10.
        return Interpolation.formatWithSuffix(charge, "/10");
    }

    @Override
    public void storeInBundle(Bundle bundle) {
        super.storeInBundle(bundle);
        bundle.put("charge", charge);
    }

    @Override
    public void restoreFromBundle(Bundle bundle) {
        super.restoreFromBundle(bundle);
        charge = bundle.getInt("charge");
    }
}
