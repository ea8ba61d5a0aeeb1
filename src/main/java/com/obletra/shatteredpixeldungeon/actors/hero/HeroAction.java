package com.obletra.shatteredpixeldungeon.actors.hero;

import com.obletra.shatteredpixeldungeon.actors.Char;

/**
 * What the player told the hero to do next; the hero carries it out over its turns.
 */
public class HeroAction {

	// The target cell (-1 when the action has none).
	public int dst = -1;

	public static class Move extends HeroAction {
		public Move( int dst ) {
			this.dst = dst;
		}
	}

	public static class PickUp extends HeroAction {
		public PickUp( int dst ) {
			this.dst = dst;
		}
	}

	public static class OpenChest extends HeroAction {
		public OpenChest( int dst ) {
			this.dst = dst;
		}
	}

	public static class Buy extends HeroAction {
		public Buy( int dst ) {
			this.dst = dst;
		}
	}

	public static class Unlock extends HeroAction {
		public Unlock( int door ) {
			this.dst = door;
		}
	}

	// Walks to a level transition and takes it.
	public static class LvlTransition extends HeroAction {
		public LvlTransition(int stairs ) {
			this.dst = stairs;
		}
	}

	public static class Alchemy extends HeroAction {
		public Alchemy( int pot ) {
			this.dst = pot;
		}
	}

	// Walks up to a custom tile and interacts with it.
	public static class InteractTile extends HeroAction {
		public InteractTile( int cell ) {
			this.dst = cell;
		}
	}

	public static class Attack extends HeroAction {
		public Char target;
		public Attack( Char target ) {
			this.target = target;
		}
	}
}
