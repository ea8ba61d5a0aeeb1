/*
 * Tracks the weather of one dungeon floor: a set of weather layers, active weather events, and
 * persistent snow cover, surface wetness, a frozen flag and a map of flooded cells. Each tick runs
 * the events, then advances event timers or natural phases on the layers, and spawns new natural
 * weather once the calm timer runs out. It then updates accumulation and the frozen flag, and only
 * the active floor applies floor effects and flooding to its Level. A floor that was not ticking
 * replays up to 1500 level-less ticks in catchUp and then resyncs its flooding. version rises on
 * layer changes, on freeze and thaw, and on restores.
 */
package com.obletra.shatteredpixeldungeon.weather.model;

import app.util.random.LevelEffectCallback;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.Statistics;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.blobs.Blob;
import com.obletra.shatteredpixeldungeon.actors.blobs.Fire;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Wet;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.levels.Terrain;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.obletra.shatteredpixeldungeon.weather.WeatherEffects;
import com.obletra.shatteredpixeldungeon.weather.WeatherLifecycle;
import com.obletra.shatteredpixeldungeon.weather.WeatherManager;
import com.obletra.shatteredpixeldungeon.weather.event.WeatherEvent;
import com.obletra.shatteredpixeldungeon.weather.visual.RainGroundVisual;
import com.watabou.utils.Bundlable;
import com.watabou.utils.Bundle;
import com.watabou.utils.Random;
import com.watabou.utils.Rect;

import com.badlogic.gdx.Gdx;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Состояние погоды на одном этаже.
 * Вся логика времени идёт по lastTick (абсолютное время),
 * чтобы catchUp навёрстывал пропущенные ходы.
 */
public class FloorWeather implements Bundlable {

    // --- слои/события ---
    /** Слои погоды. CopyOnWriteArrayList: безопасная итерация при изменении списка. */
    public final CopyOnWriteArrayList<WeatherLayer> layers = new CopyOnWriteArrayList<>();
    /**
     * Active events, iterated in tick while endEvent removes from them; a CopyOnWriteArrayList
     * iterator walks a snapshot, so removal during the loop does not disturb it.
     */
    public final CopyOnWriteArrayList<WeatherEvent> events = new CopyOnWriteArrayList<>();

    // --- состояние этажа ---
    public BiomeWeatherTable.Region region = BiomeWeatherTable.Region.NEUTRAL;

    /** Снежный покров 0..1. Персистентно. */
    public float snowCover = 0f;
    /** Поверхностная влажность 0..1. Персистентно. */
    public float wetness = 0f;

    /** Поверхностная заморозка воды. Персистентно. */
    public boolean frozen = false;
    /** Одноразовое предупреждение об оттепели. */
    public boolean thawWarned = false;

    /** world-time последнего тика (см. clockNow()) — база catchUp. */
    public float lastTick = 0f;

    /** Оставшиеся ходы затишья без естественных слоёв. */
    public float calmTurnsLeft = 200f;

    // --- монотонная версия состояния ---
    /**
     * Увеличивается при изменении слоёв, заморозке/оттепели и восстановлении из Bundle.
     * Не сериализуется.
     *
     * volatile ради видимости между потоками.  */
    public volatile int version = 0;

    /**
     * Next uid handed out by triggerEvent; it starts at 1 so uid 0 can mean "no event" in
     * layerOfEvent and removeLayersOfEvent.
     */
    private int nextEventUid = 1;

    /**
     * Затопленные клетки этого этажа: cell -> исходный terrain до заливки.
     * Сохраняется в Bundle.
     */
    private final HashMap<Integer, Integer> floodedCells = new HashMap<>();
    /**
     * Wetness at the last full flooding pass; -1 differs from any wetness in 0..1 by at least 1,
     * so the next non-forced pass cannot take the small-change fast path.
     */
    private float lastFloodWetness = -1f;

