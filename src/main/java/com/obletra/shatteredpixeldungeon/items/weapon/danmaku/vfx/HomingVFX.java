/*
 * Draws a looping butterfly animation on top of a base sprite for the HOMING mutation. The
 * constructor builds every pixel block once, and animate() only moves, recolours, fades and hides
 * them; it keeps no other state and derives everything from the inherited time counter. Each
 * 180-unit period is split in two. In the first 55% the butterflies circle in toward the centre.
 * In the rest they swirl further and fade while cyan spark dots burst outward. The blocks are
 * positioned from the inherited x, y, baseWidth and baseHeight, and layout() keeps the base sprite
 * at x, y.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.danmaku.vfx;

import PathUtils.BufferUtils2;

import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.pact.DanmakuPactBuff;
import com.watabou.noosa.ColorBlock;

import Easing2.Interpolation;

/**
 * HOMING — 追踪翩翩起舞：像素蝴蝶绕中心聚拢，随后盘旋淡出并散开火花点。
 */
class HomingVFX extends MutationVFX {
    /**
     * Drawn first, so every butterfly and spark block added after it sits on top of it.
     */
    private SpriteMutationVFX baseSprite;
    /**
     * Five parallel arrays, one butterfly per index i = group * stagger + flight; a butterfly is a
     * body pixel plus four wing pixels, and its five blocks are always shown or hidden together.
     */
    private ColorBlock[] bBody, bWingTL, bWingTR, bWingBL, bWingBR;
    private ColorBlock[] sparkDots;
    /**
     * Each spark keeps the same angle and base distance for the object's whole life; they are
     * rolled once in the constructor and reused every cycle.
     */
    private float[] sparkAngle = new float[16];
    private float[] sparkDist = new float[16];

    public HomingVFX(float prevX, float prevY) {
        super(prevX, prevY);

        baseSprite = new SpriteMutationVFX(DanmakuPactBuff.MutationType.HOMING, prevX, prevY);
        add(baseSprite);

        int maxB = 24;
        bBody = new ColorBlock[maxB];
        bWingTL = new ColorBlock[maxB];
        bWingTR = new ColorBlock[maxB];
        bWingBL = new ColorBlock[maxB];
        bWingBR = new ColorBlock[maxB];
        // Within each butterfly the wings are added before the body, so the body pixel draws over
        // them.
        for (int i = 0; i < maxB; i++) {
            bBody[i] = new ColorBlock(1, 1, 0xFFFFFFFF);
            bWingTL[i] = new ColorBlock(1, 1, 0xFFFFFFFF);
            bWingTR[i] = new ColorBlock(1, 1, 0xFFFFFFFF);
            bWingBL[i] = new ColorBlock(1, 1, 0xFFFFFFFF);
            bWingBR[i] = new ColorBlock(1, 1, 0xFFFFFFFF);
            add(bWingTL[i]);
            add(bWingTR[i]);
            add(bWingBL[i]);
            add(bWingBR[i]);
            add(bBody[i]);
        }

        sparkDots = new ColorBlock[16];
        for (int i = 0; i < 16; i++) {
            sparkDots[i] = new ColorBlock(1, 1, 0xFFFFFFFF);
            add(sparkDots[i]);
            // Sixteen evenly spaced directions, pi/8 apart, each jittered by up to ±0.15 rad; for
            // example spark 4 sits near pi/2.
            sparkAngle[i] = i * ((float) Math.PI * 2f / 16f) + (float) (Math.random() * 0.3 - 0.15);
            // Gives a starting radius in [9, 13) pixels.
            sparkDist[i] = 9f + (float) (Math.random() * 4);
        }
    }

    /**
     * Hides all five blocks of one butterfly, for when it is faded out or outside the margins.
     */
    private void hideButterfly(int i) {
        bBody[i].visible = false;
        bWingTL[i].visible = false;
        bWingTR[i].visible = false;
        bWingBL[i].visible = false;
        bWingBR[i].visible = false;
    }

