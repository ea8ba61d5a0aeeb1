/*
 * Drives deterministic particle effects for a red-leaf trinket: each subclass either replays a
 * seeded simulation one fixed frame at a time or, for the idle loop, draws straight from elapsed
 * time, and then plots single pixels. Only `advance` calls `simStep`, with frame numbers rising by
 * one from 0, and it calls `restart` first whenever the requested time falls before the last
 * simulated frame. `resetSim` implementations reseed the shared generator, so a replay draws the
 * same random numbers in the same order. `Petals` is a fixed-capacity struct-of-arrays pool that
 * draws from the owning raster's generator when spawning and integrates motion in `step`. Drawing
 * goes through `gp` and `petal`, both of which end in the inherited `quad`.
 */
package com.obletra.shatteredpixeldungeon.effects.trinketfx;

import app.util.random.LevelEffectCallback;

import PathUtils.BufferUtils2;

/**
 * 赤叶饰品特效的软件光栅。
 *
 * <p>子类以固定 60 帧/秒推进一段确定性模拟：同一个种子跑出逐帧完全一样的轨迹；
 * 时间倒流时从头重放。子类实现 {@link #resetSim()}（清空粒子状态）、
 * {@link #simStep(int)}（推进一帧）和 draw（画出当前帧），
 * 本类负责推进固定时间步，并提供 {@link #gp} / {@link #petal} 两个图元。
 */
public abstract class RedLeafRaster extends TrinketFxRaster {

    /** 固定时间步（秒）。 */
    private static final double STEP = 1.0 / 60;

    /**
     * A NaN input fails both comparisons and is returned unchanged.
     */
    public static double clamp01(double v) {
        return v < 0 ? 0 : (v > 1 ? 1 : v);
    }

    /** 把两个整数混合成 [0,1) 内的确定性伪随机数。 */
    public static double hash(int frame, int mod) {
        // Stateless, so the same (frame, mod) pair always gives the same value, and calling it
        // never disturbs the `rnd` sequence.
        long h = (mod + 2135587861L) * -4658895280553007687L ^ frame * -7046029254386353131L;
        h ^= h >>> 31;
        h *= -7723592293110705685L;
        h ^= h >>> 29;
        // Keeps the top 53 bits and scales them, so the result is at least 0 and below 1.
        return (h >>> 11) * (1.0 / 9007199254740992.0);
    }

    private long seed;
    /**
     * Generator state, advanced only by `rnd`; `seed` resets it.
     */
    private long rng;

    /** PRNG 播种——同一个种子生出的 {@link #uniform} 序列完全相同。 */
    public final void seed(long s) {
        seed = s;
        rng = s * -7046029254386353131L + 7146057691288625177L;
    }

    public final double rnd() {
        // A 64-bit linear congruential step; overflow wraps silently, which the generator relies
        // on.
        rng = rng * 6364136223846793005L + 1442695040888963407L;
        return (rng >>> 11) * (1.0 / 9007199254740992.0);
    }

    public final double uniform(double lo, double hi) {
        return lo + rnd() * (hi - lo);
    }

    // ── 模拟推进器 ──

    private int simFrame = -1;

    /** 把模拟推进到 {@code t} 对应的帧；时间倒流即视作 {@link #restart()}。 */
    public final int advance(double t) {
        // The small epsilon stops values such as t*60 = 2.9999999 from flooring a frame short.
        // Example: at t = 0.1 the target is frame 6.
        int target = (int) Math.floor(t * 60.0 + 1e-9);
        // Example: after frame 10, a call with t = 0.1 (target 6) restarts and replays frames 0
        // through 6. A negative t also restarts but steps nothing.
        if (target < simFrame) {
            restart();
        }
        while (simFrame < target) {
            simStep(++simFrame);
        }
        return target;
    }

    /** 清空模拟状态，让下一次 {@link #advance} 从第 0 帧重放。 */
    public final void restart() {
        // The sim state must be cleared before the counter is reset; otherwise the replay would
        // spawn on top of particles left from the previous run.
        resetSim();
        simFrame = -1;
    }

    /**
     * 子类要实现两个成员：{@link #resetSim} 把粒子状态清空；
     * {@link #simStep} 推进一帧。
     */
    public abstract void resetSim();

