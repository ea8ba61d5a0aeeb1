/*
 * Draws two trailing lines of 1x1 dots that sweep across the box along a bent path, and gives each
 * line a new random shape once its head reaches the end. The constructor fills one flat dot pool,
 * sets each line's shape with resetLine and then randomizes its starting progress. animate
 * advances each line by its speed times Game.timeScale, gives every trail dot a lagging progress,
 * turns that into a position in renderDotAt, and lets clipAndRenderDot hide dots outside a 2px
 * margin. The background variant also holds a faint SpriteMutationVFX whose alpha breathes and
 * which layout repositions.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.danmaku.vfx;

import PathUtils.BufferUtils2;

import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.pact.DanmakuPactBuff;
import com.watabou.noosa.ColorBlock;
import com.watabou.noosa.Game;
import com.watabou.utils.Random;

import Easing2.Interpolation;
import app.util.random.LevelEffectCallback;

/**
 * AccelerationVFX - 加速度突变VFX
 *
 * 视觉风格: 两条带拖尾的点线沿弯曲轨道横向移动。
 * 背景层额外叠加一层半透明的基础材质。
 */
class AccelerationVFX extends MutationVFX {
    /**
     * Chooses the curve direction, the offset helper and the base alpha in renderDotAt; false also
     * creates baseSprite.
     */
    private boolean isForeground;

    /**
     * Null on the foreground layer, which is why animate and layout check it.
     */
    private SpriteMutationVFX baseSprite;

    // dots: 每条线段固定数量的粒子池，用 index 做拖尾
    private ColorBlock[] dots;

    /**
     * Head progress per line, kept in 0..1; lineSpeed is added to it on each animate call, scaled
     * by Game.timeScale.
     */
    private float[] lineT;
    private float[] lineSpeed;

    private static final int TRAIL_LEN = 30;
    private int numLines;
    /**
     * Per-line shape values, regenerated by resetLine each time a line finishes its sweep.
     */
    private float[] lineYBase;
    private float[] lineCurveA;  // 弯曲幅度
    private float[] linePow;     // 横向分布的形态指数

    public AccelerationVFX(float w, float h, boolean isForeground) {
        super(w, h);
        this.isForeground = isForeground;

        if (!isForeground) {
            baseSprite = new SpriteMutationVFX(DanmakuPactBuff.MutationType.ACCELERATION, w, h);
            baseSprite.setAlpha(0.18f);  // ★ 第一层更薄
            add(baseSprite);
            numLines = 2;  // 第一层两条线
        } else {
            numLines = 2;  // 表面流光两条线
        }

        // Dot i of line L sits at L * TRAIL_LEN + i, and index 0 is the head, so two lines use 60
        // dots.
        dots = new ColorBlock[numLines * TRAIL_LEN];
        lineT = new float[numLines];
        lineSpeed = new float[numLines];
        lineYBase = new float[numLines];
        lineCurveA = new float[numLines];
        linePow = new float[numLines];

        for (int line = 0; line < numLines; line++) {
            for (int i = 0; i < TRAIL_LEN; i++) {
                int color = (i == 0) ? 0xFFFFFFFF : 0xFF00F3FF;
                dots[line * TRAIL_LEN + i] = new ColorBlock(1, 1, color);
                add(dots[line * TRAIL_LEN + i]);
            }

            // init line params
            resetLine(line);
            // Overwrites the 0 that resetLine just stored, so the two lines do not start in step.
            lineT[line] = Random.Float(); // de-sync starts
        }

        update();
        // time is zeroed after the first update so the background breathing starts from the
        // beginning of its cycle.
        time = 0;
    }

    /**
     * lx and ly are local to the box; adding x and y gives world coordinates, which must fall in
     * the half-open range [x+2, x+baseWidth-2) and the same for y.
     */
    private void clipAndRenderDot(ColorBlock dot, float lx, float ly, float alpha) {
        float dx = x + lx;
        float dy = y + ly;

        // 四周留 2px 边距裁切
        float m = 2f;
        float minX = x + m;
        float maxX = x + baseWidth - m;
        float minY = y + m;
        float maxY = y + baseHeight - m;

        if (dx < minX || dx >= maxX || dy < minY || dy >= maxY || alpha <= 0.01f) {
            dot.visible = false;
            return;
        }

        dot.visible = true;
        dot.x = dx;
        dot.y = dy;
        dot.am = alpha;
    }

