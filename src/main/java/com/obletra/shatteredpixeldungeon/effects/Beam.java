/*
 * Stretches an effect image from a source point to a destination, then fades and thins it until it
 * removes itself. The constructor pins the image's left-middle to the source, rotates it toward
 * the destination and scales its width to the distance. The nested subclasses only fix the graphic
 * and duration.
 */
package com.obletra.shatteredpixeldungeon.effects;

import com.watabou.glwrap.Blending;
import com.watabou.noosa.Game;
import com.watabou.noosa.Image;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.PointF;

public class Beam extends Image{

    private float duration;
    private float timeLeft;

    public static class HealthRay extends Beam {

        public HealthRay(PointF source, PointF dest) {
            super(source, dest, Effects.Type.HEALTH_RAY, 0.75f);
        }

    }

    public static class LightRay extends Beam {

        public LightRay(PointF source, PointF dest) {
            super(source, dest, Effects.Type.LIGHT_RAY, 1);
        }

    }

    public static class DeathRay extends Beam {

        public DeathRay(PointF source, PointF dest ) {
            super(source, dest, Effects.Type.DEATH_RAY, 0.5f);
        }

    }

    public Beam( PointF source, PointF dest, Effects.Type graphics, float duration, boolean playSound ) {
        super( Effects.get( graphics ) );

        // Pivot at the left edge, vertical middle, so rotation and stretching happen around the
        // source point.
        origin.set( 0, height/2 );

        this.x = source.x - origin.x;
        this.y = source.y - origin.y;

        angle = (float)(Math.atan2( dest.y - source.y, dest.x - source.x ) * (180 / Math.PI));
        // Scale is distance over texture width, e.g. source (0,0) to dest (30,40) gives 50; a
        // width of 10 gives scale.x 5.
        scale.x = (float)Math.sqrt( (dest.x-source.x) * (dest.x-source.x) + (dest.y-source.y) * (dest.y-source.y) ) / width;

        if (playSound) Sample.INSTANCE.play( "sounds/ray.mp3" );
        this.duration = duration;
        this.timeLeft = duration;
    }

    private Beam( PointF source, PointF dest, Effects.Type graphics, float duration) {
        this(source, dest, graphics, duration, true);
    }

    @Override
    public void draw() {

        // Normal mode is restored afterwards so later visuals are not drawn with light blending.
        Blending.setLightMode();
        super.draw();
        Blending.setNormalMode();

    }

    @Override
    public void update() {

        super.update();

        // The fraction falls from 1 toward 0 and drives both alpha and thickness, e.g. 0.25 left
        // of 0.5 gives half of each.
        float p = timeLeft / duration;
        alpha( p );
        scale.set( scale.x, p );

        // Time is subtracted after p is used, so the first frame draws at full strength.
        if ((timeLeft -= Game.elapsed) <= 0) {
            killAndErase();
        }
    }

}
