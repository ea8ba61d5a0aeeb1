/*
 * Runs a neutral, immobile mob that loses no HP to ordinary hits and is destroyed only by
 * fire-type sources. Each hit passes through culprit to find the responsible character, and
 * trigger then makes that character the shared target of every mound on the level. Each turn, act
 * spawns a soldier every second turn while the target is within 10 cells, with at most eight
 * soldiers on the level. Fire sources call scorch, which removes the mound, replaces its terrain
 * and drops a QueenJelly once no other intact mound remains.
 */
package com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.jungle;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.blobs.Fire;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.elemental.buffs.Burning;
import com.obletra.shatteredpixeldungeon.items.Heap;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.bombs.Bomb;
import com.obletra.shatteredpixeldungeon.items.food.newfood.QueenJelly;
import com.obletra.shatteredpixeldungeon.items.wands.WandOfFireblast;
import com.obletra.shatteredpixeldungeon.items.weapon.enchantments.Blazing;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.levels.jungle.JungleLevel;
import com.obletra.shatteredpixeldungeon.levels.newfeatures.BlocksItems;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.jungle.TermiteMoundSprite;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Bundle;
import com.watabou.utils.PathFinder;
import com.watabou.utils.Random;

import java.util.ArrayList;

public class TermiteMound extends Mob implements BlocksItems {

    /**
     * scorch sets this first, so repeated scorch calls and later damage are ignored; because
     * scorch returns early while the flag is set, act clears a true value it finds before calling
     * scorch.
     */
    public boolean scorched;
    /**
     * Id of the character all mounds share as their target, or -1 when calm; it is resolved with
     * Actor.findById every turn, so a removed character simply reads as no target.
     */
    private int targetId;
    /**
     * Counts turns with the target in range; a soldier spawns when it reaches 2.
     */
    private int spawnTimer;
    /**
     * Counts turns the target stays beyond 10 cells while no soldiers exist; more than 12 such
     * turns clears the target.
     */
    private int calmTimer;

    {
        spriteClass = TermiteMoundSprite.class;

        HT = 20;
        HP = HT;

        defenseSkill = 0;

        EXP = 0;
        maxLvl = -2;

        alignment = Alignment.NEUTRAL;
        state = PASSIVE;

        properties.add(Property.IMMOVABLE);
        properties.add(Property.INORGANIC);

        setElementalResistance("BLUNT_TYPE", 1f);
        setElementalResistance("PIERCE_TYPE", 1f);
        setElementalResistance("CHOP_TYPE", 1f);
        setElementalResistance("SLASH_TYPE", 1f);
        setElementalResistance("FIRE_ELEMENT", -1f);

        scorched = false;
        targetId = -1;
        spawnTimer = 0;
        calmTimer = 0;
    }

    /**
     * Resolves a character in this order: a Char source is returned as is, hero sources and bombs
     * map to the hero, otherwise the nearest living non-termite character adjacent to cell;
     * returns null if none qualifies. Ties keep the first found because the comparison is strict.
     */
    public static Char culprit(Object src, int cell) {
        if (src instanceof Char) return (Char) src;
        if (GameHooks.isHeroSource(src) || src instanceof Bomb) {
            return Dungeon.hero;
        }

        Char best = null;
        for (Char ch : Actor.chars()) {
            if (ch.isAlive() && !(ch instanceof TermiteSoldier) && !(ch instanceof TermiteWorker)
                    && !(ch instanceof TermiteMound) && Dungeon.level.adjacent(ch.pos, cell)
                    && (best == null || Dungeon.level.trueDistance(ch.pos, cell) < Dungeon.level.trueDistance(best.pos, cell))) {
                best = ch;
            }
        }
        return best;
    }

