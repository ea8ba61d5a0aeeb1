/*
 * Spawns short-lived glitch bars over a faded OVERCLOCK projectile sprite. animate counts
 * spawnTimer down and adds a new RectBar each time it runs out. Each bar chooses its texture crop,
 * size, colours and offset once in its constructor. In its own update it then fades in and out on
 * a triangle envelope and kills itself when its life ends. Bars read the outer x, y, baseWidth and
 * baseHeight every frame, so they follow setPos, while layout only moves the base sprite.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.danmaku.vfx;

import app.util.random.LevelEffectCallback;
import Easing2.Interpolation;

import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.SpellCard;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.pact.DanmakuPactBuff;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.DanmakuSpriteSheet;
import com.watabou.gltextures.SmartTexture;
import com.watabou.gltextures.TextureCache;
import com.watabou.noosa.ColorBlock;
import com.watabou.noosa.Game;
import com.watabou.noosa.Group;
import com.watabou.noosa.Image;
import com.watabou.utils.Random;
import com.watabou.utils.RectF;

//抽象矩形
class OverclockVFX extends MutationVFX {

    /**
     * The first bar appears after 15 scaled frames; later gaps come from randomRange(6,3) in
     * animate.
     */
    private float spawnTimer = 15f;

    private SpellCard card;
    /**
     * Added before any bar, so every bar renders above it.
     */
    private SpriteMutationVFX baseSprite;

    public OverclockVFX(float width, float height, SpellCard card) {
        super(width, height);
        this.card = card;

        // 基础底板：使用对应 OVERCLOCK 的子弹贴图，弱化显示作为打底
        baseSprite = new SpriteMutationVFX(DanmakuPactBuff.MutationType.OVERCLOCK, width, height);
        baseSprite.setAlpha(0.6f);
        add(baseSprite);
    }

    /**
     * Non-static so it can read card and the enclosing effect's position and base size.
     */
    public class RectBar extends Group {

        /**
         * Six horizontal strips per layer; index i is the same strip of the source crop in all
         * three arrays.
         */
        Image[] cores = new Image[6];
        Image[] smears1 = new Image[6];
        Image[] smears2 = new Image[6];

        float life = 0;
        float maxLife;

        float baseBarW;
        float baseBarH;
        float mainA;

        float cropW, cropH;

        ColorBlock highlight;
        ColorBlock shadow;
        ColorBlock noise1;
        ColorBlock noise2;

        float relX;
        float relY;

        float noiseX1, noiseY1;
        float noiseX2, noiseY2;
        float phase;

        public RectBar() {

            maxLife= LevelEffectCallback.randomRange(15f, 15f);

            // When a card is given, half the bars are cut from a random region of the card's frame
            // in DanmakuSpriteSheet.film. No card, or no frame for its image, falls back to the
            // projectile texture.
            boolean useFilm = (card != null) && (Random.Int(2) == 0);
            RectF src = new RectF();

            if (useFilm) {
                Item item = card;
                RectF cropRect = DanmakuSpriteSheet.film.get(item.image());

                if (cropRect != null) {
                    float fullW = cropRect.right - cropRect.left;
                    float fullH = cropRect.bottom - cropRect.top;

                    // The cut covers 15% to 85% of the frame on each axis.
                    float pW = fullW * (0.15f + Random.Float() * 0.7f);
                    float pH = fullH * (0.15f + Random.Float() * 0.7f);
                    float pX = Interpolation.diffMulAdd(fullW, pW, Random.Float(), cropRect.left);
                    float pY = Interpolation.diffMulAdd(fullH, pH, Random.Float(), cropRect.top);

                    src.set(pX, pY, pX + pW, pY + pH);

                } else {
                    useFilm = false;
                }
            }

            if (!useFilm) {
                // Fallback piece is 2 to 17 pixels each way. Random.Int(23 - spriteW) keeps offset
                // plus width at most 22, and Random.Int(25 - spriteH) keeps offset plus height at
                // most 24, so the piece stays in a 22 by 24 window at (typeIndex * 22, 74). Pixels
                // are then divided by the texture size.
                int typeIndex = DanmakuPactBuff.MutationType.OVERCLOCK.ordinal() - 1;

                int spriteW = Random.Int(16) + 2;
                int spriteH = Random.Int(16) + 2;

                float randomOffsetX = Random.Int(23 - spriteW);
                float xPos = randomOffsetX + typeIndex * 22;

                float randomOffsetY = Random.Int(25 - spriteH);
                float yPos = randomOffsetY + 74;

                SmartTexture tex = TextureCache.get("fpd/png/basic_danmaku_projectiles.png");
                float texW = tex.width;
                float texH = tex.height;

                float left = xPos / texW;
                float top = yPos / texH;
                float right = (xPos + spriteW) / texW;
                float bottom = (yPos + spriteH) / texH;

                src.set(left, top, right, bottom);
            }

            // --- 尺寸模板 ---
            int sizeRoll = Random.Int(10);
            // The first size template is taken on 6 of 10 rolls, the second on 3 and the third on
            // 1.
            if (sizeRoll < 6) {
                baseBarW = LevelEffectCallback.randomRange(14, 12);
                baseBarH = LevelEffectCallback.randomRange(2, 3);
            } else if (sizeRoll < 9) {
                baseBarW = LevelEffectCallback.randomRange(10, 6);
                baseBarH = LevelEffectCallback.randomRange(3, 5);
            } else {
                baseBarW = LevelEffectCallback.randomRange(13, 15);
                baseBarH = LevelEffectCallback.randomRange(6, 8);
            }

           // --- 颜色配置 ---
            float outLerp = Random.Float();

            // outLerp 0 gives the outline colour (186,189,245) and outLerp 1 gives (157,124,228);
            // over the same range mainA falls from 0.545 to about 0.501.
            int outR = (int) (-29f * outLerp + 186f);
            int outG = (int) (-65f * outLerp + 189f);
            int outB = (int) (-17f * outLerp + 245f);

            int finalCV = (outR << 16) | (outG << 8) | outB;

            mainA = outLerp * -0.04400003f + 0.545f;

            int[] carouselColors = {
                    0xFF0055, // 玫红
                    0x00F3FF, // 青色
                    0x39FF14, // 荧光绿
                    0x9D00FF, // 霓虹紫
                    0xFFE600, // 金黄
                    0xFF5E00  // 橙红
            };

            // The two smear tints are drawn independently and may be the same.
            int s1CV = carouselColors[Random.Int(carouselColors.length)];
            int s2CV = carouselColors[Random.Int(carouselColors.length)];

            // --- 渲染层构建 ---
            float singleRowH = (src.bottom - src.top) / 6f;

            for (int i = 0; i < 6; i++) {
                cores[i] = new Image("fpd/png/basic_danmaku_projectiles.png");
                smears1[i] = new Image("fpd/png/basic_danmaku_projectiles.png");
                smears2[i] = new Image("fpd/png/basic_danmaku_projectiles.png");

                RectF thinRect = new RectF(src.left, src.top + i * singleRowH, src.right, src.top + (i + 1) * singleRowH);

                cores[i].frame(thinRect);
                smears1[i].frame(thinRect);
                smears2[i].frame(thinRect);

                // A corner origin makes scale stretch from the top-left, matching the x and y set
                // in update.
                cores[i].origin.set(0, 0);
                smears1[i].origin.set(0, 0);
                smears2[i].origin.set(0, 0);

                cores[i].color(finalCV);
                smears1[i].color(s1CV);
                smears2[i].color(s2CV);

                // Smears are added first so the core draws over them.
                add(smears1[i]);
                add(smears2[i]);
                add(cores[i]);
            }

            // All strips share one frame size, so strip 0 supplies the divisor that turns target
            // sizes into scale factors.
            cropW = cores[0].width;
            cropH = cores[0].height;

            // --- 修饰块 ---
            highlight = new ColorBlock(1, 1, 0xFFFFFFFF);
            shadow = new ColorBlock(1, 1, 0xFF000000);

            int nC1 = carouselColors[Random.Int(carouselColors.length)];
            int nC2 = carouselColors[Random.Int(carouselColors.length)];

            // One horizontal and one vertical noise block, 1 or 2 pixels long, made opaque by
            // OR-ing in the alpha byte.
            noise1 = new ColorBlock(Random.Int(2) + 1, 1, 0xFF000000 | nC1);
            noise2 = new ColorBlock(1, Random.Int(2) + 1, 0xFF000000 | nC2);

            add(highlight);
            add(shadow);
            add(noise1);
            add(noise2);

            // The horizontal range leaves 1.5 bar widths free on the right, and the vertical range
            // leaves one bar height; a box too small collapses its range to 0.
            float maxRelX = baseWidth - baseBarW * 1.5f;
            if (maxRelX < 0) maxRelX = 0;
            relX = Random.Float() * maxRelX;

            float maxRelY = baseHeight - baseBarH;
            if (maxRelY < 0) maxRelY = 0;
            relY = Random.Float() * maxRelY;

            // Noise is jittered about the bar centre by up to 4 pixels horizontally and 2
            // vertically.
            noiseX1 = (Random.Float() - 0.5f) * 8f;
            noiseY1 = (Random.Float() - 0.5f) * 4f;

            noiseX2 = (Random.Float() - 0.5f) * 8f;
            noiseY2 = (Random.Float() - 0.5f) * 4f;

            phase = Random.Float() * (float) Math.PI * 2f;

            highlight.am = 0f;
            shadow.am = 0f;
            noise1.am = 0f;
            noise2.am = 0f;

            // Places every layer before the first draw; life is then reset so this call does not
            // shorten the bar.
            update();

            life = 0;
        }

        @Override
        public void update() {
            super.update();
            life += Game.timeScale;

            float halfLife = maxLife / 2f;
            // With maxLife 15, life 3.75 gives 0.5, life 7.5 gives 1 and life 11.25 gives 0.5
            // again.
            float envelope = (life < halfLife) ? (life / halfLife) : (1f - ((life - halfLife) / halfLife));

            float cW = baseBarW;
            float cH = baseBarH;

            float slice1H = cH / 6f;
            // Smears are wider and thinner than the core (1.25×0.8 and 1.45×0.6); the (cW - w) / 2
            // offsets centre them horizontally so they overhang both ends.
            float w1 = cW * 1.25f;
            float h1 = cH * 0.8f;
            float slice1_H = h1 / 6f;

            float w2 = cW * 1.45f;
            float h2 = cH * 0.6f;
            float slice2_H = h2 / 6f;

            float baseX = x + relX;
            float baseY = y + relY;

            // Drawn again every frame and shared by all layers, so the whole bar flickers on top
            // of the envelope.
            float randomGlitch = LevelEffectCallback.randomRange(0.3f, 0.7f);
            float mA = mainA * envelope * randomGlitch;
            float s1A = 0.6f * envelope * randomGlitch;
            float s2A = 0.4f * envelope * randomGlitch;

            for (int i = 0; i < 6; i++) {
                Image c = cores[i];
                // Each core slice ends up cW wide and cH/6 tall, stacked downward from baseY.
                c.scale.set(cW / cropW, slice1H / cropH);
                c.x = baseX;
                c.y = baseY + i * slice1H;
                c.am = mA;

                Image s1 = smears1[i];
                s1.scale.set(w1 / cropW, slice1_H / cropH);
                s1.x = baseX + (cW - w1) / 2f;
                s1.y = Interpolation.interpolateOffset(cH, h1, 2f, baseY) + i * slice1_H;
                s1.am = s1A;

                Image s2 = smears2[i];
                s2.scale.set(w2 / cropW, slice2_H / cropH);
                s2.x = baseX + (cW - w2) / 2f;
                s2.y = Interpolation.interpolateOffset(cH, h2, 2f, baseY) + i * slice2_H;
                s2.am = s2A;
            }

            highlight.size(cW, 1);
            highlight.x = baseX;
            highlight.y = baseY;
            highlight.am = 0.8f * envelope * randomGlitch;

            shadow.size(cW, 1);
            shadow.x = baseX;
            shadow.y = baseY + cH - 1;
            shadow.am = s2A;

            float nx1 = relX + cW / 2f + noiseX1;
            float ny1 = relY + cH / 2f + noiseY1;

            float nx2 = relX + cW / 2f + noiseX2;
            float ny2 = relY + cH / 2f + noiseY2;

            // Clamps each noise block inside the box of baseWidth by baseHeight at (x, y).
            if (nx1 < 0) nx1 = 0;
            if (nx1 + noise1.width() > baseWidth) nx1 = baseWidth - noise1.width();
            if (ny1 < 0) ny1 = 0;
            if (ny1 + noise1.height() > baseHeight) ny1 = baseHeight - noise1.height();

            if (nx2 < 0) nx2 = 0;
            if (nx2 + noise2.width() > baseWidth) nx2 = baseWidth - noise2.width();
            if (ny2 < 0) ny2 = 0;
            if (ny2 + noise2.height() > baseHeight) ny2 = baseHeight - noise2.height();

            noise1.x = x + nx1;
            noise1.y = y + ny1;

            noise2.x = x + nx2;
            noise2.y = y + ny2;

            // Each noise block shows on about 70% of frames, at 0.7 of the envelope.
            noise1.am = (Random.Float() > 0.3f ? 1f : 0f) * envelope * 0.7f;
            noise2.am = (Random.Float() > 0.3f ? 1f : 0f) * envelope * 0.7f;

            // The envelope reaches 0 here, so the bar disappears without a visible cut.
            if(life>=maxLife){kill();}
        }

    }

    public static SpellCard getCard(OverclockVFX vfx){
        return vfx.card;
    }

    @Override
    public void animate() {
        // Only creates bars: the Group update in MutationVFX.update has already run the existing
        // bars before animate.
        spawnTimer -= Game.timeScale;
        if (spawnTimer <= 0) {
            spawnTimer = LevelEffectCallback.randomRange(6,3);
            RectBar temp = new RectBar();
            add(temp);
        }
    }

    @Override
    public void layout() {
        // Bars place themselves from x and y each frame, so only the base sprite needs moving
        // here.
        if (baseSprite != null) {
            baseSprite.setPos(x, y);
        }
    }
}
