/*
 * Shield Guard animations from "guard.png", plus an extra block animation built in the
 * constructor.
 */
package com.obletra.shatteredpixeldungeon.sprites.clocktower;

/**
 * Shield Guard sprite.
 */
public class ShieldGuardSprite extends ClockSprite {

    private Animation block;

    public ShieldGuardSprite() {
        clockSheet( "guard.png" );

        idle = row( 3.0f, true, 0, 2 );
        run = row( 10.0f, true, 1, 4 );
        attack = row( 14.0f, false, 2, 3 );
        block = oneShot( row( 12.0f, false, 3, 3 ) );
        die = row( 10.0f, false, 4, 4 );

        play( idle );
    }

    /**
     * Public trigger for the block animation, played through the base playOnce helper.
     */
    public void block() {
        playOnce( block, -1 );
    }
}
