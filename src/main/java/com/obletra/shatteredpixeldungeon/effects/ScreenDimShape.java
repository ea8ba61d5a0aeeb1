package com.obletra.shatteredpixeldungeon.effects;

/**
 * 屏幕变暗的形状模型。
 * <p>
 * 每个点由 {@link #ramp} 映射到 [0,1] 的权重；{@link #build} 把暗色区域分解为矩形，
 * 以 {@code (x, y, w, h, alpha)} 五段连续存放在 {@link #out}。
 * <p>
 * 分解流程：
 * <ul>
 *   <li>空洞外接框之外分解为四块，互不重叠。</li>
 *   <li>框内扫描 1 px 网格，完全变暗的连续像素合并为一行矩形。</li>
 *   <li>过渡带使用 1 px 权重。</li>
 * </ul>
 *
 * <h2>公式</h2>
 * <pre>
 *   hole = 1（椭圆）:
 *     d = p − c
 *     a = d·u
 *     b = (d.y·u.x − d.x·u.y) · k
 *     ramp = clamp((hypot(a, b) − inner) / (outer − inner), 0, 1)
 *   hole = 2（矩形）:
 *     dx = max(x − rect.right, rect.left − x, 0)
 *     dy = max(y − rect.bottom, rect.top − y, 0)
 *     d = hypot(dx, dy)
 *     ramp = clamp((d − inner) / (outer − inner), 0, 1)
 * </pre>
 */
public class ScreenDimShape {

	/**
	 * 0 means no hole, 1 an ellipse, 2 a rectangle.
	 */
	public int hole = 0;
	public float cx, cy, ux = 1f, uy = 0f, k = 1f, inner, outer;
	public float rx, ry, rw, rh;

	/** {@code out[i*5+0..4] = {x, y, w, h, alpha}}，由 {@link #build} 填充。 */
	public float[] out = new float[320];

	/** 用最新一次 {@link #build} 写入 {@link #out} 的 quad 数。 */
	public int count;

	public void ellipse(float cx, float cy, float ux, float uy, float k, float inner, float outer) {
		// The direction is normalised. A near-zero vector falls back to the x axis.
		float n = (float) Math.hypot(ux, uy);
		if (n < 1e-6f) {
			ux = 1f;
			uy = 0f;
			n = 1f;
		}
		this.hole = 1;
		this.cx = cx;
		this.cy = cy;
		this.ux = ux / n;
		this.uy = uy / n;
		// The floor on k keeps R / k finite in build.
		this.k = Math.max(0.001f, k);
		this.inner = inner;
		// outer is always above inner, so the ramp divisor is never zero.
		this.outer = Math.max(inner + 0.001f, outer);
	}

	/** 轴对齐矩形空洞：距矩形 inner 以内通透，到 outer 处完全变暗。 */
	public void rect(float x, float y, float w, float h, float inner, float outer) {
		this.hole = 2;
		this.rx = x;
		this.ry = y;
		// A negative size collapses the rectangle to a line or a point.
		this.rw = Math.max(0f, w);
		this.rh = Math.max(0f, h);
		this.inner = inner;
		this.outer = Math.max(inner + 0.001f, outer);
	}

