/*
 * Raw Predicate that fixes a threshold and asks LowAmmoPips whether the tested float array has
 * finished its flight. Any other input type throws ClassCastException.
 */
package app.render.tasks;

import com.obletra.shatteredpixeldungeon.effects.skillfx.LowAmmoPips;

import java.util.function.Predicate;

public final class LowAmmoPredicate implements Predicate
{
    public final float threshold;

    public LowAmmoPredicate(float value){
        threshold = value;
    }

    @Override
    public boolean test(Object o)
    {
        return LowAmmoPips.State.isFlightDone(threshold, (float[]) o);
    }
}
