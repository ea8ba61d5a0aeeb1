/*
 * Lets a pendulum mark effect be handed over as a Runnable. Selector 0 triggers its shatter and
 * every other value dismisses it quietly, both through static EivPendulumMarkFx methods.
 */
package app.render.tasks;

import com.obletra.shatteredpixeldungeon.effects.skillfx.EivPendulumMarkFx;

public final class PendulumMarkRunner implements Runnable
{
    public final int kind;

    public final EivPendulumMarkFx fx;

    public PendulumMarkRunner(EivPendulumMarkFx fx, int kind){
        this.kind = kind;
        this.fx = fx;
    }

    @Override
    public void run(){
        switch (kind){
            case 0:{
                EivPendulumMarkFx.invokeTriggerShatter(fx);
                return;
            }
            default:
                EivPendulumMarkFx.invokeDismissQuietly(fx);
        }
    }


}
