/*
 * Provides static helpers shared by jungle mobs: water checks on the current level, where lake
 * water excludes cells the weather has flooded, and pass-throughs to weather state. It also offers
 * a radius-limited search for the nearest free cell that matches a test, a way to rouse nearby
 * allied mobs, and the spawn list for each depth. Only inWater() and the checks built on it guard
 * against a missing level and out-of-range cells; isWaterCell() and the nearest-cell search index
 * the level directly.
 */
package com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.jungle;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Wet;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.weather.WeatherManager;
import com.watabou.utils.PathFinder;
import com.watabou.utils.Random;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.IntPredicate;

public final class JungleMobs {

    public static boolean inWater(int pos){
        return Dungeon.level != null
                && pos >= 0
                && pos < Dungeon.level.length()
                && Dungeon.level.water[pos];
    }

    /**
     * Has no bounds or null check, unlike inWater().
     */
    private static boolean isWaterAt(int cell){
        return Dungeon.level.water[cell];
    }


    /**
     * Lake water is standing water that weather has not flooded, so rain-flooded cells do not
     * count for croc hiding or tracking.
     */
    public static boolean inLakeWater(int pos){
        return inWater(pos) && !WeatherManager.isCellFlooded(pos);
    }

    public static float rainFactor(){
        return WeatherManager.rainFactor();
    }

    public static boolean raining(){
        return WeatherManager.isRaining();
    }

    public static boolean soaked(Char ch){
        return inWater(ch.pos) || ch.buff(Wet.class) != null;
    }

    /**
     * Like soaked(), except that rain alone also counts.
     */
    public static boolean isDamp(Char ch){
        return inWater(ch.pos) || raining() || ch.buff(Wet.class) != null;
    }

    public static boolean isWaterCell(int cell){
        return isWaterAt(cell);
    }

    public static int nearestWater(int from, int radius){
        return nearestCell(from, radius, JungleMobs::isWaterAt);
    }

    public static int nearestLakeWater(int from, int radius){
        return nearestCell(from, radius, JungleMobs::inLakeWater);
    }

    /**
     * Returns from itself if it matches, even when it is occupied, for example by the mob
     * searching. Otherwise it builds a walkability mask, maps distances up to radius, and scans
     * every cell for the nearest matching unoccupied one. Ties go to the lowest index, and -1
     * means nothing was found.
     */
    public static int nearestCell(int from, int radius, IntPredicate match){
        Level level = Dungeon.level;
        if (match.test(from)) return from;

        boolean[] passable = new boolean[level.length()];
        for (int i = 0; i < passable.length; i++){
            passable[i] = level.passable[i] && !level.solid[i];
        }
        // The start cell is forced walkable so the distance map can begin from it.
        passable[from] = true;

        PathFinder.buildDistanceMap(from, passable, radius);

        int bestCell = -1;
        int bestDist = Integer.MAX_VALUE;

        for (int cell = 0; cell < level.length(); cell++){
            int d = PathFinder.distance[cell];
            if (d < bestDist && match.test(cell) && Actor.findChar(cell) == null){
                bestCell = cell;
                bestDist = d;
            }
        }

        return bestCell;
    }

    /**
     * Beckons living mobs of the source's alignment within range, skipping the source, termites
     * and newt tails. Distance is measured from the source, the mobs are called toward pos, and
     * the number called is returned.
     */
    public static int rouse(Mob source, int range, int pos){
        int woken = 0;
        for (Mob mob : Dungeon.level.mobs.toArray(new Mob[0])){
            if (mob == source
                    || mob.alignment != source.alignment
                    || !mob.isAlive()
                    || mob instanceof TermiteWorker
                    || mob instanceof TermiteSoldier
                    || mob instanceof TermiteMound
                    || mob instanceof NewtTail){
                continue;
            }
            if (Dungeon.level.distance(source.pos, mob.pos) <= range){
                mob.beckon(pos);
                woken++;
            }
        }
        return woken;
    }

    /**
     * Builds a fresh, resizable spawn list: 7 entries at depths 6 and 7, and 9 at depth 8 or any
     * other depth. Each entry then has a 1 in 50 chance to become a rare variant: MudBoar becomes
     * TuskKing, JungleCroc becomes AlbinoCroc, RainNewt becomes FireNewt; other classes never
     * change.
     */
    public static ArrayList<Class<? extends Mob>> rotation(int depth) {
        ArrayList<Class<? extends Mob>> classes;
        switch (depth) {
            case 6:
                classes = new ArrayList<>(Arrays.asList(
                        RainNewt.class, RainNewt.class,
                        MudBoar.class, MudBoar.class,
                        WhistleBaboon.class,
                        HowlerMonkey.class,
                        JungleCroc.class));
                break;
            case 7:
                classes = new ArrayList<>(Arrays.asList(
                        RainNewt.class,
                        MudBoar.class,
                        MudBoar.class,
                        WhistleBaboon.class,
                        HowlerMonkey.class,
                        JungleCroc.class,
                        StranglerFig.class
                ));
                break;
            case 8:
                classes = new ArrayList<>(Arrays.asList(
                        RainNewt.class,
                        MudBoar.class,
                        MudBoar.class,
                        WhistleBaboon.class,
                        WhistleBaboon.class,
                        HowlerMonkey.class,
                        JungleCroc.class,
                        JungleCroc.class,
                        StranglerFig.class
                ));
                break;
            default:
                classes = new ArrayList<>(Arrays.asList(
                        MudBoar.class,
                        MudBoar.class,
                        WhistleBaboon.class,
                        WhistleBaboon.class,
                        HowlerMonkey.class,
                        JungleCroc.class,
                        JungleCroc.class,
                        StranglerFig.class,
                        RainNewt.class
                ));
                break;
        }

        for (int i = 0; i < classes.size(); i++) {
            Class<? extends Mob> current = classes.get(i);
            // Random.Int(50) gives 0 to 49, so each entry is rolled on its own; for example, depth
            // 8's two croc slots can each turn albino.
            if (Random.Int(50) == 0) {
                if (current == MudBoar.class) {
                    classes.set(i, TuskKing.class);
                } else if (current == JungleCroc.class) {
                    classes.set(i, AlbinoCroc.class);
                } else if (current == RainNewt.class) {
                    classes.set(i, FireNewt.class);
                }
            }
        }

        return classes;
    }
}
