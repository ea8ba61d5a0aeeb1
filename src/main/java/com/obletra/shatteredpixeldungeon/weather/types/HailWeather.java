package com.obletra.shatteredpixeldungeon.weather.types;

import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.weather.Weather;
import com.obletra.shatteredpixeldungeon.weather.model.WeatherRamp;
import com.obletra.shatteredpixeldungeon.weather.model.WeatherType;
import com.obletra.shatteredpixeldungeon.weather.visual.HailGroundVisual;
import com.obletra.shatteredpixeldungeon.weather.visual.HailImpactVisual;
import com.obletra.shatteredpixeldungeon.weather.visual.HailParticleVisual;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Random;

/**
 * Layered hail weather preset:
 * - Hailstone particles drawn over the fog
 * - Impact visuals on the terrain overlay
 * - Ground mesh covering the level (scheduled incremental rebuild)
 * - Flash/sound lightning during strong hailstorms
 */
public class HailWeather extends Weather {

    private HailParticleVisual particleVisual;
    private HailImpactVisual impactVisual;
    private HailGroundVisual groundVisual;

    private float targetIntensity = 0.5f;
    private float intensity = 0f;

    private final WeatherRamp ramp = new WeatherRamp();

    /** Quantized intensity used by {@link HailGroundVisual} to build its mesh; mesh rebuilds on change. */
    private float meshIntensity = -1f;

    private float lightningTimer = 0f;
    private float nextLightningInterval = 18f;
    private int lightningState = 0;
    private float stateTimer = 0f;

    /**
     * Continuous fade applied at the ground-visual level: scales the visible alpha by
     * {@code intensity / meshIntensity} so visuals grow/shrink with the ramp.
     */
    private float groundFade() {
        // Uses the same 0.1 floor as the fog preset, so a mesh of -1 gives a divisor of 0.1. For
        // example, a mesh of 0.6 and an intensity of 0.3 give a fade of 0.5.
        float mesh = Math.max(0.1f, meshIntensity);
        return Math.max(0f, Math.min(1f, intensity / mesh));
    }

    private static float quantize(float v) {
        float x = Math.max(0f, Math.min(1f, v));
        return Math.round(x / 0.05f) * 0.05f;
    }

    public HailWeather() {
        super(WeatherType.HAIL);
    }

    @Override
    public void onStart(GameScene scene) {
        if (scene == null) return;

        ramp.begin(targetIntensity, entryStart);
        intensity = ramp.value();

        // Build the ground mesh at the ramp's final intensity; fade is applied each frame via groundFade().
        if (groundVisual == null) groundVisual = new HailGroundVisual();
        // Raised to at least 0.1 before snapping, so the mesh is never built at zero. A target of
        // 0 builds at 0.1 and the fade hides it.
        float want = quantize(Math.max(0.1f, targetIntensity));
        meshIntensity = want;
        groundVisual.targetIntensity = want;
        groundVisual.rebuildLevelMesh(want);
        groundVisual.fade = groundFade();
        GameScene.addWeatherGroundVisual(groundVisual);

        // Impact visuals on the terrain overlay, modulated by intensity.
        if (impactVisual == null) impactVisual = new HailImpactVisual();
        impactVisual.setIntensity(intensity);
        GameScene.addTerrainOverlayVisual(impactVisual);

        if (particleVisual == null) particleVisual = new HailParticleVisual();
        particleVisual.setIntensity(intensity);
        GameScene.addOverFogVisual(particleVisual);

        // Lightning restarts in the waiting state. The first strike comes 14–24 seconds of strong
        // storm after start.
        lightningTimer = 0f;
        nextLightningInterval = Random.Float(14f, 24f);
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
        if (impactVisual != null) {
            if (impactVisual.parent != null) impactVisual.parent.remove(impactVisual);
            impactVisual.destroy();
            impactVisual = null;
        }
        if (particleVisual != null) {
            if (particleVisual.parent != null) particleVisual.parent.remove(particleVisual);
            particleVisual.destroy();
            particleVisual = null;
        }
        // Drops any half-finished double flash; lightningTimer is reset on the next onStart.
        lightningState = 0;
        active = false;
    }

    @Override
    public void onUpdate(float dt) {
        ramp.setTarget(targetIntensity);
        float prev = intensity;
        intensity = ramp.update(dt);

        // Particles and impacts are updated only when the ramp value has moved.
        if (intensity != prev) {
            if (particleVisual != null) particleVisual.setIntensity(intensity);
            if (impactVisual != null) impactVisual.setIntensity(intensity);
        }

        // Ground fade tracks intensity smoothly; mesh stays static during ramp.
        if (groundVisual != null) {
            // The fade is refreshed every frame, whether or not the ramp moved.
            groundVisual.fade = groundFade();
            // Scheduled rebuild only when terrain was marked dirty.
            if (groundVisual.consumeDirty()) {
                // meshIntensity is -1 until onStart or setIntensity sets it, and in that case the
                // quantized target is used instead.
                groundVisual.scheduleRebuild(meshIntensity > 0f ? meshIntensity : quantize(Math.max(0.1f, targetIntensity)));
            }
            // Amortized incremental rebuild, limited work per frame.
            groundVisual.stepIncrementalRebuild(2_000_000L);
        }

        // Lightning check (only at meaningful intensity)
        if (intensity >= 0.7f) {
            // State 0 waits out the interval. State 1 holds 0.07 s after the bright flash, and
            // state 2 holds 0.06 s before the dim second flash, then the next wait is 16–28 s.
            if (lightningState == 0) {
                lightningTimer += dt;
                // Below 0.7 the sequence freezes where it is, and the timer and state resume when
                // intensity returns.
                if (lightningTimer >= nextLightningInterval) {
                    GameScene.flash(0xE0D8E8FF, true);
                    Sample.INSTANCE.play("sounds/lightning.mp3", 0.95f);
                    lightningState = 1;
                    stateTimer = 0.07f;
                }
            } else if (lightningState == 1) {
                stateTimer -= dt;
                if (stateTimer <= 0f) {
                    lightningState = 2;
                    stateTimer = 0.06f;
                }
            } else if (lightningState == 2) {
                stateTimer -= dt;
                if (stateTimer <= 0f) {
                    GameScene.flash(0x80D8E8FF, true);
                    lightningState = 0;
                    lightningTimer = 0f;
                    nextLightningInterval = Random.Float(16f, 28f);
                }
            }
        }
    }

    @Override
    public void setIntensity(float intensity) {
        float v = Math.max(0f, Math.min(1f, intensity));
        targetIntensity = v;
        // Mesh rebuilds only when the intensity changes meaningfully (quantized to 5%).
        // Visual fade is handled by groundFade().
        if (groundVisual != null && targetIntensity > 0.01f) {
            // This is reached only with a ground visual and a target above 0.01. Before onStart
            // only the target is stored, and onStart builds the mesh.
            float want = quantize(Math.max(0.1f, targetIntensity));
            // Uses a float tolerance, so targets of 0.52 and 0.5 quantize alike and schedule
            // nothing.
            if (Math.abs(want - meshIntensity) > 0.001f) {
                meshIntensity = want;
                groundVisual.scheduleRebuild(meshIntensity);
            }
        }
    }

    @Override
    public float getIntensity() { return intensity; }

    @Override
    public float getTargetIntensity() { return targetIntensity; }

    @Override
    public boolean isFadedOut() {
        // Only particle drain is checked; the impact and ground visuals are not.
        if (intensity > 0.001f) return false;
        if (particleVisual != null && !particleVisual.isDrained()) return false;
        return true;
    }
}
