package com.obletra.shatteredpixeldungeon.effects.particles;

import com.watabou.noosa.Game;
import com.watabou.noosa.Image;
import com.watabou.noosa.TextureFilm;
import com.watabou.noosa.particles.Emitter;
import com.watabou.utils.Random;

/**
 * Sprite particle cut from 16x16 frames with three spawn modes that share one update(): a slow
 * drift (FACTORY), a radial burst (BURST_FACTORY) and an upward dive spray (DIVE_FACTORY).
 */
public class FlightParticle extends Image
{
    /**
     * Shared by every instance and built once, from the texture of the first particle constructed.
     */
    private static TextureFilm film;

    // Normal drifting variant
    public static final Emitter.Factory FACTORY = new Emitter.Factory()
    {
        @Override
        public void emit(Emitter emitter, int index, float x, float y)
        {
            ((FlightParticle) emitter.recycle(FlightParticle.class)).reset(x, y);
        }

        @Override
        public boolean lightMode()
        {
            return false;
        }
    };

    private float left;
    private float lifespan;
    private float baseScale;

    // Sway/wiggle during fall
    private float phase;        // random phase offset
    private float swayFreq;     // oscillations per second during sway
    private float swayAmp;      // horizontal offset amplitude (px)
    private float windBaseX;    // base horizontal wind speed (px/sec)
    private float baseSpeedY;   // base vertical fall speed (px/sec)

    private float tiltAmp;      // amplitude of rotation tilt (deg)

    private boolean isRadialBurst; // controls per-frame angle override

    public FlightParticle()
    {
        super();

        texture("fpd/png/flight_particle.png");

        if (film == null)
        {
            // 16x16 flight particle frames
            film = new TextureFilm(texture, 16, 16);
        }

        // Center the rotation origin
        origin.set(8, 8);
    }

    /**
     * Emitters recycle particles, so every field that update() reads is reassigned here. revive()
     * comes first so that a killed particle becomes live again.
     */
    public void reset(float x, float y)
    {
        revive();

        isRadialBurst = false; // normal drift uses sway-based facing

        // Random frame (0–3)
        int frameIndex = Random.Int(4);
        frame(film.get(frameIndex));

        // Spawn slightly around the target (horizontal spread; small vertical offset)
        this.x = x + Random.Float(-3f, 3f) - origin.x;
        // Subtracting the origin puts the frame centre, not the top-left corner, on the spawn
        // point.
        this.y = y + Random.Float(0f, 6f) - origin.y;

        // Lifetime
        lifespan = left = Random.Float(0.7f, 1.1f);

        // Size variance
        baseScale = Random.Float(0.6f, 0.95f);
        scale.set(baseScale * 0.3f); // start small, grow via fade-in

        // Sway/wiggle (random per particle for desync)
        phase = Random.Float(6.283185f);
        swayFreq = Random.Float(3.5f, 5.0f);
        swayAmp = Random.Float(2f, 4f);     // gentler horizontal sway
        windBaseX = Random.Float(-1.5f, 1.5f); // gentle horizontal wind drift
        baseSpeedY = Random.Float(3f, 7f);

        // Visual tilt during fall (deg)
        tiltAmp = Random.Float(8f, 16f);

        // Initial velocities: start with gentle horizontal drift; no gravity accel
        speed.set(windBaseX, baseSpeedY);
        // With no acceleration speed.y stays at baseSpeedY for the whole life, because update()
        // only rewrites speed.x.
        acc.set(0, 0);

        // Start invisible; faded in during update()
        am = 0f;
    }

    // Burst-specific spawner: radial explosion from the spawn point
    public static final Emitter.Factory BURST_FACTORY = new Emitter.Factory()
    {
        @Override
        public void emit(Emitter emitter, int index, float x, float y)
        {
            ((FlightParticle) emitter.recycle(FlightParticle.class)).resetBurst(x, y, index);
        }

        @Override
        public boolean lightMode()
        {
            return false;
        }
    };

    // Dive burst: upward spray that curves back down
    public static final Emitter.Factory DIVE_FACTORY = new Emitter.Factory()
    {
        @Override
        public void emit(Emitter emitter, int index, float x, float y)
        {
            ((FlightParticle) emitter.recycle(FlightParticle.class)).resetDive(x, y, index);
        }

        @Override
        public boolean lightMode()
        {
            return false;
        }
    };

