/*
 * Draws a looping phase-vector marker around an enemy, and separately a one-shot dash burst for
 * the hero, both on SmoothSkillFx canvases with back, front and frontGlow layers. For the marker,
 * syncAnchors reads the enemy and hero world positions and the PhaseVectorBuff stack count.
 * recenterCanvas keeps a 160×128 canvas centred on the enemy, and render draws a crescent, two
 * pulsing chevrons, drifting motes and up to three stack diamonds, all aimed along the
 * enemy-to-hero angle. update limits full redraws and, between them, only follows the anchors and
 * advances time until finished reports true. The dash burst is built once from three world points
 * and plays for 0.62 time units.
 */
package com.obletra.shatteredpixeldungeon.effects.skillfx;

import Easing2.Interpolation;
import com.badlogic.gdx.Gdx;
import app.util.random.LevelEffectCallback;
import app.render.tasks.DispatchRunnable;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.PhaseVectorBuff;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.tiles.DungeonTilemap;
import com.watabou.noosa.Game;
import com.watabou.noosa.Visual;
import com.watabou.utils.PointF;

/**
 * 相位矢量特效：敌人身后的月镰、朝主角方向推出的箭头脉冲、拖尾质点与堆叠菱形。
 * 停用、目标死亡或 {@link PhaseVectorBuff} 堆叠归零时结束。
 */
public class EivPhaseVectorFx extends SmoothSkillFx {

    /** 场景画布分辨率 160×128；画布以 enemy 为中心。 */
    private static final float CW = 160f;
    /**
     * Half of each dimension is subtracted in recenterCanvas, so the enemy anchor lands at canvas
     * point (80, 64); these match the 160×128 passed to the superclass constructor.
     */
    private static final float CH = 128f;

    private final Char enemy;
    /**
     * Starts at 2 from attachToEnemy and is overwritten from the buff on every syncAnchors; zero
     * or less both ends the effect and blanks render.
     */
    private int stacks;
    /**
     * Cleared only by deactivate, after which finished returns true even in headless mode.
     */
    private boolean active = true;
    /**
     * World-space anchors, refreshed by syncAnchors except in headless mode or when directRender
     * supplied them once at construction.
     */
    private float enemyX;
    private float enemyY;
    private float heroX;
    private float heroY;
    /** 距上次完整重绘累计的时间，用于限制重绘频率。 */
    private float redrawAccum = 0f;

    /**
     * Scratch sample buffers shared by crescentArc calls; their length of 20 caps an arc at 19
     * segments (20 points).
     */
    private final float[] tmpX = new float[20];
    private final float[] tmpY = new float[20];
    private final float[] tmpW = new float[20];
    /**
     * Output buffers for drawChevron's six rotated vertices, overwritten on each call and handed
     * straight to poly.
     */
    private final float[] chevX = new float[6];
    private final float[] chevY = new float[6];

    // ── Factories ────────────────────────────────────────────────

    /**
     * 构造特效（不播放）。{@code directRender} 为真时直接使用传入的锚点坐标。
     */
    private EivPhaseVectorFx(Char enemy, boolean directRender,
                             float enemyX, float enemyY, float heroX, float heroY, int stacks) {
        // In directRender mode the caller's anchors are used as given and never resynced;
        // otherwise anchors are read and a first frame drawn only when already on the render
        // thread, with onGlReady repeating the sync later.
        super(160, 128, true, 3.0f, 1.5f, directRender);
        this.enemy = enemy;
        this.stacks = stacks;
        if (directRender) {
            this.enemyX = enemyX;
            this.enemyY = enemyY;
            this.heroX = heroX;
            this.heroY = heroY;
            recenterCanvas();
        } else if (Game.isRenderThread()) {
            syncAnchors();
            recenterCanvas();
            redraw();
        }
    }

    /**
     * Horizontal anchor: sprite centre when a sprite exists, else the centre of the tile column,
     * 16 world units per tile. For example, level width 32 and pos 70 give column 6 and x = 6.5 ×
     * 16 = 104.
     */
    private static float anchorX(Char c) {
        Visual v = c.sprite;
        if (v != null) return v.x + v.width() * 0.5f;
        Level lvl = Dungeon.level;
        int w = lvl != null ? lvl.width() : 1;
        // Clamping to at least 1 keeps the modulo and division defined when no level is loaded.
        w = Math.max(1, w);
        return (c.pos % w + 0.5f) * 16f;
    }