    public abstract void simStep(int frame);

    // ── 软件光栅 ──

    /** 单像素点，坐标向下取整。 */
    public final void gp(double px, double py, int rgb, double a) {
        // Flooring rather than truncating sends -0.5 to pixel -1, so points just left of or above
        // 0 do not pile onto column or row 0.
        quad(Math.floor(px), Math.floor(py), 1, 1, rgb, a);
    }

    /**
     * 画一片花瓣：沿 {@code flipRad} 方向排 5 个像素；
     * {@code rot1} 的余弦决定正反面配色，绝对值足够大时再沿法线加宽一排。
     */
    public final void petal(double cx, double cy, double rot1, double flipRad, double a) {
        // Example: with rot1 = 0 the cosine is 1, so the front palette, the light tip and the
        // widened row are all used; with rot1 = π/2 the cosine is near 0, giving the back palette
        // and a single 5-pixel line.
        if (a <= 0) return;
        double dx = Math.cos(rot1);
        double absDx = Math.abs(dx);
        boolean px = dx > 0;                 // 正面朝外
        double major = Math.cos(flipRad);
        double minor = Math.sin(flipRad);
        int edge = px ? 0xFF4A3A : 0xA8182A;
        for (int L = -2; L <= 2; L++) {
            double tx = cx + L * major;
            double ty = cy + L * minor;
            boolean tip = px && L == 2;
            gp(tx, ty, tip ? 0xFFC2B0 : (L == -2) ? 0x5A0A14 : edge, a);
            if (absDx > 0.55 && Math.abs(L) <= 1) {
                // 法线 n = (-minor, major) 方向加宽
                gp(tx - minor, ty + major, px ? edge : 0x5A0A14, a * 0.9);
            }
        }
    }

    // ── Lifesteal：吸血时的落叶与血珠 ──

    public static final class Lifesteal extends RedLeafRaster {

        @Override
        public boolean hasGround() {
            return true;
        }

        /** 血珠与上升光点所在的图层。 */
        private static final int TIDE_AT = 2;
        /**
         * Peak upward lift, in pixels, of a blood bead at the midpoint of its flight.
         */
        private static final double ARC_RISE = 4.0;

        /**
         * Pool capacity; it matches the 22 petals spawned on a kill, so spawning on frame 0 never
         * fills the pool.
         */
        private static final int PC = 22;
        private static final int N_BLOOD = 6;
        private double ex, ey;
        private double hx, hy;
        private boolean kill;
        private long seedValue;
        private final Petals pet = new Petals(PC);
        private final double[] mx = new double[N_BLOOD];
        private final double[] my = new double[N_BLOOD];
        private int dir = 1;

        public void reset(long seedValue, double ex, double ey, double hx, double hy, int dir, boolean kill) {
            this.seedValue = seedValue;
            this.ex = ex;
            this.ey = ey;
            this.hx = hx;
            this.hy = hy;
            // Any negative direction becomes -1 and zero or above becomes 1, so `dir` only ever
            // mirrors horizontal motion.
            this.dir = dir >= 0 ? 1 : -1;
            this.kill = kill;
            restart();
        }

        @Override
        public void resetSim() {
            // Reseeding here makes every replay consume an identical random sequence.
            seed(seedValue);
            pet.n = 0;
        }

        private double fallAlpha(int i) {
            double a = pet.age[i];
            // Full brightness up to an age of 4.2 s, then a linear fade to zero by 4.6 s. Example:
            // at age 4.4, over = 0.5 and the alpha is 0.5.
            double over = (a - 4.2) / 0.4;
            return 1 - clamp01(over);
        }

        public double petalAlpha(int i) {
            if (pet.age[i] < 0) {
                return 0; // 延迟飞入
            }
            if (pet.rest[i] == 0) {
                return fallAlpha(i);
            }
            // `rest` counts frames since landing, starting at 1, and `life` holds the alpha at
            // landing. A landed petal keeps that alpha for 50 frames and then fades to zero by
            // frame 90. Example: rest = 70 gives life × 0.5.
            double sinkAge = pet.rest[i] - 50;
            return pet.life[i] * (1 - clamp01(sinkAge / 40.0));
        }

