package com.obletra.shatteredpixeldungeon.items;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.CellEmitter;
import com.obletra.shatteredpixeldungeon.effects.Speck;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.watabou.noosa.audio.Sample;

import java.util.ArrayList;

/**
 * A pot of honey, found among the prizes of a fire-guarded room. It is worth a good price; it
 * breaks when thrown, or when its owner shatters it, and the honey is lost.
 */
public class Honeypot extends Item {

	public static final String AC_SHATTER = "SHATTER";

	{
		image = ItemSpriteSheet.HONEYPOT;
		defaultAction = AC_THROW;
		usesTargeting = true;
		stackable = true;
	}

	@Override
	public ArrayList<String> actions( Hero hero ) {
		ArrayList<String> actions = super.actions( hero );
		actions.add( AC_SHATTER );
		return actions;
	}

	@Override
	public void execute( Hero hero, String action ) {

		super.execute( hero, action );

		if (action.equals( AC_SHATTER )) {

			hero.sprite.zap( hero.pos );
			detach( hero.belongings.backpack );
			shatter( hero.pos );
			hero.spendAndNext( 1f );

		}
	}

	@Override
	public void onThrow( int cell ) {
		if (Dungeon.level.pit[cell]) {
			super.onThrow( cell );
		} else {
			shatter( cell );
		}
	}

	public void shatter( int pos ) {
		Sample.INSTANCE.play( "sounds/shatter.mp3" );
		if (Dungeon.level.heroFOV[pos]) {
			CellEmitter.get( pos ).burst( Speck.factory( Speck.STEAM ), 4 );
		}
	}

	@Override
	public boolean isUpgradable() {
		return false;
	}

	@Override
	public boolean isIdentified() {
		return true;
	}

	@Override
	public int value() {
		return 30 * quantity;
	}
}