    /**
     * Vertical anchor sits 82% down the sprite, near the feet; without a sprite it is derived from
     * the tile row pos / w.
     */
    private static float anchorY(Char c) {
        Visual v = c.sprite;
        if (v != null) return v.y + v.height() * 0.82f;
        Level lvl = Dungeon.level;
        int w = lvl != null ? lvl.width() : 1;
        w = Math.max(1, w);
        return Interpolation.shiftScale(c.pos / w, 0.5f, 16f, 2f);
    }

    /** 附着到敌人并开始播放。 */
    public static EivPhaseVectorFx attachToEnemy(Char enemy) {
        if (enemy == null) return null;
        // Starts at 2 stacks so the first frame has something to draw before syncAnchors reads the
        // real buff count.
        EivPhaseVectorFx fx = new EivPhaseVectorFx(enemy, false, 0, 0, 0, 0, 2);
        fx.play();
        return fx;
    }

    public static void dismissFx(EivPhaseVectorFx fx) {
        fx.deactivate();
    }

    /**
     * Builds n+1 points along an elliptical arc from a0 to a1 around (cx, cy). Widths follow
     * sin(πu)^0.72 × strength, so they are zero at both ends and peak at strength mid-arc. The arc
     * is skipped when the tip alpha or strength is negligible.
     */
    private void crescentArc(SmoothCanvas sc,
                             float cx, float cy,
                             float rx, float ry,
                             float a0, float a1,
                             float strength, int color,
                             float tipMin, int steps) {
        if (tipMin <= 0.004f || strength <= 0.04f) return;
        // Caps the sample count at 19 so that n + 1 points fit the 20-slot buffers; with steps =
        // 16 the arc gets 17 points.
        int n = Math.min(steps, tmpX.length - 1);
        for (int i = 0; i <= n; i++) {
            float u = i / (float) n;
            float a = Interpolation.diffMulAdd(a1, a0, u, a0);
            tmpX[i] = cx + rx * (float) Math.cos(a);
            tmpY[i] = cy + ry * (float) Math.sin(a);
            double arch = Math.sin(u * Math.PI);
            tmpW[i] = (float) Math.pow(Math.max(0.0, arch), 0.72) * strength;
        }
        sc.taperedRibbon(tmpX, tmpY, tmpW, n + 1, color, tipMin);
    }

    /**
     * Six-vertex arrow outline in a local frame whose tip points along +x at span/2. Each vertex
     * is rotated by heading and translated to (tipX, tipY); minWidth thins the notch between the
     * two arms.
     */
    private void drawChevron(SmoothCanvas sc,
                             float tipX, float tipY,
                             float span, float depth, float minWidth,
                             float heading,
                             int color, float alpha) {
        if (alpha <= 0.004f || span <= 0.1f || depth <= 0.1f) return;
        float c = (float) Math.cos(heading);
        float s = (float) Math.sin(heading);

        float[] lx = new float[]{
                span * 0.5f,  -span * 0.5f,   -span * 0.5f - minWidth * 0.35f,
                span * 0.5f - minWidth, -span * 0.5f - minWidth * 0.35f,  -span * 0.5f
        };
        float[] ly = new float[]{
                0, -depth * 0.5f, -depth * 0.5f + minWidth * 0.45f,
                0, depth * 0.5f - minWidth * 0.45f, depth * 0.5f
        };

        for (int i = 0; i < 6; i++) {
            // Standard 2D rotation: x' = x·cos − y·sin and y' = x·sin + y·cos, so a heading of 0
            // leaves the arrow pointing right.
            chevX[i] = tipX + lx[i] * c - ly[i] * s;
            chevY[i] = tipY + lx[i] * s + ly[i] * c;
        }
        sc.poly(chevX, chevY, 6, color, alpha);
    }

    // ── 生命周期回调 ────────────────────────────────────────────