        public static float tint(double t) {
            int frame = (int) Math.floor(t * 60.0 + 1e-9);
            // Nonzero only for frames 6 through 19, falling linearly from 0.45. Example: frame 13
            // gives (1 − 7/14) × 0.45 = 0.225.
            return (frame >= 6 && frame < 20)
                    ? (float) ((1 - (frame - 6) / 14.0) * 0.45)
                    : 0;
        }

        @Override
        public void simStep(int f) {
            if (f == 0) {
                int n = kill ? 22 : 10;
                for (int i = 0; i < n; i++) {
                    // Both angle bounds are negative, so the sine is negative and every petal
                    // starts with an upward velocity before the downward pull (windY = 17) takes
                    // over.
                    double ang = uniform(-2.6, -0.5);
                    double sp = uniform(18, 40) * (kill ? 1.4 : 1);
                    double spawnX = ex + uniform(-4, 4);
                    double spawnY = ey + uniform(-7, 3);
                    int idx = pet.spawn(this,
                            spawnX, spawnY,
                            dir * (Math.cos(ang) * sp + 12),
                            Math.sin(ang) * sp);
                    // spawn 内部也取随机数，取数顺序不能调换
                    pet.floor[idx] = ey + uniform(0, 22);
                    pet.rest[idx] = 0;
                    // A negative age holds the petal hidden and motionless until that delay has
                    // elapsed: up to 0.3 s on a kill, otherwise up to 0.12 s.
                    pet.age[idx] = -uniform(0, kill ? 0.3 : 0.12);
                }
                for (int i = 0; i < N_BLOOD; i++) {
                    // These points are drawn after all petals, so their values depend on how many
                    // petals were spawned.
                    mx[i] = ex + uniform(-3, 3);
                    my[i] = ey + uniform(-5, 2);
                }
            }
            // Horizontal wind between 8 and 28 px/s in the direction of `dir`, varying slowly with
            // the frame number.
            double wind = dir * (18 + Math.sin((f + 24) * 0.03) * 10);
            for (int i = 0; i < pet.n; i++) {
                if (pet.age[i] < 0) {
                    pet.age[i] += STEP;
                    continue;
                }
                if (pet.rest[i] == 0) {
                    pet.step(i, wind, 17);
                    // The 0.35 s age gate matters because a petal can spawn below its own floor
                    // (spawn y goes up to ey+3 and the floor can be ey+0); without it, such a
                    // petal would land on its first moving frame.
                    if (pet.age[i] > 0.35 && pet.y[i] >= pet.floor[i]) {
                        pet.rest[i] = 1;
                        pet.y[i] = pet.floor[i];
                        pet.tilt[i] = uniform(-0.3, 0.3);
                        // `flip` is passed to `petal` as its face angle, so 0 gives the front face
                        // and π the back face; both have |cos| = 1 and so draw widened.
                        pet.flip[i] = rnd() < 0.6 ? 0 : Math.PI;
                        pet.life[i] = fallAlpha(i); // 落地时的亮度，之后逐渐淡尽
                    }
                } else {
                    pet.rest[i]++;
                }
            }
        }

        @Override
        public void draw(double t) {
            int fi = advance(t);

            // 血珠：从敌人处沿弧线飞向主角
            if (on(TIDE_AT)) {
                for (int i = 0; i < N_BLOOD; i++) {
                    // Each bead starts 1.5 frames after the one before and travels for 14 frames.
                    // Example: bead 2 at frame 9 has u = (10 − 3)/14 = 0.5.
                    double u = (fi + 1 - i * 1.5) / 14.0;
                    if (u < 0 || u > 1) continue;
                    double u2 = u * u;
                    double x = LevelEffectCallback.linearMap(hx, mx[i], u2, mx[i]);
                    // The vertical path eases in with u² toward one pixel above the hero, less a
                    // sine hump that peaks at ARC_RISE when u = 0.5.
                    double y = (hy - 1 - my[i]) * u2 + my[i]
                            - Math.sin(u * Math.PI) * ARC_RISE;
                    gp(x, y, 0xFF4A3A, 0.8);
                    // A dimmer second pixel to the right makes each bead two pixels wide.
                    gp(x + 1, y, 0xA8182A, 0.4);
                }
            }

            for (int i = 0; i < pet.n; i++) {
                double pa = petalAlpha(i);
                if (pa <= 0) {
                    continue;
                }
                // 落地的花瓣画在地面层，飘落中的画在上层
                if (on(pet.rest[i] <= 0 ? 2 : 1)) {
                    petal(pet.x[i], pet.y[i], pet.flip[i], pet.tilt[i], pa);
                }
            }

            // 主角身上升起的光点
            if (on(TIDE_AT) && fi >= 8 && fi < 34) {
                // Active for frames 8 through 33, so tf runs from 0 to 25 and the alpha fades from
                // 1 to 1/26.
                int tf = fi - 8;
                for (int i = 0; i < 6; i++) {
                    // The modulo makes each dot rise 18 px above hy+5 and then wrap back to the
                    // bottom. The i*4 term staggers the six dots.
                    double y = hy + 5 - (0.9 * tf + i * 4) % 18.0;
                    double x = Math.sin(0.15 * tf + i * 2.1) * 5 + hx;
                    gp(x, y, (i % 2 == 1) ? 0xFFC2B0 : 0xFF4A3A,
                            1 - tf / 26.0);
                }
            }
        }

