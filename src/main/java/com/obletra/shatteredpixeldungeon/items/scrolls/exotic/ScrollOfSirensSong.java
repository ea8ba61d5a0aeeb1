/*
 * Reading plays the lullaby sound. Every non-allied mob in the hero's view, other than bosses and
 * minibosses, is then charmed for 10 turns, with the charm tied to the reader's id, and given a
 * star effect. It then logs, identifies the scroll and animates.
 */
package com.obletra.shatteredpixeldungeon.items.scrolls.exotic;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Charm;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.effects.Speck;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.audio.Sample;

import java.util.ArrayList;

/**
 * An enchanting song: every enemy in the reader's sight is charmed and will not attack the reader
 * for a while.
 */
public class ScrollOfSirensSong extends ExoticScroll {

	/**
	 * The charm lasts 10 turns, set by the Buff.affect call below.
	 */
	private static final float DURATION = 10f;

	{
		icon = ItemSpriteSheet.Icons.SCROLL_SIREN;
	}

	@Override
	public void doRead() {

		Sample.INSTANCE.play( "sounds/lullaby.mp3" );

		for (Mob mob : new ArrayList<>( Dungeon.level.mobs )) {
			if (Dungeon.level.heroFOV[mob.pos] && mob.alignment != Char.Alignment.ALLY
					&& !Char.hasProp( mob, Char.Property.BOSS ) && !Char.hasProp( mob, Char.Property.MINIBOSS )) {
				// The Charm returned by affect is checked for null before its object is set to the
				// reader's id.
				Charm charm = Buff.affect( mob, Charm.class, DURATION );
				if (charm != null) {
					charm.object = curUser.id();
				}
				// The star effect is skipped for mobs that have no sprite.
				if (mob.sprite != null) {
					mob.sprite.centerEmitter().start( Speck.factory( Speck.STAR ), 0.2f, 5 );
				}
			}
		}

		GLog.i( Messages.get( this, "msg" ) );
		identify();

		readAnimation();
	}
}
