/*
 * A hero buff that runs a three-stage line skill: layThread draws a short straight thread from the
 * hero (IDLE to THREAD_LAID), fireNeedle sends a needle along it that hits enemies and can pierce
 * the hero (to NEEDLE_LODGED), and executeDash damages enemies on the line and moves the hero to
 * its end (back to IDLE). Each step costs sand, taken from a float pool capped at 240 when the
 * hero has STRIDER_T3_3, otherwise from DustChargeBuff. The action button calls doAction, which
 * picks the needle or the dash by stage, while act regenerates sand and retracts the wire once the
 * hero is on another depth or branch. The transient needleLaunchInFlight flag blocks new actions
 * and retraction until an animated needle resolves. The bundle keeps the wire and the pool, and
 * fx(true) redraws the visuals afterwards.
 */
package com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.blobs.DustGas;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Paralysis;
import com.obletra.shatteredpixeldungeon.actors.buffs.Slow;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroSubClass;
import com.obletra.shatteredpixeldungeon.actors.hero.Talent;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.clocktower.ChandelierSpider;
import com.obletra.shatteredpixeldungeon.effects.skillfx.CrochetNeedleFx;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.traits.DustManipulationTrait;
import com.obletra.shatteredpixeldungeon.mechanics.Ballistica;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.NewMissilesSpriteSheet;
import com.obletra.shatteredpixeldungeon.ui.ActionIndicator;
import com.obletra.shatteredpixeldungeon.ui.BuffIndicator;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.Image;
import com.watabou.noosa.TextureFilm;
import com.watabou.noosa.Visual;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Bundle;
import com.watabou.utils.PathFinder;
import com.watabou.utils.Random;

import java.util.ArrayList;
import java.util.HashSet;

import Easing2.Interpolation;

/**
 * Implementing ActionIndicator.Action lets the on-screen action button show this buff's icon and
 * label and call doAction.
 */
public class CrochetStriderBuff extends Buff implements ActionIndicator.Action {

    /**
     * Stages move IDLE to THREAD_LAID in layThread, THREAD_LAID to NEEDLE_LODGED in the needle
     * commit, and back to IDLE in executeDashWithBaseDamage or retractWire.
     */
    public enum Stage {
        IDLE,
        THREAD_LAID,
        NEEDLE_LODGED
    }

    /**
     * storeInBundle writes and restoreFromBundle reads these same keys, so the two lists must stay
     * in step.
     */
    private static final String CROCHET_STAGE = "crochet_stage";
    private static final String CROCHET_START = "crochet_start";
    private static final String CROCHET_END = "crochet_end";
    private static final String CROCHET_LINE = "crochet_line";
    private static final String CROCHET_WALLS = "crochet_walls";
    private static final String CROCHET_DEPTH = "crochet_depth";
    private static final String WIRE_BRANCH = "wire_branch";
    private static final String CROCHET_IND_SAND = "crochet_ind_sand";

    /**
     * startCell and endCell stay -1 and the arrays stay empty whenever the stage is IDLE.
     */
    private Stage stage = Stage.IDLE;
    private int startCell = -1;
    private int endCell = -1;
    /**
     * lineCells holds the thread in path order, with index 0 being the hero's cell when the thread
     * was laid, so the loops over enemies start at index 1.
     */
    private int[] lineCells = new int[0];
    private int[] wallCells = new int[0];
    /**
     * The depth and branch the wire was laid on; a mismatch with Dungeon makes act, fireNeedle and
     * the dash retract the wire.
     */
    private int wireDepth = -1;
    private int wireBranch = 0;

    /**
     * Used only while usesIndependentPool is true; it starts full at 240 and is also reset to 240
     * when a save has no value for it.
     */
    private float independentSand = 240f;
    /**
     * These handles are not saved, so after loading they are null and fx(true) rebuilds them from
     * the saved cells.
     */
    private transient CrochetNeedleFx activeThreadFx = null;
    private transient CrochetNeedleFx activeNeedleFx = null;
    /**
     * Stays true from the start of an animated needle until its finishTurn runs, and blocks
     * doAction, layThread, fireNeedleWithBaseDamage and retractWire.
     */
    private transient boolean needleLaunchInFlight = false;
    /**
     * Starting at -1 makes the first act always refresh the quickslot, because dustSand never
     * returns a negative value.
     */
    private transient int lastObservedSand = -1;

    {
        type = buffType.POSITIVE;
        // Keeps the wire and the pool across a revive.
        revivePersists = true;
    }

    public CrochetStriderBuff() {
        super();
    }

    /**
     * Returns null for a null hero; otherwise it returns the buff already attached or attaches a
     * new one, so callers never get a second instance.
     */
    public static CrochetStriderBuff getOrAttach(Hero hero) {
        if (hero == null) return null;
        CrochetStriderBuff buff = hero.buff(CrochetStriderBuff.class);
        if (buff == null) {
            buff = Buff.affect(hero, CrochetStriderBuff.class);
        }
        return buff;
    }

    @Override
    public int icon() {
        return BuffIndicator.NONE;
    }

