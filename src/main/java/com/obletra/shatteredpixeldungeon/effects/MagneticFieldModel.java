/*
 * Models a magnetic-field spell effect as pure functions of time. The constructor draws fixed
 * per-stream traits from a seeded Random, and particle() turns a stream index and a time in
 * seconds into a position, direction, tone, trail and size, written into a Particle the caller
 * reuses. Static helpers turn a radius in tiles into a particle count, scale, strength and start
 * radius, and amplitude() gives the overall fade envelope. The same kind and seed give the same
 * traits, so particle() changes no model state and can be called for any index in any order.
 */
package com.obletra.shatteredpixeldungeon.effects;

import java.util.Random;

/**
 * 磁力场法术的纯函数模型。
 *
 * <p><b>[磁吸]</b>：碎星沿螺旋向内坠入；<b>[斥力]</b>：星点向外抛射。
 *
 * <p>构造时按种子为每根流管预生成周期、相位、色调、自转与出生位置；{@link #particle}
 * 计算单个粒子在某时刻的状态，写入可复用的 {@link Particle}。
 */
public final class MagneticFieldModel {

    /**
     * 法术类型（{@link #particle} 行为分支依据）：
     * {@code GRAVITY} = [磁吸]（碎星向内坠入）、{@code REPULSE} = [斥力]（星点向外抛射）。
     */
    public enum Kind { GRAVITY, REPULSE }

    /** 场强度档：半径大于 4 格为强档。 */
    public enum Strength { WEAK, STRONG }

    /** 引力 4 色调。 */
    public static final int[] PAL_GRAVITY = { 0xFF192D78, 0xFF3769E1, 0xFFAFD4FF, 0xFF060A24 };
    /** 斥力 4 色调。 */
    public static final int[] PAL_REPULSE = { 0xFF690F19, 0xFFD72D2D, 0xFFFFA582, 0xFFFFE6D2 };

    public final Kind kind;
    public final int count;
    private final int[] cycles;
    private final float[] phase;
    /** 0..1：与透明度相乘后决定色调档（{@code tone}）。 */
    private final float[] level;
    private final float[] spin;
    private final boolean[] big;
    /**
     * Four slots per stream; particle() picks one by cycle number modulo cycles[i], so only the
     * first 2 to 4 slots are used and the pattern repeats.
     */
    private final float[][] birthR;
    private final float[][] birthA;
    /** {@link #particle} 的写入目标，由调用端复用。 */
    public static final class Particle {
        public float x, y, tx, ty;
        public boolean visible;
        /** 尾迹档：1 或 2。 */
        public int trail;
        public boolean big;
        /** 色调档 0..2（低→高）。 */
        public int tone;
    }

    public MagneticFieldModel(Kind kind, long seed) {
        this.kind = kind;
        // Matches the cap in particleCount, so any index below that count is within these arrays.
        this.count = 320;

        Random rng = new Random(seed);

        cycles = new int[count];
        phase  = new float[count];
        level  = new float[count];

        spin     = new float[count];
        big      = new boolean[count];
        birthR   = new float[count][4];
        birthA   = new float[count][4];

        for (int i = 0; i < count; i++) {
            // Cycles per 2.4 seconds; particle() divides this by 2.4 to get cycles per second.
            cycles[i] = 2 + rng.nextInt(3); // 2..4
            phase[i]  = rng.nextFloat();

            big[i] = rng.nextFloat() < 0.18f; // 少量大点

            // 0..1：与透明度相乘后决定色调档。
            level[i] = rng.nextFloat();

            // 每根流管的自转速度，两种类型都用。
            spin[i] = 0.9f + rng.nextFloat() * 0.7f;

            for (int k = 0; k < 4; k++) {
                birthR[i][k] = rng.nextFloat();
                birthA[i][k] = rng.nextFloat();
            }
        }
    }

    /** 整体振幅：0.45 秒淡入；超过 {@code holdTime} 后 0.55 秒淡出。 */
    public static float amplitude(float t, float holdTime) {
        // Example with holdTime 2: t = 0.225 gives smooth(0.5) = 0.5; t = 2.275 gives a fade
        // factor of 1 - smooth(0.5) = 0.5.
        return smooth(Math.min(1f, t / 0.45f))
                * (!(t <= holdTime) ? 1f - smooth(Math.min(1f, (t - holdTime) / 0.55f)) : 1f);
    }

    /** 消散耗时（秒）。 */
    public float drainTime() {
        return 1.25f;
    }

    /** 粒子总数：按场半径线性缩放，封顶 320。 */
    public static int particleCount(int trueRadiusTiles) {
        if (trueRadiusTiles <= 0) return 0;
        int cap = 320;
        // Example: radius 4 gives 96, radius 5 gives 130, and radius 13 gives 338, which is capped
        // to 320.
        int perTileX10 = trueRadiusTiles > 4 ? 26 : 24;
        return Math.min(cap, trueRadiusTiles * perTileX10);
    }

