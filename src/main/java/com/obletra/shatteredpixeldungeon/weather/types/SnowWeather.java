/*
 * Drives the snow effect by keeping a target snow intensity, an intensity shown on screen that a
 * WeatherRamp eases toward that target, an accumulation level and a frozen flag, and by feeding
 * these to six visuals. onStart creates the visuals, builds their meshes from the current
 * accumulation, registers them in the scene layers and only then sets active. Before that,
 * applyState and setAccumulation just store values; afterwards they also push changes to the
 * visuals or queue rebuilds. onUpdate advances the ramp, steps the ground's incremental rebuild
 * and runs queued trap or wall rebuilds once the ground is idle. onEnd tears every visual down but
 * keeps the stored state.
 */
package com.obletra.shatteredpixeldungeon.weather.types;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.effects.CellEmitter;
import com.obletra.shatteredpixeldungeon.effects.particles.SnowDisperseParticle;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.weather.Weather;
import com.obletra.shatteredpixeldungeon.weather.model.WeatherRamp;
import com.obletra.shatteredpixeldungeon.weather.model.WeatherType;
import com.obletra.shatteredpixeldungeon.weather.visual.SnowFootprintVisual;
import com.obletra.shatteredpixeldungeon.weather.visual.SnowGroundVisual;
import com.obletra.shatteredpixeldungeon.weather.visual.SnowIceVisual;
import com.obletra.shatteredpixeldungeon.weather.visual.SnowParticleVisual;
import com.obletra.shatteredpixeldungeon.weather.visual.SnowTrapVisual;
import com.obletra.shatteredpixeldungeon.weather.visual.SnowWallVisual;
import com.watabou.utils.Random;

public class SnowWeather extends Weather {

    private SnowGroundVisual groundVisual;
    private SnowIceVisual iceVisual;
    private SnowParticleVisual particleVisual;
    private SnowTrapVisual trapVisual;
    private SnowWallVisual wallVisual;
    private SnowFootprintVisual footprintVisual;
    /**
     * Coverage level in [0,1]; it becomes each mesh's targetAccumulation when that mesh is
     * rebuilt.
     */
    private float accumulation   = 0f;
    private float snowIntensity  = 0f;
    /**
     * Value eased toward snowIntensity by the ramp; this is what getIntensity reports and what the
     * particles receive.
     */
    private float shownIntensity = 0f;
    private final WeatherRamp ramp = new WeatherRamp();
    private boolean frozen = false;
    /**
     * Queued by setAccumulation and drained by onUpdate, one mesh per call.
     */
    private boolean pendingTrapRebuild = false;
    private boolean pendingWallRebuild = false;

    public SnowWeather() {
        super(WeatherType.SNOW);
    }

    public void applyState(float intensity, float newAccumulation, boolean frozen) {
        // Only the target is stored here; shownIntensity follows it gradually in onUpdate.
        snowIntensity = Math.max(0,Math.min(1,intensity));

        newAccumulation = Math.max(0f,Math.min(1f,newAccumulation));
        // For example, 0.37 / 0.05 = 7.4, which rounds to 7, giving 0.35.
        newAccumulation = Math.round(newAccumulation / 0.05f) * 0.05f; //Round to nearest multiple of 0.05
        // Repeated calls with the same quantized value fall inside this tolerance, so they do not
        // schedule another rebuild.
        if (Math.abs(newAccumulation - accumulation) > 0.001f) {
            if (active) {
                setAccumulation(newAccumulation);
            } else {
                // While inactive only the field changes, and onStart later builds every mesh from
                // it.
                accumulation = newAccumulation;
            }
        }

        // While inactive only the flag is stored, and onStart applies it to the ice visual.
        if (frozen != this.frozen) {
            this.frozen = frozen;
            if (active) {
                if (iceVisual == null) {
                    iceVisual = new SnowIceVisual();
                    GameScene.addWeatherGroundVisual(iceVisual);
                }
                // Ice is all or nothing: full coverage when frozen, none otherwise. Ground and
                // trap are marked dirty so they redraw against the new ice state.
                iceVisual.setAccumulation(frozen ? 1f : 0f);
                if (groundVisual != null) groundVisual.markDirty();
                if (trapVisual != null) trapVisual.markDirty();
            }
        }
    }