    private void pushAwayItems() {
        Heap heap = Dungeon.level.heaps.get(pos);
        if (heap == null || heap.type != Heap.Type.HEAP) return;

        // All items are taken out with pickUp before any is dropped, so the loop never reads a
        // heap that the drops are changing; only plain HEAP heaps are handled, other heap types
        // stay as they are.
        ArrayList<Item> items = new ArrayList<>();
        Item next;
        while ((next = heap.pickUp()) != null) {
            items.add(next);
        }
        for (Item it : items) {
            Heap dropped = Dungeon.level.drop(it, pos);
            if (dropped.sprite != null) {
                dropped.sprite.drop(pos);
            }
        }
    }

    /**
     * Counts soldiers across the whole level, so the cap in spawnSoldier is shared by every mound
     * rather than held per mound.
     */
    public static int soldierCount() {
        int n = 0;
        for (Mob m : Dungeon.level.mobs) {
            if (m instanceof TermiteSoldier) n++;
        }
        return n;
    }

    private void spawnSoldier(Char target) {
        // With eight soldiers already alive, no mound spawns until one leaves.
        if (soldierCount() >= 8) return;
        int best = -1;
        // Picks the free, passable, non-solid neighbour closest to the target; if every neighbour
        // is blocked or occupied, best stays -1 and nothing spawns this time.
        for (int n : PathFinder.NEIGHBOURS8) {
            int c = pos + n;
            if (Dungeon.level.passable[c] && !Dungeon.level.solid[c] && Actor.findChar(c) == null
                    && (best == -1 || Dungeon.level.trueDistance(c, target.pos) < Dungeon.level.trueDistance(best, target.pos))) {
                best = c;
            }
        }
        if (best == -1) return;

        TermiteSoldier soldier = new TermiteSoldier();
        soldier.pos = best;
        soldier.setTarget(target);
        GameScene.add(soldier, 1f);
    }

    /**
     * Ignores null, dead and termite sources, so termites never set each other as targets. Every
     * mound gets the same target and its calm timer reset; the warning is shown only when the hero
     * becomes a new target for at least one mound.
     */
    public static void trigger(Char charSource) {
        if (charSource == null || !charSource.isAlive() || charSource instanceof TermiteSoldier
                || charSource instanceof TermiteWorker || charSource instanceof TermiteMound) {
            return;
        }

        boolean changed = false;
        for (Mob mob : Dungeon.level.mobs.toArray(new Mob[0])) {
            if (!(mob instanceof TermiteMound)) continue;
            TermiteMound mound = (TermiteMound) mob;
            if (mound.targetId != charSource.id()) changed = true;
            mound.targetId = charSource.id();
            mound.calmTimer = 0;
        }

        if (changed && charSource == Dungeon.hero) {
            GLog.w(Messages.get(TermiteMound.class, "triggered"));
        }
    }

    @Override
    public boolean act() {
        // A flag that is already set means scorch must still run; clearing it first stops scorch
        // from returning early.
        if (scorched) {
            scorched = false;
            scorch();
            return true;
        }

        pushAwayItems();

        // Example: with the target 5 cells away, spawnTimer goes 0→1 with no spawn, then 1→2,
        // which spawns a soldier and resets the timer, so one soldier appears every two turns.
        // When the target is beyond 10 cells and soldiers remain, calmTimer is left unchanged.
        if (targetId != -1) {
            Actor found = Actor.findById(targetId);
            Char target = found instanceof Char ? (Char) found : null;
            if (target != null && target.isAlive()) {
                if (Dungeon.level.distance(pos, target.pos) <= 10) {
                    calmTimer = 0;
                    spawnTimer++;
                    if (spawnTimer >= 2) {
                        spawnTimer = 0;
                        spawnSoldier(target);
                    }
                } else if (soldierCount() == 0 && ++calmTimer > 12) {
                    // target stayed away with no soldiers left: calm down
                    targetId = -1;
                    calmTimer = 0;
                }
            } else {
                targetId = -1;
                calmTimer = 0;
            }
        }

        spend(1f);
        return true;
    }