        @Override
        public double duration() {
            return Math.max(4.6000000000000005, 5.7) + 0.3 + 0.05;
        }

        public void hero(double x, double y) {
            hx = x;
            hy = y;
        }
    }

    // ── Idle：常驻的两片环绕花瓣 ──

    public static final class Idle extends RedLeafRaster {

        private static final double RISING = 0.15;
        private static final int N_DRIFT = 2;

        private double hx, hy;
        // 淡入淡出进度，由外部写入
        public double shown = 1;

        public void reset(double x, double y) {
            hx = x;
            hy = y;
        }

        @Override
        public void resetSim() {
        }

        @Override
        public void simStep(int f) {
        }

        @Override
        public void draw(double t) {
            // Drawing uses raw time rather than `advance`, so this effect needs no simulation
            // state and its two sim hooks are left empty.
            double tf = t * 60.0;
            // Alpha is 0.9 once `shown` reaches RISING and scales linearly below that. Example:
            // shown = 0.075 gives 0.45.
            double a = 0.9 * clamp01(shown / RISING);
            for (int i = 0; i < N_DRIFT; i++) {
                // The two petals are half a turn apart on the same orbit.
                double rot1 = i * Math.PI + 0.05 * tf;
                double x = BufferUtils2.centerY(rot1, 8.0, hx);
                double y = Math.sin(rot1 * 2.0) * 2.0 + (hy - 2.0);
                petal(x, y, i + tf * 0.15, Math.cos(rot1) * 0.6, a);
            }
        }

        @Override
        public double duration() {
            // Never expires on its own; only `shown` fades it.
            return Double.MAX_VALUE;
        }
    }

    // ── Revive：复活时的暗角、旋叶与迸散 ──

    public static final class Revive extends RedLeafRaster {

        private static final int PP = 36;
        /**
         * Copied from the hero on frame 42, so later `hero` calls do not move the burst.
         */
        private double bx, by; // 第 42 帧记下的迸散中心
        private double hx, hy;
        private long seedValue;
        private int side;
        private final Petals pet = new Petals(PP);
        /**
         * View rectangle defaults to 144×96, which makes the swirl radius scale and the row height
         * both equal to 1.
         */
        private double vl = 0, vt = 0, vw = 144, vh = 96;

        public static int frameOf(double p) {
            return (int) Math.floor(p * 60.0 + 1e-9);
        }

        /** 上下黑边高度：前 48 帧升到 10，再用 10 帧收回。 */
        public static double letterbox(int frame) {
            if (frame >= 0 && frame < 48) {
                // Reaches the full height of 10 at frame 5. From frame 48 it shrinks by 1 per
                // frame. Example: frame 50 gives 8.
                return Math.min(10, frame * 2);
            }
            if (frame >= 48 && frame < 58) {
                return 10 - (frame - 48);
            }
            return 0;
        }

        public static float tint(double t) {
            int frame = frameOf(t);
            // Nonzero only for frames 42 through 57, falling from 0.5. Example: frame 50 gives
            // 0.25.
            return (frame >= 42 && frame < 58)
                    ? (float) ((1 - (frame - 42) / 16.0) * 0.5)
                    : 0;
        }

