/*
 * Sorts a projectile's element colour into one of a few visual categories and spawns the matching
 * particle effects. `of` turns a colour into a constant, `rampFor` picks the colour ramp, and
 * `impact` and `trail` add `Dfx` effects to a `DanmakuFxLayer`. Each effect starts at the layer's
 * current time and takes its colours from the ramp `sc`.
 */
package com.obletra.shatteredpixeldungeon.effects.danmakufx;

import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.ElementalInfusionStone;
import com.watabou.utils.Random;

/**
 * 把元素颜色归类成几种视觉效果，让 {@link Dfx} 能挑对的特效。
 *
 * <p>{@link com.obletra.shatteredpixeldungeon.items.weapon.danmaku.card.ElementalInfusionStone.ElementType}
 * 里每个元素都有自己的主色（{@code color} 字段）。
 * 本枚举只关注视觉效果，颜色渐变由调用方通过 {@code sc} 传入。</p>
 */
public enum DanmakuElementFx {
    /** 无元素：不派发额外特效 */
    NONE,
    /** 火焰：命中 {@link Dfx.Flames}，拖尾 {@link Dfx.Ember} */
    FIRE,
    /** 冰冻：命中 {@link Dfx.Icicles} + {@link Dfx.Ring}，拖尾 {@link Dfx.Shard} */
    FROST,
    /** 闪电：命中 {@link Dfx.Arc}，拖尾偶尔出现的 {@link Dfx.Mote} */
    LIGHTNING,
    /** 酸液：命中上飘的 {@link Dfx.Mote}，拖尾酸液滴 */
    ACID,
    /** 光明：命中扩散的 {@link Dfx.Ring}，拖尾向上飘的粒子 */
    LIGHT,
    /** 暗影：命中与拖尾都是 {@link Dfx.Puff} */
    DARK,
    /** 消解：命中八方向 {@link Dfx.Spray}，拖尾四散粒子 */
    DISINTEGRATE,
    /** 高能：与消解相同 */
    HIGH_ENERGY;


    /** 按 {@link ElementalInfusionStone.ElementType#color} 反查到枚举。找不到时按 RGB 距离回落到最接近的一项 */
    public static DanmakuElementFx of(Integer elementColor) {
        if (elementColor == null) return NONE;
        // Masks off the alpha byte so that ARGB and plain RGB forms of the same colour compare
        // equal, e.g. 0xFFFF5500 becomes 0xFF5500.
        int rgb = elementColor & 0xFFFFFF;
        // 1) 精确命中
        for (ElementalInfusionStone.ElementType t : ElementalInfusionStone.ElementType.values()) {
            // `valueOf` throws IllegalArgumentException if an ElementType name has no constant of
            // the same name here, so the two enums' names must stay in step.
            if (t.color == rgb) return valueOf(t.name());
        }
        // 2) 硬编码常见元素色
        switch (rgb) {
            // This table is reached only when no ElementType colour matched exactly, so an element
            // whose colour is listed here is resolved by the loop above.
            case 0xFF5500: return FIRE;
            case 0x00FFFF: return FROST;
            case 0xFFFF00: return LIGHTNING;
            case 0x00FF00: return ACID;
            case 0xCCCCFF: case 0xFFFFFF: return LIGHT;
            case 0x333333:                 return DARK;
            case 0xFF00FF:                 return HIGH_ENERGY;
        }
        // 3) 颜色回落：取 RGB 欧氏距离最近的那个 ElementType
        int best = Integer.MAX_VALUE;
        // Stays null only if ElementType has no constants. Because the test is a strict `<`, the
        // first type at the minimum distance wins a tie.
        ElementalInfusionStone.ElementType bestType = null;
        for (ElementalInfusionStone.ElementType t : ElementalInfusionStone.ElementType.values()) {
            // Squared distance per channel; for input 0xFF6600 against 0xFF5500, dr=0, dg=0x11=17,
            // db=0, giving d=289.
            int dr = ((t.color >> 16) & 0xFF) - ((rgb >> 16) & 0xFF);
            int dg = ((t.color >> 8)  & 0xFF) - ((rgb >> 8)  & 0xFF);
            int db = (t.color & 0xFF) - (rgb & 0xFF);
            int d = dr * dr + dg * dg + db * db;
            if (d < best) { best = d; bestType = t; }
        }
        return bestType == null ? NONE : valueOf(bestType.name());
    }