    // =============================================================
    //  генерация / миграция
    // =============================================================
    /**
     * Начальная погода этажа для региона.
     */
    public static FloorWeather generate(BiomeWeatherTable.Region region, float now) {
        FloorWeather fw = new FloorWeather();
        fw.region = region;
        fw.lastTick = now;

        // A region without a natural cycle gets only a fresh calm timer and no layers.
        BiomeWeatherTable.Entry e = BiomeWeatherTable.get(region);
        if (!e.naturalCycle) {
            fw.calmTurnsLeft = WeatherLifecycle.rollCalm(false);
            return fw;
        }
        // стартовая фаза выбирается по весам региона
        float r = Random.Float();
        // Start phase comes from cumulative weights: with startCalm 0.3 and startBuilding 0.4,
        // r=0.5 gives BUILDING and r=0.8 gives PEAK.
        WeatherPhase phase;
        if      (r < e.startCalm)                  phase = WeatherPhase.CALM;
        else if (r < e.startCalm + e.startBuilding) phase = WeatherPhase.BUILDING;
        else                                       phase = WeatherPhase.PEAK;

        // CALM always yields CLOUDY, and pick(false) returning CLOUDY also lands in the calm
        // branch below.
        WeatherType type = (phase == WeatherPhase.CALM) ? WeatherType.CLOUDY : e.pick(false);
        if (type == WeatherType.CLOUDY) {
            // CALM: часть цикла затишья уже прошла.
            float cycle = WeatherLifecycle.rollCalm(false);
            // Calm is set to 20%..100% of a rolled cycle: a cycle of 300 with Random 0.5 gives
            // (0.2+0.4)*300 = 180 turns left.
            fw.calmTurnsLeft = (0.2f + Random.Float() * 0.8f) * cycle;
            return fw;
        }

        fw.spawnNatural(type, phase, e);
        // Seed accumulation is 0.4 at PEAK and 0.1 at BUILDING; only snow or rain seeds a value,
        // so other types leave cover and wetness at 0.
        float acc = (phase == WeatherPhase.PEAK) ? 0.4f : 0.1f;
        if (type == WeatherType.SNOW) fw.snowCover = acc;
        if (type == WeatherType.RAIN) fw.wetness = acc;
        return fw;
    }

    /**
     * Миграция легаси-бандла (старые поля weather_*). Если данных нет
     * — нейтральное состояние без переноса стейта.
     * @param legacyRoot корень бандла уровня (содержит weather_type и т.п.), может быть null.
     */
    public static FloorWeather migrateLegacy(Bundle legacyRoot, BiomeWeatherTable.Region region, float now) {
        FloorWeather fw = new FloorWeather();
        fw.region = region;
        fw.lastTick = now;

        // With no legacy root or no weather_type key the floor starts neutral with a new calm
        // timer, and version stays 0.
        if (legacyRoot == null || !legacyRoot.contains("weather_type")) {
            fw.calmTurnsLeft = WeatherLifecycle.rollCalm(false);
            return fw;
        }

        WeatherType type;
        // An unparseable type falls back to CLOUDY.
        try { type = WeatherType.valueOf(legacyRoot.getString("weather_type")); } catch (Exception e) { type = WeatherType.CLOUDY; }
        WeatherPhase phase;
        // An unparseable phase becomes CALM for CLOUDY and PEAK for any other type.
        try { phase = WeatherPhase.valueOf(legacyRoot.getString("weather_phase")); } catch (Exception e) { phase = (type == WeatherType.CLOUDY) ? WeatherPhase.CALM : WeatherPhase.PEAK; }
        // Missing keys default to 150 turns remaining and 0.5 accumulation.
        float remaining = legacyRoot.contains("duration_turns") ? legacyRoot.getFloat("duration_turns") : 150f;
        float accum = legacyRoot.contains("accumulation") ? legacyRoot.getFloat("accumulation") : 0.5f;

        if (region == BiomeWeatherTable.Region.BOSS
                || region == BiomeWeatherTable.Region.INDOOR
                || type == WeatherType.CLOUDY) {
            // Boss and indoor regions, and cloudy weather, get no layer; the legacy duration
            // becomes the calm timer, at least 1 turn.
            fw.calmTurnsLeft = Math.max(1f, remaining);
            fw.version++;
            return fw;
        }
        if (phase == WeatherPhase.CALM) phase = WeatherPhase.PEAK;   // слой с осадками мигрирует как пик

        // The accumulation floored at 0.1 and the remaining duration floored at 1 go into the
        // layer, so an accumulation of 0 still yields 0.1.
        WeatherLayer layer = new WeatherLayer(type, phase,
                Math.max(0.1f, accum), Math.max(1f, remaining));
        // Added straight to the list, so the WeatherRules checks in addLayer do not run here.
        fw.layers.add(layer);
        if (type == WeatherType.SNOW) {
            fw.snowCover = Math.min(1f, accum);
            // импортированный пик начинает отсчёт заново
            if (phase == WeatherPhase.PEAK) layer.peakTurns = 0f;
        } else if (type == WeatherType.RAIN) {
            // Wetness uses the saved puddle level if present, else half the accumulation (0.5
            // gives 0.25); flooded cells come from the legacy keys.
            fw.wetness = legacyRoot.contains("puddle_accumulation")
                    ? legacyRoot.getFloat("puddle_accumulation") : accum * 0.5f;
            fw.restoreFlooded(legacyRoot, "flooded_cells", "flooded_terrains");
        }
        fw.version++;
        return fw;
    }

    // =============================================================
    //  слои/события
    // =============================================================
    public boolean has(WeatherType type) {
        // CLOUDY is not looked up as a layer; it counts as present exactly when no layer at all is
        // active.
        if (type == WeatherType.CLOUDY) return layers.isEmpty();
        return layerOf(type) != null;
    }

