/*
 * Reading shows a red flare, then walks a copy of the level's mob list. Every non-allied mob in
 * the hero's view is aggroed onto the reader and given Terror for 20 turns. Only mobs that really
 * end up carrying Terror are counted, and that count picks one of three log messages. When known,
 * the scroll is worth 40 gold each.
 */
package com.obletra.shatteredpixeldungeon.items.scrolls;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Terror;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.effects.Flare;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.audio.Sample;

import java.util.ArrayList;

/**
 * A flash of red light that fills every enemy in the reader's sight with terror: they flee from
 * the reader for a while.
 */
public class ScrollOfTerror extends Scroll {

	private static final float DURATION = 20f;

	{
		icon = ItemSpriteSheet.Icons.SCROLL_TERROR;
	}

	@Override
	public void doRead() {

		new Flare( 5, 32 ).color( 0xFF0000, true ).show( curUser.sprite.parent, curUser.sprite.center(), 2f );
		Sample.INSTANCE.play( "sounds/read.mp3" );

		int count = 0;
		Mob affected = null;
		// Looping over a copy keeps the loop independent of any change to level.mobs made while
		// aggroing or buffing.
		for (Mob mob : new ArrayList<>( Dungeon.level.mobs )) {
			if (Dungeon.level.heroFOV[mob.pos] && mob.alignment != Char.Alignment.ALLY) {
				mob.aggro( curUser );
				Buff.affect( mob, Terror.class, DURATION );
				// Buff.affect may leave no Terror on the mob, so the check counts only mobs that
				// hold the buff. affected keeps the last one, and it is read only when count is
				// exactly 1.
				if (mob.buff( Terror.class ) != null) {
					count++;
					affected = mob;
				}
			}
		}

		// A count of 0 gives "none", 1 names the single mob, and 2 or more gives "many".
		switch (count) {
			case 0:
				GLog.i( Messages.get( this, "none" ) );
				break;
			case 1:
				GLog.i( Messages.get( this, "one", affected.name() ) );
				break;
			default:
				GLog.i( Messages.get( this, "many" ) );
		}
		identify();

		readAnimation();
	}

	@Override
	public int value() {
		return isKnown() ? 40 * quantity : super.value();
	}
}