    /**
     * The mound never attacks, moves or offers interaction; these overrides keep the base Mob AI
     * from doing any of those.
     */
    @Override
    public boolean canAttack(Char enemy) {
        return false;
    }

    @Override
    public void onAttackComplete() {
    }

    @Override
    public int defenseSkill(Char enemy) {
        return 0;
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
    public boolean heroShouldInteract() {
        return false;
    }

    @Override
    public void damage(int dmg, Object src) {
        // super.damage is never called, so a hit never lowers HP; the only way HP changes is
        // scorch setting it to 0.
        if (scorched || !isAlive()) return;

        Char charSource = culprit(src, pos);
        // Fire-type sources scorch the mound and still alert all mounds; because culprit maps a
        // Bomb to the hero, a bomb blast targets the hero.
        if (src instanceof Burning || src instanceof Fire || src instanceof Bomb
                || src instanceof WandOfFireblast || src instanceof Blazing) {
            scorch();
            trigger(charSource);
            return;
        }

        // Any other hit still alerts every mound even though it does no harm, then shows the
        // immunity status; the hint appears only when the hero caused the hit.
        trigger(charSource);
        if (sprite != null && sprite.visible) {
            sprite.flash();
            sprite.showStatus(0xFFFF00, Messages.get(TermiteMound.class, "immune_phys"));
        }
        if (charSource == Dungeon.hero) {
            GLog.i(Messages.get(TermiteMound.class, "immune_phys_hint"));
        }
    }

    @Override
    public float spawningWeight() {
        return 0f;
    }

    public void scorch() {
        if (scorched) return;

        // lastMound is worked out before this mound is removed and counts only other mounds that
        // are not yet scorched.
        boolean lastMound = true;
        scorched = true;

        for (Mob mob : Dungeon.level.mobs) {
            if (mob != this && mob instanceof TermiteMound && !((TermiteMound) mob).scorched) {
                lastMound = false;
            }
        }

        boolean visible = Dungeon.level.heroFOV[pos];
        // The cell is saved before destroy so the terrain and drop below use the mound's last
        // position.
        int c = pos;
        if (visible) {
            Sample.INSTANCE.play("fpd/mp3/mobs/jungle/jm_termite_scorch.mp3", 1f, Random.Float(0.96f, 1.04f));
        }

        HP = 0;
        destroy();
        if (sprite != null) {
            sprite.killAndErase();
        }

        if (Dungeon.level instanceof JungleLevel) {
            ((JungleLevel) Dungeon.level).addBurntMound(c);
        }
        // Replaces the terrain at the mound's cell and redraws it, so the burnt cell shows at
        // once.
        Level.set(c, 9);
        GameScene.updateMap(c);

        // Example: with three mounds, the first two burnt only log "burnt" when visible; the third
        // finds no intact mound and drops the QueenJelly.
        if (lastMound) {
            Heap heap = Dungeon.level.drop(new QueenJelly(), c);
            if (heap != null && heap.sprite != null) {
                heap.sprite.drop();
            }
            GLog.p(Messages.get(TermiteMound.class, "queen_dead"));
        } else if (visible) {
            GLog.i(Messages.get(TermiteMound.class, "burnt"));
        }
    }

    @Override
    public void storeInBundle(Bundle bundle) {
        // Keys here must match restoreFromBundle exactly, or the target and timers reset after
        // loading.
        super.storeInBundle(bundle);
        bundle.put("scorched", scorched);
        bundle.put("target_id", targetId);
        bundle.put("spawn_timer", spawnTimer);
        bundle.put("calm_timer", calmTimer);
    }

    @Override
    public void restoreFromBundle(Bundle bundle) {
        super.restoreFromBundle(bundle);
        scorched = bundle.getBoolean("scorched");
        targetId = bundle.getInt("target_id");
        spawnTimer = bundle.getInt("spawn_timer");
        calmTimer = bundle.getInt("calm_timer");
    }
}
