/*
 * Ballista animations from "xbow.png"; zap is a copy of attack, so ranged shots reuse the firing
 * animation.
 */
package com.obletra.shatteredpixeldungeon.sprites.clocktower;

/**
 * Clock Dial Ballista sprite.
 */
public class DialBallistaSprite extends ClockSprite {

    public DialBallistaSprite() {
        clockSheet( "xbow.png" );

        idle = row( 3.0f, true, 0, 2 );
        run = row( 10.0f, true, 1, 4 );
        attack = row( 15.0f, false, 2, 5 );
        zap = attack.clone();
        die = row( 10.0f, false, 3, 4 );

        play( idle );
    }
}
