/*
 * Rising glue bubbles that swell and then burst into a few falling specks. reset places a recycled
 * bubble near the point, picks its lifetime and its start and target scales, and sets it drifting
 * upward. update treats the first 75% of life as growth and the rest as the pop phase. The popped
 * flag lets the burst fire once per life, and reset clears it so a recycled bubble can pop again.
 * The burst only happens when the bubble's parent is an Emitter, because the specks are recycled
 * from that same emitter.
 */
package com.obletra.shatteredpixeldungeon.effects.particles;

import com.watabou.noosa.Game;
import com.watabou.noosa.Group;
import com.watabou.noosa.Image;
import com.watabou.noosa.TextureFilm;
import com.watabou.noosa.particles.Emitter;
import com.watabou.noosa.particles.PixelParticle;
import com.watabou.utils.PointF;
import com.watabou.utils.Random;

import Easing2.Interpolation;

public class GlueBubbleParticle extends Image
{
    private static TextureFilm film;

    public static final Emitter.Factory FACTORY = new Emitter.Factory()
    {
        @Override
        public void emit(Emitter emitter, int index, float x, float y)
        {
            ((GlueBubbleParticle) emitter.recycle(GlueBubbleParticle.class)).reset(x, y);
        }

        @Override
        public boolean lightMode()
        {
            return false;
        }
    };

    private float left;
    private float lifespan;
    private float startScale;
    private float targetScale;
    private boolean popped;

    public GlueBubbleParticle()
    {
        super();
        texture("effects/specks.png");

        if (film == null)
        {
            film = new TextureFilm(texture, 7, 7);
        }

        frame(film.get(12));
        origin.set(3.5f, 3.5f);
    }

    public void reset(float x, float y)
    {
        revive();

        // The origin is not subtracted here, so the sprite's top-left corner, not its centre,
        // lands within 2 px of the point.
        this.x = x + Random.Float(-2f, 2f);
        this.y = y + Random.Float(-2f, 2f);

        lifespan = left = Random.Float(2.8f, 4.0f);
        startScale = Random.Float(0.20f, 0.4f);
        targetScale = Random.Float(1.3f, 1.8f);
        popped = false;

        hardlight(0xFFFFFF);

        // Off-white bubble tint.
        color(0xFBF9EE);
        // Negative y speed makes the bubble rise at 0.6 to 1.8 px per second, with a slight
        // sideways drift.
        speed.set(Random.Float(-0.4f, 0.4f), -Random.Float(0.6f, 1.8f));
        scale.set(startScale);
        am = 0.95f;
    }

    @Override
    public void update()
    {
        super.update();

        left -= Game.elapsed;
        if (left <= 0)
        {
            kill();
            return;
        }

        // t goes from 0 at spawn to 1 at death.
        float t = 1f - (left / lifespan);

        // Bubbles start as tiny points and expand into larger jiggly spheres, then pop into a few
        // shrinking pixels.
        if (t < 0.75f)
        {
            float grow = t / 0.75f;
            float bubbleScale = Interpolation.lerp(targetScale, startScale, grow, startScale);
            scale.x = Interpolation.wobbleX((float)Math.sin(left * 4f), 0.15f, 1f, bubbleScale);
            scale.y = Interpolation.wobbleY((float)Math.sin(left * 4f), 0.10f, 1f, bubbleScale);
            // Alpha reaches its 0.95 cap once grow hits 0.38, about 28% of the way through the
            // life.
            am = Math.min(0.95f, grow * 2.5f);
        }
        else
        {
            if (!popped)
            {
                // Set before the specks are spawned, so later frames skip the burst.
                popped = true;

                Group parent = this.parent;
                if (parent instanceof Emitter)
                {
                    Emitter emitter = (Emitter) parent;
                    // Pop the bubble into a short burst of small shrinking squares.
                    for (int i = 0; i < 3; i++)
                    {
                        PixelParticle bit = (PixelParticle) emitter.recycle(PixelParticle.Shrinking.class);
                        // x + origin.x, y + origin.y is the bubble's centre; each speck has size 2
                        // and lives 0.4 to 0.7 s.
                        bit.reset(x + origin.x, y + origin.y, 0xF2F2E4, 2f, Random.Float(0.4f, 0.7f));
                        // Each speck flies off in a random direction at 10 to 22 px/s, and an
                        // acceleration of 30 pulls it downward.
                        bit.speed.polar(Random.Float(PointF.PI2), Random.Float(10f, 22f));
                        bit.acc.set(0f, 30f);
                    }
                }
            }

            // After popping, fade out while shrinking slightly.
            am = (1f - t) / 0.25f;
            // Alpha falls from 1 at t 0.75 to 0 at t 1, while scale falls from 1.2 to 0.95 times
            // targetScale; with targetScale 1.5 that is 1.8 down to 1.425.
            scale.set(targetScale * (1.2f - (t - 0.75f)));
        }
    }
}