    @Override
    public void setIntensity(float intensity) {
        // Passes the current accumulation back through applyState's rounding, so a value that
        // setAccumulation stored unrounded, such as 0.37, snaps to 0.35 here and schedules a
        // rebuild.
        applyState(intensity, accumulation, frozen);
    }

    /**
     * Clamps but does not round, unlike applyState. The ground rebuild is scheduled at once, while
     * trap and wall are only flagged for onUpdate.
     */
    public void setAccumulation(float value) {
        value = Math.max(0f, Math.min(1f, value));
        accumulation = value;
        if (groundVisual != null) {
            groundVisual.targetAccumulation = value;
            groundVisual.scheduleRebuild(value);
        }
        if (trapVisual != null) {
            pendingTrapRebuild = true;
        }
        if (wallVisual != null) {
            pendingWallRebuild = true;
        }
    }

    @Override public float getIntensity()       { return shownIntensity; }
    @Override public float getTargetIntensity() { return snowIntensity;  }

    @Override
    public boolean isFadedOut() {
        // Needs the eased intensity near zero and the particle visual drained; a missing particle
        // visual counts as drained.
        return shownIntensity <= 0.001f
                && (particleVisual == null || particleVisual.isDrained());
    }

    @Override
    public void onStart(GameScene scene) {
        // With no scene nothing is registered and active stays false.
        if (scene == null) {
            return;
        }
        if (iceVisual == null) {
            iceVisual = new SnowIceVisual();
        }
        // Existing visual instances are reused and re-added, and their meshes are rebuilt
        // synchronously from the stored state.
        iceVisual.setAccumulation(frozen ? 1f : 0f);
        GameScene.addWeatherGroundVisual(iceVisual);
        if (groundVisual == null) {
            groundVisual = new SnowGroundVisual();
        }
        groundVisual.targetAccumulation = accumulation;
        groundVisual.rebuildLevelMesh(accumulation);
        GameScene.addWeatherGroundVisual(groundVisual);
        if (trapVisual == null) {
            trapVisual = new SnowTrapVisual();
        }
        trapVisual.targetAccumulation = accumulation;
        trapVisual.rebuildLevelMesh(accumulation);
        GameScene.addTerrainOverlayVisual(trapVisual);
        if (wallVisual == null) {
            wallVisual = new SnowWallVisual();
        }
        wallVisual.targetAccumulation = accumulation;
        wallVisual.rebuildLevelMesh(accumulation);
        GameScene.addWallVisual(wallVisual);
        if (footprintVisual == null) {
            footprintVisual = new SnowFootprintVisual();
        }
        GameScene.addTerrainOverlayVisual(footprintVisual);
        if (particleVisual == null) {
            particleVisual = new SnowParticleVisual();
        }
        // The particles start from the ramp's opening value rather than the target, so snow fades
        // in.
        ramp.begin(snowIntensity, entryStart);
        shownIntensity = ramp.value();
        particleVisual.setIntensity(shownIntensity);
        GameScene.addOverFogVisual(particleVisual);
        // Set last, so state changes that arrive before this point are stored without touching the
        // visuals.
        active = true;
    }

    @Override
    public void onUpdate(float delta) {
        ramp.setTarget(snowIntensity);
        float prev = shownIntensity;
        shownIntensity = ramp.update(delta);
        // Particle intensity is pushed only when the eased value actually moved.
        if (shownIntensity != prev && particleVisual != null) {
            particleVisual.setIntensity(shownIntensity);
        }
        if (groundVisual != null) {
            // Picks up dirtiness from frozen toggles or terrain changes and reschedules the ground
            // at the current accumulation.
            if (groundVisual.consumeDirty()) {
                groundVisual.targetAccumulation = accumulation;
                groundVisual.scheduleRebuild(accumulation);
            }
            // Advances the ground rebuild by a fixed budget on every update.
            groundVisual.stepIncrementalRebuild(2_000_000L);
        }
        // Trap and wall rebuilds wait while the ground is still rebuilding incrementally.
        if (groundVisual == null || !groundVisual.isRebuildingIncrementally()) {
            // at most one mesh rebuild per update; the wall waits for the next one
            if (pendingTrapRebuild && trapVisual != null) {
                pendingTrapRebuild = false;
                trapVisual.targetAccumulation = accumulation;
                trapVisual.rebuildLevelMesh(accumulation);
                // When both are pending, the trap rebuilds on this update and the wall on the next
                // one.
                return;
            }
            if (pendingWallRebuild && wallVisual != null) {
                pendingWallRebuild = false;
                wallVisual.targetAccumulation = accumulation;
                wallVisual.rebuildLevelMesh(accumulation);
            }
        }
    }

