/*
 * Drives a neutral, harmless worker that walks between termite mounds and chews through
 * barricades. Each turn its only AI state, Working, does one of three things: it continues a chew,
 * it starts a chew on a neighbouring barricade, or it steps toward a goal cell chosen by pickGoal.
 * The goal, chewCell and chewTurns fields are shared between the state and the outer class and are
 * saved in the bundle. Damage taken is passed on to TermiteMound.trigger.
 */
package com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.jungle;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.levels.Terrain;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.jungle.TermiteSprite;
import com.watabou.utils.Bundle;
import com.watabou.utils.PathFinder;
import com.watabou.utils.Random;

import java.util.ArrayList;

// 工蚁白蚁：默认放空。找蚁丘 / 路障啃（10 回合）
public class TermiteWorker extends Mob {
    /**
     * Target cell, or -1 for none; it is either a mound cell that is not adjacent to the worker or
     * a nearby barricade.
     */
    private int goal = -1;
    /**
     * Barricade being chewed, or -1 when not chewing; isChewing and the first branch of act rely
     * on this sentinel.
     */
    private int chewCell = -1;
    /**
     * Turns counted on the current chewCell; it is reset to 0 both when a chew starts and when it
     * stops.
     */
    private int chewTurns = 0;

    /**
     * An instance field because Working is an inner class that works on this worker's own fields.
     */
    public Mob.AiState WORKING = new Working();

    public TermiteWorker() {
        spriteClass = TermiteSprite.Worker.class;
        HT = 4; HP = 4; defenseSkill = 2; EXP = 0; maxLvl = -2;
        alignment = Alignment.NEUTRAL;
        setElementalResistance("BLUNT_TYPE", -0.5f);
        setElementalResistance("PIERCE_TYPE", -0.2f);
        setElementalResistance("CHOP_TYPE", -0.2f);
        setElementalResistance("SLASH_TYPE", -0.2f);
        setElementalResistance("FIRE_ELEMENT", -0.8f);
        setElementalResistance("ICE_ELEMENT", -0.5f);
        setElementalResistance("CORROSION_ELEMENT", -0.5f);
        setElementalResistance("LIGHT_ELEMENT", -0.3f);
        setElementalResistance("DARK_ELEMENT", +0.3f);
        state = WORKING;
    }

    /**
     * A hit from the worker always rolls 0 damage.
     */
    @Override public int damageRoll() { return 0; }
    @Override public float spawningWeight() { return 0f; }

    @Override
    public void damage(int dmg, Object src) {
        super.damage(dmg, src);
        // super.damage runs first, then the culprit is worked out from the damage source and this
        // worker's position.
        TermiteMound.trigger(TermiteMound.culprit(src, pos));
    }

    /**
     * Returns a random barricade within radius path steps of the worker, or -1 if none. For
     * example, with radius 6 and barricades 3 and 8 steps away, only the first can be returned.
     */
    private int nearbyBarricade(int radius) {
        Level level = Dungeon.level;
        int size = level.length();
        boolean[] p = new boolean[size];
        for (int i = 0; i < size; i++) {
            // Barricade cells are marked walkable here; otherwise the distance map could never
            // reach them.
            p[i] = (level.passable[i] && !level.solid[i]) || level.map[i] == Terrain.BARRICADE;
        }
        PathFinder.buildDistanceMap(pos, p, radius);
        ArrayList<Integer> cells = new ArrayList<>();
        for (int i = 0; i < level.length(); i++) {
            if (level.map[i] == Terrain.BARRICADE && PathFinder.distance[i] <= radius) {
                cells.add(i);
            }
        }
        return cells.isEmpty() ? -1 : Random.element(cells);
    }

    private void pickGoal() {
        ArrayList<Integer> mounds = new ArrayList<>();
        for (Mob m : Dungeon.level.mobs) {
            // Adjacent mounds are skipped because being adjacent to the goal makes act pick a new
            // goal at once.
            if (m instanceof TermiteMound && !Dungeon.level.adjacent(pos, m.pos)) {
                mounds.add(m.pos);
            }
        }
        goal = mounds.isEmpty() ? -1 : Random.element(mounds);
        // 偶尔去啃路障
        if (Random.Int(3) == 0) {
            int b = nearbyBarricade(6);
            if (b != -1) goal = b;
        }
    }

    public boolean isChewing() { return chewCell != -1; }

    private void stopChew() {
        chewCell = -1;
        chewTurns = 0;
        if (sprite instanceof TermiteSprite.Worker) {
            ((TermiteSprite.Worker) sprite).chew(false);
        }
    }

    public class Working implements Mob.AiState {

        private Working() {}

        @Override
        public boolean act(boolean enemyInFOV, boolean justAlerted) {
            enemySeen = false;
            // While chewing, each turn costs 1 and counts up, unless the barricade is gone or the
            // worker has moved off, in which case the chew is dropped. With the start turn plus
            // ten counted turns, the cell becomes EMPTY on the 11th turn.
            if (chewCell != -1) {
                if (Dungeon.level.map[chewCell] == Terrain.BARRICADE && Dungeon.level.adjacent(pos, chewCell)) {
                    chewTurns++;
                    if (chewTurns >= 10) {
                        Level.set(chewCell, Terrain.EMPTY);
                        GameScene.updateMap(chewCell);
                        // Opening the cell can change what the hero sees, so the view is refreshed
                        // only when the cell is in sight.
                        if (Dungeon.level.heroFOV[chewCell]) Dungeon.observe();
                        stopChew();
                    }
                } else {
                    stopChew();
                }
                spend(1f);
                return true;
            }
            // The first barricade in NEIGHBOURS8 order is taken, so an adjacent barricade is
            // always chewed before any walking.
            for (int i : PathFinder.NEIGHBOURS8) {
                int c = pos + i;
                if (Dungeon.level.map[c] == Terrain.BARRICADE) {
                    chewCell = c;
                    chewTurns = 0;
                    if (sprite != null) sprite.turnTo(pos, c);
                    if (sprite instanceof TermiteSprite.Worker) {
                        ((TermiteSprite.Worker) sprite).chew(true);
                    }
                    spend(1f);
                    return true;
                }
            }
            if (goal == -1 || pos == goal || Dungeon.level.adjacent(pos, goal)) {
                pickGoal();
            }
            int oldPos = pos;
            // If there is no goal or getCloser fails, the goal is cleared and the worker waits a
            // turn, so the next turn picks a new goal.
            if (goal != -1 && getCloser(goal)) {
                spend(1 / speed());
                return moveSprite(oldPos, pos);
            }
            goal = -1;
            spend(1f);
            return true;
        }
    }

    /**
     * Ignoring beckon keeps noises from pulling the worker off its route.
     */
    @Override public void beckon(int cell) {}

    @Override
    public void storeInBundle(Bundle b) {
        super.storeInBundle(b);
        b.put("goal", goal);
        b.put("chew_cell", chewCell);
        b.put("chew_turns", chewTurns);
    }
    @Override
    public void restoreFromBundle(Bundle b) {
        super.restoreFromBundle(b);
        goal = b.getInt("goal");
        // A missing chew_cell key falls back to -1, meaning not chewing.
        chewCell = b.contains("chew_cell") ? b.getInt("chew_cell") : -1;
        chewTurns = b.getInt("chew_turns");
        // The state is forced to WORKING whatever super restored, because WORKING is the only
        // state this class drives.
        state = WORKING;
    }
}
