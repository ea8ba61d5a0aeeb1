/*
 * Lets a blood-lock effect be handed over as a Runnable. Selector 0 starts its lethal save and any
 * other value deactivates it; both go through static BloodLockFx methods.
 */
package app.render.tasks;

import com.obletra.shatteredpixeldungeon.effects.skillfx.EivCrochetBuffFx;

public final class BloodLockRunner implements Runnable
{
    public final int kind;

    public final EivCrochetBuffFx.BloodLockFx fx;

    public BloodLockRunner(EivCrochetBuffFx.BloodLockFx fx, int kind){
        this.kind = kind;
        this.fx = fx;
    }

    @Override
    public void run()
    {
        switch (kind){
            case 0:{
                EivCrochetBuffFx.BloodLockFx.startLethalSave(this.fx);
                return;
            }
            default:
                EivCrochetBuffFx.BloodLockFx.deactivate(this.fx);
        }
    }
}
