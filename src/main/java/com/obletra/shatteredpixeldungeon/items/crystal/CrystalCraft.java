package com.obletra.shatteredpixeldungeon.items.crystal;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.Statistics;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.Speck;
import com.obletra.shatteredpixeldungeon.items.EquipableItem;
import com.obletra.shatteredpixeldungeon.items.Heap;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.obletra.shatteredpixeldungeon.sprites.ItemOverlay;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.NewItemsSpriteSheet;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Bundlable;
import com.watabou.utils.Bundle;

import java.util.ArrayList;

/**
 * Limited lifetime of crystal items. The clock starts when the item is collected;
 * once its lifespan has run out the item shatters, both in the hero's inventory and
 * on the floor of the current level.
 */
public class CrystalCraft implements Bundlable {

    public interface Holder {
        CrystalCraft crystal();

        void onCrystalShatter( Hero hero );
    }

    public enum Stage {
        INTACT, CRACKED, SHATTERING, SHATTERED
    }

    private float lifespan;         //total game time until the item fully shatters
    private float created = Float.NEGATIVE_INFINITY;    //game clock when first collected (negative once aged); -infinity while still dormant

    public CrystalCraft() {
        lifespan = 1500f;
    }

    public CrystalCraft( float lifespan ) {
        this.lifespan = lifespan;
    }

    public static float clockNow() {
        return Statistics.duration + Actor.now();
    }

    public static boolean checkExpired( Hero hero, Item item ) {
        if (isExpired( item )) {
            shatter( hero, item );
            return true;
        }
        return false;
    }

    /**
     * Only the first call sets the clock, so later calls keep the original creation time. Returns
     * this so it can be chained after construction.
     */
    public CrystalCraft start( float now ) {
        if (dormant()) {
            created = now;
        }
        return this;
    }

    public void onCollected( Hero hero ) {
        start( clockNow() );
        if (hero != null) {
            Buff.affect( hero, Tracker.class );
        }
    }

    public float created() {
        return created;
    }

    public void setCreated( float created ) {
        this.created = created;
    }

    public boolean dormant() {
        return created == Float.NEGATIVE_INFINITY;
    }

    //fraction of life remaining at the given time (1 = fresh, 0 = gone)
    public float fraction( float now ) {
        // Guards against dividing by zero. A lifespan of zero or less always reads as SHATTERED.
        if (lifespan <= 0f) return 0f;
        return remaining( now ) / lifespan;
    }

    public float remaining( float now ) {
        if (dormant()) return lifespan;
        // Clamped to [0, lifespan], so a clock reading earlier than created never shows more than
        // full life. For example, lifespan 1500, created 100 and now 1000 leaves 600, a fraction
        // of 0.4, which is CRACKED.
        return Math.max( 0f, Math.min( lifespan, created + lifespan - now ) );
    }

    public Stage stage( float now ) {
        return stageOf( fraction( now ) );
    }

    public boolean expired( float now ) {
        // A dormant item never expires, even with a lifespan of zero.
        return !dormant() && remaining( now ) <= 0f;
    }

    public boolean expired() {
        return expired( clockNow() );
    }

    public Stage stage() {
        return stage( clockNow() );
    }

    public float remaining() {
        return remaining( clockNow() );
    }

    /**
     * Each bound belongs to the stage above it: 0.5 is INTACT and 0.15 is CRACKED. With lifespan
     * 1500, an item cracks below 750 remaining and starts shattering below 225.
     */
    public static Stage stageOf( float fraction ) {
        if (fraction <= 0f) return Stage.SHATTERED;
        if (fraction < 0.15f) return Stage.SHATTERING;
        if (fraction < 0.5f) return Stage.CRACKED;
        return Stage.INTACT;
    }

    public String desc() {
        // Rounded up, so 0.2 seconds left still shows as 1.
        int seconds = (int) Math.ceil( remaining() );
        String key;
        switch (stage()) {
            case SHATTERING: key = "desc_shattering"; break;
            case CRACKED:    key = "desc_cracked";    break;
            default:         key = "desc_intact";     break;
        }
        // A dormant item reads as INTACT (fraction 1), but it gets its own text whatever the
        // stage.
        if (dormant()) {
            key = "desc_dormant";
        }
        return Messages.get( CrystalCraft.class, key, seconds, (int) lifespan );
    }

    //overlay frame for the current stage
    public ItemOverlay.Layer overlay() {
        int layer;
        switch (stage()) {
            // SHATTERED reuses the SHATTERING frame.
            case SHATTERING: case SHATTERED: layer = 50; break;
            case CRACKED:    layer = 49; break;
            case INTACT:
            default:         layer = 48; break;
        }
        return new ItemOverlay.Layer( "fpd/png/new_items.png", NewItemsSpriteSheet.film, layer );
    }

