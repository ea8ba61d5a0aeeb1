/*
 * doRead puts Drowsy on each mob in the hero's view and on the reader, with star effects and a
 * sound. It then logs, identifies the kind and ends with readAnimation, which spends the turn.
 */
package com.obletra.shatteredpixeldungeon.items.scrolls;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Drowsy;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.effects.Speck;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.audio.Sample;

import java.util.ArrayList;

/**
 * A soothing melody: every creature in the reader's sight, and the reader, grows drowsy and
 * soon falls asleep.
 */
public class ScrollOfLullaby extends Scroll {

	{
		icon = ItemSpriteSheet.Icons.SCROLL_LULLABY;
	}

	@Override
	public void doRead() {

		curUser.sprite.centerEmitter().start( Speck.factory( Speck.STAR ), 0.3f, 5 );
		Sample.INSTANCE.play( "sounds/lullaby.mp3" );

		// The loop walks a copy of the level's mob list, so changes to that list while buffs are
		// applied cannot break the iteration.
		for (Mob mob : new ArrayList<>( Dungeon.level.mobs )) {
			// Alignment is not checked, so allies in view grow drowsy as well; mobs out of the
			// hero's sight are left alone.
			if (Dungeon.level.heroFOV[mob.pos]) {
				Buff.affect( mob, Drowsy.class, Drowsy.DURATION );
				// A mob without a sprite still gets the buff, only without the stars.
				if (mob.sprite != null) {
					mob.sprite.centerEmitter().start( Speck.factory( Speck.STAR ), 0.3f, 5 );
				}
			}
		}

		// The reader is always affected, whatever the mobs' positions.
		Buff.affect( curUser, Drowsy.class, Drowsy.DURATION );

		GLog.i( Messages.get( this, "sooth" ) );

		identify();

		readAnimation();
	}

	@Override
	public int value() {
		return isKnown() ? 40 * quantity : super.value();
	}
}