    /**
     * Recomputes every block each frame from time alone, so skipped frames or jumps in time need
     * no catching up.
     */
    @Override
    public void animate() {
        float period = 180f;
        // Normalises the cycle to [0, 1); for example time 99 gives 0.55, which is where the
        // gather phase ends.
        float progress = (time % period) / period;

        float xMargin = 3f, yMargin = 3f;
        float pivotX = baseWidth / 2f + 1f;
        float pivotY = baseHeight / 2f + 1f;
        // The 8 × 3 = 24 butterflies must not exceed maxB in the constructor, or the arrays would
        // be indexed out of range.
        int groups = 8, stagger = 3;
        float gather = 0.55f;

        if (progress < gather) {
            float wp = progress / gather;

            for (int i = 0; i < groups * stagger; i++) {
                int group = i / stagger;
                int flight = i % stagger;
                // Outer flights start later, at 0, 0.12 and 0.24 of the gather phase.
                float offset = flight * 0.12f;

                // Local progress for this flight, clamped to [0, 1]; for example, with wp 0.62,
                // flight 2 gets (0.62 − 0.24) / 0.76 = 0.5.
                float tp = Math.max(0f, Math.min(1f, (wp - offset) / (1f - offset)));

                float delay2 = 1f - tp;
                float expo = BufferUtils2.curve(delay2, delay2, delay2, 1.0f);
                // The radius is the curve value scaled by each flight's ring size: 7.8, 10.4 or 13
                // pixels for flights 0, 1 and 2.
                float dist = expo * 13f * (0.6f + flight * 0.2f);
                // Groups are spread 45° apart, the curve value adds up to 1.25 rad of twist, and
                // the flights are fanned by −0.22, 0 or +0.22 rad.
                float ang = group * ((float) Math.PI * 2f / groups) + expo * 1.25f + (flight - 1) * 0.22f;

                float targetX = x + pivotX + (float) Math.cos(ang) * dist;
                // The vertical radius is squashed to 82%, and the flights are nudged by +1, 0 or
                // −1 pixel so the rows don't overlap.
                float targetY = y + pivotY + (float) Math.sin(ang) * dist * 0.82f + (1 - flight) * 1f;

                // Wing flutter in [−0.5, 0.5], offset by index so neighbours flap out of step; the
                // lower wings use half of it.
                float wingF = (float) Math.sin(i * 0.7f + time * 0.25f) * 0.5f;

                int wCol, bCol;
                float alpha;
                if (flight == 0) {
                    // Alpha ramps to its full value by tp = 1/3; the flights then cap at 0.9, 0.85
                    // or 0.6.
                    alpha = Math.min(1f, tp * 3f) * 0.9f;
                    wCol = 0xFFFFFF;
                    bCol = 0x888888;
                } else if (flight == 1) {
                    alpha = Math.min(1f, tp * 3f) * 0.85f;
                    wCol = 0xFF69B4;
                    bCol = 0x665566;
                } else {
                    alpha = Math.min(1f, tp * 3f) * 0.6f;
                    wCol = 0x9370DB;
                    bCol = 0x443344;
                }

                // Butterflies that have not started yet, or would land within 3 pixels of the edge
                // of the base box, are hidden instead of drawn partly outside it.
                if (tp <= 0.01f || targetX < x + xMargin || targetX >= x + baseWidth - 1 - xMargin ||
                        targetY < y + yMargin || targetY >= y + baseHeight - 1 - yMargin) {
                    hideButterfly(i);
                    continue;
                }

                bBody[i].visible = true;
                bBody[i].size(1, 1);
                bBody[i].x = targetX;
                bBody[i].y = targetY;
                bBody[i].color(bCol);
                bBody[i].am = alpha;

                bWingTL[i].visible = true;
                bWingTL[i].size(1, 1);
                bWingTL[i].x = targetX - 1 - wingF;
                bWingTL[i].y = targetY - 1;
                bWingTL[i].color(wCol);
                bWingTL[i].am = alpha * 0.7f;

                bWingTR[i].visible = true;
                bWingTR[i].size(1, 1);
                bWingTR[i].x = targetX + 1 + wingF;
                bWingTR[i].y = targetY - 1;
                bWingTR[i].color(wCol);
                bWingTR[i].am = alpha * 0.7f;

                bWingBL[i].visible = true;
                bWingBL[i].size(1, 1);
                bWingBL[i].x = targetX - 1 - wingF * 0.5f;
                bWingBL[i].y = targetY + 1;
                bWingBL[i].color(wCol);
                bWingBL[i].am = alpha * 0.55f;

                bWingBR[i].visible = true;
                bWingBR[i].size(1, 1);
                bWingBR[i].x = targetX + 1 + wingF * 0.5f;
                bWingBR[i].y = targetY + 1;
                bWingBR[i].color(wCol);
                bWingBR[i].am = alpha * 0.55f;
            }

            // Sparks only appear in the dispersal phase.
            for (int i = 0; i < 16; i++) {
                sparkDots[i].visible = false;
            }
        } else {
            // Maps progress 0.55 to 1 onto dp 0 to 1.
            float dp = (progress - gather) / (1f - gather);
            // Continues the twist from the 1.25 rad used as the gather offset, adding up to 0.35
            // rad more.
            float swirl = 1.25f + dp * 0.35f;
            // Falls off faster than linear; at dp 0.5 it is 0.5^1.5 ≈ 0.354.
            float fadeOut = (float) Math.pow(1f - dp, 1.5f);

            for (int i = 0; i < groups * stagger; i++) {
                int group = i / stagger;
                int flight = i % stagger;
                float baseDist = (0.6f + flight * 0.2f) * 13f;
                // Starts at the flight's full ring radius and drifts out by at most 1.5 pixels:
                // about 0.95 pixels at dp 0.5.
                float dist = baseDist + (float) (1.0 - Math.exp(-dp * 2.0)) * 1.5f;
                float ang = group * ((float) Math.PI * 2f / groups) + swirl + (flight - 1) * 0.22f;

                float targetX = x + pivotX + (float) Math.cos(ang) * dist;
                float targetY = y + pivotY + (float) Math.sin(ang) * dist * 0.82f + (1 - flight) * 1f;

                float wingF = (float) Math.sin(i * 0.7f + time * 0.25f) * 0.5f;

                int wCol, bCol;
                float brightness;
                if (flight == 0) {
                    brightness = 1f;
                    wCol = 0xFFFFFF;
                    bCol = 0x888888;
                } else if (flight == 1) {
                    brightness = 0.85f;
                    wCol = 0xFF69B4;
                    bCol = 0x665566;
                } else {
                    brightness = 0.6f;
                    wCol = 0x9370DB;
                    bCol = 0x443344;
                }
                // For example, flight 0 at dp 0.5 gives 1 × 0.75 × 0.354 ≈ 0.27.
                float alpha = brightness * (0.75f * fadeOut);

                // fadeOut reaches 0.03 once 1 − dp ≤ 0.0965, so every butterfly is hidden for
                // about the last 10% of the phase.
                if (fadeOut <= 0.03f || targetX < x + xMargin || targetX >= x + baseWidth - 1 - xMargin ||
                        targetY < y + yMargin || targetY >= y + baseHeight - 1 - yMargin) {
                    hideButterfly(i);
                    continue;
                }

                bBody[i].visible = true;
                bBody[i].size(1, 1);
                bBody[i].x = targetX;
                bBody[i].y = targetY;
                bBody[i].color(bCol);
                bBody[i].am = alpha;

                bWingTL[i].visible = true;
                bWingTL[i].size(1, 1);
                bWingTL[i].x = targetX - 1 - wingF;
                bWingTL[i].y = targetY - 1;
                bWingTL[i].color(wCol);
                bWingTL[i].am = alpha * 0.7f;

                bWingTR[i].visible = true;
                bWingTR[i].size(1, 1);
                bWingTR[i].x = targetX + 1 + wingF;
                bWingTR[i].y = targetY - 1;
                bWingTR[i].color(wCol);
                bWingTR[i].am = alpha * 0.7f;

                bWingBL[i].visible = true;
                bWingBL[i].size(1, 1);
                bWingBL[i].x = targetX - 1 - wingF * 0.5f;
                bWingBL[i].y = targetY + 1;
                bWingBL[i].color(wCol);
                bWingBL[i].am = alpha * 0.55f;

                bWingBR[i].visible = true;
                bWingBR[i].size(1, 1);
                bWingBR[i].x = targetX + 1 + wingF * 0.5f;
                bWingBR[i].y = targetY + 1;
                bWingBR[i].color(wCol);
                bWingBR[i].am = alpha * 0.55f;
            }

            for (int i = 0; i < 16; i++) {
                float sparkDelay = dp;
                // Each spark moves out from its fixed radius by up to 3 pixels, easing toward that
                // limit as dp grows.
                float expDistance = (float) (1.0 - Math.exp(-sparkDelay * 3.0)) * 3f + sparkDist[i];
                float angleOffset = sparkAngle[i];
                float fx = x + pivotX + (float) Math.cos(angleOffset) * expDistance;
                float fy = Interpolation.mulAdd((float) Math.sin(angleOffset), expDistance, 0.82f, y + pivotY);
                // Alpha grows until dp 0.2 and then decays; at dp 0.2 it is 1 × (1 − 0.2^0.6) ≈
                // 0.62, drawn at 0.7 of that, about 0.43.
                float growTime = Math.min(1f, dp * 5f);
                float decay = Math.max(0f, 1f - (float) Math.pow(dp, 0.6f));
                float sparkAlpha = decay * growTime;

                // Sparks use a tighter 2-pixel margin than the butterflies' 3, and faint ones are
                // hidden.
                if (sparkAlpha <= 0.02f || fx < x + 2 || fx >= x + baseWidth - 2 - 1 || fy < y + 2 || fy >= y + baseHeight - 2 - 1) {
                    sparkDots[i].visible = false;
                    continue;
                }
                sparkDots[i].visible = true;
                sparkDots[i].x = fx;
                sparkDots[i].y = fy;
                sparkDots[i].color(0x00F3FF);
                sparkDots[i].am = sparkAlpha * 0.7f;
            }
        }
    }

    /**
     * Keeps the base sprite aligned with this effect's position; the other blocks are re-placed in
     * animate() from x and y.
     */
    @Override
    public void layout() {
        if (baseSprite != null) {
            baseSprite.setPos(x, y);
        }
    }

    /**
     * Hides the base sprite outright once alpha drops to 0.01 or below, instead of drawing it
     * almost transparent.
     */
    @Override
    public void setBaseSpriteAlpha(float alpha) {
        if (baseSprite != null) {
            baseSprite.visible = alpha > 0.01f;
            baseSprite.setAlpha(alpha);
        }
    }

}
