package com.obletra.shatteredpixeldungeon.items.stones;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.scrolls.ScrollOfTeleportation;
import com.obletra.shatteredpixeldungeon.mechanics.Ballistica;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;

/**
 * A stone that carries its thrower along: the thrower blinks to where it lands (or to the last
 * free cell before a creature that stops it).
 */
public class StoneOfBlink extends Runestone {

	{
		image = ItemSpriteSheet.STONE_BLINK;
	}

	//the cell the thrower would blink to when the stone is thrown at dst
	@Override
	public int throwPos( Hero user, int dst ) {
		Ballistica path = new Ballistica( user.pos, dst, Ballistica.PROJECTILE );
		int cell = path.collisionPos;
		//a creature in the way: the blink stops in the cell before it
		if (Actor.findChar( cell ) != null && path.dist > 1) {
			cell = path.path.get( path.dist - 1 );
		}
		return cell;
	}

	@Override
	protected void activate( int cell ) {
		if (curUser == null || Actor.findChar( cell ) != null || !Dungeon.level.passable[cell]) {
			return;
		}
		ScrollOfTeleportation.teleportToLocation( curUser, cell );
	}
}
