/*
 * Wraps a visual effect as a deferred callback that also reports a spin count, and the one count
 * value serves both roles.
 */
package app.util.random;

import com.obletra.shatteredpixeldungeon.effects.ElasticMushroomLayer;
import com.obletra.shatteredpixeldungeon.effects.skillfx.SpinCrushFx;
import com.obletra.shatteredpixeldungeon.items.potions.enhanced.EnhancedPotionVfx;
import com.watabou.utils.Callback;

/**
 * {@link Callback} and {@link SpinCrushFx.Source} in one; {@code mode} selects the
 * effect that {@link #call()} runs, and {@code count} is passed to it.
 */
public final class VfxCallback implements Callback, SpinCrushFx.Source {

    public final int mode;
    public final int count;

    /**
     * Takes count first and mode second; the two ints are not checked, so callers must pass them
     * in this order.
     */
    public VfxCallback(int count, int mode) {
        this.mode  = mode;
        this.count = count;
    }

    @Override
    public void call() {
        // Mode 0 resets a layer cell and modes 1 to 4 play specific potion effects; any other
        // value, negatives included, plays the whirlwind.
        switch (mode) {
            case 0:  ElasticMushroomLayer.resetCell(count);             return;
            case 1:  EnhancedPotionVfx.playPheromoneShatter(count);   return;
            case 2:  EnhancedPotionVfx.playLevitationUpdraft(count);  return;
            case 3:  EnhancedPotionVfx.playToxicGasShatter(count);    return;
            case 4:  EnhancedPotionVfx.playLiquidFlameExplosion(count); return;
            default: EnhancedPotionVfx.playWhirlwind(count);           return;
        }
    }

    @Override
    public int  spins() { return count; }

}
