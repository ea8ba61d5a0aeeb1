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
    public	final	int		width;
    public	final	int		height;
    public	final		Level	level;

    /**
     * width and height are the level's size in cells. Both are passed along with each queried
     * pixel position x, y.
     */
    public TelescopePassableTest(final Level level, final int width, final int height, final int kind) {
        this.kind = kind;
        this.width = width;
        this.height = height;
        this.level = level;
    }
    @Override public final boolean isPassable(final int x, final int y) {
        switch(kind) {
            case 0: {
                return LongTelescopeFX.isPassable(width, height, level, x, y);
            }
            default: {
                return ShortTelescopeFX.isCellVisible(width, height, level, x, y);
            }
        }
    }

    // The short telescope asks the same question under its own name.
    @Override public final boolean test(final int x, final int y) {
        return isPassable(x, y);
    }

}
