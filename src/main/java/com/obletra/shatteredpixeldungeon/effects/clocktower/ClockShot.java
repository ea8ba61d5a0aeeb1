package com.obletra.shatteredpixeldungeon.effects.clocktower;

import com.watabou.noosa.ColorBlock;
import com.watabou.noosa.Game;
import com.watabou.noosa.Group;
import com.watabou.utils.Callback;
import com.watabou.utils.PointF;

/**
 * A thin projectile bar that flies from one point to another along a parabolic arc.
 * The instance fires once, then removes itself and runs its callback; use the static
 * factory to fire, or construct + {@code add} to a group yourself.
 */
public class ClockShot extends ColorBlock {

    private final PointF from, to;
    private final float duration;
    private float arc, t = 0f, delay;
    private final Callback onHit;

    private float len, thick;

    public ClockShot(PointF from, PointF to, float len, float thick, int color,
                     float duration, float arc, float delay, Callback onHit) {
        super(len, thick, color);
        this.from = from;
        this.to = to;
        // Clamped so t / duration never divides by zero. A zero or negative duration ends the
        // flight on the first update after any delay.
        this.duration = Math.max(0.01f, duration);
        this.arc = arc;
        this.delay = delay;
        this.onHit = onHit;
        this.len = len; this.thick = thick;
        // Hidden until the delay runs out.
        this.visible = delay <= 0f;
        // Placed at the start now, so the bar never shows at its raw position before the first
        // update.
        place(0f);
    }

    /** fire a single shot through {@code group}; destroys itself (and runs the callback) on hit */
    public static ClockShot fly(Group group, PointF from, PointF to,
                                float len, float thick, int color,
                                float duration, float arc, float delay, Callback onHit) {
        ClockShot shot = new ClockShot(from, to, len, thick, color, duration, arc, delay, onHit);
        group.add(shot);
        return shot;
    }

    /* position + orient the bar at progress {@code k} along the arc. The angle follows the
       derivative so the nose tilts toward the target; y rises in the middle for the arc. */
    private void place(float k) {
        float px = (to.x - from.x) * k + from.x;
        float py = (to.y - from.y) * k + from.y;
        float hump = arc * 4f * k * (1f - k);        // parabolic bulge, 0 at ends and centre = arc
        float dx = to.x - from.x, dy = to.y - from.y;
        // Slope of the drawn path: y is py - hump, and hump changes by 4·arc·(1 - 2k). With arc
        // 10, the tilt uses dy - 40 at k = 0, dy at the top and dy + 40 at k = 1.
        float tilt = (float) Math.atan2(dy - (1f - 2f * k) * (arc * 4f), dx);
        this.angle = (float) Math.toDegrees(tilt);
        /* anchor the bar so its front end sits on the arc point, then lift by the bulge */
        float ct = (float) Math.cos(tilt), st = (float) Math.sin(tilt);
        this.x = px - ct * len + st * thick / 2f;
        this.y = py - hump - st * len - ct * thick / 2f;
    }

    @Override
    public void update() {
        super.update();
        if (delay > 0f) {
            // Time left over when the delay ends is not carried into t. That frame still adds the
            // full elapsed below.
            delay -= Game.elapsed;
            if (delay > 0f) return;
            visible = true;                // revealed the instant the shot actually leaves
        }
        t += Game.elapsed;
        // Clamped so the last place() lands exactly on the target.
        float k = Math.min(1f, t / duration);
        place(k);
        if (k >= 1f) {
            // Removed from its group before the callback runs. Both happen on the frame k reaches
            // 1.
            killAndErase();
            if (onHit != null) onHit.call();
        }
    }
}
