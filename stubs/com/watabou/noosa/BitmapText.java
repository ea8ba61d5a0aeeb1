// Stand-in for the engine's BitmapText: a line of text in a bitmap font whose
// glyphs are cells of one size. Its size is measured from the number of characters; nothing is drawn.
package com.watabou.noosa;

public class BitmapText extends Visual {

	protected String text;
	protected Font font;

	public BitmapText( Font font ) {
		this( "", font );
	}

	public BitmapText( String text, Font font ) {
		super( 0, 0, 0, 0 );

		this.text = text;
		this.font = font;
		measure();
	}

	public void measure() {
		int n = text == null ? 0 : text.codePointCount( 0, text.length() );
		width = n == 0 ? 0 : n * (font.charWidth + font.tracking) - font.tracking;
		height = font.lineHeight;
	}

	public float baseLine() {
		return font.baseLine * scale.y;
	}

	public String text() {
		return text;
	}

	public void text( String str ) {
		text = str;
		measure();
	}

	// a font of glyphs in a grid of width x height cells
	public static class Font extends TextureFilm {

		public float charWidth;
		public float lineHeight;
		public float baseLine;
		public float tracking = 0;

		public Font( Object tx, int width, int height ) {
			super( tx, width, height );
			charWidth = width;
			lineHeight = baseLine = height;
		}
	}
}
