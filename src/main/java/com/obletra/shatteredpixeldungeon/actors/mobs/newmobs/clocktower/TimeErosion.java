/*
 * Stacking negative buff that stores an erosion percent between hits: erode adds 25 up to a 75
 * cap, act removes 4 each tick and detaches at zero, and the static helpers read the percent from
 * any character, treating a missing buff or null target as 0.
 */
package com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.clocktower;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.watabou.noosa.Image;
import com.watabou.utils.Bundle;

import Easing2.Interpolation;

public class TimeErosion extends Buff {

    public int percent = 0;

    {
        type = buffType.NEGATIVE;
        announced = true;
    }

    public static void erode( Char target ) {
        TimeErosion erosion = Buff.affect( target, TimeErosion.class );
        // From 60 a hit gives 75, not 85; three hits in a row with no decay between them also
        // reach 75.
        erosion.percent = Math.min( 75, erosion.percent + 25 );
    }

    public static boolean maxed( Char target ) {
        return percent( target ) >= 75;
    }

    // reduces a value by the target's erosion percent
    public static int apply( Char target, int damage ) {
        int percent = percent( target );
        if (percent <= 0) {
            return damage;
        }
        // Scales by the remaining share, e.g. 7 damage at 50 percent gives round(3.5) = 4, and 100
        // damage at 25 percent gives 75.
        return Math.round( damage * (100 - percent) / 100f );
    }

    public static int percent( Char target ) {
        TimeErosion erosion = target == null ? null : target.buff( TimeErosion.class );
        return erosion == null ? 0 : erosion.percent;
    }

    @Override
    public boolean act() {
        // At the 75 cap the buff lasts 19 ticks: 75 minus 4 times 18 leaves 3, and the next tick
        // goes below zero and detaches it.
        percent -= 4;
        if ( percent <= 0 ) {
            detach();
        }
        spend( TICK );
        return true;
    }

    @Override
    public int icon() {
        return 7;
    }

    @Override
    public void tintIcon( Image icon ) {
        icon.hardlight( 0.91f, 0.77f, 0.47f );
    }

    @Override
    public float iconFadePercent() {
        // Runs from 0 at the cap up to 1 as the percent falls, e.g. 30 percent gives 0.6; max
        // keeps it from going negative.
        return Math.max( 0, (75 - percent) / 75f );
    }

    @Override
    public String iconTextDisplay() {
        return Interpolation.withSuffix( percent, "%" );
    }

    @Override
    public String desc() {
        return Messages.get( this, "desc", percent, 4 );
    }

    private static final String PERCENT = "percent";

    @Override
    public void storeInBundle( Bundle bundle ) {
        super.storeInBundle( bundle );
        bundle.put( PERCENT, percent );
    }

    @Override
    public void restoreFromBundle( Bundle bundle ) {
        super.restoreFromBundle( bundle );
        percent = bundle.getInt( PERCENT );
    }

}
