/*
 * Draws a coloured beam sprite from one point to another with additive blending, then over 0.28
 * seconds fades it out while its thickness rises and falls, and removes itself when the time is
 * spent.
 */
package com.obletra.shatteredpixeldungeon.effects;

import com.watabou.glwrap.Blending;
import com.watabou.noosa.Game;
import com.watabou.noosa.Image;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.PointF;

// A short-lived additive beam stretched between two points; it swells,
// thins and fades out as it expires.
public class PrismaticLance extends Image {

    private float timeLeft;
    private float duration;

    public PrismaticLance(PointF from, PointF to, int color, boolean detonation) {
        super("fpd/png/prismatic_beam.png");
        frame(0, 0, 64, 16);

        // The pivot sits at the middle of the left edge, so both the rotation and the x stretch
        // start at the from point.
        origin.set(0, 8);

        x = from.x - origin.x;
        y = from.y - origin.y;

        float dx = to.x - from.x;
        float dy = to.y - from.y;

        angle = (float)(Math.atan2(dy, dx) * (180 / Math.PI));

        float len = (float)Math.sqrt(dx*dx + dy*dy);
        // The 64-pixel frame is stretched to cover the span: a 128-pixel span gives scale 2.
        scale.x = len / 64f;
        scale.y = 1f;
        hardlight(color);

        if (detonation) {
            Sample.INSTANCE.play("sounds/ray.mp3", 0.85f);
        }

        timeLeft = duration = 0.28f;
    }

    @Override
    public void draw() {
        Blending.setLightMode();
        super.draw();
        Blending.setNormalMode();
    }

    @Override
    public void update() {
        super.update();

        // p runs from 1 down to 0, so the beam thickness is 0 at both ends and peaks at 1.15 when
        // p is 0.5, 0.14 seconds in.
        float p = timeLeft / duration;
        alpha(p);
        // Thickness swells and then shrinks over the lifetime.
        scale.y = (float)Math.sin(p * Math.PI) * 1.15f;

        // The time is taken off only after alpha and scale are set, so the first frame uses the
        // full p of 1.
        if ((timeLeft -= Game.elapsed) <= 0) {
            killAndErase();
        }
    }
}
