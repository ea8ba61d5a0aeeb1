/*
 * A rooted miniboss that fights at two ranges. Against an enemy 2 to 8 cells away with a clear
 * line, it lobs a projectile that seeds fluff gas along the path. On landing, the projectile drops
 * a bomb item and schedules a GiantDandelionBomb actor that bursts one time unit later. When an
 * adjacent enemy hits it, it arms a two-turn charge that ends in a fluff burst around itself. The
 * cooldown and charging counters are counted down in act, checked by canAttack and saved in the
 * bundle, and on death clearBombs removes every leftover bomb item and pending bomb actor.
 */
package com.obletra.shatteredpixeldungeon.actors.mobs.newmobs;

import com.obletra.shatteredpixeldungeon.Assets;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.blobs.Blob;
import com.obletra.shatteredpixeldungeon.actors.blobs.DandelionFluffGas;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.actors.mobs.npcs.ForestRanger;
import com.obletra.shatteredpixeldungeon.effects.CellEmitter;
import com.obletra.shatteredpixeldungeon.effects.TargetedCell;
import com.obletra.shatteredpixeldungeon.effects.particles.DandelionFluffParticle;
import com.obletra.shatteredpixeldungeon.items.Heap;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.mechanics.Ballistica;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.GiantDandelionSprite;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.BArray;
import com.watabou.utils.Bundle;
import com.watabou.utils.Callback;
import com.watabou.utils.PathFinder;
import com.watabou.utils.Random;

import java.util.ArrayList;

public class GiantDandelion extends Mob {
    /**
     * Counts the turns before another ranged attack. doAttack sets it to 2 and act decrements it
     * before the parent AI runs, so the next act still blocks the shot and the one after allows
     * it.
     */
    private int cooldown = 0;
    /**
     * Counts the turns left in the melee charge, and while it is nonzero act skips the normal AI
     * entirely. defenseProc sets it to 2, act counts it down, and the burst fires when it reaches
     * 0.
     */
    private int charging = 0;

    {
        spriteClass = GiantDandelionSprite.class;

        HT = 35;
        HP = 35;

        defenseSkill = 8;

        EXP = 6;
        maxLvl = 10;
        mobDamageType = "BLUNT_TYPE";

        setElementalResistance("FIRE_ELEMENT", -2f);
        setElementalResistance("ICE_ELEMENT", -0.5f);
        setElementalResistance("CORROSION_ELEMENT", -0.3f);
        setElementalResistance("LIGHT_ELEMENT", 0.5f);
        setElementalResistance("CHOP_TYPE", -0.3f);

        properties.add(Property.IMMOVABLE);
        properties.add(Property.MINIBOSS);
    }

    @Override
    public boolean act() {
        if (cooldown > 0) cooldown--;

        // While charging, super.act is never reached, so the mob neither moves nor attacks until
        // the burst. For example, a hit sets the counter to 2; the next act drops it to 1 and only
        // shows the warning, and the act after drops it to 0 and releases the gas.
        if (charging > 0) {
            charging--;

            if (charging == 0) {
                for (int i : PathFinder.NEIGHBOURS9) {
                    int p = pos + i;
                    // The bounds and solid checks keep gas off walls and inside the map array; the
                    // warning marks below skip the solid check.
                    if (p >= 0 && p < Dungeon.level.length() && !Dungeon.level.solid[p]) {
                        GameScene.add(Blob.seed(p, 2, DandelionFluffGas.class));
                    }
                }
                if (Dungeon.level.heroFOV[pos]) {
                    CellEmitter.center(pos).burst(DandelionFluffParticle.BURST_FACTORY, 8);
                }
                Sample.INSTANCE.play(
                        "fpd/mp3/mobs/forest/fm_fluff_burst.mp3",
                        0.92f,
                        Random.Float(0.95f, 1.05f)
                );
                spend(attackDelay());
                return true;
            } else {
                if (Dungeon.level.heroFOV[pos]) {
                    for (int i : PathFinder.NEIGHBOURS9) {
                        int p = pos + i;
                        if (p >= 0 && p < Dungeon.level.length()) {
                            GameScene.effect(new TargetedCell(p, 0xFFFFE0));
                        }
                    }
                    Sample.INSTANCE.play(
                            Random.element(Assets.Sounds.FPD_FM_FLUFF_PUFFS),
                            0.9f,
                            Random.Float(0.95f, 1.05f)
                    );
                }
                spend(1f);
                return true;
            }
        }

        return super.act();
    }

    @Override
    public int attackSkill(Char target) {
        return 12;
    }

    @Override
    public int drRoll() {
        return super.drRoll() + Random.NormalIntRange(1, 4);
    }