        /** 第 s 层暗角的不透明度，最高 0.6。 */
        private static double levelAlpha(int s) {
            // Example: s = 0 gives 0.025, s = 5 gives 0.275 and s = 11 gives 0.575; from 12 up the
            // value is the 0.6 cap.
            return s < 12 ? Math.min(0.6, s * 0.05 + 0.025) : 0.6;
        }

        // 椭圆暗角在某一行的左右边界：p² − c ≤ 0 时该行无缺口，边界收在主角 x 上
        private int boundary(double p, double c, double dx, int sgn) {
            // Treats p as an ellipse radius in units of dx and c as the row's squared normalised
            // vertical offset. The half-width is dx·√(p² − c). Example: p = 0.5 and c = 0.09 give
            // hx ± 0.4·dx.
            double d = p * p - c;
            return (int) Math.rint(d <= 0 ? hx : hx + sgn * dx * Math.sqrt(d));
        }

        private void vignette() {
            final int C = 12; // 分层数
            // The ellipse radii scale with the view size, so the unlit centre keeps its
            // proportions on any canvas.
            final double dx = vw * 70d / 144, dy = vh * 45d / 96;
            // Example: a view 200 px tall gives rows 3 px high, which cuts the number of quads
            // drawn per frame.
            int row = Math.max(1, (int) Math.ceil(vh / 96)); // 行高随画布放大
            // A 2-pixel margin past each view edge ensures that flooring and rounding leave no gap
            // at the borders.
            int xMin = (int) Math.floor(vl) - 2, xMax = (int) Math.ceil(vl + vw) + 2;
            for (int y = (int) Math.floor(vt) - 2, yMax = (int) Math.ceil(vt + vh) + 2; y < yMax; y += row) {
                double wy = y + 0.5 * row;
                double h2 = (wy - hy) / dy;
                h2 *= h2;
                // Bands are laid left to right without overlap; x0 marks how far this row is
                // already filled.
                int x0 = xMin;
                // 左侧：由外向内逐层
                for (int s = C; s >= 0; s--) {
                    // Rings run from v = 0.95 at s = 12 down to 0.35 at s = 0. The darkest alpha
                    // goes to the outermost band, and the band inside the 0.35 ellipse stays
                    // unpainted.
                    double v = s * 0.05 + 0.35;
                    int xEnd = boundary(v, h2, dx, -1);
                    if (xEnd > x0) {
                        int xr = Math.min(xEnd, xMax);
                        quad(x0, y, xr - x0, row, 0x0C0608, levelAlpha(s));
                        x0 = xr;
                    }
                }
                // 右侧：由内向外逐层
                int mid = Math.max(x0, boundary(0.35, h2, dx, 1));
                for (int s = 0; s <= C; s++) {
                    int ns = s + 1;
                    double v = ns * 0.05 + 0.35;
                    // The band past the last ring always runs to the right edge.
                    int xEnd = (ns > C) ? xMax : boundary(v, h2, dx, 1);
                    int xr = Math.min(xEnd, xMax);
                    if (xr > mid) {
                        quad(mid, y, xr - mid, row, 0x0C0608, levelAlpha(s));
                        mid = xr;
                    }
                }
            }
        }

