/*
 * Runs rain with two separate values: a ramped rain intensity that drives the particles and
 * ripples every frame, and a puddle coverage set by applyState that drives the ground mesh. The
 * mesh is rebuilt in steps, spread over frames, when coverage moves by 5% or more, when it dries
 * out, or when onTerrainChanged flags the whole level or a water cell. Above 0.75 intensity a
 * small state machine plays a double lightning flash with thunder at random intervals.
 * setIntensity and applyState only store targets; onUpdate applies them, and onEnd tears the
 * visuals down.
 */
package com.obletra.shatteredpixeldungeon.weather.types;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.weather.Weather;
import com.obletra.shatteredpixeldungeon.weather.model.WeatherRamp;
import com.obletra.shatteredpixeldungeon.weather.model.WeatherType;
import com.obletra.shatteredpixeldungeon.weather.visual.RainGroundVisual;
import com.obletra.shatteredpixeldungeon.weather.visual.RainParticleVisual;
import com.obletra.shatteredpixeldungeon.weather.visual.RainRippleVisual;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Random;

/**
 * Rain weather preset:
 * - Rain particles drawn over the fog
 * - Ripples on the terrain overlay
 * - Ground mesh puddles
 * - Storm lightning (flash + thunder sound)
 */
public class RainWeather extends Weather {

    private RainParticleVisual particleVisual;
    private RainRippleVisual rippleVisual;
    private RainGroundVisual groundVisual;

    private float targetIntensity = 0.5f;
    private float currentIntensity = 0f;

    private final WeatherRamp ramp = new WeatherRamp();

    /** Committed puddle coverage (0–1); mesh rebuilds only when this changes meaningfully. */
    private float puddleIntensity = 0f;
    /**
     * -1 stands for "nothing built yet"; onStart sets it to the coverage it actually built.
     */
    private float lastRebuiltPuddle = -1f;

    /**
     * Grows only while intensity is at least 0.75 and no strike is in progress, so time spent
     * below the threshold pauses the countdown.
     */
    private float lightningTimer = 0f;
    private float nextLightningInterval = 20f;
    private int lightningState = 0; // 0=waiting, 1=after first flash, 2=before second flash
    private float stateTimer = 0f;

    public RainWeather() {
        super(WeatherType.RAIN);
    }

    /**
     * Applies rain intensity and committed puddle coverage in one call, so the
     * ground mesh can rebuild on the next {@link #onUpdate} once the change is meaningful.
     */
    public void applyState(float intensity, float puddle) {
        setIntensity(intensity);
        // Stored without any rebuild; onUpdate compares it with lastRebuiltPuddle and decides
        // whether to rebuild.
        puddleIntensity = Math.max(0f, Math.min(1f, puddle));
    }

    @Override
    public void onStart(GameScene scene) {
        if (scene == null) return;

        ramp.begin(targetIntensity, entryStart);
        // The starting value comes from the ramp, so the ripples and particles start there rather
        // than at the target.
        currentIntensity = ramp.value();

        if (groundVisual == null) groundVisual = new RainGroundVisual();
        // Build the mesh with committed coverage; further rebuilds are gated in onUpdate by
        // |puddleIntensity - lastRebuiltPuddle| >= 5%.
        groundVisual.rebuildLevelMesh(groundVisual.targetIntensity = puddleIntensity);
        // Recording the built coverage keeps the first onUpdate from scheduling the same mesh
        // again.
        lastRebuiltPuddle = puddleIntensity;
        GameScene.addWeatherGroundVisual(groundVisual);

        if (rippleVisual == null) rippleVisual = new RainRippleVisual();
        rippleVisual.setIntensity(currentIntensity);
        GameScene.addTerrainOverlayVisual(rippleVisual);

        if (particleVisual == null) particleVisual = new RainParticleVisual();
        particleVisual.setIntensity(currentIntensity);
        GameScene.addOverFogVisual(particleVisual);

        lightningTimer = 0f;
        // The first strike comes after 16 to 26 seconds; later strikes are drawn from 18 to 32
        // seconds at 496.
        nextLightningInterval = Random.Float(16f, 26f);
        lightningState = 0;

        active = true;
    }

    @Override
    public void onEnd(GameScene scene) {
        if (groundVisual != null) {
            if (groundVisual.parent != null) groundVisual.parent.remove(groundVisual);
            groundVisual.destroy();
            groundVisual = null;
        }
        if (rippleVisual != null) {
            if (rippleVisual.parent != null) rippleVisual.parent.remove(rippleVisual);
            rippleVisual.destroy();
            rippleVisual = null;
        }
        if (particleVisual != null) {
            if (particleVisual.parent != null) particleVisual.parent.remove(particleVisual);
            particleVisual.destroy();
            particleVisual = null;
        }
        lightningState = 0;
        active = false;
    }

