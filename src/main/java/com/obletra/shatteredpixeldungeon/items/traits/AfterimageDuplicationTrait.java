/*
 * Leaves an afterimage on the hero's former cell when the hero dodges, or moves more than one cell
 * in a single move. A later hit can spend it to strike the enemy a second time. Only one
 * afterimage is held at a time, in currentAfterimage. An AfterimageActor in the actor queue counts
 * down its lifetime, and may carry a translucent mirror sprite when the hero's sprite is on
 * screen. The first weapon hit of an attack, or a wand hit, on a living enemy uses it up: the
 * enemy takes the hit's damage again (at least 1), and the actor is then destroyed.
 * validateAfterimage throws the afterimage away once the depth changes or the actor has left
 * Actor.all().
 */
package com.obletra.shatteredpixeldungeon.items.traits;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.CellEmitter;
import com.obletra.shatteredpixeldungeon.effects.MagicMissile;
import com.obletra.shatteredpixeldungeon.effects.Speck;
import com.obletra.shatteredpixeldungeon.items.wands.Wand;
import com.obletra.shatteredpixeldungeon.items.weapon.Weapon;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.CombatHook;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.MovementHook;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.MirrorSprite;
import com.watabou.noosa.audio.Sample;

public class AfterimageDuplicationTrait extends Trait implements CombatHook, MovementHook {

    /**
     * The single pending afterimage, or null when none is waiting. It is transient, so it is not
     * saved with the trait.
     */
    private transient AfterimageActor currentAfterimage = null;
    /**
     * Set only while the duplicate strike's enemy.damage call runs, so that a hit hook raised
     * during that call cannot spend another afterimage.
     */
    private transient boolean duplicating = false;

    public static AfterimageActor getCurrentAfterimage(AfterimageDuplicationTrait trait) {
        return trait.currentAfterimage;
    }

    /**
     * Used by AfterimageActor.destroy, which clears the reference only if it still points at that
     * actor.
     */
    public static void clearCurrentAfterimage(AfterimageDuplicationTrait trait) {
        trait.currentAfterimage = null;
    }

    @Override
    public void onHeroDodge(Hero hero, Char enemy) {
        // When the hero dodges, leave an afterimage.
        if (!isActive() || hero == null) {
            return;
        }
        spawnAfterimage(hero.pos);
    }

    @Override
    public void onWandHit(Hero hero, Wand wand, Char enemy, int baseDamage) {
        if (!isActive() || currentAfterimage == null || enemy == null || !enemy.isAlive()) {
            return;
        }
        triggerDuplication(enemy, baseDamage, wand != null ? wand : hero);
    }

    @Override
    public int onWeaponHit(Hero hero, Weapon weapon, Char enemy, int baseDamage, boolean isFirstHit) {
        // baseDamage is returned unchanged on every path; the duplicate is separate damage. Only a
        // call flagged isFirstHit can spend the afterimage.
        if (!isActive() || currentAfterimage == null || enemy == null || !enemy.isAlive() || !isFirstHit) {
            return baseDamage;
        }
        triggerDuplication(enemy, baseDamage, weapon != null ? weapon : hero);
        return baseDamage;
    }

    private void triggerDuplication(Char enemy, int baseDamage, Object source) {
        if (duplicating) {
            return;
        }
        validateAfterimage();
        if (currentAfterimage == null || enemy == null || !enemy.isAlive()) {
            return;
        }

        // The reference is cleared before any damage is dealt, so the afterimage is spent exactly
        // once even if the damage leads to nested hook calls.
        AfterimageActor used = currentAfterimage;
        currentAfterimage = null;

        // Show the mirror image striking the target.
        MirrorSprite mirrorSprite = used.sprite;
        if (mirrorSprite != null && mirrorSprite.parent != null) {
            mirrorSprite.turnTo(used.pos, enemy.pos);
            mirrorSprite.attack(enemy.pos);
            MagicMissile.boltFromChar(used.sprite.parent,
                    7,
                    used.sprite,
                    enemy.pos,
                    null);
        }

        // A hit of 0 or negative damage still makes the duplicate deal 1.
        int strikeDamage = Math.max(1, baseDamage);

        // Guard against the duplicate strike triggering another duplication.
        duplicating = true;
        try {
            enemy.damage(strikeDamage, source);
        } finally {
            duplicating = false;
        }
        if (enemy.sprite != null) {
            popThrottled(Dungeon.hero);
        }

        Sample.INSTANCE.play("sounds/zap.mp3");
        // currentAfterimage is already null here, so destroy only unlinks the actor and removes
        // the sprite.
        used.destroy();
    }

