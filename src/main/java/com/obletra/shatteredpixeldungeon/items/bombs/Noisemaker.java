/*
 * Turns the bomb into a lure. After a non-destructive parent explosion it shows stars and plays an
 * alarm at the blast cell, then calls every non-allied mob on the level toward that cell. A
 * warning is logged only if the hero can see the cell. It sells for 20 per bomb.
 */
package com.obletra.shatteredpixeldungeon.items.bombs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.effects.CellEmitter;
import com.obletra.shatteredpixeldungeon.effects.Speck;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.audio.Sample;

import java.util.ArrayList;

/**
 * A bomb that harms no one: it goes off with a shriek that draws every creature on the floor to
 * where it lies.
 */
public class Noisemaker extends Bomb {

	{
		image = ItemSpriteSheet.NOISEMAKER;
	}

	@Override
	public boolean explodesDestructively() {
		return false;
	}

	@Override
	public void explode( int cell ) {
		super.explode( cell );

		CellEmitter.center( cell ).start( Speck.factory( Speck.STAR ), 0.2f, 3 );
		Sample.INSTANCE.play( "sounds/alert.mp3" );

		// Iterates over a copy of the mob list, so the loop does not fail if the list changes
		// while mobs are beckoned.
		for (Mob mob : new ArrayList<>( Dungeon.level.mobs )) {
			if (mob.alignment != Char.Alignment.ALLY) {
				mob.beckon( cell );
			}
		}

		if (Dungeon.level.heroFOV[cell]) {
			GLog.w( Messages.get( this, "alarm" ) );
		}
	}

	@Override
	public int value() {
		return 20 * quantity;
	}
}
