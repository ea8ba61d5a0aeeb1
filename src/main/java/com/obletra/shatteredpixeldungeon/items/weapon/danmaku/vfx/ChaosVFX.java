/*
 * Shows a jittering projectile icon at the box center, with small colored squares swinging around
 * it and noise blocks that flash at random. The constructor loads the icon on a random atlas frame
 * and scales it to the box, spreads the phases of 12 embers and creates 8 hidden glitch blocks.
 * animate builds a clock from Game.elapsed that swaps the icon frame every 0.65s, nudges the icon,
 * moves the embers and cycles their palette colors, and rolls each glitch block's visibility on
 * every call. layout recenters the icon without jitter, and setBaseSpriteAlpha sends alpha to the
 * icon.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.danmaku.vfx;

import app.util.random.LevelEffectCallback;

import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.SpellCard;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.DanmakuSpriteSheet;
import com.watabou.noosa.ColorBlock;
import com.watabou.noosa.Game;
import com.watabou.noosa.Image;
import com.watabou.utils.Random;

import Easing2.Interpolation;

class ChaosVFX extends MutationVFX {

    /**
     * Seconds summed from Game.elapsed; it drives the swirl, the palette cycling and the flicker.
     */
    private float realTime = 0f;

    private SpellCard card;
    private Image iconImage;

    // 帧变体切换计时
    private float morphTimer = 0f;

    /**
     * Indexed modulo its length, so entries can be added without changing the lookups.
     */
    private static final int[] CHAOS_PALETTE = {
            0xFF00F3FF,
            0xFFFF0077,
            0xFFFFE600,
            0xFF8800FF,
            0xFF00FF66,
    };

    /**
     * The three angle and radius arrays are parallel to chaosEmbers and must keep the same length
     * of 12.
     */
    private ColorBlock[] chaosEmbers = new ColorBlock[12];
    private float[] emberAngleA = new float[12];
    private float[] emberAngleB = new float[12];
    private float[] emberRadius = new float[12];

    // glitch 块：更像噪声（瞬时出现）
    private ColorBlock[] glitchBlocks = new ColorBlock[8];

    public ChaosVFX(float w, float h, SpellCard card) {
        super(w, h);
        this.card = card;

        // 弹幕材质
        iconImage = new Image("fpd/png/basic_danmaku_projectiles.png");
        updateIconFrame(Random.Int(7)); // 帧模式就用帧变体

        // Origin 11,12 is the middle of the 22x24 frame that the scale divisors assume; a 20x20
        // box gives a target of 18, so the scale is 18/22 ≈ 0.82 by 18/24 = 0.75, and no side goes
        // below 14px.
        iconImage.origin.set(11, 12);
        float targetBox = Math.max(14f, w - 2f);
        float targetH = Math.max(14f, h - 2f);
        iconImage.scale.set(targetBox / 22f, targetH / 24f);

        iconImage.am = 0.45f;
        add(iconImage);

        // 更细碎的粒子（方块）
        for (int i = 0; i < chaosEmbers.length; i++) {
            chaosEmbers[i] = new ColorBlock(2, 2, 0xFFFFFFFF);
            add(chaosEmbers[i]);

            // Phase A steps evenly by 2π/12, which is 30° per ember, while phase B is random, so
            // the embers spread around the ellipse.
            emberAngleA[i] = (float) i * 3.1415927f * 2f / chaosEmbers.length;
            emberAngleB[i] = Random.Float() * 3.1415927f * 2f;
            emberRadius[i] = LevelEffectCallback.randomRange(4.5f, 7.5f);
        }

        // 噪声块（不旋转、不方向）
        for (int i = 0; i < glitchBlocks.length; i++) {
            // Block sizes are picked once here; only position, color and alpha change later.
            int bw = 1 + Random.Int(3);   // 1~3
            int bh = 1 + Random.Int(2);   // 1~2
            glitchBlocks[i] = new ColorBlock(bw, bh, 0xFFFFFFFF);
            glitchBlocks[i].visible = false;
            add(glitchBlocks[i]);
        }

        update();
        // Both clocks are zeroed after the first update, so the frame swap and the swirl start
        // from zero.
        realTime = 0f;
        morphTimer = 0f;
    }

    /**
     * Only the RGB bytes are used, as 0..1 factors; alpha is set separately through am.
     */
    private static void setParticleColor(ColorBlock cb, int rgb) {
        float r = ((rgb >> 16) & 0xFF) / 255f;
        float g = ((rgb >> 8) & 0xFF) / 255f;
        float b = (rgb & 0xFF) / 255f;
        cb.hardlight(r, g, b);
    }

    private void updateIconFrame(int frame) {
        // 切帧：取弹幕图集中第 frame + 60 帧
        Interpolation.applyFrame(frame + 60, DanmakuSpriteSheet.film, iconImage);
    }

    @Override
    public void animate() {
        float dt = Game.elapsed;
        realTime += dt;
        morphTimer += dt;

        float centerX = x + baseWidth / 2f;
        float centerY = y + baseHeight / 2f;

        // 帧变体切换：永远“跳”，更灵动
        if (morphTimer >= 0.65f) {
            // Resetting to 0 instead of subtracting 0.65 drops any overshoot, so swaps happen at
            // least 0.65s apart.
            morphTimer = 0f;
            updateIconFrame(Random.Int(7));
        }

        // 图标位置随机跳变
        if (iconImage != null) {
            // Each axis has a 15% chance per frame of an offset, up to ±1.5px in x and ±1px in y.
            float nx = Random.Float() > 0.85f ? (Random.Float() - 0.5f) * 3f : 0f;
            float ny = Random.Float() > 0.85f ? (Random.Float() - 0.5f) * 2f : 0f;
            iconImage.x = centerX - iconImage.origin.x + nx;
            iconImage.y = centerY - iconImage.origin.y + ny;
        }

        float swirl = realTime * 2.2f;

        // 粒子：围绕中心做椭圆摆动
        for (int i = 0; i < chaosEmbers.length; i++) {
            // The x and y phases advance at different rates (2.2 and 1.7), and y uses 0.85 of the
            // radius, so each ember's path keeps changing shape; the -1 centers the 2x2 block.
            float ax = (float) Math.sin(swirl + emberAngleA[i]) * emberRadius[i];
            float by = (float) Math.cos(realTime * 1.7f + emberAngleB[i]) * (emberRadius[i] * 0.85f);

            ColorBlock p = chaosEmbers[i];
            p.x = centerX + ax - 1f;
            p.y = centerY + by - 1f;

            // The color index moves three steps per second, offset by i; at realTime 1.0, ember 4
            // gets (3+4)%5 = palette entry 2.
            int c = CHAOS_PALETTE[((int)(realTime * 3f) + i) % CHAOS_PALETTE.length];
            setParticleColor(p, c);

            // 闪烁：alpha 在 -0.2~1.0 之间波动
            float flick = 0.4f + (float)Math.sin(realTime * 4f + i * 1.2f) * 0.6f;
            chaosEmbers[i].am = flick;
        }

        // glitch：噪声感（随机出现/瞬时闪），每帧约30%概率显示
        for (int i = 0; i < glitchBlocks.length; i++) {
            if (Random.Float() > 0.7f) {
                glitchBlocks[i].visible = true;
                // 放在中心 22x22 区域内
                float gx = (Random.Float() - 0.5f) * 22f;
                float gy = (Random.Float() - 0.5f) * 22f;
                glitchBlocks[i].x = centerX + gx - 1f;
                glitchBlocks[i].y = centerY + gy - 1f;
                int c = CHAOS_PALETTE[Random.Int(CHAOS_PALETTE.length)];
                setParticleColor(glitchBlocks[i], c);
                glitchBlocks[i].am = LevelEffectCallback.randomRange(0.5f, 0.5f);
            } else {
                glitchBlocks[i].visible = false;
            }
        }
    }

    @Override
    public void layout() {
        if (iconImage != null) {
            // Places the icon exactly at the center; animate adds jitter on top of this.
            iconImage.x = x + baseWidth / 2f - iconImage.origin.x;
            iconImage.y = y + baseHeight / 2f - iconImage.origin.y;
        }
    }

    @Override
    public void setBaseSpriteAlpha(float alpha) {
        if (iconImage != null) {
            iconImage.am = alpha;
        }
    }
}
