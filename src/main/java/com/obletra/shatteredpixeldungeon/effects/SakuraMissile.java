/*
 * Moves a particle emitter in a straight line from one point to another at 80 units per second
 * while it pours pink pixel particles. When it arrives it calls the callback and removes itself.
 * The constructor derives the flight time and the per-second velocity. The particle factory reads
 * that velocity to aim its particles, and update moves the emitter until the time runs out.
 */
package com.obletra.shatteredpixeldungeon.effects;

import com.watabou.noosa.Game;
import com.watabou.noosa.Group;
import com.watabou.noosa.particles.Emitter;
import com.watabou.noosa.particles.PixelParticle;
import com.watabou.utils.Callback;
import com.watabou.utils.PointF;
import com.watabou.utils.Random;

import Easing2.Interpolation;

/**
 * 朝目标移动的粉色花瓣特效。
 */
public class SakuraMissile extends Emitter {

    private PointF from;
    private PointF to;

    private float totalTime;
    private float time;
    private float sx;
    private float sy;

    private Callback callback;

    public SakuraMissile(PointF from, PointF to, Callback callback) {
        this.from = from;
        this.to = to;
        this.callback = callback;

        pos(from);

        float dx = to.x - from.x;
        float dy = to.y - from.y;
        float distance = (float) Math.sqrt(dx * dx + dy * dy);

        // Flight time is the distance divided by 80. From (0,0) to (160,0) this gives 2 seconds,
        // with sx 80 and sy 0.
        totalTime = distance / 80f;
        time = totalTime;
        sx = dx / totalTime;
        sy = dy / totalTime;

        pour(new Factory() {

            @Override
            public void emit(Emitter emitter, int index, float x, float y) {
                PixelParticle p = (PixelParticle) emitter.recycle(PixelParticle.class);

                // Dividing the velocity by 80 recovers the unit direction, because sx =
                // dx·80/distance. (px, py) is that direction turned by 90°, so the spread scatters
                // particles across the path.
                float norm = 80f;
                float dx = getSx(SakuraMissile.this) / norm;
                float dy = getSy(SakuraMissile.this) / norm;
                float px = -dy;
                float py = dx;
                float spread = Random.Float(-12f, 12f);

                p.reset(
                        x + px * spread,
                        y + py * spread,
                        0xFFB6C1,
                        3,
                        Random.Float(0.4f, 0.7f));

                // Particles drift 10–30 along the flight direction and up to 15 to either side, so
                // the trail widens behind the emitter.
                float forward = Random.Float(10f, 30f);
                float side = Random.Float(-15f, 15f);
                p.speed.set(
                        dx * forward + px * side,
                        dy * forward + py * side);

                p.am = Random.Float(0.5f, 0.8f);
                emitter.add(p);
            }

        }, 0.02f);
    }

    public static float getSx(SakuraMissile missile) {
        return missile.sx;
    }

    public static float getSy(SakuraMissile missile) {
        return missile.sy;
    }

    public static void fire(Group container, PointF from, PointF to, Callback callback) {
        container.add(new SakuraMissile(from, to, callback));
    }

    @Override
    public void update() {
        super.update();

        time -= Game.elapsed;

        // On arrival the emitter snaps to the target, fires the callback, stops emitting and
        // removes itself from its group.
        if (time <= 0) {
            pos(to);

            if (callback != null) {
                callback.call();
            }

            on = false;
            killAndErase();

        } else {
            // Each axis is placed from the total and remaining time, the per-second speed and the
            // start coordinate.
            x = Interpolation.powerScale(totalTime, time, sx, from.x);
            y = Interpolation.powerScale(totalTime, time, sy, from.y);
        }
    }
}
