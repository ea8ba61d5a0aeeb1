/*
 * Blinds and cripples the character standing on the trap's cell, if any; the screen flash and
 * sound happen only when the hero can see that cell.
 */
package com.obletra.shatteredpixeldungeon.levels.traps;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Blindness;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Cripple;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.watabou.noosa.audio.Sample;

/**
 * A blinding flash: whoever stands on the trap is blinded and crippled for a while.
 */
public class FlashingTrap extends Trap {

	{
		color = GREY;
		shape = STARS;
	}

	@Override
	public void activate() {

		Char c = Actor.findChar( pos );

		if (c != null) {
			Buff.prolong( c, Blindness.class, Blindness.DURATION );
			// Cripple is given twice its standard duration here, while blindness gets the standard
			// one.
			Buff.prolong( c, Cripple.class, Cripple.DURATION * 2f );
		}

		if (Dungeon.level.heroFOV[pos]) {
			GameScene.flash( 0xFFFFFF );
			Sample.INSTANCE.play( "sounds/blast.mp3" );
		}
	}
}
