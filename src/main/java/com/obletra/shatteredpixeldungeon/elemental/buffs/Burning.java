/*
 * Fire damage-over-time buff. Each act deals one pre-rolled hit, may burn scrolls or raw meat in a
 * hero's backpack, sets flammable tiles alight and counts left down by one tick until the buff
 * detaches. nextHit holds the roll for the coming tick, so totalIncomingDMG can predict damage;
 * both methods roll it lazily while it is 0. reignite and attachTo pass the buff to a Wet buff on
 * the target. Changes to left and detaching flag the target's needsIncomingDOTUpdate. All four
 * counters round-trip through the bundle.
 */
package com.obletra.shatteredpixeldungeon.elemental.buffs;

import com.obletra.shatteredpixeldungeon.Badges;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.blobs.Blob;
import com.obletra.shatteredpixeldungeon.actors.blobs.Fire;
import com.obletra.shatteredpixeldungeon.actors.blobs.newblobs.Steam;
import com.obletra.shatteredpixeldungeon.actors.buffs.Barrier;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.TimeStasis;
import com.obletra.shatteredpixeldungeon.actors.buffs.Wet;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.mobs.Thief;
import com.obletra.shatteredpixeldungeon.effects.particles.ElmoParticle;
import com.obletra.shatteredpixeldungeon.items.Heap;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.armor.Armor;
import com.obletra.shatteredpixeldungeon.items.armor.glyphs.Brimstone;
import com.obletra.shatteredpixeldungeon.items.artifacts.TimekeepersHourglass;
import com.obletra.shatteredpixeldungeon.items.food.ChargrilledMeat;
import com.obletra.shatteredpixeldungeon.items.food.FrozenCarpaccio;
import com.obletra.shatteredpixeldungeon.items.food.MysteryMeat;
import com.obletra.shatteredpixeldungeon.items.scrolls.Scroll;
import com.obletra.shatteredpixeldungeon.mechanics.damagedis.DamageInterceptorBuff;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.ElementContentSpriteSheet;
import com.obletra.shatteredpixeldungeon.ui.BuffIcon;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.obletra.shatteredpixeldungeon.weather.WeatherManager;
import com.watabou.noosa.Image;
import com.watabou.utils.Bundle;
import com.watabou.utils.Random;

import java.util.ArrayList;

import Easing2.Interpolation;

public class Burning extends DamageInterceptorBuff implements Hero.Doom, Buff.DOTbuff {

    /**
     * Set by the first act. Water or a puddle only douses the fire once this is true, so the first
     * act after ignition or reignite still deals damage.
     */
    private boolean acted = false;
    /**
     * Counts hero burn ticks since the last item-burn roll succeeded.
     */
    private int burnIncrement = 0;
    /**
     * Damage for the next tick, already rolled; 0 means not rolled yet.
     */
    private int nextHit = 0;

    public Burning() {
        type = buffType.NEGATIVE;
        announced = true;
    }

    /**
     * Remaining burn time in ticks.
     */
    private float left;

    private static final String LEFT = "left";
    private static final String ACTED = "acted";
    private static final String BURN_INCREMENT = "burnIncrement";
    private static final String NEXT_HIT = "next_dmg";

    public void reignite(Char ch) {
        reignite(ch, 8);
    }

    public void reignite(Char ch, float duration) {

        //穿戴硫磺刻印护甲且免疫火焰的英雄获得护盾
        if (ch.isImmune(Burning.class) && ch instanceof Hero && ((Hero) ch).belongings.armor() != null && ((Hero) ch).belongings.armor().hasGlyph(Brimstone.class, ch)) {
            // Example for an immune hero wearing Brimstone with a proc multiplier of 1.25:
            // procChance becomes 0.25 × 2 = 0.5, barrierToGive is round(2.0) = 2, and what is 0,
            // raised to 1 half the time. When both are positive, the shield grows by one point,
            // and only while it is below barrierToGive.
            float procChance = Armor.Glyph.genericProcChanceMultiplier(ch) - 1f;
            procChance *= 2 * 2 * 0.5f;
            int barrierToGive = Math.round(procChance * 4f);
            int what = (int) procChance;
            procChance %= 1;
            if (Random.Float() < procChance) what++;
            if (barrierToGive > 0 && what > 0) {
                Barrier barrier = Buff.affect(ch, Barrier.class);
                if (barrier.shielding() < barrierToGive)
                    barrier.incShield(1);
            }
        }

        // Reigniting only extends the burn; a shorter duration never cuts the time left.
        if (left < duration) {
            left = duration;
            ch.needsIncomingDOTUpdate = true;
        }
        // Cleared so the next act burns once before water can put it out.
        acted = false;

        Wet wet = ch.buff(Wet.class);
        if (wet != null) {
            wet.absorbBurning(this);
        }
    }

