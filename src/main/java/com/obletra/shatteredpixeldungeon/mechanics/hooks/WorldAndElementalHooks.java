/*
 * Routes game events for the hero and other characters through hook lists supplied by GameHooks,
 * and settles reactions between overlapping blobs on the current level. Most trigger methods take
 * a hook snapshot for the hero and either pass a value through every hook in order or stop at the
 * first hook that returns true. Healing first builds a multiplier from stat providers and then
 * hands the scaled amount to world hooks. Blob reactions take equal amounts from two overlapping
 * blobs in each cell and queue a product blob, seeding all queued blobs only after every pair is
 * checked. Static fields hold the current attacker and the hero and time of the last hero act,
 * shared by all callers.
 */
package com.obletra.shatteredpixeldungeon.mechanics.hooks;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.blobs.Blob;
import com.obletra.shatteredpixeldungeon.actors.blobs.newblobs.CorrosiveFire;
import com.obletra.shatteredpixeldungeon.actors.blobs.newblobs.IcebreakingStorm;
import com.obletra.shatteredpixeldungeon.actors.blobs.newblobs.Steam;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.hero.Belongings;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.elemental.DamageType;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.KindOfWeapon;
import com.obletra.shatteredpixeldungeon.items.armor.innerarmor.InnerArmor;
import com.obletra.shatteredpixeldungeon.items.traits.TraitPool;
import com.obletra.shatteredpixeldungeon.items.wands.Wand;
import com.obletra.shatteredpixeldungeon.mechanics.Ballistica;
import com.obletra.shatteredpixeldungeon.mechanics.stats.StatAccumulator;
import com.obletra.shatteredpixeldungeon.mechanics.stats.StatProvider;
import com.obletra.shatteredpixeldungeon.mechanics.stats.StatType;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.obletra.shatteredpixeldungeon.sprites.HeroSprite;

import java.util.ArrayList;
import java.util.Iterator;

import Easing2.Interpolation;

/**
 * Has only static methods plus a private seed holder, so the static fields below are the only
 * state and are shared by every caller.
 */
final class WorldAndElementalHooks {
    /**
     * Written by setCurrentAttacker and read by getCurrentAttacker; nothing here clears it, so it
     * keeps whatever was last set, null included.
     */
    private static Char currentAttacker;
    /**
     * Starts at -1 so that a first hero act at time 0 differs from it and still runs the hooks.
     */
    private static float lastHeroActTime = -1f;
    private static Hero lastHeroActHero;

    /**
     * Any single hook returning false vetoes regeneration; a null hero or an empty hook list
     * allows it.
     */
    public static boolean canNaturalRegen(Hero hero) {
        if (hero == null) {
            return true;
        }
        for (WorldAndDropHook hook : GameHooks.snapshot(hero).worldAndDropHooks) {
            if (!hook.canNaturalRegen(hero)) {
                return false;
            }
        }
        return true;
    }

    public static Char getCurrentAttacker() {
        return currentAttacker;
    }

    /**
     * Turns a damage-type string into an inner armor category; "CHOP_TYPE" maps to SLICE, and null
     * or any unlisted string gives OTHER.
     */
    private static InnerArmor.DamageType parseInnerArmorDamageType(String type) {
        if (type == null) {
            return InnerArmor.DamageType.OTHER;
        }
        return switch (type) {
            case "CHOP_TYPE" -> InnerArmor.DamageType.SLICE;
            case "SLASH_TYPE" -> InnerArmor.DamageType.SLASH;
            case "PIERCE_TYPE" -> InnerArmor.DamageType.PIERCE;
            case "BLUNT_TYPE" -> InnerArmor.DamageType.BLUNT;
            default -> InnerArmor.DamageType.OTHER;
        };
    }

