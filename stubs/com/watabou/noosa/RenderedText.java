// Stand-in for the engine's RenderedText: one word of text rendered from a font at
// a pixel size. Nothing is rendered: the size is estimated from the text, each character about half
// as wide as the font size is tall (a full size for wide CJK characters), and there are no glyph
// quads to hand out.
package com.watabou.noosa;

import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.watabou.glwrap.Texture;

public class RenderedText extends Image {

	private int size;
	private String text;

	// a font to use instead of the default one
	public BitmapFont customFontOverride = null;
	public boolean noBorder = false;

	public RenderedText() {
		text = null;
	}

	public void text( String text ) {
		this.text = text;

		measure();
	}

	public String text() {
		return text;
	}

	public void size( int size ) {
		this.size = size;
		measure();
	}

	private void measure() {
		if (text == null || text.isEmpty()) {
			width = height = 0;
		} else {
			float w = 0;
			for (int i = 0; i < text.length(); ) {
				int c = text.codePointAt( i );
				w += c >= 0x2E80 ? size : size / 2f;
				i += Character.charCount( c );
			}
			width = w;
			height = size;
		}
		updateVertices();
	}

	// hands each run of glyph quads that share a texture to the collector; there are none here
	public void collectBatchQuads( GlyphCollector collector ) {
	}

	public interface GlyphCollector {
		void collect( Texture texture, float[] quads, int offset, int count, RenderedText word, float[] matrix );
	}
}
