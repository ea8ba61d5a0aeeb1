/*
 * Paints a locked special room with a marked center cell, random top-wall decoration and firearm
 * loot. paint fills walls and floor, locks the entrance and queues an iron key for the current
 * depth. It then marks the center and the corners away from the door. After that it drops one gun,
 * a second gun one time in three, a bullet stack and one to three gun modules. Guns are drawn by
 * tier from a weight row chosen by depth. Each drop after the first asks getAvailableLootCell for
 * an empty floor cell, so the terrain painted earlier decides where loot can land.
 */
package com.obletra.shatteredpixeldungeon.levels.newrooms;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.keys.IronKey;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.ChapuRifle;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.DoubleDiceGun;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.HenryRifle;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.HuntingRifle;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.LightSMG;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.Revolver;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.SniperRifle;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.WeissRifle;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.bullet.BasicBullet;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.gunmodule.barrels.Choke;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.gunmodule.barrels.LongBarrel;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.gunmodule.barrels.Silencer;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.gunmodule.grips.ErgonomicGrip;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.gunmodule.grips.HeavyGrip;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.gunmodule.grips.RibbonGrip;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.gunmodule.magazines.ExtendedMag;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.gunmodule.postfix.AmmoPouch;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.gunmodule.postfix.BalancedStock;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.gunmodule.postfix.HeavyStock;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.gunmodule.postfix.Pad;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.gunmodule.scopes.AuxiliarySight;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.gunmodule.scopes.MediumSight;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.gunmodule.scopes.OpticalSight;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.gunmodule.tacticalmodules.ChromaDice;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.gunmodule.tacticalmodules.LaserSight;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.levels.painters.Painter;
import com.obletra.shatteredpixeldungeon.levels.rooms.Room;
import com.obletra.shatteredpixeldungeon.levels.rooms.special.SpecialRoom;
import com.watabou.utils.GameMath;
import com.watabou.utils.Point;
import com.watabou.utils.Random;

import java.util.ArrayList;

public class BunkerRoom extends SpecialRoom {

    @Override
    public int minWidth() { return 5; }
    @Override
    public int minHeight() { return 5; }
    @Override
    public int maxWidth() { return 7; }
    @Override
    public int maxHeight() { return 6; }

