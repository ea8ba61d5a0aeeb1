/*
 * Draws four streaking lines of dots over the PIERCING projectile sprite. Each line's progress
 * runs from 0 to 1; animate advances it at that line's speed and restarts the line at 1. The
 * line's twenty dots sit at successively earlier progress values along a fixed 225° path, each
 * line shifted sideways into its own lane. Dots within 2 pixels of the box edge, or nearly
 * transparent, are hidden.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.danmaku.vfx;

import app.util.random.LevelEffectCallback;

import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.pact.DanmakuPactBuff;
import com.watabou.noosa.ColorBlock;
import com.watabou.noosa.Game;
import com.watabou.utils.Random;

//高速轨迹拖线
class PiercingVFX extends MutationVFX {

    private SpriteMutationVFX baseSprite;
    /**
     * Flat array of 4 lines by 20 dots, indexed l * 20 + i.
     */
    private ColorBlock[] dots;
    private float[] lineT;
    private float[] lineSpeed;
    private float[] linePerp;

    public PiercingVFX(float width, float height) {
        super(width, height);

        // 基础底板：使用对应 PIERCING 的子弹贴图作为打底
        baseSprite = new SpriteMutationVFX(DanmakuPactBuff.MutationType.PIERCING, width, height);
        add(baseSprite);

        // 4条拖线，每条20个点：
        // 前2点（头部）纯白色，后18点青色拖尾
        dots = new ColorBlock[4 * 20];
        lineT = new float[4];
        lineSpeed = new float[4];
        linePerp = new float[4];

        for (int l = 0; l < 4; l++) {
            for (int i = 0; i < 20; i++) {
                // 头部2点纯白色，后18点青色
                int color;
                if (i < 2) {
                    color = 0xFFFFFFFF; // 纯白色头部
                } else {
                    color = 0xFF00F3FF; // 青色
                }
                dots[l * 20 + i] = new ColorBlock(1, 1, color);
                add(dots[l * 20 + i]);
            }
            resetLine(l);
            // Replaces the 0 from resetLine so the lines start at different points of their run.
            lineT[l] = Random.Float(); // 错开进度
        }
    }

    private void resetLine(int index) {
        lineT[index] = 0;
        lineSpeed[index] = LevelEffectCallback.randomRange(0.025f,0.045f); // 高速进度推进
        // Lanes for indices 0 to 3 are -9, -3, 3 and 9, centred on the path.
        linePerp[index] = (index - 1.5f) * 6.0f; // 稍微拉开左右轨迹间距
    }

    @Override
    public void animate() {
        float cx = baseWidth / 2;
        float cy = baseHeight / 2;

        for (int l = 0; l < 4; l++) {
            // A line that reaches 1 is restarted and skipped for that frame, so its dots keep last
            // frame's state.
            lineT[l] += lineSpeed[l] * Game.timeScale;
            if (lineT[l] >= 1.0f) {
                resetLine(l);
                continue;
            }

            for (int i = 0; i < 20; i++) {
                // 点沿方向后移：t越小越靠后 (拖尾)
                float t = lineT[l] - i * 0.008f;
                int idx = l * 20 + i;

                if (t < 0 || t > 1) {
                    dots[idx].visible = false;
                    continue;
                }

                // 沿直线方向 (225°，进度按幂次加速)
                float longT = (float)Math.pow(t, 1.3f);
                // t^1.3 makes the dots speed up along the path; dist runs from -0.75 to +0.75
                // baseWidth about the centre.
                float dist = (longT - 0.5f) * (baseWidth * 1.5f);

                // 垂直扰动：呈现高速飞行的弧线解算
                float perpFactor = (float)Math.pow(t, 1.2f);
                // Outer lanes drift outward by up to 1.5 pixels as t grows; signum keeps each
                // lane's drift on its own side.
                float perpOffset = Math.signum(linePerp[l]) * perpFactor * 1.5f;
                float curPerp = linePerp[l] + perpOffset;

                float angleRad = (float)Math.toRadians(225f);
                // At 225° sin and cos both equal -0.707, so growing dist moves a dot left and
                // down. (cos, sin) is perpendicular to (sin, -cos) and carries the lane offset.
                float dx = dist * (float)Math.sin(angleRad);
                float dy = -dist * (float)Math.cos(angleRad);

                // 垂直方向向量（必须垂直于主方向，才能画出带状宽度）
                float px = curPerp * (float)Math.cos(angleRad);
                float py = curPerp * (float)Math.sin(angleRad);

                float px_pos = px + (dx + cx) + x;
                float py_pos = py + (dy + cy) + y;

                // 透明度衰减与闪烁：模拟能量散发
                float fade = (float)Math.pow(1f - (float)i / 20, 1.2f); // 越往后越透明
                float pulse = 0.3f + 0.7f * (float)Math.sin(t * Math.PI); // 整条线中间最亮
                // Example: dot 19 at t 0.05 has fade 0.05^1.2 ≈ 0.028 and pulse ≈ 0.41, giving
                // alpha ≈ 0.007, which the check below hides.
                float alpha = pulse * 0.65f * fade;

                if (px_pos < x + 2 || px_pos >= x + baseWidth - 2 ||
                        py_pos < y + 2 || py_pos >= y + baseHeight - 2 || alpha <= 0.01f) {
                    dots[idx].visible = false;
                    continue;
                }

                dots[idx].visible = true;
                dots[idx].x = px_pos;
                dots[idx].y = py_pos;
                dots[idx].am = alpha;
            }
        }
    }

    @Override
    public void layout() {
        if (baseSprite != null) {
            baseSprite.setPos(x, y);
        }
    }

    @Override
    public void setBaseSpriteAlpha(float alpha) {
        // 透明度过低时隐藏基础贴图
        if (baseSprite != null) {
            // Below 0.01 the sprite is hidden outright as well as faded.
            baseSprite.visible = alpha > 0.01f;
            baseSprite.setAlpha(alpha);
        }
    }
}