    /** 粒子起点半径（强档更大），乘以 {@code scale}。 */
    public static float particleRadius(boolean strong, float scale) {
        return scale * (strong ? 40f : 30f);
    }

    /** 负半径按 0 计。 */
    public static int radiusTiles(int trueRadiusTiles) {
        return Math.max(0, trueRadiusTiles);
    }

    public static float scale(int trueRadiusTiles) {
        // 按 16px 格子换算，最小 0.25。
        float particleRadius = trueRadiusTiles > 4 ? 46f : 36f;
        // Example: radius 3 gives 3 * 16 / 36 ≈ 1.33; radius 0 or below falls to the 0.25 floor.
        return Math.max(0.25f, radiusTiles(trueRadiusTiles) * 16f / particleRadius);
    }

    /** smoothstep：3x² − 2x³。 */
    private static float smooth(float f) {
        // Maps 0 to 0, 0.5 to 0.5 and 1 to 1, with zero slope at both ends.
        return (3f - 2f * f) * (f * f);
    }

    public static Strength strengthOf(int trueRadiusTiles) {
        return trueRadiusTiles > 4 ? Strength.STRONG : Strength.WEAK;
    }

    /** 该 Kind 的配色。 */
    public int[] palette() {
        return kind == Kind.GRAVITY ? PAL_GRAVITY : PAL_REPULSE;
    }

    /**
     * 填充 {@code index} 粒子在时刻 {@code t}（秒）的状态到 {@code out}。
     * 只有出生时刻落在 [{@code beamEnterTime}, {@code beamHoldTime}] 内的轮次才可见；
     * {@code speed} 为半径缩放。
     */
    public void particle(int index, float t, float beamEnterTime, float beamHoldTime,
                         float speed, Particle out) {
        // Cleared first so every early return leaves the particle hidden; the other fields keep
        // stale values.
        out.visible = false;

        final int cycleCount = cycles[index];
        final float cyclesPerSecond = cycleCount / 2.4f;
        // Example: 2 cycles, phase 0.2, t = 1.5 gives p = 1.45, so ci = 1, u = 0.45 and birthTime
        // = 0.8 / 0.833 = 0.96.
        float p = t * cyclesPerSecond + phase[index];
        final int ci = (int) Math.floor(p);
        final float cycleStart = ci;
        final float u = p - cycleStart; // [0,1)：0 = 本轮出生，1 = 将进下一轮
        final float birthTime = (cycleStart - phase[index]) / cyclesPerSecond;

        if (!(birthTime < beamEnterTime) && !(birthTime > beamHoldTime)) {
            // floorMod keeps the slot in 0..cycleCount-1 even when ci is negative at early times.
            final int slot = Math.floorMod(ci, cycleCount);
            // The square root spreads start points evenly by area; rTop ranges from 0.35 up to
            // just under 1.0.
            final float rTop = (float) Math.sqrt(birthR[index][slot]) * 0.65f + 0.35f;
            final float angle = (float) (birthA[index][slot] * (2.0 * Math.PI));

            float dr, rot, alpha;
            if (kind == Kind.GRAVITY) {
                // 向内螺旋坠入
                dr = rTop * speed * (float) Math.pow(1f - u, 1.25);
                rot = (1.6f * u * u * u + 2.4f * u) * spin[index] + angle;
                alpha = Math.min(1f, u / 0.15f);
                // Drops gravity particles once they come within 1.2 units of the center.
                if (dr < 1.2f) return;
            } else {
                // 向外抛射
                final float rest = 1f - u;
                dr = 1.1f * speed * rTop * (1f - (float) Math.pow(rest, 2.2));
                rot = spin[index] * 0.9f * u + angle;
                // Fades in over the first 5% of a cycle and out over the last 30%; at u = 0.8,
                // rest is 0.2 and alpha is 0.67.
                alpha = Math.min(1f, u / 0.05f) * Math.min(1f, rest / 0.3f);
            }

            // For gravity this hides only the first 3% of each cycle, where u / 0.15 is still
            // under 0.2.
            if (alpha < 0.2f) return;

            out.visible = true;
            out.x = (float) Math.cos(rot) * dr;
            // The y axis is squashed to 0.9 to flatten the field.
            out.y = (float) Math.sin(rot) * dr * 0.9f;
            // tone = 低/中/高档
            final float s = level[index] * alpha;
            // Example: level 0.8 at full alpha gives s = 0.8 and tone 2; at alpha 0.5, s = 0.4 and
            // tone 1.
            out.tone = s > 0.62f ? 2 : s > 0.30f ? 1 : 0;
            if (kind == Kind.GRAVITY) {
                out.tx = (float) Math.cos(rot - 0.5);
                out.ty = (float) Math.sin(rot - 0.5);
                out.trail = dr < 0.5f * speed ? 2 : 1;
            } else {
                // The repulse direction points back toward the center, opposite the outward
                // motion.
                out.tx = -(float) Math.cos(rot);
                out.ty = -(float) Math.sin(rot);
                out.trail = u < 0.35f ? 2 : 1;
            }

            out.big = big[index] && alpha > 0.6f;
        }
    }

}