    @Override
    public void onGlReady() {
        // Called once GL is usable, so anchors and canvas origin become valid even if the
        // constructor ran off the render thread.
        syncAnchors();
        recenterCanvas();
    }

    /** 在渲染线程上停用特效。 */
    public void dismiss() {
        // Routes the stop through the render thread rather than setting active here, so that state
        // changes stay on the thread that draws.
        postToRender(new DispatchRunnable(this, 2));
    }

    /**
     * 停用时结束；非 headless 模式下目标死亡或堆叠归零时也结束。
     */
    @Override
    public boolean finished(float time) {
        if (!active) return true;
        // Headless effects ignore enemy life and stacks, so they end only through deactivate.
        if (headless) return false;
        return enemy == null || !enemy.isAlive() || stacks <= 0;
    }

    @Override
    public void update() {
        // 两次完整重绘之间只跟随锚点并推进时间
        if ((redrawAccum += Game.elapsed) < 0.042f) {
            if (!headless && Game.isRenderThread()) {
                syncAnchors();
                recenterCanvas();
                syncVisualOrigins();
            }
            // Time is advanced here by hand because super.update is skipped on this path; without
            // it the animation clock and the finished check would stall between redraws.
            if (finished(time += Game.elapsed)) {
                end();
            }
            return;
        }
        // Resetting before super.update restarts the 0.042 s window from this frame.
        redrawAccum = 0f;
        super.update();
    }

    // ── 渲染 ────────────────────────────────────────────────────

