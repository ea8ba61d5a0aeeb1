/*
 * Lets saves that store classes under old, moved or renamed names load into the classes that now
 * hold that data. register() fills the table once, passing each old-name/class pair to
 * Bundle.addAlias and also recording it in a local map. resolveAlias() triggers that registration
 * on demand before asking Bundle to translate a name, so callers never need to call register()
 * first. The static block hands Bundle an initializer when this class is first loaded, ahead of
 * either call. Two nested types take over saved shooting-range data: the room reverts one leftover
 * tile and the mob deletes itself on its first turn.
 */
package com.obletra.shatteredpixeldungeon;

import app.util.random.EffectCleanupTask;

import com.obletra.shatteredpixeldungeon.actors.buffs.Invulnerability;
import com.obletra.shatteredpixeldungeon.actors.mobs.MobSpawner;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.clocktower.ClocktowerWraith;
import com.obletra.shatteredpixeldungeon.actors.mobs.npcs.NPC;
import com.obletra.shatteredpixeldungeon.custom.testmode.generator.DanmakuTestTool;
import com.obletra.shatteredpixeldungeon.custom.testmode.generator.TestFirearm;
import com.obletra.shatteredpixeldungeon.custom.testmode.generator.TestTrait;
import com.obletra.shatteredpixeldungeon.custom.testmode.generator.TestTrinket;
import com.obletra.shatteredpixeldungeon.elemental.ReactionDamage;
import com.obletra.shatteredpixeldungeon.elemental.buffs.Burning;
import com.obletra.shatteredpixeldungeon.elemental.buffs.Chill;
import com.obletra.shatteredpixeldungeon.elemental.buffs.Corrosion;
import com.obletra.shatteredpixeldungeon.elemental.buffs.DarkAdhesion;
import com.obletra.shatteredpixeldungeon.elemental.buffs.DisintegrateAdhesion;
import com.obletra.shatteredpixeldungeon.elemental.buffs.ElectricalAdhesion;
import com.obletra.shatteredpixeldungeon.elemental.buffs.HighEnergyAdhesion;
import com.obletra.shatteredpixeldungeon.elemental.buffs.LightAdhesion;
import com.obletra.shatteredpixeldungeon.elemental.buffs.ex.ExcessiveCorrosion;
import com.obletra.shatteredpixeldungeon.elemental.buffs.ex.RunawayCombustion;
import com.obletra.shatteredpixeldungeon.elemental.reactions.Fragile;
import com.obletra.shatteredpixeldungeon.items.armor.innerarmor.BoiledLeatherArmor;
import com.obletra.shatteredpixeldungeon.items.armor.innerarmor.LamellarArmor;
import com.obletra.shatteredpixeldungeon.items.armor.innerarmor.QuiltedArmor;
import com.obletra.shatteredpixeldungeon.items.armor.innerarmor.RattanArmor;
import com.obletra.shatteredpixeldungeon.items.bombs.Bomb;
import com.obletra.shatteredpixeldungeon.items.bombs.FlashBangBomb;
import com.obletra.shatteredpixeldungeon.items.bombs.SmokeBomb;
import com.obletra.shatteredpixeldungeon.items.potions.brews.AquaBrew;
import com.obletra.shatteredpixeldungeon.items.potions.brews.UnstableBrew;
import com.obletra.shatteredpixeldungeon.items.potions.elixirs.ElixirOfFeatherFall;
import com.obletra.shatteredpixeldungeon.items.spells.UnstableSpell;
import com.obletra.shatteredpixeldungeon.items.trinket_u.EquipTrinket;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.BladeSpellCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.BoomerangSpellCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.BoundaryHookCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.CCWRightAngleEffectorCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.ClockwiseRightAngleEffectorCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.ConditionEffectorCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.ContainerEffectorCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.EchoBounceHookCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.ElementalInfusionStone;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.EvenStepHookCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.FanEffectorCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.FlowerSpellCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.HalfTrackHookCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.HeartSpellCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.JumpEffectorCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.LineSpellCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.OddStepHookCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.PhasingPassEffectorCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.SpearSpellCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.SpecularRefractionEffectorCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.SpellCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.StarSpellCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.StarburstEffectorCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.StartHookCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.TailHookCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.UTurnEffectorCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.engine.DanmakuProjectile;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.pact.DanmakuContract;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.pact.DanmakuPactBuff;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.levels.rooms.quest.BlacksmithRoom;
import com.obletra.shatteredpixeldungeon.levels.rooms.quest.MassGraveRoom;
import com.obletra.shatteredpixeldungeon.levels.rooms.quest.RitualSiteRoom;
import com.obletra.shatteredpixeldungeon.levels.rooms.quest.RotGardenRoom;
import com.obletra.shatteredpixeldungeon.levels.rooms.special.SpecialRoom;
import com.obletra.shatteredpixeldungeon.levels.rooms.standard.entrance.EntranceRoom;
import com.obletra.shatteredpixeldungeon.levels.rooms.standard.exit.ExitRoom;
import com.obletra.shatteredpixeldungeon.sprites.RatSprite;
import com.obletra.shatteredpixeldungeon.weather.event.ForcedWeatherEvent;
import com.obletra.shatteredpixeldungeon.weather.event.SteamFogEvent;
import com.obletra.shatteredpixeldungeon.weather.event.WeatherEvent;
import com.obletra.shatteredpixeldungeon.weather.model.FloorWeather;
import com.obletra.shatteredpixeldungeon.weather.model.WeatherLayer;
import com.obletra.shatteredpixeldungeon.weather.visual.SnowFootprintManager;
import com.watabou.utils.Bundle;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * All alias state is static, so one table is shared by every caller in the process.
 */
