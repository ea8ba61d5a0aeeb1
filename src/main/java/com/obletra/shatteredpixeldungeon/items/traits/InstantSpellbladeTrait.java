/*
 * Gives the hero a one-shot melee follow-up after a wand cast. onWandCast puts an
 * InstantSpellbladeBuff on the hero for 3 time units with armed cleared. The buff's onHeroAct arms
 * it once its target acts, and the next armed melee attack gets its action time scale doubled and
 * consumes the buff. The armed flag is the only state shared between these steps, and it is saved
 * with the buff. The other overrides pass straight to the WandHooks, MovementHooks or
 * WorldAndDropHooks helpers with this instance, so the trait's own behavior lives in onWandCast,
 * onHeroAct and modifyActionTimeScale.
 */
package com.obletra.shatteredpixeldungeon.items.traits;

import hooks.GameHookDefaults;
import hooks.MovementHooks;
import hooks.WandHooks;
import hooks.WorldAndDropHooks;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.FlavourBuff;
import com.obletra.shatteredpixeldungeon.actors.hero.Belongings;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroAction;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.wands.Wand;
import com.obletra.shatteredpixeldungeon.items.weapon.missiles.MissileWeapon;
import com.obletra.shatteredpixeldungeon.mechanics.Ballistica;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.MovementHook;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.WandHook;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.WorldAndDropHook;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.NewBuffsSpriteSheet;
import com.watabou.noosa.Image;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Bundle;

/**
 * Only icon and onWandCast are not final here; every other wand hook forwards to WandHooks, so a
 * subclass can change the cast reaction but not the forwarded calls.
 */
public class InstantSpellbladeTrait extends Trait implements WandHook {
    @Override
    public final int hookPriority() {
        // The priority is looked up in GameHookDefaults for this instance instead of being a fixed
        // number, so ordering against other hooks is decided there.
        return GameHookDefaults.getDefaultValue(this);
    }

    @Override
    public int icon() {
        return 28;
    }

    @Override
    public final int modifySpellDamage(Hero hero, Wand wand, Char ch, int baseDamage) {
        return WandHooks.modifyWandDamage(this, hero, wand, ch, baseDamage);
    }

    @Override
    public final int modifyWandChargesPerCast(Hero hero, Wand wand, int baseCharges) {
        return WandHooks.modifyWandCharges(this, hero, wand, baseCharges);
    }

    @Override
    public final float modifyWandZapTime(Hero hero, Wand wand, float baseTime) {
        return WandHooks.modifyWandCharge(this, hero, wand, baseTime);
    }

    @Override
    public final void onAfterWandEcho(Hero hero, Wand wand, Ballistica bolt) {
        WandHooks.onWandZap(this, hero, wand, bolt);
    }

    @Override
    public void onWandCast(Hero hero, Wand wand) {
        // An inactive trait or a null hero does nothing, and no buff is attached.
        if (!isActive() || hero == null) return;

        // Buff.prolong attaches the buff if the hero has none, otherwise refreshes the existing
        // one, and returns it. Casting again while the buff is live therefore reuses one instance
        // instead of stacking copies.
        InstantSpellbladeBuff buff = Buff.prolong(hero, InstantSpellbladeBuff.class, 3f);
        // Armed is cleared on every cast, so the buff cannot fire until onHeroAct runs again after
        // this cast, even if an earlier cast had already armed it.
        buff.armed = false;

        // The pop needs a sprite, so it is skipped when the hero has none; the buff is still
        // applied.
        if (hero.sprite != null){
            Trait.pop(hero, InstantSpellbladeTrait.class);
        }
    }

    @Override
    public final boolean onWandEcho(Hero hero, Wand wand, Ballistica shot) {
        return WandHooks.allowWandZap(this, hero, wand, shot);
    }

    @Override
    public final boolean preventInvisDispelOnWandCast(Hero hero, Wand wand) {
        return WandHooks.canWandUse(this, hero, wand);
    }

    /**
     * A timed buff that carries the armed flag from the cast to the attack. It runs out on its own
     * if no qualifying melee attack comes in time.
     */
    public static class InstantSpellbladeBuff extends FlavourBuff implements MovementHook, WorldAndDropHook{
        @Override
        public final boolean canNaturalRegen(Hero hero) {
            return WorldAndDropHooks.allowHeroLevelChange(this, hero);
        }

        @Override
        public final int hookPriority() {
            return GameHookDefaults.getDefaultValue(this);
        }

        @Override
        public int icon() {
            return 17;
        }

        @Override
        public final boolean isBonusViewDistanceOnly() {
            return MovementHooks.allowMovement(this);
        }