    @Override
    public void render(float t) {
        if (!headless) {
            // A hidden or missing enemy sprite draws nothing, but the effect stays alive until
            // finished says otherwise.
            if (enemy == null || enemy.sprite == null || !enemy.sprite.visible) return;
            syncAnchors();
            recenterCanvas();
        } else {
            recenterCanvas();
        }
        if (stacks <= 0) return;

        // D is the angle from enemy to hero, and cr/sn are its unit vector; every element below is
        // oriented along it.
        float D = (float) Math.atan2(heroY - enemyY, heroX - enemyX);
        float cr = (float) Math.cos(D);
        float sn = (float) Math.sin(D);

        float enemyCy = enemyY + 1.2f;                  // 略抬离脚底
        // Pulses between 0.72 and 1.0 at 3.6 rad per time unit and scales the light crescent's tip
        // alpha.
        float energy = 0.86f + 0.14f * (float) Math.sin(t * 3.6f);

        // 背后月镰（双层厚度）
        crescentArc(back, enemyX, enemyCy + 0.25f, 8.6f, 3.5f,
                D - 1.35f, D + 1.35f, 0.95f, 0x14141C, 0.42f, 16);
        // Drawn after the dark, thicker, slightly lower arc, so the pale arc reads as an edge on
        // top of a shadow; both span D ± 1.35 rad (about 155°).
        crescentArc(back, enemyX, enemyCy, 8.6f, 3.5f,
                D - 1.35f, D + 1.35f, 0.68f, 0xD0D4DE, energy * 0.72f, 16);

        // 推力脉冲：两道箭头沿朝向主角的方向推出
        for (int k = 0; k < 2; k++) {
            // Each chevron cycles once per 1/1.15 time units, and the k·0.5 offset keeps the two
            // pulses half a cycle apart. Fade-in covers phase 0–0.22 and fade-out 0.55–1.
            float phase = ((t * 1.15f + k * 0.5f) % 1f);
            float inU = SmoothCanvas.smoothstep(phase / 0.22f);
            float outU = 1f - SmoothCanvas.smoothstep((phase - 0.55f) / 0.45f);
            float a = inU * outU;
            // Travels from 7.5 to 14 units out from the enemy over one cycle. For example, at t =
            // 1 with k = 1, phase = (1.15 + 0.5) mod 1 = 0.65, giving 0.65 × 6.5 + 7.5 = 11.725.
            float travelBe = phase * 6.5f + 7.5f;
            float fwdX = enemyX + cr * travelBe;
            float fwdY = Interpolation.blend(sn, travelBe, 0.45f, enemyCy);
            float arrowLen = 2.8f;
            float arrowW = 3.2f;
            // A dark, larger chevron goes down first as an outline, then a smaller light one on
            // top; the two pulses use different light colours.
            drawChevron(back, fwdX, fwdY,
                    arrowLen, arrowW, 0.85f, D, 0x14141C, a * 0.4f);
            drawChevron(back, fwdX, fwdY,
                    2.5f, 2.8f, 0.6f, D, (k == 0 ? 0xEEF0F6 : 0xBEB6A8), a * 0.76f);
        }

        // 朝主角方向漂浮的拖尾质点
        float trailLen = (float) Math.hypot(heroX - enemyX, heroY - enemyY);
        // Motes appear only when the hero is more than 14 units away, and the tailLen > 10 check
        // raises that to more than 19. For example, a distance of 40 gives tailLen = min(31, 70) =
        // 31.
        if (trailLen > 14f) {
            float tailLen = Math.min(trailLen - 9f, 70f);
            if (tailLen > 10f) {
                for (int i = 0; i < 5; i++) {
                    // Five motes are spread 0.2 apart around a loop that advances 0.48 per time
                    // unit; each fades in over the first 18% and out over the last 22%.
                    float u = (i / 5f + t * 0.48f) % 1f;
                    float inA = SmoothCanvas.smoothstep(u / 0.18f);
                    float outA = SmoothCanvas.smoothstep((1f - u) / 0.22f);
                    float a = inA * outA * 0.55f;
                    float along = Interpolation.diffMulAdd(tailLen, 9f, u, 9f);
                    float spread = (float) Math.sin(i * 2.1f + t * 4.5f) * 0.75f;
                    float px = enemyX + cr * along;
                    float py = Interpolation.blend(sn, along, 0.45f, enemyCy) + spread;
                    // Mote radius varies per index through the hash noise, so it stays steady
                    // across frames instead of flickering.
                    float rr = LevelEffectCallback.hashNoise(0.18f, 0.26f, i, 17);
                    back.ellipseFill(px, py, rr, rr,
                            (i % 2 == 0 ? 0xEEF0F6 : 0xBEB6A8), a);
                }
            }
        }

        // 堆叠菱形（最多 3 颗）
        int orbs = Math.min(3, stacks);
        for (int i = 0; i < orbs; i++) {
            float bx = enemyX + Interpolation.ramp(orbs - 1, 0.5f, i, 4.6f);
            // Each diamond bobs ±0.45 with its own phase offset of i × 1.1.
            float by = enemyCy + 2.8f + (float) Math.sin(i * 1.1f + t * 3.8f) * 0.45f;
            front.diamond(bx, by, 1.6f, 1f, (float) (Math.PI / 2f), 0x14141C, 0.78f);
            front.diamond(bx, by, 1.25f, 0.725f, (float) (Math.PI / 2f), 0xEEF0F6, 0.96f);
            front.diamond(bx, by, 0.65f, 0.375f, (float) (Math.PI / 2f), 0xF4DC9C, 0.92f);
        }
    }

    // ── 工具 ────────────────────────────────────────────────────

    /** 将画布对齐到以 enemy 锚点为中心的位置。 */
    private void recenterCanvas() {
        float cx = enemyX;
        float cy = enemyY;
        // Puts the enemy anchor at the canvas centre (80, 64); it must follow any anchor change,
        // or the drawing is clipped off-canvas.
        originAll(cx - CW * 0.5f, cy - CH * 0.5f);
    }

    /** 同步世界锚点与 buff 堆叠数。 */
    private void syncAnchors() {
        // Headless effects keep whatever anchors and stacks they already hold.
        if (headless || enemy == null) return;
        enemyX = anchorX(enemy);
        enemyY = anchorY(enemy);
        PhaseVectorBuff b = enemy.buff(PhaseVectorBuff.class);
        // A missing buff yields 0 stacks, which makes finished return true on the next check
        // outside headless mode.
        stacks = (b != null) ? b.stacks() : 0;
        if (Dungeon.hero != null) {
            heroX = anchorX(Dungeon.hero);
            heroY = anchorY(Dungeon.hero);
        } else {
            // 无 hero 时给一个虚拟目标作为方向箭头朝向
            heroX = enemyX - 32f;
            heroY = enemyY;
        }
    }

