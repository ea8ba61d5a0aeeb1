/*
 * Binds an enemy with a weapon skill: the hero picks a visible enemy between distance 2 and weapon
 * reach, roots it for 3 turns and strikes it, and a survivor stays bound. doAction refuses during
 * cooldown, releases an active bind, or opens the cell selector. Each act counts the cooldown
 * down, then ends the bind through release, which also starts a 6-turn cooldown, if the hero
 * moved, the enemy died or drifted out of range, or bindTurns ran out. The tether effect is
 * transient and rebuilt by showBound when missing, and isWhipBound lets other code ask whether a
 * live bind exists.
 */
package com.obletra.shatteredpixeldungeon.actors.buffs.specialweaponbuffs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Roots;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.skillfx.SkillFx;
import com.obletra.shatteredpixeldungeon.effects.skillfx.TightenFx;
import com.obletra.shatteredpixeldungeon.items.KindOfWeapon;
import com.obletra.shatteredpixeldungeon.items.weapon.Weapon;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.CellSelector;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.Game;
import com.watabou.utils.Bundle;
import com.watabou.utils.Callback;

import ui.TriggerMethodHelper;

public class Tighten extends SpecialWeaponBuffs {

    /**
     * Only startHeroPos, bindTurns and cooldown are written to the bundle; boundEnemy is not.
     */
    public Char boundEnemy;
    /**
     * -1 marks no recorded position, and act skips the movement check while it holds.
     */
    public int startHeroPos = -1;
    public float bindTurns = 3f;
    public float cooldown = 0f;
    {
        iconNum = 4;
    }

    /**
     * Not saved; showBound recreates the effect on a later act if the bind is still active.
     */
    private transient TightenFx fx;

    /**
     * A bind whose enemy has died counts as unbound.
     */
    public static boolean isWhipBound(Hero hero) {
        if (hero == null) {
            return false;
        }
        Tighten tighten = hero.buff(Tighten.class);
        return tighten != null && tighten.boundEnemy != null && tighten.boundEnemy.isAlive();
    }

    private final CellSelector.Listener tightenListener = new CellSelector.Listener() {
        @Override
        public void onSelect(Integer target) {
            if (target == null) return;

            Char enemy = Actor.findChar(target);
            if (enemy == null || enemy == Dungeon.hero || !Dungeon.level.heroFOV[target]) {
                GLog.w(Messages.get(SpecialWeaponBuffs.class, "bad_target"));
                return;
            }
            Weapon w = (Weapon) Dungeon.hero.belongings.weapon;
            // With no weapon the reach defaults to 3.
            int reach = (w != null) ? w.reachFactor(Dungeon.hero) : 3;
            int distNow = Dungeon.level.distance(Dungeon.hero.pos, target);
            // Example: with reach 3 only distances 2 and 3 pass; an adjacent enemy at distance 1
            // is refused, as is one at distance 4.
            if (distNow < 2 || distNow > reach) {
                GLog.w(Messages.get(Tighten.class, "range_req", reach));
                return;
            }
            // The hero stays busy until runBind spends the turn, whether it runs from the effect
            // or from the sprite attack.
            Dungeon.hero.busy();
            final Char targetEnemy = enemy;
            final Callback runBind = new Callback() {
                @Override
                public void call() {
                    runBind(targetEnemy);
                }
            };
            if (Dungeon.hero.sprite != null && targetEnemy.sprite != null && targetEnemy.sprite.visible) {
                SkillFx.attackAnim(Dungeon.hero, targetEnemy.pos);
                fx = new TightenFx(Dungeon.hero, targetEnemy, reach, runBind);
                fx.play();
            } else {
                Dungeon.hero.sprite.attack(targetEnemy.pos, runBind);
            }
        }

        void runBind(Char targetEnemy) {
            // Roots last 3 turns, the same as the starting bindTurns, and go on before the strike.
            Buff.affect(targetEnemy, Roots.class, 3f);
            Dungeon.hero.attack(targetEnemy, 1f, 0f, Char.INFINITE_ACCURACY);

            // A kill releases the effect without calling release, so no cooldown starts.
            if (targetEnemy.isAlive()) {
                boundEnemy = targetEnemy;
                startHeroPos = Dungeon.hero.pos;
                bindTurns = 3f;
                GLog.i(Messages.get(Tighten.class, "bound"));
            } else {
                releaseFx();
            }
            Dungeon.hero.spendAndNext(Dungeon.hero.attackDelay());
            updateWeaponBuffUI();
        }
        @Override
        public String prompt() {
            return Messages.get(Tighten.class, "prompt");
        }
    };