        /**
         * Runs its checks in order: the char must be this buff's target and armed, must be a Hero,
         * must be doing an Attack action, and must not be attacking with a MissileWeapon. Any
         * failed check returns baseScale unchanged and leaves the buff in place.
         */
        @Override
        public float modifyActionTimeScale(Char ch, float baseScale) {
            //如果不是目标或尚未就绪则直接返回
            if (ch != target || !armed) return baseScale;
            //如果指定角色不是英雄则直接返回
            if (!(ch instanceof Hero)) return baseScale;
            Hero hero = (Hero) ch;
            if (!(hero.curAction instanceof HeroAction.Attack)){
                return baseScale;
            }
            // When belongings is null the missile check is skipped, so the bonus then applies to
            // any attack action.
            Belongings belongings = hero.belongings;
            //如果正在使用远程武器则直接返回
            if (belongings != null && belongings.attackingWeapon() instanceof MissileWeapon){
                return baseScale;
            }

            // This is sprite feedback only; skipping it does not change the returned scale.
            if (hero.sprite != null) Trait.pop(hero, InstantSpellbladeTrait.class);

            Sample.INSTANCE.play("sounds/hit_slash.mp3");
            // Detaching before returning makes the bonus single-use. For example, with baseScale
            // 1.0 the first armed melee attack gets 2.0, and later attacks get 1.0 again until a
            // new cast re-attaches the buff.
            detach();
            return baseScale*2f;
        }

        @Override
        public final float modifyBuffDuration(Hero hero, Class buffClass, float duration) {
            return WorldAndDropHooks.modifyDropChance(this, hero, buffClass, duration);
        }

        @Override
        public final int modifyHealing(Char ch, int heal) {
            return WorldAndDropHooks.modifyCharRegen(this, ch, heal);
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
        public final boolean onBuffAdd(Char ch, Buff buff) {
            return WorldAndDropHooks.allowBuffAttach(this, ch, buff);
        }

        @Override
        public final boolean onBuffAffect(Char ch, Buff buff) {
            return WorldAndDropHooks.allowBuffDetach(this, ch, buff);
        }

        @Override
        public final void onCharMove(Char ch, int step) {
            MovementHooks.onCharStep(this, ch, step);
        }

        @Override
        public final boolean onCloverCheck(Hero hero) {
            return WorldAndDropHooks.canHeroPickUp(this, hero);
        }

        @Override
        public final void onDewCollected(Hero hero) {
            WorldAndDropHooks.onLevelEnter(this, hero);
        }

        @Override
        public final void onHeroMoved(Hero hero) {
            MovementHooks.onHeroStep(this, hero);
        }

        @Override
        public final void onItemThrowLanded(Hero hero, Item item, int cell, boolean finalized) {
            WorldAndDropHooks.onItemDrop(this, hero, item, cell, finalized);
        }

        @Override
        public final void onSpriteResetColor(Char ch, CharSprite sprite) {
            WorldAndDropHooks.onSpriteUpdate(this, ch, sprite);
        }

        @Override
        public final boolean onStep(Hero hero) {
            return MovementHooks.canHeroMove(this, hero);
        }

        @Override
        public final boolean onTileInteract(Hero hero, int cell) {
            return WorldAndDropHooks.allowHeroAction(this, hero, cell);
        }

        @Override
        public final void postProcessHeroFOV(Hero hero, boolean[] fov, boolean[] visible, int minX, int maxX, int minY, int maxY) {
            MovementHooks.onHeroVisionUpdate(this, hero, fov, visible, minX, maxX, minY, maxY);
        }

        /**
         * Set only by onHeroAct for the target and cleared by each onWandCast;
         * modifyActionTimeScale ignores the buff while this is false.
         */
        public boolean armed = false;

        @Override
        public void onHeroAct(Hero hero) {

            // When any other hero acts, the flag is left as it is.
            if(hero == target){
                //英雄准备就绪，可以触发
                armed = true;
            }
        }

        @Override
        public void tintIcon(Image icon) {
            NewBuffsSpriteSheet.applyIcon(icon, 42);
        }

        /**
         * Bundle key for armed. A save that lacks this key restores the buff unarmed.
         */
        private static final String ARMED = "armed";

        @Override
        public void storeInBundle(Bundle bundle) {
            super.storeInBundle(bundle);
            bundle.put(ARMED, armed);
        }

        @Override
        public void restoreFromBundle(Bundle bundle) {
            super.restoreFromBundle(bundle);
            // getBoolean yields false for a missing key, so a buff saved without the flag comes
            // back unarmed and waits for the next onHeroAct.
            armed = bundle.getBoolean(ARMED);
        }

        /**
         * Overload of onCharMove that takes start and end cells; like the single-step version, it
         * only forwards to MovementHooks.
         */
        @Override
        public final void onCharMove(Char ch, int from, int to) {
            MovementHooks.onCharMove(this, ch, from, to);
        }
    }
}
