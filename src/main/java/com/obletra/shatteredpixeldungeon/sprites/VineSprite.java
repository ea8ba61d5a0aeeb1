package com.obletra.shatteredpixeldungeon.sprites;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.Vine;
import com.watabou.noosa.TextureFilm;

/**
 * Sprite of the vine: faint while the vine lies hidden, fully shown once it reveals itself.
 */
public class VineSprite extends MobSprite {

	public VineSprite() {
		super();

		texture( "fpd/png/forest_mobs.png" );

		TextureFilm frames = new TextureFilm( texture, 16, 16 );

		idle = new Animation( 2, true );
		idle.frames( frames, 64, 64, 64, 65 );

		run = idle.clone();

		attack = new Animation( 15, false );
		attack.frames( frames, 66, 67, 68, 69, 64 );

		die = new Animation( 10, false );
		die.frames( frames, 75, 76, 77, 78 );

		play( idle );
	}

	@Override
	public void linkVisuals( Char ch ) {
		super.linkVisuals( ch );
		if (ch instanceof Vine && !((Vine)ch).revealed) {
			alpha( ((Vine)ch).camouflageAlpha );
		}
	}

	// The vine stops hiding.
	public void revealSelf() {
		alpha( 1f );
	}
}
