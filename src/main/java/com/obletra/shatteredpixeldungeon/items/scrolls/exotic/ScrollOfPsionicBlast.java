/*
 * Reading flashes the screen white and plays the blast sound. Each non-allied mob in the hero's
 * view takes half its max health as damage, and survivors are blinded. The reader then takes a
 * quarter of its own max health. If it lives, it is weakened and blinded and its sight is
 * recomputed; if it dies, the failure is recorded with this scroll as the cause.
 */
package com.obletra.shatteredpixeldungeon.items.scrolls.exotic;

import com.obletra.shatteredpixeldungeon.Assets;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Blindness;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Weakness;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.audio.Sample;

import java.util.ArrayList;

/**
 * A psychic blast that strikes every enemy in sight for half its maximum health and blinds it.
 * It costs the reader a quarter of its own health and leaves it weakened and blinded.
 */
public class ScrollOfPsionicBlast extends ExoticScroll {

	{
		icon = ItemSpriteSheet.Icons.SCROLL_PSIBLAST;
	}

	@Override
	public void doRead() {

		GameScene.flash( 0xFFFFFF );
		Sample.INSTANCE.play( Assets.Sounds.BLAST );

		for (Mob mob : new ArrayList<>( Dungeon.level.mobs )) {
			if (Dungeon.level.heroFOV[mob.pos] && mob.alignment != Char.Alignment.ALLY) {
				// The damage is half of HT, rounded and at least 1. For example, HT 15 gives
				// round(7.5) = 8.
				mob.damage( Math.max( 1, Math.round( mob.HT / 2f ) ), this );
				// Only mobs still alive after the hit get Blindness.
				if (mob.isAlive()) {
					Buff.prolong( mob, Blindness.class, Blindness.DURATION );
				}
			}
		}

		// The reader's cost is a quarter of HT, rounded and at least 1, so HT 30 gives round(7.5)
		// = 8.
		curUser.damage( Math.max( 1, Math.round( curUser.HT * 0.25f ) ), this );
		if (curUser.isAlive()) {
			Buff.prolong( curUser, Weakness.class, Weakness.DURATION );
			Buff.prolong( curUser, Blindness.class, Blindness.DURATION );
			// observe runs after Blindness is applied, so the hero's view reflects being blind.
			Dungeon.observe();
			GLog.i( Messages.get( this, "blast" ) );
		} else {
			// fail records this scroll as the cause of death before the death message is logged.
			Dungeon.fail( this );
			GLog.n( Messages.get( this, "ondeath" ) );
		}

		identify();

		readAnimation();
	}
}
