/*
 * A tier-4 whip with reach 3 whose hits switch between slash and blunt by distance, and which can
 * sprout a random plant after a kill. A kill sets a stored bonus flag, either through onHeroKill
 * while the whip is the hero's equipped weapon or in proc when the dealt damage reaches the
 * defender's HP. The next proc clears that flag and rolls a level-scaled chance to plant a seed
 * from randomWhipSeed at the target. The flag is saved in the bundle, drives the green glow and
 * triggers quickslot refreshes. The duelist ability swings once at every visible enemy the hero
 * can attack.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.melee.newmelee;

import Easing2.Interpolation;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Invisibility;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.CellEmitter;
import com.obletra.shatteredpixeldungeon.effects.particles.LeafParticle;
import com.obletra.shatteredpixeldungeon.items.Generator;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.MeleeWeapon;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.weapontype.Blunt;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.weapontype.WhipType;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.CombatHook;
import com.obletra.shatteredpixeldungeon.messages.Messages;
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
import com.obletra.shatteredpixeldungeon.sprites.newsprites.NewColdWeapons;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.TextureFilm;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Bundle;
import com.watabou.utils.Callback;
import com.watabou.utils.PathFinder;
import com.watabou.utils.Random;
import com.watabou.utils.Reflection;

import java.util.ArrayList;

public class RegrowthWhip extends MeleeWeapon implements CombatHook, CustomItemTexture {

    /**
     * Seed types the whip can sprout; each index pairs with the weight at the same index in
     * SEED_WEIGHTS, so both arrays must keep the same length and order.
     */
    private static final Class<?>[] SEED_CLASSES = new Class<?>[]{
            Sungrass.Seed.class,
            Fadeleaf.Seed.class,
            Icecap.Seed.class,
            Firebloom.Seed.class,
            Sorrowmoss.Seed.class,
            Swiftthistle.Seed.class,
            Blindweed.Seed.class,
            Stormvine.Seed.class,
            Earthroot.Seed.class,
            Mageroyal.Seed.class,
            Starflower.Seed.class
    };

    /**
     * Relative odds for SEED_CLASSES, summing to about 19.67: Sungrass gets about 3.4%, each 2f
     * entry about 10.2% and Starflower about 5.1%.
     */
    private static final float[] SEED_WEIGHTS = new float[]{
            0.6666667f, 2f, 2f, 2f, 2f, 2f, 2f, 2f, 2f, 2f, 1f
    };

    /**
     * Glow shown by glowing() while a kill bonus is pending.
     */
    private static final ItemSprite.Glowing VITALITY_GLOW =
            new ItemSprite.Glowing(0x34D399, 0.8f);

    { image = NewColdWeapons.REGROWTH_WHIP; }
    { hitSound = "sounds/hit.mp3";
        hitSoundPitch = 1.1f; }

    { DLY = 1f; }

    { tier = 4; }

    { RCH = 3; }

    /**
     * Set by a kill and consumed by the next proc; persisted under "kill_bonus" and read by
     * glowing().
     */
    private boolean hasKillBonus = false;

    /**
     * Mirrors the id last passed to setDamageTypeId so getDamageType reports the type chosen by
     * the latest proc; it starts as slash to match the constructor.
     */
    private String currentDamageType = "SLASH_TYPE";

    public RegrowthWhip() {
        super();
        addWeaponType(new WhipType());
        setDamageTypeId("SLASH_TYPE");
    }

    @Override
    public void onHeroKill(Hero hero, Char enemy) {
        // Grants the bonus only while this whip is the hero's current weapon and only if none is
        // already pending, so repeated kills do not stack.
        if (hero != null && hero.belongings.weapon() == this && !hasKillBonus) {
            hasKillBonus = true;
            GLog.i(Messages.get(this, "vitality"));
            Item.updateQuickslot();
        }
    }

    /**
     * Draws one index from SEED_WEIGHTS and creates the matching seed class by reflection; if the
     * index falls outside SEED_CLASSES it falls back to the generator's default seed draw.
     */
    public static Plant.Seed randomWhipSeed() {
        int index = Random.chances(SEED_WEIGHTS);
        if (index >= 0 && index < SEED_CLASSES.length) {
            return (Plant.Seed) Reflection.newInstance(SEED_CLASSES[index]);
        }
        return (Plant.Seed) Generator.randomUsingDefaults(Generator.Category.SEED);
    }

    @Override
    public int proc(Char attacker, Char defender, int damage) {
        // Without both combatants the distance-based logic can't run, so the hit goes straight to
        // the base proc.
        if (attacker == null || defender == null) {
            return super.proc(attacker, defender, damage);
        }

        int dist = attacker.distance(defender);

        // Attack delay scales with distance: a target 1 cell away gives 0.5, 2 cells gives 1.0 and
        // 3 cells gives 1.5.
        DLY = dist / 2.0f;

        // hits at the edge of reach land as blunt strikes
        if (dist >= reachFactor(attacker)) {
            currentDamageType = "BLUNT_TYPE";
            setDamageTypeId("BLUNT_TYPE");
            hitSound = "sounds/hit_crush.mp3";
            hitSoundPitch = 1f;

            // The blunt type's extra effect is applied on top of the normal hit, only for strikes
            // at the edge of reach.
            new Blunt().triggerEffect(attacker, defender, damage);
        } else {
            // Any closer hit restores the slash type and sound from the constructor and
            // initializer, undoing an earlier blunt strike.
            currentDamageType = "SLASH_TYPE";
            setDamageTypeId("SLASH_TYPE");
            hitSound = "sounds/hit.mp3";
            hitSoundPitch = 1.1f;
        }

        if (hasKillBonus) {
            // The bonus is spent whether or not the seed roll succeeds.
            hasKillBonus = false;
            // The chance is (level + 1) × 10 clamped to 20..100: level 0 gives 20, level 3 gives
            // 40, and level 9 or higher gives 100.
            int seedTriggerChance = Math.min(100, Math.max(20, (level() + 1) * 10));

            if (Random.Int(100) < seedTriggerChance) {
                int plantPos = defender.pos;

                if (Dungeon.level != null) {
                    // move to a free neighbouring cell if the target cell can't hold a plant
                    if (Dungeon.level.solid[plantPos]
                            || Dungeon.level.pit[plantPos]
                            || Dungeon.level.map[plantPos] == 28) {

                        // Takes the first of the eight neighbours that lies inside the map and is
                        // neither solid nor a pit; if none qualifies, plantPos stays on the
                        // defender's cell.
                        for (int offset : PathFinder.NEIGHBOURS8) {
                            int candidate = plantPos + offset;

                            if (!Dungeon.level.insideMap(candidate)
                                    || Dungeon.level.solid[candidate]
                                    || Dungeon.level.pit[candidate]) {
                                continue;
                            }

                            plantPos = candidate;
                            break;
                        }
                    }

                    Plant.Seed seed = randomWhipSeed();
                    if (seed != null) {
                        Dungeon.level.plant(seed, plantPos);

                        CellEmitter.get(plantPos).burst(LeafParticle.GENERAL, 6);
                        Sample.INSTANCE.play("sounds/plant.mp3");

                        if (attacker instanceof Hero) {
                            GLog.p(Messages.get(this, "sprouted"));
                        }
                    }
                }
            }

            // Refreshes the quickslot so the glow drops once the bonus is spent.
            Item.updateQuickslot();
        }

        int realDamage = super.proc(attacker, defender, damage);

        // Counts the hit as a kill when the damage returned by the base proc is at least the
        // defender's current HP, which re-arms the bonus right after it was consumed above.
        if (realDamage >= defender.HP && !hasKillBonus) {
            hasKillBonus = true;

            if (attacker instanceof Hero) {
                GLog.i(Messages.get(this, "vitality"));
            }

            Item.updateQuickslot();
        }

        return realDamage;
    }

    @Override
    public String getDamageType() {
        return currentDamageType;
    }

    @Override
    public Object itemTexture() {
        return "fpd/png/new_melee_weapons.png";
    }

    @Override
    public TextureFilm itemFilm() {
        return NewColdWeapons.film;
    }

    /**
     * The damage range grows with level: level 0 gives 3-15 and level 2 gives 5-21.
     */
    @Override
    public int min(int lvl) {
        return lvl + 3;
    }

    @Override
    public int max(int lvl) {
        return 3 * lvl + 15;
    }

    @Override
    public void storeInBundle(Bundle bundle) {
        super.storeInBundle(bundle);
        // Saving the pending bonus keeps it, and the glow, across save and load.
        bundle.put("kill_bonus", hasKillBonus);
    }

    @Override
    public void restoreFromBundle(Bundle bundle) {
        super.restoreFromBundle(bundle);
        hasKillBonus = bundle.getBoolean("kill_bonus");
    }

    @Override
    public ItemSprite.Glowing glowing() {
        return hasKillBonus ? VITALITY_GLOW : super.glowing();
    }

    @Override
    public String abilityInfo() {
        // Shows the augmented range only when the level is known; otherwise it shows the level-0
        // range, 3-15.
        if (levelKnown) {
            return Messages.get(this, "ability_desc",
                    augment.damageFactor(this.min()),
                    augment.damageFactor(this.max()));
        }
        return Messages.get(this, "typical_ability_desc", min(0), max(0));
    }

    @Override
    public String upgradeAbilityStat(int level) {
        // Joins the augmented min and max for the given level with a dash; level 1 passes 4 and 18
        // through the augment.
        return Interpolation.join("-",
                augment.damageFactor(this.min(level)),
                augment.damageFactor(this.max(level)));
    }

    @Override
    public void duelistAbility(Hero hero, Integer target) {

        final ArrayList<Char> targets = new ArrayList<>();
        hero.belongings.abilityWeapon = this;

        Char target_ = null;

        float closestDist = 0;
        for (Char mob : Actor.chars()){
            if (mob.alignment == Char.Alignment.ENEMY
                    && !hero.isCharmedBy(mob)
                    && Dungeon.level.heroFOV[mob.pos]
                    && hero.canAttack(mob)){

                targets.add(mob);
                float dist = Dungeon.level.trueDistance(hero.pos, mob.pos);
                // The first match sets the minimum, so the starting 0 in closestDist is never
                // compared; on a tie the earlier mob is kept.
                if (target_ == null || dist < closestDist){
                    target_ = mob;
                    closestDist = dist;
                }
            }
        }

        Char finalTarget = target_;
        // With no target the zap animation plays on the hero's own cell.
        hero.sprite.zap(target_ != null ? target_.pos : hero.pos, new Callback() {
            @Override
            public void call() {
                Invisibility.dispel();
                // The turn costs a flat 1 no matter how many enemies are hit.
                hero.spend(1f);
                hero.busy();
                if (!targets.isEmpty()){
                    hero.sprite.attack(finalTarget != null ? finalTarget.pos : hero.pos, new Callback() {
                        @Override
                        public void call() {
                            for (Char ch : targets){
                                if (hero.attack(ch)){
                                    Sample.INSTANCE.play("sounds/hit.mp3", 1f, 1.2f);
                                }
                            }

                            hero.sprite.idle();
                            hero.belongings.abilityWeapon = null;
                            hero.next();
                        }
                    });
                } else {
                    // With nothing to hit, the ability still costs the turn, then clears
                    // abilityWeapon and releases the hero just as the attack branch does.
                    hero.sprite.idle();
                    hero.belongings.abilityWeapon = null;
                    hero.next();
                }
            }
        });
    }
}
