/*
 * Gives the well's effect through the WellWater hooks. affectHero restores full HP, strips each
 * negative buff and reports it, returning false only for a dead hero. affectItem lifts a curse and
 * returns the item, or returns null if the item was not cursed.
 */
package com.obletra.shatteredpixeldungeon.actors.blobs;

import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.BlobEmitter;
import com.obletra.shatteredpixeldungeon.effects.CellEmitter;
import com.obletra.shatteredpixeldungeon.effects.Speck;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.obletra.shatteredpixeldungeon.utils.GLog;

/**
 * The water of a well of health: drinking it heals the hero fully and cures every harmful
 * effect; a cursed item dropped into it is freed of its curse.
 */
public class WaterOfHealth extends WellWater {

	@Override
	public boolean affectHero( Hero hero ) {

		if (!hero.isAlive()) return false;

		// HP is set straight to HT, the maximum, whatever it was before.
		hero.HP = hero.HT;
		for (Buff b : hero.buffs()) {
			// Only buffs typed NEGATIVE are removed; positive and neutral buffs remain.
			if (b.type == Buff.buffType.NEGATIVE) {
				b.detach();
			}
		}

		if (hero.sprite != null) {
			hero.sprite.showStatus( CharSprite.POSITIVE, Messages.get( this, "healed" ) );
			CellEmitter.get( hero.pos ).start( Speck.factory( Speck.HEALING ), 0.4f, 4 );
		}

		GLog.p( Messages.get( this, "procced" ) );

		return true;
	}

	@Override
	public Item affectItem( Item item, int pos ) {
		if (item.cursed) {
			item.cursed = false;
			// The curse is also marked as known, so the item shows as uncursed rather than
			// unknown.
			item.cursedKnown = true;
			CellEmitter.get( pos ).start( Speck.factory( Speck.LIGHT ), 0.2f, 3 );
			return item;
		}
		return null;
	}

	@Override
	public void use( BlobEmitter emitter ) {
		super.use( emitter );
		// Emits a healing speck every 0.5 seconds, with a count of 0 placing no limit on how many.
		emitter.start( Speck.factory( Speck.HEALING ), 0.5f, 0 );
	}

	@Override
	public String tileDesc() {
		return Messages.get( this, "desc" );
	}
}
