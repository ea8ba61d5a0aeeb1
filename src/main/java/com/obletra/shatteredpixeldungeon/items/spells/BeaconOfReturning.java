/*
 * Remembers a place on a floor and later teleports the hero back to it. SET stores the depth,
 * branch and hero cell in three fields; RETURN reads them, requires the hero to be on that same
 * depth and branch, finds a free landing cell and spends one beacon. A returnDepth of -1 marks an
 * unset beacon and decides the offered actions, the default action, the description and stacking;
 * the fields are bundled so a set beacon survives saving.
 */
package com.obletra.shatteredpixeldungeon.items.spells;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.scrolls.ScrollOfTeleportation;
import com.obletra.shatteredpixeldungeon.journal.Catalog;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.utils.Bundle;
import com.watabou.utils.PathFinder;

import java.util.ArrayList;

/**
 * A beacon that remembers a place. Set, it remembers where the caster stands; used again on the
 * same floor, it carries the caster back there and is spent.
 */
public class BeaconOfReturning extends Item {

	public static final String AC_SET    = "SET";
	public static final String AC_RETURN = "RETURN";

	{
		image = ItemSpriteSheet.BEACON;

		stackable = true;
		defaultAction = AC_SET;
	}

	private int returnDepth  = -1;
	private int returnBranch = 0;
	private int returnPos    = -1;

	@Override
	public ArrayList<String> actions( Hero hero ) {
		ArrayList<String> actions = super.actions( hero );
		actions.add( AC_SET );
		// RETURN is offered only once a position is stored, since an unset beacon has nowhere to
		// go back to.
		if (returnDepth != -1) {
			actions.add( AC_RETURN );
		}
		return actions;
	}

	@Override
	public String defaultAction() {
		// Tapping an unset beacon sets it and tapping a set one returns, so the default follows
		// returnDepth rather than the field assigned above.
		return returnDepth == -1 ? AC_SET : AC_RETURN;
	}

	@Override
	public void execute( Hero hero, String action ) {
		super.execute( hero, action );

		if (action.equals( AC_SET )) {
			//the beacon that is set leaves the stack of unset ones
			BeaconOfReturning beacon = this;
			// isSimilar refuses to stack a set beacon with unset ones, so from a stack of 3 one
			// beacon is split off, set and collected as its own entry, leaving 2 unset; a full
			// pack drops it at the hero's feet.
			if (quantity > 1) {
				beacon = (BeaconOfReturning) detach( hero.belongings.backpack );
				beacon.setAt( hero );
				if (!beacon.collect( hero.belongings.backpack )) {
					Dungeon.level.drop( beacon, hero.pos ).sprite.drop();
				}
			} else {
				setAt( hero );
			}
			hero.sprite.operate( hero.pos );
			hero.spendAndNext( 1f );
			GLog.i( Messages.get( this, "set" ) );
			updateQuickslot();

		} else if (action.equals( AC_RETURN )) {
			// The stored cell index only means something on the level it came from; a refused
			// beacon is kept.
			if (returnDepth != Dungeon.depth || returnBranch != Dungeon.branch) {
				GLog.w( Messages.get( this, "too_far" ) );
				return;
			}

			int dest = returnPos;
			// Another creature holds the stored cell, so the first passable, unoccupied cell in
			// NEIGHBOURS8 order is used; if the hero itself stands there the cell is kept.
			if (Actor.findChar( dest ) != null && dest != hero.pos) {
				dest = -1;
				for (int offset : PathFinder.NEIGHBOURS8) {
					int c = returnPos + offset;
					if (Dungeon.level.passable[c] && Actor.findChar( c ) == null) {
						dest = c;
						break;
					}
				}
			}
			// Every neighbour was blocked or occupied: no beacon is spent.
			if (dest == -1) {
				GLog.w( Messages.get( ScrollOfTeleportation.class, "no_tele" ) );
				return;
			}

			// The beacon is spent even when the hero already stands on the stored cell; then only
			// the turn passes.
			detach( hero.belongings.backpack );
			Catalog.countUse( getClass() );
			if (dest != hero.pos) {
				ScrollOfTeleportation.teleportToLocation( hero, dest );
			}
			hero.spendAndNext( 1f );
		}
	}

	private void setAt( Hero hero ) {
		returnDepth = Dungeon.depth;
		returnBranch = Dungeon.branch;
		returnPos = hero.pos;
	}

	@Override
	public boolean isSimilar( Item item ) {
		// Only two unset beacons stack; set beacons stay single even when they hold the same
		// place.
		return super.isSimilar( item ) && returnDepth == -1 && ((BeaconOfReturning) item).returnDepth == -1;
	}

	@Override
	public String desc() {
		String desc = super.desc();
		if (returnDepth != -1) {
			desc += "\n\n" + Messages.get( this, "desc_set", returnDepth );
		}
		return desc;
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
		return 60 * quantity;
	}

	private static final String DEPTH  = "depth";
	private static final String BRANCH = "branch";
	private static final String POS    = "pos";

	@Override
	public void storeInBundle( Bundle bundle ) {
		super.storeInBundle( bundle );
		bundle.put( DEPTH, returnDepth );
		bundle.put( BRANCH, returnBranch );
		bundle.put( POS, returnPos );
	}

	@Override
	public void restoreFromBundle( Bundle bundle ) {
		super.restoreFromBundle( bundle );
		// Missing depth and position fall back to -1, giving an unset beacon.
		returnDepth = bundle.contains( DEPTH ) ? bundle.getInt( DEPTH ) : -1;
		returnBranch = bundle.getInt( BRANCH );
		returnPos = bundle.contains( POS ) ? bundle.getInt( POS ) : -1;
	}
}
