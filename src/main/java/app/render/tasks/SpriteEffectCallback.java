/*
 * Callback bound to one character sprite. On call() it either returns the sprite to idle or shows
 * one of several trinket effects on it, chosen by the selector. Each instance serves exactly one
 * sprite and one effect.
 */
package app.render.tasks;

import com.obletra.shatteredpixeldungeon.effects.trinketfx.FeatherHatFX;
import com.obletra.shatteredpixeldungeon.effects.trinketfx.MagicEraserFX;
import com.obletra.shatteredpixeldungeon.effects.trinketfx.PlushMouseFX;
import com.obletra.shatteredpixeldungeon.effects.trinketfx.RightMonocleFX;
import com.obletra.shatteredpixeldungeon.effects.trinketfx.SeedlingArrowFX;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.watabou.utils.Callback;

public final class SpriteEffectCallback implements Callback
{
    public final CharSprite sprite;

    public final int kind;

    public SpriteEffectCallback(CharSprite sprite, int kind){
        this.kind = kind;
        this.sprite = sprite;
    }

    @Override
    public void call()
    {
        switch (kind){
            case 0:{
                // Selector 0 is the only case that calls the sprite itself rather than a static
                // effect method.
                sprite.idle();
                return;
            }
            case 1:{
                FeatherHatFX.showForSprite(this.sprite);
                return;
            }
            case 2:{
                MagicEraserFX.showForSprite(this.sprite);
                return;
            }
            case 3:{
                PlushMouseFX.showSprite(this.sprite);
                return;
            }
            case 4:{
                RightMonocleFX.showForSprite(this.sprite);
                return;
            }
            // Selectors 5 and above, and negatives, all show the seedling arrow effect.
            default:SeedlingArrowFX.showForSprite(this.sprite);
        }
    }
}
