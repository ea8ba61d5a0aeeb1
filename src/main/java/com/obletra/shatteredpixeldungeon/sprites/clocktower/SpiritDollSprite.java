/*
 * Spirit doll sprite whose sheet is "doll_" plus the doll's look. The constructor loads the first
 * look, and link reloads the sheet for the linked doll. When the die animation finishes, the doll
 * is told it has emerged.
 */
package com.obletra.shatteredpixeldungeon.sprites.clocktower;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.clocktower.SpiritDoll;

/**
 * Spirit Doll sprite; its sheet depends on the doll's look.
 */
public class SpiritDollSprite extends ClockSprite {

    public SpiritDollSprite() {
        load( SpiritDoll.LOOKS[0] );
    }

    private void load( String look ){
        // Each load rebuilds every animation and restarts idle, so it can run again after
        // construction.
        clockSheet( "doll_" + look + ".png" );
        idle = row( 4.0f, true, 0, 4 );
        run = row( 6.0f, true, 1, 2 );
        attack = row( 12.0f, false, 2, 4 );
        // Repeated entries in the die list hold some frames longer.
        die = frames( 12.0f, false, 3,
                      0, 0, 1, 2, 3, 3, 4, 4, 5, 6, 6, 7, 7, 7, 8, 8 );

        play( idle );
    }

    @Override
    public void link( Char ch ) {
        // The doll's own sheet is loaded before the base link runs.
        if (ch instanceof SpiritDoll) load( ((SpiritDoll)ch).look );
        super.link( ch );
    }

    @Override
    public void onComplete( Animation anim ){
        // The end of die calls emerged() on the doll before the base completion handling.
        if (anim == die && ch instanceof SpiritDoll) ((SpiritDoll)ch).emerged();
        super.onComplete( anim );
    }
}
