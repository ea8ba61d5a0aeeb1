/*
 * Draws a 2×2 seed at the anchor. A stem grows from it through three glyphs and shrinks back, and
 * two root lines spread down from below it. Most of the drawing shares one fading alpha.
 */
package com.obletra.shatteredpixeldungeon.effects.trinketfx;

public final class SeedlingArrowRaster extends TrinketFxRaster {

	/** 2×2 seed */
	static final Glyph SEED = Glyph.of(new String[]{"bs", "sb"},
			'b', 0x6A4A22, 's', 0x9A7A3A);
	static final Glyph[] SPROUT = {
			null, //0: unused
			Glyph.of(new String[]{"s", "s"}, 's', 0x58B030),                   //1: short stem
			Glyph.of(new String[]{".s.", ".s.", ".s."}, 's', 0x58B030),        //2: taller stem
			Glyph.of(new String[]{"ll.ll", ".lsl.", "..s..", "..s.."},
					's', 0x58B030, 'l', 0x8EE05A), //3: stem with leaves
	};

	private int x0, y0;

	@Override
	public double duration() {
		return 0.70;
	}

	public void anchor(int tipX, int tipY) {
		x0 = tipX;
		y0 = tipY;
	}

	@Override
	public void draw(double t) {
		double a = fade3(t, 0.52, 0.18);
		glyph(SEED, x0, y0, a);

		if (t >= 0.06) {
			// Stage 1 from 0.06, 2 from 0.10, 3 from 0.14.
			int stage = t < 0.10 ? 1 : (t < 0.14 ? 2 : 3);
			if (t < 0.40) { //grow the sprout, then shrink it back
				Glyph s = SPROUT[stage];
				// x0 + 1 - w / 2 centres the glyph over the seed's two columns; a 5 px leaf glyph
				// spans x0 - 1 to x0 + 3, and y0 - h puts its bottom row just above the seed.
				glyph(s, x0 + 1 - s.w / 2, y0 - s.h, a);
			} else if (t < 0.52) {
				// Shrinks back at full alpha: taller stem until 0.46, short stem until 0.52, then
				// no sprout.
				Glyph s = SPROUT[t < 0.46 ? 2 : 1];
				glyph(s, x0 + 1 - s.w / 2, y0 - s.h, 1.0);
			}
		}

		//two lines spreading downward below the seed
		if (t >= 0.22) {
			// Two pixels per side at first, four from 0.28; k / 2 moves each line one column
			// outward every two rows.
			int drop = t < 0.28 ? 2 : 4;
			for (int k = 0; k < drop; k++) {
				px(x0 - 1 - k / 2, y0 + 2 + k, 0x2E6A1A, a);
				px(x0 + 2 + k / 2, y0 + 2 + k, 0x2E6A1A, a);
			}
		}
	}
}
