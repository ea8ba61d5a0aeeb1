/*
 * An invisibility buff that also serves as the cause of death the hero's death handling can
 * report, and that settles the hero's position when it ends. When the buff detaches from a living
 * hero, the hero falls if standing on a pit. Otherwise, if the hero is inside a solid cell, on an
 * invalid cell or sharing a cell, the hero is hurt when in a solid cell and then moved to the
 * nearest valid landing found by breadth-first search. The static canPassCell check is permissive
 * outside boss or locked levels and stricter inside them.
 */
package com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Invisibility;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.effects.CellEmitter;
import com.obletra.shatteredpixeldungeon.effects.Speck;
import com.obletra.shatteredpixeldungeon.items.potions.enhanced.EnhancedPotionVfx;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.levels.features.Chasm;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.NewBuffsSpriteSheet;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.Game;
import com.watabou.noosa.Image;
import com.watabou.utils.BArray;
import com.watabou.utils.PathFinder;

import com.badlogic.gdx.Gdx;

import java.util.ArrayDeque;
import java.util.Iterator;

public class ShadowWalk extends Invisibility implements Hero.Doom {
    /**
     * Set only while super.detach() runs, so a nested detach call from there just detaches and
     * skips the position settling below.
     */
    private boolean settlingOnDetach = false;

    @Override
    public void fx(boolean on) {
        super.fx(on);
        // Visuals are attached only when a libGDX application exists and the target has a sprite.
        if (Gdx.app != null && target != null && target.sprite != null) {
            if (on) {
                EnhancedPotionVfx.attachShadowWalk(target);
            } else {
                EnhancedPotionVfx.detachShadowWalk(target);
            }
        }
    }

    @Override
    public int icon() {
        return super.icon();
    }

    @Override
    public float iconFadePercent() {
        // Fade grows as the cooldown drops, clamped at 0: a cooldown of 7 gives (28 - 7) / 28 =
        // 0.75, and any cooldown above 28 gives 0.
        return Math.max(0f, (28f - visualcooldown()) / 28f);
    }

    @Override
    public void onDeath() {
        // Records this buff as the cause of the run's failure, then logs the death message.
        Dungeon.fail(this);
        GLog.n(Messages.get(this, "ondeath"));
    }

    @Override
    public void detach() {
        if (settlingOnDetach) {
            super.detach();
            return;
        }

        settlingOnDetach = true;
        // Held in a local so the hero checks below do not rely on the target field after
        // detaching.
        Char detachTarget = target;
        super.detach();
        settlingOnDetach = false;

        // Settling only happens for a living hero, with a loaded level, inside the game scene.
        if (!(detachTarget instanceof Hero) || !detachTarget.isAlive() || Dungeon.level == null || !(Game.scene() instanceof GameScene)) {
            return;
        }

        Hero hero = (Hero) detachTarget;
        Level level = Dungeon.level;
        int pos = hero.pos;

        // A non-flying hero on an open pit falls and is not relocated.
        if (level.pit[pos] && !level.solid[pos] && !hero.flying) {
            Chasm.heroFall(pos);
            return;
        }

        boolean inWall = level.solid[pos];
        boolean invalidPos = level.invalidHeroPos(pos);

        boolean occupied = false;
        for (Char ch : Actor.chars()) {
            if (ch != hero && ch.pos == pos) {
                occupied = true;
                break;
            }
        }

        if (!inWall && !invalidPos && !occupied) {
            return;
        }

        if (inWall) {
            // Damage equals the depth with a floor of 1, so depth 0 deals 1 and depth 7 deals 7;
            // this buff is passed as the damage source.
            int damage = Math.max(1, Dungeon.depth);
            hero.damage(damage, this);
            GLog.w(Messages.get(this, "wall_crush", damage));
        }

        // The crush can kill, and a dead hero is not moved.
        if (!hero.isAlive()) {
            return;
        }

        // move the hero out of the wall or occupied cell once the effect ends
        int safe = findNearestSafeCell(level, pos, hero);
        // -1 means no landing was found, and the hero then stays put.
        if (safe != -1 && safe != pos) {
            hero.sprite.move(pos, safe);
            hero.move(safe);
            CellEmitter.get(safe).burst(Speck.factory(7), 4);
            // Vision is recomputed because the hero's cell changed.
            Dungeon.observe();
        }
    }

