package com.obletra.shatteredpixeldungeon.custom.testmode.flowercipher;

/**
 * The vector shapes of the 15 flower glyphs that FlowerCipherGraphics draws. Each glyph is a
 * small flower: a stem (with a leaf on every other glyph), 3 to 7 petals around a centre and a
 * centre dot, turned a little more for each glyph. Points are in 0..1 of the glyph's view box
 * (x by its width, y by its height); stroke widths and dot radii are in 0..1 of its height.
 * Styles pick the colour gradient: 0 deep blue, 1 light blue, 2 gold.
 */
public final class FlowerGlyphVectors {

	private static final int COUNT = 15;

	/**
	 * One stroke of a glyph: either a polyline through pts (x,y pairs) of width widthNorm, or a
	 * dot at dotX,dotY of radius dotR.
	 */
	public static final class Stroke {
		public final boolean isDot;
		public final float[] pts;
		public final float widthNorm;
		public final int style;
		public final float alpha;
		public final float dotX;
		public final float dotY;
		public final float dotR;

		private Stroke( boolean isDot, float[] pts, float widthNorm, int style, float alpha,
						float dotX, float dotY, float dotR ) {
			this.isDot = isDot;
			this.pts = pts;
			this.widthNorm = widthNorm;
			this.style = style;
			this.alpha = alpha;
			this.dotX = dotX;
			this.dotY = dotY;
			this.dotR = dotR;
		}

		static Stroke line( float widthNorm, int style, float alpha, float... pts ) {
			return new Stroke( false, pts, widthNorm, style, alpha, 0, 0, 0 );
		}

		static Stroke dot( float x, float y, float r, int style, float alpha ) {
			return new Stroke( true, new float[0], 0, style, alpha, x, y, r );
		}
	}

	/**
	 * A glyph: the size of its view box and its strokes, drawn in order.
	 */
	public static final class GlyphDef {
		public final float vbWidth;
		public final float vbHeight;
		public final Stroke[] strokes;

		GlyphDef( float vbWidth, float vbHeight, Stroke[] strokes ) {
			this.vbWidth = vbWidth;
			this.vbHeight = vbHeight;
			this.strokes = strokes;
		}
	}

	private static final GlyphDef[] GLYPHS = new GlyphDef[COUNT];

	static {
		for (int i = 0; i < COUNT; i++) {
			GLYPHS[i] = build( i );
		}
	}

	//the glyph of an index; any index wraps into 0..14
	public static GlyphDef get( int index ) {
		return GLYPHS[((index % COUNT) + COUNT) % COUNT];
	}

	public static int count() {
		return COUNT;
	}

	private static GlyphDef build( int i ) {
		//narrower view boxes for every third glyph, so the glyphs differ in width
		float vbW = (i % 3 == 2) ? 80f : 100f;
		float vbH = 100f;

		int petals = 3 + (i % 5);
		double turn = i * 0.21;
		float cx = 0.5f;
		float cy = 0.42f;
		//petal length in height units; the x reach is scaled so petals look round in the box
		float len = 0.26f + 0.02f * (i % 4);
		float xScale = vbH / vbW;
		int petalStyle = (i % 2 == 0) ? 1 : 0;

		boolean leaf = i % 2 == 1;
		Stroke[] strokes = new Stroke[1 + (leaf ? 1 : 0) + petals + 1];
		int s = 0;

		//the stem, from below the centre to the bottom, bending a little
		float bend = ((i % 3) - 1) * 0.06f;
		strokes[s++] = Stroke.line( 0.05f, 0, 1f,
				cx, cy + 0.08f,
				cx + bend, cy + 0.30f,
				cx, 0.96f );

		if (leaf) {
			float side = (i % 4 == 1) ? 1f : -1f;
			strokes[s++] = Stroke.line( 0.06f, 0, 0.9f,
					cx + bend * 0.5f, cy + 0.36f,
					cx + side * 0.16f * xScale, cy + 0.30f,
					cx + side * 0.24f * xScale, cy + 0.36f );
		}

		//the petals: each a bent line from the centre out, turning slightly at its middle
		for (int p = 0; p < petals; p++) {
			double a = turn + p * (2 * Math.PI / petals);
			double aMid = a + 0.25;
			float mx = cx + (float)(Math.cos( aMid ) * len * 0.55f * xScale);
			float my = cy + (float)(Math.sin( aMid ) * len * 0.55f);
			float tx = cx + (float)(Math.cos( a ) * len * xScale);
			float ty = cy + (float)(Math.sin( a ) * len);
			strokes[s++] = Stroke.line( 0.09f - 0.006f * petals, petalStyle, 0.95f,
					cx, cy, mx, my, tx, ty );
		}

		//the centre
		strokes[s] = Stroke.dot( cx, cy, 0.07f, 2, 1f );

		return new GlyphDef( vbW, vbH, strokes );
	}
}
