/*
 * Base class for enhanced potions, each tied to a regular potion through three static maps:
 * regular to enhanced, enhanced back to regular, and regular to the seed used to brew it. Price,
 * known state, sprite frame, label and splash colour are all derived from the regular counterpart,
 * looked up in the shared handler. Sprites come from one of two sheets, chosen by frame index. The
 * nested recipe turns one regular potion and two of its matching seeds into the enhanced version
 * once a quest unlocks it.
 */
package com.obletra.shatteredpixeldungeon.items.potions.enhanced;

import visuals.EnhancedItemVisuals;

import com.obletra.shatteredpixeldungeon.actors.mobs.npcs.JungleAlchemist;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.ItemStatusHandler;
import com.obletra.shatteredpixeldungeon.items.Recipe;
import com.obletra.shatteredpixeldungeon.items.potions.Potion;
import com.obletra.shatteredpixeldungeon.items.potions.PotionOfExperience;
import com.obletra.shatteredpixeldungeon.items.potions.PotionOfFrost;
import com.obletra.shatteredpixeldungeon.items.potions.PotionOfHaste;
import com.obletra.shatteredpixeldungeon.items.potions.PotionOfHealing;
import com.obletra.shatteredpixeldungeon.items.potions.PotionOfInvisibility;
import com.obletra.shatteredpixeldungeon.items.potions.PotionOfLevitation;
import com.obletra.shatteredpixeldungeon.items.potions.PotionOfLiquidFlame;
import com.obletra.shatteredpixeldungeon.items.potions.PotionOfMindVision;
import com.obletra.shatteredpixeldungeon.items.potions.PotionOfParalyticGas;
import com.obletra.shatteredpixeldungeon.items.potions.PotionOfPurity;
import com.obletra.shatteredpixeldungeon.items.potions.PotionOfStrength;
import com.obletra.shatteredpixeldungeon.items.potions.PotionOfToxicGas;
import com.obletra.shatteredpixeldungeon.plants.Blindweed;
import com.obletra.shatteredpixeldungeon.plants.Earthroot;
import com.obletra.shatteredpixeldungeon.plants.Fadeleaf;
import com.obletra.shatteredpixeldungeon.plants.Firebloom;
import com.obletra.shatteredpixeldungeon.plants.Icecap;
import com.obletra.shatteredpixeldungeon.plants.Mageroyal;
import com.obletra.shatteredpixeldungeon.plants.Plant;
import com.obletra.shatteredpixeldungeon.plants.Sorrowmoss;
import com.obletra.shatteredpixeldungeon.plants.Starflower;
import com.obletra.shatteredpixeldungeon.plants.Stormvine;
import com.obletra.shatteredpixeldungeon.plants.Sungrass;
import com.obletra.shatteredpixeldungeon.plants.Swiftthistle;
import com.obletra.shatteredpixeldungeon.sprites.CustomItemTexture;
import com.obletra.shatteredpixeldungeon.sprites.ItemSprite;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.NewItemsSpriteSheet;
import com.watabou.noosa.TextureFilm;
import com.watabou.utils.Reflection;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class EnhancedPotion extends Potion implements CustomItemTexture {

    /**
     * regToEnh and enhToReg are kept as inverse pairs. Methods below look up getClass() in
     * enhToReg, so every enhanced subclass needs an entry there.
     */
    public static final LinkedHashMap<Class<? extends Potion>, Class<? extends EnhancedPotion>> regToEnh = new LinkedHashMap<>();
    public static final LinkedHashMap<Class<? extends EnhancedPotion>, Class<? extends Potion>> enhToReg = new LinkedHashMap<>();
    /**
     * Strength has no seed entry, so the recipe's findBasePotion never matches a Strength potion
     * and cannot brew the enhanced Strength potion.
     */
    public static final LinkedHashMap<Class<? extends Potion>, Class<? extends Plant.Seed>> regToSeed = new LinkedHashMap<>();

    static {
        regToEnh.put(PotionOfStrength.class, EnhancedPotionOfStrength.class);
        enhToReg.put(EnhancedPotionOfStrength.class, PotionOfStrength.class);

        regToEnh.put(PotionOfHealing.class, EnhancedPotionOfHealing.class);
        enhToReg.put(EnhancedPotionOfHealing.class, PotionOfHealing.class);
        regToSeed.put(PotionOfHealing.class, Sungrass.Seed.class);

        regToEnh.put(PotionOfMindVision.class, EnhancedPotionOfMindVision.class);
        enhToReg.put(EnhancedPotionOfMindVision.class, PotionOfMindVision.class);
        regToSeed.put(PotionOfMindVision.class, Fadeleaf.Seed.class);

        regToEnh.put(PotionOfFrost.class, EnhancedPotionOfFrost.class);
        enhToReg.put(EnhancedPotionOfFrost.class, PotionOfFrost.class);
        regToSeed.put(PotionOfFrost.class, Icecap.Seed.class);

        regToEnh.put(PotionOfLiquidFlame.class, EnhancedPotionOfLiquidFlame.class);
        enhToReg.put(EnhancedPotionOfLiquidFlame.class, PotionOfLiquidFlame.class);
        regToSeed.put(PotionOfLiquidFlame.class, Firebloom.Seed.class);

        regToEnh.put(PotionOfToxicGas.class, EnhancedPotionOfToxicGas.class);
        enhToReg.put(EnhancedPotionOfToxicGas.class, PotionOfToxicGas.class);
        regToSeed.put(PotionOfToxicGas.class, Sorrowmoss.Seed.class);

        regToEnh.put(PotionOfHaste.class, EnhancedPotionOfHaste.class);
        enhToReg.put(EnhancedPotionOfHaste.class, PotionOfHaste.class);
        regToSeed.put(PotionOfHaste.class, Swiftthistle.Seed.class);

        regToEnh.put(PotionOfInvisibility.class, EnhancedPotionOfInvisibility.class);
        enhToReg.put(EnhancedPotionOfInvisibility.class, PotionOfInvisibility.class);
        regToSeed.put(PotionOfInvisibility.class, Blindweed.Seed.class);

        regToEnh.put(PotionOfLevitation.class, EnhancedPotionOfLevitation.class);
        enhToReg.put(EnhancedPotionOfLevitation.class, PotionOfLevitation.class);
        regToSeed.put(PotionOfLevitation.class, Stormvine.Seed.class);

        regToEnh.put(PotionOfParalyticGas.class, EnhancedPotionOfParalyticGas.class);
        enhToReg.put(EnhancedPotionOfParalyticGas.class, PotionOfParalyticGas.class);
        regToSeed.put(PotionOfParalyticGas.class, Earthroot.Seed.class);

        regToEnh.put(PotionOfPurity.class, EnhancedPotionOfPurity.class);
        enhToReg.put(EnhancedPotionOfPurity.class, PotionOfPurity.class);
        regToSeed.put(PotionOfPurity.class, Mageroyal.Seed.class);

        regToEnh.put(PotionOfExperience.class, EnhancedPotionOfExperience.class);
        enhToReg.put(EnhancedPotionOfExperience.class, PotionOfExperience.class);
        regToSeed.put(PotionOfExperience.class, Starflower.Seed.class);
    }

    public int energyVal(){
        // A fresh instance of the regular potion is built only to read its energyVal, then 6 is
        // added per item; if it reports 10, a stack of 2 gives (6 + 10) * 2 = 32.
        return (6 + ((Potion)Reflection.newInstance(enhToReg.get(getClass()))).energyVal())*quantity;
    }

    public int value() {
        // Same scheme with 40 added: if the regular instance reports 30, a stack of 3 is worth (40
        // + 30) * 3 = 210.
        return (40 + ((Potion)Reflection.newInstance(enhToReg.get(getClass()))).value()) * quantity;
    }

    public static boolean isEnhancedFrameIndex(int n) {
        // The twelve frames 64 to 75 are the enhanced sprites.
        return (n >= 16 * 4) && (n < 16 * 4 + 12);
    }

    @Override
    public boolean isKnown() {
        // Knowledge is shared: an enhanced potion counts as known exactly when its regular class
        // is known in handler, or when it is anonymous.
        return anonymous || (handler != null && handler.isKnown(enhToReg.get(getClass())));
    }

    @Override
    public final float itemDrawOffsetX() {
        // These five visual hooks all delegate to EnhancedItemVisuals and are final, so subclasses
        // cannot override them.
        return EnhancedItemVisuals.drawOffsetX(this);
    }

    @Override
    public final float itemDrawOffsetY() {
        return EnhancedItemVisuals.drawOffsetY(this);
    }

    @Override
    public final float itemMissileScale() {
        return EnhancedItemVisuals.missileScale(this);
    }

    @Override
    public final float itemSpriteScale() {
        return EnhancedItemVisuals.spriteScale(this);
    }

    @Override
    public final boolean suppressSlotEmitter() {
        return EnhancedItemVisuals.suppressSlotEmitter(this);
    }

    @Override
    public TextureFilm itemFilm() {
        // The film and the texture use the same frame test, so a frame is always cut from the
        // sheet it was numbered for.
        return isEnhancedFrameIndex(image)
                ? NewItemsSpriteSheet.film
                : ItemSpriteSheet.film;
    }

    @Override
    public Object itemTexture() {
        return isEnhancedFrameIndex(image)
                ? "fpd/png/new_items.png"
                : "sprites/items.png";
    }

    @Override
    public void reset() {
        // The frame is shifted from the regular potion's slot: its offset from POTION_CRIMSON is
        // added to 64, e.g. a regular image of POTION_CRIMSON + 3 gives frame 67, which keeps the
        // matching colour.
        super.reset();
        Class<? extends Potion> reference = enhToReg.get(getClass());
        if (handler != null && reference != null && handler.contains(reference)) {
            image = handler.image(reference) - ItemSpriteSheet.POTION_CRIMSON + 64;
            color = handler.label(reference);
        } else {
            // Without a handler entry for the regular class, it falls back to frame 64 with the
            // crimson label.
            image = 64;
            color = "crimson";
        }
    }

    public void setKnown(){
        // Marks the regular class as known, which by isKnown also makes this potion known, then
        // refreshes the quickslot so its display updates. It expects handler to be set whenever
        // the potion is not yet known.
        if (!isKnown()) {
            handler.know(enhToReg.get(getClass()));
            Item.updateQuickslot();
        }
    }

    @Override
    public int splashColor() {
        Class<? extends Potion> reference = enhToReg.get(getClass());
        // The colour is sampled at pixel (5, 9) of the regular potion's sprite. Anonymous or
        // unmapped potions use 0xAAFF.
        return !anonymous && handler != null && reference != null && handler.contains(reference)
                ? ItemSprite.pick(handler.image(reference), 5, 9)
                : 0xAAFF;
    }

    public static class PotionToEnhanced extends Recipe {

        /**
         * Returns the first ingredient whose exact class has a seed entry, so a subclass of a
         * mapped potion is not matched.
         */
        private Class<? extends Potion> findBasePotion(ArrayList<Item> ingredients) {
            for (Item ingredient : ingredients) {
                if (regToSeed.containsKey(ingredient.getClass())) {
                    return (Class<? extends Potion>) ingredient.getClass();
                }
            }
            return null;
        }

        @Override
        public boolean testIngredients(ArrayList<Item> ingredients) {
            // No combination is accepted until the quest's recipe is unlocked.
            if (!JungleAlchemist.Quest.recipeUnlocked()){
                return false;
            }
            Class<? extends Potion> basePotion = findBasePotion(ingredients);
            if (basePotion == null) {
                return false;
            }
            Class<? extends Plant.Seed> seedClass = regToSeed.get(basePotion);
            int potionQty = 0;
            int seedQty = 0;
            // Every slot must hold the base potion or its matching seed, and anything else rejects
            // the whole set. Potions are counted by slot and seeds by quantity, e.g. one Healing
            // potion plus a stack of 3 Sungrass seeds passes.
            for (Item ingredient : ingredients){
                if (ingredient.getClass() == basePotion && ingredient.quantity() >= 1) {
                    potionQty++;
                } else if (ingredient.getClass() == seedClass) {
                    seedQty += ingredient.quantity();
                } else {
                    return false;
                }
            }
            // Two potion slots fail even when both hold the same potion.
            return potionQty == 1 && seedQty >= 2;
        }

        @Override
        public int cost(ArrayList<Item> ingredients) {
            // The cost is a flat 8 whatever the ingredients are.
            return 8;
        }

        @Override
        public Item brew(ArrayList<Item> ingredients) {
            Class<? extends Potion> basePotion = findBasePotion(ingredients);
            if (basePotion == null) {
                return null;
            }
            Class<? extends Plant.Seed> seedClass = regToSeed.get(basePotion);
            // Takes one potion from each base-potion slot and exactly two seeds, drawn across seed
            // stacks in order; stacks of 1 and 3 become 0 and 2.
            int seedsToConsume = 2;
            for (Item ingredient : ingredients) {
                if (ingredient.getClass() == basePotion) {
                    ingredient.quantity(ingredient.quantity() - 1);
                } else if (ingredient.getClass() == seedClass && seedsToConsume > 0) {
                    int used = Math.min(seedsToConsume, ingredient.quantity());
                    ingredient.quantity(ingredient.quantity() - used);
                    seedsToConsume -= used;
                }
            }
            // The ingredients are only reduced here; the result is a fresh enhanced instance.
            return Reflection.newInstance(regToEnh.get(basePotion));
        }

        @Override
        public Item sampleOutput(ArrayList<Item> ingredients) {
            Class<? extends Potion> basePotion = findBasePotion(ingredients);
            // Uses the same lookup as brew but leaves quantities untouched, so a preview consumes
            // nothing.
            return basePotion != null ? Reflection.newInstance(regToEnh.get(basePotion)) : null;
        }
    }
}