    private void spawnAfterimage(int pos) {
        // Drop a temporary afterimage actor and mirror sprite on the given cell.
        validateAfterimage();

        // A dodge while a valid afterimage exists neither replaces it nor resets its three-turn
        // timer.
        if (currentAfterimage != null) {
            return;
        }

        Hero hero = Dungeon.hero;
        if (hero == null) {
            return;
        }

        AfterimageActor afterimage = new AfterimageActor();
        currentAfterimage = afterimage;
        afterimage.pos = pos;
        afterimage.trait = this;
        afterimage.depth = Dungeon.depth;
        // The actor is queued even when no sprite can be shown below, so duplication still works
        // without the visuals.
        Actor.add(afterimage);

        // Without a displayed hero sprite there is no scene to show the mirror image in.
        if (hero.sprite == null || hero.sprite.parent == null) {
            return;
        }

        MirrorSprite mirrorSprite = new MirrorSprite();
        mirrorSprite.updateArmor(hero.tier());
        mirrorSprite.place(pos);
        mirrorSprite.alpha(0.65f);
        GameScene.effect(mirrorSprite);
        afterimage.sprite = mirrorSprite;

        CellEmitter.center(pos).burst(Speck.factory(2), 5);
        Sample.INSTANCE.play("sounds/secret.mp3");
        pop(hero);
    }

    @Override
    public void onCharMove(Char ch, int fromPos, int toPos) {
        if (!isActive() || ch != Dungeon.hero || Dungeon.level == null) {
            return;
        }
        // A move of three cells leaves an afterimage at fromPos; an ordinary one-cell step does
        // not.
        if (Dungeon.level.distance(fromPos, toPos) > 1) {
            spawnAfterimage(fromPos);
        }
    }

    private void validateAfterimage() {
        if (currentAfterimage == null) {
            return;
        }

        // A new floor or a removed actor makes the old afterimage stale and unsafe to reuse.
        boolean invalid = currentAfterimage.depth != Dungeon.depth
                || !Actor.all().contains(currentAfterimage);
        if (invalid) {
            currentAfterimage.destroy();
            currentAfterimage = null;
        }
    }

    /**
     * Holds the afterimage's cell, floor and remaining lifetime, and links back to its trait so
     * destroy can clear the trait's reference.
     */
    public static class AfterimageActor extends Actor {
        public int depth;
        public int pos;
        /**
         * Starts at 3 and loses 1 per act: 2 after the first act, 1 after the second, and 0 on the
         * third act, which destroys it.
         */
        public float remainingTime = 3f;
        public transient MirrorSprite sprite;
        public AfterimageDuplicationTrait trait;

        public AfterimageActor() {
            actPriority = 100;
        }

        @Override
        public boolean act() {
            // The afterimage expires after three turns if it is not used.
            remainingTime -= 1f;
            if (remainingTime <= 0f || Dungeon.hero == null) {
                destroy();
                return true;
            }
            // Schedules the next act one tick later, so the countdown runs once per turn.
            spend(TICK);
            return true;
        }

        public void destroy() {
            // Unlink the actor and sprite together so later queries do not see half-invalid state.
            Actor.remove(this);
            // This check keeps the destruction of an old afterimage from clearing a newer one.
            if (trait != null && AfterimageDuplicationTrait.getCurrentAfterimage(trait) == this) {
                AfterimageDuplicationTrait.clearCurrentAfterimage(trait);
            }
            if (sprite != null) {
                CellEmitter.center(pos).burst(Speck.factory(2), 4);
                sprite.killAndErase();
                // With sprite nulled, a second destroy call skips the burst and the erase.
                sprite = null;
            }
        }
    }

    @Override
    public int icon() {
        return 40;
    }

}
