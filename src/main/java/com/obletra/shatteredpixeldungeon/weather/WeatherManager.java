package com.obletra.shatteredpixeldungeon.weather;

import PathUtils.BufferUtils2;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.weather.event.ForcedWeatherEvent;
import com.obletra.shatteredpixeldungeon.weather.event.WeatherEvent;
import com.obletra.shatteredpixeldungeon.weather.model.BiomeWeatherTable;
import com.obletra.shatteredpixeldungeon.weather.model.FloorWeather;
import com.obletra.shatteredpixeldungeon.weather.model.WeatherLayer;
import com.obletra.shatteredpixeldungeon.weather.model.WeatherType;
import com.obletra.shatteredpixeldungeon.weather.surface.WeatherSurfaces;
import com.obletra.shatteredpixeldungeon.weather.types.FogWeather;
import com.obletra.shatteredpixeldungeon.weather.types.HailWeather;
import com.obletra.shatteredpixeldungeon.weather.types.RainWeather;
import com.obletra.shatteredpixeldungeon.weather.types.SnowWeather;
import com.obletra.shatteredpixeldungeon.weather.types.SunWeather;
import com.obletra.shatteredpixeldungeon.weather.visual.RainGroundVisual;
import com.obletra.shatteredpixeldungeon.weather.visual.SnowFootprintManager;
import com.obletra.shatteredpixeldungeon.weather.visual.SnowGroundVisual;
import com.watabou.utils.Bundle;
import com.watabou.utils.Random;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

/**
 * <p>Owns the live weather visuals for the currently-displayed floor and
 * bridges them to the {@link FloorWeather} effect model:
 *
 * <ul>
 *   <li><b>Effects</b> live on the floor ({@link Dungeon#level}{@code .weather()}).</li>
 *   <li><b>Visuals</b> exist only while that floor is being rendered.
 *       {@link #syncVisuals} runs every {@link #update(float)} and reconciles
 *       the visuals with the floor's layers and ground conditions.</li>
 * </ul>
 *
 * <p>{@link #onSceneDestroy()} drops the render references when leaving a floor;
 * {@link #onSceneCreated(GameScene)} rebuilds them once the next scene exists.
 * From then on {@link #syncVisuals} updates the persistent visual objects in
 * place every frame. The {@link SnowFootprintManager} tick is chained off the
 * {@link Actor} clock in {@link #update(float)}.</p>
 */
public class WeatherManager {

    /**
     * At most one live visual per weather type. Entries exist only for types createVisual can
     * build.
     */
    private static final EnumMap<WeatherType, Weather> visuals =
            new EnumMap<WeatherType, Weather>(WeatherType.class);

    /** The level instance {@link #visuals} were built for. Compared by reference. */
    private static Level visualLevel = null;

    /**
     * Any negative value means no Actor-time baseline yet. The next update records one without
     * ticking footprints.
     */
    private static float lastActorTime = -1f;

    /** {@code true} only for the duration of {@link #onSceneCreated(GameScene)} —
     *  marks the visuals it starts as level-entry starts. */
    private static boolean entrySync = false;

    /** Reused scratch for {@link #syncVisuals}. {@code toEnd} collects visuals to
     *  retire; {@code wanted} is the set of types the current floor model wants visible. */
    private static final ArrayList<WeatherType> toEnd = new ArrayList<WeatherType>();
    private static final EnumSet<WeatherType> wanted =
            EnumSet.noneOf(WeatherType.class);

    /** Legacy global-weather save data; null unless set. Consuming it clears it. */
    private static Bundle legacyGlobalWeather = null;
    /**
     * One-shot: the first call returns the stored bundle and later calls return null until
     * setLegacyGlobalWeather is called again.
     */
    public static Bundle consumeLegacyGlobalWeather() {
        Bundle b = legacyGlobalWeather; legacyGlobalWeather = null; return b;
    }

