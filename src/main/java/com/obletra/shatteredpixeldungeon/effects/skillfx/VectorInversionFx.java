/*
 * Draws a spatial field effect centred on one level cell, using the inherited back, front and
 * frontGlow canvases in layers. The public trigger methods record short-lived pulse objects
 * stamped with the current effect time, and most of them also queue a momentum stream that flies
 * toward the field centre. render(t) draws the field and the centre core, then walks each pulse
 * list and removes any entry older than its lifetime. The effect stays ACTIVE until
 * triggerCollapse switches it to COLLAPSING; after that, triggers are ignored, the field shrinks,
 * a shockwave plays, and finished() eventually reports true. update() redraws at a reduced rate
 * while nothing is animating.
 */
package com.obletra.shatteredpixeldungeon.effects.skillfx;

import com.watabou.noosa.Game;

import java.util.ArrayList;

/*
 * VectorInversionFx — 「矢量翻转」的场域特效。
 *
 *   • 底部一层柔软的椭圆「墨色力场晕染」
 *   • 上下两侧沿流线移动的方向箭头（上下方向相反）
 *   • 中心力矩核心：两段反向旋转的弧 + 四角星
 *   • 塌缩时的激波弧与放射矛
 */
public class VectorInversionFx extends SmoothSkillFx {

    /**
     * The collapse shrink lasts 0.24 s and the shockwave runs a further 0.84 s, ending at 1.08 s
     * after collapse; 1.13 s therefore leaves a short margin after the last shock frame. While
     * ACTIVE this never returns true.
     */
    @Override
    public boolean finished(float t) {
        // collapseStart stays at -1 until triggerCollapse stamps it, so this guard blocks a finish
        // before a real start time exists.
        return phase == Phase.COLLAPSING && collapseStart >= 0
                && (t - collapseStart >= 1.1299999f);
    }

    /**
     * The switch runs one way only: triggerCollapse moves ACTIVE to COLLAPSING, and no code moves
     * it back.
     */
    public enum Phase { ACTIVE, COLLAPSING }

    /* 展开时的星轨弧：半径比例、起始角、终止角、透明度 */
    private static final float[][] ASTRO_ARCS = {
        {0.92f, 0.18f, 0.74f, 0.46f},
        {1.00f, 1.12f, 1.72f, 0.38f},
        {0.88f, 2.05f, 2.52f, 0.36f},
        {0.96f, 3.22f, 3.86f, 0.46f},
        {1.02f, 4.30f, 4.88f, 0.38f},
        {0.90f, 5.25f, 5.76f, 0.34f},
    };
    /**
     * Indexed row by row in parallel with ASTRO_ARCS, so both arrays must keep the same length of
     * six.
     */
    private static final int[] ASTRO_COLS = { 0xF8D686, 0x62ECFF, 0xCCDAEE, 0xF8D686, 0x62ECFF, 0xCCDAEE };

    /* 塌缩时的放射矛：角度、长度（以 60 世界单位半径为基准）、宽度 */
    private static final float[][] COLLAPSE_LANCES = {
        { 0.10f, 58f, 1.80f }, { 0.68f, 45f, 1.30f },
        { 1.32f, 40f, 1.50f }, { 2.04f, 52f, 1.70f },
        { 2.74f, 60f, 1.90f }, { 3.46f, 48f, 1.40f },
        { 4.28f, 42f, 1.60f }, { 5.16f, 55f, 1.80f },
        { 5.78f, 46f, 1.30f },
    };
    /**
     * Indexed in parallel with COLLAPSE_LANCES, nine entries each. Table lengths are rescaled by
     * rxWorld / 60 in render; for example, a radius of 3 cells gives rxWorld 48, so a length of 58
     * becomes 46.4.
     */
    private static final int[] LANCE_COLS = { 0x62ECFF, 0xF8D686, 0xFFFFFF, 0x62ECFF, 0xF8D686, 0xFFFFFF, 0xE0C6FF, 0x62ECFF, 0xF8D686 };

    /* 状态 */
    private Phase phase = Phase.ACTIVE;
    /**
     * Clamped strength of the centre core; the core is drawn only when this exceeds 0.02 or a
     * collapse is under way.
     */
    private float momentumRatio = 0f;
    /**
     * -1 means no collapse yet; otherwise it holds the effect time at which triggerCollapse ran.
     */
    private float collapseStart = -1f;

    /**
     * Forced to at least 1 so the cell-to-column and cell-to-row math never divides by zero.
     */
    private final int levelWidth;
    private final boolean playOpen;
    /**
     * World centre of the source cell at 16 units per cell, offset by half a cell to sit in the
     * middle of the tile.
     */
    private final float fcx, fcy;
    /**
     * The vertical radius is 0.88 of the horizontal one, which flattens the field into an ellipse.
     */
    private final float rxWorld, ryWorld;

    /**
     * Seconds since the last full update; triggers set it to 99 so the next update() takes the
     * full path at once.
     */
    private float redrawAccum = 0f;

    /**
     * Filled by the trigger methods and drained in render once each entry outlives its lifetime.
     */
    private final ArrayList<MomentumStream> streams = new ArrayList<>();
    private final ArrayList<MovePulse> movePulses = new ArrayList<>();
    private final ArrayList<BuffFlipPulse> buffPulses = new ArrayList<>();
    private final ArrayList<ProjectileReversalPulse> projPulses = new ArrayList<>();

    /* 临时缓冲，避免每帧分配 */
    private final float[] tmpX = new float[20];
    /**
     * Shared point buffers: drawCrescentArc caps itself at 20 points, the flow lines use 15 and
     * drawMomentumStream uses 9, so nothing writes past index 19.
     */
    private final float[] tmpY = new float[20];
    private final float[] tmpW = new float[20];
    /**
     * drawDiamond fills 4 slots and the projectile frame fills 5, one of which repeats the first
     * point to close the outline.
     */
    private final float[] qx = new float[6], qy = new float[6];

