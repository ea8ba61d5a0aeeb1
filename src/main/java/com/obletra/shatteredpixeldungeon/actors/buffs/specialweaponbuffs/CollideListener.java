/*
 * Handles the cell picked for the collide action. It checks the target and works out a jump
 * distance from the hero's STR surplus over the weapon's requirement. It then picks a landing cell
 * within that distance and within weapon reach of the target. With no movement the hero attacks in
 * place; otherwise a dash effect plays and the sprite jumps, and CollideCallback finishes on
 * landing. forwardStrike resolves the hit, sets the owner's cooldown, debuffs the hero and knocks
 * the target back through onHit. Once the checks pass, every path ends with spendAndNext.
 */
package com.obletra.shatteredpixeldungeon.actors.buffs.specialweaponbuffs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Invisibility;
import com.obletra.shatteredpixeldungeon.actors.buffs.Vulnerable;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.skillfx.CollideFx;
import com.obletra.shatteredpixeldungeon.effects.skillfx.SkillFx;
import com.obletra.shatteredpixeldungeon.elemental.reactions.Fragile;
import com.obletra.shatteredpixeldungeon.items.wands.WandOfBlastWave;
import com.obletra.shatteredpixeldungeon.items.weapon.Weapon;
import com.obletra.shatteredpixeldungeon.mechanics.Ballistica;
import com.obletra.shatteredpixeldungeon.mechanics.damagedis.DamageInterceptorBuff;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.CellSelector;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.ui.AttackIndicator;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Callback;

// 冲撞技能的选格监听：冲向目标并撞击它
class CollideListener extends CellSelector.Listener {

    final Collide owner;
    public CollideListener(Collide collide) {
        this.owner = collide;
    }

    /**
     * Knockback happens only if the strike left the target alive, but the turn is spent either
     * way.
     */
    private void knockTarget(Char ch) {
        if (ch.isAlive()) {
            onHit(Dungeon.hero, ch, 0);
        }
        Dungeon.hero.spendAndNext(Dungeon.hero.attackDelay());
    }

    /**
     * Plays the dash effect, a sound and an attack animation toward the target if there is one. It
     * then jumps the sprite to the landing cell with zero height over 0.1 seconds, and
     * CollideCallback runs on landing.
     */
    private void dashAndJump(CollideFx[] fxs, Char des, int desIndex, int jumpDis) {
        if (fxs[0] != null) {
            fxs[0].dash();
        }
        Sample.INSTANCE.play("sounds/miss.mp3");
        if (des != null) {
            SkillFx.attackAnim(Dungeon.hero, des.pos);
        }
        Hero h = Dungeon.hero;
        h.sprite.jump(h.pos, desIndex, 0f, 0.1f,
                new CollideCallback(this, desIndex, jumpDis, des, fxs));
    }

    void forwardStrike(Char des, int jumpDis, CollideFx fxs) {
        AttackIndicator.target(des);

        int dmg = Dungeon.hero.drRoll();
        Hero h = Dungeon.hero;
        // The multiplier argument is (STR - 15) * 0.1 + 1, read from the STR field, e.g. STR 18
        // gives 1.3 and STR 10 gives 0.5; accuracy is set to infinite.
        boolean hit = h.attack(des, (h.STR - 15) * 0.1f + 1 * 1f, dmg, Char.INFINITE_ACCURACY);

        Invisibility.dispel();

        // Cooldown is set here on hit or miss, and only here, so a dash that never reaches a
        // strike costs no cooldown.
        owner.cooldown = owner.getCooldownTurns();
        if (!hit) {
            if (fxs != null) {
                fxs.end();
            }
            Dungeon.hero.spendAndNext(Dungeon.hero.attackDelay());
        } else {
            // A strike without moving gives the hero one turn of Vulnerable. A dash gives Fragile
            // for 3, plus one layer per tile beyond the first, e.g. a jump of 3 adds 2 layers.
            if (jumpDis==0){
                Buff.affect(Dungeon.hero, Vulnerable.class, 1f);
            }
            else {
                DamageInterceptorBuff d = Buff.affect(Dungeon.hero, Fragile.class, 3f);
                if (jumpDis > 1){
                    d.layers += jumpDis - 1;
                }
            }
            Sample.INSTANCE.play("sounds/hit_strong.mp3");
            // While the effect is still running, knockback waits for its impact callback;
            // otherwise it shakes the screen and knocks back at once.
            if (fxs != null && !fxs.ended()) {
                fxs.impact(() -> knockTarget(des));
            } else {
                PixelScene.shake(2, 0.1f);
                knockTarget(des);
            }
        }
    }

    // 将被撞的目标沿冲撞方向击退
    public void onHit(Char from, Char to, int wrcgEffectCord) {
        // The second trajectory starts at the first one's collision cell and runs through its last
        // path cell, which carries the target on along the line from attacker to target; throwChar
        // moves it with power 2.
        Ballistica trajectory = new Ballistica(from.pos, to.pos, 1);
        Ballistica trajectory2 = new Ballistica(trajectory.collisionPos, trajectory.path.get(trajectory.path.size() - 1),
                7);
        WandOfBlastWave.throwChar(to, trajectory2, 2, true, true, this, null, 0.13f * 2);
    }