    /** Creates the live visual for a weather type, or null if it has none.
     *  Visuals are created lazily by {@link #syncVisuals} only when the
     *  floor model actually wants them. */
    private static Weather createVisual(WeatherType type) {
        switch (type) {
            case SNOW:  return new SnowWeather();
            case RAIN:  return new RainWeather();
            case HAIL:  return new HailWeather();
            case FOG:   return new FogWeather();
            case CLEAR: return new SunWeather();
            default:    return null;
        }
    }

    /** The weather region of the current depth, branch and boss state. */
    public static BiomeWeatherTable.Region currentRegion() {
        return BiomeWeatherTable.regionFor(Dungeon.depth, Dungeon.branch,
                Dungeon.bossLevel());
    }

    /** Debug hook — sets one layer's intensity directly. No-op when the floor
     *  has no such layer. */
    public static void debugSetIntensity(WeatherType type, float intensity) {
        FloorWeather fw = floor();
        if (fw == null) return;
        WeatherLayer L = fw.layerOf(type);
        if (L != null) L.setIntensity(intensity);
    }

    /** Debug hook — toggles a layer on the current floor: removes it if present,
     *  otherwise forces it in at {@code intensity}. CLOUDY clears the sky.
     *  No-op when the floor has no weather model (e.g. main menu). */
    public static void debugToggle(WeatherType type, float intensity) {
        FloorWeather fw = floor();
        if (fw == null) return;
        // CLOUDY has no layer to toggle. It goes through setWeather, which ends every event and
        // clears all layers.
        if (type == WeatherType.CLOUDY) { setWeather(WeatherType.CLOUDY); return; }
        WeatherLayer L = fw.layerOf(type);
        if (L != null) {
            fw.removeLayer(L);
        } else {
            // The toggle path forces the layer on through an event, so it goes through the same
            // path as other weather starts.
            fw.triggerEvent(new ForcedWeatherEvent(type, intensity, -1f, false, false), Dungeon.level, true);
        }
    }

    /**
     * Every visual gets onEnd with this scene before the map is emptied, so none is dropped
     * without being ended.
     */
    private static void endAllVisuals(GameScene scene) {
        for (Weather w : visuals.values()) w.onEnd(scene);
        visuals.clear();
    }

    /** The authoritative weather state of the floor currently being displayed,
     *  or null when no world exists (main menu). */
    public static FloorWeather floor() {
        Level l = Dungeon.level;
        return l != null ? l.weather() : null;
    }

    /** Rolls and assigns the starting weather for a level. Uses a forked RNG
     *  channel so the weather roll does not shift the level's other seeded rolls. */
    public static void generateWeatherForLevel(Level lvl) {
        if (lvl == null) return;
        // Forking consumes exactly one draw from the parent generator, however many rolls the
        // weather model makes. The finally block pops the fork even when generation throws, so the
        // parent generator is never left shadowed.
        Random.pushGenerator(Random.Long());
        try {
            lvl.setWeather(FloorWeather.generate(currentRegion(),
                    FloorWeather.clockNow()));
        } finally {
            Random.popGenerator();
        }
    }

    /** The dominant weather type on the displayed floor, CLOUDY without a floor. */
    public static WeatherType getCurrentType() {
        FloorWeather fw = floor();
        return fw != null ? fw.dominantType() : WeatherType.CLOUDY;
    }

