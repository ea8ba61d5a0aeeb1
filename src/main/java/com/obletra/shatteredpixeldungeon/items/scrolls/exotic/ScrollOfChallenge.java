/*
 * Reading calls every non-allied mob on the floor to the reader's cell, wherever it is and whether
 * or not it can be seen. It then blesses the reader for Bless.DURATION, plays the challenge
 * effects and sound, logs a warning, and identifies the scroll.
 */
package com.obletra.shatteredpixeldungeon.items.scrolls.exotic;

import com.obletra.shatteredpixeldungeon.Assets;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Bless;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.effects.Speck;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.audio.Sample;

import java.util.ArrayList;

/**
 * A challenge to the whole floor: every enemy comes for the reader, who is blessed for the fight.
 */
public class ScrollOfChallenge extends ExoticScroll {

	{
		icon = ItemSpriteSheet.Icons.SCROLL_CHALLENGE;
	}

	@Override
	public void doRead() {

		// Unlike Terror or Dread, this loop has no view check: the whole level's mob list is used.
		// It iterates over a copy of that list.
		for (Mob mob : new ArrayList<>( Dungeon.level.mobs )) {
			if (mob.alignment != Char.Alignment.ALLY) {
				mob.beckon( curUser.pos );
			}
		}

		// Bless goes through Buff.prolong, whereas the other scrolls here use affect.
		Buff.prolong( curUser, Bless.class, Bless.DURATION );

		curUser.sprite.centerEmitter().start( Speck.factory( Speck.STAR ), 0.3f, 5 );
		Sample.INSTANCE.play( Assets.Sounds.CHALLENGE );
		GLog.w( Messages.get( this, "challenge" ) );

		identify();

		readAnimation();
	}
}
