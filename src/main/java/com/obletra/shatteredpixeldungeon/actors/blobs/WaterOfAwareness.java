/*
 * Gives the well's effect through the two WellWater hooks. affectHero identifies all of the hero's
 * belongings and reports it. affectItem identifies one unidentified item and hands it back. A
 * false or null result tells the caller that nothing happened.
 */
package com.obletra.shatteredpixeldungeon.actors.blobs;

import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.BlobEmitter;
import com.obletra.shatteredpixeldungeon.effects.CellEmitter;
import com.obletra.shatteredpixeldungeon.effects.Speck;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.utils.GLog;

/**
 * The water of a well of awareness: drinking it identifies everything the hero carries; an
 * unknown item dropped into it is identified.
 */
public class WaterOfAwareness extends WellWater {

	@Override
	public boolean affectHero( Hero hero ) {

		// A dead hero gets nothing, and false tells the caller that there was no effect.
		if (!hero.isAlive()) return false;

		for (Item item : hero.belongings) {
			item.identify();
		}

		// The light burst is skipped when the hero has no sprite, but the log message still goes
		// out.
		if (hero.sprite != null) {
			CellEmitter.get( hero.pos ).start( Speck.factory( Speck.LIGHT ), 0.1f, 8 );
		}

		GLog.p( Messages.get( this, "procced" ) );

		return true;
	}

	@Override
	public Item affectItem( Item item, int pos ) {
		// Null marks an item that is already identified as not affected. Otherwise the same item,
		// now identified, is returned.
		if (item.isIdentified()) {
			return null;
		} else {
			item.identify();
			CellEmitter.get( pos ).start( Speck.factory( Speck.LIGHT ), 0.1f, 4 );
			return item;
		}
	}

	@Override
	public void use( BlobEmitter emitter ) {
		super.use( emitter );
		emitter.pour( Speck.factory( Speck.STAR ), 0.3f );
	}

	@Override
	public String tileDesc() {
		return Messages.get( this, "desc" );
	}
}
