/*
 * Defers a trinket effect until call() runs. Kind 0 shows CloverFX on an ItemSprite, and every
 * other kind shows DriedSnakeFX on a CharSprite, each with amount. The target must be the sprite
 * type its kind expects, or call() throws a ClassCastException.
 */
package app.effects;

import com.obletra.shatteredpixeldungeon.effects.trinketfx.CloverFX;
import com.obletra.shatteredpixeldungeon.effects.trinketfx.DriedSnakeFX;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.obletra.shatteredpixeldungeon.sprites.ItemSprite;
import com.watabou.noosa.MovieClip;
import com.watabou.utils.Callback;

public final class EffectCallback implements Callback {
    public	final	int			amount;
    public	final	int			kind;
    public	final	MovieClip	target;
    public EffectCallback(final MovieClip		target, final int amount, final int kind) {
        this.kind = kind;
        this.target = target;
        this.amount = amount;
    }
    @Override public final void call() {
        switch (kind) {
            case 0: CloverFX.showAt((ItemSprite) this.target, amount); break;
            default: DriedSnakeFX.showAt((CharSprite) this.target, amount); break;
        }
    }
}