    /** Multiplier applied to the damage of a single-element spell on the
     *  current floor's weather. 1.0 means no effect (unrecognized element ids
     *  are never amplified). */
    public static float getElementalDamageMultiplier(String element) {
        if (element == null) return 1f;
        FloorWeather fw = floor();
        if (fw == null) return 1f;

        float rain = fw.intensityOf(WeatherType.RAIN);
        float snow = fw.intensityOf(WeatherType.SNOW);
        float hail = fw.intensityOf(WeatherType.HAIL);
        float sunny = fw.intensityOf(WeatherType.CLEAR);
        float fog = fw.intensityOf(WeatherType.FOG);
        float ice = Math.max(snow, hail);

        float mult = 1f;
        switch (element) {
            case "ELECTRICITY_ELEMENT":
                // rainFactor 0.5 gives 1 + 0.2 + 0.15 = 1.35, and a full factor of 1 gives 1.5.
                if (rain > 0.2f) mult = 1f + (0.2f + 0.3f * rainFactor());
                break;
            case "ICE_ELEMENT":
                if (ice > 0.1f) mult = BufferUtils2.scaleAndOffset(ice, 0.30f, 0.20f, 1.0f);
                // This applies even with no ice: mult starts at 1, so full sun with no snow gives
                // 1 - 0.45 = 0.55.
                if (sunny > 0.1f) mult -= (0.20f + 0.25f * sunny);
                break;
            case "FIRE_ELEMENT":
                if (sunny > 0.1f) mult = BufferUtils2.scaleAndOffset(sunny, 0.30f, 0.25f, 1.0f);
                // Rain takes precedence over ice: on a rainy floor the ice penalty is never
                // applied.
                if (rain > 0.2f) mult -= (0.20f + 0.25f * rainFactor());
                else if (ice > 0.1f) mult -= (0.18f + 0.20f * ice);
                break;
            case "DARK_ELEMENT":
                if (fog > 0.2f) mult = BufferUtils2.scaleAndOffset(fog, 0.15f, 0.10f, 1.0f);
                break;
            case "LIGHT_ELEMENT":
                // At fog 1 this gives 1 - 0.25 = 0.75.
                if (fog > 0.3f) mult = 1f - (0.10f + 0.15f * fog);
                break;
            case "CORROSION_ELEMENT":
                if (fog > 0.15f) mult = BufferUtils2.scaleAndOffset(fog, 0.20f, 0.15f, 1.0f);
                break;
        }
        // Floor at 0.1: weather can damp an element but never erase it.
        return Math.max(0.1f, mult);
    }

    /** Multiplier for an elemental layer created on the current floor.
     *  Returns 1.0 for neutral weather and unmodelled mappings. */
    public static float getElementalLayerMultiplier(String element) {
        if (element == null) return 1f;
        FloorWeather fw = floor();
        if (fw == null) return 1f;

        float rain = fw.intensityOf(WeatherType.RAIN);
        float ice = Math.max(fw.intensityOf(WeatherType.SNOW),
                fw.intensityOf(WeatherType.HAIL));
        float sunny = fw.intensityOf(WeatherType.CLEAR);
        float fog = fw.intensityOf(WeatherType.FOG);

        switch (element) {
            case "ELECTRICITY_ELEMENT":
                // rainFactor 1 gives 1.8, and 0.5 gives 1.4.
                if (rain > 0.2f) return 1f + 0.8f * rainFactor(); // up to 1.8x
                break;
            case "ICE_ELEMENT":
                if (ice > 0.1f) return 1f + 0.6f * ice;
                break;
            case "FIRE_ELEMENT":
                // Sun is checked first, so a sunny floor never gets the 0.5 damping. Ice needs
                // more than 0.2 here, against 0.1 in the damage multiplier.
                if (sunny > 0.1f) return 1f + 0.8f * sunny;
                else if (rain > 0.2f || ice > 0.2f) return 0.5f;
                break;
            case "CORROSION_ELEMENT":
                if (fog > 0.15f) return 1f + 0.5f * fog;
                break;
        }
        return 1f;
    }

    /** {@code true} if the current floor has the given weather type. */
    public static boolean has(WeatherType type) {
        FloorWeather fw = floor();
        // Matches getCurrentType: without a world, CLOUDY is the only type reported present.
        if (fw == null) return type == WeatherType.CLOUDY; // no world ⇒ cloudy
        return fw.has(type);
    }

    /** {@code true} on deep snow cells, using the same noise test as the
     *  snow ground visual. */
    public static boolean hasDeepSnow(int cell) {
        Level L = Dungeon.level;
        if (L == null || cell < 0 || cell >= L.length()) return false;
        float cover = snowCover();
        if (cover < 0.45f) return false;
        if (SnowGroundVisual.isNonSnowBoundary(L.map[cell])) return false;
        int w = L.width();
        // Sample at the centre of the 16px tile.
        float cx = (cell % w) * 16f + 8f;
        float cy = (cell / w) * 16f + 8f;
        return SnowGroundVisual.sampleSnowNoise(cx, cy) >= SnowGroundVisual.coverageThreshold(cover);
    }