    public WeatherLayer layerOf(WeatherType type) {
        // Returns the first match; addLayer drops same-type layers before adding, so through it at
        // most one layer of a type exists.
        for (WeatherLayer l : layers) if (l.type == type) return l;
        return null;
    }

    public WeatherLayer layerOfEvent(int eventUid) {
        // Uid 0 marks a layer not tied to an event, so it never matches here.
        if (eventUid == 0) return null;
        for (WeatherLayer l : layers) if (l.eventUid == eventUid) return l;
        return null;
    }

    public float intensityOf(WeatherType type) {
        WeatherLayer l = layerOf(type);
        // An absent layer reads as 0, which the "> 0f" tests in updateAccumulation and
        // applyFloorEffects rely on.
        return l != null ? l.intensity : 0f;
    }

    /** Доминирующий тип погоды по рангу доминирования, затем по интенсивности (не первый в списке). */
    public WeatherType dominantType() {
        // Higher dominance always wins; at equal dominance the higher intensity wins (0.3 vs 0.7
        // picks 0.7); an exact tie keeps the earlier layer; no layers gives CLOUDY.
        WeatherLayer best = null;
        for (WeatherLayer l : layers) {
            if (best == null
                    || WeatherRules.dominance(l.type) > WeatherRules.dominance(best.type)
                    || (WeatherRules.dominance(l.type) == WeatherRules.dominance(best.type)
                        && l.intensity > best.intensity)) {
                best = l;
            }
        }
        return best != null ? best.type : WeatherType.CLOUDY;
    }

    /**
     * true, если какое-либо активное событие подавляет естественную погоду.  */
    public boolean naturalSuppressed() {
        // One suppressing event suffices; tick reads this once, after the events have run.
        for (WeatherEvent e : events) {
            if (e.suppressesNatural()) return true;
        }
        return false;
    }

    /**
     * Добавляет слой, вытесняя слои того же типа и несовместимые с ним.
     *
     * @return true, если слой реально добавлен; false, если отклонён правилом.
     */
    public boolean addLayer(WeatherLayer layer) {
        // A rejected layer leaves the list and version untouched.
        if (!WeatherRules.canAdd(layers, layer)) return false;
        // Displaced layers are collected first and dropped with removeAll, so they skip
        // removeLayer's calm reroll and per-layer version bump; one bump covers the whole swap.
        ArrayList<WeatherLayer> remove = new ArrayList<>();
        for (WeatherLayer candidate : layers) {
            if (candidate.type == layer.type
                    || !WeatherRules.canCoexist(candidate.type, layer.type)) {
                remove.add(candidate);
            }
        }
        layers.removeAll(remove);
        layers.add(layer);
        version++;
        return true;
    }

    public void removeLayer(WeatherType type) {
        WeatherLayer l = layerOf(type);
        if (l != null) removeLayer(l);
    }

    public void removeLayer(WeatherLayer layer) {
        // Only a layer actually present bumps version; removing the last natural layer starts a
        // new calm timer.
        if (layers.remove(layer)) {
            version++;
            if (layer.isNatural() && !hasNaturalLayer()) calmTurnsLeft = WeatherLifecycle.rollCalm(true);
        }
    }

    public boolean hasNaturalLayer() {
        for (WeatherLayer l : layers) if (l.isNatural()) return true;
        return false;
    }

    public void removeLayersOfEvent(int eventUid) {
        if (eventUid == 0) return;
        // Removing while iterating is fine here because the loop walks a snapshot of the list.
        for (WeatherLayer l : layers) {
            if (l.eventUid == eventUid) removeLayer(l);
        }
    }

    /** Полная очистка слоёв. Поднимает версию. */
    public void clearLayers() {
        // Clearing an already empty list neither bumps version nor rerolls the calm timer.
        if (!layers.isEmpty()) {
            layers.clear();
            version++;
            calmTurnsLeft = WeatherLifecycle.rollCalm(true);
        }
    }

    // =============================================================
    //  catchUp — лениво навёрстывает время, пока этаж не тикал
    // =============================================================

    /**
     * Навёрстывает ходы от lastTick до {@code now}: если прошло > 1.5 хода —
     * fast-forward накопления/слоёв/таймеров и пересчёт затопления.  */
    public void catchUp(Level level, float now) {
        // dt is measured on the clockNow scale; a gap of 1.5 turns or less counts as normal
        // ticking, yet lastTick always moves to now.
        float dt = now - lastTick;
        if (dt > 1.5f) {
            fastForward(dt);
            // force bypasses the fast paths in updateFlooding, so the pass runs even if wetness
            // barely moved.
            updateFlooding(level, true);    // держать floodedCells согласованными с wetness
        }
        lastTick = now;
    }