    @Override
    public void paint(Level level) {
        //外墙
        Painter.fill(level, this, 4);
        //地板
        Painter.fill(level, this, 1, 14);

        Room.Door entrance = entrance();
        // The door is locked only when an entrance exists, but the key is queued for spawning on
        // the level either way, tagged with the current depth.
        if (entrance != null) entrance.set( Room.Door.Type.LOCKED);
        level.addItemToSpawn(new IronKey(Dungeon.depth));

        //顶部墙面随机装饰
        for (int x = left+1; x < right; x++) {
            if (top == entrance.y && x == entrance.x) continue;
            // Each top-wall cell other than the door cell becomes value 12 with chance one in
            // three, since Random.Int(3) returns 0, 1 or 2.
            if (Random.Int(3) != 0) continue;
            Painter.set(level, x, top, 12);
        }

        Point c = center();
        // The center cell gets value 11 and holds the first gun. It is passed as the excluded cell
        // to every getAvailableLootCell call, so later loot is not placed on it while free cells
        // remain.
        int cell = level.pointToCell(c);
        Painter.set(level,c,11);

        ArrayList<Point> corners = new ArrayList<>();
        corners.add(new Point(left + 1, top + 1));
        corners.add(new Point(right - 1, top + 1));
        corners.add(new Point(left + 1, bottom - 1));
        corners.add(new Point(right - 1, bottom - 1));

        ArrayList<Integer> freeCells = new ArrayList<>();

        for (Point p : corners) {
            // A corner is skipped if it is the center or within one tile of the door, diagonals
            // included. The other corners get value 99, which also removes them from the loot
            // cells, since those must still hold value 14.
            if (p.equals(c) || isAdjacentToDoor(p, entrance)) {
                continue;
            }
            Painter.set(level, p, 99);
            int pos = level.pointToCell(p);
            freeCells.add(pos);
        }

        // Guns are grouped by tier. Index 0 is empty and indices 1 to 4 hold that tier's classes,
        // so the tier index picks a row and Random.Int picks a class within it.
        Class<? extends Item>[][] gunClss = new Class[][]{
                new Class[]{},
                new Class[]{Revolver.class, LightSMG.class},
                new Class[]{HenryRifle.class, HuntingRifle.class, DoubleDiceGun.class},
                new Class[]{ChapuRifle.class},
                new Class[]{SniperRifle.class, WeissRifle.class}
        };

        // Each row gives the odds of tiers 0 to 4 for one maxTier, and every row gives tier 0 a
        // weight of 0. At depth 12, for example, maxTier is 2, which gives tier 2 at 40%, tier 3
        // at 50% and tier 4 at 10%.
        float[][] gunTierWeights={
                new float[]{0,75,20,4,1},
                new float[]{0,25,50,20,5},
                new float[]{0,0,40,50,10},
                new float[]{0,0,20,40,40},
                new float[]{0,0,0,20,80},
        };

        // Modules are dropped as plain new instances, without the random() call that guns go
        // through.
        Class<? extends Item>[] gunModuleClss = (Class<? extends Item>[]) new Class[]{
                Choke.class, LongBarrel.class, Silencer.class,
                ErgonomicGrip.class, HeavyGrip.class, RibbonGrip.class,
                ExtendedMag.class, AmmoPouch.class,
                BalancedStock.class, HeavyStock.class, Pad.class,
                AuxiliarySight.class, MediumSight.class, OpticalSight.class,
                LaserSight.class, ChromaDice.class
        };

        Item gun;

        // Depth divided by 5 and clamped to 0..4. Depths 0 to 4 use row 0, depths 5 to 9 use row
        // 1, and depth 20 or deeper uses row 4.
        int maxTier=(int)GameMath.gate(0, Dungeon.depth/5, 4);
        try {
            // Random.chances returns an index weighted by the row. Tier 0 is mapped to 1 because
            // the tier-0 class list is empty and has no class to pick.
            int tier=Random.chances(gunTierWeights[maxTier]);
            //空枪是意外
            if(tier==0) tier=1;
            Class<? extends Item> gunCls=gunClss[tier][Random.Int(gunClss[tier].length)];
            // newInstance needs an accessible no-argument constructor. Any exception here skips
            // only this gun, and the rest of the room is still painted. The result of random() is
            // what gets dropped.
            gun=gunCls.newInstance();
            gun=gun.random();
            level.drop(gun,cell);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A second gun with the same tier odds drops with chance one in three, on a free floor
        // cell rather than the center.
        if(Random.Int(3)==0){
            try {
                int tier=Random.chances(gunTierWeights[maxTier]);
                //空枪是意外
                if(tier==0) tier=1;
                Class<? extends Item> gunCls=gunClss[tier][Random.Int(gunClss[tier].length)];
                gun=gunCls.newInstance();
                gun=gun.random();
                int pos = getAvailableLootCell(level,cell);
                level.drop(gun,pos);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        try{
            Item bullet=new BasicBullet();
            // The stack size is drawn between 30 and 200 with NormalIntRange.
            bullet.quantity(Random.NormalIntRange(30,200));
            level.drop(bullet,getAvailableLootCell(level,cell));
        }catch (Exception e){
            e.printStackTrace();
        }

        // One to three modules are dropped, each class picked independently, so the same module
        // can appear more than once.
        int count = Random.NormalIntRange(1,3);
        for (int i = 0; i < count; i++) {
            try {
                Class<? extends Item> moduleCls=gunModuleClss[Random.Int(gunModuleClss.length)];
                Item module=moduleCls.newInstance();
                level.drop(module,getAvailableLootCell(level,cell));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Collects interior cells other than excludeCell whose terrain is still 14 and which hold no
     * item heap, then returns one at random. Each drop adds a heap, so repeated calls spread loot
     * over different cells until none are left.
     */
    private int getAvailableLootCell(Level level, int excludeCell) {
        ArrayList<Integer> freeCells = new ArrayList<>();

        for (int i = left + 1; i < right; i++) {
            for (int j = top + 1; j < bottom; j++) {
                int pos = level.pointToCell(new Point(i, j));
                if(pos==excludeCell) continue;
                if (level.map[pos] == 14 && level.heaps.get(pos)==null) {
                    freeCells.add(pos);
                }
            }
        }

        // When no free cell is left, this falls back to any random interior cell, which ignores
        // terrain and existing heaps.
        if (freeCells.isEmpty()) return randomWalkableCell(level);

        return freeCells.get(Random.Int(freeCells.size()));
    }

    /**
     * True when p is within one tile of the door on both axes, diagonals included. A null door is
     * never adjacent.
     */
    private boolean isAdjacentToDoor(Point p, Room.Door door) {
        if (door == null) return false;
        return Math.abs(p.x - door.x) <= 1 && Math.abs(p.y - door.y) <= 1;
    }

    private int randomWalkableCell(Level level) {
        // x runs from left+1 to left+width()-2 and y likewise from the top, because Random.Int(n)
        // returns 0..n-1.
        return level.pointToCell(new Point(
                left + 1 + Random.Int(width() - 2),
                top + 1 + Random.Int(height() - 2)
        ));
    }
}