    /**
     * Compares the given blob with every other blob on the level: glue meeting fire loses its glue
     * cells, and the listed element pairs turn their shared volume into a new product blob.
     */
    public static void processBlobReactions(Blob blob) {
        if (Dungeon.level == null) {
            return;
        }

        // Product blobs are collected here rather than seeded at once, so that the amounts taken
        // from every pair are settled before any new blob is added.
        ArrayList<ReactionSeed> pending = new ArrayList<>();
        // Walks a copy of the level's blob collection rather than the live one.
        for (Blob other : new ArrayList<>(Dungeon.level.blobs.values())) {
            if (blob == other) {
                continue;
            }
            // Blobs are recognised by exact simple class name, so a subclass under another name
            // matches none of these groups.
            String firstClass = blob.getClass().getSimpleName();
            String secondClass = other.getClass().getSimpleName();
            boolean firstFrozen = firstClass.equals("Blizzard") || firstClass.equals("Freezing");
            boolean secondFrozen = secondClass.equals("Blizzard") || secondClass.equals("Freezing");
            boolean firstFire = firstClass.equals("Fire") || firstClass.equals("Inferno")
                    || firstClass.equals("SacrificialFire") || firstClass.equals("EternalFire");
            boolean secondFire = secondClass.equals("Fire") || secondClass.equals("Inferno")
                    || secondClass.equals("SacrificialFire") || secondClass.equals("EternalFire");
            boolean firstStorm = firstClass.equals("Electricity") || firstClass.equals("StormCloud");
            boolean secondStorm = secondClass.equals("Electricity") || secondClass.equals("StormCloud");
            boolean firstGlue = firstClass.equals("Glue");
            boolean secondGlue = secondClass.equals("Glue");
            boolean firstCorrosive = firstClass.equals("CorrosiveGas");
            boolean secondCorrosive = secondClass.equals("CorrosiveGas");

            // Only the glue side is cleared in cells that hold both glue and fire; the fire keeps
            // its volume, and since glue joins no reaction below, this pair then reaches the
            // continue at the null-reaction check.
            if (firstGlue && secondFire || secondGlue && firstFire) {
                int length = Dungeon.level.length();
                for (int cell = 0; cell < length; cell++) {
                    if (blob.cur == null || other.cur == null) {
                        continue;
                    }
                    if (blob.cur[cell] <= 0 || other.cur[cell] <= 0) {
                        continue;
                    }
                    if (firstGlue) {
                        blob.clear(cell);
                    }
                    if (secondGlue) {
                        other.clear(cell);
                    }
                }
            }

            Class<? extends Blob> reaction = null;
            // The else-if chain picks one product per pair: Steam for frozen with fire,
            // IcebreakingStorm for storm with frozen, CorrosiveFire for fire with corrosive gas.
            if (firstFrozen && secondFire || secondFrozen && firstFire) {
                reaction = Steam.class;
            } else if (firstStorm && secondFrozen || secondStorm && firstFrozen) {
                reaction = IcebreakingStorm.class;
            } else if (firstFire && secondCorrosive || secondFire && firstCorrosive) {
                try {
                    reaction = CorrosiveFire.class;
                    // reading a static field forces the class to load before it is seeded
                    int probe = CorrosiveFire.loadProbe;
                } catch (Exception ex) {
                    reaction = null;
                }
            }

            if (reaction == null) {
                continue;
            }
            int length = Dungeon.level.length();
            for (int cell = 0; cell < length; cell++) {
                // Only cells where both blobs currently hold a positive amount react.
                if (blob.cur == null || other.cur == null || blob.cur[cell] <= 0 || other.cur[cell] <= 0) {
                    continue;
                }
                // Each side loses the smaller amount, e.g. 5 and 3 in a cell leave 2 and 0 and
                // queue a product of 6; volume is lowered with cur so the two stay in step.
                int consumed = Math.min(blob.cur[cell], other.cur[cell]);
                blob.cur[cell] -= consumed;
                blob.volume -= consumed;
                other.cur[cell] -= consumed;
                other.volume -= consumed;
                pending.add(new ReactionSeed(cell, consumed * 2, reaction));
            }
        }

        // Seeds each queued product in its own cell, with an amount of twice the volume consumed
        // there.
        for (ReactionSeed seed : pending) {
            GameScene.add(Blob.seed(seed.cell, seed.amount, seed.type));
        }
    }

