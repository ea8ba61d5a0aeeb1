/*
 * Reading shows a red flare, then walks a copy of the mob list. Every non-allied mob in the hero's
 * view, other than bosses and minibosses, is aggroed onto the reader and given Dread for
 * Dread.DURATION. It then logs, identifies the scroll and animates.
 */
package com.obletra.shatteredpixeldungeon.items.scrolls.exotic;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Dread;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.effects.Flare;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.utils.GLog;

import java.util.ArrayList;

/**
 * Fills every enemy in the reader's sight with dread: they flee and do not come back.
 */
public class ScrollOfDread extends ExoticScroll {

	{
		icon = ItemSpriteSheet.Icons.SCROLL_DREAD;
	}

	@Override
	public void doRead() {

		new Flare( 5, 32 ).color( 0xFF0000, true ).show( curUser.sprite.parent, curUser.sprite.center(), 2f );

		for (Mob mob : new ArrayList<>( Dungeon.level.mobs )) {
			// Unlike ScrollOfTerror, this skips any mob with the BOSS or MINIBOSS property, so
			// those mobs are neither aggroed nor buffed.
			if (Dungeon.level.heroFOV[mob.pos] && mob.alignment != Char.Alignment.ALLY
					&& !Char.hasProp( mob, Char.Property.BOSS ) && !Char.hasProp( mob, Char.Property.MINIBOSS )) {
				// aggro runs before the buff, as in ScrollOfTerror.
				mob.aggro( curUser );
				Buff.affect( mob, Dread.class, Dread.DURATION );
			}
		}

		GLog.i( Messages.get( this, "msg" ) );
		identify();

		readAnimation();
	}
}