    @Override
    public int damageRoll() {
        return Random.NormalIntRange(3, 8);
    }

    @Override
    public boolean getCloser(int target) {
        return false;
    }

    @Override
    public boolean getFurther(int target) {
        return false;
    }

    @Override
    public boolean canAttack(Char enemy) {
        // No ranged shot is fired during the cooldown or while a charge is running.
        if (cooldown > 0 || charging > 0) return false;
        int dist = Dungeon.level.distance(pos, enemy.pos);
        // Adjacent enemies at distance 1 are excluded here because the charge in defenseProc
        // answers them; beyond 8 cells nothing fires.
        if (dist < 2 || dist > 8) return false;
        Ballistica bolt = new Ballistica(pos, enemy.pos, 7);
        // It fires only when the path stops exactly on the enemy, so a wall or another character
        // in between changes collisionPos and blocks the shot.
        return bolt.collisionPos == enemy.pos;
    }

    @Override
    public boolean doAttack(Char enemy) {
        cooldown = 2;
        int targetPos = enemy.pos;
        sprite.zap(targetPos);
        final int fTargetPos = targetPos;
        // It uses the same flags as canAttack, so the gas trail follows the line that was checked;
        // subPath starts at 1 to skip the dandelion's own cell.
        Ballistica path = new Ballistica(pos, fTargetPos, 7);
        for (int i : path.subPath(1, path.dist)){
            if (i >= 0 && i < Dungeon.level.length()) {
                if (!Dungeon.level.solid[i]){
                    GameScene.add( Blob.seed(i, 2, DandelionFluffGas.class) );
                }
            }
        }

        // This item rides with the missile sprite and is the one dropped at the target on landing;
        // GiantDandelionBomb later takes it back out of that heap.
        final Dandelion.DandelionBombItem fBomb = new Dandelion.DandelionBombItem();

        ((Dandelion.DandelionMissileSprite)sprite.parent.recycle(Dandelion.DandelionMissileSprite.class)).reset(
                sprite,
                fTargetPos,
                fBomb,
                new Callback() {
                    @Override
                    public void call() {
                        // If the dandelion died while the projectile was in flight, only a puff is
                        // shown: no item is dropped and no bomb actor is scheduled, which matches
                        // what clearBombs already removed.
                        if (!isAlive()) {
                            if (Dungeon.level != null && Dungeon.level.heroFOV[fTargetPos]) {
                                CellEmitter.center(fTargetPos).burst(DandelionFluffParticle.BURST_FACTORY, 4);
                                Sample.INSTANCE.play(
                                        Random.element(Assets.Sounds.FPD_FM_FLUFF_PUFFS),
                                        0.9f,
                                        Random.Float(0.95f, 1.05f)
                                );
                            }
                            return;
                        }

                        Heap landed = Dungeon.level.drop(fBomb, fTargetPos);
                        if (landed != null) landed.sprite.drop();

                        if (Dungeon.level.heroFOV[fTargetPos]) {
                            GameScene.effect(new TargetedCell(fTargetPos, 0xFFE57F));
                            CellEmitter.center(fTargetPos).burst(DandelionFluffParticle.FACTORY, 2);
                            Sample.INSTANCE.play(
                                    Random.element(Assets.Sounds.FPD_FM_FLUFF_PUFFS),
                                    0.9f,
                                    Random.Float(0.95f, 1.05f)
                            );
                        }

                        // The one-unit delay gives anyone at the landing cell time to step away
                        // before the blast.
                        GiantDandelionBomb bomb = new GiantDandelionBomb(fTargetPos);
                        Actor.addDelayed(bomb, 1f);
                        // next() is called only from this callback, after the landing work is
                        // done.
                        next();
                    }
                });
        spend(attackDelay());
        return true;
    }

    @Override
    public int defenseProc(Char enemy, int damage) {
        // Only an adjacent attacker starts a charge; hits from farther away do not.
        if (enemy != null && Dungeon.level != null && Dungeon.level.distance(pos, enemy.pos) == 1) {
            // An ongoing charge is not restarted, so repeated hits cannot postpone the burst.
            if (charging <= 0) {
                charging = 2;
                if (Dungeon.level.heroFOV[pos]) {
                    for (int i : PathFinder.NEIGHBOURS9) {
                        int p = pos + i;
                        if (p >= 0 && p < Dungeon.level.length()) {
                            GameScene.effect(new TargetedCell(p, 0xFFFFE0));
                        }
                    }
                    CellEmitter.center(pos).burst(DandelionFluffParticle.BURST_FACTORY, 6);
                    Sample.INSTANCE.play(
                            Random.element(Assets.Sounds.FPD_FM_FLUFF_PUFFS),
                            0.92f,
                            Random.Float(0.95f, 1.05f)
                    );
                }
            }
        }
        return super.defenseProc(enemy, damage);
    }