    /**
     * Heroes are typed by their attacking weapon, mobs by their own damage-type string; a null
     * source gives OTHER.
     */
    public static InnerArmor.DamageType resolveInnerArmorDamageType(Char source) {
        if (source == null) {
            return InnerArmor.DamageType.OTHER;
        }
        if (source instanceof Hero hero) {
            Belongings belongings = hero.belongings;
            if (belongings != null) {
                KindOfWeapon weapon = belongings.attackingWeapon();
                // A hero whose weapon is missing or does not implement DamageType falls through to
                // the Mob check and, failing that, gets OTHER.
                if (weapon instanceof DamageType damageType) {
                    return parseInnerArmorDamageType(damageType.getDamageType());
                }
            }
        }
        if (source instanceof Mob mob) {
            return parseInnerArmorDamageType(mob.getDamageType());
        }
        return InnerArmor.DamageType.OTHER;
    }

    public static void setCurrentAttacker(Char attacker) {
        currentAttacker = attacker;
    }

    /**
     * True as soon as any wand hook of a hero wielder asks for it; non-hero wielders always get
     * false.
     */
    public static boolean shouldPreventInvisDispelOnWandCast(Char wielder, Wand wand) {
        if (wielder instanceof Hero hero) {
            for (WandHook hook : GameHooks.snapshot(hero).wandHooks) {
                if (hook.preventInvisDispelOnWandCast(hero, wand)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Calls every wand hook in order and collects no result.
     */
    public static void triggerAfterWandEcho(Hero hero, Wand wand, Ballistica shot) {
        if (hero == null) {
            return;
        }
        for (WandHook hook : GameHooks.snapshot(hero).wandHooks) {
            hook.onAfterWandEcho(hero, wand, shot);
        }
    }

    /**
     * Returns true at the first hook that claims the buff, and the later hooks are not called;
     * null input gives false.
     */
    public static boolean triggerBuffAdd(Char target, Buff buff) {
        if (target == null || buff == null) {
            return false;
        }
        for (WorldAndDropHook hook : GameHooks.collectCharHooks(target, WorldAndDropHook.class, true)) {
            if (hook.onBuffAdd(target, buff)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same first-true rule as triggerBuffAdd, but hooks are gathered with the false flag instead
     * of true.
     */
    public static boolean triggerBuffAffect(Char target, Buff buff) {
        if (target == null || buff == null) {
            return false;
        }
        for (WorldAndDropHook hook : GameHooks.collectCharHooks(target, WorldAndDropHook.class, false)) {
            if (hook.onBuffAffect(target, buff)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each hook receives the duration left by the previous one; non-hero targets get the duration
     * back unchanged.
     */
    public static float triggerBuffDuration(Char target, Class<? extends Buff> buffClass, float duration) {
        if (target instanceof Hero hero) {
            for (WorldAndDropHook hook : GameHooks.snapshot(hero).worldAndDropHooks) {
                duration = hook.modifyBuffDuration(hero, buffClass, duration);
            }
        }
        return duration;
    }

    /**
     * Works on Dungeon.hero and gives false when there is no hero.
     */
    public static boolean triggerCloverCheck() {
        Hero hero = Dungeon.hero;
        if (hero == null) {
            return false;
        }
        for (WorldAndDropHook hook : GameHooks.snapshot(hero).worldAndDropHooks) {
            if (hook.onCloverCheck(Dungeon.hero)) {
                return true;
            }
        }
        return false;
    }

    public static void triggerDewCollected(Hero hero) {
        for (WorldAndDropHook hook : GameHooks.snapshot(hero).worldAndDropHooks) {
            hook.onDewCollected(hero);
        }
    }

    /**
     * Starts from the base amount and passes it through each elemental hook in order, each one
     * seeing the previous hook's result.
     */
    public static float triggerElementIntensityConversion(Hero hero, String element, Object type, float baseAmount) {
        float value = baseAmount;
        for (ElementalHook hook : GameHooks.snapshot(hero).elementalHooks) {
            value = hook.modifyElementIntensityConversion(hero, element, type, value);
        }
        return value;
    }

    public static float triggerElementLayerConversion(Hero hero, String element, Object type, float baseLayers) {
        float value = baseLayers;
        for (ElementalHook hook : GameHooks.snapshot(hero).elementalHooks) {
            value = hook.modifyElementLayerConversion(hero, element, type, value);
        }
        return value;
    }

    /**
     * Stat providers build a multiplier first, then world hooks adjust the scaled amount.
     */
    public static int triggerHealing(Char target, int healAmt) {
        // Zero or negative amounts return as given, e.g. -3 stays -3, so the zero floor below
        // applies only to positive input.
        if (target == null || healAmt <= 0) {
            return healAmt;
        }

        float multiplier = 1f;
        for (StatProvider provider : GameHooks.collectCharHooks(target, StatProvider.class, false)) {
            // Each accumulator is seeded with the running multiplier, so every provider works on
            // the result of those before it.
            StatAccumulator accumulator = new StatAccumulator(multiplier);
            provider.contributeStats(target, StatType.HEALING_MULTIPLIER, accumulator);
            // A multiplier clamped to zero ends healing at once with 0, and the remaining
            // providers are not consulted.
            multiplier = Math.max(0f, accumulator.finalValue());
            if (multiplier <= 0f) {
                return 0;
            }
        }
        int value = Interpolation.applyMultiplier(healAmt, multiplier, 0);
        if (value <= 0) {
            return 0;
        }
        // World hooks see the already scaled value, and the final result is floored at zero.
        for (WorldAndDropHook hook : GameHooks.collectCharHooks(target, WorldAndDropHook.class, false)) {
            value = hook.modifyHealing(target, value);
        }
        return Math.max(0, value);
    }

    /**
     * Runs the hooks at most once per hero per game time: two calls for the same hero at time 10
     * run them once, while another hero at time 10 runs them again.
     */
    public static void triggerHeroAct(Hero hero) {
        float now = Actor.now();
        if (hero == lastHeroActHero && now == lastHeroActTime) {
            return;
        }
        lastHeroActHero = hero;
        lastHeroActTime = now;
        for (WorldAndDropHook hook : GameHooks.snapshot(hero).worldAndDropHooks) {
            hook.onHeroAct(hero);
        }
    }

    /**
     * Damage reduction starts at 0 and each inner armor hook adjusts the running total; the
     * attacker's damage type is resolved once and shared by all hooks.
     */
    public static int triggerInnerArmorDR(Hero hero, Char attacker) {
        int dr = 0;
        InnerArmor.DamageType type = resolveInnerArmorDamageType(attacker);
        for (InnerArmorHook hook : GameHooks.snapshot(hero).innerArmorHooks) {
            dr = hook.modifyInnerArmorDR(hero, attacker, type, dr);
        }
        return dr;
    }

    /**
     * Resolves the attacker's damage type once, then passes it with the damage to every inner
     * armor hook.
     */
    public static void triggerInnerArmorTakeDamage(Hero hero, Char attacker, int dmg) {
        InnerArmor.DamageType type = resolveInnerArmorDamageType(attacker);
        for (InnerArmorHook hook : GameHooks.snapshot(hero).innerArmorHooks) {
            hook.onInnerArmorTakeDamage(hero, attacker, type, dmg);
        }
    }

    public static void triggerItemThrowLanded(Hero hero, Item item, int targetCell, boolean wasEnemy) {
        if (hero == null) {
            return;
        }
        for (WorldAndDropHook hook : GameHooks.snapshot(hero).worldAndDropHooks) {
            hook.onItemThrowLanded(hero, item, targetCell, wasEnemy);
        }
    }

    /**
     * Passes the base resistance through each elemental hook in turn and returns the result
     * without clamping.
     */
    public static float triggerResistModifier(Hero hero, Class<?> resistClass, float baseResist) {
        float value = baseResist;
        for (ElementalHook hook : GameHooks.snapshot(hero).elementalHooks) {
            value = hook.modifyResist(hero, resistClass, value);
        }
        return value;
    }

    /**
     * The result is floored at zero, except that a null hero returns the damage unchanged, even
     * when it is negative.
     */
    public static int triggerSpellDamage(Hero hero, Wand wand, Char enemy, int damage) {
        if (hero == null) {
            return damage;
        }
        int value = damage;
        for (WandHook hook : GameHooks.snapshot(hero).wandHooks) {
            value = hook.modifySpellDamage(hero, wand, enemy, value);
        }
        return Math.max(0, value);
    }

    /**
     * Hooks come from the character's collected world hooks, so non-hero characters take part as
     * well.
     */
    public static void triggerSpriteResetColor(Char target, CharSprite sprite) {
        if (target == null || sprite == null) {
            return;
        }
        for (WorldAndDropHook hook : GameHooks.collectCharHooks(target, WorldAndDropHook.class, false)) {
            hook.onSpriteResetColor(target, sprite);
        }
    }

    /**
     * Uses Dungeon.hero and its sprite-frame snapshot rather than the sprite's owner, so nothing
     * runs while there is no hero.
     */
    public static void triggerSpriteUpdate(HeroSprite sprite) {
        Hero hero = Dungeon.hero;
        if (hero == null) {
            return;
        }
        for (SpriteRenderHook hook : GameHooks.spriteFrameSnapshot(hero).spriteRenderHooks) {
            hook.onSpriteUpdate(sprite);
        }
    }

    public static boolean triggerTileInteract(Hero hero, int cell) {
        // Whether a foe stands on the cell is checked once, before any hook runs, so every hook is
        // filtered against the same answer.
        boolean foe = hero.foeAt(cell);
        for (WorldAndDropHook hook : GameHooks.snapshot(hero).worldAndDropHooks) {
            // Only the hero's buffs take a tap on a visible enemy; the tiles leave it to the attack.
            if (foe && !(hook instanceof Buff)) continue;
            if (hook.onTileInteract(hero, cell)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The cast is recorded in TraitPool before any wand hook runs.
     */
    public static void triggerWandCast(Hero hero, Wand wand) {
        if (hero == null) {
            return;
        }
        TraitPool.recordWandCast(hero);
        for (WandHook hook : GameHooks.snapshot(hero).wandHooks) {
            hook.onWandCast(hero, wand);
        }
    }

    /**
     * Unlike spell damage, the charge count is not clamped, so it is whatever value the last hook
     * returns.
     */
    public static int triggerWandChargesPerCast(Hero hero, Wand wand, int baseCharges) {
        if (hero == null) {
            return baseCharges;
        }
        int value = baseCharges;
        for (WandHook hook : GameHooks.snapshot(hero).wandHooks) {
            value = hook.modifyWandChargesPerCast(hero, wand, value);
        }
        return value;
    }

    public static boolean triggerWandEcho(Hero hero, Wand wand, Ballistica shot) {
        if (hero == null) {
            return false;
        }
        for (WandHook hook : GameHooks.snapshot(hero).wandHooks) {
            if (hook.onWandEcho(hero, wand, shot)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The result is floored at 0.01, e.g. hooks that drive the time to -0.5 still give 0.01.
     */
    public static float triggerWandZapTime(Hero hero, Wand wand, float baseTime) {
        float value = baseTime;
        for (WandHook hook : GameHooks.snapshot(hero).wandHooks) {
            value = hook.modifyWandZapTime(hero, wand, value);
        }
        return Math.max(0.01f, value);
    }

    /**
     * Records one queued reaction: the cell, the amount to seed and the product blob class,
     * applied after all pairs have been scanned.
     */
    private static class ReactionSeed {
        final int cell;
        final int amount;
        final Class<? extends Blob> type;

        ReactionSeed(int cell, int amount, Class<? extends Blob> type) {
            this.cell = cell;
            this.amount = amount;
            this.type = type;
        }
    }
}