    public void fastForward(float turns) {
        // Turns are truncated and clamped: 2.9 gives 2 ticks, 5000 gives 1500, and a negative gap
        // gives none.
        int n = (int) Math.min(Math.max(0f, turns), 1500f); // жёсткий потолок числа ходов
        // With a null level and inactive floor, events and layers advance but floor effects,
        // flooding and thaw effects are skipped; events get a null level.
        for (int i = 0; i < n; i++) tick(null, false);
    }

    // =============================================================
    //  tick — симуляция одного хода этого этажа
    // =============================================================
    public void tick(Level level, boolean isActiveFloor) {
        // 1. события
        for (WeatherEvent e : events) {
            // Each event acts before its countdown; a negative left means no timer, and left 1
            // drops to 0 and finishes this tick.
            e.onTick(this, level, isActiveFloor);
            if (e.left >= 0) {
                e.left--;
                if (e.left <= 0) e.finish();
            }
            // Finished events leave through endEvent, so onExpire runs.
            if (e.isFinished()) endEvent(e, level, isActiveFloor);
        }

        // Read after the event loop, so an event that ended this tick no longer suppresses.
        boolean naturalSuppressed = naturalSuppressed();

        // 2. фаза каждого слоя.
        // Слои событий живут по своему таймеру remaining, а не по естественному циклу.
        for (WeatherLayer layer : layers) {
            // peakTurns counts every tick at PEAK, suppressed ticks included; canFreezeNow needs
            // 60 of them.
            if (layer.phase == WeatherPhase.PEAK) layer.peakTurns++;
            if (layer.source == WeatherLayer.Source.EVENT) {
                // Event layers with negative remaining never expire by time.
                if (layer.remaining >= 0) {
                    layer.remaining--;
                    if (layer.remaining <= 0) removeLayer(layer);
                }
            } else if (!naturalSuppressed) {
                layer.phaseTurnsLeft--;
                // When the phase timer runs out, advance moves to the next phase or returns false,
                // and the layer is removed.
                if (layer.phaseTurnsLeft <= 0 && !WeatherLifecycle.advance(layer)) removeLayer(layer);
            }
        }

        BiomeWeatherTable.Entry entry = entry();

        // 3. без естественных слоёв ждём окончания затишья, затем пробуем новую погоду.
        if (!naturalSuppressed && entry.naturalCycle && !hasNaturalLayer()) {
            calmTurnsLeft--;
            if (calmTurnsLeft <= 0) {
                // pick may return CLOUDY, which leaves the floor calm.
                WeatherType next = entry.pick(true);
                if (next != WeatherType.CLOUDY) {
                    spawnNatural(next, WeatherPhase.BUILDING, entry);
                }
                // Если слой не появился — новый таймер затишья.
                if (!hasNaturalLayer()) calmTurnsLeft = WeatherLifecycle.rollCalm(false);
            }
        }

        // Cover before this tick's change lets updateFrozen see whether snow is still shrinking.
        float prevSnow = snowCover;
        updateAccumulation();
        updateFrozen(level, isActiveFloor, prevSnow);

        // Only the active floor with a level changes the map.
        if (isActiveFloor && level != null) {
            applyFloorEffects(level);
            updateFlooding(level, false);
        }
    }

    // =============================================================
    //  естественный спавн слоёв
    // =============================================================

    /** Спавн естественной погоды: базовый слой + компаньон-туман (когда применимо). */
    private void spawnNatural(WeatherType type, WeatherPhase phase, BiomeWeatherTable.Entry entry) {
        // Fog follows only if the base layer was accepted, the type is precipitation and the roll
        // passes; short-circuiting skips the roll when the chance is 0. The fog shares the phase.
        if (addLayer(WeatherLifecycle.newNaturalLayer(type, phase))
                && WeatherRules.isPrecipitation(type)
                && entry.fogCompanionChance > 0f
                && Random.Float() < entry.fogCompanionChance) {
            addLayer(WeatherLifecycle.newNaturalLayer(WeatherType.FOG, phase));
        }
    }