    /* ---------- 静态工厂：创建并播放特效 ---------- */
    public static VectorInversionFx show(int cell, int levelW, int radiusCells, boolean playOpenSequence) {
        // The public factory always builds the non-realtime variant and starts playback at once.
        VectorInversionFx fx = new VectorInversionFx(cell, levelW, radiusCells, playOpenSequence, false);
        fx.play();
        return fx;
    }

    private VectorInversionFx(int cell, int levelW, int radiusCells, boolean playOpenSeq, boolean realtime) {
        // The canvas is a square of side max(176, (2r+3)*16). A radius of 3 gives 144, which is
        // raised to 176; a radius of 5 gives 208.
        super(Math.max(176, (radiusCells * 2 + 3) * 16), Math.max(176, (radiusCells * 2 + 3) * 16),
                true, 2f, 1.25f, realtime);
        this.levelWidth = Math.max(1, levelW);
        this.playOpen = playOpenSeq;
        fcx = (cell % levelWidth + 0.5f) * 16f;
        fcy = (cell / levelWidth + 0.5f) * 16f;
        rxWorld = radiusCells * 16f;
        ryWorld = rxWorld * 0.88f;
        float side = Math.max(176, (radiusCells * 2 + 3) * 16) * 0.5f;
        // Places the canvas origin half a side up and left of the centre, so the field sits in the
        // middle of the canvas.
        originAll(fcx - side, fcy - side);
        // Without the opening sequence, time starts at 0.4 s. That is past both the 0.24 s open
        // ramp and the 0.32 s busy window, so the first frame drawn by redraw() already shows the
        // field fully open.
        if (!realtime) {
            time = playOpen ? 0f : 0.4f;
            redraw();
        }
    }

    public Phase getPhase() {
        return phase;
    }

    /* ===================== 公共触发 API ===================== */

    /** 设置动量比例（影响中心核心的强度）。 */
    public void setMomentumRatio(float ratio) {
        // Clamped to 0..1; this does not change the phase.
        this.momentumRatio = SmoothCanvas.clamp(ratio);
    }

    /** 在目标格触发一次增益翻转脉冲，并从该处向场心发出一道流光。 */
    public void triggerBuffInversion(int targetCell) {
        // Ignored once collapsing, so no new pulses appear during the shockwave.
        if (phase != Phase.ACTIVE) return;
        BuffFlipPulse pulse = new BuffFlipPulse();
        pulse.wx = cellX(targetCell);
        pulse.wy = cellY(targetCell);
        pulse.startTime = time;
        buffPulses.add(pulse);
        // The stream starts at the target cell and curves into the field centre.
        addMomentumStream(pulse.wx, pulse.wy, 0xB072FF);
    }

    /** 触发「动量塌缩」（只驱动视觉）。 */
    public void triggerCollapse(float ratio) {
        // A repeat call is ignored, so collapseStart keeps the time of the first collapse.
        if (phase == Phase.COLLAPSING) return;
        // A floor of 0.15 keeps the core visible during collapse even when the ratio passed in is
        // 0.
        momentumRatio = Math.max(0.15f, SmoothCanvas.clamp(ratio));
        phase = Phase.COLLAPSING;
        collapseStart = time;
        redrawAccum = 99f;
    }
    /**
     * Records the move in world coordinates; the stream starts from the destination cell, and the
     * collision flag chooses both the stream colour and the drawing branch in render.
     */
    public void triggerMoveInversion(int from, int to, boolean isCollision) {
        if (phase != Phase.ACTIVE) return;
        MovePulse pulse = new MovePulse();
        pulse.x0 = cellX(from);
        pulse.y0 = cellY(from);
        pulse.x1 = cellX(to);
        pulse.y1 = cellY(to);
        pulse.isCollision = isCollision;
        pulse.startTime = time;
        movePulses.add(pulse);
        addMomentumStream(pulse.x1, pulse.y1, isCollision ? 0xF8D686 : 0x62ECFF);
    }
    /**
     * Takes world coordinates directly: (gx, gy) is where the frame and star appear, and the
     * chevrons point from there toward (ax, ay). An accentCol of 0 falls back to the default
     * accent.
     */
    public void triggerPhaseGateFlash(float gx, float gy, float ax, float ay, int accentCol) {
        if (phase != Phase.ACTIVE) return;
        ProjectileReversalPulse pulse = new ProjectileReversalPulse();
        pulse.gx = gx; pulse.gy = gy; pulse.ax = ax; pulse.ay = ay;
        pulse.accentCol = accentCol != 0 ? accentCol : 0x62ECFF;
        pulse.startTime = time;
        projPulses.add(pulse);
        redrawAccum = 99f;
        addMomentumStream(gx, gy, 0xF8D686);
    }
    /**
     * The flash is drawn halfway between the gate and avatar cells, with the chevrons aiming at
     * the gate cell. Its accent is entry 1 of the MirrorCoatingFx palette for the source.
     */
    public void triggerProjectileReversal(int gateCell, int avatarCell, Object source) {
        if (phase != Phase.ACTIVE) return;
        float cx = cellX(gateCell), cy = cellY(gateCell);
        float ax = cellX(avatarCell), ay = cellY(avatarCell);
        triggerPhaseGateFlash((cx + ax) * 0.5f, (cy + ay) * 0.5f, cx, cy,
                MirrorCoatingFx.paletteForSource(source)[1]);
    }

    /* ===================== 更新 ===================== */

