// Stand-in for the engine's Film, named once (fully qualified) by the game. It is a
// type of its own, unrelated to TextureFilm: frames of a film as animations by id.
package com.watabou.noosa;

import java.util.HashMap;

public class Film {

	protected HashMap<Object, MovieClip.Animation> animations = new HashMap<>();

	public MovieClip.Animation get( Object id ) {
		return animations.get( id );
	}
}