    // =============================================================
    //  накопление snowCover / wetness
    // =============================================================
    private void updateAccumulation() {
        float snowI      = intensityOf(WeatherType.SNOW);
        float rainI      = intensityOf(WeatherType.RAIN);
        float hailI      = intensityOf(WeatherType.HAIL);
        float clearI     = intensityOf(WeatherType.CLEAR);
        float fogI       = intensityOf(WeatherType.FOG);
        float melted = 0f;

        // snow cover
        if (snowI > 0f) {
            // Target cover and growth step both come from LevelEffectCallback.clampedLinear driven
            // by snow intensity; above target the cover settles by 0.0015 per tick.
            float target = LevelEffectCallback.clampedLinear(snowI, 0.85f, 0.25f, 1.0f);
            if (snowCover < target) {
                // постепенный рост к цели
                snowCover = LevelEffectCallback.clampedLinear(snowI, 0.007f, snowCover + 0.003f, target);
            } else {
                // медленное оседание к цели
                snowCover = Math.max(target, snowCover - 0.0015f);
            }
        } else if (snowCover > 0f) {
            // With no snow layer, remaining cover melts at a rate picked by the other active
            // layers.
            float before = snowCover;
            // таяние: быстрее всего под дождём, затем под ясным небом, почти не тает под градом
            float decay = rainI > 0f ? 0.008f + rainI * 0.006f
                    : clearI > 0f ? 0.004f + clearI * 0.004f
                    : hailI > 0f ? 0.0003f : 0.0015f;
            snowCover = Math.max(0f, snowCover - decay);
            // Melted amount feeds wetness below.
            melted = before - snowCover;
        }

        // wetness: дождь, талый снег, остаточная влажность при тумане.
        if (rainI > 0f) {
            // Target runs from 0.3 to 1.0: rain 0.5 gives 0.65; above target wetness drops 0.003
            // per tick.
            float target = 0.3f + rainI * 0.7f;
            if (wetness < target) {
                wetness = LevelEffectCallback.clampedLinear(rainI, 0.008f, wetness + 0.004f, target);
            } else {
                wetness = Math.max(target, wetness - 0.003f);
            }
        } else {
            // высыхание: медленнее при снеге/граде и тумане, быстрее при ясном небе.
            float decay = 0.0025f;
            // Later assignments override: clear beats fog, fog beats snow or hail. Fog with snow
            // gives 0.0008; clear 0.5 gives 0.009.
            if (snowI > 0f || hailI > 0f) decay = 0.0015f;
            if (fogI > 0f) decay = 0.0008f;
            if (clearI > 0f) decay = 0.006f + clearI * 0.006f;
            wetness = Math.max(0f, wetness - decay);
            // Fog without clear sky holds wetness near 0.15*fog. With fog 1, wetness 0.1 and decay
            // 0.0008: 0.0992, then min(0.15, 0.0992+0.0018) = 0.101, so it creeps up 0.001 per
            // tick.
            float fogFloor = 0.15f * fogI;
            if (fogI > 0f && clearI <= 0f && wetness < fogFloor) {
                wetness = Math.min(fogFloor, wetness + decay + 0.001f);
            }
            // Melt turns into wetness at 2.5x, so 0.011 of snow adds 0.0275; this only happens
            // without a rain layer.
            wetness += melted * 2.5f;
        }
        // Both values end clamped to 0..1.
        snowCover = Math.max(0f, Math.min(1f, snowCover));
        wetness   = Math.max(0f, Math.min(1f, wetness));
    }

    // =============================================================
    //  frozen с гистерезисом: замерзание от 0.8, оттепель ниже 0.6
    // =============================================================
    private void updateFrozen(Level level, boolean isActiveFloor, float prevSnow) {
        // Hysteresis: freezing needs cover of at least 0.8 plus a long snow peak, and thawing
        // needs cover under 0.6, so values in between keep the current state.
        if (!frozen) {
            // Замерзание требует достаточно долгого пика снегопада.
            if (canFreezeNow()) {
                frozen = true;
                thawWarned = false;
                version++;
                // Messages are only logged when a libGDX application exists.
                if (isActiveFloor && Gdx.app != null) {
                    GLog.w(Messages.get(FloorWeather.class, "frozen"));
                }
            }
        } else {
            // Above 0.66 the thaw warning rearms; it fires once when cover is under 0.63 and still
            // falling from the previous tick.
            if (snowCover > 0.66f) thawWarned = false;
            if (!thawWarned && snowCover < 0.63f && snowCover < prevSnow) {
                thawWarned = true;
                if (isActiveFloor && Gdx.app != null) {
                    GLog.w(Messages.get(FloorWeather.class, "thaw_warn"));
                }
            }
            // Below 0.60 the floor unfreezes; an inactive floor thaws silently, with no Wet buffs
            // and no map refresh.
            if (snowCover < 0.60f) {
                frozen = false;
                thawWarned = false;
                version++;
                if (isActiveFloor && level != null) onThaw(level);
            }
        }
    }

    private boolean canFreezeNow() {
        // Cover alone cannot freeze the floor; a snow layer must also have spent 60 turns at PEAK.
        if (snowCover < 0.80f) return false;
        WeatherLayer snowLayer = layerOf(WeatherType.SNOW);
        return snowLayer != null && snowLayer.peakTurns >= 60f;
    }

    private void onThaw(Level level) {
        if (Gdx.app != null) {
            GLog.w(Messages.get(FloorWeather.class, "thawed"));
        }
        // Living, non-flying characters standing on in-bounds water cells get Wet, unless exempted
        // by WeatherEffects.
        for (Char ch : Actor.chars()) {
            if (!ch.isAlive() || ch.flying) continue;
            if (ch.pos >= 0 && ch.pos < level.length() && level.water[ch.pos]
                    && !WeatherEffects.isExemptFromWet(ch)) {
                Buff.affect(ch, Wet.class);
            }
        }
        // Full redraw so the thawed water shows.
        if (GameScene.scene != null) GameScene.updateMap();
    }

