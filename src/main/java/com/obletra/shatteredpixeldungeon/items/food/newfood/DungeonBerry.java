/*
 * Base for the berries grown from plant seeds. A fixed map pairs each of twelve seed classes with
 * a berry class, and forSeed creates the matching berry by reflection. Berries stack, default to
 * 100 energy and are eaten in zero time when the hero has any of six meal talents. Their satisfy
 * only restores hunger, reduced by a challenge and by a cursed horn, so subclasses add their own
 * effects after calling super.satisfy.
 */
package com.obletra.shatteredpixeldungeon.items.food.newfood;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Hunger;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.hero.Talent;
import com.obletra.shatteredpixeldungeon.items.artifacts.Artifact;
import com.obletra.shatteredpixeldungeon.items.artifacts.HornOfPlenty;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.plants.Blindweed;
import com.obletra.shatteredpixeldungeon.plants.Earthroot;
import com.obletra.shatteredpixeldungeon.plants.Fadeleaf;
import com.obletra.shatteredpixeldungeon.plants.Firebloom;
import com.obletra.shatteredpixeldungeon.plants.Icecap;
import com.obletra.shatteredpixeldungeon.plants.Mageroyal;
import com.obletra.shatteredpixeldungeon.plants.Plant;
import com.obletra.shatteredpixeldungeon.plants.Rotberry;
import com.obletra.shatteredpixeldungeon.plants.Sorrowmoss;
import com.obletra.shatteredpixeldungeon.plants.Starflower;
import com.obletra.shatteredpixeldungeon.plants.Stormvine;
import com.obletra.shatteredpixeldungeon.plants.Sungrass;
import com.obletra.shatteredpixeldungeon.plants.Swiftthistle;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.utils.Reflection;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class DungeonBerry extends NewFood {

    /**
     * A read-only lookup whose LinkedHashMap keeps insertion order. Keys are exact classes, so a
     * seed class that is not listed here, including a subclass of a listed one, maps to no berry.
     */
    private static final Map<Class<? extends Plant.Seed>, Class<? extends DungeonBerry>> SEED_TO_BERRY = Collections.unmodifiableMap(new LinkedHashMap<Class<? extends Plant.Seed>, Class<? extends DungeonBerry>>() {{
        put(Rotberry.Seed.class, RotberryFruit.class);
        put(Firebloom.Seed.class, MoltenPepper.class);
        put(Swiftthistle.Seed.class, SwiftSeabuckthorn.class);
        put(Sungrass.Seed.class, SpringKumquat.class);
        put(Icecap.Seed.class, FrostPlum.class);
        put(Stormvine.Seed.class, CloudGrape.class);
        put(Sorrowmoss.Seed.class, BoneEaterCucumber.class);
        put(Mageroyal.Seed.class, DewPear.class);
        put(Earthroot.Seed.class, LeylineChestnut.class);
        put(Starflower.Seed.class, StarfallFruit.class);
        put(Fadeleaf.Seed.class, VoidMint.class);
        put(Blindweed.Seed.class, MoonLemon.class);
    }});

    {
        energy = 100.0F;
        stackable = true;
        bones = false;
    }

    public static Class<? extends DungeonBerry> berryClassForSeed(Class<? extends Plant.Seed> seedClass) {
        return SEED_TO_BERRY.get(seedClass);
    }

    /**
     * Returns null for a null seed or for a seed with no mapped berry. Otherwise it returns a new
     * instance of the mapped class; for example, an Icecap seed gives a FrostPlum.
     */
    public static DungeonBerry forSeed(Plant.Seed seed) {
        if (seed == null) {
            return null;
        }
        Class<? extends DungeonBerry> berryClass = berryClassForSeed(seed.getClass());
        return berryClass == null ? null : Reflection.newInstance(berryClass);
    }

    @Override
    public float eatingTime() {
        return Dungeon.hero != null
                && (Dungeon.hero.hasTalent(Talent.IRON_STOMACH)
                || Dungeon.hero.hasTalent(Talent.ENERGIZING_MEAL)
                || Dungeon.hero.hasTalent(Talent.MYSTICAL_MEAL)
                || Dungeon.hero.hasTalent(Talent.INVIGORATING_MEAL)
                || Dungeon.hero.hasTalent(Talent.FOCUSED_MEAL)
                || Dungeon.hero.hasTalent(Talent.FEAST_CONDENSATION))
                ? 0f : 1f;
    }

    @Override
    public void satisfy(Hero hero) {
        // Does not call super.satisfy, so berries get only the hunger handling below.
        satisfyHungerOnly(hero);
    }

    /**
     * Energy of zero or less does nothing. Worked example with 100 energy: challenge 1 gives 33.3,
     * and a cursed horn then cuts that to about 22.3 and logs a warning.
     */
    public void satisfyHungerOnly(Hero hero) {
        float foodValue = energy;
        if (foodValue <= 0f) {
            return;
        }

        if (Dungeon.isChallenged(1)) {
            foodValue /= 3f;
        }

        Artifact.ArtifactBuff horn = hero.buff(HornOfPlenty.hornRecharge.class);
        if (horn != null && horn.isCursed()) {
            foodValue *= 0.67f;
            GLog.n(Messages.get(Hunger.class, "cursedhorn"));
        }

        Buff.affect(hero, Hunger.class).satisfy(foodValue);
    }

    @Override
    public int value() {
        // Shared default of ten per item, kept by berries that don't override it.
        return 10 * quantity;
    }
}
