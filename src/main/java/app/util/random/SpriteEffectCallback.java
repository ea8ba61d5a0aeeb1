/*
 * Wraps one of two sprite effects as a Callback; the constructor used fixes the variant, and call
 * forwards posX, sprite, posY and extra to that effect in that order.
 */
package app.util.random;

import com.obletra.shatteredpixeldungeon.effects.ElasticMushroomFX;
import com.obletra.shatteredpixeldungeon.effects.trinketfx.OrigamiBoatFX;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.watabou.utils.Callback;

public final class SpriteEffectCallback implements Callback {

    public final int variant;
    public final int posX;
    public final int posY;
    public final int extra;
    public final CharSprite sprite;

    /**
     * The constructor that takes posX first sets variant 0, and the one that takes the sprite
     * first sets variant 1; both store the same four values.
     */
    public SpriteEffectCallback(int posX, CharSprite sprite, int posY, int extra) {
        this.variant = 0;
        this.posX = posX;
        this.sprite = sprite;
        this.posY = posY;
        this.extra = extra;
    }

    public SpriteEffectCallback(CharSprite sprite, int posX, int posY, int extra) {
        this.variant = 1;
        this.sprite = sprite;
        this.posX = posX;
        this.posY = posY;
        this.extra = extra;
    }

    @Override
    public final void call() {
        // The default branch serves variant 1, since variant is final and only the two
        // constructors set it.
        switch (variant) {
            case 0:
            {
                ElasticMushroomFX.spawn(posX, sprite, posY, extra);
                return;
            }
            default:
            {
                OrigamiBoatFX.showCrossing(posX, sprite, posY, extra);
                return;
            }
        }
    }
}
