/*
 * Describes one reward a pool can offer: an id, a category, a base weight, a factory that builds
 * the item, an optional availability check and a list of weight biases. The builder methods
 * onlyIf, bias and biasTheme return the entry itself, so a registration can be chained. A pool
 * calls available and weight to filter and weigh entries, then create to build the chosen item.
 * Trait entries use one helper type as both factory and availability check, so they are offered
 * only while the hero lacks that trait.
 */
package com.obletra.shatteredpixeldungeon.mechanics.rewards;

import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.traits.Trait;
import com.watabou.utils.Reflection;

import java.util.ArrayList;

/**
 * Data for a reward entry.
 */

public class RewardEntry {

    public interface Factory {
        Item create(RewardContext ctx);
    }

    public interface Availability {}

    /**
     * Returns a factor that weight multiplies into the base weight; 1 leaves the weight unchanged.
     */
    public interface Bias {
        float factor(RewardContext ctx);
    }

    public final String id;
    public final RewardCategory category;
    public final float baseWeight;

    private final Factory factory;
    private Availability availability = null;


    private final ArrayList<Bias> biases = new ArrayList();


    public RewardEntry(String id, RewardCategory category, float baseWeight,
                       Factory factory){
        this.id = id;
        this.category = category;
        this.baseWeight = baseWeight;
        this.factory = factory;
    }

    public static RewardEntry item(String id, float baseWeight, Factory factory) {
        return new RewardEntry(id, RewardCategory.ITEM, baseWeight, factory);
    }

    public static RewardEntry throwingWeapon(String id, float baseWeight, Factory factory) {
        return new RewardEntry(id, RewardCategory.THROWING_WEAPON, baseWeight, factory);
    }

    /**
     * The availability check drops this entry from draws once the hero already holds the trait.
     */
    public static RewardEntry trait(String id, Class<? extends Trait> type, float baseWeight) {
        return new RewardEntry(id, RewardCategory.TRAIT, baseWeight, new TraitSource(type))
                .onlyIf(new TraitSource(type));
    }

    private static boolean traitNotHeld(Class type, RewardContext ctx) {
        Hero hero = ctx.hero;
        // A null hero counts as lacking the trait, so the entry stays available.
        return hero == null || Trait.getTrait(hero, type) == null;
    }

    private static Item createItem(Class type, RewardContext ctx) {
        return (Item) Reflection.newInstance(type);
    }

    public RewardEntry onlyIf(Availability avail) {
        availability = avail;
        return this;
    }

    public RewardEntry bias(Bias bias) {
        biases.add(bias);
        return this;
    }

    /** Scales this entry's weight when the context's theme matches. */
    public RewardEntry biasTheme(String theme, float multiplier) {
        // A null context or a different theme gives factor 1, e.g. biasTheme("fire", 2f) doubles
        // the weight only when ctx.theme is "fire".
        return bias(ctx -> ctx == null || !theme.equals(ctx.theme) ? 1f : multiplier);
    }

    public boolean available(RewardContext ctx) {
        if (availability == null) return true;
        // The stored availability is read as a trait source and passes while the hero lacks its
        // trait type.
        return traitNotHeld(((TraitSource) availability).type, ctx);
    }

    public float weight(RewardContext ctx) {
        float w = baseWeight;
        // Biases multiply in order and the result is floored at zero, e.g. base 4 with factors 0.5
        // and 1.5 gives 3; a negative product gives 0, which the pool filters out.
        for (Bias b : biases) w *= b.factor(ctx);
        return Math.max(0f, w);
    }

    public Item create(RewardContext ctx) {
        return factory.create(ctx);
    }

    // Creates a trait item of the given type; as availability it checks that the hero lacks the trait.
    private static final class TraitSource implements Factory, Availability {
        private final Class type;

        TraitSource(Class type) {
            this.type = type;
        }

        @Override
        public Item create(RewardContext ctx) {
            return createItem(type, ctx);
        }
    }
}