    /**
     * Clears the bind, removes any Roots buff on the enemy and starts the cooldown; every caller
     * passes 6.
     */
    private void release(float cd) {
        releaseFx();
        if (boundEnemy != null && boundEnemy.buff(Roots.class) != null) {
            boundEnemy.buff(Roots.class).detach();
        }
        boundEnemy = null;
        startHeroPos = -1;
        bindTurns = 3f;
        startCooldown(cd);
    }

    private void releaseFx() {
        if (fx != null) {
            fx.release();
            fx = null;
        }
    }

    private TightenFx showBound(int reach) {
        // A new effect is built only when none is running, or the current one has ended or is
        // releasing, and only when both sprites exist inside a GameScene; otherwise the old effect
        // or null is returned.
        if (fx == null || fx.ended() || fx.releasing()) {
            if (boundEnemy != null && Dungeon.hero.sprite != null
                    && boundEnemy.sprite != null && Game.scene() instanceof GameScene) {
                fx = new TightenFx(Dungeon.hero, boundEnemy, reach, null, true);
                fx.play();
            }
        }
        return fx;
    }

    private void startCooldown(float t) {
        cooldown = t;
        updateWeaponBuffUI();
    }

    @Override
    public boolean act() {
        // super.act runs first and its result is ignored; this method returns true on every path.
        super.act();
        if (Dungeon.hero == null) {
            detach();
            return true;
        }
        // After a release, a cooldown of 6 allows the next bind once six acts have passed.
        if (cooldown > 0) {
            cooldown--;
            updateWeaponBuffUI();
        }
        if (boundEnemy != null) {
            // Any step away from the cell where the bind began ends it.
            if (startHeroPos != -1 && Dungeon.hero.pos != startHeroPos) {
                GLog.i(Messages.get(this, "moved_release"));
                release(6f);
                return true;
            }
            KindOfWeapon w = Dungeon.hero.belongings.weapon;
            int reach = (w != null) ? w.reachFactor(Dungeon.hero) : 3;
            // The leash is one beyond reach: with reach 3 a distance of 4 holds, but 5 releases.
            if (!boundEnemy.isAlive() || Dungeon.level.distance(Dungeon.hero.pos, boundEnemy.pos) > reach + 1) {
                GLog.i(Messages.get(this, "released"));
                release(6f);
                return true;
            }
            // Example: starting from 3, the first two acts leave 2 and 1 and pulse the effect, and
            // the third reaches 0 and releases.
            bindTurns--;
            if (bindTurns <= 0f) {
                GLog.i(Messages.get(this, "expired"));
                release(6f);
                return true;
            }
            TightenFx f = showBound(reach);
            if (f != null) f.pulse();
        }
        return true;
    }

    @Override
    public String actionName() {
        return Messages.get(this, (boundEnemy != null) ? "action_release" : "action_bind");
    }

    @Override
    public void doAction() {
        if (cooldown > 0) {
            GLog.w(Messages.get(this, "cooldown", (int) Math.ceil(cooldown)));
            return;
        }
        if (boundEnemy != null) {
            GLog.i(Messages.get(this, "manual_release"));
            release(6f);
            return;
        }
        GameScene.selectCell(tightenListener);
    }

    @Override
    public String getOverlayText() {
        return cooldown > 0 ? String.valueOf((int) Math.ceil(cooldown)) : TriggerMethodHelper.getTooltip(this);
    }

    @Override
    public void detach() {
        // Mirrors release but starts no cooldown, because the buff itself is going away.
        releaseFx();
        if (boundEnemy != null && boundEnemy.buff(Roots.class) != null) {
            boundEnemy.buff(Roots.class).detach();
        }
        boundEnemy = null;
        startHeroPos = -1;
        bindTurns = 3f;
        super.detach();
    }

    @Override
    public void storeInBundle(Bundle bundle) {
        super.storeInBundle(bundle);
        // The keys must match the ones read in restoreFromBundle.
        bundle.put("startHeroPos", startHeroPos);
        bundle.put("bindTurns", bindTurns);
        bundle.put("cooldown", cooldown);
    }

    @Override
    public void restoreFromBundle(Bundle bundle) {
        super.restoreFromBundle(bundle);
        startHeroPos = bundle.getInt("startHeroPos");
        bindTurns = bundle.getFloat("bindTurns");
        cooldown = bundle.getFloat("cooldown");
    }
}
