/*
 * Dew goes in through collectDew, capped at MAX_VOLUME, and comes out only through the drink
 * action, which is offered while volume is above zero. A drink takes just enough drops to heal the
 * hero's missing health and leaves the rest. The volume is kept in the item's bundle.
 */
package com.obletra.shatteredpixeldungeon.items;

import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Bundle;

import java.util.ArrayList;

/**
 * Holds up to MAX_VOLUME dewdrops that a healthy hero picks up, to be drunk later. It is also
 * water for cooking.
 */
public class Waterskin extends Item {

	public static final String AC_DRINK = "DRINK";

	private static final int MAX_VOLUME = 20;

	private int volume = 0;

	{
		image = ItemSpriteSheet.WATERSKIN;
		defaultAction = AC_DRINK;
		unique = true;
	}

	@Override
	public ArrayList<String> actions( Hero hero ) {
		ArrayList<String> actions = super.actions( hero );
		// execute still checks volume, since the action can arrive when nothing is left.
		if (volume > 0) {
			actions.add( AC_DRINK );
		}
		return actions;
	}

	@Override
	public void execute( Hero hero, String action ) {

		super.execute( hero, action );

		if (action.equals( AC_DRINK )) {

			if (volume <= 0) {
				GLog.w( Messages.get( this, "empty" ) );
			} else if (hero.HP >= hero.HT) {
				GLog.w( Messages.get( this, "already_full" ) );
			} else {
				//just the drops the wound needs
				int per = Dewdrop.healPerDrop( hero );
				// Rounded up: 25 missing HP at 10 per drop needs 3 drops, and with volume 2 only
				// those 2 are drunk.
				int needed = (int)Math.ceil( (hero.HT - hero.HP) / (float)per );
				int drunk = Math.min( volume, needed );
				Dewdrop.drink( hero, drunk );
				volume -= drunk;

				Sample.INSTANCE.play( "sounds/drink.mp3" );
				hero.sprite.operate( hero.pos );
				// A turn is spent only when something was drunk; the warnings cost no time.
				hero.spendAndNext( 1f );
				updateQuickslot();
			}
		}
	}

	public boolean isFull() {
		return volume >= MAX_VOLUME;
	}

	public void collectDew( Dewdrop dew ) {
		// Dew over the cap is lost: 19 plus 3 gives 20.
		volume = Math.min( MAX_VOLUME, volume + dew.quantity() );
		if (isFull()) {
			GLog.p( Messages.get( this, "full" ) );
		}
		updateQuickslot();
	}

	@Override
	public String status() {
		// Shown as, e.g., 7/20.
		return volume + "/" + MAX_VOLUME;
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
		return 30;
	}

	private static final String VOLUME = "volume";

	@Override
	public void storeInBundle( Bundle bundle ) {
		super.storeInBundle( bundle );
		bundle.put( VOLUME, volume );
	}

	@Override
	public void restoreFromBundle( Bundle bundle ) {
		super.restoreFromBundle( bundle );
		volume = bundle.getInt( VOLUME );
	}
}