    private void deactivate() {
        active = false;
    }

    /**
     * 播放冲刺爆发特效；不在渲染线程时转交渲染线程生成并返回 null。
     */
    public static DashBurstFx playDashBurst(Hero hero, int dashFromCell, int targetCell, Char meleeTarget) {
        if (hero == null || Dungeon.level == null) return null;
        // The cell is captured now, on the calling thread, so the later spawn has a fallback
        // position even if the target's pos changes before the posted task runs.
        int tCell = meleeTarget != null ? meleeTarget.pos : -1;
        if (Game.isRenderThread()) {
            return spawnDashBurst(hero, dashFromCell, targetCell, meleeTarget, tCell);
        } else if (Gdx.app != null) {
            int tc = tCell;
            // Off the render thread the burst is queued and this method returns null; when Gdx.app
            // is null nothing is spawned at all.
            Game.runOnRenderThread(() ->
                    spawnDashBurst(hero, dashFromCell, targetCell, meleeTarget, tc));
        }
        return null;
    }

    private static DashBurstFx spawnDashBurst(Hero hero, int dashFromCell, int targetCell, Char meleeTarget,
                                              int fallbackCell) {
        // Rechecked because the posted task may run after the level has been unloaded.
        if (hero == null || Dungeon.level == null) return null;
        PointF from = DungeonTilemap.tileCenterToWorld(dashFromCell);
        PointF to = DungeonTilemap.tileCenterToWorld(targetCell);
        // Impact point fallback order: live sprite anchor, then the target's current tile centre,
        // then the cell captured at call time, and finally the dash destination itself.
        PointF mob;
        if (meleeTarget != null && meleeTarget.sprite != null) {
            mob = new PointF(anchorX(meleeTarget), anchorY(meleeTarget));
        } else if (meleeTarget != null && meleeTarget.pos >= 0) {
            mob = DungeonTilemap.tileCenterToWorld(meleeTarget.pos);
        } else if (fallbackCell >= 0) {
            mob = DungeonTilemap.tileCenterToWorld(fallbackCell);
        } else {
            mob = new PointF(to.x, to.y);
        }
        // Start and end are lowered by 2 units below the tile centres; the impact point is used as
        // is.
        DashBurstFx fx = new DashBurstFx(from.x, from.y + 2f, to.x, to.y + 2f, mob.x, mob.y);
        fx.play();
        return fx;
    }

    /**
     * 冲刺爆发：起点到目标的拖尾、起点处的尘雾、沿冲刺方向的 V 形箭头与飞散质点。
     */
    public static class DashBurstFx extends SmoothSkillFx {

        /**
         * All fixed at construction. dirX/dirY is the unit dash direction and dashAng its angle,
         * used to orient the chevrons and diamonds.
         */
        private final float fromX, fromY, toX, toY, mobX, mobY, dirX, dirY, dashAng;

        // 折线采样缓冲
        private final float[] px = new float[14];
        private final float[] py = new float[14];
        private final float[] pw = new float[14];

        private final float[] fx = new float[6];
        private final float[] fy = new float[6];

        public DashBurstFx(float hx, float hy, float tx, float ty, float mx, float my) {
            this(hx, hy, tx, ty, mx, my, false);
        }

        private DashBurstFx(float hx, float hy, float tx, float ty, float mx, float my,
                            boolean directRender) {
            // The canvas is 240×176, and the 120/88 offsets below are half of those values.
            super(240, 176, true, 3.0f, 1.5f, directRender);
            this.fromX = hx;
            this.fromY = hy;
            this.toX = tx;
            this.toY = ty;
            this.mobX = mx;
            this.mobY = my;

            float vx = tx - hx;
            float vy = ty - hy;
            float vl = (float) Math.hypot(vx, vy);
            // A zero-length dash would divide by zero, so it falls back to pointing right with
            // angle 0.
            if (vl < 0.0001f) {
                dirX = 1f;
                dirY = 0f;
                dashAng = 0f;
            } else {
                dirX = vx / vl;
                dirY = vy / vl;
                dashAng = (float) Math.atan2(vy, vx);
            }

            // Centres the canvas on the midpoint of the bounding box of start, end and impact. For
            // example, x values 10, 50 and 30 give (10 + 50)/2 − 120 = −90.
            originAll(
                    (Math.min(Math.min(hx, tx), mx) + Math.max(Math.max(hx, tx), mx)) * 0.5f - 120f,
                    (Math.min(Math.min(hy, ty), my) + Math.max(Math.max(hy, ty), my)) * 0.5f - 88f);
            if (!directRender) {
                redraw();
            }
        }