    public float getLeft() {
        return left;
    }

    public void setLeft(float duration) {
        left = duration;
    }

    @Override
    public int icon() {
        return 2;
    }

    @Override
    public void tintIcon(Image icon) {
        icon.texture("fpd/png/element_content.png");
        Interpolation.tint(0, ElementContentSpriteSheet.getFilm(), icon);
        if( icon instanceof BuffIcon && !((BuffIcon)icon).isLarge()){
            icon.scale.set(0.4375f);
        }
    }

    @Override
    public float iconFadePercent() {
        return Interpolation.diffDivPlus( 8f, left, 8f, 0f );
    }

    @Override
    public String iconTextDisplay() {
        // Whole ticks left, truncated.
        return Integer.toString((int) left);
    }

    @Override
    public String iconTextDisplayLeft() {
        return Integer.toString((int) intensity);
    }

    @Override
    public int iconTextColor() {
        return 0xFFFF00;
    }

    @Override
    public int iconTextLeftColor() {
        return 0xFFFF00;
    }

    @Override
    public boolean attachTo(Char target) {
        if (super.attachTo(target)) {
            // Skipped while buffs are restored, so Wet absorption runs only on a live attachment.
            if (!Char.RESTORING_BUFFS && target.buff(Wet.class) != null) {
                target.buff(Wet.class).absorbBurning( this );
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean act() {
        // Douse check: once acted is set, standing on level water or a weather puddle while not
        // flying ends the burn and seeds steam, and no damage is dealt this turn.
        if (acted && (Dungeon.level.water[target.pos] || WeatherManager.hasPuddle(target.pos)) && !target.flying) {
            detach();
            Blob.seed(target.pos, 2, Steam.class);
            return true;
        }

        // A dead or fire-immune target loses the buff without taking damage.
        if (!target.isAlive() || target.isImmune(getClass())) {
            detach();
            return true;
        }

        acted = true;

        // The pending roll is used now and a fresh one replaces it, so totalIncomingDMG previews
        // the next act's hit. The range is 1 to scalingDepth/4+3; for example, depth 10 gives 1 to
        // 5.
        if (nextHit == 0) {
            nextHit = Random.NormalIntRange(1, Dungeon.scalingDepth() / 4 + 3);
        }
        int dmgToShow = nextHit;
        nextHit = Random.NormalIntRange(1, Dungeon.scalingDepth() / 4 + 3);

        // Only heroes outside both time-stasis buffs advance burnIncrement and risk losing items.
        if (target instanceof Hero && target.buff(TimekeepersHourglass.timeStasis.class) == null && target.buff(TimeStasis.class) == null) {
            Hero hero = (Hero) target;
            hero.damage(dmgToShow, this);
            burnIncrement++;
            // Random.Int(3) yields 0 to 2, so nothing burns before the fourth counted tick. The
            // chance is 1/3 at 4, 2/3 at 5 and certain from 6 on, and the count resets even when
            // nothing is burnable.
            if (Random.Int(3) < burnIncrement - 3) {
                burnIncrement = 0;
                ArrayList<Item> burnable = new ArrayList<>();
                // The candidates are non-unique scrolls and raw meats; there are none while the
                // inventory is lost.
                if (!hero.belongings.lostInventory())
                    for (Item i : hero.belongings.backpack.items)
                        if (!i.unique && (i instanceof Scroll || i instanceof MysteryMeat|| i instanceof FrozenCarpaccio)) burnable.add(i);
                if (!burnable.isEmpty()) {
                    Item toBurn = Random.element(burnable);
                    toBurn = toBurn.detach(hero.belongings.backpack);
                    GLog.w(Messages.capitalize(Messages.get(this, "burnsup", toBurn.title())));
                    // Burnt meat becomes ChargrilledMeat, which is dropped at the hero's feet if
                    // the backpack cannot take it.
                    if(toBurn instanceof MysteryMeat || toBurn instanceof FrozenCarpaccio) {
                        Item cookedmeat = new ChargrilledMeat();
                        if (!cookedmeat.collect(hero.belongings.backpack)) {
                            Dungeon.level.drop(cookedmeat, hero.pos).sprite.drop();
                        }
                    }
                    Heap.burnFX(hero.pos);
                }
            }
        } else {
            target.damage(dmgToShow, this);
        }

        // A Thief's non-unique scroll burns away and its mystery meat is cooked; any other item is
        // kept.
        if (target instanceof Thief && ((Thief) target).item != null) {
            Item item = ((Thief) target).item;
            if (!item.unique && item instanceof Scroll) {
                target.sprite.emitter().burst(ElmoParticle.FACTORY, 6);
                ((Thief) target).item = null;
            } else if (item instanceof MysteryMeat) {
                target.sprite.emitter().burst(ElmoParticle.FACTORY, 6);
                ((Thief) target).item = new ChargrilledMeat();
            }
        }

        // Seeds fire only where none exists, so the tile is not reseeded every tick.
        if (Dungeon.level.flamable[target.pos] && Blob.volumeAt(target.pos, Fire.class) == 0) {
            GameScene.add(Blob.seed(target.pos, 4, Fire.class));
        }

        spend(TICK);

        left -= TICK;
        // Level water (not a puddle) ends the burn after this tick's damage, even on the first
        // act.
        if (left <= 0 || (Dungeon.level.water[target.pos] && !target.flying)) {

            detach();

        }

        if(target != null)
            target.needsIncomingDOTUpdate = true;
        return true;
    }

    @Override
    public void onDeath() {

        // Validates the fire-death badge, then records the failure with this buff as the cause.
        Badges.validateDeathFromFire();

        Dungeon.fail( this );
        GLog.n( Messages.get(this, "ondeath") );
    }

    @Override
    public void fx(boolean on) {
        if (on) target.sprite.add(CharSprite.State.BURNING);
        else target.sprite.remove(CharSprite.State.BURNING);
    }

    @Override
    public int totalIncomingDMG() {
        // Predicted total is the pending hit plus ceil(left-1) further ticks at scalingDepth/8+2
        // each. With nextHit 3, left 4 and depth 8, that is 3 + 3×3 = 12.
        if (nextHit == 0) {
            nextHit = Random.NormalIntRange(1, Dungeon.scalingDepth() / 4 + 3);
        }
        int dmgToShow = nextHit;
        return (int) Math.round(dmgToShow + Math.ceil(this.left - 1) * (Dungeon.scalingDepth() / 8f + 2f));
    }

    @Override
    public void stack() {
        // Stacking keeps a single layer; reapplying never adds layers.
        layers = 1;
    }

    @Override
    public void storeInBundle(Bundle bundle) {
        super.storeInBundle(bundle);
        bundle.put(LEFT, left);
        bundle.put(ACTED, acted);
        bundle.put(BURN_INCREMENT, burnIncrement);
        bundle.put(NEXT_HIT, nextHit);
    }

    @Override
    public void restoreFromBundle(Bundle bundle) {
        super.restoreFromBundle(bundle);
        left = bundle.getFloat(LEFT);
        acted = bundle.getBoolean(ACTED);
        burnIncrement = bundle.getInt(BURN_INCREMENT);
        nextHit = bundle.getInt(NEXT_HIT);
    }

    @Override
    public String desc() {
        return Messages.get(this, "desc", dispTurns(left), layers);
    }

    @Override
    public String getElement() {
        // This is the same key as ElementType.FIRE.
        return "FIRE_ELEMENT";
    }

    @Override
    public void detach() {
        // Flags the target before the base detach so its predicted DOT is recomputed without this
        // buff.
        if( target != null)
        target.needsIncomingDOTUpdate=true;
        super.detach();
    }
}
