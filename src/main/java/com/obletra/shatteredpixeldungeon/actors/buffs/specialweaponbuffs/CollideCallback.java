/*
 * Runs when the hero's jump sprite lands on the chosen cell. It moves the hero's logical position
 * there, updates occupancy and field of view, and bursts particles scaled by the jump length. It
 * then hands the strike to the listener's forwardStrike if the target can be attacked from the new
 * cell. Otherwise it ends the effect, shakes the screen and spends the hero's turn.
 */
package com.obletra.shatteredpixeldungeon.actors.buffs.specialweaponbuffs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.effects.CellEmitter;
import com.obletra.shatteredpixeldungeon.effects.Speck;
import com.obletra.shatteredpixeldungeon.effects.skillfx.CollideFx;
import com.obletra.shatteredpixeldungeon.levels.features.Door;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.watabou.utils.Callback;

class CollideCallback implements Callback {
    final CollideListener owner;
    final int hitIndex;
    final int jumpDist;
    final Char target;
    final CollideFx[] fxs;

    public CollideCallback(CollideListener owner, int hitIndi, int jDis, Char des, CollideFx[] fxs) {
        this.owner = owner;
        hitIndex = hitIndi;
        jumpDist = jDis;
        target = des;
        this.fxs = fxs;
    }

    @Override
    public void call() {
        // Read before the position is overwritten, because the check on the cell being left needs
        // the previous cell.
        int oldPos = Dungeon.hero.pos;
        // 离开时原位置若是打开的门则关门
        if (Dungeon.level.map[oldPos] == 6) {
            Door.leave(oldPos);
        }
        // Position is set before occupyCell and observe so that both work from the landing cell.
        Dungeon.hero.pos = hitIndex;
        Dungeon.level.occupyCell(Dungeon.hero);
        Dungeon.observe();
        // Particle count grows with distance, e.g. a jump of 2 gives 8.
        CellEmitter.get(hitIndex).burst(Speck.factory(8), jumpDist * 3 + 2);
        // Attackability is checked again after landing, since it depends on the hero's new
        // position; target is null when the chosen cell held no character.
        if (target != null && Dungeon.hero.canAttack(target)) {
            owner.forwardStrike(target, jumpDist, fxs[0]);
        } else {
            if (fxs[0] != null) {
                fxs[0].end();
            }
            PixelScene.shake(jumpDist, 0.1f * jumpDist);
            // This branch never reaches forwardStrike, so the owner's cooldown is left unchanged.
            Dungeon.hero.spendAndNext(Dungeon.hero.attackDelay());
        }
    }
}