    /** {@code true} when {@code cell} holds a puddle: water, a flooded cell, or
     *  a rain puddle per the {@link RainGroundVisual} predicates and noise test.
     *  Dry / rain-off floors only count water and flooded cells. */
    public static boolean hasPuddle(int cell) {
        Level L = Dungeon.level;
        if (L == null || cell < 0 || cell >= L.length()) return false;
        // A watered tile is a puddle even on a dry floor.
        if (L.water != null && L.water[cell]) return true;
        if (isCellFlooded(cell)) return true;
        float w = wetness();
        if (w < 0.1f) return false;                       // puddles form past drizzle
        if (!RainGroundVisual.isPuddleGround(L, cell)) return false;
        float threshold = RainGroundVisual.getPuddleThreshold(w);
        // A negative threshold means this wetness produces no rain puddles.
        if (threshold < 0) return false;
        int tx = cell % L.width();
        int ty = cell / L.width();
        float bx = tx * 16f;
        float by = ty * 16f;
        // A puddle if any of three samples along the tile's diagonal falls below the threshold.
        return SnowGroundVisual.sampleSnowNoise(bx + 8f, by + 8f) < threshold
            || SnowGroundVisual.sampleSnowNoise(bx + 4f, by + 4f) < threshold
            || SnowGroundVisual.sampleSnowNoise(bx + 12f, by + 12f) < threshold;
    }

    /** {@code true} once there is any snow on the ground on the current floor. */
    public static boolean hasSnowCover() {
        return snowCover() >= 0.05f;
    }

    /** The authoritative intensity of a weather type on the current floor, or 0
     *  when there is no floor. */
    public static float intensityOf(WeatherType type) {
        FloorWeather fw = floor();
        return fw != null ? fw.intensityOf(type) : 0f;
    }

    /** {@code true} when the current floor has {@code cell} flooded. */
    public static boolean isCellFlooded(int cell) {
        FloorWeather fw = floor();
        return fw != null && fw.isCellFlooded(cell);
    }

    /** {@code true} while rain intensity is above a light drizzle. */
    public static boolean isRaining() {
        return rainIntensity() > 0.2f;
    }

    /** {@code true} while the current floor's water is frozen. */
    public static boolean isWaterFrozen() {
        FloorWeather fw = floor();
        return fw != null && fw.isWaterFrozen();
    }

    /**
     * Called once the world for the scene has been built. Ends whatever was
     * visible from the previous floor, points the visuals at the new
     * {@link Level}, and syncs them as level-entry starts.
     */
    public static void onSceneCreated(GameScene scene) {
        // Clearing the baseline makes the first update on the new floor record the Actor clock
        // without ticking footprints, so time from the previous floor never carries over.
        lastActorTime = -1f;
        endAllVisuals(scene);
        visualLevel = Dungeon.level;
        // The finally block guarantees the flag never leaks into later per-frame syncs, even if
        // syncing throws.
        entrySync = true;
        try {
            syncVisuals(scene);
        } finally {
            entrySync = false;
        }
    }

    /**
     * Called when the scene is destroyed. Drops the render references; the
     * authoritative weather state on {@link Level} is untouched, and the next
     * {@link #onSceneCreated} rebuilds from it.
     */
    public static void onSceneDestroy() {
        endAllVisuals(GameScene.scene);
        visualLevel = null;
    }

    /**
     * A terrain change at {@code cell} invalidates the {@link WeatherSurfaces}
     * caches and notifies every active visual.
     */
    public static void onTerrainChanged(int cell) {
        // Caches are invalidated before visuals are notified, so visuals reacting to the change
        // see fresh surface data.
        WeatherSurfaces.invalidate();
        for (Weather w : visuals.values()) {
            if (w.isActive()) w.onTerrainChanged(cell);
        }
    }