        @Override
        public boolean finished(float t) {
            // Every render element is gated by time windows ending at or before 0.62, so nothing
            // visible remains when this turns true.
            return t >= 0.62f;
        }

        private void drawChev(SmoothCanvas sc, float cx, float cy,
                              float span, float depth, float minWidth,
                              float heading, int color, float alpha) {
            if (alpha <= 0.004f || span <= 0.1f || depth <= 0.1f) return;
            float c = (float) Math.cos(heading);
            float s = (float) Math.sin(heading);
            float[] lx = {span * 0.5f, -span * 0.5f, -span * 0.5f - minWidth * 0.35f,
                    span * 0.5f - minWidth, -span * 0.5f - minWidth * 0.35f, -span * 0.5f};
            float[] ly = {0, -depth * 0.5f, -depth * 0.5f + minWidth * 0.45f,
                    0, depth * 0.5f - minWidth * 0.45f, depth * 0.5f};
            for (int i = 0; i < 6; i++) {
                fx[i] = cx + lx[i] * c - ly[i] * s;
                fy[i] = cy + lx[i] * s + ly[i] * c;
            }
            sc.poly(fx, fy, 6, color, alpha);
        }

        @Override
        public void render(float t) {
            // Element timeline: arc trail until 0.28, dust until 0.56, main trail and chevrons
            // until 0.42, and particles until each particle's own lifetime ends.
            if (t <= 0f || t >= 0.62f) return;
            // 起点与目标之间的弧形拖尾及其上滑动的菱形
            if (t < 0.28f) {
                // ePull maps 0–0.28 to 0–1; alpha rises over the first 14% and fades over the last
                // 58%.
                float ePull = t / 0.28f;
                float flash = SmoothCanvas.smoothstep(ePull / 0.14f);
                float fadeM = 1f - SmoothCanvas.smoothstep((ePull - 0.42f) / 0.58f);
                float aM = flash * fadeM;
                int N = 12;
                for (int i = 0; i <= N; i++) {
                    float pf = i / (float) N;
                    px[i] = Interpolation.diffMulAdd(fromX, mobX, pf, mobX);
                    // The arc runs from the impact point (raised 1) to the start (raised 3.5) as
                    // pf goes from 0 to 1, and bows up to 2.2 units upward mid-way.
                    py[i] = (fromY - 3.5f - (mobY + 1.0f)) * pf + (mobY + 1.0f)
                            - (float) Math.sin(Math.PI * pf) * 2.2f;
                    float arch = (float) Math.pow(
                            Math.max(0f, Math.sin(Math.PI * pf)), 0.85);
                    pw[i] = arch * 1.15f * aM;
                }
                back.taperedRibbon(px, py, pw, N + 1, 0xBEB6A8, aM * 0.45f);
                // Widths are scaled in place after the back ribbon is drawn, so the front ribbon
                // is a narrower, brighter core; swapping the two draws would thin both.
                for (int i = 0; i <= N; i++) pw[i] *= 0.55f;
                front.taperedRibbon(px, py, pw, N + 1, 0xEEF0F6, aM * 0.78f);

                // Slides a diamond along the same arc with eased progress, so it decelerates
                // toward the far end while it grows and fades.
                float aeD = SmoothCanvas.easeOut(ePull);
                float ldx = Interpolation.diffMulAdd(fromX, mobX, aeD, mobX);
                float ldy = (fromY - 3.5f - (mobY + 1.0f)) * aeD + (mobY + 1.0f)
                        - (float) Math.sin(Math.PI * aeD) * 2.2f;
                front.diamond(ldx, ldy, Interpolation.ramp(ePull, 0.4f, 1f, 2.1f), aM * 0.675f, dashAng, 0xEEF0F6, aM * 0.95f);
                frontGlow.diamond(ldx, ldy, Interpolation.ramp(ePull, 0.3f, 1f, 2.7f), aM, dashAng, 0xF4DC9C, aM * 0.55f);
            }

            // 起点处向后扬起的尘雾
            if (t < 0.56f) {
                // The dust uses its own 0–0.56 window. It pops in over the first 9% and fades over
                // the last 74%.
                float pa = t / 0.56f;
                float fasIn = SmoothCanvas.smoothstep(pa / 0.09f);
                float fasOut = 1f - SmoothCanvas.smoothstep((pa - 0.26f) / 0.74f);
                float aSl = fasIn * fasOut;
                float perpX = -dirY;
                float perpY = dirX;
                for (int i = 0; i < 5; i++) {
                    float flGOut = LevelEffectCallback.hashNoise(9.5f, 2.5f, i, 41);
                    float outw = SmoothCanvas.easeOut(pa) * flGOut;
                    float latw = (SmoothCanvas.hash(i, 43) - 0.55f) * 6.5f * SmoothCanvas.easeOut(pa);
                    // Puffs are pushed backwards against the dash direction, spread sideways along
                    // the perpendicular, and lifted 1.2 units over their life.
                    float ox = fromX - dirX * outw + perpX * latw;
                    float oy = fromY - 2.2f - dirY * outw + perpY * latw - 1.2f * pa;
                    float oz = LevelEffectCallback.taperScale(pa, 0.65f, 0.62f, LevelEffectCallback.hashNoise(1.35f, 2.0f, i, 47));
                    // The first two puffs go on the front layer and the other three behind, so the
                    // cloud straddles the sprites.
                    SmoothCanvas lay = (i < 2) ? front : back;
                    lay.dustBillow(ox, oy, oz,
                            0x444652,
                            0xBEB6A8, 0xD0D4DE, 0xEEF0F6,
                            aSl * 0.66f, i * 19 + 520);
                }
            }
            // 冲刺主拖尾与沿途的 V 形箭头
            if (t < 0.42f) {
                // Normalised over 0–0.42, with a fast 10% fade-in and a long 70% fade-out.
                float p = t / 0.42f;
                float fasIn = SmoothCanvas.smoothstep(p / 0.10f);
                float fasOut = 1f - SmoothCanvas.smoothstep((p - 0.30f) / 0.70f);
                float aSl = fasIn * fasOut;

                int NS = 8;
                for (int i = 0; i <= NS; i++) {
                    float pf = i / (float) NS;
                    // The trail starts 2.5 units behind the start point, runs to the dash end, and
                    // is lowered 1.8 with a slight 0.6 bow.
                    px[i] = (fromX - dirX * 2.5f) + (toX - (fromX - dirX * 2.5f)) * pf;
                    py[i] = (toY - (fromY - dirY * 2.5f)) * pf + (fromY - dirY * 2.5f - 1.8f)
                            + (float) Math.sin(Math.PI * pf) * 0.6f;
                    float arch = (float) Math.pow(
                            Math.max(0f, Math.sin(Math.PI * pf)), 0.7);
                    pw[i] = arch * 2.4f * aSl;
                }
                back.taperedRibbon(px, py, pw, NS + 1, 0xBEB6A8, aSl * 0.48f);
                for (int i = 0; i <= NS; i++) {
                    // Shifted 0.4 up and narrowed to 45% in place, after the back ribbon has used
                    // the original values.
                    py[i] -= 0.4f;
                    pw[i] *= 0.45f;
                }
                front.taperedRibbon(px, py, pw, NS + 1, 0xEEF0F6, aSl * 0.76f);

                for (int k = 0; k < 3; k++) {
                    // Three chevrons start 0.035 apart, and each maps its own 0.30-long window to
                    // rawK in 0–1; the endpoints are skipped because alpha is zero there.
                    float rawK = SmoothCanvas.clamp((t - k * 0.035f) / 0.30f);
                    if (rawK <= 0f || rawK >= 1f) continue;
                    float kin = SmoothCanvas.smoothstep(rawK / 0.14f);
                    float kout = 1f - SmoothCanvas.smoothstep((rawK - 0.36f) / 0.64f);
                    float aK = kin * kout;

                    float s = Interpolation.clampRange(k, 0.25f, 0.45f, SmoothCanvas.easeOut(rawK));
                    float sx = Interpolation.diffMulAdd(toX - dirX * 1.0f, fromX - 3.0f * dirX, s,
                            fromX - 3.0f * dirX);
                    // The (k − 1) × 1.4 term staggers the chevrons vertically by −1.4, 0 and +1.4.
                    float sy = (k - 1) * 1.4f + Interpolation.diffMulAdd(toY - 5.2f - dirY * 1.0f,
                            fromY - 5.2f - 3.0f * dirY, s, fromY - 5.2f - 3.0f * dirY);

                    // Later chevrons are 0.6 shallower each, and only the first gets an extra glow
                    // pass.
                    float shrink = k * 0.6f;
                    int edgeC = (k == 0) ? 0xEEF0F6 : (k == 1 ? 0xD0D4DE : 0xF4DC9C);

                    drawChev(front, sx, sy, 4.0f, 5.2f - shrink, 1.05f, dashAng, 0x14141C, aK * 0.45f);
                    drawChev(front, sx, sy, 3.6f, 4.6f - shrink, 0.75f, dashAng, edgeC, aK * 0.9f);
                    if (k == 0) {
                        drawChev(frontGlow, sx, sy, 4.0f, 5.2f, 1.15f, dashAng, 0xEEF0F6, aK * 0.42f);
                    }
                }
            }

            // 沿冲刺路径向后飞散的质点
            float perpX = -dirY;
            float perpY = dirX;
            for (int i = 0; i < 14; i++) {
                // Each particle starts after its own small hashed delay and lives for a hashed
                // duration, taken from hashNoise with index i, so timings stay stable across
                // frames.
                float stagger = SmoothCanvas.hash(i, 61) * 0.06f;
                float lt = t - stagger;
                float maxLt = LevelEffectCallback.hashNoise(0.22f, 0.38f, i, 67);
                if (lt <= 0f || lt >= maxLt) continue;
                float p = lt / maxLt;

                float fasIn = SmoothCanvas.smoothstep(p / 0.10f);
                float fasOut = SmoothCanvas.smoothstep((1f - p) / 0.35f);
                float aPt = fasIn * fasOut;

                // Particles spawn at a hashed point on the dash line, then fly backwards against
                // dirX/dirY at a hashed speed and spread sideways as they age.
                float along = SmoothCanvas.hash(i, 71) * 0.65f;
                float speed = LevelEffectCallback.hashNoise(9.0f, 4.0f, i, 73);
                float outw = SmoothCanvas.easeOut(p) * speed;
                float latw = (SmoothCanvas.hash(i, 83) - 0.5f) * 4.0f * p;

                float ox = perpX * latw + (Interpolation.diffMulAdd(toX, fromX, along, fromX) - dirX * outw);
                float oy = Interpolation.blend(p, 2.2f, p,
                        latw * perpY
                                + ((toY - fromY) * along + fromY - 2.0f
                                - SmoothCanvas.hash(i, 79) * 4.5f - dirY * outw));
                float rad = Interpolation.ramp(p, 0.25f, 1f, LevelEffectCallback.hashNoise(0.3f, 0.26f, i, 89));
                // Index 0..13 gives colours by first match: i % 3 == 0 → 0xEEF0F6 (0, 3, 6, 9,
                // 12), then i % 5 == 0 → 0xF4DC9C (5, 10), then even → 0xBEB6A8 (2, 4, 8),
                // otherwise 0xD0D4DE (1, 7, 11, 13).
                int c = (i % 3 == 0) ? 0xEEF0F6
                        : (i % 5 == 0 ? 0xF4DC9C
                        : (i % 2 == 0 ? 0xBEB6A8 : 0xD0D4DE));

                // Even particles draw in front and odd ones behind, splitting the spray around the
                // sprites.
                SmoothCanvas lay = (i % 2 == 0) ? front : back;
                lay.ellipseFill(ox, oy, rad, rad, c, aPt * 0.86f);
            }
        }
    }
}
