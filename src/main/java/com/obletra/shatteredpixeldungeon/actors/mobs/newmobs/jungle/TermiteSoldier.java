/*
 * Runs a mound-spawned attacker that chases one character, identified by id, and otherwise walks
 * home and disappears. act switches it to HOMING when its target is lost, more than 6 cells away,
 * idle for over 15 turns or at half HP or less. Homing heads for the nearest intact mound and
 * removes the soldier once it is adjacent, or at once if no mound is left. When an outside
 * character hits it, every mound is alerted and this soldier retargets; each attack applies
 * ArmorBite and resets the idle count.
 */
package com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.jungle;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.sprites.jungle.TermiteSprite;
import com.watabou.utils.Bundle;
import com.watabou.utils.Random;

public class TermiteSoldier extends Mob {

    public AiState HOMING;

    /**
     * Id set by setTarget; -1 means no target, and chooseEnemy then returns null.
     */
    private int targetId;
    /**
     * Rises every hunting turn and resets on attack or retarget, so a soldier that keeps failing
     * to reach its target gives up.
     */
    private int idleTurns;

    {
        spriteClass = TermiteSprite.Soldier.class;

        HT = 6;
        HP = HT;
        defenseSkill = 8;

        EXP = 0;
        maxLvl = -2;

        alignment = Alignment.NEUTRAL;

        mobDamageType = "PIERCE_TYPE";
        setElementalResistance("BLUNT_TYPE", -0.5f);
        setElementalResistance("PIERCE_TYPE", 0.2f);
        setElementalResistance("CHOP_TYPE", -0.2f);
        setElementalResistance("FIRE_ELEMENT", -0.8f);
        setElementalResistance("ICE_ELEMENT", -0.5f);
        setElementalResistance("CORROSION_ELEMENT", -0.5f);
        setElementalResistance("LIGHT_ELEMENT", -0.3f);
        setElementalResistance("DARK_ELEMENT", 0.3f);

        // Assigning the same state to WANDERING means any base-class switch to wandering also
        // sends the soldier home.
        WANDERING = HOMING = new Homing();
        state = HUNTING;

        targetId = -1;
        idleTurns = 0;
    }

    @Override
    public boolean act() {
        if (state == HUNTING) {
            Char target = chooseEnemy();
            idleTurns++;
            // Example: HT is 6, so HT / 2 is 3 and the soldier retreats at 3 HP or less; idleTurns
            // is raised before the check, so the 16th turn with no attack is the one that sends it
            // home.
            if (target == null || Dungeon.level.distance(pos, target.pos) > 6
                    || idleTurns > 15 || HP <= HT / 2) {
                state = HOMING;
            }
        }
        return super.act();
    }

    @Override
    public int attackProc(Char enemy, int damage) {
        int result = super.attackProc(enemy, damage);
        ArmorBite.bite(enemy);
        idleTurns = 0;
        return result;
    }

    @Override
    public int damageRoll() {
        return Random.NormalIntRange(1, 4);
    }

    /**
     * Only the stored target can ever be chosen; nearer foes are ignored, and a dead or missing
     * target gives null, which sends the soldier home on its next act.
     */
    @Override
    public Char chooseEnemy() {
        Actor found = Actor.findById(targetId);
        Char target = found instanceof Char ? (Char) found : null;
        return target != null && target.isAlive() ? target : null;
    }

    @Override
    public int attackSkill(Char target) {
        return 12;
    }

    @Override
    public void damage(int dmg, Object src) {
        // HP is applied first, so the isAlive check below reflects this hit.
        super.damage(dmg, src);

        Char enemy = TermiteMound.culprit(src, pos);
        // Hits from the current target, from termites or with no culprit found cause no
        // retargeting and no alert.
        if (enemy == null || enemy.id() == targetId || enemy instanceof TermiteSoldier
                || enemy instanceof TermiteWorker || enemy instanceof TermiteMound) {
            return;
        }
        TermiteMound.trigger(enemy);
        if (isAlive()) {
            setTarget(enemy);
        }
    }

    /**
     * Returns true only while homing, not while hunting.
     */
    @Override
    public boolean heroShouldInteract() {
        return state == HOMING;
    }

    @Override
    public void beckon(int cell) {
    }

    @Override
    public boolean isTargeting(Char ch) {
        return ch != null && targetId == ch.id() && state == HUNTING && isAlive();
    }

    @Override
    public float spawningWeight() {
        return 0f;
    }

    @Override
    public void storeInBundle(Bundle bundle) {
        super.storeInBundle(bundle);
        bundle.put("target_id", targetId);
        bundle.put("idle_turns", idleTurns);
    }

    @Override
    public void restoreFromBundle(Bundle bundle) {
        super.restoreFromBundle(bundle);
        targetId = bundle.getInt("target_id");
        idleTurns = bundle.getInt("idle_turns");
    }

    /**
     * c must be non-null, since its id is read at once; the method also resets the idle count and
     * puts the soldier back to HUNTING.
     */
    public void setTarget(Char c) {
        targetId = c.id();
        idleTurns = 0;
        state = HUNTING;
    }

    /**
     * Finds the nearest mound not yet scorched by distance, keeping the first found on ties;
     * returns null when every mound has burnt.
     */
    private TermiteMound home() {
        TermiteMound best = null;
        for (Mob m : Dungeon.level.mobs) {
            if (!(m instanceof TermiteMound)) continue;
            TermiteMound mound = (TermiteMound) m;
            if (mound.scorched) continue;
            if (best == null || Dungeon.level.distance(pos, m.pos) < Dungeon.level.distance(pos, best.pos)) {
                best = mound;
            }
        }
        return best;
    }

    private void vanish() {
        destroy();
        if (sprite != null) {
            sprite.killAndErase();
        }
    }

    // walks back to the nearest intact mound and disappears next to it
    public class Homing extends Wandering {
        @Override
        public boolean act(boolean enemyInFOV, boolean justAlerted) {
            enemySeen = false;
            Char home = TermiteSoldier.this.home();
            if (home == null || Dungeon.level.adjacent(pos, home.pos)) {
                vanish();
                return true;
            }
            int oldPos = pos;
            // Steps one cell toward home and spends time by speed; if no step is possible, it
            // waits a full turn and tries again.
            if (getCloser(home.pos)) {
                spend(1f / speed());
                return moveSprite(oldPos, pos);
            }
            spend(1f);
            return true;
        }
    }
}