    public void resetBurst(float x, float y, int index)
    {
        revive();

        // update() orients the particle along its motion only while this flag is set and acc is
        // non-zero.
        isRadialBurst = true; // initial orientation override in update()

        // Random frame (0–3)
        int frameIndex = Random.Int(4);
        frame(film.get(frameIndex));

        // Spawn exactly at center for a nice explosion start
        this.x = x - origin.x;
        this.y = y - origin.y;

        // Short, punchy life
        lifespan = left = Random.Float(0.8f, 1.4f);

        // Size
        baseScale = Random.Float(0.75f, 1.1f);
        scale.set(baseScale * 0.5f); // quick scale in

        // Look params
        phase = Random.Float(6.283185f);
        swayFreq = Random.Float(4f, 6f);
        swayAmp = Random.Float(8f, 15f);
        windBaseX = 0f;
        baseSpeedY = 0f;
        tiltAmp = Random.Float(15f, 30f);

        // Radial initial velocity
        float angRad = Random.Float(6.283185f);
        float mag = Random.Float(25f, 60f);
        // The drag set below is constant at -2x the initial velocity, so speed falls linearly
        // toward zero at 0.5 s. For mag 60 it drops under 6 px/s at about 0.45 s, and update()
        // then clears acc before the motion can reverse.
        speed.set((float)Math.cos(angRad) * mag, (float)Math.sin(angRad) * mag);

        // Drag against the motion for a quick falloff
        acc.set(-speed.x * 2f, -speed.y * 2f);

        // Overall slightly translucent look
        am = 0.5f;
    }

    public void resetDive(float x, float y, int index)
    {
        revive();

        isRadialBurst = false; // orientation based on sway

        // Random frame (0–3)
        int frameIndex = Random.Int(4);
        frame(film.get(frameIndex));

        // Spawn around the dive point with a tighter cluster
        this.x = x + Random.Float(-4f, 4f) - origin.x;
        this.y = y + Random.Float(-2f, 4f) - origin.y;

        // Short, punchy lifespan
        lifespan = left = Random.Float(0.6f, 1.0f);

        // Size
        baseScale = Random.Float(0.7f, 1.1f);
        scale.set(baseScale * 0.6f);

        // Look params
        phase = Random.Float(6.283185f);
        swayFreq = Random.Float(5f, 8f);
        swayAmp = Random.Float(4f, 8f);
        windBaseX = Random.Float(-6f, 6f);
        // Negative y is upward on screen. The +15 acceleration below slows the rise by 15 px/s
        // every second.
        baseSpeedY = Random.Float(-45f, -25f);   // explosion bias upward

        tiltAmp = Random.Float(20f, 45f);

        // Initial motion: staggered drift direction
        speed.set(windBaseX, baseSpeedY);
        acc.set(0, 15f); // slight gravity to make them curve back down

        am = 0.8f;
    }

    @Override
    public void update()
    {
        super.update();

        // Kill and return at once so that a dead particle's scale and alpha are not touched.
        left -= Game.elapsed;
        if (left <= 0)
        {
            kill();
            return;
        }

        // Normalized life: 0 -> 1 over lifetime
        float tNorm = 1f - (left / lifespan);

        // Fade in / full / fade out with smooth scale changes
        if (tNorm < 0.2f)
        {
            // Over the first 20% of life alpha ramps 0 -> 0.95 and scale 0.4 -> 1.0 of base. For
            // example, lifespan 1.0 with left 0.9 gives tNorm 0.1, p 0.5, alpha 0.475 and scale
            // 0.7x base.
            float p = tNorm / 0.2f; // 0 .. 1
            am = 0.95f * p;
            scale.set(baseScale * (0.4f + 0.6f * p)); // grow to full size
        }
        else if (tNorm > 0.7f)
        {
            // Over the last 30% alpha runs 0.95 -> 0 and scale 1.0 -> 0.3 of base.
            float p = (1f - tNorm) / 0.3f; // 1 -> 0
            am = 0.95f * p;
            scale.set(baseScale * (0.3f + 0.7f * p)); // shrink near end
        }
        else
        {
            am = 0.95f;
            scale.set(baseScale);
        }

        // Orientation for radial burst: face along the motion while still moving fast
        if (isRadialBurst && (acc.x != 0f || acc.y != 0f))
        {
            // Velocity-facing is held only above 6 px/s. Below that the angle would jitter as the
            // direction settles.
            float speedMag = speed.length();
            if (speedMag >= 6f)
            {
                // Rotate so the sprite's "up" aligns with the outward direction
                angle = (float) Math.toDegrees(Math.atan2(speed.y, speed.x)) + 90f;
                // Returning here keeps speed.x from being replaced by the sway, so the radial
                // motion stays intact.
                return; // skip other angle updates while radial
            }
            else
            {
                // Slowed down: stop accelerating to keep an open cloud shape,
                // then rely on sway for a subtle churn.
                acc.set(0, 0);
                // Clearing acc matters: the constant drag would otherwise push the particle back
                // through the centre. It also makes the guard above false on later frames.
                isRadialBurst = false; // fall back to sway-based orientation
            }
        }

        // Gentle sway: small horizontal oscillation + slight wind drift to keep vertical fall bias
        float t = tNorm;
        // The sine runs on normalized life, not seconds, so a full cycle takes 2/swayFreq of the
        // lifespan. swayFreq 4 gives two oscillations whatever the lifespan is.
        float sway = (float)Math.sin(Math.PI * (swayFreq * t) + phase) * swayAmp;
        // Only speed.x is rewritten. speed.y keeps its value from the reset, or whatever the
        // radial burst left behind.
        speed.x = windBaseX + sway;

        // Slight tilt synced with sway
        angle = 2.5f * speed.x + (float)Math.sin(Math.PI * (t * swayFreq) + phase) * tiltAmp;
    }
}
