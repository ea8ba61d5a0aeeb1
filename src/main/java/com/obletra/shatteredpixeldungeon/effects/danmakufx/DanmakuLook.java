/*
 * Holds a shot's visual recipe (style, colour ramp, element, falloff flag) and maps distance
 * travelled to a falloff factor and its derived alpha and impact scale.
 */
package com.obletra.shatteredpixeldungeon.effects.danmakufx;

public class DanmakuLook {
	public final DanmakuShotStyle style;
	public final int[] ramp;
	public final DanmakuElementFx element;
	public final boolean noFalloff;

	public boolean returning = false;
	public DanmakuLook(DanmakuShotStyle style, int[] ramp, DanmakuElementFx element, boolean noFalloff) {
		this.style=style; this.ramp=ramp; this.element=element; this.noFalloff=noFalloff;
	}

	/**
	 * Both map f from 0.33..1 linearly, alpha onto 0.55..1 and scale onto 0.60..1.
	 */
	public static float alphaOf(float f) { return 0.55f + (f - 0.33f) * 0.45f / 0.67f; }
	public static float scaleOf(float f) { return 0.60f + (f - 0.33f) * 0.40f / 0.67f; }
	/**
	 * Falls linearly from 1 at distance 1 to 0.33 at maxRange: maxRange 5, traveled 3 gives k 0.5
	 * and 0.665.
	 */
	public static float falloff(float traveled, int maxRange, boolean noFall) {
		if (noFall) return 1f;
		float k = maxRange > 1 ? Math.max(0f, Math.min(1f, (traveled - 1f) / (maxRange - 1))) : 0f;
		return Math.max(0.33f, 1f - 0.67f * k);
	}

	public static DanmakuLook resolve(DanmakuShotStyle style, Integer element, boolean noFalloff) {
		if (style == null) style = DanmakuShotStyle.BASIC;
		DanmakuElementFx el = DanmakuElementFx.of(element);
		// Without an element the style's default ramp is used.
		int[] ramp = element == null ? style.defaultRamp() : DanmakuElementFx.rampFor(el, element);
		return new DanmakuLook(style, ramp, el, noFalloff);
	}

}