    /** 为该元素取颜色渐变；冰冻固定使用冰色渐变 */
    public static int[] rampFor(DanmakuElementFx fx, int mainColor) {
        // Frost ignores `mainColor` and always gets the fixed ice ramp.
        if (fx == FROST) return DanmakuPalette.ICE;
        int base = mainColor & 0xFFFFFF;
        return DanmakuPalette.ramp(base);
    }

    // ---------- 触发点对应的 FX 派发 ----------

    /** 命中点派发的特效 */
    public void impact(DanmakuFxLayer fx, float x, float y, int[] sc, float w) {
        // Every effect from one hit shares this start time.
        float time = fx.time();
        switch (this) {
            case FIRE:
                fx.add(new Dfx.Flames(time, x, y, sc, w));
                break;
            case FROST:
                // Reads `sc[1]`, so the ramp needs at least two entries here.
                fx.add(new Dfx.Ring(time, 0.5f, x, y + 4, w * 4f, w * 14f, 0.45f, sc[1], 0.1f, 0.85f, false));
                fx.add(new Dfx.Icicles(time, x, y, sc, w));
                break;
            case LIGHTNING:
                // A random value below 1000 is passed along, so consecutive arcs can differ.
                fx.add(new Dfx.Arc(time, x, y, sc, Random.Int(1000)));
                break;
            case ACID:
                for (int i = 0; i < 5; i++) {
                    fx.add(new Dfx.Mote(time, 0.5f,
                            x + Random.Float(-4, 4), y - 2,
                            Random.Float(-10, 10), Random.Float(-30, -10), 160f,
                            sc[1], sc[3]));
                }
                break;
            case LIGHT:
                fx.add(new Dfx.Ring(time, 0.35f, x, y, 2, w * 12f, 1f, sc[1], 0.12f, 0.8f, false));
                break;
            case DARK:
                // DARK reads `sc[4]`, so the ramp must hold at least five entries for this
                // element.
                for (int i = 0; i < 4; i++) {
                    fx.add(new Dfx.Puff(time, x + Random.Float(-5, 5), y + Random.Float(-3, 3), sc[4]));
                }
                break;
            case HIGH_ENERGY:
            case DISINTEGRATE:
                // Angles step by 0.785, about π/4 radians. For example, i=2 gives 1.57, straight
                // along one axis, and eight steps cover the full circle.
                for (int i = 0; i < 8; i++) {
                    fx.add(new Dfx.Spray(time, 0.3f, x, y,
                            i * 0.785f, w * 40f, 0f,
                            sc[0], sc[2], true));
                }
                break;
            case NONE:
            default:
                break;
        }
    }

    /** 沿飞行轨迹派发的拖尾特效 */
    public void trail(DanmakuFxLayer fx, float x, float y, int[] sc) {
        float time = fx.time();
        // Drawn once per call. Only Ember and Shard receive it; the other branches draw their own
        // random values.
        float t = Random.Float();
        switch (this) {
            case FIRE:
                fx.add(new Dfx.Ember(time, x - 3 + Random.Float(-2, 2), y, sc, t));
                break;
            case FROST:
                fx.add(new Dfx.Shard(time, x - 4, y + Random.Float(-2, 2), sc, t));
                break;
            case LIGHTNING:
                // Fires on about one call in three, so the lightning trail is sparse.
                if (Random.Int(3) == 0) {
                    fx.add(new Dfx.Mote(time, 0.12f, x + Random.Float(-3, 3), y + Random.Float(-3, 3),
                            0, 0, 0, 0xFFFAEC, sc[1]));
                }
                break;
            case ACID:
                fx.add(new Dfx.Mote(time, 0.5f, x - 2, y + 1, Random.Float(-4, 4), 0, 120f, sc[1], sc[3]));
                break;
            case LIGHT:
                fx.add(new Dfx.Mote(time, 0.5f, x - 3, y + Random.Float(-3, 3), 0, -8, 0, 0xFFFAEC, sc[1]));
                break;
            case DARK:
                fx.add(new Dfx.Puff(time, x - 3, y, sc[4]));
                break;
            case DISINTEGRATE:
            case HIGH_ENERGY:
                // Velocity is random on both axes within ±14, so the motes scatter in every
                // direction.
                fx.add(new Dfx.Mote(time, 0.35f, x - 2, y, Random.Float(-14, 14), Random.Float(-14, 14), 0, sc[0], sc[2]));
                break;
            case NONE:
            default:
                break;
        }
    }
}
