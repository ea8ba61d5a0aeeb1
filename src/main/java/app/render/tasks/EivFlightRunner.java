/*
 * Defers a flight effect's start or end behind a Runnable. Selector 0 begins the flight and every
 * other value ends it, both through static EivFlightFx methods.
 */
package app.render.tasks;

import com.obletra.shatteredpixeldungeon.effects.skillfx.EivFlightFx;

public final class EivFlightRunner implements Runnable
{
    public final int kind;

    public final EivFlightFx fx;

    public EivFlightRunner(EivFlightFx fx, int kind){
        this.kind = kind;
        this.fx = fx;
    }

    @Override
    public void run()
    {
        switch (kind){
            case 0:{
                EivFlightFx.beginFlight(this.fx);
                return;
            }
            default:
                EivFlightFx.endFlight(this.fx);
        }
    }
}
