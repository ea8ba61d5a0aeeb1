package com.obletra.shatteredpixeldungeon.items.artifacts;

import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Hunger;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.audio.Sample;

import java.util.ArrayList;

/**
 * A horn that fills with food while worn: eating from it stills 30 hunger per charge held. It
 * holds 5 charges plus one every two levels. A cursed horn gives nothing, and the food its wearer
 * eats nourishes less (see DungeonBerry).
 */
public class HornOfPlenty extends Artifact {

	public static final String AC_EAT = "EAT";

	//the hunger one charge stills
	private static final float HUNGER_PER_CHARGE = 30f;

	{
		levelCap = 10;

		charge = 0;
		chargeCap = 5;

		defaultAction = AC_EAT;
	}

	@Override
	public ArrayList<String> actions( Hero hero ) {
		ArrayList<String> actions = super.actions( hero );
		if (isEquipped( hero ) && charge > 0) {
			actions.add( AC_EAT );
		}
		return actions;
	}

	@Override
	public void execute( Hero hero, String action ) {
		super.execute( hero, action );

		if (action.equals( AC_EAT )) {
			if (!isEquipped( hero )) {
				GLog.i( Messages.get( Artifact.class, "need_to_equip" ) );
			} else if (charge == 0) {
				GLog.i( Messages.get( this, "no_food" ) );
			} else {
				Buff.affect( hero, Hunger.class ).satisfy( HUNGER_PER_CHARGE * charge );
				charge = 0;

				hero.sprite.operate( hero.pos );
				hero.busy();
				Sample.INSTANCE.play( "sounds/eat.mp3" );
				GLog.i( Messages.get( this, "eat" ) );
				hero.spendAndNext( 1f );

				updateQuickslot();
			}
		}
	}

	@Override
	protected int chargeCapAt( int lvl ) {
		return 5 + lvl / 2;
	}

	@Override
	protected ArtifactBuff passiveBuff() {
		return new hornRecharge();
	}

	//a charge every 50 turns at +0, faster with each level
	public class hornRecharge extends ArtifactBuff {
		@Override
		protected float chargePerTurn() {
			return 1f / (50f - 2 * level());
		}
	}
}