    /** world-time «сейчас» для ленивого catchUp: Actor.now() + Statistics.duration. */
    public static float clockNow() {
        // Summing the current actor time and the run's duration gives a clock comparable across
        // floors; lastTick is stored on this scale.
        return Actor.now() + Statistics.duration;
    }

    // =============================================================
    //  эффекты пола активного этажа
    // =============================================================
    private void applyFloorEffects(Level level) {
        float rainI = intensityOf(WeatherType.RAIN);
        float hailI = intensityOf(WeatherType.HAIL);

        // --- дождь и мокрый пол гасят огонь ---
        if (rainI > 0f || wetness > 0.5f) {
            Blob fire = level.blobs.get(Fire.class);
            if (fire != null && fire.volume > 0 && fire.cur != null) {
                // Per-cell chance, for example rain 0.5 and wetness 0.6: 0.05+0.05 = 0.10.
                float chance = rainI * 0.10f + (wetness > 0.5f ? 0.05f : 0f);
                // Limit that keeps cell indexes inside both the fire array and the level.
                int cellMin   = Math.min(fire.cur.length, level.length());
                int levelW    = level.width();
                // The scan covers fire.area clamped to the level when it has one, otherwise the
                // whole level; right and bottom are exclusive in the loops.
                boolean hasArea = fire.area != null && !fire.area.isEmpty();
                int yMin = hasArea ? Math.max(0, fire.area.top)         : 0;
                int yMax = hasArea ? Math.min(level.height(), fire.area.bottom) : level.height();
                int xMin = hasArea ? Math.max(0, fire.area.left)        : 0;
                int xMax = hasArea ? Math.min(levelW, fire.area.right)  : levelW;

                for (int y = yMin; y < yMax; y++) {
                    for (int x = xMin; x < xMax; x++) {
                        // Row-major index: x=3, y=2 on a width of 32 gives cell 67.
                        int cell = x + y * levelW;
                        if (cell >= cellMin) continue;
                        if (fire.cur[cell] > 0 && !Fire.isPuddleExemptFireCell(level, cell)
                                && Random.Float() < chance) {
                            fire.clear(cell);
                        }
                    }
                }
            }
        }

        // --- влажный пустой пол зарастает травой ---
        if (wetness > 0.4f && Random.Float() < wetness * 0.10f) {
            // One random cell per tick, with chance wetness*0.1 (wetness 0.8 gives 8%); only bare
            // empty floor with no heap, plant, fire or flood turns to grass.
            int cell = Random.Int(level.length());
            if (level.map[cell] == Terrain.EMPTY
                    && level.heaps.get(cell) == null
                    && level.plants.get(cell) == null
                    && Blob.volumeAt(cell, Fire.class) == 0
                    && !floodedCells.containsKey(cell)) {
                Level.set(cell, Terrain.GRASS, level);
                GameScene.updateMap(cell);
            }
        }

        // --- град сбивает высокую траву в поле зрения героя ---
        if (hailI > 0f && Random.Float() < hailI * 0.25f && level.heroFOV != null) {
            // Up to 10 random probes per successful roll (chance hail*0.25); only the first
            // visible high grass found is flattened.
            for (int i = 0; i < 10; i++) {
                int cell = Random.Int(level.length());
                if (level.heroFOV[cell] && level.map[cell] == Terrain.HIGH_GRASS) {
                    Level.set(cell, Terrain.GRASS, level);
                    GameScene.updateMap(cell);
                    break;
                }
            }
        }
    }