    /* 没有动画进行时，只按较低频率重绘 */
    @Override
    public void update() {
        // The effect counts as busy while collapsing, during the first 0.32 s of an opening
        // sequence, or while any pulse or stream list is non-empty.
        boolean busy = phase == Phase.COLLAPSING || (playOpen && time < 0.32f)
                || !streams.isEmpty() || !movePulses.isEmpty()
                || !buffPulses.isEmpty() || !projPulses.isEmpty();
        float elapsed = Game.elapsed;
        redrawAccum += elapsed;
        // When idle, time keeps advancing but super.update() is skipped until 0.09 s has built up,
        // which gives about 11 full updates per second.
        if (!busy && redrawAccum < 0.09f) {
            time += elapsed;
            if (finished(time)) end();
            return;
        }
        // Resetting the accumulator here also clears the 99 that the triggers set to force this
        // pass.
        redrawAccum = 0f;
        super.update();
    }

    /* ===================== 辅助 ===================== */

    private void addMomentumStream(float x0, float y0, int col) {
        MomentumStream stream = new MomentumStream();
        stream.x0 = x0;
        stream.y0 = y0;
        stream.col = col;
        stream.startTime = time;
        streams.add(stream);
    }

    /**
     * Column centre in world units; for example, with levelWidth 32, cell 70 is column 6, which
     * gives (6 + 0.5) * 16 = 104.
     */
    private float cellX(int cell) {
        return (cell % levelWidth + 0.5f) * 16f;
    }

    /**
     * Row centre; with levelWidth 32, cell 70 is row 2, which gives 40.
     */
    private float cellY(int cell) {
        return (cell / levelWidth + 0.5f) * 16f;
    }

    /**
     * Quartic ease-out, 1 - (1 - x)^4; x = 0.5 gives 1 - 0.0625 = 0.9375, so most of the motion
     * happens early.
     */
    private static float eoutPow4(float x) {
        float inv = 1f - SmoothCanvas.clamp(x);
        return 1f - inv * inv * inv * inv;
    }

    /** 流线箭头在两端的淡入淡出。 */
    public static float streamlineArrowEdgeFade(float progress) {
        // Fades in over the first 18% of progress and out over the last 18%, holding 1 in between;
        // at p = 0.09 each ramp input is 0.5.
        float p = SmoothCanvas.clamp(progress);
        float fadeIn = SmoothCanvas.smoothstep(SmoothCanvas.clamp(p / 0.18f));
        return SmoothCanvas.smoothstep(SmoothCanvas.clamp((1f - p) / 0.18f)) * fadeIn;
    }

    /** 流线箭头沿流线的循环进度（0..1），不同流线错开相位。 */
    public static float streamlineArrowProgress(float t, int lane) {
        // Advances 0.18 cycles per second, so one pass along a streamline takes about 5.6 s. Each
        // lane is offset by 0.45; at t = 0, lane 1 sits at 0.7. Negative remainders are wrapped
        // back into 0..1.
        float p = (lane * 0.45f + (t * 0.18f + 0.25f)) % 1f;
        return p < 0f ? p + 1f : p;
    }

    /** 把进度映射到流线参数 u（-0.96..0.96），方向由 dir 决定。 */
    public static float streamlineArrowU(float progress, float dir) {
        // With dir = -1, progress 0 maps to u = 0.96, so that side runs from the positive end
        // toward the negative end.
        return (SmoothCanvas.clamp(progress) * 2f - 1f) * dir * 0.96f;
    }

    /* V 形箭头：尖端朝向 ang */
    private void drawChevron(SmoothCanvas c, float x, float y, float ang, float size, float width, int col, float alpha) {
        // The tip sits 0.55 of the size ahead of (x, y) and the base 0.45 behind it. The two arms
        // start 0.55 of the size to either side of the base along the perpendicular (-sin, cos)
        // and meet at the tip.
        if (alpha <= 0.005f || size <= 0.3f) return;
        float cos = (float) Math.cos(ang), sin = (float) Math.sin(ang);
        float fx = cos * size;
        float fy = sin * size;
        float tipX = x + fx * 0.55f;
        float tipY = fy * 0.55f + y;
        float baseX = x - fx * 0.45f;
        float baseY = y - fy * 0.45f;
        float sideX = -sin * size * 0.55f;
        float sideY = fx * 0.55f;
        c.line(baseX + sideX, baseY + sideY, tipX, tipY, col, alpha, width);
        c.line(tipX, tipY, baseX - sideX, baseY - sideY, col, alpha, width);
    }

    /* 椭圆弧，两端收细；rot 为整体旋转 */
    private void drawCrescentArc(SmoothCanvas c, float cx, float cy, float rx, float ry, float a0, float a1,
            float width, int col, float alpha, int segs, float rot) {
        if (alpha <= 0.005f || width <= 0.05f) return;
        // Caps the segment count at 19 so the n + 1 points fit in the 20-slot buffers.
        int n = Math.min(segs, tmpX.length - 1);
        float cosR = (float) Math.cos(rot), sinR = (float) Math.sin(rot);
        for (int i = 0; i <= n; i++) {
            float k = (float) i / n;
            double a = (a1 - a0) * k + a0;
            float ex = (float) Math.cos(a) * rx;
            float ey = (float) Math.sin(a) * ry;
            // Rotates each ellipse point by rot around the centre before storing it.
            tmpX[i] = ex * cosR + cx - ey * sinR;
            tmpY[i] = ey * cosR + (ex * sinR + cy);
            // The width profile is sin(pi*k)^0.78, which is 0 at both ends and full at the middle,
            // giving the tapered crescent.
            tmpW[i] = (float) Math.pow(Math.sin(k * Math.PI), 0.78) * width;
        }
        c.taperedRibbon(tmpX, tmpY, tmpW, n + 1, col, alpha);
    }