    @Override
    public void onUpdate(float dt) {
        ramp.setTarget(targetIntensity);
        // Unlike the change check used elsewhere, both visuals receive the value on every frame.
        currentIntensity = ramp.update(dt);

        if (particleVisual != null) {
            particleVisual.setIntensity(currentIntensity);
        }
        if (rippleVisual != null) {
            rippleVisual.setIntensity(currentIntensity);
        }

        // Ground mesh: terrain was marked dirty by onTerrainChanged (full refresh or a water cell changed).
        boolean terrainDirty = (groundVisual != null) && groundVisual.consumeDirty();

        // Rebuild when puddle coverage moved by at least 5% or dropped to dry; otherwise only
        // when terrain changed.
        if (Math.abs(puddleIntensity - lastRebuiltPuddle) >= 0.05f || (puddleIntensity <= 0.04f && lastRebuiltPuddle > 0.04f)) {
            // Example: built at 0.30, a coverage of 0.33 differs by 0.03 and waits, while 0.36
            // differs by 0.06 and rebuilds. Built at 0.06, a coverage of 0.03 is under 5% away but
            // crosses the 0.04 dry line, so it rebuilds to clear the puddles. The record updates
            // even when there is no ground visual.
            lastRebuiltPuddle = puddleIntensity;
            if (groundVisual != null) {
                groundVisual.targetIntensity = puddleIntensity;
                groundVisual.scheduleRebuild(puddleIntensity);
            }
        } else if (terrainDirty && groundVisual != null) {
            // A rebuild caused only by terrain leaves lastRebuiltPuddle as it was, because
            // coverage did not move.
            groundVisual.targetIntensity = puddleIntensity;
            groundVisual.scheduleRebuild(puddleIntensity);
        }
        // Runs on every frame, whatever triggered the rebuild, so a scheduled rebuild advances a
        // little at a time within the fixed budget.
        if (groundVisual != null) {
            // Amortized incremental rebuild, limited work per frame.
            groundVisual.stepIncrementalRebuild(2_000_000L);
        }

        // Lightning check (only at meaningful intensity)
        if (currentIntensity >= 0.75f) {
            // State 0 counts down to the first flash and thunder. After 0.08 s it moves to state
            // 2, and after another 0.07 s a dimmer second flash ends the strike and draws a new
            // interval. If intensity drops below 0.75 mid-strike, the state freezes until it rises
            // again.
            if (lightningState == 0) {
                lightningTimer += dt;
                if (lightningTimer >= nextLightningInterval) {
                    GameScene.flash(0xD0FFFFFF, true);
                    Sample.INSTANCE.play("sounds/lightning.mp3", 0.9f);
                    lightningState = 1;
                    stateTimer = 0.08f;
                }
            } else if (lightningState == 1) {
                stateTimer -= dt;
                if (stateTimer <= 0f) {
                    lightningState = 2;
                    stateTimer = 0.07f;
                }
            } else if (lightningState == 2) {
                stateTimer -= dt;
                if (stateTimer <= 0f) {
                    GameScene.flash(0x70FFFFFF, true);
                    lightningState = 0;
                    lightningTimer = 0f;
                    nextLightningInterval = Random.Float(18f, 32f);
                }
            }
        }
    }

    @Override
    public void onTerrainChanged(int pos) {
        // Dirt flags are kept on the ground visual, so without one there is nothing to mark.
        if (groundVisual == null) return;
        if (pos == -1) {
            groundVisual.markDirty();
            return;
        }
        Level l = Dungeon.level;
        // Positions outside the level, or on cells not flagged as water in the current level, do
        // not touch the puddle mesh.
        if (l != null && pos >= 0 && pos < l.length() && l.water != null && l.water[pos]) {
            groundVisual.markDirty();
        }
    }

    @Override
    public void setIntensity(float intensity) {
        // Only the ramp target changes; the visuals catch up during the following onUpdate calls.
        targetIntensity = Math.max(0f, Math.min(1f, intensity));
    }

    @Override
    public float getIntensity() { return currentIntensity; }

    @Override
    public float getTargetIntensity() { return targetIntensity; }

    @Override
    public boolean isFadedOut() {
        if (currentIntensity > 0.001f) return false;
        if (particleVisual != null && !particleVisual.isDrained()) return false;
        // Uses the same 0.04 dry line as onUpdate, so rain is not faded out while puddles remain;
        // the ripple visual is not checked.
        if (puddleIntensity > 0.04f) return false;
        return true;
    }
}