        @Override
        public void draw(double t) {
            int fi = advance(t);

            if (fi >= 1 && fi < 48) {
                vignette();
            }

            if (fi < 42) {
                // 旋叶起始半径随画布宽度放大，上限 2.5 倍
                double l = Math.max(1, Math.min(2.5, vw / 144)) * 60;

                // 26 片花瓣依次入场，盘旋着收向主角
                for (int i = 0; i < 26; i++) {
                    double delay = i * 0.5;
                    // Petal i enters at frame i×0.5, so all 26 are in by frame 13.
                    if (fi < delay) continue;
                    // `a` falls from 1 to 0 over the 18 frames after a petal enters. Its square
                    // drives the radius term.
                    double a = 1 - clamp01((fi - delay) / 18.0);
                    double ang = 0.18 * fi + i * 2 * Math.PI / 26 * 3.1;
                    double rad = LevelEffectCallback.linearMap(1.0, 1 - a * a, l, 8.0) + Math.sin(0.3 * fi + i) * 1.5;
                    double lx = LevelEffectCallback.centerX(ang, rad, hx);
                    double ly = Math.sin(ang) * rad * 0.75 + (hy - 1);
                    petal(lx, ly, 2 * ang + 0.3 * fi, ang + Math.PI / 2, 1.0);
                }

                // `side` only sets a sign and the 10 px offset; a side of 0 turns the streak and
                // its sparks off.
                if (side != 0 && fi < 40) {
                    double sx = hx + side * 10;
                    for (int i = 0; i < 7; i++) {
                        gp(0.4 * i * side + sx, hy - 6 + i * 1.6, 0xFFFFFF, 1);
                    }
                    if (fi % 3 == 0) {
                        for (int i = 0; i < 3; i++) {
                            // Spark positions come from `hash` of the frame rather than `rnd`.
                            // Drawing may repeat a frame without advancing the simulation, and
                            // `rnd` would shift the sequence that the frame-42 burst depends on.
                            gp(sx - (hash(fi, 2 * i) * 3 + 1) * side,
                                    hash(fi, 2 * i + 1) * 8 - 4 + (hy - 2), 0xFFD27A, 1);
                        }
                    }
                }

                // 最后 12 帧：主角周围一圈光点渐亮
                if (fi >= 30) {
                    // The ring fades in from 0 at frame 30 to 11/12 at frame 41.
                    double a = (fi - 30) / 12.0;
                    for (int i = 0; i < 16; i++) {
                        // Sixteen points spaced π/8 apart close a full ring.
                        double ang = i * Math.PI / 8;
                        gp(LevelEffectCallback.centerX(ang, 6.0, hx), BufferUtils2.centerY(ang, 5.0, hy - 1), 0xFFD27A, a);
                    }
                }
            }

            // 迸散的白色光环
            if (fi >= 42 && fi < 50) {
                int k = fi - 42;
                // Over frames 42 through 49 the radius grows from 6 to 55 and the alpha falls from
                // 1 to 1/8. The vertical axis is squashed to 0.75.
                double rad = k * 7 + 6;
                double a = 1 - k / 8.0;
                for (int i = 0; i < 90; i++) {
                    double ang = i * 2 * Math.PI / 90;
                    double lx = LevelEffectCallback.centerX(ang, rad, bx);
                    gp(lx, by - 1 + Math.sin(ang) * rad * 0.75, 0xFFFFFF, a);
                }
            }

            // 迸散出的花瓣，寿命最后 0.5 秒淡出
            for (int i = 0; i < pet.n; i++) {
                double age = pet.age[i];
                double life = pet.life[i];
                // Petals at or past their lifetime are skipped, though they stay in the pool and
                // keep stepping.
                if (age < life) {
                    // Full alpha until half a second before `life`, reaching zero at `life`.
                    // Example: life = 2.0 and age = 1.75 give 0.5.
                    petal(pet.x[i], pet.y[i], pet.flip[i], pet.tilt[i], 1 - clamp01((age - life + 0.5) / 0.5));
                }
            }
        }

        @Override
        public double duration() {
            return 3.3666666666666667;
        }

        public void hero(double x, double y) {
            hx = x;
            hy = y;
        }

        public void reset(long seedValue, double hx, double hy, int side) {
            this.seedValue = seedValue;
            this.hx = hx;
            this.hy = hy;
            this.side = side;
            // Restarting here means the next `draw` replays from frame 0 with the new seed,
            // position and side.
            restart();
        }

        @Override
        public void resetSim() {
            seed(seedValue);
            pet.n = 0;
        }

        @Override
        public void simStep(int f) {
            if (f == 42) {
                // The burst centre is fixed here because `hero` may keep moving the hero after
                // frame 42.
                bx = hx;
                by = hy;
                for (int i = 0; i < PP; i++) {
                    double ang = i * 2 * Math.PI / 36;
                    // Every sixth petal is 1.3× faster. The pool capacity PP equals the 36
                    // spawned, so spawning never overflows.
                    double sp = uniform(60, 110) * (i % 6 == 0 ? 1.3 : 1.0);
                    pet.spawn(this, LevelEffectCallback.centerX(ang, 8.0, bx), BufferUtils2.centerY(ang, 6.0, by - 1),
                            Math.cos(ang) * sp, Math.sin(ang) * sp * 0.8 - 20);
                }
            }
            for (int i = 0; i < pet.n; i++) {
                pet.step(i, 0, 12);
            }
        }

