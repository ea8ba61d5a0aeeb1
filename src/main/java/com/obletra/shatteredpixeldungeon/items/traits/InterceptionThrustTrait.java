/*
 * Strikes an enemy mob that steps away from the hero while adjacent. onCharMove fires for each
 * move, and it triggers when all of these hold: the move starts next to the hero, it ends farther
 * away, the hero is neither paralysed nor magically asleep, and the hero can see the destination
 * cell. The mob then takes 75% of a hero damage roll (at least 1) and, if it survives, is crippled
 * for 2 time units. The intercepting flag blocks re-entry while that strike runs. The other
 * movement hooks are final and forward to MovementHooks with this instance.
 */
package com.obletra.shatteredpixeldungeon.items.traits;

import hooks.GameHookDefaults;
import hooks.MovementHooks;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Cripple;
import com.obletra.shatteredpixeldungeon.actors.buffs.MagicalSleep;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.MovementHook;
import com.watabou.noosa.audio.Sample;

public class InterceptionThrustTrait extends Trait implements MovementHook{
    /**
     * True only while a strike is in progress. If the strike leads to another onCharMove call,
     * that call returns early instead of striking again.
     */
    private boolean intercepting = false;
    @Override
    public final int hookPriority() {
        return GameHookDefaults.getDefaultValue(this);
    }

    @Override
    public int icon() {
        return 19;
    }

    @Override
    public final boolean isBonusViewDistanceOnly() {
        return MovementHooks.allowMovement(this);
    }

    @Override
    public final float modifyActionTimeScale(Char ch, float baseScale) {
        return MovementHooks.modifyCharMoveCost(this, ch, baseScale);
    }

    @Override
    public final float modifySpeed(Hero hero, float speed) {
        return MovementHooks.modifyHeroMoveCost(this, hero, speed);
    }

    @Override
    public final int modifyViewDistance(Hero hero, int distance) {
        return MovementHooks.modifyHeroSteps(this, hero, distance);
    }

    @Override
    public final void onCharMove(Char ch, int step) {
        MovementHooks.onCharStep(this, ch, step);
    }


    @Override
    public final void onHeroMoved(Hero hero) {
        MovementHooks.onHeroStep(this, hero);
    }

    @Override
    public final boolean onStep(Hero hero) {
        return MovementHooks.canHeroMove(this, hero);
    }

    @Override
    public final void postProcessHeroFOV(Hero hero, boolean[] fov, boolean[] visible, int minX, int maxX, int minY, int maxY) {
        MovementHooks.onHeroVisionUpdate(this, hero, fov, visible, minX, maxX, minY, maxY);
    }

    @Override
    public void onCharMove(Char ch, int from, int to) {
        if (!isActive() || intercepting) return;

        // The hero comes from Dungeon, because the char passed in here is the moving enemy, not
        // the trait's owner.
        final Hero hero = Dungeon.hero;
        if (hero == null || !hero.isAlive())
            return;

        // Only living mobs with the ENEMY alignment qualify; allies and neutral mobs can walk away
        // freely.
        if (!(ch instanceof Mob) || !ch.isAlive() || ch.alignment != Char.Alignment.ENEMY)
            return;

        if (Dungeon.level == null) return;


        // Example: a mob at distance 1 from the hero that moves to a cell at distance 2 is both
        // adjacent and moving away. A sidestep that stays at distance 1 is not moving away and
        // does not trigger.
        boolean wasAdjacent = Dungeon.level.adjacent(from, hero.pos);
        int fromDist = Dungeon.level.distance(from, hero.pos);
        int toDist = Dungeon.level.distance(to, hero.pos);

        // The hero must be able to act and must see the destination cell; fieldOfView is checked
        // for null before it is indexed.
        final boolean canTrigger = hero.paralysed == 0
                && hero.buff(MagicalSleep.class) == null
                && hero.fieldOfView != null
                && hero.fieldOfView[to];

        boolean movingAway = toDist > fromDist;

        if (!(wasAdjacent && movingAway && canTrigger)) return;

        intercepting = true;
        // The finally block resets intercepting even if the damage or buff call throws, so one
        // failure cannot leave the trait blocked.
        try {
            if (hero.sprite != null){
                pop(hero);;
            }

            Sample.INSTANCE.play("sounds/hit_stab.mp3");


            // Example: a roll of 5 gives 3.75, which rounds to 4; a roll of 1 gives 0.75, which
            // rounds to 1; a roll of 0 rounds to 0 and the next line raises it to 1.
            int damage = Math.round(hero.damageRoll() * 0.75f);
            damage = Math.max(1, damage);

            ch.damage(damage, hero);

            // Cripple is applied only if the strike did not kill the mob.
            if (ch.isAlive()) {
                Buff.prolong(ch, Cripple.class, 2f);
            }
        } finally {
            intercepting = false;
        }
    }
}