    /**
     * Blue while the thread is laid; NEEDLE_LODGED and IDLE both get the other color.
     */
    @Override
    public int indicatorColor() {
        return stage == Stage.THREAD_LAID ? 0x5B86D6 : 0xB84A7A;
    }

    @Override
    public Visual primaryVisual() {
        Image icon = new Image("fpd/png/new_projectiles.png");
        TextureFilm film = NewMissilesSpriteSheet.film;
        icon.frame(film.get(NewMissilesSpriteSheet.CROCHET_NEEDLE));
        return icon;
    }

    /**
     * Every stage other than THREAD_LAID gets the dash label, IDLE included, even though doAction
     * does nothing while IDLE.
     */
    @Override
    public String actionName() {
        return stage == Stage.THREAD_LAID
                ? Messages.get(this, "action_fire_needle")
                : Messages.get(this, "action_dash_slash");
    }

    @Override
    public void doAction() {
        Hero hero = ownerHero();
        if (hero == null || !hero.isAlive()) return;
        // While an animated needle is still in flight, a second press is ignored, so the needle's
        // commit cannot be skipped by starting a dash.
        if (needleLaunchInFlight) return;

        if (stage == Stage.THREAD_LAID) {
            fireNeedle(hero, true);
        } else if (stage == Stage.NEEDLE_LODGED) {
            executeDash(hero, true);
        }
    }

    /**
     * Runs once per TICK for as long as the buff is attached; it never detaches itself, even for a
     * hero who is not a Dust Strider.
     */
    @Override
    public boolean act() {
        Hero hero = ownerHero();
        // For any other subclass it only takes the action button away; the wire and the pool are
        // left as they are.
        if (hero == null || hero.subClass != HeroSubClass.DUST_STRIDER) {
            ActionIndicator.clearAction(this);
            spend(TICK);
            return true;
        }

        if (hasActiveWire()) {
            if (wireDepth != Dungeon.depth || wireBranch != Dungeon.branch) {
                retractWire();
            }
        }

        // the independent pool regenerates faster while standing in dust gas
        if (usesIndependentPool() && independentSand < 240f) {
            // Regeneration per tick is 1 sand, or 2 in dust gas, capped at 240; for example 239.5
            // becomes 240, not 241.5.
            float regen = DustGas.isInDustGas(hero.pos) ? 2f : 1f;
            independentSand = Math.min(240f, independentSand + regen);
        }

        // The quickslot is refreshed only when the floored sand value changes, not on every tick.
        int current = dustSand();
        if (current != lastObservedSand) {
            lastObservedSand = current;
            Item.updateQuickslot();
        }

        // Claims the button back whenever another action has taken it and a wire is still up.
        if (hasActiveWire() && ActionIndicator.action != this) {
            ActionIndicator.setAction(this);
        }

        spend(TICK);
        return true;
    }

    /**
     * Only redraws the lasting thread or needle visual for a wire on the current level once the
     * scene and the hero sprite exist, and only when no live effect is already held, so repeated
     * calls do not stack copies.
     */
    @Override
    public void fx(boolean on) {
        if (!on) return;
        Char owner = ownerHero();
        if (owner == null || !hasActiveWire()) return;
        if (wireDepth != Dungeon.depth || wireBranch != Dungeon.branch) return;
        if (startCell < 0 || endCell < 0) return;
        if (GameScene.scene == null || owner.sprite == null || owner.sprite.parent == null) return;

        if (stage == Stage.THREAD_LAID && (activeThreadFx == null || !activeThreadFx.isVisualAlive())) {
            activeThreadFx = CrochetNeedleFx.showThreadFrom(owner, startCell, endCell, null, null, null);
        }
        if (stage == Stage.NEEDLE_LODGED && (activeNeedleFx == null || !activeNeedleFx.isVisualAlive())) {
            activeNeedleFx = CrochetNeedleFx.showNeedleFrom(owner, startCell, endCell, null, null, true, null);
        }
    }

    public boolean hasActiveWire() {
        return stage == Stage.THREAD_LAID || stage == Stage.NEEDLE_LODGED;
    }

    /**
     * Unlike hasActiveWire, this also requires the wire's depth and branch to match the current
     * level.
     */
    public boolean hasActiveWireOnCurrentLevel() {
        return hasActiveWire() && wireDepth == Dungeon.depth && wireBranch == Dungeon.branch;
    }

    public Stage stage() {
        return stage;
    }

    /**
     * The float pool is floored and clamped to 0 through 240, so 59.7 counts as 59 and fails a
     * 60-sand check. Without the talent the value comes from DustChargeBuff, which getOrAttach may
     * create.
     */
    public int dustSand() {
        Hero hero = ownerHero();
        if (hero == null) return 0;
        if (usesIndependentPool()) {
            return Math.max(0, Math.min(240, (int) Math.floor(independentSand)));
        }
        DustChargeBuff charge = DustChargeBuff.getOrAttach(hero);
        return charge != null ? charge.availableDustSand() : 0;
    }

