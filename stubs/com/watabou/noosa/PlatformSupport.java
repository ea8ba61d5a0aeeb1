// Stand-in for the engine's platform support, the type of Game.platform: what the host platform
// provides to text layout. Splitting text for a text block is done here in plain Java; custom fonts
// are not loaded (null means the default font).
package com.watabou.noosa;

import com.badlogic.gdx.graphics.g2d.BitmapFont;

import java.util.ArrayList;

public class PlatformSupport {

	// a font file at a pixel size; none here
	public BitmapFont getCustomFont( String path, int size, boolean antialias, boolean border ) {
		return null;
	}

	// Splits text into words and separators: each space, newline and underscore is a token of its
	// own, the text between them is one token.
	public String[] splitforTextBlock( String text, boolean multiline ) {
		ArrayList<String> tokens = new ArrayList<>();
		StringBuilder word = new StringBuilder();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt( i );
			if (c == ' ' || c == '\n' || c == '_') {
				if (word.length() > 0) {
					tokens.add( word.toString() );
					word.setLength( 0 );
				}
				tokens.add( String.valueOf( c ) );
			} else {
				word.append( c );
			}
		}
		if (word.length() > 0) {
			tokens.add( word.toString() );
		}
		return tokens.toArray( new String[0] );
	}
}