    // =============================================================
    //  затопление: клетки с достаточной плотностью луж становятся водой,
    //  высохшие возвращают исходный terrain. Состояние хранится в Bundle.
    // =============================================================
    public void updateFlooding(Level level, boolean force) {
        if (level == null) return;

        // update fast paths.
        boolean dry = wetness <= 0.04f;
        // Skips when wetness moved less than 0.08 since the last pass, unless it is dry with cells
        // still flooded: last 0.30 and now 0.35 skips, now 0.03 with flooded cells runs.
        if (!force && Math.abs(wetness - lastFloodWetness) < 0.08f
                && (!dry || floodedCells.isEmpty())) {
            return;
        }
        // Dry with nothing flooded only records the wetness.
        if (!force && dry && floodedCells.isEmpty()) {
            lastFloodWetness = wetness;
            return;
        }
        lastFloodWetness = wetness;

        // Mask of cells already flooded; they are WATER now, so they bypass the terrain filter
        // below and can be retained.
        boolean[] unchanged = new boolean[level.length()];
        copyFloodedMask(unchanged, unchanged.length);

        HashSet<Integer> retain = new HashSet<>();

        // A threshold of 0 or below leaves retain empty, so every flooded cell recedes.
        float threshold = RainGroundVisual.getPuddleThreshold(wetness);
        if (threshold > 0f) {
            float[] flood = RainGroundVisual.floodKeys(level);
            for (int cell = 0; cell < level.length(); cell++) {
                int t = level.map[cell];
                // Cells the level bars from flooding or that hold a plant are skipped; other new
                // candidates must be dry empty, grass, embers or decorated floor.
                if (level.noFloodCell(cell)) continue;
                if (level.plants != null && level.plants.get(cell) != null) continue;
                if (!unchanged[cell]) {
                    if (t == Terrain.WATER) continue;
                    if ((level.water != null && level.water[cell])
                            || (t != Terrain.EMPTY && t != Terrain.GRASS
                            && t != Terrain.EMBERS && t != Terrain.EMPTY_DECO)) continue;
                }
                // A cell is dense when its flood key is below the threshold; without keys it needs
                // at least 224 puddle pixels.
                boolean dense = flood != null
                        ? flood[cell] < threshold
                        : RainGroundVisual.countPuddlePixels(level, cell, threshold) >= 224;
                if (dense) retain.add(cell);
            }
        }

        ArrayList<int[]> recede  = new ArrayList<>();
        ArrayList<Integer> flood = new ArrayList<>();

        // Decides what recedes and what floods while holding the map lock, but changes terrain
        // outside it; new floods are picked only while the water is not frozen.
        synchronized (floodedCells) {
            Iterator<Map.Entry<Integer, Integer>> it = floodedCells.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<Integer, Integer> entry = it.next();
                int cell = entry.getKey();
                if (!retain.contains(cell)) {
                    // Entries leave the map even if the terrain below is not restored.
                    it.remove();
                    recede.add(new int[]{cell, entry.getValue()});
                }
            }
            if (!frozen) {
                for (int cell : retain) {
                    if (!floodedCells.containsKey(cell)) flood.add(cell);
                }
            }
        }

        // 1) высохшие клетки возвращают исходный terrain (и при заморозке).
        ArrayList<Integer> receded = new ArrayList<>(recede.size());
        for (int[] e : recede) {
            int cell = e[0];
            if (cell < 0 || cell >= level.length()) continue;
            // Only cells still WATER get their original terrain back; a cell changed meanwhile is
            // left as it is.
            if (level.map[cell] == Terrain.WATER) {
                Level.set(cell, e[1], level);
                receded.add(cell);
            }
        }

        // 2) новая заливка только когда вода не заморожена.
        ArrayList<int[]> flooded = new ArrayList<>();
        for (int cell : flood) {
            if (cell < 0 || cell >= level.length()) continue;
            int original = level.map[cell];
            // Terrain is read before setCellToWater and stored only when that call returns true.
            if (level.setCellToWater(false, cell)) flooded.add(new int[]{cell, original});
        }
        if (!flooded.isEmpty()) {
            synchronized (floodedCells) {
                // Added after the terrain change, so the map holds only cells that were really
                // turned to water.
                for (int[] e : flooded) floodedCells.put(e[0], e[1]);
            }
        }