    private static int findNearestSafeCell(Level level, int fromCell, Hero hero) {
        boolean[] bossReachable = null;
        // On a locked level with a living boss, landings are limited to cells the first such boss
        // can reach through passable or pit cells.
        if (level.locked) {
            for (Mob mob : level.mobs) {
                if (mob.isAlive() && mob.properties().contains(Char.Property.BOSS)) {
                    bossReachable = BArray.or(level.passable, level.pit, null);
                    PathFinder.buildDistanceMap(mob.pos, bossReachable);
                    // The passable-or-pit mask has served as the path map, and is replaced by the
                    // reachability result read from PathFinder.distance.
                    bossReachable = new boolean[level.length()];
                    for (int i = 0; i < level.length(); i++) {
                        bossReachable[i] = PathFinder.distance[i] < Integer.MAX_VALUE;
                    }
                    break;
                }
            }
        }

        // Landings that are not pits are tried first; pits are allowed only if that search finds
        // nothing.
        int safe = bfsSafeCell(level, fromCell, hero, bossReachable, true);
        if (safe != -1) {
            return safe;
        }

        return bfsSafeCell(level, fromCell, hero, bossReachable, false);
    }

    private static int bfsSafeCell(Level level, int fromCell, Hero hero, boolean[] bossReachable, boolean avoidPit) {
        // Walks every in-map cell through 8-way steps regardless of terrain, so the search can
        // pass through walls; the first valid cell in queue order is the one with the fewest steps
        // from the start.
        boolean[] visited = new boolean[level.length()];
        ArrayDeque<Integer> rankQueue = new ArrayDeque<>();
        visited[fromCell] = true;
        rankQueue.add(fromCell);

        while (!rankQueue.isEmpty()) {
            int current = rankQueue.poll();
            // The start cell itself is never returned.
            if (current != fromCell && isValidLanding(level, current, hero, bossReachable, avoidPit)) {
                return current;
            }

            for (int offset : PathFinder.NEIGHBOURS8) {
                int neighbour = current + offset;
                if (neighbour >= 0 && neighbour < level.length() && !visited[neighbour] && level.insideMap(neighbour)) {
                    visited[neighbour] = true;
                    rankQueue.add(neighbour);
                }
            }
        }

        return -1;
    }

    private static boolean isValidLanding(Level level, int cell, Hero hero, boolean[] bossReachable, boolean avoidPit) {
        if (!level.insideMap(cell)) {
            return false;
        }
        if (level.solid[cell] || level.invalidHeroPos(cell)) {
            return false;
        }
        // Cells marked avoid are accepted even when they are not passable.
        if (!level.passable[cell] && !level.avoid[cell]) {
            return false;
        }
        if (avoidPit && level.pit[cell] && !hero.flying) {
            return false;
        }
        if (bossReachable != null && !bossReachable[cell]) {
            return false;
        }

        Char occupant = Actor.findChar(cell);
        // A cell holding only the hero counts as free.
        return occupant == null || occupant == hero;
    }

    public static boolean canPassCell(Level level, int cell) {
        if (level == null || cell < 0 || cell >= level.length()) {
            return false;
        }
        if (!level.insideMap(cell)) {
            return false;
        }
        // Outside boss levels and unlocked levels, every in-map cell is passable.
        if (!Dungeon.bossLevel() && !level.locked) {
            return true;
        }
        if (level.invalidHeroPos(cell)) {
            return false;
        }

        // terrain ids that may not be passed while the level is locked
        int terrain = level.map[cell];
        // These ids are rejected whenever this point is reached, which includes boss levels that
        // are not locked.
        if (terrain == 10 || terrain == 31) {
            return false;
        }
        if (level.locked && (terrain == 8 || terrain == 22)) {
            return false;
        }
        // A solid cell on a locked level passes only with at least two open 4-way neighbours: open
        // left and right passes, while a single open side fails.
        if (level.locked && level.solid[cell]) {
            int openNeighbours = 0;
            for (int offset : PathFinder.NEIGHBOURS4) {
                int neighbour = cell + offset;
                if (neighbour < 0 || neighbour >= level.length()) {
                    continue;
                }
                if (!level.solid[neighbour] && !level.invalidHeroPos(neighbour)) {
                    openNeighbours++;
                }
            }
            if (openNeighbours < 2) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void tintIcon(Image icon) {
        NewBuffsSpriteSheet.applyIcon(icon, 27);
    }
}
