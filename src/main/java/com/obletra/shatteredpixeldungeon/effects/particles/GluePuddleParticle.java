/*
 * Flat glue patches that appear, creep a little and fade. reset places a recycled particle near
 * the point with a wide, short oval scale and zero alpha. update counts down its lifetime, shapes
 * alpha as a sine arch that peaks at 0.9, and wobbles both axes around the base scale until kill.
 */
package com.obletra.shatteredpixeldungeon.effects.particles;

import com.watabou.noosa.Game;
import com.watabou.noosa.Image;
import com.watabou.noosa.TextureFilm;
import com.watabou.noosa.particles.Emitter;
import com.watabou.utils.Random;

import Easing2.Interpolation;

public class GluePuddleParticle extends Image {

    private static TextureFilm film;

    public static final Emitter.Factory FACTORY = new Emitter.Factory() {
        @Override
        public void emit(Emitter emitter, int index, float x, float y) {
            ((GluePuddleParticle) emitter.recycle(GluePuddleParticle.class)).reset(x, y);
        }

        @Override
        public boolean lightMode() {
            return false;
        }
    };

    private float left;
    private float lifespan;
    private float baseScaleX;
    private float baseScaleY;

    public GluePuddleParticle() {
        super();
        texture("effects/specks.png");

        if (film == null) {
            film = new TextureFilm(texture, 7, 7);
        }

        // Uses the same 7x7 speck frame as the fluff marks; the film is built once and shared.
        frame(film.get(7));
        origin.set(3.5f, 3.5f);
    }

    public void reset(float x, float y) {
        revive();

        this.x = x + Random.Float(-2f, 2f);
        this.y = y + Random.Float(-2f, 2f);

        lifespan = left = Random.Float(3.2f, 4.8f);
        // X scale of 2.2 to 3.4 against Y scale of 0.9 to 1.4 keeps each patch at least about 1.6
        // times wider than it is tall.
        baseScaleX = Random.Float(2.20f, 3.40f);
        baseScaleY = Random.Float(0.90f, 1.40f);

        hardlight(0xF5F3E4);

        // Flat glue patches only creep very slowly.
        speed.set(Random.Float(-0.20f, 0.20f), Random.Float(-0.10f, 0.20f));
        // At no more than 0.2 px/s, a patch moves under 1 px on each axis even over a 4.8 s life.
        scale.set(baseScaleX, baseScaleY);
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

        double t = left / lifespan;
        // When left is half of lifespan, sin(0.5*PI) gives the full 0.9.
        am = (float) Math.sin(t * Math.PI) * 0.90f;

        // Slow wobble on both axes while the patch fades in and back out over its lifetime.
        scale.x = Interpolation.wobbleX((float) Math.sin(left * 1.8f), 0.12f, 1f, baseScaleX);
        // The wobble input sin(left*1.8) repeats every 2*PI/1.8 seconds, about 3.5 s, so a patch
        // sways through roughly one cycle in its life.
        scale.y = Interpolation.wobbleY((float) Math.sin(left * 1.8f), 0.08f, 1f, baseScaleY);
    }
}
