/*
 * Draws an echo effect: a translucent base sprite, a ghost of the card's projectile image, and a
 * vertically flipped reflection below it. The reflection is built from twelve horizontal slices of
 * the card's frame. Without a card, or when the sprite sheet has no frame for its image, only the
 * base sprite is created. The constructor creates the images. layout sets their resting positions
 * around the centre of the base area. animate repositions the slices each frame, adding a sideways
 * ripple and a flickering alpha.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.danmaku.vfx;

import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.SpellCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.pact.DanmakuPactBuff;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.DanmakuSpriteSheet;
import com.watabou.noosa.Image;
import com.watabou.utils.RectF;

import Easing2.Interpolation;

class EchoVFX extends MutationVFX {

    private SpellCard card;
    private SpriteMutationVFX baseSprite;
    /**
     * Fixed at 12 to match every loop below. Entries stay null when there is no card or no frame,
     * which is why animate and layout check each one.
     */
    private Image[] mirrorStrips = new Image[12];
    private Image originalGhost;

    public EchoVFX(float x, float y, SpellCard card) {
        super(x, y);
        this.card = card;
        baseSprite = new SpriteMutationVFX(DanmakuPactBuff.MutationType.ECHO, x, y);
        baseSprite.setAlpha(0.6f);
        add(baseSprite);

        if (card != null) {
            RectF frame = getLocalFrame(card.image());
            if (frame != null) {
                originalGhost = new Image("fpd/png/basic_danmaku_projectiles.png");
                originalGhost.frame(frame);
                originalGhost.scale.set(0.75f, 0.75f);
                add(originalGhost);

                // Slice i covers one twelfth of the frame's height, counted down from the top. For
                // a 24 px tall frame each slice is 2 px.
                float stripH = frame.height() / 12f;
                for (int i = 0; i < 12; i++) {
                    RectF stripFrame = new RectF(frame.left, frame.top + i * stripH, frame.right, frame.top + (i + 1) * stripH);
                    mirrorStrips[i] = new Image("fpd/png/basic_danmaku_projectiles.png");
                    mirrorStrips[i].frame(stripFrame);
                    // Scale flip
                    mirrorStrips[i].scale.set(0.75f, -0.75f);
                    mirrorStrips[i].am = 0.5f;
                    add(mirrorStrips[i]);
                }
            }
        }
        update();
    }

    /**
     * Looks up the card's image index in DanmakuSpriteSheet.film. The constructor checks the
     * returned frame for null before building any images.
     */
    private static RectF getLocalFrame(int image) {
        return DanmakuSpriteSheet.film.get(image);
    }

    private static float getLocalHeight(int image) {
        return DanmakuSpriteSheet.film.height(image);
    }

    private static float getLocalWidth(int image) {
        return DanmakuSpriteSheet.film.width(image);
    }

    @Override
    public void animate() {
        float cx = x + baseWidth / 2f;
        float cy = y + baseHeight / 2f;
        // Without a card there is no ghost or reflection to move, so only the base sprite remains.
        if (card == null) return;

        float w = getLocalWidth(card.image()) * 0.75f;
        float h = getLocalHeight(card.image()) * 0.75f;
        float stripH = h / 12f;

        for (int i = 0; i < 12; i++) {
            if (mirrorStrips[i] != null) {
                // The ripple amplitude falls from 2 px at slice 0 to 0 at slice 11. Each slice's
                // phase lags the previous one by 0.4 rad, so the wave travels along the
                // reflection.
                float ripple = ((11 - i) / 11.0f) * 2.0f * (float) Math.sin(time * 0.15f - (11 - i) * 0.4f);
                // The widening factor runs from 1.35 at slice 0 to 1.0 at slice 11. In the x
                // formula, w / 0.75 recovers the native width and times 0.75 * scale gives the
                // drawn width, so subtracting half of it centres the slice on cx before the 3 px
                // offset.
                float scale = 1.35f - 0.35f * (i / 11.0f);
                mirrorStrips[i].scale.set(0.75f * scale, -0.75f);
                mirrorStrips[i].x = cx - (w / 0.75f * (0.75f * scale)) / 2f + 3 + ripple;
                // Slice 0 sits 12 slice heights below cy. Slice 11 sits about 0.74 of a slice
                // height below it (1 * 1.0 / 1.35).
                mirrorStrips[i].y = cy + stripH * (12 - i) * (scale / 1.35f);
                mirrorStrips[i].am = Interpolation.clampedLerp((float) Math.sin(i * 0.4f + time * 5.0f), 0.1f, 0.5f, 0.15f + (i / 11.0f) * 0.55f);
            }
        }
    }

    @Override
    public void layout() {
        if (baseSprite != null) baseSprite.setPos(x, y);

        float cx = x + baseWidth / 2f;
        float cy = y + baseHeight / 2f;
        if (card == null) return;

        float w = getLocalWidth(card.image()) * 0.75f;
        float h = getLocalHeight(card.image()) * 0.75f;
        float stripH = h / 12f;

        if (originalGhost != null) {
            // Placing the ghost's top at cy - h puts its bottom edge on the centre line, directly
            // above the reflection.
            originalGhost.x = cx - w / 2f + 3;
            originalGhost.y = cy - h;
        }
        for (int i = 0; i < 12; i++) {
            if (mirrorStrips[i] != null) {
                float scale = 1.35f - 0.35f * (i / 11.0f);
                mirrorStrips[i].scale.set(0.75f * scale, -0.75f);
                // Same placement as animate but without the ripple, so layout gives the resting
                // pose.
                mirrorStrips[i].x = x + baseWidth / 2f - (w / 0.75f * (0.75f * scale)) / 2f + 3;
                mirrorStrips[i].y = cy + stripH * (12 - i) * (scale / 1.35f);
            }
        }
    }
}
