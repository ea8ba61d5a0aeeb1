/*
 * A Runnable that runs one fixed static reset or cleanup step, chosen by a mode set at
 * construction, so the step can be queued wherever a plain Runnable is expected.
 */
package app.util.random;

import com.obletra.shatteredpixeldungeon.SaveAliases;
import com.obletra.shatteredpixeldungeon.effects.GravityWaveEffect;
import com.obletra.shatteredpixeldungeon.effects.MagneticCollapseEffect;
import com.obletra.shatteredpixeldungeon.effects.MagneticFieldPass;
import com.obletra.shatteredpixeldungeon.effects.StarShelterEffect;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;

/**
 * {@link Runnable} whose {@code mode} selects the body to run.
 */
public final class EffectCleanupTask implements Runnable {

    public final int mode;

    public EffectCleanupTask(int mode) {
        this.mode = mode;
    }

    @Override
    public final void run() {
        // Modes 0 through 5 each pick one step, and any other value, negatives included, registers
        // save aliases instead; modes 0 and 5 call different methods on the same effect class.
        switch (mode) {
            case 0:  MagneticCollapseEffect.resetState();       return;
            case 1:  StarShelterEffect.ensureCleanState();       return;
            case 2:  GravityWaveEffect.ensureCleanState();       return;
            case 3:  GameScene.clearGravityWavePass();          return;
            case 4:  MagneticFieldPass.clearAll();              return;
            case 5:  MagneticCollapseEffect.clearAll();          return;
            default: SaveAliases.register();                    return;
        }
    }

}