    /**
     * A zero or negative amount always succeeds without touching either pool; a null owner always
     * fails.
     */
    public boolean spendSand(int amount) {
        if (amount <= 0) return true;
        Hero hero = ownerHero();
        if (hero == null) return false;

        if (usesIndependentPool()) {
            // The small tolerance lets float rounding pass: at 59.99995 a cost of 60 is accepted
            // and the pool clamps to 0 instead of going negative.
            if (independentSand + 0.0001f < amount) return false;
            independentSand = Math.max(0f, independentSand - amount);
            Item.updateQuickslot();
            BuffIndicator.refreshHero();
            return true;
        }

        DustChargeBuff charge = DustChargeBuff.getOrAttach(hero);
        // Refresh happens only when DustChargeBuff accepted the spend.
        boolean ok = charge != null && charge.spendDustSand(amount);
        if (ok) {
            Item.updateQuickslot();
            BuffIndicator.refreshHero();
        }
        return ok;
    }

    /**
     * With the float pool, a gain is doubled in dust gas and capped at 240, so 30 becomes 60.
     * Without it, the amount goes to DustChargeBuff as a cooldown reduction instead of sand.
     */
    public void gainSand(int amount) {
        if (amount <= 0) return;
        Hero hero = ownerHero();
        if (hero == null) return;

        if (usesIndependentPool()) {
            int gain = DustGas.isInDustGas(hero.pos) ? amount * 2 : amount;
            independentSand = Math.min(240f, independentSand + gain);
            Item.updateQuickslot();
            BuffIndicator.refreshHero();
            return;
        }

        DustChargeBuff charge = DustChargeBuff.getOrAttach(hero);
        if (charge != null) {
            charge.reduceCooldown(amount);
        }
        Item.updateQuickslot();
    }

    /**
     * Copies sand earned elsewhere into the float pool with the same dust gas doubling; it does
     * nothing unless the float pool is in use.
     */
    public void mirrorExternalSandGain(int amount) {
        if (amount <= 0 || !usesIndependentPool()) return;
        Hero hero = ownerHero();
        if (hero == null) return;
        int gain = DustGas.isInDustGas(hero.pos) ? amount * 2 : amount;
        independentSand = Math.min(240f, independentSand + gain);
        Item.updateQuickslot();
        BuffIndicator.refreshHero();
    }

    /**
     * Raises the float pool to at least what DustChargeBuff currently offers and never lowers it.
     * It reads that buff with owner.buff, so it does not attach one.
     */
    public void onIndependentPoolUnlocked() {
        Char owner = ownerHero();
        if (owner != null) {
            DustChargeBuff charge = owner.buff(DustChargeBuff.class);
            if (charge != null) {
                independentSand = Math.max(independentSand, charge.availableDustSand());
            }
        }
        Item.updateQuickslot();
        BuffIndicator.refreshHero();
    }

    /**
     * Rank 1 or more of STRIDER_T3_3 switches every sand read and spend in this class to the float
     * pool.
     */
    public boolean usesIndependentPool() {
        Hero hero = ownerHero();
        return hero != null && hero.pointsInTalent(Talent.STRIDER_T3_3) >= 1;
    }

