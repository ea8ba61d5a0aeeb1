/*
 * Stores the arguments for one of two deferred effects in shared untyped fields and replays them
 * in call(). The constructor that is used fixes kind. The sprite-pair constructor sets kind 0,
 * which passes both sprites and both indices to CrystalNecklaceFX.showLink. The thermal
 * constructor sets kind 1, which passes a SimpleThermalImaging, a cell index, a level and a turn
 * to ThermalImagingFX.syncTargetToCell.
 */
package app.effects;

import com.obletra.shatteredpixeldungeon.effects.trinketfx.CrystalNecklaceFX;
import com.obletra.shatteredpixeldungeon.effects.trinketfx.ThermalImagingFX;
import com.obletra.shatteredpixeldungeon.items.trinket_u.statictype.SimpleThermalImaging;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.watabou.utils.Callback;

public final class NecklaceThermalCallback implements Callback {
    public		final	int		kind;
    /**
     * Holds the target sprite for kind 0 and the SimpleThermalImaging for kind 1, and call() casts
     * it back according to kind.
     */
    public		final	Object	first;
    public		final	int		x;
    public		final	Object	second;
    public		final	int 	index;
    public NecklaceThermalCallback(final CharSprite targetSprite, final CharSprite linkedSprite, final int targetIndex, final int linkedIndex) {
        this.kind = 0;
        this.first = targetSprite;
        this.second = linkedSprite;
        this.x = targetIndex;
        this.index = linkedIndex;
    }
    public NecklaceThermalCallback(final SimpleThermalImaging thermal, final int targetIndex, final Level thermalLevel, final int thermalTurn) {
        this.kind = 1;
        this.first = thermal;
        this.x = targetIndex;
        this.second = thermalLevel;
        this.index = thermalTurn;
    }
    @Override public final void call() {
        switch (kind) {
            case 0: CrystalNecklaceFX.showLink((CharSprite) this.first, (CharSprite) this.second, x, index); break;
            default: {
                ThermalImagingFX.syncTargetToCell((SimpleThermalImaging) this.first, x, (Level) this.second, index); break;
            }
        }
    }
}