    /** Fade-out push: intensity 0 with the floor's conditions. */
    private static void pushFadeOut(WeatherType type, Weather w, FloorWeather fw) {
        switch (type) {
            case SNOW:
                ((SnowWeather) w).applyState(0f, fw.snowCover, fw.frozen); break;
            case RAIN:
                ((RainWeather) w).applyState(0f, fw.wetness); break;
            default:
                // Only set when still above 0, so the every-frame fade-out push doesn't reissue
                // the same target.
                if (w.getTargetIntensity() > 0f) w.setIntensity(0f);
                break;
        }
    }

    /** Pushes the floor's state into a visual; plain visuals only get a new
     *  intensity when it actually changed. */
    private static void pushState(WeatherType type, Weather w, FloorWeather fw) {
        float inten = fw.intensityOf(type);
        switch (type) {
            // Snow and rain always get applyState, because cover, frozen and wetness can change
            // even when intensity does not.
            case SNOW:
                ((SnowWeather) w).applyState(inten, fw.snowCover, fw.frozen); break;
            case RAIN:
                ((RainWeather) w).applyState(inten, fw.wetness); break;
            default:
                // The 0.01 tolerance stops the per-frame sync from re-setting an unchanged target
                // on every frame.
                if (Math.abs(w.getTargetIntensity() - inten) > 0.01f) w.setIntensity(inten);
                break;
        }
    }

    /**
     * 0..1 strength of the current rain, ramping in past a light drizzle:
     * {@code 0} at rainIntensity 0.2 or below, {@code 1} from 0.8 up.
     */
    public static float rainFactor() {
        float r = rainIntensity();
        if (r <= 0.2f) return 0f;
        // Capped at 1, so any intensity of 0.8 or above counts as full rain.
        return Math.min(1f, (r - 0.2f) / 0.6f);
    }

    /** The authoritative RAIN intensity on the current floor. */
    public static float rainIntensity() {
        return intensityOf(WeatherType.RAIN);
    }

    /** Resets all weather state for a fresh game. */
    public static void reset() {
        // Visuals are dropped from the map here without onEnd being called on them.
        lastActorTime = -1f;
        visuals.clear();
        visualLevel = null;
        legacyGlobalWeather = null;
    }

    public static void setLegacyGlobalWeather(Bundle b) { legacyGlobalWeather = b; }

    /**
     * Replaces the whole sky of the current floor with {@code type}, ending
     * every active event and clearing the layers first. CLOUDY leaves it clear.
     */
    public static void setWeather(WeatherType type) {
        FloorWeather fw = floor();
        if (fw == null) return;
        for (WeatherEvent e : fw.events) {
            fw.endEvent(e, Dungeon.level, true);
        }
        // Events are ended before the layers are cleared. A non-CLOUDY type is then forced in as
        // the only layer source.
        fw.clearLayers();
        if (type != WeatherType.CLOUDY) {
            fw.triggerEvent(new ForcedWeatherEvent(type, 0.75f, -1f, true, false), Dungeon.level, true);
        }
    }

    public static float snowCover() {
        FloorWeather fw = floor();
        return fw != null ? fw.snowCover : 0f;
    }