    /**
     * Traces from the hero toward targetCell and keeps at most 7 cells (path indices 0 to 6)
     * including the hero's own. A cell on the outer row or column of the map stops the trace,
     * while solid cells are only recorded and do not stop it. Needs at least 2 cells. It spends
     * the sand, replaces any previous wire and then applies slow or paralysis to the enemies on
     * it.
     */
    public boolean layThread(Hero hero, int targetCell, boolean useTurn) {
        if (hero == null || Dungeon.level == null) return false;
        if (needleLaunchInFlight) return false;

        int fromCell = hero.pos;
        if (targetCell == fromCell) return false;

        Ballistica shot = new Ballistica(fromCell, targetCell, Ballistica.WONT_STOP);
        ArrayList<Integer> cells = new ArrayList<>();
        ArrayList<Integer> solids = new ArrayList<>();
        ArrayList<Char> targets = new ArrayList<>();

        int dungeonHi = shot.path.size() - 1;
        // Capping at index 6 keeps the thread to 7 cells however far away targetCell is.
        int upper = Math.min(6, dungeonHi);
        for (int k = 0; k <= upper; k++) {
            int cell = shot.path.get(k);
            if (!Dungeon.level.insideMap(cell)) break;
            int x = cell % Dungeon.level.width();
            int y = cell / Dungeon.level.width();
            // x and y come from the flat cell index; for example, on a width of 32, cell 70 is x
            // 6, y 2.
            if (x <= 0 || y <= 0 || x >= Dungeon.level.width() - 1
                    || y >= Dungeon.level.height() - 1) {
                break;
            }
            cells.add(cell);
            // Index 0 is the hero's cell, so it is never counted as a wall or a target.
            if (k > 0) {
                if (Dungeon.level.solid[cell]) solids.add(cell);
                Char ch = Actor.findChar(cell);
                if (isValidNeedleTarget(hero, ch)) targets.add(ch);
            }
        }

        if (cells.size() < 2) return false;

        // The cost is 60, or 40 at rank 3 of STRIDER_T3_3 when the line crosses no valid target.
        int threadCost = 60;
        if (hero.pointsInTalent(Talent.STRIDER_T3_3) >= 3 && targets.isEmpty()) {
            threadCost = Math.max(0, 40);
        }
        if (dustSand() < threadCost) {
            GLog.w(Messages.get(this, "not_enough_sand", threadCost, dustSand()));
            return false;
        }
        if (!spendSand(threadCost)) return false;

        // The previous wire's visuals and all thread rails are removed before the new line is
        // stored, so only one wire exists at a time.
        clearActiveWireVisualsAndRails();

        int[] newLine = new int[cells.size()];
        for (int i = 0; i < cells.size(); i++) newLine[i] = cells.get(i);
        int[] newWalls = new int[solids.size()];
        for (int i = 0; i < solids.size(); i++) newWalls[i] = solids.get(i);

        startCell = newLine[0];
        endCell = newLine[newLine.length - 1];
        lineCells = newLine;
        wallCells = newWalls;
        wireDepth = Dungeon.depth;
        wireBranch = Dungeon.branch;
        stage = Stage.THREAD_LAID;

        // Rank 1 of STRIDER_T3_1 turns the 1-turn Slow into Paralysis, rank 2 also puts a
        // ThreadRailBuff carrying this line on each target, and rank 3 makes the cast free of
        // time.
        int spiderThrea = hero.pointsInTalent(Talent.STRIDER_T3_1);
        for (Char t : targets) {
            if (spiderThrea >= 1) {
                Buff.prolong(t, Paralysis.class, 1f);
            } else {
                Buff.prolong(t, Slow.class, 1f);
            }
            if (spiderThrea >= 2) {
                Buff.affect(t, ThreadRailBuff.class).setLineCells(newLine);
            }
        }

        ActionIndicator.setAction(this);
        BuffIndicator.refreshHero();
        Item.updateQuickslot();

        // at full talent rank laying the thread costs no turn
        boolean freeTurn = spiderThrea >= 3;
        if (!freeTurn) {
            hero.spend(1f);
        }

        if (GameScene.scene != null && hero.sprite != null && hero.sprite.parent != null) {
            Sample.INSTANCE.play("fpd/mp3/eiv/eiv_thread_cast.mp3", 0.95f, Random.Float(0.96f, 1.04f));

            // With an animation and a real turn cost, the hero stays busy until the effect reports
            // it is ready or finished. The done flag makes sure hero.next runs only once,
            // whichever callback comes first.
            if (useTurn && !freeTurn) {
                hero.curAction = null;
                hero.busy();
                boolean[] done = {false};
                Runnable finishThreadTurn = () -> {
                    if (done[0]) return;
                    done[0] = true;
                    if (hero.isAlive()) {
                        hero.next();
                    }
                };

                activeThreadFx = CrochetNeedleFx.showThreadFrom(
                        hero, startCell, endCell, targets, solids,
                        new CrochetNeedleFx.Listener() {
                            @Override
                            public void onFinish() {
                                finishThreadTurn.run();
                            }

                            @Override
                            public void onThreadReady() {
                                finishThreadTurn.run();
                            }
                        });
                return true;
            }

            activeThreadFx = CrochetNeedleFx.showThreadFrom(hero, startCell, endCell, targets, solids, null);
            if (useTurn && hero.isAlive()) {
                hero.next();
            }
            return true;
        }

        // Without a scene there is no animation, so the turn ends at once; with a free turn
        // hero.next is called without busy.
        if (useTurn && hero.isAlive()) {
            if (!freeTurn) hero.busy();
            hero.next();
        }
        return true;
    }

    /**
     * Scales a fresh damage roll with Interpolation.scaleDamage and factor 1.5f before firing.
     */
    public boolean fireNeedle(Hero hero, boolean useTurn) {
        if (hero == null) return false;
        int baseDamage = Interpolation.scaleDamage(hero.damageRoll(), 1.5f, 1);
        return fireNeedleWithBaseDamage(hero, baseDamage, useTurn);
    }