    /**
     * Removes every bomb item from all heaps and every scheduled GiantDandelionBomb on the level,
     * whichever dandelion created it.
     */
    public void clearBombs() {
        if (Dungeon.level == null) return;

        // The heap list and each item list are copied before iterating, because removal and
        // destroy() change the underlying collections.
        ArrayList<Heap> heaps = new ArrayList<>(Dungeon.level.heaps.valueList());
        for (Heap heap : heaps) {
            boolean changed = false;
            for (Item item : heap.items.toArray(new Item[0])) {
                if (item instanceof Dandelion.DandelionBombItem) {
                    heap.items.remove(item);
                    changed = true;
                }
            }
            // A heap left empty is destroyed; one that still holds other items gets its sprite
            // refreshed so it no longer shows the bomb.
            if (changed) {
                if (heap.isEmpty()) {
                    heap.destroy();
                } else if (heap.sprite != null) {
                    heap.sprite.view(heap).place(heap.pos);
                }
            }
        }

        // Removing a bomb actor before it acts cancels its burst, so no gas or damage follows the
        // dandelion's death.
        for (Actor a : Actor.all().toArray(new Actor[0])) {
            if (a instanceof GiantDandelionBomb) {
                GiantDandelionBomb bomb = (GiantDandelionBomb) a;
                if (Dungeon.level.heroFOV[bomb.pos]) {
                    CellEmitter.center(bomb.pos).burst(DandelionFluffParticle.BURST_FACTORY, 4);
                }
                Actor.remove(bomb);
            }
        }
    }

    @Override
    public void die(Object cause) {
        super.die(cause);
        clearBombs();
        ForestRanger.Quest.process();

    }

    private static final String COOLDOWN = "cooldown";
    private static final String CHARGING = "charging";

    /**
     * Both counters are saved, so a cooldown or a charge in progress resumes at the same point
     * after a reload.
     */
    @Override
    public void restoreFromBundle(Bundle bundle) {
        super.restoreFromBundle(bundle);
        cooldown = bundle.getInt(COOLDOWN);
        charging = bundle.getInt(CHARGING);
    }

    @Override
    public void storeInBundle(Bundle bundle) {
        super.storeInBundle(bundle);
        bundle.put(COOLDOWN, cooldown);
        bundle.put(CHARGING, charging);
    }

    /**
     * A one-shot actor created when a projectile lands. It stores only the target cell and removes
     * itself after its single act.
     */
    public static class GiantDandelionBomb extends Actor {
        private int pos;
        public GiantDandelionBomb(int pos) { this.pos = pos; }

        @Override
        public boolean act() {
            if (Dungeon.level != null) {
                if (Dungeon.level.heroFOV[pos]) {
                    CellEmitter.center(pos).burst(DandelionFluffParticle.BURST_FACTORY, 8);
                    Sample.INSTANCE.play(
                            "fpd/mp3/mobs/forest/fm_fluff_burst.mp3",
                            1f,
                            Random.Float(0.95f, 1.04f)
                    );
                }
                // With a depth limit of 1, only the bomb cell and passable cells one step from it
                // get a finite distance, so walls stop the spread.
                PathFinder.buildDistanceMap(pos, BArray.not(Dungeon.level.solid, null), 1);
                for (int i = 0; i < PathFinder.distance.length; i++) {
                    if (PathFinder.distance[i] < Integer.MAX_VALUE) {
                        GameScene.add(Blob.seed(i, 2, DandelionFluffGas.class));
                        // Each character in that area takes 5 to 12 damage with the bomb as the
                        // source, and each cell is also passed to level.destroy.
                        Char ch = Actor.findChar(i);
                        if (ch != null) {
                            ch.damage(Random.NormalIntRange(5, 12), this);
                        }
                        Dungeon.level.destroy(i);
                    }
                }
            }

            // This strips the bomb item left at the landing cell, handling the heap the same way
            // clearBombs does.
            Heap h = (Dungeon.level != null) ? Dungeon.level.heaps.get(pos) : null;
            if (h != null) {
                boolean changed = false;
                for (Item item : h.items.toArray(new Item[0])) {
                    if (item instanceof Dandelion.DandelionBombItem) {
                        h.items.remove(item);
                        changed = true;
                    }
                }
                if (changed) {
                    if (h.isEmpty()) {
                        h.destroy();
                    } else if (h.sprite != null) {
                        h.sprite.view(h).place(h.pos);
                    }
                }
            }

            // Removing itself keeps the burst from repeating.
            Actor.remove(this);
            return true;
        }
    }
}
