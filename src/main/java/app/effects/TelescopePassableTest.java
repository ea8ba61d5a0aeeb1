package app.effects;

import com.obletra.shatteredpixeldungeon.effects.trinketfx.LongTelescopeFX;
import com.obletra.shatteredpixeldungeon.effects.trinketfx.LongTelescopeRaster;
import com.obletra.shatteredpixeldungeon.effects.trinketfx.ShortTelescopeFX;
import com.obletra.shatteredpixeldungeon.effects.trinketfx.ShortTelescopeRaster;
import com.obletra.shatteredpixeldungeon.levels.Level;

/**
 * One test serves both telescope rasters. Kind 0 asks long-telescope passability, and any other
 * kind asks short-telescope visibility.
 */
public final class TelescopePassableTest implements LongTelescopeRaster.PassableTest, ShortTelescopeRaster.PassableTest {
    public	final	int		kind;
    public	final	int		x;
    public	final	int		y;
    public	final		Level	level;

    /**
     * x holds the target cell and y the index. Both are passed along with each queried cell and
     * turn.
     */
    public TelescopePassableTest(final Level level, final int targetCell, final int index, final int kind) {
        this.kind = kind;
        this.x = targetCell;
        this.y = index;
        this.level = level;
    }
    @Override public final boolean isPassable(final int targetCell, final int turn) {
        switch(kind) {
            case 0: {
                return LongTelescopeFX.isPassable(x, y, level, targetCell, turn);
            }
            default: {
                return ShortTelescopeFX.isCellVisible(x, y, level, targetCell, turn);
            }
        }
    }

    // The short telescope asks the same question under its own name.
    @Override public final boolean test(final int x, final int y) {
        return isPassable(x, y);
    }

}
