/*
 * Keeps a character on a fixed line of cells. The buff stores its own copy of the cells, and when
 * the game asks a mob to move, onOverrideMobMove replaces the normal step with the best free
 * adjacent line cell, or blocks the move. The buff lives only while the hero has a
 * CrochetStriderBuff with an active wire on the current level; act checks this every turn. The
 * FieldHook methods delegate to FieldHooks, and the cells are saved with the buff.
 */
package com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs;

import hooks.FieldHooks;
import hooks.GameHookDefaults;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.levels.traps.Trap;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.FieldHook;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.watabou.noosa.Image;
import com.watabou.utils.Bundle;

/**
 * Restricts the target's movement to the cells of a thread line.
 */
public class ThreadRailBuff extends Buff implements FieldHook {

    {
        type = buffType.NEGATIVE;
        announced = true;
    }

    private int[] lineCells = new int[0];

    public void setLineCells(int[] cells) {
        // Cloning means later changes to the caller's array do not move the rail; null gives an
        // empty rail.
        lineCells = cells == null ? new int[0] : cells.clone();
    }

    @Override
    public boolean act() {
        if (Dungeon.hero == null) {
            detach();
            return true;
        }

        // The restriction ends as soon as the hero has no mount or no active wire on this level.
        CrochetStriderBuff mount = Dungeon.hero.buff(CrochetStriderBuff.class);
        if (mount == null || !mount.hasActiveWireOnCurrentLevel()) {
            detach();
            return true;
        }

        spend(TICK);
        return true;
    }

    @Override
    public int icon() {
        return 23;
    }

    @Override
    public void tintIcon(Image icon) {
        icon.hardlight(0.72f, 0.88f, 1f);
    }

    @Override
    public String desc() {
        return Messages.get(this, "desc");
    }

    @Override
    public String toString() {
        return Messages.get(this, "name");
    }

    /**
     * Returns an adjacent rail cell that strictly improves on the current distance to target:
     * closer when chasing, farther otherwise. It returns -1 if there is no such cell, no buff, or
     * no level. For example, at distance 4 with free rail neighbours at distances 3 and 5, chasing
     * picks the 3, fleeing picks the 5, and on a tie the first cell in the rail order wins.
     */
    public static int chooseRestrictedStep(Char ch, int target, boolean chase) {
        if (ch == null || Dungeon.level == null) {
            return -1;
        }

        ThreadRailBuff rail = ch.buff(ThreadRailBuff.class);
        if (rail == null) {
            return -1;
        }

        int bestCell = -1;
        int bestScore = Dungeon.level.distance(ch.pos, target);
        for (int cell : rail.lineCells) {
            if (cell == ch.pos || !Dungeon.level.adjacent(ch.pos, cell)) {
                continue;
            }
            Level level = Dungeon.level;
            // A cell counts if it is passable, or if the character is flying and the level marks
            // the cell in avoid.
            if (!level.passable[cell] && !(ch.flying && level.avoid[cell])) {
                continue;
            }
            if (Char.hasProp(ch, Char.Property.LARGE) && !Dungeon.level.openSpace[cell]) {
                continue;
            }
            // Occupied cells are never chosen, so the step cannot land on another character.
            if (Actor.findChar(cell) != null) {
                continue;
            }

            int score = Dungeon.level.distance(cell, target);
            if (chase ? score < bestScore : score > bestScore) {
                bestScore = score;
                bestCell = cell;
            }
        }

        return bestCell;
    }

    @Override
    public GameHooks.MoveOverride onOverrideMobMove(Mob mob, int target, boolean chase) {
        // The hook is answered only for the character this buff is attached to; any other mob gets
        // PASS.
        if (mob != this.target) {
            return GameHooks.MoveOverride.PASS;
        }

        int nextCell = chooseRestrictedStep(mob, target, chase);
        if (nextCell != -1) {
            mob.move(nextCell);
            return GameHooks.MoveOverride.MOVED;
        }

        // With no improving rail cell the mob stays put instead of falling back to normal pathing
        // off the line.
        return GameHooks.MoveOverride.BLOCKED;
    }

    @Override
    public final int hookPriority() {
        return GameHookDefaults.getDefaultValue(this);
    }

    @Override
    public final boolean stopsEnemyBeamAt(Hero hero, int cell) {
        return FieldHooks.canHeroFieldAct(this, hero, cell);
    }

    @Override
    public final float onHeroPhaseStepCell(Hero hero, int cell, float chance) {
        return FieldHooks.modifyFieldChance(this, hero, cell, chance);
    }

    @Override
    public final boolean onTrapTrigger(Hero hero, Trap trap, int cell) {
        return FieldHooks.allowTrapTrigger(this, hero, trap, cell);
    }

    @Override
    public final boolean preserveTallGrass(Char targetChar, int cell) {
        return FieldHooks.isFieldAffected(this, targetChar, cell);
    }

    @Override
    public final float modifyGrassLootChance(Char targetChar, GameHooks.GrassLoot kind, float current) {
        return FieldHooks.modifyGrassLoot(this, targetChar, kind, current);
    }

    @Override
    public final boolean canHeroPhaseThroughCell(Hero hero, int cell) {
        return FieldHooks.isFieldBlocked(this, hero, cell);
    }

    @Override
    public final void onDisplacementInField(Char targetChar, Object cause) {
        FieldHooks.onFieldEnter(this, targetChar, cause);
    }

    @Override
    public void storeInBundle(Bundle bundle) {
        super.storeInBundle(bundle);
        bundle.put("thread_rail_cells", lineCells);
    }

    @Override
    public void restoreFromBundle(Bundle bundle) {
        super.restoreFromBundle(bundle);
        int[] savedCells = bundle.getIntArray("thread_rail_cells");
        // A save without the key restores an empty rail, not null, so the loop in
        // chooseRestrictedStep stays valid.
        lineCells = savedCells != null ? savedCells : new int[0];
    }
}
