/*
 * Fixed, soft white oval marks that sit still at the spawn point and pulse in and out. The factory
 * recycles a particle from the emitter and calls reset, which centres it, randomizes its lifetime
 * and oval size, and leaves it invisible. Each update then counts the lifetime down, fades alpha
 * along a sine arch and wobbles each axis around its base scale, until kill.
 */
package com.obletra.shatteredpixeldungeon.effects.particles;

import com.watabou.noosa.Game;
import com.watabou.noosa.Image;
import com.watabou.noosa.TextureFilm;
import com.watabou.noosa.particles.Emitter;
import com.watabou.utils.Random;

import Easing2.Interpolation;

public class FluffCarpetParticle extends Image {

    private static TextureFilm film;

    public static final Emitter.Factory FACTORY = new Emitter.Factory() {
        @Override
        public void emit(Emitter emitter, int index, float x, float y) {
            ((FluffCarpetParticle)emitter.recycle(FluffCarpetParticle.class)).reset(x, y);
        }
        @Override
        public boolean lightMode() { return false; }
    };

    private float left;
    private float lifespan;
    private float baseScaleX;
    private float baseScaleY;

    public FluffCarpetParticle() {
        super();
        texture("effects/specks.png");
        if (film == null) {
            // Built once from the first instance's texture and shared by every instance; frame 7
            // of the 7x7 speck grid is the shape used.
            film = new TextureFilm(texture, 7, 7);
        }
        frame(film.get(7));
        origin.set(3.5f, 3.5f);
    }

    public void reset(float x, float y) {
        revive();

        // Subtracting the origin centres the sprite on the emitted point.
        this.x = x - origin.x;
        this.y = y - origin.y;

        lifespan = left = Random.Float(0.9f, 1.2f);

        baseScaleX = Random.Float(2.1f, 2.3f);
        baseScaleY = Random.Float(1.9f, 2.1f);
        scale.set(baseScaleX, baseScaleY);

        int whiteA = 0xFFFFF2;
        hardlight(whiteA);

        // Zero speed and acceleration keep the mark fixed in place; only its alpha and scale
        // change over its life.
        speed.set(0, 0);
        acc.set(0, 0);

        am = 0f;
    }

    @Override
    public void update() {
        super.update();

        left -= Game.elapsed;
        if (left <= 0) {
            kill();
            return;
        }

        // t runs from 1 down to 0, so sin(t*PI) is 0 at both ends and peaks at mid-life; with
        // lifespan 1.0 and left 0.5, am is 0.38.
        double t = left / lifespan;
        am = (float)Math.sin(t * Math.PI) * 0.38f;

        // Hold a soft elliptical footprint with a slight wobble on both axes.
        scale.x = Interpolation.wobbleX((float)Math.sin(left * 3f), 0.05f, 1f, baseScaleX);
        scale.y = Interpolation.wobbleY((float)Math.sin(left * 3f), 0.04f, 1f, baseScaleY);
    }
}
