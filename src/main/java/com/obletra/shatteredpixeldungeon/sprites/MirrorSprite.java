package com.obletra.shatteredpixeldungeon.sprites;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroClass;
import com.watabou.noosa.TextureFilm;

/**
 * A mirror image of the hero: the hero's sheet and frames, in the armor of a given tier.
 */
public class MirrorSprite extends MobSprite {

	public MirrorSprite() {
		super();

		updateArmor( Dungeon.hero != null ? Dungeon.hero.tier() : 0 );
	}

	// Shows the image in the armor of the given tier.
	public void updateArmor( int tier ) {
		HeroClass cls = Dungeon.hero != null ? Dungeon.hero.heroClass : HeroClass.WARRIOR;

		texture( HeroSprite.activeSpritesheet( cls ) );

		int row = Math.max( 0, Math.min( 6, tier ) );
		TextureFilm film = new TextureFilm( HeroSprite.tiers( cls ), row, HeroSprite.frameWidth( cls ), HeroSprite.frameHeight( cls ) );

		scale.set( HeroSprite.worldScale( cls ) );

		idle = new Animation( 1, true );
		idle.frames( film, 0, 0, 0, 1, 0, 0, 1, 1 );

		run = new Animation( 20, true );
		run.frames( film, 2, 3, 4, 5, 6, 7 );

		die = new Animation( 20, false );
		die.frames( film, 0 );

		attack = new Animation( 15, false );
		attack.frames( film, 13, 14, 15, 0 );

		idle();
	}
}