    /**
     * Sends the needle from the thread's start along a snapshot of the line. It builds an ordered
     * list of steps (each valid enemy once, plus a self-pierce step where the hero stands) and
     * then applies them all in one commit. Without a scene the commit runs at once. With an
     * animation it runs when the needle lodges, or at the latest when the animation ends.
     */
    public boolean fireNeedleWithBaseDamage(Hero hero, int baseDamage, boolean useTurn) {
        if (hero == null || Dungeon.level == null) return false;
        if (needleLaunchInFlight) return false;
        // A THREAD_LAID stage with fewer than 2 cells means there is no line to fly along.
        if (stage != Stage.THREAD_LAID || lineCells.length < 2) return false;
        if (wireDepth != Dungeon.depth || wireBranch != Dungeon.branch) {
            retractWire();
            return false;
        }

        int needleCost = 20;
        if (dustSand() < needleCost) {
            GLog.w(Messages.get(this, "not_enough_sand", needleCost, dustSand()));
            return false;
        }

        int branchT = hero.pointsInTalent(Talent.STRIDER_T3_2);
        int killReward = hero.pointsInTalent(Talent.STRIDER_T3_3);

        // The scan and the commit work on this copy, so later changes to lineCells do not change
        // which cells the needle covers.
        int[] snapshot = lineCells.clone();
        int airborneUntil = startCell;

        ArrayList<NeedleLineStep> steps = new ArrayList<>();
        ArrayList<Char> pathEnemies = new ArrayList<>();
        HashSet<Char> seen = new HashSet<>();
        ArrayList<Integer> solidHits = new ArrayList<>();

        int limit = snapshot.length - 1;
        int cutIdx = limit;
        for (int i = 1; i < snapshot.length; i++) {
            int cell = snapshot[i];
            if (!Dungeon.level.insideMap(cell)) break;
            // Solid cells do not stop the needle; they are only passed to the effect.
            if (Dungeon.level.solid[cell]) solidHits.add(cell);

            // the needle pierces the hero when they stand on the line; below rank 3 it lodges there
            if (cell == hero.pos) {
                steps.add(new NeedleLineStep(true, null));
                // At rank 3 of STRIDER_T3_2 the needle passes through the hero and keeps going, so
                // cutIdx stays at the last cell.
                if (branchT >= 3) {
                    continue;
                }
                cutIdx = i;
                break;
            }

            Char victim = Actor.findChar(cell);
            // seen.add fails for a char already recorded, so a char found twice is hit only once.
            if (isValidNeedleTarget(hero, victim) && seen.add(victim)) {
                steps.add(new NeedleLineStep(false, victim));
                pathEnemies.add(victim);
            }
        }

        // This local endCell shadows the field; the field is set only inside the commit.
        int endCell = snapshot[cutIdx];
        int lodgedIdx = cutIdx;
        Runnable runNeedleCommit;

        boolean animated = useTurn
                && GameScene.scene != null
                && hero.sprite != null
                && hero.sprite.parent != null;

        // Without an animation the sand is taken before anything happens. With one, the spend
        // waits for the commit, and if it fails then, nothing else in the commit runs.
        if (!animated && !spendSand(needleCost)) return false;

        // Both onNeedleLodged and finishTurn call commitImpact, so this flag keeps damage, sand
        // and the stage change from happening twice.
        boolean[] committed = {false};
        Runnable commitImpact = () -> {
            if (committed[0]) return;
            committed[0] = true;
            if (animated && !spendSand(20)) return;

            // pierced counts every hit along the line, enemies and the hero alike, in line order,
            // so the multiplier for each hit depends on how many were hit before it.
            int pierced = 0;
            for (NeedleLineStep step : steps) {
                if (!step.selfPierce) {
                    Char enemy = step.enemy;
                    if (enemy != null && enemy.isAlive()) {
                        pierced++;
                        int dmg = PendulumMark.consumeDamageBonus(hero, enemy,
                                Math.round(baseDamage * pierceMultiplier(pierced, branchT)));
                        DustFiberBuff.spreadToTarget(hero, enemy);
                        // Enemy defense is subtracted after PendulumMark adjusts the damage, and
                        // the result is floored at 0.
                        enemy.damage(Math.max(0, dmg - Char.effectiveDefenseRoll(enemy)), hero);
                        if (!enemy.isAlive()) {
                            grantKillRewards(hero, killReward);
                        }
                    }
                    continue;
                }
                // Once the hero is dead, later steps are skipped, including enemy steps beyond the
                // hero.
                if (!hero.isAlive()) {
                    break;
                }
                pierced++;
                // A self-pierce always deals at least 1 damage; at rank 3 of STRIDER_T3_2 the
                // damage is quartered first, so 9 becomes Math.round(2.25) = 2.
                Buff.affect(hero, CrochetBloodLock.class).setDuration(1f);
                int selfDmg = Math.round(baseDamage * pierceMultiplier(pierced, branchT));
                if (branchT >= 3) {
                    selfDmg = Math.round(selfDmg * 0.25f);
                    Buff.affect(hero, DustFiberBuff.class).setDuration(1f);
                }
                hero.damage(Math.max(1, selfDmg), this);
                // Rank 2 or more gives SpiritForm, or adds a stack to an existing one.
                if (branchT >= 2 && hero.isAlive()) {
                    SpiritForm form = hero.buff(SpiritForm.class);
                    if (form == null) {
                        Buff.affect(hero, SpiritForm.class);
                    } else {
                        form.addStacks(1);
                    }
                }
            }

            // the needle stopped early: shorten the line and drop rails of chars no longer on it
            if (lodgedIdx < snapshot.length - 1) {
                int[] trimmed = new int[lodgedIdx + 1];
                System.arraycopy(snapshot, 0, trimmed, 0, lodgedIdx + 1);
                lineCells = trimmed;
                this.endCell = trimmed[lodgedIdx];
                railLoop:
                for (Char ch : Actor.chars()) {
                    if (ch == null) continue;
                    ThreadRailBuff rail = ch.buff(ThreadRailBuff.class);
                    if (rail != null) {
                        for (int railCell : lineCells) {
                            if (railCell == ch.pos) {
                                rail.setLineCells(lineCells);
                                // Jumping to the next char skips the detach below for a char that
                                // is still on the line.
                                continue railLoop;
                            }
                        }
                        rail.detach();
                    }
                }
            } else {
                lineCells = snapshot;
                this.endCell = endCell;
            }

            stage = Stage.NEEDLE_LODGED;
            ActionIndicator.setAction(this);
            BuffIndicator.refreshHero();
            Item.updateQuickslot();
            if (hero.isAlive()) {
                // The needle costs the hero one turn of time, spent inside the commit so that it
                // happens whether the commit came from the animation or ran directly.
                hero.spend(1f);
            }
        };
        runNeedleCommit = commitImpact;

        // The thread visual fades here because the needle visual takes its place.
        if (activeThreadFx != null) {
            activeThreadFx.fadeOut();
            activeThreadFx = null;
        }

        if (animated) {
            needleLaunchInFlight = true;
            hero.curAction = null;
            hero.busy();
            Sample.INSTANCE.play("fpd/mp3/eiv/eiv_needle_pierce.mp3", 1f, Random.Float(0.96f, 1.04f));

            boolean[] finished = {false};
            // This runs at most once, whichever of onFinish or onNeedleSettled comes first. It
            // clears the in-flight flag, makes sure the commit has run, and then gives the turn
            // back.
            Runnable finishTurn = () -> {
                if (finished[0]) return;
                finished[0] = true;
                needleLaunchInFlight = false;
                commitImpact.run();
                if (hero.isAlive()) {
                    hero.next();
                }
            };

            activeNeedleFx = CrochetNeedleFx.showNeedleFrom(
                    hero, airborneUntil, endCell, pathEnemies, solidHits, true,
                    new CrochetNeedleFx.Listener() {
                        @Override
                        public void onNeedleLodged() {
                            commitImpact.run();
                        }

                        @Override
                        public void onFinish() {
                            finishTurn.run();
                        }

                        @Override
                        public void onNeedleSettled() {
                            finishTurn.run();
                        }
                    });
            return true;
        }

        // Without an animation, the effect is drawn only after the damage, if a scene exists, and
        // busy then next closes the turn when useTurn is set.
        runNeedleCommit.run();

        if (GameScene.scene != null && hero.sprite != null && hero.sprite.parent != null) {
            Sample.INSTANCE.play("fpd/mp3/eiv/eiv_needle_pierce.mp3", 1f, Random.Float(0.96f, 1.04f));
            activeNeedleFx = CrochetNeedleFx.showNeedleFrom(
                    hero, airborneUntil, endCell, pathEnemies, solidHits, true, null);
        }

        if (useTurn && hero.isAlive()) {
            hero.busy();
            hero.next();
        }
        return true;
    }