public final class SaveAliases {

    /**
     * Guards register(): once true, every later call returns at once without touching Bundle.
     */
    private static volatile boolean registered = false;
    /**
     * Keyed by the old saved name, with the current binary name from Class.getName() as value; for
     * example, the old name ending in Level$Respawner maps to MobSpawner's name. A second put for
     * the same old name would replace the first value, and each old name in the list below appears
     * once.
     */
    private static final Map<String, String> ALIASES = new ConcurrentHashMap<>();

    static {
        // Runs once, when the JVM initializes this class, which happens before any static method
        // here can run, so Bundle already has this initializer when register() or resolveAlias()
        // first adds or looks up names.
        Bundle.setAliasInitializer(new EffectCleanupTask(6));
    }

    /**
     * Synchronized together with the flag check, so threads that call this at the same time still
     * register the list only once.
     */
    public static synchronized void register() {
        if (registered) {
            return;
        }
        // Set before the calls below, so a nested call from the same thread, which Java's
        // reentrant monitor lets through, returns early instead of repeating the list; it also
        // means that if a call below throws, later calls do not retry the remaining pairs.
        registered = true;

        // Each call binds one old name to the class that now loads its data. The old names must
        // match the text stored in saves character for character, so they stay in their old
        // packages and spellings. Here the bomb names cross over: saved ShockBomb data loads as
        // FlashBangBomb, while saved Flashbang data loads as SmokeBomb.
        registerAlias(FlashBangBomb.class, "com.obletra.shatteredpixeldungeon.items.bombs.ShockBomb");
        registerAlias(SmokeBomb.class, "com.obletra.shatteredpixeldungeon.items.bombs.Flashbang");
        registerAlias(MobSpawner.class, "com.obletra.shatteredpixeldungeon.levels.Level$Respawner");
        registerAlias(Invulnerability.class, "com.obletra.shatteredpixeldungeon.actors.buffs.AnkhInvulnerability");
        registerAlias(UnstableBrew.class, "com.obletra.shatteredpixeldungeon.items.potions.AlchemicalCatalyst");
        registerAlias(UnstableSpell.class, "com.obletra.shatteredpixeldungeon.items.spells.ArcaneCatalyst");
        registerAlias(ElixirOfFeatherFall.class, "com.obletra.shatteredpixeldungeon.items.spells.FeatherFall");
        // Nested classes are named with $, the binary form that Class.getName() also produces, so
        // nested old names line up with nested current classes.
        registerAlias(ElixirOfFeatherFall.FeatherBuff.class, "com.obletra.shatteredpixeldungeon.items.spells.FeatherFall$FeatherBuff");
        registerAlias(AquaBrew.class, "com.obletra.shatteredpixeldungeon.items.spells.AquaBlast");
        registerAlias(EntranceRoom.class, "com.obletra.shatteredpixeldungeon.levels.rooms.standard.EntranceRoom");
        registerAlias(ExitRoom.class, "com.obletra.shatteredpixeldungeon.levels.rooms.standard.ExitRoom");
        // A nested class can map to a differently named nested class: Bomb$MagicalBomb data now
        // loads as Bomb.ConjuredBomb.
        registerAlias(Bomb.ConjuredBomb.class, "com.obletra.shatteredpixeldungeon.items.bombs.Bomb$MagicalBomb");
        // Quest rooms and their nested marker types moved from the standard and special room
        // packages into rooms.quest; each nested type needs its own entry besides its outer class.
        registerAlias(BlacksmithRoom.QuestEntrance.class, "com.obletra.shatteredpixeldungeon.levels.rooms.standard.BlacksmithRoom$QuestEntrance");
        registerAlias(BlacksmithRoom.class, "com.obletra.shatteredpixeldungeon.levels.rooms.standard.BlacksmithRoom");
        registerAlias(MassGraveRoom.class, "com.obletra.shatteredpixeldungeon.levels.rooms.special.MassGraveRoom");
        registerAlias(MassGraveRoom.Bones.class, "com.obletra.shatteredpixeldungeon.levels.rooms.special.MassGraveRoom$Bones");
        registerAlias(RitualSiteRoom.class, "com.obletra.shatteredpixeldungeon.levels.rooms.standard.RitualSiteRoom");
        registerAlias(RitualSiteRoom.RitualMarker.class, "com.obletra.shatteredpixeldungeon.levels.rooms.standard.RitualSiteRoom$RitualMarker");
        registerAlias(RotGardenRoom.class, "com.obletra.shatteredpixeldungeon.levels.rooms.special.RotGardenRoom");

        // Same four armor classes, now under the innerarmor subpackage.
        registerAlias(BoiledLeatherArmor.class, "com.obletra.shatteredpixeldungeon.items.armor.BoiledLeatherArmor");
        registerAlias(LamellarArmor.class, "com.obletra.shatteredpixeldungeon.items.armor.LamellarArmor");
        registerAlias(QuiltedArmor.class, "com.obletra.shatteredpixeldungeon.items.armor.QuiltedArmor");
        registerAlias(RattanArmor.class, "com.obletra.shatteredpixeldungeon.items.armor.RattanArmor");

        // Elemental buffs and reactions moved from the elementld packages into elemental; old
        // spellings such as DarkAhesion and ElectricalAhesion are kept exactly as stored.
        registerAlias(Burning.class, "com.obletra.shatteredpixeldungeon.elementld.elementldbuffs.Burning");
        registerAlias(Chill.class, "com.obletra.shatteredpixeldungeon.elementld.elementldbuffs.Chill");
        registerAlias(Corrosion.class, "com.obletra.shatteredpixeldungeon.elementld.elementldbuffs.Corrosion");
        registerAlias(DarkAdhesion.class, "com.obletra.shatteredpixeldungeon.elementld.elementldbuffs.DarkAhesion");
        registerAlias(DisintegrateAdhesion.class, "com.obletra.shatteredpixeldungeon.elementld.elementldbuffs.DisintegrateAdhesion");
        registerAlias(ElectricalAdhesion.class, "com.obletra.shatteredpixeldungeon.elementld.elementldbuffs.ElectricalAhesion");
        registerAlias(HighEnergyAdhesion.class, "com.obletra.shatteredpixeldungeon.elementld.elementldbuffs.HighEnergyAdhesion");
        registerAlias(LightAdhesion.class, "com.obletra.shatteredpixeldungeon.elementld.elementldbuffs.LightAdhesion");
        registerAlias(ExcessiveCorrosion.class, "com.obletra.shatteredpixeldungeon.elementld.elementldbuffs.elementldbuffs_ex.ExcessiveCorrosion");
        registerAlias(RunawayCombustion.class, "com.obletra.shatteredpixeldungeon.elementld.elementldbuffs.elementldbuffs_ex.RunawayCombustion");
        registerAlias(Fragile.class, "com.obletra.shatteredpixeldungeon.elementld.elementldbuffs.elementalreactions.Fragile");
        registerAlias(ReactionDamage.class, "com.obletra.shatteredpixeldungeon.elementld.ReactionDamage");

        // Same package, new class name only.
        registerAlias(ClocktowerWraith.class, "com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.clocktower.Wraith");

        // The weather types below moved into the model, event and visual subpackages, and the old
        // Trinket name now loads as EquipTrinket.
        registerAlias(EquipTrinket.class, "com.obletra.shatteredpixeldungeon.items.trinket_u.Trinket");
        registerAlias(FloorWeather.class, "com.obletra.shatteredpixeldungeon.weather.FloorWeather");
        registerAlias(WeatherLayer.class, "com.obletra.shatteredpixeldungeon.weather.WeatherLayer");
        registerAlias(WeatherEvent.class, "com.obletra.shatteredpixeldungeon.weather.WeatherEvent");
        registerAlias(ForcedWeatherEvent.class, "com.obletra.shatteredpixeldungeon.weather.ForcedWeatherEvent");
        registerAlias(SteamFogEvent.class, "com.obletra.shatteredpixeldungeon.weather.SteamFogEvent");
        registerAlias(SnowFootprintManager.Footprint.class, "com.obletra.shatteredpixeldungeon.weather.SnowFootprintManager$Footprint");

        // danmaku
        registerAlias(SpellCard.class, "com.obletra.shatteredpixeldungeon.items.weapon.danmaku.SpellCard");
        // Danmaku card classes, with their nested boomerang types, were split from one package
        // into card, engine and pact subpackages; every class that can appear in a save needs its
        // own line.
        registerAlias(BladeSpellCard.class, "com.obletra.shatteredpixeldungeon.items.weapon.danmaku.BladeSpellCard");
        registerAlias(BoomerangSpellCard.class, "com.obletra.shatteredpixeldungeon.items.weapon.danmaku.BoomerangSpellCard");
        registerAlias(BoomerangSpellCard.ReturningBoomerang.class, "com.obletra.shatteredpixeldungeon.items.weapon.danmaku.BoomerangSpellCard$ReturningBoomerang");
        registerAlias(BoomerangSpellCard.BoomerangCatchBuff.class, "com.obletra.shatteredpixeldungeon.items.weapon.danmaku.BoomerangSpellCard$BoomerangCatchBuff");
        registerAlias(FlowerSpellCard.class, "com.obletra.shatteredpixeldungeon.items.weapon.danmaku.FlowerSpellCard");
        registerAlias(HeartSpellCard.class, "com.obletra.shatteredpixeldungeon.items.weapon.danmaku.HeartSpellCard");
        registerAlias(LineSpellCard.class, "com.obletra.shatteredpixeldungeon.items.weapon.danmaku.LineSpellCard");
        registerAlias(SpearSpellCard.class, "com.obletra.shatteredpixeldungeon.items.weapon.danmaku.SpearSpellCard");
        registerAlias(StarSpellCard.class, "com.obletra.shatteredpixeldungeon.items.weapon.danmaku.StarSpellCard");
        registerAlias(BoundaryHookCard.class, "com.obletra.shatteredpixeldungeon.items.weapon.danmaku.BoundaryHookCard");
        registerAlias(EchoBounceHookCard.class, "com.obletra.shatteredpixeldungeon.items.weapon.danmaku.EchoBounceHookCard");
        registerAlias(EvenStepHookCard.class, "com.obletra.shatteredpixeldungeon.items.weapon.danmaku.EvenStepHookCard");
        registerAlias(HalfTrackHookCard.class, "com.obletra.shatteredpixeldungeon.items.weapon.danmaku.HalfTrackHookCard");
        registerAlias(OddStepHookCard.class, "com.obletra.shatteredpixeldungeon.items.weapon.danmaku.OddStepHookCard");
        registerAlias(StartHookCard.class, "com.obletra.shatteredpixeldungeon.items.weapon.danmaku.StartHookCard");
        registerAlias(TailHookCard.class, "com.obletra.shatteredpixeldungeon.items.weapon.danmaku.TailHookCard");
        registerAlias(CCWRightAngleEffectorCard.class, "com.obletra.shatteredpixeldungeon.items.weapon.danmaku.CCWRightAngleEffectorCard");
        registerAlias(ClockwiseRightAngleEffectorCard.class, "com.obletra.shatteredpixeldungeon.items.weapon.danmaku.ClockwiseRightAngleEffectorCard");
        registerAlias(ConditionEffectorCard.class, "com.obletra.shatteredpixeldungeon.items.weapon.danmaku.ConditionEffectorCard");
        registerAlias(ContainerEffectorCard.class, "com.obletra.shatteredpixeldungeon.items.weapon.danmaku.ContainerEffectorCard");
        registerAlias(FanEffectorCard.class, "com.obletra.shatteredpixeldungeon.items.weapon.danmaku.FanEffectorCard");
        registerAlias(JumpEffectorCard.class, "com.obletra.shatteredpixeldungeon.items.weapon.danmaku.JumpEffectorCard");
        registerAlias(PhasingPassEffectorCard.class, "com.obletra.shatteredpixeldungeon.items.weapon.danmaku.PhasingPassEffectorCard");
        registerAlias(SpecularRefractionEffectorCard.class, "com.obletra.shatteredpixeldungeon.items.weapon.danmaku.SpecularRefractionEffectorCard");
        registerAlias(StarburstEffectorCard.class, "com.obletra.shatteredpixeldungeon.items.weapon.danmaku.StarburstEffectorCard");
        registerAlias(UTurnEffectorCard.class, "com.obletra.shatteredpixeldungeon.items.weapon.danmaku.UTurnEffectorCard");
        registerAlias(ElementalInfusionStone.class, "com.obletra.shatteredpixeldungeon.items.weapon.danmaku.ElementalInfusionStone");
        registerAlias(DanmakuContract.class, "com.obletra.shatteredpixeldungeon.items.weapon.danmaku.DanmakuContract");
        registerAlias(DanmakuPactBuff.class, "com.obletra.shatteredpixeldungeon.items.weapon.danmaku.DanmakuPactBuff");
        registerAlias(DanmakuProjectile.class, "com.obletra.shatteredpixeldungeon.items.weapon.danmaku.DanmakuProjectile");
        // The test tool moved from testmode into testmode.generator, as did the three customfpd
        // test types below.
        registerAlias(DanmakuTestTool.class, "com.obletra.shatteredpixeldungeon.custom.testmode.DanmakuTestTool");

        // custom firearms and traits
        registerAlias(TestFirearm.class, "com.obletra.shatteredpixeldungeon.customfpd.TestFirearm");
        registerAlias(TestTrait.class, "com.obletra.shatteredpixeldungeon.customfpd.TestTrait");
        registerAlias(TestTrinket.class, "com.obletra.shatteredpixeldungeon.customfpd.TestTrinket");

        // shooting range have been removed
        registerAlias(RemovedSpecialRoom.class, "com.obletra.shatteredpixeldungeon.levels.rooms.special.ShootingRangeRoom");
        // Two different old nested names point at RemovedMob; each is a separate key, so saved
        // target mobs and saved range managers both load as this one class.
        registerAlias(RemovedMob.class, "com.obletra.shatteredpixeldungeon.levels.rooms.special.ShootingRangeRoom$TargetMob");
        registerAlias(RemovedMob.class, "com.obletra.shatteredpixeldungeon.levels.rooms.special.ShootingRangeRoom$RangeManager");
    }