    /**
     * 根据线索引和进度 u (0..1) 渲染一个点
     * 前景: 轨道向下弯曲
     * 背景: 轨道向上弯曲
     */
    private void renderDotAt(ColorBlock dot, float u, int line, float alphaMul) {
        // Trail dots use lineT minus a lag, so early in a sweep their u is negative and they stay
        // hidden.
        if (u < 0f || u > 1f) {
            dot.visible = false;
            return;
        }

        float w = baseWidth;

        // u is mapped to -1..1 around the center; for example u=0.25 gives ndx=-0.5, sign -1, and
        // with linePow 0.5 nx is about 0.707.
        float ndx = u * 2f - 1f;
        float sign = ndx >= 0f ? 1f : -1f;
        float nx = (float) Math.pow(Math.abs(ndx), linePow[line]);

        float lx, ly;
        if (isForeground) {
            lx = Interpolation.offsetFromCenter(w / 2f, sign, nx, w / 2f);
            // sin(u*PI) is 0 at both ends and 1 at u=0.5, so the bend is largest mid-sweep,
            // downward here and upward in the background branch.
            ly = lineYBase[line] + lineCurveA[line] * (float) Math.sin(u * Math.PI);
        } else {
            lx = BufferUtils2.centerOffset(w / 2f, sign, nx, w / 2f);
            ly = lineYBase[line] - lineCurveA[line] * (float) Math.sin(u * Math.PI);
        }

        // 亮度在轨道中段最高，两端淡出
        float baseAlpha = isForeground ? 0.45f : 0.25f;
        // Scale runs from 0.2 at the ends to 1.0 mid-sweep; a foreground head at u=0.5 gets 0.45 *
        // 1.0 * 1.0 = 0.45.
        float elasticScale = 0.2f + (float) Math.sin(u * Math.PI) * 0.8f;
        float finalAlpha = baseAlpha * elasticScale * alphaMul;

        clipAndRenderDot(dot, lx, ly, finalAlpha);
    }

    /** 重置线的参数（用于生成曲线形态） */
    private void resetLine(int line) {
        // animate skips drawing a line on the frame it is reset, so its dots keep their previous
        // positions until the next frame.
        lineT[line] = 0f;

        lineYBase[line] = Interpolation.insetRange(baseHeight, 10f, Random.Float(), 5f);
        lineCurveA[line] = LevelEffectCallback.randomRange(2f, 2f);

        linePow[line] = LevelEffectCallback.randomRange(0.06f, 1f);

        lineSpeed[line] = LevelEffectCallback.randomRange(0.022f, 0.028f);
    }

    @Override
    public void animate() {
        // 背景层 alpha 呼吸
        if (!isForeground && baseSprite != null) {
            // Alpha swings between 0.13 and 0.23 around the 0.18 set in the constructor.
            float breathe = (float) Math.sin(time * 0.12f) * 0.05f + 0.18f;
            baseSprite.setAlpha(breathe);
        }

        for (int line = 0; line < numLines; line++) {
            lineT[line] += lineSpeed[line] * Game.timeScale;
            if (lineT[line] >= 1f) {
                resetLine(line);
                continue;
            }

            // head drawn by index0; tail falls behind
            for (int i = 0; i < TRAIL_LEN; i++) {
                // Each trail dot lags 0.015 behind the one before it, so the last dot is 0.435
                // behind the head; its alpha weight is (1 - i/30)^1.2, for example about 0.435 at
                // i=15.
                float tt = lineT[line] - 0.015f * i;
                float tail = (float)Math.pow(1f - (i / (float)TRAIL_LEN), 1.2f);
                renderDotAt(dots[line * TRAIL_LEN + i], tt, line, tail);
            }
        }
    }

    @Override
    public void layout() {
        // Dots need no layout step because animate rebuilds their world positions from x and y on
        // every call.
        if (baseSprite != null) baseSprite.setPos(x, y);
    }
}