    /**
     * Scales a fresh damage roll with Interpolation.scaleDamage and factor 1.35f before dashing.
     */
    private boolean executeDash(Hero hero, boolean useTurn) {
        if (hero == null) return false;
        int baseDamage = Interpolation.scaleDamage(hero.damageRoll(), 1.35f, 1);
        return executeDashWithBaseDamage(hero, baseDamage, useTurn);
    }

    /**
     * Costs 10 sand, taken before anything else. It hits every enemy on the lodged line once, then
     * clears the wire and moves the hero to a landing cell near the line's end. Damage always
     * lands at once; only the movement waits for the animation.
     */
    private boolean executeDashWithBaseDamage(Hero hero, int baseDamage, boolean useTurn) {
        if (hero == null || Dungeon.level == null) return false;
        if (stage != Stage.NEEDLE_LODGED || lineCells.length < 2) return false;
        if (wireDepth != Dungeon.depth || wireBranch != Dungeon.branch) {
            retractWire();
            return false;
        }

        int dashCost = 10;
        if (dustSand() < dashCost) {
            GLog.w(Messages.get(this, "not_enough_sand", dashCost, dustSand()));
            return false;
        }
        if (!spendSand(dashCost)) return false;
        hero.curAction = null;

        int killReward = hero.pointsInTalent(Talent.STRIDER_T3_3);

        ArrayList<Char> enemies = new ArrayList<>();
        ArrayList<Integer> enemyCells = new ArrayList<>();
        HashSet<Char> seen = new HashSet<>();
        for (int i = 1; i < lineCells.length; i++) {
            int cell = lineCells[i];
            // Cells outside the map are skipped rather than ending the scan, so the rest of the
            // line is still searched.
            if (!Dungeon.level.insideMap(cell)) continue;
            Char ch = Actor.findChar(cell);
            if (ch == null || ch == hero || !ch.isAlive()) continue;
            if (ch.alignment != Char.Alignment.ENEMY && !(ch instanceof ChandelierSpider && ch.alignment != Char.Alignment.ALLY)) continue;
            if (seen.add(ch)) {
                enemies.add(ch);
                enemyCells.add(cell);
            }
        }

        ArrayList<Char> stillOnCell = new ArrayList<>();
        for (int i = 0; i < enemies.size(); i++) {
            Char enemy = enemies.get(i);
            if (!enemy.isAlive()) continue;

            int dmg = PendulumMark.consumeDamageBonus(hero, enemy, baseDamage);
            DustFiberBuff.spreadToTarget(hero, enemy);
            dmg = Math.max(0, dmg - Char.effectiveDefenseRoll(enemy));
            enemy.damage(dmg, hero);

            if (!enemy.isAlive()) {
                grantKillRewards(hero, killReward);
            }
            // Only enemies still on the cell where they were found are passed to the dash effect;
            // any that moved or were removed are left out.
            if (enemy.pos == enemyCells.get(i)) {
                stillOnCell.add(enemy);
            }
        }

        int[] pathCopy = lineCells.clone();
        // The landing cell is found before the wire is cleared, because endCell is reset to -1
        // below.
        int landCell = findLandingCell(hero, endCell, pathCopy);
        int fxStart = startCell;
        int fxEnd = endCell;

        if (activeNeedleFx != null) {
            activeNeedleFx.fadeOut();
            activeNeedleFx = null;
        }

        clearActiveWireVisualsAndRails();

        // The wire is already back to IDLE before the animation plays, so a dash can never be
        // started twice from the same wire.
        stage = Stage.IDLE;
        lineCells = new int[0];
        wallCells = new int[0];
        startCell = -1;
        endCell = -1;
        ActionIndicator.clearAction(this);
        BuffIndicator.refreshHero();
        Item.updateQuickslot();

        if (GameScene.scene != null && hero.sprite != null && hero.sprite.parent != null) {
            hero.busy();
            int finalLandCell = landCell;
            Sample.INSTANCE.play("fpd/mp3/eiv/eiv_dust_dash_slash.mp3", 1f, Random.Float(0.96f, 1.04f));
            boolean[] dashFinished = {false};
            Runnable finishDashLanding = () -> {
                if (dashFinished[0]) return;
                dashFinished[0] = true;
                int cell = finalLandCell;
                // By the time the animation ends, the chosen cell may no longer be usable, so it
                // is chosen again against the saved end cell and path.
                if (cell < 0 || (cell != hero.pos && !DustManipulationTrait.isHeroDashCell(hero, cell))) {
                    cell = findLandingCell(hero, fxEnd, pathCopy);
                }
                if (cell >= 0 && cell != hero.pos) {
                    hero.pos = cell;
                    if (hero.sprite != null) {
                        hero.sprite.place(cell);
                    }
                    if (Dungeon.level != null) {
                        Dungeon.level.occupyCell(hero);
                    }
                    if (hero.fieldOfView != null && hero.mindVisionEnemies != null) {
                        Dungeon.observe();
                        GameScene.updateFog();
                    }
                }
                // Spending the dash's turn is always done here, at landing, even when the hero
                // does not move.
                hero.spend(1f);
                if (useTurn) {
                    hero.next();
                }
            };
            CrochetNeedleFx.showDashFrom(
                    hero, fxStart, fxEnd, stillOnCell, landCell, true, true,
                    new CrochetNeedleFx.Listener() {
                        @Override
                        public void onArrive() {
                            finishDashLanding.run();
                        }

                        @Override
                        public void onFinish() {
                            finishDashLanding.run();
                        }
                    });
            return true;
        }

        // The path without an animation moves the hero at once and updates the view, but does not
        // refresh the fog.
        if (landCell >= 0 && landCell != hero.pos) {
            hero.pos = landCell;
            if (hero.sprite != null) {
                hero.sprite.place(landCell);
            }
            Dungeon.level.occupyCell(hero);
            if (hero.fieldOfView != null && hero.mindVisionEnemies != null) {
                Dungeon.observe();
            }
        }
        hero.spend(1f);
        if (useTurn) {
            hero.next();
        }
        return true;
    }

