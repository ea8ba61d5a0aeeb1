/*
 * doRead draws every non-allied mob on the floor to the reader's cell and sets Amok on those in
 * the hero's view. It then logs, identifies the kind, shows stars, plays a challenge sound and
 * ends with readAnimation to spend the turn.
 */
package com.obletra.shatteredpixeldungeon.items.scrolls;

import com.obletra.shatteredpixeldungeon.Assets;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Amok;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.effects.Speck;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.audio.Sample;

import java.util.ArrayList;

/**
 * A roar of rage: every creature on the floor comes at the reader, and those in sight go amok
 * and attack whatever is nearest.
 */
public class ScrollOfRage extends Scroll {

	{
		icon = ItemSpriteSheet.Icons.SCROLL_RAGE;
	}

	@Override
	public void doRead() {

		// The loop walks a copy of the level's mob list, so changes to that list during the loop
		// cannot break the iteration.
		for (Mob mob : new ArrayList<>( Dungeon.level.mobs )) {
			// Beckoning applies to every non-allied mob on the level, seen or not.
			if (mob.alignment != Char.Alignment.ALLY) {
				mob.beckon( curUser.pos );
			}
			// Amok needs both a non-allied mob and the hero's sight; allies get neither the beckon
			// nor the amok.
			if (mob.alignment != Char.Alignment.ALLY && Dungeon.level.heroFOV[mob.pos]) {
				Buff.prolong( mob, Amok.class, 5f );
			}
		}

		GLog.w( Messages.get( this, "roar" ) );
		identify();

		curUser.sprite.centerEmitter().start( Speck.factory( Speck.STAR ), 0.3f, 3 );
		Sample.INSTANCE.play( Assets.Sounds.CHALLENGE );

		readAnimation();
	}

	@Override
	public int value() {
		return isKnown() ? 40 * quantity : super.value();
	}
}
