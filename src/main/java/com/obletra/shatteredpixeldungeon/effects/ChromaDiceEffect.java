/*
 * Shows a die icon flanked by two numbers above a character, rising and fading over a fixed time
 * before it removes itself. `show` adds a new instance to the current game scene, if there is one.
 * The constructor builds the icon and the two texts and fixes an anchor point. Each `update` then
 * turns the elapsed time into a lift and an alpha and re-places every part through
 * `layoutPosition`.
 */
package com.obletra.shatteredpixeldungeon.effects;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.Firearms;
import com.watabou.noosa.BitmapText;
import com.watabou.noosa.Game;
import com.watabou.noosa.Group;
import com.watabou.noosa.Image;
import com.watabou.noosa.TextureFilm;

import Easing2.Interpolation;

public class ChromaDiceEffect extends Group {

    /**
     * Lifetime in seconds; `update` erases the group as soon as the elapsed time reaches it.
     */
    private static final float DURATION = 1.2f;

    private final Image diceIcon;
    private final BitmapText blueText;
    private final BitmapText yellowText;
    /**
     * Anchor in scene pixels, fixed at construction: the horizontal centre of the sprite and 8
     * pixels above its top. The effect therefore does not follow the character if it moves.
     */
    private final float startX;
    private final float startY;

    private float elapsed = 0f;

    public ChromaDiceEffect(Char target, int bluePoints, int yellowPoints ) {
        diceIcon = new Image( "fpd/png/itemsfire.png" );
        TextureFilm film = Firearms.film;
        Interpolation.applyFrame(Firearms.CHROMA_DICE, film, diceIcon);
        diceIcon.scale.set(0.65f);
        add(diceIcon);

        blueText = new BitmapText(PixelScene.pixelFont);
        blueText.text( String.valueOf( bluePoints ) );
        blueText.scale.set(0.55f);
        blueText.hardlight(0xFF38BDF8);
        // Measuring here lets `width()` and `height()` report the text's real size when
        // `layoutPosition` places it.
        blueText.measure();
        add(blueText);

        yellowText = new BitmapText(PixelScene.pixelFont);
        yellowText.text( String.valueOf( yellowPoints ) );
        yellowText.scale.set(0.55f);
        yellowText.hardlight(0xFFFBBF24);
        yellowText.measure();
        add(yellowText);

        // Falls back to the hero's sprite when the target or its sprite is null, and to the scene
        // origin when neither exists.
        if (target != null && target.sprite != null) {
            startX = target.sprite.x + target.sprite.width / 2f;
            startY = target.sprite.y - 8f;
        } else if (Dungeon.hero != null && Dungeon.hero.sprite != null) {
            startX = Dungeon.hero.sprite.x + Dungeon.hero.sprite.width / 2f;
            startY = Dungeon.hero.sprite.y - 8f;
        } else {
            startX = 0f;
            startY = 0f;
        }

        // Places the parts at full opacity with no lift, so they have positions before the first
        // `update`.
        layoutPosition( 0f, 1f );
    }

    /**
     * Centres the die on the anchor lifted by `raise` and puts both numbers on the die's vertical
     * centre line, the first ending 2 pixels left of the die and the second starting 2 pixels
     * right of it. Every coordinate is aligned to the pixel grid.
     */
    private void layoutPosition(float raise, float alpha) {
        float y = startY - raise;
        float dieW = diceIcon.width * diceIcon.scale.x;
        float dieH = diceIcon.height * diceIcon.scale.y;

        diceIcon.x = PixelScene.align(startX - dieW / 2f);
        diceIcon.y = PixelScene.align(y - dieH / 2f);
        diceIcon.alpha( alpha );

        float bottomSpacing = 2f;
        float bottomY = PixelScene.align(y - blueText.height() / 2f);

        blueText.x = PixelScene.align(diceIcon.x - blueText.width() - bottomSpacing);
        blueText.y = bottomY;
        blueText.alpha( alpha );

        yellowText.x = PixelScene.align(diceIcon.x + dieW + bottomSpacing);
        yellowText.y = bottomY;
        yellowText.alpha( alpha );
    }

    public static void show(Char target, int bluePoints, int yellowPoints) {
        if (GameScene.scene == null) return;
        ChromaDiceEffect effect = new ChromaDiceEffect(target, bluePoints, yellowPoints);
        GameScene.scene.add(effect);
    }

    @Override
    public void update() {
        super.update();
        elapsed += Game.elapsed;
        if (elapsed >= DURATION) {
            killAndErase();
            return;
        }

        // Example: at 0.6 s, progress is 0.5 and the lift is 7 pixels. The lift reaches 14 pixels
        // just as the effect ends.
        float progress = elapsed / DURATION;
        float raise = 14f * progress;
        float alpha;
        // Fades in over the first 15% and out over the last 35%, and the curve has no jumps. At
        // 0.09 s (progress 0.075) alpha is 0.5; at 1.02 s (progress 0.85) alpha is 1 − 0.2/0.35 ≈
        // 0.43.
        if (progress < 0.15f) {
            alpha = progress / 0.15f;
        } else if (progress > 0.65f) {
            alpha = 1f - (progress - 0.65f) / 0.35f;
        } else {
            alpha = 1f;
        }

        layoutPosition( raise, alpha );
    }
}