    /**
     * Builds a rhombus whose tips lie len/2 along ang and whose side corners lie wid/2 along the
     * perpendicular. It overwrites qx/qy[0..3], so callers must finish using those slots before
     * drawing any diamond or star.
     */
    private void drawDiamond(SmoothCanvas c, float cx, float cy, float len, float wid, float ang, int col, float alpha) {
        if (alpha <= 0.005f || len <= 0.15f || wid <= 0.06f) return;
        float cos = (float) Math.cos(ang), sin = (float) Math.sin(ang);
        float hl = len * 0.5f;
        float hw = wid * 0.5f;
        qx[0] = cx + cos * hl;  qy[0] = cy + hl * sin;
        qx[1] = cx - sin * hw;  qy[1] = cy + cos * hw;
        qx[2] = cx - cos * hl;  qy[2] = cy - hl * sin;
        qx[3] = cx + sin * hw;  qy[3] = cy - cos * hw;
        c.poly(qx, qy, 4, col, alpha);
    }

    /* 从 (x0, y0) 沿二次曲线流向场心的光带，p 为 0..1 进度 */
    private void drawMomentumStream(float x0, float y0, float p, int col) {
        // Draws a segment of a quadratic Bezier curve from (x0, y0) to the field centre. The
        // control point is the midpoint raised by 8 units, and only the part from max(0, p - 0.35)
        // to p is shown. The envelope sin(pi*p)^0.75 peaks at p = 0.5; there the visible segment
        // runs from s = 0.15 to 0.5 at full strength.
        if (p <= 0.02f || p >= 0.98f) return;
        float env = (float) Math.pow(Math.sin(p * Math.PI), 0.75);
        float midX = (x0 + fcx) * 0.5f;
        float midY = (y0 + fcy) * 0.5f - 8f;
        float tail = Math.max(0f, p - 0.35f);
        for (int i = 0; i < 9; i++) {
            float k = i / 8f;
            float s = (p - tail) * k + tail;
            float r = 1f - s;
            float w0 = r * r;
            float w1 = r * 2f * s;
            float w2 = s * s;
            tmpX[i] = fcx * w2 + (w1 * midX + w0 * x0);
            tmpY[i] = w2 * fcy + (w1 * midY + w0 * y0);
            // Width grows from 0.2 at the tail to 0.2 + 0.85 * env at the head, where a diamond
            // marks point 8, the curve position s = p.
            tmpW[i] = k * 0.85f * env + 0.2f;
        }
        frontGlow.taperedRibbon(tmpX, tmpY, tmpW, 9, col, env * 0.8f);
        drawDiamond(front, tmpX[8], tmpY[8], env * 2.4f, env * 1.2f, 0f, 0xFFFFFF, env * 0.92f);
    }

    /* 直接逐像素写入 back 画布的椭圆晕染，边缘带轻微波动 */
    private void drawOrganicFieldWash(float rx, float ry, float alpha, float t) {
        // Writes pixels straight into the back canvas array, replacing each pixel rather than
        // blending with it, and marks each one dirty. The loop covers a box 1.24 radii around the
        // centre, clipped to the canvas.
        if (alpha <= 0.01f || rx < 4f || ry < 4f) return;
        SmoothCanvas c = back;
        int w = c.w;
        int h = c.h;
        float ppu = c.ppu;
        float ox = c.ox;
        float oy = c.oy;
        int[] px = c.px;
        float spanX = rx * 1.24f;
        float spanY = 1.24f * ry;
        int xMin = Math.max(0, (int) Math.floor((fcx - spanX - ox) * ppu));
        int xMax = Math.min(w - 1, (int) Math.ceil((fcx + spanX - ox) * ppu));
        int yMin = Math.max(0, (int) Math.floor((fcy - spanY - oy) * ppu));
        int yMax = Math.min(h - 1, (int) Math.ceil((fcy + spanY - oy) * ppu));
        float invRx = 1f / rx;
        float invRy = 1f / ry;
        for (int y = yMin; y <= yMax; y++) {
            // Converts the pixel centre to world space and divides by the radius, so the ellipse
            // edge sits at a normalized distance of 1.
            float ny = ((y + 0.5f) / ppu + oy - fcy) * invRy;
            float ny2 = ny * ny;
            int row = y * w;
            for (int x = xMin; x <= xMax; x++) {
                float nx = ((x + 0.5f) / ppu + ox - fcx) * invRx;
                float d2 = nx * nx + ny2;
                if (d2 > 1.56f) continue;
                float r = (float) Math.sqrt(d2);
                float ang = (float) Math.atan2(ny, nx);
                // Perturbs the normalized radius with a 3-lobe wave of amplitude 0.035 and a
                // 5-lobe wave of amplitude 0.025 drifting the opposite way, which makes the edge
                // wobble over time.
                float rw = (float) Math.sin(0.6f * t + ang * 3f) * 0.035f + r;
                rw = (float) Math.cos(ang * 5f - 0.4f * t) * 0.025f + rw;
                // The smoothstep body is full inside rw = 0.44 and zero beyond 1.16; for example,
                // rw = 0.8 gives s = 0.5 and body 0.5.
                float s = SmoothCanvas.clamp((1.16f - rw) / 0.72f);
                float body = (3f - s * 2f) * (s * s);
                // A Gaussian rim centred at rw = 0.86 with scale 0.14 adds up to 0.36 of
                // brightness and lifts the RGB channels near the edge.
                float rim = (rw - 0.86f) / 0.14f;
                float ring = (float) Math.exp(-(rim * rim)) * 0.36f;
                float a = SmoothCanvas.clamp((0.11f * ring + body * 0.3f) * alpha);
                if (a <= 0.004f) continue;
                int red = Math.min(255, Math.round(42f * ring + 12f));
                int green = Math.min(255, Math.round(96f * ring + 22f));
                int blue = Math.min(255, Math.round(ring * 128f + 48f));
                // Packs ARGB with alpha in the top byte, scaled from the 0..1 value.
                px[row + x] = blue | (Math.round(a * 255f) << 24 | red << 16 | green << 8);
                back.markDirty(x, y);
            }
        }
    }

