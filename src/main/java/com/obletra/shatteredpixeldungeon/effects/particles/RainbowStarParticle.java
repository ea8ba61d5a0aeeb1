/*
 * Short rainbow sparks flung out from a point. The BURST factory recycles a star and calls
 * resetBurst, which gives it a random tint, an outward speed, a spin and a size. update then
 * shrinks and fades the star in step with its remaining life until kill. Drawing switches to light
 * blending for the sprite and back to normal afterward, so visuals drawn later are unaffected.
 */
package com.obletra.shatteredpixeldungeon.effects.particles;

import com.watabou.glwrap.Blending;
import com.watabou.noosa.Game;
import com.watabou.noosa.Image;
import com.watabou.noosa.TextureFilm;
import com.watabou.noosa.particles.Emitter;
import com.watabou.utils.Random;

public class RainbowStarParticle extends Image
{
    private static TextureFilm film;

    public static final Emitter.Factory BURST = new Emitter.Factory()
    {
        @Override
        public void emit(Emitter emitter, int index, float x, float y)
        {
            ((RainbowStarParticle) emitter.recycle(RainbowStarParticle.class)).resetBurst(x, y, index);
        }

        @Override
        public boolean lightMode()
        {
            return true;
        }
    };

    private static final int[] RAINBOW_COLORS = new int[]{
            0x7AC1EA,
            0xF2ADF2,
            0xD1EFD6,
            0x9E84E0,
            0xBC93EA,
            0xFFE066,
            0xFF70A6
    };

    private float left;
    private float lifespan;
    private float baseScale;

    public RainbowStarParticle()
    {
        super();

        texture("fpd/png/flight_particle.png");

        if (film == null)
        {
            // Built once on the same 16x16 sheet that the flight particles load, and shared by
            // every star.
            film = new TextureFilm(texture, 16, 16);
        }

        origin.set(8, 8);
    }

    @Override
    public void draw()
    {
        Blending.setLightMode();
        super.draw();
        Blending.setNormalMode();
    }

    public void resetBurst(float x, float y, int index)
    {
        revive();

        // Always uses frame 3.
        frame(film.get(3));
        this.x = x - origin.x;
        this.y = y - origin.y;

        // Random rainbow tint.
        int color = RAINBOW_COLORS[Random.Int(RAINBOW_COLORS.length)];
        hardlight(color);

        // This local angle is the launch direction in radians; the sprite's own rotation comes
        // from angularSpeed instead.
        float angle = Random.Float(6.283185f);
        float velocity = Random.Float(35f, 75f);
        speed.set((float) Math.cos(angle) * velocity, (float) Math.sin(angle) * velocity);
        // acc stays fixed at -2.4 times the launch velocity, so speed reaches zero after 1/2.4 ≈
        // 0.42 s. A star launched at 60 px/s is moving at 60 - 144*0.4 = 2.4 px/s after 0.4 s, and
        // stars that live past 0.42 s start drifting back toward the centre.
        acc.set(-speed.x * 2.4f, -speed.y * 2.4f);
        angularSpeed = Random.Float(-360f, 360f);

        baseScale = Random.Float(0.55f, 0.9f);
        scale.set(baseScale);

        lifespan = left = Random.Float(0.35f, 0.55f);
    }

    @Override
    public void update()
    {
        super.update();

        // Scale and alpha use left from before this frame's decrement, so both fall linearly from
        // full toward 0; at half life, a star with base scale 0.8 is drawn at scale 0.4 and alpha
        // 0.5.
        float normalized = left / lifespan;
        scale.set(baseScale * normalized);
        alpha(normalized);

        left -= Game.elapsed;
        if (left <= 0)
        {
            kill();
        }
    }
}
