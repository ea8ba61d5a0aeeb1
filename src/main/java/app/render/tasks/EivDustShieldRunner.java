/*
 * Lets a dust shield effect be posted as a Runnable. Selector 0 triggers its shatter and any other
 * value dismisses it quietly; both go through static EivDustShieldFx methods.
 */
package app.render.tasks;

import com.obletra.shatteredpixeldungeon.effects.skillfx.EivDustShieldFx;

public final class EivDustShieldRunner implements Runnable
{
    public final int kind;

    public final EivDustShieldFx fx;

    public EivDustShieldRunner(EivDustShieldFx fx, int kind){
        this.kind = kind;
        this.fx = fx;
    }

    @Override
    public void run()
    {
        switch (kind){
            case 0:{
                EivDustShieldFx.invokeTriggerShatter(this.fx);
                return;
            }
            default:
                EivDustShieldFx.invokeDismissQuietly(this.fx);
        }
    }
}