    /**
     * Each kill grants FlightBuff's dust step flight; at rank 2 or more of STRIDER_T3_3 it also
     * gives 30 sand through gainSand.
     */
    private void grantKillRewards(Hero hero, int killReward) {
        FlightBuff.grantDustStepFlight(hero);
        if (killReward >= 2) {
            gainSand(30);
        }
    }

    /**
     * Living enemies count, and so does a ChandelierSpider that is not an ally, but never the
     * hero.
     */
    private static boolean isValidNeedleTarget(Hero hero, Char ch) {
        return ch != null && ch != hero && ch.isAlive()
                && (ch.alignment == Char.Alignment.ENEMY
                || (ch instanceof ChandelierSpider && ch.alignment != Char.Alignment.ALLY));
    }

    /**
     * The first hit, any index of 0 or less, and a talent rank below 1 all give 1. Otherwise the
     * value comes from Interpolation.diffMulAdd with 0.5 raised to the pierce index: 0.5 for index
     * 1, 0.25 for index 2.
     */
    public static float pierceMultiplier(int pierceIndex, int pierceTalent) {
        if (pierceTalent < 1 || pierceIndex <= 0) return 1f;
        return Interpolation.diffMulAdd(1f,
                (float) Math.pow(0.5, pierceIndex),
                0.8f, 1f);
    }