    @Override
    public void onSelect(Integer cell) {
        if (cell == null) {
            return;
        }

        Char enemy = Actor.findChar(cell);

        // Target checks apply only to visible cells, so an unseen cell with no character still
        // lets the hero dash toward it with enemy left null.
        if (Dungeon.level.heroFOV[cell]) {
            if (enemy == null) {
                GLog.w(Messages.get("ability_no_target"));
                return;
            } else if (enemy == Dungeon.hero || Dungeon.hero.isCharmedBy(enemy)) {
                GLog.w(Messages.get("ability_no_target"));
                return;
            }
        }

        Weapon wep = (Weapon) Dungeon.hero.belongings.weapon();
        // Positive when the hero exceeds the weapon's STR requirement; with no weapon the surplus
        // is 0 and reach is 1.
        int strDeficit = (wep != null ? Dungeon.hero.STR() - wep.STRReq() : 0);
        int reachfactor = wep != null ? wep.reachFactor(Dungeon.hero) : 1;
        int jumpDis = 1;
        int str = 2, s = 2;
        // Thresholds grow by 3, 4, 5 and so on: a surplus of 2 gives jump 2, 5 gives 3, 9 gives 4
        // and 14 gives 5. A surplus under 2, including a negative one, keeps jump 1.
        while (strDeficit >= str) {
            jumpDis = s;
            s++;
            str += s;
        }
        // When rooted, only the hero's own cell can qualify, which forces an attack in place.
        if (Dungeon.hero.rooted) {
            jumpDis = 0;
        }

        int minDist = -1;
        int chosenCell = -1;
        // Scans every level cell for one within jump range of the hero and within reach of the
        // target cell.
        for (int i = 0; i < Dungeon.level.length(); i++) {
            int dist = Dungeon.level.distance(Dungeon.hero.pos, i);
            if (dist <= jumpDis && Dungeon.level.distance(i, cell) <= reachfactor) {
                // Occupied cells are skipped, and so are impassable ones unless the hero is flying
                // and the cell is marked avoid. The hero's own cell is never skipped.
                if (i != Dungeon.hero.pos &&
                        (Actor.findChar(i) != null || (!Dungeon.level.passable[i] && (!Dungeon.level.avoid[i] || !Dungeon.hero.flying)))) {
                    continue;
                }
                if (chosenCell == -1) {
                    chosenCell = i;
                    minDist = dist;
                } else {
                    // Prefers the cell closest to the target by true distance and breaks ties by
                    // the smaller grid step from the hero. For example, two cells at true distance
                    // 1 lying 2 and 1 steps away resolve to the 1-step cell.
                    float trueDist = Dungeon.level.trueDistance(i, cell);
                    float bestTrueDist = Dungeon.level.trueDistance(chosenCell, cell);
                    if (trueDist < bestTrueDist || (trueDist == bestTrueDist && dist < minDist)) {
                        chosenCell = i;
                        minDist = dist;
                    }
                }
            }
        }

        // No landing cell is found: the hero gets a warning and spends no time.
        if (chosenCell == -1) {
            GLog.w(Messages.get("ability_target_range"));
            if (Dungeon.hero.rooted) {
                PixelScene.shake(1, 1);
            }
            return;
        }

        int jDist = Dungeon.level.distance(Dungeon.hero.pos, chosenCell);
        // The hero is marked busy before any animation starts, so input waits until spendAndNext
        // ends the action.
        Dungeon.hero.busy();

        Callback callback;
        Hero hero = Dungeon.hero;
        // The effect is built only when the needed sprites exist; without it the jump callback
        // runs directly.
        boolean fxInit = hero.sprite != null && (enemy == null || enemy.sprite != null);
        // A one-element array lets lambdas created now read the effect that is assigned afterward.
        final CollideFx[] fxs = new CollideFx[1];
        if (jDist == 0) { // 未运动
            if (enemy == null || !hero.canAttack(enemy)) {
                hero.spendAndNext(hero.attackDelay());
                return; // cooldown 时间不会增加
            } else { // 攻击
                if (fxInit) {
                    CollideFx fx = new CollideFx(Dungeon.hero, enemy, chosenCell, false, null);
                    fxs[0] = fx;
                    fx.play();
                }
                // The attack animation finishes first, then forwardStrike runs with distance 0,
                // which takes the Vulnerable branch.
                Dungeon.hero.sprite.attack(enemy.pos, () -> {
                    Dungeon.hero.sprite.idle();
                    forwardStrike(enemy, 0, fxs[0]);
                });
            }
        } else {
            final int dest = chosenCell;
            // With an effect the callback is handed to the CollideFx; otherwise it is called
            // immediately below.
            callback = () -> dashAndJump(fxs, enemy, dest, jDist);
            if (fxInit) {
                CollideFx fx = new CollideFx(Dungeon.hero, enemy, chosenCell, true, callback);
                fxs[0] = fx;
                fx.play();
            } else {
                callback.call();
            }
        }
    }

    @Override
    public String prompt() {
        return Messages.get(Collide.class, "prompt");
    }
}