    /* 两个交叉菱形组成的四角星 */
    private void drawStar4(SmoothCanvas c, float x, float y, float size, float thick, float ang, int col, float alpha) {
        // The second diamond is rotated 90 degrees, is 1.45/2 the length of the first and is drawn
        // at 85% alpha, so one axis of the star is longer.
        if (alpha <= 0.005f || size <= 0.2f) return;
        drawDiamond(c, x, y, size * 2f, thick * 2f, ang, col, alpha);
        drawDiamond(c, x, y, size * 1.45f, thick * 1.8f, ang + 1.5707964f, col, alpha * 0.85f);
    }

    /**
     * Draws a glow line at 2.1 times the width and half the alpha underneath the core line, then a
     * chevron at the end point aimed along the segment.
     */
    private void drawVectorArrow(float x0, float y0, float x1, float y1, int col, float alpha, float width,
            float head, int glowCol) {
        if (alpha <= 0.01f) return;
        float ang = (float) Math.atan2(y1 - y0, x1 - x0);
        frontGlow.line(x0, y0, x1, y1, glowCol, alpha * 0.5f, width * 2.1f);
        front.line(x0, y0, x1, y1, col, alpha, width);
        drawChevron(front, x1, y1, ang, head, width * 0.9f, col, alpha);
    }

    /* ===================== 渲染 ===================== */