	/**
	 * 把 {@code [l, r) × [t, b)} 区域分解为变暗矩形。
	 *
	 * @return 填入 {@link #out} 的 quad 数
	 */
	public int build(float l, float t, float r, float b, float maxAlpha) {
		count = 0;
		// The negated test also rejects a NaN alpha. An empty or inverted region yields no quads.
		if (!(maxAlpha > 0) || r <= l || b <= t) return 0;
		if (maxAlpha > 1f) maxAlpha = 1f;

		int hx0;
		int hx1;
		int hy0;
		int hy1;
		if (hole == 1) {
			// The ellipse radius is R along u and R/k across it, with a 1 px margin. For u=(1,0),
			// k=2, outer=9: ex=10, ey=5.
			float R = outer + 1f;
			float ex = (float) Math.hypot(ux * R, R / k * uy);
			float ey = (float) Math.hypot(uy * R, R / k * ux);
			hx0 = (int) Math.floor(cx - ex);
			// The +1 keeps the pixel at ceil inside the exclusive upper bound.
			hx1 = (int) Math.ceil(cx + ex) + 1;
			hy0 = (int) Math.floor(cy - ey);
			hy1 = (int) Math.ceil(cy + ey) + 1;
		} else if (hole == 2) {
			hx0 = (int) Math.floor(rx - outer - 1f);
			hx1 = (int) Math.ceil(rx + rw + outer + 1f) + 1;
			hy0 = (int) Math.floor(ry - outer - 1f);
			hy1 = (int) Math.ceil(ry + rh + outer + 1f) + 1;
		} else {
			// 没有空洞时是一个均匀的暗色面板，仍走 1 个 quad 的快速路径。
			put(l, t, r - l, b - t, maxAlpha);
			return count;
		}

		int bx = (int) Math.floor(l);
		int by = (int) Math.floor(t);
		int bxe = (int) Math.ceil(r);
		int bye = (int) Math.ceil(b);
		int ix0 = Math.max(hx0, bx);
		int iy0 = Math.max(hy0, by);
		int ix1 = Math.min(hx1, bxe);
		int iy1 = Math.min(hy1, bye);

		// If the hole box misses the view, the view is one fully dark quad.
		if (ix1 <= ix0 || iy1 <= iy0) {
			put(l, t, r - l, b - t, maxAlpha);
			return count;
		}

		// 外环条带。
		if (iy0 > t) put(l, t, r - l, iy0 - t, maxAlpha);
		if (b > iy1) put(l, iy1, r - l, b - iy1, maxAlpha);
		if (ix0 > l) put(l, iy0, ix0 - l, iy1 - iy0, maxAlpha);
		if (r > ix1) put(ix1, iy0, r - ix1, iy1 - iy0, maxAlpha);

		// Ramp is sampled at each pixel's integer corner. Fully dark pixels merge into one quad
		// per row. Partial pixels get a 1×1 quad with scaled alpha. Ramp 0 adds nothing.
		for (int y = iy0; y < iy1; y++) {
			int runStart = -1;
			for (int x = ix0; x < ix1; x++) {
				float fx = x, fy = y;
				float ramp = ramp(fx, fy);
				if (ramp >= 1f) {
					if (runStart < 0) runStart = x;
					continue;
				}
				if (runStart >= 0) {
					put(runStart, fy, x - runStart, 1f, maxAlpha);
					runStart = -1;
				}
				if (ramp > 0f) put(fx, fy, 1f, 1f, maxAlpha * ramp);
			}
			// Close a run that reaches the box edge.
			if (runStart >= 0) put(runStart, y, ix1 - runStart, 1f, maxAlpha);
		}

		return count;
	}

	/**
	 * 该点上的 ramp 权重，范围 [0,1]。
	 */
	public float ramp(float px, float py) {
		if (hole == 1) {
			float dx = px - cx, dy = py - cy;
			float along = dx * ux + dy * uy;
			float across = (-dx * uy + dy * ux) * k;
			float r = (float) Math.hypot(along, across);
			float t = (r - inner) / (outer - inner);
			return t < 0 ? 0 : (t > 1 ? 1 : t);
		} else if (hole == 2) {
			float dx = Math.max(Math.max(rx - px, px - (rx + rw)), 0);
			float dy = Math.max(Math.max(ry - py, py - (ry + rh)), 0);
			float r = (float) Math.hypot(dx, dy);
			float t = (r - inner) / (outer - inner);
			return t < 0 ? 0 : (t > 1 ? 1 : t);
		}
		// With no hole, every point is fully dark.
		return 1f;
	}

	private void put(float x, float y, float w, float h, float a) {
		int o = count * 5;
		// Doubling replaces out, so callers must read out again after each build.
		if (o + 5 > out.length) {
			float[] bigger = new float[out.length * 2];
			System.arraycopy(out, 0, bigger, 0, out.length);
			out = bigger;
		}
		out[o] = x;
		out[o + 1] = y;
		out[o + 2] = w;
		out[o + 3] = h;
		out[o + 4] = a;
		count++;
	}
}