    /**
     * Tries, in order: the hit cell itself if it is the hero's cell or a valid dash cell; then the
     * valid neighbour of that cell closest to the hero; then the valid path cell furthest along
     * the line; and finally the hero's own cell.
     */
    private static int findLandingCell(Hero hero, int hitCell, int[] path) {
        if (hitCell >= 0 && (hitCell == hero.pos || DustManipulationTrait.isHeroDashCell(hero, hitCell))) {
            return hitCell;
        }
        if (Dungeon.level == null) return hero.pos;

        int best = -1;
        int bestDist = Integer.MAX_VALUE;
        for (int n : PathFinder.NEIGHBOURS8) {
            int cell = hitCell + n;
            if (!DustManipulationTrait.isHeroDashCell(hero, cell)) continue;
            int d = Dungeon.level.distance(cell, hero.pos);
            // The comparison is strict, so on a tie the neighbour found first in NEIGHBOURS8 order
            // wins.
            if (d < bestDist) {
                bestDist = d;
                best = cell;
            }
        }
        if (best >= 0) return best;

        if (path != null) {
            for (int i = path.length - 1; i >= 0; i--) {
                int cell = path[i];
                if (cell == hero.pos || DustManipulationTrait.isHeroDashCell(hero, cell)) {
                    return cell;
                }
            }
        }
        return hero.pos;
    }

    /**
     * Ignored while a needle is in flight, so the pending commit still sees the line. wireDepth
     * and wireBranch are left as they are, which is harmless because hasActiveWire is false from
     * then on.
     */
    public void retractWire() {
        if (needleLaunchInFlight) return;
        clearActiveWireVisualsAndRails();
        stage = Stage.IDLE;
        lineCells = new int[0];
        wallCells = new int[0];
        startCell = -1;
        endCell = -1;
        ActionIndicator.clearAction(this);
        BuffIndicator.refreshHero();
        Item.updateQuickslot();
    }

    private void clearActiveWireVisualsAndRails() {
        if (activeThreadFx != null) {
            activeThreadFx.fadeOut();
            activeThreadFx = null;
        }
        if (activeNeedleFx != null) {
            activeNeedleFx.fadeOut();
            activeNeedleFx = null;
        }
        // Every ThreadRailBuff on any char is removed, not only rails set by the current wire.
        for (Char ch : Actor.chars()) {
            if (ch == null) continue;
            ThreadRailBuff rail = ch.buff(ThreadRailBuff.class);
            if (rail != null) {
                rail.detach();
            }
        }
    }

    /**
     * Removes the visuals, the rails and the action button first, so nothing is left pointing at a
     * detached buff.
     */
    @Override
    public void detach() {
        clearActiveWireVisualsAndRails();
        ActionIndicator.clearAction(this);
        super.detach();
    }

    /**
     * Returns null when the buff sits on a char that is not a Hero, which makes most methods here
     * do nothing.
     */
    private Hero ownerHero() {
        return target instanceof Hero ? (Hero) target : null;
    }

    @Override
    public void storeInBundle(Bundle bundle) {
        super.storeInBundle(bundle);
        // The stage is saved by enum name, so renaming a constant breaks restoring it.
        bundle.put(CROCHET_STAGE, stage.name());
        bundle.put(CROCHET_START, startCell);
        bundle.put(CROCHET_END, endCell);
        bundle.put(CROCHET_LINE, lineCells);
        bundle.put(CROCHET_WALLS, wallCells);
        bundle.put(CROCHET_DEPTH, wireDepth);
        bundle.put(WIRE_BRANCH, wireBranch);
        bundle.put(CROCHET_IND_SAND, independentSand);
    }

    @Override
    public void restoreFromBundle(Bundle bundle) {
        super.restoreFromBundle(bundle);
        // An unknown or missing stage name falls back to IDLE instead of failing the load.
        try {
            stage = Stage.valueOf(bundle.getString(CROCHET_STAGE));
        } catch (Exception e) {
            stage = Stage.IDLE;
        }
        startCell = bundle.getInt(CROCHET_START);
        endCell = bundle.getInt(CROCHET_END);
        lineCells = bundle.getIntArray(CROCHET_LINE);
        // Missing arrays become empty arrays, so loops over lineCells and wallCells never see
        // null.
        if (lineCells == null) lineCells = new int[0];
        wallCells = bundle.getIntArray(CROCHET_WALLS);
        if (wallCells == null) wallCells = new int[0];
        wireDepth = bundle.getInt(CROCHET_DEPTH);
        wireBranch = bundle.getInt(WIRE_BRANCH);
        independentSand = bundle.contains(CROCHET_IND_SAND)
                ? bundle.getFloat(CROCHET_IND_SAND)
                : 240f;
    }

    /**
     * One entry per hit along the needle's path, in line order. It is either a self-pierce with a
     * null enemy or an enemy hit, and the commit uses selfPierce to tell them apart.
     */
    public static final class NeedleLineStep {
        final boolean selfPierce;
        final Char enemy;

        public NeedleLineStep(boolean selfPierce, Char enemy) {
            this.selfPierce = selfPierce;
            this.enemy = enemy;
        }
    }
}