    @Override
    public void render(float t) {
        // The field opens with eoutPow4 over 0.24 s; without the opening sequence it starts at
        // full size.
        float open = playOpen ? eoutPow4(SmoothCanvas.clamp(t / 0.24f)) : 1f;
        float cT = -1f;
        float collapseProgress = 0f;
        // During the first 0.24 s of collapse, progress rises cubically (s = 0.12 gives 0.5^3 =
        // 0.125). After that, cT counts the shockwave time; -1 means the shockwave has not
        // started.
        if (phase == Phase.COLLAPSING && collapseStart >= 0) {
            float s = t - collapseStart;
            if (s < 0.24f) {
                collapseProgress = SmoothCanvas.clamp(s / 0.24f);
                collapseProgress = collapseProgress * collapseProgress * collapseProgress;
                cT = -1f;
            } else {
                collapseProgress = 1f;
                cT = s - 0.24f;
            }
        }
        // Full collapse fades the field out and shrinks it to 12% of its size; a progress of 0.125
        // gives scale 0.89.
        float gentleFade = (1.0f - collapseProgress) * open;
        float scale = (1f - collapseProgress * 0.88f) * open;

        // Field layers appear only before the shockwave starts.
        if (gentleFade > 0.02f && cT < 0f) {
            float rxCur = rxWorld * scale;
            float ryCur = ryWorld * scale;
            drawOrganicFieldWash(rxCur, ryCur, gentleFade, t);

            /* === 上下两侧的流线与沿线移动的箭头 === */
            int flowCount = 2;
            for (int dir = 0; dir < flowCount; dir++) {
                float ys = dir == 0 ? -1f : 1f;
                int arrowCols = 2;
                for (int c = 0; c < arrowCols; c++) {
                    // Lane 0 is the inner flow and lane 1 the outer one. Their height uses ryWorld
                    // multiplied later by scale, while wSpan already uses the scaled rxCur.
                    float yOrbit = c == 0 ? ryWorld * 0.24f : ryWorld * 0.50f;
                    float outerAmp = c == 0 ? ryWorld * 0.13f : ryWorld * 0.22f;
                    float wSpan = (c == 0 ? 0.76f : 0.56f) * rxCur;

                    int seg = 14;
                    for (int i = 0; i <= seg; i++) {
                        float u = i / (float) seg * 2f - 1f;
                        tmpX[i] = u * wSpan + fcx;
                        // A parabola that bulges outward by outerAmp at u = 0 and flattens toward
                        // the ends.
                        tmpY[i] = ((1f - u * u) * outerAmp + yOrbit) * ys * scale + fcy;
                    }
                    back.polyline(tmpX, tmpY, seg + 1,
                            c == 1 ? 0x4E5C7E : 0x62ECFF,
                            (c == 1 ? 0.17f : 0.21f) * gentleFade, 0.30f);

                    // The lane index also serves as the phase offset, so the inner and outer
                    // arrows stay 0.45 of a cycle apart.
                    float prog = streamlineArrowProgress(t, c);
                    float arrowFade = streamlineArrowEdgeFade(prog);
                    if (arrowFade > 0.01f) {
                        float u = streamlineArrowU(prog, ys);
                        float ax = u * wSpan + fcx;
                        float ay = ((1f - u * u) * outerAmp + yOrbit) * ys * scale + fcy;
                        // Heading is the curve tangent (wSpan, -2u * outerAmp * scale) multiplied
                        // by the travel sign ys; because ys squared is 1, the y term carries no
                        // ys.
                        float angle = (float) Math.atan2(u * -2f * outerAmp * scale, ys * wSpan);
                        // Arrow size ranges from 1.75 to 2.3 world units before scaling, so arrows
                        // swell slightly mid-path.
                        float arrS = (arrowFade * 0.55f + 1.75f) * scale;
                        drawChevron(back, ax, ay, angle, arrS, 0.38f,
                                ys > 0 ? 0x62ECFF : 0xF8D686, arrowFade * (0.44f * gentleFade));
                    }
                }
            }

            /* === 水平 / 竖直轴线与刻度 === */
            back.line(fcx - rxCur * 0.52f, fcy, fcx + rxCur * 0.52f, fcy,
                    0x4E5C7E, 0.22f * gentleFade, 0.28f);
            back.line(fcx, fcy - ryCur * 0.5f, fcx, fcy + ryCur * 0.5f,
                    0x4E5C7E, 0.22f * gentleFade, 0.28f);
            // Places tick marks at ±14 and ±28 units along the horizontal axis, skipping the
            // centre.
            for (int i = -2; i <= 2; i++) if (i != 0) {
                float px = i * 14f * scale + fcx;
                back.line(px, fcy - 1.2f, px, fcy + 1.2f,
                        0xCCDAEE, 0.26f * gentleFade, 0.28f);
            }

            /* === 缓慢旋转的星轨弧，起点带一道短刻线 === */
            float arcRot = t * 0.14f;
            for (int i = 0; i < ASTRO_ARCS.length; i++) {
                float[] A = ASTRO_ARCS[i];
                float rad = A[0];
                float a0 = A[1] + arcRot, a1 = A[2] + arcRot;
                float al = A[3] * gentleFade;
                float arcRx = rxCur * rad, arcRy = ryCur * rad;
                drawCrescentArc(back, fcx, fcy, arcRx, arcRy, a0, a1, gentleFade * 0.6f, ASTRO_COLS[i], al, 12, 0f);
                // A short radial tick crosses each arc 0.04 rad past its start.
                double tickA = a0 + 0.04f;
                float dx = 1.6f * scale;
                float dy = 1.3f * scale;
                back.line((arcRx - dx) * (float) Math.cos(tickA) + fcx, (arcRy - dy) * (float) Math.sin(tickA) + fcy,
                        (arcRx + dx) * (float) Math.cos(tickA) + fcx, (arcRy + dy) * (float) Math.sin(tickA) + fcy,
                        0xF0F6FF, al * 0.85f, 0.3f);
            }
        }

        /* ==============================================================
         * LAYER 2 — 中心力矩核心：双弧旋转 + 四角星（塌缩时收缩并放出射线）
         * ============================================================== */
        if (cT < 0f && (momentumRatio > 0.02f || collapseProgress > 0.02f)) {
            float strength = Math.max(momentumRatio, collapseProgress);
            // At strength 1 with no collapse this gives 7.8; at full collapse it shrinks to 0.35 *
            // 7.8 = 2.73.
            float inflate = (1f - collapseProgress * 0.65f) * (4.4f * strength + 3.4f);

            /* === 深色底菱 === */
            {
                drawDiamond(back, fcx, fcy, inflate * 1.35f, inflate * 1.35f,
                        t * 1.8f, 0x080A12, strength * 0.62f);
            }

            /* === 两段反向旋转的弧 === */
            {
                // The two arcs spin in opposite directions, at 4 and -4.6 rad/s.
                drawCrescentArc(frontGlow, fcx, fcy, inflate, inflate * 0.78f,
                        t * 4f, t * 4f + 2.2f, 0.9f + 0.7f * strength, 0xF8D686, 0.8f * strength, 10, 0f);
                drawCrescentArc(front, fcx, fcy, inflate * 0.85f, inflate * 0.66f,
                        -t * 4.6f, -t * 4.6f + 2.1f, 0.8f + strength * 0.5f, 0x62ECFF, 0.84f * strength, 10, 0f);
            }

            /* === 白色星芒核心 === */
            {
                float starSz = 3.6f + 6.2f * strength + 6.8f * collapseProgress;
                drawStar4(frontGlow, fcx, fcy, starSz, 0.65f + 0.75f * collapseProgress,
                        t * 2.0f, 0xFFFFFF, 0.7f + 0.3f * strength);
            }

            // Eight rays 45 degrees apart, offset by 0.2 rad and flattened to 0.78 vertically.
            // Their endpoints shrink from radii 54 and 34 down to 5 and 1 as the collapse
            // completes.
            if (collapseProgress > 0.02f) {
                for (int i = 0; i < 8; i++) {
                    float rInner = 54f - 49f * collapseProgress;
                    float rOuter = 34f - 33f * collapseProgress;
                    double theta = i * 0.7853982f + 0.2f;
                    frontGlow.line(fcx + (float) Math.cos(theta) * rInner, (float) Math.sin(theta) * rInner * 0.78f + fcy,
                            fcx + (float) Math.cos(theta) * rOuter, (float) Math.sin(theta) * rOuter * 0.78f + fcy,
                            (i % 2 == 0 ? 0xF8D686 : 0x62ECFF), 0.9f * collapseProgress, 1.25f);
                }
            }
        }

        /* ==============================================================
         * LAYER 3 — 移动翻转脉冲（碰撞时在中点加星芒与弧）
         * ============================================================== */
        for (int i = movePulses.size() - 1; i >= 0; i--) {
            MovePulse pulse = movePulses.get(i);
            float age = t - pulse.startTime;
            if (age > 0.56f) { movePulses.remove(i); continue; }
            float u = SmoothCanvas.clamp(age / 0.56f);
            // Holds at 1 until 35% of the 0.56 s life, then smoothsteps to 0.
            float fadeOut = 1f - SmoothCanvas.smoothstep(SmoothCanvas.clamp((u - 0.35f) / 0.65f));
            // A collision burst sits at the midpoint of the move and fades over the first 45% of
            // life.
            if (pulse.isCollision) {
                float gx = (pulse.x0 + pulse.x1) * 0.5f;
                float gy = (pulse.y0 + pulse.y1) * 0.5f;
                if (u < 0.45f) {
                    float p = u / 0.45f;
                    float fl = 1f - p;
                    drawStar4(frontGlow, gx, gy, 10.5f * fl, 1.25f, 0.25f, 0xF8D686, 0.96f * fl);
                    drawStar4(front, gx, gy, 6.8f * fl, 0.85f, 0f, 0xFFFFFF, 0.96f * fl);
                    drawCrescentArc(front, gx, gy, 4f + 7f * p, 3.5f + 5.5f * p, -0.9f, 1.3f, 1.8f * fl, 0x62ECFF, 0.88f * fl, 10, 0f);
                }
                drawVectorArrow(pulse.x0, pulse.y0, pulse.x1, pulse.y1, 0xF8D686, fadeOut * 0.9f, 0.95f, 3.8f, 0xF8D686);
            } else {
                // A non-collision move flashes a star at the origin cell for the first 28% of
                // life.
                if (u < 0.28f) {
                    float fl = 1f - u / 0.28f;
                    drawStar4(frontGlow, pulse.x0, pulse.y0, 8.5f * fl, 0.95f, 0f, 0xF8D686, 0.94f * fl);
                }
                drawVectorArrow(pulse.x0, pulse.y0, pulse.x1, pulse.y1, 0x62ECFF, fadeOut * 0.92f, 1.0f, 4.0f, 0x62ECFF);
            }
        }

        /* ==============================================================
         * LAYER 4 — 增益翻转脉冲（横闪 + 三支上下跳动的箭头）
         * ============================================================== */
        for (int i = buffPulses.size() - 1; i >= 0; i--) {
            BuffFlipPulse pulse = buffPulses.get(i);
            float age = t - pulse.startTime;
            if (age > 0.60f) { buffPulses.remove(i); continue; }
            float u = SmoothCanvas.clamp(age / 0.60f);
            float fadeOut = 1f - SmoothCanvas.smoothstep(SmoothCanvas.clamp((u - 0.55f) / 0.45f));
            // A horizontal flash 19 units wide shrinks to nothing over the first 30% of life.
            if (u < 0.30f) {
                float fl = 1f - u / 0.30f;
                front.line(pulse.wx - 9.5f * fl, pulse.wy - 2f,
                        pulse.wx + 9.5f * fl, pulse.wy - 2f,
                        0xF8D686, 0.96f * fl, 0.85f);
                drawStar4(frontGlow, pulse.wx, pulse.wy - 2f,
                        8.8f * fl, 1.0f, (float) Math.PI / 4f,
                        0xB072FF, 0.94f * fl);
            }
            // Three arrows 4.8 units apart start 10.5 units above the target. Each head sweeps
            // from 2.5 to 18 units past its tail in a sawtooth that repeats 1.4 times per life,
            // with the arrows offset by 0.22 of a cycle.
            for (int k = -1; k <= 1; k++) {
                float ox = k * 4.8f;
                float yTail = pulse.wy - 10.5f;
                float yHead = yTail + 2.5f + 15.5f * ((u * 1.4f + 0.22f * (k + 1)) % 1f);
                drawVectorArrow(pulse.wx + ox, yTail, pulse.wx + ox, yHead,
                        k == 0 ? 0xFF60A6 : 0xB072FF, fadeOut * 0.9f, 0.82f, 3.0f, 0xB072FF);
            }
        }

        /* ==============================================================
         * LAYER 5 — 投射物折返（门处菱框 + 星芒 + 指向回射方向的箭头）
         * ============================================================== */
        for (int i = projPulses.size() - 1; i >= 0; i--) {
            ProjectileReversalPulse pulse = projPulses.get(i);
            float age = t - pulse.startTime;
            if (age > 0.46f) { projPulses.remove(i); continue; }
            float u = SmoothCanvas.clamp(age / 0.46f);
            float fadeOut = 1f - SmoothCanvas.smoothstep(SmoothCanvas.clamp((u - 0.32f) / 0.68f));
            // Grows from 0.65 to 1.2 over the first 35% of life.
            float grow = 0.65f + 0.55f * SmoothCanvas.easeOut(SmoothCanvas.clamp((u) / 0.35f));
            float flAng = (float) Math.atan2(pulse.ay - pulse.gy, pulse.ax - pulse.gx);
            float cosa = (float) Math.cos(flAng), sina = (float) Math.sin(flAng);
            // An axis-aligned rhombus taller than it is wide; the fifth point repeats the first to
            // close the outline, while poly uses only the first four points.
            float r1x = grow * 6.6f, r1y = grow * 8.4f;
            qx[0] = pulse.gx;          qy[0] = pulse.gy - r1y;
            qx[1] = pulse.gx + r1x;    qy[1] = pulse.gy;
            qx[2] = pulse.gx;          qy[2] = pulse.gy + r1y;
            qx[3] = pulse.gx - r1x;    qy[3] = pulse.gy;
            qx[4] = pulse.gx;          qy[4] = pulse.gy - r1y;
            frontGlow.poly(qx, qy, 4, 0xF8D686, 0.3f * fadeOut);
            front.polyline(qx, qy, 5, 0xF0F6FF, 0.94f * fadeOut, 0.72f);

            float r2x = grow * 3.8f, r2y = grow * 5f;
            qx[0] = pulse.gx;          qy[0] = pulse.gy - r2y;
            qx[1] = pulse.gx + r2x;    qy[1] = pulse.gy;
            qx[2] = pulse.gx;          qy[2] = pulse.gy + r2y;
            qx[3] = pulse.gx - r2x;    qy[3] = pulse.gy;
            qx[4] = pulse.gx;          qy[4] = pulse.gy - r2y;
            front.polyline(qx, qy, 5, pulse.accentCol, 0.78f * fadeOut, 0.45f);

            // The star fades over the first 42% of life; drawStar4 overwrites qx/qy, which is why
            // it runs after both outlines.
            if (u < 0.42f) {
                float sf = 1f - u / 0.42f;
                drawStar4(frontGlow, pulse.gx, pulse.gy, 10.5f * sf, 1.25f,
                        0f, 0xF8D686, 0.96f * sf);
                drawStar4(front, pulse.gx, pulse.gy, 6.2f * sf, 0.75f,
                        (float) Math.PI / 4f, 0xFFFFFF, 0.95f * sf);
            }

            // reach eases to 9.5 over the first 65% of life. The lead chevrons sit 3.5 + reach
            // from the gate, and the accent chevron trails at 0.5 + 0.65 * reach.
            float reach = 9.5f * SmoothCanvas.easeOut(SmoothCanvas.clamp(u / 0.65f));
            float aLen = 3.5f + reach;
            drawChevron(frontGlow, pulse.gx + cosa * aLen, pulse.gy + sina * aLen, flAng,
                    4.2f, 0.85f, 0xF8D686, 0.86f * fadeOut);
            drawChevron(front, pulse.gx + cosa * aLen, pulse.gy + sina * aLen, flAng,
                    3.6f, 0.6f, 0xFFFFFF, 0.92f * fadeOut);
            drawChevron(front, pulse.gx + cosa * (0.5f + reach * 0.65f), pulse.gy + sina * (0.5f + reach * 0.65f), flAng,
                    3.0f, 0.5f, pulse.accentCol, 0.74f * fadeOut);
        }

        /* ==============================================================
         * LAYER 6 — 流向场心的动量光带
         * ============================================================== */
        for (int i = streams.size() - 1; i >= 0; i--) {
            MomentumStream stream = streams.get(i);
            float age = t - stream.startTime;
            if (age > 0.54f) { streams.remove(i); continue; }
            drawMomentumStream(stream.x0, stream.y0, SmoothCanvas.clamp(age / 0.54f), stream.col);
        }

        /* ==============================================================
         * LAYER 7 — 塌缩激波（中心闪光、扩散弧、放射矛）
         * ============================================================== */
        if (cT >= 0f && cT <= 0.84f) {
            float u = SmoothCanvas.clamp(cT / 0.84f);
            // The fade falls off as (1 - u)^1.35, slightly faster than linear at first.
            float fadeOut = (float) Math.pow(1f - u, 1.35);

            /* 中心闪光，快速收敛 */
            if (u < 0.25f) {
                float fl = 1f - u / 0.25f;
                drawDiamond(back, fcx, fcy, 18f * fl, 18f * fl, (float) Math.PI / 4f, 0x080A12, 0.74f * fl);
                drawStar4(frontGlow, fcx, fcy, 24f * fl, 2.9f * fl, 0f, 0xFFFFFF, fl);
                drawStar4(frontGlow, fcx, fcy, 18f * fl, 2f * fl, (float) Math.PI / 4f, 0xF8D686, 0.92f * fl);
            }

            /* 扩散的三层弧：深色底、彩色辉光、白芯 */
            float[][] ARCS = {
                {1.05f, -0.35f, 1.05f, 0.22f},
                {0.86f,  1.25f, 2.55f, -0.18f},
                {1.14f,  2.75f, 4.10f,  0.14f},
                {0.92f,  4.45f, 5.75f, -0.25f},
            };
            // Indexed in parallel with ARCS, four entries each.
            int[] COLS = { 0x62ECFF, 0xF8D686, 0x62ECFF, 0xE0C6FF };
            for (int k = 0; k < 4; k++) {
                // The base radius eases out from 7 to 0.96 * rxWorld + 7 over the shock.
                float radBase = rxWorld * 0.96f * SmoothCanvas.easeOut(u) + 7f;
                float[] A = ARCS[k];
                float rad = radBase * A[0];
                float a0 = A[1] + u * 0.35f, a1 = A[2] + u * 0.35f, tiltSlant = A[3];
                drawCrescentArc(back, fcx, fcy, rad, rad * 0.72f, a0, a1, 3.8f * fadeOut, 0x080A12, 0.56f * fadeOut, 14, tiltSlant);
                drawCrescentArc(frontGlow, fcx, fcy, rad, rad * 0.72f, a0, a1, 2.5f * fadeOut, COLS[k], 0.88f * fadeOut, 14, tiltSlant);
                drawCrescentArc(front, fcx, fcy, rad * 0.95f, rad * 0.68f, a0 + 0.1f, a1 - 0.1f,
                        1.35f * fadeOut, 0xFFFFFF, 0.94f * fadeOut, 14, tiltSlant);
            }

            /* 放射矛 */
            for (int i = 0; i < COLLAPSE_LANCES.length; i++) {
                float[] A = COLLAPSE_LANCES[i];
                // The lane length is rescaled to the field radius; the tip travels linearly from 8
                // units out to that length.
                float a = A[0], rLen = rxWorld / 60f * A[1], wS = A[2];
                int col = LANCE_COLS[i];
                float reach = (rLen - 8f) * u + 8f;
                // The body diamond is centred at 62% of the reach. The y values are squashed by
                // 0.76 to follow the elliptical field, and ang is the direction of the squashed
                // ray so the diamonds line up with it.
                float inner = 0.62f * reach;
                float x0 = (float) Math.cos(a) * inner + fcx;
                float y0 = (float) Math.sin(a) * inner * 0.76f + fcy;
                float q = (fadeOut * 0.6f + 0.4f) * (reach - inner * 0.55f);
                float ang = (float) Math.atan2(Math.sin(a) * 0.76, Math.cos(a));
                drawDiamond(frontGlow, x0, y0, q * 1.15f, wS * 2f * fadeOut, ang, col, 0.66f * fadeOut);
                drawDiamond(front, x0, y0, q, wS * fadeOut, ang, 0xFFFFFF, 0.94f * fadeOut);
                float x1 = (float) Math.cos(a) * reach + fcx;
                float y1 = (float) Math.sin(a) * reach * 0.76f + fcy;
                // The tip chevron shrinks from 4.5 to 0.8 units as the lance fades.
                drawChevron(front, x1, y1, ang, 0.8f + 3.7f * fadeOut, 0.66f * fadeOut + 0.2f, col, 0.88f * fadeOut);
            }
        }
    }

    /**
     * Plain data holders; startTime is in effect time, which render compares against t to find
     * each entry's age.
     */
    private static final class MomentumStream {
        float x0, y0; int col; float startTime;
    }
    private static final class MovePulse {
        float x0, y0, x1, y1; boolean isCollision; float startTime;
    }
    private static final class BuffFlipPulse {
        float wx, wy; float startTime;
    }
    private static final class ProjectileReversalPulse {
        float gx, gy, ax, ay; int accentCol; float startTime;
    }
}
