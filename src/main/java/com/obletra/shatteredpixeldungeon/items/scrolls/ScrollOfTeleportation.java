/*
 * Reading calls teleportChar, which asks the level for a random respawn cell and passes it to
 * teleportToLocation. That method runs appear for the visible and audible move, then registers the
 * character on its new cell; for the hero it also stops the current action and recomputes sight
 * and fog. teleportToLocation is public static so other items can reuse it: ScrollOfPassage calls
 * it directly with a cell of its own choosing. When known, the scroll is worth 30 gold each.
 */
package com.obletra.shatteredpixeldungeon.items.scrolls;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.effects.CellEmitter;
import com.obletra.shatteredpixeldungeon.effects.Speck;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.audio.Sample;
import com.watabou.noosa.tweeners.AlphaTweener;

/**
 * Moves the reader to a random free cell of the floor out of its sight.
 */
public class ScrollOfTeleportation extends Scroll {

	{
		icon = ItemSpriteSheet.Icons.SCROLL_TELEPORT;
	}

	@Override
	public void doRead() {

		// The success message is logged only when teleportChar moves the reader; a failure has
		// already warned the hero inside teleportChar, and the scroll is identified and animated
		// in both cases.
		if (teleportChar( curUser )) {
			GLog.i( Messages.get( this, "tele" ) );
		}
		identify();

		readAnimation();
	}

	//moves ch to a random free cell; false (and nothing moves) when none is found
	public static boolean teleportChar( Char ch ) {

		if (Dungeon.level == null) {
			return false;
		}

		// A result of -1 means no usable cell was found, and it is the only failure this method
		// checks for.
		int pos = Dungeon.level.randomRespawnCell( ch );
		if (pos == -1) {
			if (ch == Dungeon.hero) {
				GLog.w( Messages.get( ScrollOfTeleportation.class, "no_tele" ) );
			}
			return false;
		}

		teleportToLocation( ch, pos );
		return true;
	}

	public static void teleportToLocation( Char ch, int pos ) {
		appear( ch, pos );
		// The level is told about the occupant only after appear has set ch.pos to the new cell.
		Dungeon.level.occupyCell( ch );
		if (ch == Dungeon.hero) {
			((Hero) ch).interrupt();
			Dungeon.observe();
			GameScene.updateFog();
		}
	}

	//puts ch at pos at once, with the flash of a teleport where it appears
	public static void appear( Char ch, int pos ) {

		if (ch.sprite != null) {
			ch.sprite.interruptMotion();
		}

		// This check runs before move, so ch.pos still holds the starting cell; the sound plays if
		// either end of the jump is in the hero's view.
		if (Dungeon.level.heroFOV[pos] || Dungeon.level.heroFOV[ch.pos]) {
			Sample.INSTANCE.play( "sounds/teleport.mp3" );
		}

		ch.move( pos, false );
		// The sprite is snapped to pos only when move really left ch there; otherwise it keeps its
		// old place.
		if (ch.pos == pos && ch.sprite != null) {
			ch.sprite.place( pos );
		}

		if (ch.sprite != null) {
			// The sprite fades in from alpha 0 to 1 over 0.4 seconds. Invisible characters (a
			// nonzero counter) skip the fade so they stay unseen, and so do sprites without a
			// parent, because the tweener is added to that parent.
			if (ch.invisible == 0 && ch.sprite.parent != null) {
				ch.sprite.alpha( 0 );
				ch.sprite.parent.add( new AlphaTweener( ch.sprite, 1, 0.4f ) );
			}
			if (Dungeon.level.heroFOV[pos] || ch == Dungeon.hero) {
				ch.sprite.emitter().start( Speck.factory( Speck.LIGHT ), 0.2f, 3 );
			}
		}

		// A mob that lands in the hero's view also gets a burst of 4 light specks on the cell
		// itself.
		if (ch instanceof Mob && Dungeon.level.heroFOV[pos]) {
			CellEmitter.get( pos ).burst( Speck.factory( Speck.LIGHT ), 4 );
		}
	}

	@Override
	public int value() {
		// When known, the price is 30 per scroll, so a stack of 3 is worth 90; an unknown scroll
		// uses Scroll's price.
		return isKnown() ? 30 * quantity : super.value();
	}
}