    /**
     * Writes to both Bundle, which resolveAlias() consults, and ALIASES, using clazz.getName() so
     * nested classes are recorded in their $ form.
     */
    private static void registerAlias(Class<?> clazz, String alias) {
        Bundle.addAlias(clazz, alias);
        ALIASES.put(alias, clazz.getName());
    }

    /**
     * Null returns null before registration is touched. Any other name first makes sure the table
     * is filled, then Bundle does the lookup; what comes back for a name that was never registered
     * is decided by Bundle.
     */
    public static String resolveAlias(String alias) {
        if (alias == null) {
            return null;
        }
        register();
        return Bundle.resolveAlias(alias);
    }

    /**
     * Loads saved ShootingRangeRoom data as a special room that draws nothing and only keeps the
     * two fields read back from the save.
     */
    public static class RemovedSpecialRoom extends SpecialRoom {
        /**
         * -1 means no door position was saved; onLevelLoad treats any value outside 0 to
         * level.length()-1 as absent.
         */
        private int legacyDoorPos = -1;
        /**
         * True while the saved tile change is still pending; cleared only once onLevelLoad has
         * changed the tile.
         */
        private boolean legacyActive = false;

        @Override
        public void onLevelLoad(Level level) {
            // The superclass load step runs first, whether or not there is a tile to revert.
            super.onLevelLoad(level);
            // The bounds check keeps the map index valid: with a level length of 1024, a door_pos
            // of -1 or of 1024 both return here without reading map.
            if (!legacyActive || legacyDoorPos < 0 || legacyDoorPos >= level.length()) {
                return;
            }
            // Only tile value 10 is replaced, by 5. If the tile holds anything else, legacyActive
            // stays true and the same check runs again on the next load.
            if (level.map[legacyDoorPos] == 10) {
                level.map[legacyDoorPos] = 5;
                legacyActive = false;
            }
        }

        /**
         * Left empty so this room places no terrain of its own when paint is called.
         */
        @Override
        public void paint(Level level) {
        }

        @Override
        public void restoreFromBundle(Bundle bundle) {
            // The superclass restores its own fields before the two legacy fields are read.
            super.restoreFromBundle(bundle);
            // A save without door_pos gets -1, which onLevelLoad skips. "active" is read without a
            // contains check, so the value for a missing key is whatever Bundle.getBoolean
            // returns.
            legacyDoorPos = bundle.contains("door_pos") ? bundle.getInt("door_pos") : -1;
            legacyActive = bundle.getBoolean("active");
        }
    }

    /**
     * Loads saved shooting-range target and manager actors, and removes itself on its first turn
     * so none of them stays in play.
     */
    public static class RemovedMob extends NPC {
        {
            // Set in an instance initializer, which runs on every construction, so even a freshly
            // restored instance has a sprite class and a passive state before it first acts.
            spriteClass = RatSprite.class;
            state = PASSIVE;
        }

        @Override
        public boolean act() {
            // Destroys the actor first, then erases its sprite; the null check covers an actor
            // that has no sprite attached.
            destroy();
            if (sprite != null) {
                sprite.killAndErase();
            }
            return true;
        }
    }
}
