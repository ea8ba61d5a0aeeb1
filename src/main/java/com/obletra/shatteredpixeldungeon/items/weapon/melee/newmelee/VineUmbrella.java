/*
 * Tier-3 umbrella that banks charge from hits while closed and, when opened, spends it to summon
 * corrupted Vine allies around the hero. Closed, it always deals blunt damage and gains charge in
 * proc. onUmbrellaAction opens it, turning each 30 charge into one vine on the free neighbour
 * cells nearest visible mobs, or closes it again. While open, damageRoll rerolls the damage type
 * on each hit and getDamageType reports that last roll.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.melee.newmelee;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Corruption;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.Vine;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.HeroSprite;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.NewColdWeapons;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.utils.PathFinder;
import com.watabou.utils.Random;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class VineUmbrella extends UmbrellaWeapon {

    // 当前攻击类型
    private String currentVineDamageType;

    public VineUmbrella() {
        super();
        image = NewColdWeapons.VINE_UMBRELLA_CLOSED;
        tier = 3;
        currentVineDamageType = "BLUNT_TYPE";
    }

    @Override
    public int damageRoll(Char owner) {
        // The damage type is set here as a side effect, so getDamageType reflects the most recent
        // roll; the 10-20 damage range is the same in both states.
        if (isOpen) {
            // 33%概率生成穿刺伤害 (BLUNT_TYPE为基础属性)
            currentVineDamageType = Random.Float() < 0.33f ? "PIERCE_TYPE" :  "BLUNT_TYPE";
        } else {
            currentVineDamageType = "BLUNT_TYPE";
        }
        return Random.NormalIntRange(10, 20);
    }

    @Override
    public String getDamageType() {
        return isOpen ? currentVineDamageType : "BLUNT_TYPE";
    }

    @Override
    public int getOpenImage() {
        return NewColdWeapons.VINE_UMBRELLA_OPEN;
    }

    @Override
    public int getClosedImage() {
        return NewColdWeapons.VINE_UMBRELLA_CLOSED;
    }

    @Override
    public void onUmbrellaAction(Hero hero) {
        if (!isOpen) {

            // Integer division: 75 charge buys 2 vines and leaves 15 after charge %= 30 below;
            // under 30 charge nothing changes and no turn is spent.
            int vineCount = charge / 30;
            if (vineCount <= 0) {
                GLog.i(Messages.get(this, "low_charge"));
                return;
            }

            ArrayList<Integer> nearbyCells = new ArrayList<>();
            for (int offset : PathFinder.NEIGHBOURS8) {
                int cell = hero.pos + offset;
                // Only passable, empty, non-pit cells qualify, so a vine never lands on another
                // character or in a chasm.
                if (Dungeon.level.passable[cell] && Actor.findChar(cell) == null && !Dungeon.level.pit[cell]) {
                    nearbyCells.add(cell);
                }
            }

            if (nearbyCells.isEmpty()) {
                GLog.w(Messages.get(this, "no_space"));
                return;
            }

            isOpen = true;
            Item.updateQuickslot();
            if(hero.belongings.weapon == this) ((HeroSprite)hero.sprite).updateArmor();
            // All charge that was converted to vines is consumed even when fewer cells are free:
            // 90 charge with 2 free cells summons 2 vines and ends at 0.
            charge %= 30;
            hero.spendAndNext(hero.attackDelay());
            hero.sprite.operate(hero.pos);

            ArrayList<Char> visibleMobs = new ArrayList<>();
            for (Char mob : Dungeon.level.mobs) {
                if (Dungeon.level.heroFOV[mob.pos]) {
                    visibleMobs.add(mob);
                }
            }

            // Free cells are sorted by distance to the nearest visible mob so vines spawn toward
            // threats; with no visible mobs all cells compare equal, and the stable sort keeps
            // neighbour order.
            Collections.sort(nearbyCells, new Comparator<Integer>() {
                @Override
                public int compare(Integer a, Integer b) {
                    int minDistA = Integer.MAX_VALUE;
                    int minDistB = Integer.MAX_VALUE;
                    for (Char mob : visibleMobs) {
                        int distA = Dungeon.level.distance(a, mob.pos);
                        if (distA < minDistA) minDistA = distA;
                        int distB = Dungeon.level.distance(b, mob.pos);
                        if (distB < minDistB) minDistB = distB;
                    }
                    return minDistA == minDistB ? 0 : (minDistA < minDistB ? -1 : 1);
                }
            });

            int summoned = 0;
            for (int i = 0; i < Math.min(vineCount, nearbyCells.size()); i++) {
                int pos = nearbyCells.get(i);

                Vine v = new Vine();
                v.pos = pos;
                GameScene.add(v);
                Dungeon.level.occupyCell(v);
                Buff.affect(v, Corruption.class);
                v.reveal();
                summoned++;
            }

            if (summoned > 0) {
                GLog.p(Messages.get(this, "summoned", summoned));
            }
        } else {

            // Closing costs the same attack delay as opening and leaves charge unchanged.
            isOpen = false;
            Item.updateQuickslot();
            if(hero.belongings.weapon == this)((HeroSprite)hero.sprite).updateArmor();
            hero.spendAndNext(hero.attackDelay());
            hero.sprite.operate(hero.pos);
        }
    }

    @Override
    public int proc(Char attacker, Char defender, int damage) {
        int dealt = super.proc(attacker, defender, damage);
        // Charge grows only while closed, by 1-10 on each hit whose dealt damage is at least the
        // defender's HP.
        if (!isOpen && defender != null && dealt >= defender.HP) {
            int gain = Random.NormalIntRange(1, 10);
            charge += gain;
            GLog.i(Messages.get(this, "charge_gain", gain));
        }
        return dealt;
    }
}