        public void view(double l, double t, double w, double h) {
            vl = l;
            vt = t;
            // Clamping width and height to at least 1 keeps the ellipse radii, swirl scale and row
            // height positive.
            vw = Math.max(1, w);
            vh = Math.max(1, h);
        }
    }

    // ── 花瓣粒子池 ──

    public static final class Petals {
        /**
         * Count of live particles. `spawn` only appends and never reuses a slot; the owning raster
         * empties the pool by setting n to 0.
         */
        public int n;
        public final int cap;
        public final double[] x;
        public final double[] y;
        public final double[] vx;
        public final double[] vy;
        public final double[] ph;
        public final double[] om;
        public final double[] amp;
        public final double[] flip;
        public final double[] spin;
        public final double[] base;
        public final double[] age;
        public final double[] life;
        public final double[] tilt;
        public final double[] floor;
        public final int[] rest;

        public Petals(int cap) {
            this.cap = cap;
            x = new double[cap];
            y = new double[cap];
            vx = new double[cap];
            vy = new double[cap];
            ph = new double[cap];
            om = new double[cap];
            amp = new double[cap];
            flip = new double[cap];
            spin = new double[cap];
            base = new double[cap];
            age = new double[cap];
            life = new double[cap];
            tilt = new double[cap];
            floor = new double[cap];
            rest = new int[cap];
        }

        /** 生成一片花瓣，返回下标；池满时返回 -1。 */
        public int spawn(RedLeafRaster raster, double px, double py, double pvx, double pvy) {
            int i = n;
            if (i >= cap) {
                return -1;
            }
            n = i + 1;
            x[i] = px;
            y[i] = py;
            vx[i] = pvx;
            vy[i] = pvy;
            // Each spawn makes exactly eight draws from the raster's generator, in a fixed order:
            // seven `uniform` calls and one `rnd`. Changing that count or order alters every later
            // draw of the same simulation.
            ph[i] = raster.uniform(0.0, 6.28);
            om[i] = raster.uniform(4.5, 7.0);
            amp[i] = raster.uniform(6.0, 11.0);
            flip[i] = raster.uniform(0.0, 6.28);
            spin[i] = raster.uniform(5.0, 9.0);
            if (raster.rnd() < 0.5) {
                spin[i] = -spin[i];
            }
            base[i] = raster.uniform(-0.5, 0.5);
            age[i] = 0.0;
            life[i] = raster.uniform(1.6, 2.6);
            // Tilt starts at the base offset. `step` then makes it oscillate around that value.
            tilt[i] = base[i];
            floor[i] = 0.0;
            rest[i] = 0;
            return i;
        }

        /** 推进一帧：速度向 (windX, windY) 逼近，叠加左右摆动与翻转。 */
        public void step(int i, double windX, double windY) {
            age[i] += STEP;
            ph[i] = om[i] * STEP + ph[i];
            // The flip angle advances at between half and full spin rate, scaled by |sin ph|. Its
            // direction follows the sign of `spin`.
            flip[i] = (Math.abs(Math.sin(ph[i])) * 0.5 + 0.5) * (spin[i] * STEP) + flip[i];
            // Velocity closes a fixed share of its gap to the wind each frame: 1.6/60 horizontally
            // and 2.2/60 vertically. Example: vx = 0 with windX = 18 becomes 0.48 after one step.
            vx[i] = (windX - vx[i]) * 1.6 * STEP + vx[i];
            vy[i] = (windY - vy[i]) * 2.2 * STEP + vy[i];
            double sway = amp[i] * om[i];
            double dx = Math.cos(ph[i]) * sway * 0.25;
            // This term is never positive, so each swing adds up to 4 px/s of lift against the
            // downward pull.
            double dy = -Math.abs(Math.cos(ph[i])) * 4.0;
            x[i] = (vx[i] + dx) * STEP + x[i];
            y[i] = (vy[i] + dy) * STEP + y[i];
            tilt[i] = BufferUtils2.centerY(ph[i], 0.75, base[i]);
        }
    }
}
