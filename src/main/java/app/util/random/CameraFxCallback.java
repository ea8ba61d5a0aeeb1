/*
 * A deferred camera effect that holds left, top and a target, which is either a sprite array or a
 * character; call shows the effect at that spot over the sprites it resolves.
 */
package app.util.random;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.effects.CameraFX;
import com.obletra.shatteredpixeldungeon.mechanics.VineLashGeometry;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.watabou.utils.Callback;

public final class CameraFxCallback implements Callback {

    public final int left;
    public final int top;
    /**
     * Holds either a CharSprite[] or a Char, and the constructor's argument order decides which
     * one.
     */
    public final Object target;

    public CameraFxCallback(int left, int top, CharSprite[] sprites) {
        this.left = left;
        this.top = top;
        this.target = sprites;
    }

    public CameraFxCallback(Char target, int left, int top) {
        this.target = target;
        this.left = left;
        this.top = top;
    }

    /**
     * A Char target's sprite is read when call runs, not at construction, so a sprite set later is
     * the one shown.
     */
    @Override
    public void call() {
        // Uses the array form directly, or wraps the Char's sprite in one.
        CharSprite[] sprites = target instanceof Char
                ? new CharSprite[]{ ((Char) target).sprite }
                : (CharSprite[]) target;
        CameraFX.showAt(left, top, sprites);
    }
}
