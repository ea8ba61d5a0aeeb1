/*
 * Runs fog as three visuals whose strength follows a ramp: a ground mesh, a particle layer and a
 * cloud layer. onStart starts the ramp from entryStart toward the target, builds the ground mesh
 * once at the quantized target, and adds all three visuals to the scene. Each onUpdate advances
 * the ramp and, when the value moved, passes it to the particles and clouds. The ground mesh is
 * redrawn with a fade of current over mesh intensity. setIntensity only moves the target, which
 * later updates reach; onEnd detaches and destroys every visual so a later onStart rebuilds them.
 */
package com.obletra.shatteredpixeldungeon.weather.types;

import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.weather.Weather;
import com.obletra.shatteredpixeldungeon.weather.model.WeatherRamp;
import com.obletra.shatteredpixeldungeon.weather.model.WeatherType;
import com.obletra.shatteredpixeldungeon.weather.visual.FogCloudVisual;
import com.obletra.shatteredpixeldungeon.weather.visual.FogGroundVisual;
import com.obletra.shatteredpixeldungeon.weather.visual.FogParticleVisual;

/**
 * Layered fog weather preset:
 * - Ground mesh, particle and cloud atmosphere visuals
 * - Intensity ramps towards the target from the entry start value
 */
public class FogWeather extends Weather {

    private FogParticleVisual particleVisual;
    private FogCloudVisual cloudVisual;
    private FogGroundVisual groundVisual;

    /**
     * Kept in 0..1 by setIntensity; currentIntensity is whatever the ramp last returned and lags
     * behind this value.
     */
    private float targetIntensity = 0.5f;
    private float currentIntensity = 0f;
    private final WeatherRamp ramp = new WeatherRamp();
    /** Quantized intensity used by {@link FogGroundVisual} to build its mesh. */
    private float meshIntensity = -1f;

    public FogWeather() {
        super(WeatherType.FOG);
    }

    /**
     * Fade applied to the ground visual. The mesh is built at {@link #meshIntensity}; it is drawn
     * scaled by {@code currentIntensity / meshIntensity}, so visuals grow/shrink smoothly with the ramp.
     */
    private float groundFade() {
        // The 0.1 floor keeps the division finite while meshIntensity is still -1 or 0. For
        // example, current 0.3 over mesh 0.6 gives a fade of 0.5, and current 0.7 over mesh 0.6
        // gives 1.17, which is clamped to 1.
        float mesh = Math.max(0.1f, meshIntensity);
        float f = currentIntensity / mesh;
        return Math.max(0f, Math.min(1f, f));
    }

    private static float quantize(float v) {
        float x = Math.max(0f, Math.min(1f, v));
        // Snaps to 5% steps: 0.37 / 0.05 = 7.4, which rounds to 7 and gives about 0.35. Float
        // rounding can leave a tiny error, so comparisons against the result use a 0.001
        // tolerance.
        return Math.round(x / 0.05f) * 0.05f;
    }

    private void updateVisuals(float intensity) {
        if (particleVisual != null) particleVisual.setIntensity(intensity);
        if (cloudVisual != null) cloudVisual.setIntensity(intensity);
        // Ground mesh: follow the quantized target intensity when it changes. Visual fade is
        // independent and follows currentIntensity via groundFade().
        if (groundVisual != null) {
            // Near zero the mesh keeps its last level, so a fade-out only lowers the fade instead
            // of rebuilding an empty mesh.
            if (targetIntensity > 0.01f) {
                float want = quantize(targetIntensity);
                if (Math.abs(want - meshIntensity) > 0.001f) {
                    meshIntensity = want;
                    groundVisual.targetIntensity = want;
                }
            }
            // Recomputed on every call because currentIntensity changes even when the mesh level
            // does not.
            groundVisual.fade = groundFade();
        }
    }

    @Override
    public void onStart(GameScene scene) {
        // With no scene nothing is built and active keeps its previous value.
        if (scene == null) return;

        // Reading value() right after begin gives the ramp's starting point, so the visuals start
        // where the ramp starts rather than at the target.
        ramp.begin(targetIntensity, entryStart);
        currentIntensity = ramp.value();

        // An existing visual is reused if onStart runs again without onEnd.
        if (groundVisual == null) groundVisual = new FogGroundVisual();
        // Always build the mesh at the ramp's final intensity; fade is applied each frame via groundFade().
        float want = quantize(targetIntensity);
        meshIntensity = want;
        groundVisual.targetIntensity = want;
        // A target of 0 quantizes to 0 here; groundFade then divides by its 0.1 floor instead.
        groundVisual.rebuildLevelMesh(want);
        groundVisual.fade = groundFade();
        GameScene.addWeatherGroundVisual(groundVisual);

        if (particleVisual == null) particleVisual = new FogParticleVisual();
        particleVisual.setIntensity(currentIntensity);
        GameScene.addAtmosphereVisual(particleVisual);

        if (cloudVisual == null) cloudVisual = new FogCloudVisual();
        cloudVisual.setIntensity(currentIntensity);
        GameScene.addAtmosphereVisual(cloudVisual);

        // Set last, after every visual has been registered.
        active = true;
    }

    @Override
    public void onEnd(GameScene scene) {
        if (groundVisual != null) {
            // Detaching before destroy removes the visual from its group; nulling the field makes
            // the next onStart create a fresh one.
            if (groundVisual.parent != null) groundVisual.parent.remove(groundVisual);
            groundVisual.destroy();
            groundVisual = null;
        }
        if (particleVisual != null) {
            if (particleVisual.parent != null) particleVisual.parent.remove(particleVisual);
            particleVisual.destroy();
            particleVisual = null;
        }
        if (cloudVisual != null) {
            if (cloudVisual.parent != null) cloudVisual.parent.remove(cloudVisual);
            cloudVisual.destroy();
            cloudVisual = null;
        }
        active = false;
    }

    @Override
    public void onUpdate(float dt) {
        float before = currentIntensity;
        ramp.setTarget(targetIntensity);
        float cur = ramp.update(dt);
        currentIntensity = cur;
        // Visuals, including the ground fade, are only touched when the ramp value actually
        // changed, so a steady ramp costs nothing per frame.
        if (cur != before) {
            updateVisuals(cur);
        }
    }

    @Override
    public void onTerrainChanged(int pos) {
        // Only a full refresh (-1) marks the mesh dirty; changes to single cells are ignored for
        // fog.
        if (pos == -1) {
            if (groundVisual != null) groundVisual.markDirty();
        }
    }

    @Override
    public void setIntensity(float intensity) {
        // No visual is touched here; the ramp carries currentIntensity toward this value over
        // later onUpdate calls.
        targetIntensity = Math.max(0f, Math.min(1f, intensity));
    }

    @Override
    public float getIntensity() { return currentIntensity; }

    @Override
    public float getTargetIntensity() { return targetIntensity; }

    @Override
    public boolean isFadedOut() {
        // Null particle or cloud visuals count as drained; the ground visual is not checked.
        if (currentIntensity > 0.001f) return false;
        if (particleVisual != null && !particleVisual.isDrained()) return false;
        if (cloudVisual != null && !cloudVisual.isDrained()) return false;
        return true;
    }
}