    /**
     * Reconciles the live visuals with the displayed floor's layers — updating
     * the persistent visual objects in place. A wanted type with a live visual
     * gets pushed its state; only a newly-wanted type starts a new visual.
     * Types that left {@code wanted} get pushed intensity 0 and retire once
     * inactive or faded out. Called every frame from {@link #update(float)} and
     * once on level entry.
     */
    private static void syncVisuals(GameScene scene) {
        FloorWeather fw = floor();
        if (fw == null || scene == null) return; // no world ⇒ no visuals
        // Read before the level check below, which can also force entry to true for this sync.
        boolean entry = entrySync;

        // Level changed since the last sync (compare by reference): end the
        // previous floor's visuals and treat the new ones as entry starts.
        if (Dungeon.level != visualLevel) {
            endAllVisuals(scene);
            visualLevel = Dungeon.level;
            entry = true;
        }

        // This floor's desired visuals = its non-CLOUDY layers + any conditions
        // (snow depth / ground wetness) that warrant a visual without a layer.
        wanted.clear();
        for (WeatherLayer L : fw.layers) {
            if (L.type != WeatherType.CLOUDY) wanted.add(L.type);
        }
        // Frozen water or any cover from 0.05 up (the hasSnowCover threshold) keeps the snow
        // visual alive after the snow layer is gone. Wetness does the same for rain.
        if (fw.snowCover >= 0.05f || fw.frozen) wanted.add(WeatherType.SNOW);
        if (fw.wetness >= 0.05f) wanted.add(WeatherType.RAIN);

        // Types that dropped out of wanted: fade their intensity to 0 and retire
        // them once inactive or faded out. Collect first, remove after iteration.
        toEnd.clear();
        // Visuals cannot be removed while the EnumMap is being iterated, so the types to retire
        // are collected first and removed in the loop below. A fading type stays in the map until
        // it reports inactive or faded out. If it becomes wanted again before then, the loop below
        // keeps updating the same object in place instead of starting a new one.
        for (Map.Entry<WeatherType, Weather> e : visuals.entrySet()) {
            if (wanted.contains(e.getKey())) continue;
            Weather w = e.getValue();
            pushFadeOut(e.getKey(), w, fw);
            if (!w.isActive() || w.isFadedOut()) toEnd.add(e.getKey());
        }
        for (int i = 0; i < toEnd.size(); i++) {
            Weather gone = visuals.remove(toEnd.get(i));
            if (gone != null) gone.onEnd(scene);
        }

        // The floor's current state into every wanted visual. Already-live visuals
        // are updated in place; only a type added this tick is started.
        for (WeatherType type : wanted) {
            Weather w = visuals.get(type);
            if (w == null) {
                w = createVisual(type);
                if (w == null) continue;
                // The target state is pushed before onStart, so the visual starts at the floor's
                // current intensity and conditions rather than at its defaults.
                pushState(type, w, fw); // target state before starting
                visuals.put(type, w);
                w.setEntryStart(entry);
                // The entry flag is set before onStart so the visual can start in its level-entry
                // form.
                w.onStart(scene);
            } else {
                pushState(type, w, fw); // update in place
            }
        }
    }

    /**
     * Triggers a weather event in the current floor's model.
     *
     * @return the floor model's result, or {@code false} when there is no floor.
     */
    public static boolean triggerEvent(WeatherEvent event) {
        FloorWeather fw = floor();
        if (fw == null) return false;
        return fw.triggerEvent(event, Dungeon.level, true);
    }

    /**
     * Per-update entry point: reconciles the live visuals with the current
     * weather state, ticks every active visual, then advances the
     * {@link SnowFootprintManager} by elapsed actor time.
     *
     * @param delta time since last frame, passed to {@link Weather#onUpdate}.
     */
    public static void update(float delta) {
        // Syncing comes first so visuals created or retired this frame are already reflected in
        // the ticking loop below.
        syncVisuals(GameScene.scene);

        for (Weather w : visuals.values()) {
            if (w.isActive()) w.onUpdate(delta);
        }

        // Without a level the baseline is left as it is. Only onSceneCreated and reset clear it.
        if (Dungeon.level != null) {
            float now = Actor.now();
            if (lastActorTime < 0) {
                // Establish the baseline.
                lastActorTime = now;
            } else {
                // A tick needs a strictly positive delta. A backward jump bigger than 0.5
                // re-baselines the clock. A drop of up to 0.5 keeps the old baseline, so
                // footprints don't tick again over time already counted.
                float dt = now - lastActorTime;
                if (dt > 0) {
                    SnowFootprintManager.tickTurn(Dungeon.level, dt);
                    lastActorTime = now;
                } else if (dt < -0.5f) {
                    // Actor time ran backward: re-baseline.
                    lastActorTime = now;
                }
                // else the Actor clock barely moved: keep the baseline.
            }
        }
    }

    /** Wetness on the current floor. */
    public static float wetness() {
        FloorWeather fw = floor();
        return fw != null ? fw.wetness : 0f;
    }

}
