/*
 * Hourglass Golem animations from "sand.png"; zap copies attack, so both use the same animation.
 */
package com.obletra.shatteredpixeldungeon.sprites.clocktower;

/**
 * Hourglass Golem sprite.
 */
public class HourglassGolemSprite extends ClockSprite {

    public HourglassGolemSprite() {
        clockSheet( "sand.png" );

        idle = row( 4.0f, true, 0, 3 );
        run = row( 10.0f, true, 1, 4 );
        attack = row( 12.0f, false, 2, 3 );
        zap = attack.clone();
        die = row( 10.0f, false, 3, 4 );

        play( idle );
    }
}