    @Override
    public void onTerrainChanged(int cell) {
        Level level = Dungeon.level;
        if (level == null) {
            return;
        }

        // A cell of -1 asks for a whole-level refresh, so all four mesh visuals are marked dirty
        // and no particles are spawned.
        if (cell == -1) {
            if (iceVisual != null) iceVisual.markDirty();
            if (groundVisual != null) groundVisual.markDirty();
            if (trapVisual != null) trapVisual.markDirty();
            if (wallVisual != null) wallVisual.markDirty();
            return;
        }

        if (cell >= 0 && cell < level.length()) {
            int terrain = level.map[cell];
            // These terrain values produce neither puffs nor wall updates.
            if (terrain == 5
                    || terrain == 6
                    || terrain == 10
                    || terrain == 31) {
                return;
            }

            // Only puff particles in cells visible to the hero where the snow noise reaches the coverage threshold.
            if (level.heroFOV[cell]) {
                // Cell centre taken from column = cell % width and row = cell / width, each plus
                // 0.5 and times 16; with width 32, cell 70 gives column 6 and row 2, so (104, 40).
                float cx = (cell % Dungeon.level.width() + 0.5f) * 16f;
                float cy = (cell / Dungeon.level.width() + 0.5f) * 16f;
                float n = SnowGroundVisual.sampleSnowNoise(cx, cy);
                // The 0.85 factor lets cells slightly below the ground coverage threshold still
                // puff.
                if (n >= SnowGroundVisual.coverageThreshold(accumulation) * 0.85f) {
                    CellEmitter.get(cell).burst(SnowDisperseParticle.FACTORY, Random.Int(4,7));
                }
            }

            // Of the terrain values here, only these dirty the wall mesh, and only when a wall
            // visual exists.
            if (wallVisual != null
                    && (terrain == 30
                    || terrain == 1
                    || terrain == 9)) {
                wallVisual.markDirty();
            }
        }
    }

    @Override
    public void onEnd(GameScene scene) {
        // Each visual is detached from its parent if attached, destroyed and nulled, so the next
        // onStart builds a fresh one.
        if (iceVisual != null) {
            if (iceVisual.parent != null)
                iceVisual.parent.remove(iceVisual);
            iceVisual.destroy();
            iceVisual = null;
        }
        if (groundVisual != null) {
            if (groundVisual.parent != null)
                groundVisual.parent.remove(groundVisual);
            groundVisual.destroy();
            groundVisual = null;
        }
        if (trapVisual != null) {
            if (trapVisual.parent != null)
                trapVisual.parent.remove(trapVisual);
            trapVisual.destroy();
            trapVisual = null;
        }
        if (wallVisual != null) {
            if (wallVisual.parent != null)
                wallVisual.parent.remove(wallVisual);
            wallVisual.destroy();
            wallVisual = null;
        }
        if (footprintVisual != null) {
            if (footprintVisual.parent != null) {
                footprintVisual.parent.remove(footprintVisual);
            }
            footprintVisual.destroy();
            footprintVisual = null;
        }
        if (particleVisual != null) {
            if (particleVisual.parent != null) particleVisual.parent.remove(particleVisual);
            particleVisual.destroy();
            particleVisual = null;
        }
        // Cleared so queued rebuilds do not outlive the visuals; accumulation, intensities and
        // frozen are kept for a later onStart.
        pendingTrapRebuild = false;
        pendingWallRebuild = false;
        active = false;
    }
}