        // 3) обновление карты только для текущего уровня.
        if ((!receded.isEmpty() || !flooded.isEmpty()) && GameScene.scene != null
                && level == Dungeon.level) {
            // при массовом осушении — полная перерисовка.
            if (receded.size() > level.length() / 4) {
                // More than a quarter of the cells receding triggers a full redraw: on a 1024-cell
                // level, 257 cells does.
                GameScene.updateMap();
            } else {
                // Otherwise only receded cells get per-cell updates; newly flooded cells rely on
                // WeatherManager.onTerrainChanged.
                for (int cell : receded) GameScene.updateMap(cell);
                WeatherManager.onTerrainChanged(-1);
            }
        }
    }

    public int floodedCount() {
        // Reads hold the same lock as the writers.
        synchronized (floodedCells) {
            return floodedCells.size();
        }
    }

    public boolean isCellFlooded(int cell) {
        synchronized (floodedCells) {
            return floodedCells.containsKey(cell);
        }
    }

    public void copyFloodedMask(boolean[] out, int length) {
        if (out == null || length <= 0) return;
        // Clears only the first min(out.length, length) entries, then marks flooded cells that
        // fall in range of both limits.
        Arrays.fill(out, 0, Math.min(out.length, length), false);
        synchronized (floodedCells) {
            for (Integer cell : floodedCells.keySet()) {
                if (cell == null || cell < 0 || cell >= length || cell >= out.length) continue;
                out[cell] = true;
            }
        }
    }

    // =============================================================
    //  события — запуск/снятие
    // =============================================================
    /**
     * Запустить событие. Нестекуемое событие с тем же id обновляет уже активное.
     * Событие, завершившееся сразу при применении, снимается.
     * @return true, если событие реально активно в state после вызова.
     */
    public boolean triggerEvent(WeatherEvent event, Level level, boolean isActiveFloor) {
        if (event == null) return false;
        // A non-stackable event whose id is already active refreshes that event and returns false;
        // the passed event is not added.
        if (!event.stackable()) {
            for (WeatherEvent e : events) {
                if (e.id().equals(event.id())) { e.refresh(event); return false; }
            }
        }
        // The uid is set before onApply, so the event can tag the layers it creates.
        event.uid = nextEventUid++;
        events.add(event);
        event.onApply(this, level, isActiveFloor);
        // An event already finished after onApply expires at once and is removed.
        if (event.isFinished()) {
            event.onExpire(this, level, isActiveFloor);
            events.remove(event);
            return false;
        }
        return true;
    }

    public void endEvent(WeatherEvent event, Level level, boolean isActiveFloor) {
        // onExpire runs only when the event was still present, so ending it twice fires it once.
        if (events.remove(event)) event.onExpire(this, level, isActiveFloor);
    }

    public boolean hasEvent(String id) {
        // Matches any event with that id, stacked copies included.
        for (WeatherEvent e : events) if (e.id().equals(id)) return true;
        return false;
    }

    // =============================================================
    //  регион / заморозка
    // =============================================================
    public BiomeWeatherTable.Entry entry() { return BiomeWeatherTable.get(region); }

    public boolean isWaterFrozen() { return frozen; }

    // =============================================================
    //  Bundle
    // =============================================================
    @Override
    public void storeInBundle(Bundle bundle) {
        bundle.put("fw_version", 2);
        bundle.put("layers", layers);
        bundle.put("events", events);
        bundle.put("region", region.name());
        bundle.put("snow_cover", snowCover);
        bundle.put("wetness", wetness);
        bundle.put("frozen", frozen);
        bundle.put("thaw_warned", thawWarned);
        bundle.put("last_tick", lastTick);
        bundle.put("calm_left", calmTurnsLeft);
        bundle.put("next_uid", nextEventUid);
        // The map is copied under lock into two parallel arrays, where the same index pairs a cell
        // with its original terrain.
        synchronized (floodedCells) {
            int[] cells = new int[floodedCells.size()];
            int[] terrains = new int[floodedCells.size()];
            int i = 0;
            for (Map.Entry<Integer, Integer> e : floodedCells.entrySet()) {
                cells[i] = e.getKey();
                terrains[i] = e.getValue();
                i++;
            }
            bundle.put("flooded_cells", cells);
            bundle.put("flooded_terrains", terrains);
        }
    }

    @Override
    public void restoreFromBundle(Bundle bundle) {
        // Clears before loading; collection items of other types are skipped.
        layers.clear();
        events.clear();
        if (bundle.contains("layers")) {
            for (Bundlable b : bundle.getCollection("layers")) {
                if (b instanceof WeatherLayer) layers.add((WeatherLayer) b);
            }
        }
        if (bundle.contains("events")) {
            for (Bundlable b : bundle.getCollection("events")) {
                if (b instanceof WeatherEvent) events.add((WeatherEvent) b);
            }
        }
        // An unknown or missing region name falls back to NEUTRAL.
        try { region = BiomeWeatherTable.Region.valueOf(bundle.getString("region")); }
        catch (Exception e) { region = BiomeWeatherTable.Region.NEUTRAL; }
        snowCover = bundle.getFloat("snow_cover");
        wetness   = bundle.getFloat("wetness");
        frozen    = bundle.getBoolean("frozen");
        thawWarned = bundle.getBoolean("thaw_warned");
        lastTick  = bundle.getFloat("last_tick");
        // A bundle without calm_left gets a freshly rolled calm timer.
        calmTurnsLeft = bundle.contains("calm_left")
                ? bundle.getFloat("calm_left") : WeatherLifecycle.rollCalm(false);
        // A next_uid of at least 1 keeps uid 0 reserved.
        nextEventUid = Math.max(1, bundle.getInt("next_uid"));
        restoreFlooded(bundle, "flooded_cells", "flooded_terrains");
        // Bumped after the restore.
        version++;
    }

    private void restoreFlooded(Bundle bundle, String cellsKey, String terrainsKey) {
        synchronized (floodedCells) {
            floodedCells.clear();
            if (bundle.contains(cellsKey) && bundle.contains(terrainsKey)) {
                int[] cells = bundle.getIntArray(cellsKey);
                int[] terrains = bundle.getIntArray(terrainsKey);
                // Missing or length-mismatched arrays leave the map empty.
                if (cells != null && terrains != null && cells.length == terrains.length) {
                    for (int i = 0; i < cells.length; i++) floodedCells.put(cells[i], terrains[i]);
                }
            }
        }
        // Reset to -1 so the next updateFlooding does a full pass.
        lastFloodWetness = -1f;
    }
}
