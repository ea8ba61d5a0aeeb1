/*
 * Turns a thrown potion, seed or runestone into a small explosion when the throw lands by
 * colliding. onItemThrowLanded filters the item and the landing cell, then explode plays the blast
 * sound and effects. It damages each living character in the 3x3 area around the cell, except the
 * hero, with damage that grows with Dungeon.scalingDepth and is reduced by each target's armor
 * roll.
 */
package com.obletra.shatteredpixeldungeon.items.traits;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.CellEmitter;
import com.obletra.shatteredpixeldungeon.effects.particles.BlastParticle;
import com.obletra.shatteredpixeldungeon.effects.particles.SmokeParticle;
import com.obletra.shatteredpixeldungeon.items.Heap;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.potions.Potion;
import com.obletra.shatteredpixeldungeon.items.stones.Runestone;
import com.obletra.shatteredpixeldungeon.items.stones.StoneOfBlink;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.WorldAndDropHook;
import com.obletra.shatteredpixeldungeon.plants.Plant;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.PathFinder;
import com.watabou.utils.Random;

public class BondEnergyTrait extends Trait implements WorldAndDropHook {
    @Override
    public int icon() {
        return 6;
    }

    @Override
    public void onItemThrowLanded(Hero hero, Item item, int cell, boolean collided) {
        // The effect needs an active trait, a hero, an item, a loaded level and a throw that
        // collided.
        if (!isActive() || hero == null || item == null || Dungeon.level == null || !collided) return;

        if (!(item instanceof Potion) && !(item instanceof Plant.Seed) && !(item instanceof Runestone)) return;

        // StoneOfBlink passes the Runestone test above, so it has to be excluded separately.
        if (item instanceof StoneOfBlink) return;
        
        // The index is checked against the map before pit is read, and neither pit cells nor the
        // hero's own cell ever explode.
        if (cell < 0 || cell >= Dungeon.level.length() || Dungeon.level.pit[cell]) return;
        if (hero.pos == cell) return;

        // No explosion if a similar item already lies on the landing cell.
        Heap heap = Dungeon.level.heaps.get(cell);
        if (heap != null) {
            for (Item i : heap.items) {
                if (i.isSimilar(item)) {
                    return;
                }
            }
        }

        explode(hero, cell);
    }

    private void explode(Hero hero, int center) {
        Sample.INSTANCE.play("sounds/blast.mp3");

        if (Dungeon.level.heroFOV[center]) {
            CellEmitter.center(center).burst(BlastParticle.FACTORY, 20);
        }

        int depth = Dungeon.scalingDepth();
        for (int offset : PathFinder.NEIGHBOURS9) {
            int cell = center + offset;
            // NEIGHBOURS9 includes offset 0, so the center cell is hit too, and indices outside
            // the map array are skipped.
            if (cell < 0 || cell >= Dungeon.level.length()) continue;

            if (Dungeon.level.heroFOV[cell]) {
                CellEmitter.get(cell).burst(SmokeParticle.FACTORY, 4);
            }

            Char ch = Actor.findChar(cell);
            if (ch == null || ch == hero || !ch.isAlive()) continue;

            // The range widens with depth using integer division: at scaling depth 5 it is 4 to 13
            // (15/2 is 7). The target's armor roll is then subtracted, so a strong defense can
            // cancel the hit.
            int dmg = Random.NormalIntRange(2 + (depth / 2), 6 + (depth * 3 / 2)) - ch.drRoll();
            if (dmg > 0) {
                ch.damage(dmg, this);
            }
        }
    }
}
