/*
 * Drives the clear-weather sun effect by easing a target intensity, 0.5 unless set, toward a
 * current intensity through a WeatherRamp and pushing that value to glint, sunbeam and dust
 * visuals. onStart creates the visuals and registers glint in the terrain layer and the other two
 * in the atmosphere layer, then sets active. onUpdate advances the ramp each frame and forwards
 * only changed values, and onEnd detaches and destroys the visuals.
 */
package com.obletra.shatteredpixeldungeon.weather.types;

import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.weather.Weather;
import com.obletra.shatteredpixeldungeon.weather.model.WeatherRamp;
import com.obletra.shatteredpixeldungeon.weather.model.WeatherType;
import com.obletra.shatteredpixeldungeon.weather.visual.SunDustVisual;
import com.obletra.shatteredpixeldungeon.weather.visual.SunGlintVisual;
import com.obletra.shatteredpixeldungeon.weather.visual.SunbeamVisual;

public class SunWeather extends Weather {

    private SunGlintVisual glintVisual;
    private SunDustVisual dustVisual;
    private SunbeamVisual beamVisual;
    private float targetIntensity = 0.5f;
    /**
     * Starts at 0 and is driven only by the ramp; this is what getIntensity reports.
     */
    private float currentIntensity = 0f;
    private final WeatherRamp ramp = new WeatherRamp();

    public SunWeather() { super(WeatherType.CLEAR); }

    @Override
    public void setIntensity(float intensity) {
        // Clamped into [0,1]; only the target changes, and onUpdate eases toward it.
        targetIntensity = Math.max(0f, Math.min(1f, intensity));
    }
    @Override public float getIntensity() { return currentIntensity; }
    @Override public float getTargetIntensity() { return targetIntensity; }
    @Override public boolean isFadedOut() {
        // Faded out only when the intensity is near zero and each existing visual reports drained.
        return currentIntensity <= 0.001f
                && (glintVisual  == null || glintVisual.isDrained())
                && (dustVisual == null || dustVisual.isDrained())
                && (beamVisual  == null || beamVisual.isDrained());
    }

    @Override
    public void onStart(GameScene scene) {
        if (scene == null) {
            // With no scene nothing is registered and active stays false.
            return;
        }
        ramp.begin(targetIntensity, entryStart);
        // All three visuals start from the ramp's opening value, so the sun fades in rather than
        // appearing at full strength.
        currentIntensity = ramp.value();

        if (glintVisual == null) glintVisual = new SunGlintVisual();
        glintVisual.setIntensity(currentIntensity);
        GameScene.addTerrainVisual(glintVisual);
        if (beamVisual == null) beamVisual = new SunbeamVisual();
        beamVisual.setIntensity(currentIntensity);
        GameScene.addAtmosphereVisual(beamVisual);

        if (dustVisual == null) dustVisual = new SunDustVisual();
        dustVisual.setIntensity(currentIntensity);
        GameScene.addAtmosphereVisual(dustVisual);
        active = true;
    }

    @Override
    public void onUpdate(float delta) {
        ramp.setTarget(targetIntensity);
        float prev = currentIntensity;
        currentIntensity = ramp.update(delta);
        // Visuals are updated only when the eased value moves, so steady frames cost nothing.
        if (currentIntensity != prev) setVisualIntensity(currentIntensity);
    }

    @Override
    public void onEnd(GameScene scene) {
        // Each visual is detached, destroyed and nulled; targetIntensity is kept for the next
        // onStart.
        if (glintVisual != null) {
            if (glintVisual.parent != null) glintVisual.parent.remove(glintVisual);
            glintVisual.destroy(); glintVisual = null;
        }
        if (dustVisual != null) {
            if (dustVisual.parent != null) dustVisual.parent.remove(dustVisual);
            dustVisual.destroy(); dustVisual = null;
        }

        if (beamVisual != null) {
            if (beamVisual.parent != null) beamVisual.parent.remove(beamVisual);
            beamVisual.destroy(); beamVisual = null;
        }
        active = false;
    }

    /**
     * Null checks let this run before onStart or after onEnd without effect.
     */
    private void setVisualIntensity(float t) {
        if (glintVisual  != null) glintVisual.setIntensity(t);
        if (dustVisual != null) dustVisual.setIntensity(t);
        if (beamVisual  != null) beamVisual.setIntensity(t);
    }
}
