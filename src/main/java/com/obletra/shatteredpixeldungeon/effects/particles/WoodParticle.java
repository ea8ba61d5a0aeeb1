package com.obletra.shatteredpixeldungeon.effects.particles;

import com.watabou.noosa.particles.Emitter;
import com.watabou.noosa.particles.PixelParticle;
import com.watabou.utils.Random;

// 木屑粒子:随机取一种木色,向上溅出后受重力下落,临终前淡出。
public class WoodParticle extends PixelParticle {

    // Wood tones (RGB)
    public static final int[] WOOD_COLORS = {
            0xE8AC68, 0xD49454, 0xC27E3E, 0xA8652E, 0x8A4E20, 0x6D3B16, 0x52290D, 0xF0BF82
    };

    public static final Emitter.Factory FACTORY = new Emitter.Factory() {
        @Override
        public void emit( Emitter emitter, int index, float x, float y ) {
            WoodParticle d = (WoodParticle)emitter.recycle( WoodParticle.class );
            d.reset( x, y );
        }
    };

    public WoodParticle() {
        super();
        // Center the drawing origin
        origin.set( 0.5f, 0.5f );
    }

    public void reset( float x, float y ) {
        revive();

        this.x = x;
        this.y = y;

        // Pick a random wood color
        int c = WOOD_COLORS[ Random.Int( WOOD_COLORS.length ) ];
        color( c );

        // Emphasize wood textures: vertical slivers and occasional chunks
        size( Random.Float( 1.1f, 1.6f ), Random.Float( 1.6f, 2.5f ) );

        // Lifespan: quick burst
        left = lifespan = Random.Float( 0.35f, 0.55f );

        // Motion: initial sideways burst then gravity pulls them down
        speed.x = Random.Float( -38f, 38f );
        speed.y = Random.Float( -65f, -25f );
        // Gravity 160 against an upward speed of 25–65 reaches the peak in about 0.16–0.41 s,
        // close to the particle's life.
        acc.set( 0, 160f );

        // Slight angular variety
        angle = Random.Float( 360f );
        angularSpeed = Random.Float( -360f, 360f );

        // Recycled particles keep the faded alpha from their last life, so it must go back to 1
        // here.
        am = 1f;
    }

    @Override
    public void update() {
        super.update();

        // Fade near end of life (alpha stored in PixelParticle 'am')
        if (left < lifespan * 0.4f) {
            // Fades over the last 40% of life. For example, with lifespan 0.5, fading starts at
            // left = 0.2 and am = left / 0.2.
            am = left / (lifespan * 0.4f);
        }
    }
}