    @Override
    public void storeInBundle( Bundle bundle ) {
        bundle.put( "created", created );
        bundle.put( "lifespan", lifespan );
    }

    @Override
    public void restoreFromBundle( Bundle bundle ) {
        created = bundle.getFloat( "created" );
        // Bundles without a lifespan keep the value set by the constructor.
        if (bundle.contains( "lifespan" )) {
            lifespan = bundle.getFloat( "lifespan" );
        }
    }

    /*static helpers */

    //the CrystalCraft of an item, or null if it isn't crystal gear
    public static CrystalCraft of( Item item ) {
        return item instanceof Holder ? ((Holder) item).crystal() : null;
    }

    public static boolean isExpired( Item item ) {
        CrystalCraft crystal = of( item );
        return crystal != null && crystal.expired();
    }

    //removes an item from the hero (unequipping it if needed), with a warning, sound and burst
    public static void shatter( Hero hero, Item item ) {
        if (hero == null || item == null) return;

        if (item instanceof EquipableItem
                && ((EquipableItem) item).isEquipped( hero )) {
            EquipableItem eq = (EquipableItem) item;
            //neutralize any curse first so unequip cannot be refused
            item.cursed = false;
            // The cooldown is recorded before unequipping, so the difference below is only the
            // unequip's cost.
            float cd = hero.cooldown();
            eq.doUnequip( hero, false, false );
            //refund the time the unequip would have cost
            float costUnequip = hero.cooldown() - cd;
            if (costUnequip != 0f) hero.spendConstant( -costUnequip );
        } else {
            // An unequipped item is removed as a whole stack.
            item.detachAll( hero.belongings.backpack );
        }
        // Clears the quickslot so it does not keep pointing at the removed item.
        Dungeon.quickslot.clearItem( item );
        Item.updateQuickslot();

        // The callback runs after the item has already left the hero.
        if (item instanceof Holder) {
            ((Holder) item).onCrystalShatter( hero );
        }

        GLog.w( Messages.get( CrystalCraft.class, "shatter", item.name() ) );
        Sample.INSTANCE.play( "sounds/shatter.mp3" );

        CharSprite heroSprite = hero.sprite;
        // The burst plays only when the sprite exists and is visible. The removal above happens
        // either way.
        if (heroSprite != null && heroSprite.visible) {
            heroSprite.emitter().burst( Speck.factory( 1 ), 6 );
        }
    }

    //removes every expired crystal item from the heaps of the current level
    public static void cleanLevelHeaps() {
        if (Dungeon.level == null) return;

        //iterate over copies, as removing items may change the heaps
        ArrayList<Heap> floorHeaps = new ArrayList<>( Dungeon.level.heaps.valueList() );
        for (Heap heap : floorHeaps) {
            // Expired items are collected first, so heap.items is not changed while it is being
            // iterated.
            ArrayList<Item> crystalPieces = new ArrayList<>();
            for (Item item : heap.items) {
                if (isExpired( item )) {
                    crystalPieces.add( item );
                }
            }
            for (Item item : crystalPieces) {
                heap.remove( item );
                // The item is always removed; the warning and sound play only for a seen heap in
                // the hero's view.
                if (heap.seen && Dungeon.level.heroFOV[heap.pos]) {
                    GLog.w( Messages.get( CrystalCraft.class, "shatter_floor", item.name() ) );
                    Sample.INSTANCE.play( "sounds/shatter.mp3" );
                }
            }
        }
    }

    /*Tracker buff */

    /** Buff on the hero that checks crystal items every turn and shatters expired ones. */
    public static class Tracker extends Buff {
        {
            //survives an ankh revive
            revivePersists = true;
        }

        @Override
        public boolean act() {
            Char owner = target;
            if (owner instanceof Hero) {
                Hero h = (Hero) owner;
                // Shattering removes items from belongings, so they are collected here and removed
                // after the loop.
                ArrayList<Item> doomed = new ArrayList<>();
                for (Item item : h.belongings) {
                    CrystalCraft c = of( item );
                    if (c == null) continue;
                    // An item started in this pass cannot also expire in the same pass.
                    if (c.dormant()) {
                        //start the clock of items that were carried without being started
                        c.start( clockNow() );
                    } else if (c.expired()) {
                        doomed.add( item );
                    }
                }
                for (Item item : doomed) {
                    shatter( h, item );
                }

                // Floor heaps are also swept every turn, but only while the hero carries this
                // buff.
                cleanLevelHeaps();
            }
            // Acts once per unit of game time.
            spend( 1f );
            return true;
        }
    }

}
