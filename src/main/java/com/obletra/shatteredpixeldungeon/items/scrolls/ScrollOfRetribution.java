package com.obletra.shatteredpixeldungeon.items.scrolls;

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
 * Turns the reader's wounds against its foes: every enemy in sight is struck for a share of its
 * health that grows with the health the reader has lost, and is blinded. The blast leaves the
 * reader weakened and blinded too.
 */
public class ScrollOfRetribution extends Scroll {

	{
		icon = ItemSpriteSheet.Icons.SCROLL_RETRIB;
	}

	@Override
	public void doRead() {

		GameScene.flash( 0xFFFFFF );

		//from a tenth of the foes' health at full health up to seven tenths near death
		float missing = 1f - curUser.HP / (float) curUser.HT;
		float power = 0.1f + 0.6f * missing;

		for (Mob mob : new ArrayList<>( Dungeon.level.mobs )) {
			if (Dungeon.level.heroFOV[mob.pos] && mob.alignment != Char.Alignment.ALLY) {
				mob.damage( Math.max( 1, Math.round( mob.HT * power ) ), this );
				if (mob.isAlive()) {
					Buff.prolong( mob, Blindness.class, Blindness.DURATION );
				}
			}
		}

		Buff.prolong( curUser, Weakness.class, Weakness.DURATION );
		Buff.prolong( curUser, Blindness.class, Blindness.DURATION );
		Dungeon.observe();

		Sample.INSTANCE.play( Assets.Sounds.BLAST );
		GLog.i( Messages.get( this, "blast" ) );

		identify();

		readAnimation();
	}

	@Override
	public int value() {
		return isKnown() ? 40 * quantity : super.value();
	}
}
