/*
 * Shows one projectile frame as a static overlay: the frame comes from the mutation type's
 * ordinal, scaled to the box and centred in it.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.danmaku.vfx;

import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.pact.DanmakuPactBuff;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.DanmakuSpriteSheet;
import com.watabou.noosa.Image;

import Easing2.Interpolation;

//使用子弹贴图
class SpriteMutationVFX extends MutationVFX {

    private Image image;

    public SpriteMutationVFX(DanmakuPactBuff.MutationType type, float width, float height) {
        super(width, height);

        image = new Image("fpd/png/basic_danmaku_projectiles.png");

        // Ordinal 0 is clamped to index 0, so it shares frame 60 with ordinal 1.
        int typeIndex = type.ordinal() - 1;
        if (typeIndex < 0) typeIndex = 0;

        int frameId = 60 + typeIndex;

        Interpolation.applyFrame(frameId, DanmakuSpriteSheet.film, image);

        // Half of the 22 by 24 size used for scaling, so scale applies about the image centre.
        image.origin.set(11, 12);

        // At least 14 pixels each way; for example, width 20 gives 18 / 22 ≈ 0.82.
        float drawW = Math.max(14, width - 2);
        float drawH = Math.max(14, height - 2);

        float sx = drawW / 22f;
        float sy = drawH / 24f;

        image.scale.set(sx, sy);

        add(image);
    }

    @Override
    public void animate() {
        // 静态叠加层
    }

    @Override
    public void layout() {
        if (image != null) {
            // Subtracting the origin puts the image centre on the box centre.
            image.x = x + baseWidth / 2 - image.origin.x;
            image.y = y + baseHeight / 2 - image.origin.y;
        }
    }

    public void setAlpha(float alpha) {
        if (image != null) {
            image.am = alpha;
        }
    }
}
