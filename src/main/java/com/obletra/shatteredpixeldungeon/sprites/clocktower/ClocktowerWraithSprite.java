/*
 * Clocktower wraith animations, built from "wraith.png" with the ClockSprite sheet helpers; the
 * sprite starts idle.
 */
package com.obletra.shatteredpixeldungeon.sprites.clocktower;

/**
 * Clocktower wraith sprite.
 */
public class ClocktowerWraithSprite extends ClockSprite {

    public ClocktowerWraithSprite() {
        clockSheet( "wraith.png" );

        idle = row( 5.0f, true, 0, 3 );
        run = row( 14.0f, true, 1, 4 );
        attack = frames( 20.0f, false, 2, 0, 1, 2, 2, 3, 4, 4, 5 );
        die = row( 10.0f, false, 3, 4 );

        play( idle );
    }
}
