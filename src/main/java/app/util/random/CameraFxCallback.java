package app.util.random;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.effects.CameraFX;
import com.obletra.shatteredpixeldungeon.mechanics.VineLashGeometry;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.watabou.utils.Callback;

public final class CameraFxCallback implements Callback {

    public final int intA;
    public final int intB;
    /**
     * Holds either a CharSprite[] or a Char, depending on which constructor ran.
     */
    public final Object target;

    public CameraFxCallback(int a, int b, CharSprite[] tgt) {
        this.intA = a;
        this.intB = b;
        this.target = tgt;
    }

    public CameraFxCallback(Char tgt, int a, int b) {
        this.target = tgt;
        this.intA = a;
        this.intB = b;
    }

    @Override
    public void call() {
        // Uses the array form directly, or wraps the Char's sprite in one.
        CharSprite[] tgt = target instanceof Char
                ? new CharSprite[]{ ((Char) target).sprite }
                : (CharSprite[]) target;
        CameraFX.showAt(intA, intB, tgt);
    }
}
