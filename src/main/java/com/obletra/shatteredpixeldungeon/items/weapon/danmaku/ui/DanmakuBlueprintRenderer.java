/*
 * Static helpers that draw a blueprint-style panel for WndDanmakuPact out of one-pixel-grained
 * ColorBlock and GradientBlock pieces. The frame, grid and border masks go into the pact's bgGroup
 * and fgMaskGroup, while traces, arrowheads and socket plates go into its circuitGroup. The
 * jump-trace methods read slot positions from the pact, and the landscape variant also updates its
 * maxBottomY and topJumpCornerY, so the order in which jumps are drawn decides where each elbow
 * lands. The colour helpers give positional gradient colours, a lightened glow colour,
 * per-mutation badge colours and per-tier stroke colours.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.danmaku.ui;

import app.util.random.LevelEffectCallback;

import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.pact.DanmakuPactBuff;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.watabou.noosa.ColorBlock;
import com.watabou.noosa.Group;
import com.watabou.noosa.Visual;

public final class DanmakuBlueprintRenderer {

    /**
     * When vertical is true, stacked columns of heights 5, 5, 3 and 1 at x-4 to x-1 form a wedge
     * with its tip at x-1, and narrower glow columns sit on top of it. Animated wedges take a
     * gradient colour from (x, y) and a glow lightened from that colour; otherwise both colours
     * are fixed. When vertical is false, only a 1x3 stem at x-3 and a single dot at x-2 are drawn
     * in a flat grey.
     */
    public static void drawArrowhead(WndDanmakuPact pact, float x, float y, boolean vertical, boolean animated) {
        int color = animated ? getGradientColor(x, y) : 0xFFDDAA00;
        int glowColor = animated ? getLightenedColor(color) : 0xFFFFEE77;
        if (vertical) {
            Visual shadow2 = new GradientBlock(1, 5, x - 4, y, false, animated, color);
            shadow2.x = x - 4;
            shadow2.y = y - 2;
            shadow2.am = 0.5f;
            PixelScene.align(shadow2);
            pact.circuitGroup.add(shadow2);

            Visual shadow1 = new GradientBlock(1, 5, x - 3, y, false, animated, color);
            shadow1.x = x - 3;
            shadow1.y = y - 2;
            shadow1.am = 0.5f;
            PixelScene.align(shadow1);
            pact.circuitGroup.add(shadow1);

            Visual head = new GradientBlock(1, 3, x - 2, y, false, animated, color);
            head.x = x - 2;
            head.y = y - 1;
            head.am = 0.5f;
            PixelScene.align(head);
            pact.circuitGroup.add(head);

            Visual tip = new GradientBlock(1, 1, x - 1, y, false, animated, color);
            tip.x = x - 1;
            tip.y = y;
            tip.am = 0.5f;
            PixelScene.align(tip);
            pact.circuitGroup.add(tip);

            Visual glow2 = new GradientBlock(1, 3, x - 3, y, true, animated, glowColor);
            glow2.x = x - 3;
            glow2.y = y - 1;
            glow2.am = 0.9f;
            PixelScene.align(glow2);
            pact.circuitGroup.add(glow2);

            Visual glow1 = new GradientBlock(1, 1, x - 2, y, true, animated, glowColor);
            glow1.x = x - 2;
            glow1.y = y;
            glow1.am = 0.9f;
            PixelScene.align(glow1);
            pact.circuitGroup.add(glow1);
        } else {
            ColorBlock stem = new ColorBlock(1, 3, 0xFFB0BEC5);
            stem.x = x - 3;
            stem.y = y - 1;
            PixelScene.align(stem);
            Visual centerDot = LevelEffectCallback.addColorBlockToPublicGroup(pact.circuitGroup,
                    stem, 1, 1, 0xFFB0BEC5);
            centerDot.x = x - 2;
            centerDot.y = y;
            PixelScene.align(centerDot);
            pact.circuitGroup.add(centerDot);
        }
    }

    /**
     * Rebuilds both frame groups from scratch on each call, so calling it again after a resize
     * does not stack old pieces. A group that is null or already destroyed is skipped without
     * error.
     */
    public static void drawBlueprintFrame(WndDanmakuPact pact, int w, int h, int topMaskH, int bottomMaskH) {
        int lineGap = 12;

        if (pact.bgGroup != null && !pact.bgGroup.isDestroyed()) {
            // Destroying and then clearing the children is what stops repeated calls from leaking
            // or doubling the old visuals.
            pact.bgGroup.destroyChildren();
            pact.bgGroup.clear();

            Visual outer = new ColorBlock(w, h, 0xFFCFD6DC);
            outer.x = 0;
            outer.y = 0;
            pact.bgGroup.add(outer);

            Visual border = new ColorBlock(w - 2, h - 2, 0xFFF4F6F9);
            border.x = 1;
            border.y = 1;
            pact.bgGroup.add(border);

            // Grid lines start at 6 and repeat every lineGap pixels while short of w-4. For
            // example, w=100 gives vertical lines at 6, 18, ..., 90, which is 8 lines.
            for (int x = 6; x < w - 4; x += lineGap) {
                ColorBlock vLine = new ColorBlock(1, h - 6, 0xFFE2E7ED);
                vLine.x = x;
                vLine.y = 3;
                pact.bgGroup.add(vLine);
            }
            for (int y = 6; y < h - 4; y += lineGap) {
                ColorBlock hLine = new ColorBlock(w - 6, 1, 0xFFE2E7ED);
                hLine.x = 3;
                hLine.y = y;
                pact.bgGroup.add(hLine);
            }
        }

        if (pact.fgMaskGroup != null && !pact.fgMaskGroup.isDestroyed()) {
            pact.fgMaskGroup.destroyChildren();
            pact.fgMaskGroup.clear();

            // The top band of height topMaskH is filled and gridded with the same colours, start
            // offsets and spacing as bgGroup, so the mask lines up with the background grid
            // beneath it.
            Visual bgMask = new ColorBlock(w - 2, topMaskH - 1, 0xFFF4F6F9);
            bgMask.x = 1;
            bgMask.y = 1;
            pact.fgMaskGroup.add(bgMask);

            for (int x = 6; x < w - 4; x += lineGap) {
                ColorBlock vLine = new ColorBlock(1, topMaskH - 4, 0xFFE2E7ED);
                vLine.x = x;
                vLine.y = 3;
                pact.fgMaskGroup.add(vLine);
            }
            for (int y = 6; y < topMaskH - 2; y += lineGap) {
                ColorBlock hLine = new ColorBlock(w - 6, 1, 0xFFE2E7ED);
                hLine.x = 3;
                hLine.y = y;
                pact.fgMaskGroup.add(hLine);
            }

            Visual topBorder = new ColorBlock(w, 1, 0xFFCFD6DC);
            topBorder.x = 0;
            topBorder.y = 0;
            pact.fgMaskGroup.add(topBorder);

            Visual topShadow = new ColorBlock(w - 8, 1, 0xFF8FA3B0);
            topShadow.x = 4;
            topShadow.y = 4;
            pact.fgMaskGroup.add(topShadow);

            // The bottom band of height bottomMaskH gets a plain fill with no grid lines. Each
            // block in a chain is passed to the callback, which returns the next block, and only
            // the last block of each chain is added here directly with add.
            ColorBlock bottomInner = new ColorBlock(w - 2, bottomMaskH, 0xFFF4F6F9);
            bottomInner.x = 1;
            bottomInner.y = h - bottomMaskH;
            ColorBlock b2 = LevelEffectCallback.addColorBlockToPublicGroup(pact.fgMaskGroup, bottomInner, w, 1, 0xFFCFD6DC);
            b2.x = 0;
            b2.y = h - 1;
            Visual b3 = LevelEffectCallback.addColorBlockToPublicGroup(pact.fgMaskGroup, b2, w - 8, 1, 0xFF8FA3B0);
            b3.x = 4;
            b3.y = h - 5;
            pact.fgMaskGroup.add(b3);

            // The left and right edges span the full height h. Their inner shadow lines are inset
            // 4 pixels and shortened by 8 to match the top and bottom shadows.
            ColorBlock leftBorder = new ColorBlock(1, h, 0xFFCFD6DC);
            leftBorder.x = 0;
            leftBorder.y = 0;
            Visual l2 = LevelEffectCallback.addColorBlockToPublicGroup(pact.fgMaskGroup, leftBorder, 1, h, 0xFFCFD6DC);
            l2.x = w - 1;
            l2.y = 0;
            pact.fgMaskGroup.add(l2);

            ColorBlock leftShadow = new ColorBlock(1, h - 8, 0xFF8FA3B0);
            leftShadow.x = 4;
            leftShadow.y = 4;
            Visual l3 = LevelEffectCallback.addColorBlockToPublicGroup(pact.fgMaskGroup, leftShadow, 1, h - 8, 0xFF8FA3B0);
            l3.x = w - 5;
            l3.y = 4;
            pact.fgMaskGroup.add(l3);

            // The pins sit 5 pixels in from each corner. The far ones use w-9 and h-9 so that the
            // 5-pixel-wide pin base ends at w-5 or h-5.
            drawBrassPin(pact.fgMaskGroup, 5, 5);
            drawBrassPin(pact.fgMaskGroup, w - 9, 5);
            drawBrassPin(pact.fgMaskGroup, 5, h - 9);
            drawBrassPin(pact.fgMaskGroup, w - 9, h - 9);
        }
    }

    /**
     * Builds a pin from three layers: a 5x1 base row at y+4, a 4x4 body at (x, y) and a 2x2
     * highlight offset by one pixel. Only the final highlight is passed to group.add here; the
     * earlier layers go through the callback chain.
     */
    public static void drawBrassPin(Group group, float x, float y) {
        ColorBlock d1 = new ColorBlock(5, 1, 0xFFCFD8DC);
        d1.x = x;
        d1.y = y + 4;
        ColorBlock b1 = LevelEffectCallback.addColorBlockToGroup(group, d1, 4, 4, 0xFFD4AF37);
        b1.x = x;
        b1.y = y;
        Visual p1 = LevelEffectCallback.addColorBlockToGroup(group, b1, 2, 2, 0xFFFFF9C4);
        p1.x = x + 1;
        p1.y = y + 1;
        group.add(p1);
    }

    /**
     * The parameter named vertical picks gradient versus fixed colours; animated picks per-pixel
     * drawing versus one flat line. The animated loop runs once per whole pixel, so a fractional w
     * such as 3.5 still gives 4 columns, each with a 1x3 shadow centred on y and a 1x1 glow on y.
     */
    public static void drawHorizontalTrace(WndDanmakuPact pact, float x, float y, float w, boolean animated, boolean vertical) {
        if (animated) {
            for (int dx = 0; dx < w; dx++) {
                float currentX = x + dx;
                int color = vertical ? getGradientColor(currentX, y) : 0xFFDDAA00;
                Visual shadow = new GradientBlock(1, 3, currentX, y, false, vertical, color);
                shadow.x = currentX;
                shadow.y = y - 1;
                shadow.am = 0.5f;
                PixelScene.align(shadow);
                pact.circuitGroup.add(shadow);

                int lineColor = vertical ? getLightenedColor(color) : 0xFFFFEE77;
                Visual glow = new GradientBlock(1, 1, currentX, y, true, vertical, lineColor);
                glow.x = currentX;
                glow.y = y;
                glow.am = 0.9f;
                PixelScene.align(glow);
                pact.circuitGroup.add(glow);
            }
        } else {
            Visual line = new ColorBlock(w, 1, 0xFFB0BEC5);
            line.x = x;
            line.y = y;
            PixelScene.align(line);
            pact.circuitGroup.add(line);
        }
    }

    /**
     * Draws a three-leg dashed route: down or up from the start to an elbow row, across to the
     * target slot, then up to an arrowhead that points into the slot. An endIdx outside both
     * maxSlots and slotBulletX draws nothing.
     */
    public static void drawLandscapeJumpTrace(WndDanmakuPact pact, float startX, float startY, int endIdx, int mutationId) {
        if (endIdx < 0 || endIdx >= pact.buff.maxSlots || endIdx >= pact.slotBulletX.length) {
            return;
        }
        float endX = pact.slotBulletX[endIdx] + 16;
        float endY = pact.centerY + 16;
        // The elbow goes below everything drawn so far and below the previous jump's elbow. Moving
        // topJumpCornerY 6 pixels further down stacks later jumps beneath this one instead of on
        // top of it.
        float elbowY = Math.max(pact.maxBottomY + 4, pact.topJumpCornerY);
        pact.topJumpCornerY = elbowY + 6;
        // Raising maxBottomY to 16 below the elbow reserves room, so the next jump's elbow (at
        // least maxBottomY+4) clears this one too.
        if (elbowY + 16 > pact.maxBottomY) pact.maxBottomY = elbowY + 16;

        int traceColor = getTierStrokeColor(mutationId);
        int shadow = getTierSoftColor(mutationId);
        // Tier 0 uses 4-pixel steps and other tiers use 3-pixel steps, each dash being step-1
        // long. The last dash is clipped to the range end: with y1=0, y2=5 and step 4, dashes
        // start at 0 (length 3) and 4 (length 2).
        int step = mutationId == 0 ? 4 : 3;
        float y1 = Math.min(startY, elbowY), y2 = Math.max(startY, elbowY);
        for (float y = y1; y <= y2; y += step) {
            Visual v = new ColorBlock(1, Math.min(step - 1, y2 - y + 1), traceColor);
            v.x = startX;
            v.y = y;
            PixelScene.align(v);
            pact.circuitGroup.add(v);
        }
        float x1 = Math.min(startX, endX), x2 = Math.max(startX, endX);
        for (float x = x1; x <= x2; x += step) {
            Visual h = new ColorBlock(Math.min(step - 1, x2 - x + 1), 1, traceColor);
            h.x = x;
            h.y = elbowY;
            PixelScene.align(h);
            pact.circuitGroup.add(h);
        }
        // The final leg begins at endY+4 because the arrowhead takes up rows endY to endY+3. If
        // the elbow lies above endY+4, this loop draws nothing.
        float y3 = endY + 4;
        for (float y = y3; y <= elbowY; y += step) {
            Visual v = new ColorBlock(1, Math.min(step - 1, elbowY - y + 1), traceColor);
            v.x = endX;
            v.y = y;
            PixelScene.align(v);
            pact.circuitGroup.add(v);
        }
        // The arrowhead rows are 1, 3 and 5 wide, centred on endX and widening downward, so the
        // tip at endY points up. A 3-wide row in the soft tier colour closes it at endY+3.
        ColorBlock a = new ColorBlock(1, 1, traceColor);
        a.x = endX;
        a.y = endY;
        PixelScene.align(a);
        ColorBlock a1 = LevelEffectCallback.addColorBlockToPublicGroup(pact.circuitGroup, a, 3, 1, traceColor);
        a1.x = endX - 1;
        a1.y = endY + 1;
        PixelScene.align(a1);
        ColorBlock a2 = LevelEffectCallback.addColorBlockToPublicGroup(pact.circuitGroup, a1, 5, 1, traceColor);
        a2.x = endX - 2;
        a2.y = endY + 2;
        PixelScene.align(a2);
        Visual s1 = LevelEffectCallback.addColorBlockToPublicGroup(pact.circuitGroup, a2, 3, 1, shadow);
        s1.x = endX - 1;
        s1.y = endY + 3;
        PixelScene.align(s1);
        pact.circuitGroup.add(s1);
    }

    /**
     * Adds a dashed vertical run at targetX between startY and endY, then hands off to
     * drawPortraitJumpTrace starting from (targetX, endY). The remaining route is therefore drawn
     * from that lower or upper point rather than from the original start.
     */
    public static void drawPortraitBypassJumpTrace(WndDanmakuPact pact, float targetX, float startY, float endY, int endIdx, int mutationId) {
        int traceColor = getTierStrokeColor(mutationId);
        int step = mutationId == 0 ? 4 : 3;
        float y1 = Math.min(startY, endY), y2 = Math.max(startY, endY);
        for (float y = y1; y <= y2; y += step) {
            Visual v = new ColorBlock(1, Math.min(step - 1, y2 - y + 1), traceColor);
            v.x = targetX;
            v.y = y;
            PixelScene.align(v);
            pact.circuitGroup.add(v);
        }
        drawPortraitJumpTrace(pact, targetX, endY, endIdx, mutationId);
    }

    /**
     * Drops straight from startX to the slot's centre row, then runs horizontally to x=35 and ends
     * in a left-pointing arrowhead. The index check matches drawPortraitJumpTrace but tests
     * slotCenterY instead of slotBulletX.
     */
    public static void drawPortraitDirectDownJumpTrace(WndDanmakuPact pact, float startX, float startY, int endIdx, int mutationId) {
        if (endIdx < 0 || endIdx >= pact.buff.maxSlots || endIdx >= pact.slotCenterY.length) {
            return;
        }
        float endY = pact.slotCenterY[endIdx];
        int traceColor = getTierStrokeColor(mutationId);
        int shadow = getTierSoftColor(mutationId);
        int step = mutationId == 0 ? 4 : 3;
        float y1 = Math.min(startY, endY), y2 = Math.max(startY, endY);
        for (float y = y1; y <= y2; y += step) {
            Visual v = new ColorBlock(1, Math.min(step - 1, y2 - y + 1), traceColor);
            v.x = startX;
            v.y = y;
            PixelScene.align(v);
            pact.circuitGroup.add(v);
        }
        float targetX = 35;
        float x1 = Math.min(targetX, startX), x2 = Math.max(targetX, startX);
        for (float x = x1; x <= x2; x += step) {
            Visual h = new ColorBlock(Math.min(step - 1, x2 - x + 1), 1, traceColor);
            h.x = x;
            h.y = endY;
            PixelScene.align(h);
            pact.circuitGroup.add(h);
        }
        // The columns at x=31, 32 and 33 have heights 1, 3 and 5 centred on endY, so the tip at 31
        // points left. The soft-colour column at 34 meets the horizontal run, which stops at 35.
        ColorBlock a = new ColorBlock(1, 1, traceColor);
        a.x = 31;
        a.y = endY;
        PixelScene.align(a);
        ColorBlock a1 = LevelEffectCallback.addColorBlockToPublicGroup(pact.circuitGroup, a, 1, 3, traceColor);
        a1.x = 32;
        a1.y = endY - 1;
        PixelScene.align(a1);
        ColorBlock a2 = LevelEffectCallback.addColorBlockToPublicGroup(pact.circuitGroup, a1, 1, 5, traceColor);
        a2.x = 33;
        a2.y = endY - 2;
        PixelScene.align(a2);
        Visual s1 = LevelEffectCallback.addColorBlockToPublicGroup(pact.circuitGroup, a2, 1, 3, shadow);
        s1.x = 34;
        s1.y = endY - 1;
        PixelScene.align(s1);
        pact.circuitGroup.add(s1);
    }

    /**
     * Routes right along startY to a vertical rail, along the rail to the slot's centre row, then
     * left to x=35, where the same left-pointing arrowhead as the direct-down trace is drawn.
     */
    public static void drawPortraitJumpTrace(WndDanmakuPact pact, float startX, float startY, int endIdx, int mutationId) {
        if (endIdx < 0 || endIdx >= pact.buff.maxSlots || endIdx >= pact.slotCenterY.length) {
            return;
        }
        float endY = pact.slotCenterY[endIdx];
        // rail shifts right per tier, kept inside the window width
        float railX = Math.max(102f,
                Math.min(Math.min(176, PixelScene.uiCamera.width - 6) - 12, mutationId * 5 + 104f));
        float y1 = Math.min(startY, endY), y2 = Math.max(startY, endY);
        int traceColor = getTierStrokeColor(mutationId);
        int shadow = getTierSoftColor(mutationId);
        int step = mutationId == 0 ? 4 : 3;
        // The first leg is drawn along startY and the rail leg spans both rows, so the rail joins
        // the two horizontal legs whichever of startY and endY is lower.
        float x1 = Math.min(startX, railX), x2 = Math.max(startX, railX);
        for (float x = x1; x <= x2; x += step) {
            Visual h = new ColorBlock(Math.min(step - 1, x2 - x + 1), 1, traceColor);
            h.x = x;
            h.y = startY;
            PixelScene.align(h);
            pact.circuitGroup.add(h);
        }
        for (float y = y1; y <= y2; y += step) {
            Visual v = new ColorBlock(1, Math.min(step - 1, y2 - y + 1), traceColor);
            v.x = railX;
            v.y = y;
            PixelScene.align(v);
            pact.circuitGroup.add(v);
        }
        float targetX = 35;
        x1 = Math.min(targetX, railX);
        x2 = Math.max(targetX, railX);
        for (float x = x1; x <= x2; x += step) {
            Visual h = new ColorBlock(Math.min(step - 1, x2 - x + 1), 1, traceColor);
            h.x = x;
            h.y = endY;
            PixelScene.align(h);
            pact.circuitGroup.add(h);
        }
        ColorBlock a = new ColorBlock(1, 1, traceColor);
        a.x = 31;
        a.y = endY;
        PixelScene.align(a);
        ColorBlock a1 = LevelEffectCallback.addColorBlockToPublicGroup(pact.circuitGroup, a, 1, 3, traceColor);
        a1.x = 32;
        a1.y = endY - 1;
        PixelScene.align(a1);
        ColorBlock a2 = LevelEffectCallback.addColorBlockToPublicGroup(pact.circuitGroup, a1, 1, 5, traceColor);
        a2.x = 33;
        a2.y = endY - 2;
        PixelScene.align(a2);
        Visual s1 = LevelEffectCallback.addColorBlockToPublicGroup(pact.circuitGroup, a2, 1, 3, shadow);
        s1.x = 34;
        s1.y = endY - 1;
        PixelScene.align(s1);
        pact.circuitGroup.add(s1);
    }

    /**
     * Fills a size-by-size square and outlines its top, left and right edges in the border colour.
     * The bottom row uses the shadow colour. For size 8 at x, the right edge sits at x+7 and the
     * bottom row at y+7.
     */
    public static void drawSmallSocketPlate(WndDanmakuPact pact, float x, float y, int size, int fill, int border, int shadow) {
        ColorBlock c = new ColorBlock(size, size, fill);
        c.x = x;
        c.y = y;
        PixelScene.align(c);
        ColorBlock b1 = LevelEffectCallback.addColorBlockToPublicGroup(pact.circuitGroup, c, size, 1, border);
        b1.x = x;
        b1.y = y;
        PixelScene.align(b1);
        ColorBlock b2 = LevelEffectCallback.addColorBlockToPublicGroup(pact.circuitGroup, b1, 1, size, border);
        b2.x = x;
        b2.y = y;
        PixelScene.align(b2);
        ColorBlock b3 = LevelEffectCallback.addColorBlockToPublicGroup(pact.circuitGroup, b2, 1, size, border);
        b3.x = x + size - 1;
        b3.y = y;
        PixelScene.align(b3);
        Visual b4 = LevelEffectCallback.addColorBlockToPublicGroup(pact.circuitGroup, b3, size, 1, shadow);
        b4.x = x;
        b4.y = y + size - 1;
        PixelScene.align(b4);
        pact.circuitGroup.add(b4);
    }

    /**
     * Mirrors drawHorizontalTrace along the y axis. In the animated case, each row gets a 3x1
     * shadow starting at x-1 and a 1x1 glow at x, and a fractional h rounds up to whole rows.
     */
    public static void drawVerticalTrace(WndDanmakuPact pact, float x, float y, float h, boolean animated, boolean vertical) {
        if (animated) {
            for (int dy = 0; dy < h; dy++) {
                float currentY = y + dy;
                int color = vertical ? getGradientColor(x, currentY) : 0xFFDDAA00;
                Visual shadow = new GradientBlock(3, 1, x, currentY, false, vertical, color);
                shadow.x = x - 1;
                shadow.y = currentY;
                shadow.am = 0.5f;
                PixelScene.align(shadow);
                pact.circuitGroup.add(shadow);

                int lineColor = vertical ? getLightenedColor(color) : 0xFFFFEE77;
                Visual glow = new GradientBlock(1, 1, x, currentY, true, vertical, lineColor);
                glow.x = x;
                glow.y = currentY;
                glow.am = 0.9f;
                PixelScene.align(glow);
                pact.circuitGroup.add(glow);
            }
        } else {
            Visual line = new ColorBlock(1, h, 0xFFB0BEC5);
            line.x = x;
            line.y = y;
            PixelScene.align(line);
            pact.circuitGroup.add(line);
        }
    }

    /**
     * Gives the gradient with no time shift, so a colour depends only on the screen position x+y.
     */
    public static int getGradientColor(float x, float y) {
        return getGradientColorForTime(x, y, 0f);
    }

    public static int getGradientColorForTime(float x, float y, float timeOffset) {
        // Java's float remainder keeps the sign of the dividend, so the correction on the next
        // line maps negative t back into [0, 220). The gradient therefore repeats every 220 pixels
        // of x+y.
        float t = (x + y - timeOffset - 80f) % 220f;
        float ratio = (t < 0 ? t + 220f : t) / 220f;
        float bEnd = 212f;
        float localR;
        int g;
        float bStart;
        // The first half of the cycle blends from (green 145, blue 234) to (188, 212), and the
        // second half blends from (188, 212) to (131, 143), so the two halves meet at ratio 0.5.
        // For example, x+y=300 gives t=0 and ratio 0, which yields green 145 and blue 234, or
        // 0xFF0091EA.
        if (ratio < 0.5f) {
            localR = ratio * 2f;
            float inv = 1f - localR;
            g = (int) (188f * localR + 145f * inv);
            bStart = inv * 234f;
        } else {
            localR = (ratio - 0.5f) * 2f;
            float inv = 1f - localR;
            g = (int) (131f * localR + 188f * inv);
            bStart = inv * 212f;
            bEnd = 143f;
        }
        // red channel stays zero
        return (int) (localR * bEnd + bStart) | (g << 8 | 0xFF000000);
    }

    /**
     * Moves each channel 40% of the way toward 255 and forces full alpha, ignoring the input
     * alpha. For example, a channel of 100 becomes 100+155*0.4=162, and 255 stays 255.
     */
    public static int getLightenedColor(int color) {
        int r = (color >> 16) & 0xFF;
        int g = (color >> 8) & 0xFF;
        int b = color & 0xFF;
        float ratio = 0.4f;
        int nr = (int) (r + (255 - r) * ratio);
        int ng = (int) (g + (255 - g) * ratio);
        int nb = (int) (b + (255 - b) * ratio);
        return 0xFF000000 | (nr << 16) | (ng << 8) | nb;
    }

    /**
     * The null check must come first because switching on a null enum throws NullPointerException.
     * Null and NONE share one colour, and any type not listed falls to default. The three badge
     * methods use the same case layout, so adding a mutation type means adding a case to each of
     * them.
     */
    public static int getMutationBadgeBg(DanmakuPactBuff.MutationType type) {
        if (type == null || type == DanmakuPactBuff.MutationType.NONE) {
            return 0xFFE0F2F1;
        }
        switch (type) {
            case IMPACT:
                return 0xFFFFF3E0;
            case CHAOS:
                return 0xFFFCE4EC;
            case ELEMENTAL:
                return 0xFFE8F5E9;
            case HOMING:
                return 0xFFF1F8E9;
            case ACCELERATION:
                return 0xFFFFFDE7;
            case ECHO:
                return 0xFFF3E5F5;
            case OVERCLOCK:
                return 0xFFFFEBEE;
            default:
                return 0xFFE0F7FA;
        }
    }

    /**
     * Gives the badge outline colour and is keyed the same way as getMutationBadgeBg, with null
     * and NONE sharing one colour and unlisted types falling to default.
     */
    public static int getMutationBadgeBorder(DanmakuPactBuff.MutationType type) {
        if (type == null || type == DanmakuPactBuff.MutationType.NONE) {
            return 0xFF80CBC4;
        }
        switch (type) {
            case IMPACT:
                return 0xFFFFA726;
            case CHAOS:
                return 0xFFEC407A;
            case ELEMENTAL:
                return 0xFF66BB6A;
            case HOMING:
                return 0xFF9CCC65;
            case ACCELERATION:
                return 0xFFFFD54F;
            case ECHO:
                return 0xFFAB47BC;
            case OVERCLOCK:
                return 0xFFEF5350;
            default:
                return 0xFF26C6DA;
        }
    }

    /**
     * Gives the badge text colour and is keyed the same way as the other two badge methods.
     */
    public static int getMutationBadgeText(DanmakuPactBuff.MutationType type) {
        if (type == null || type == DanmakuPactBuff.MutationType.NONE) {
            return 0xFF00695C;
        }
        switch (type) {
            case IMPACT:
                return 0xFFE65100;
            case CHAOS:
                return 0xFFAD1457;
            case ELEMENTAL:
                return 0xFF2E7D32;
            case HOMING:
                return 0xFF558B2F;
            case ACCELERATION:
                return 0xFFF57F17;
            case ECHO:
                return 0xFF6A1B9A;
            case OVERCLOCK:
                return 0xFFC62828;
            default:
                return 0xFF00838F;
        }
    }

    /**
     * Ids 0 to 3 each get their own stroke colour, and every other id, negative ones included,
     * falls to default. The jump traces use this colour for their dashes and for the arrowhead
     * rows.
     */
    public static int getTierStrokeColor(int mutationId) {
        switch (mutationId) {
            case 0:
                return 0xFF1A365D;
            case 1:
                return 0xFFC62828;
            case 2:
                return 0xFF2E7D32;
            case 3:
                return 0xFF6A1B9A;
            default:
                return 0xFFD84315;
        }
    }

    /**
     * Pairs with getTierStrokeColor using the same id keys. The jump traces use this softer colour
     * only for the last row or column of their arrowheads.
     */
    public static int getTierSoftColor(int mutationId) {
        switch (mutationId) {
            case 0:
                return 0xFF2B6CB0;
            case 1:
                return 0xFFE57373;
            case 2:
                return 0xFF81C784;
            case 3:
                return 0xFFBA68C8;
            default:
                return 0xFFFFB74D;
        }
    }
}
