/*
 * Gathers charge while worn and turns it into energy crystals. The kitEnergy buff feeds the charge
 * through the base artifact's per-turn recharge. BREW is offered only while the kit is worn and
 * uncursed; brewing hands the whole charge over as an EnergyCrystal and resets it to 0. The base
 * class sets the cap through chargeCapAt on each upgrade and on load.
 */
package com.obletra.shatteredpixeldungeon.items.artifacts;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.EnergyCrystal;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.utils.GLog;

import java.util.ArrayList;

/**
 * A kit that slowly gathers alchemical energy while worn; brewing turns the gathered charge into
 * energy crystals. Higher levels hold and gather more.
 */
public class AlchemistsToolkit extends Artifact {

	public static final String AC_BREW = "BREW";

	{
		levelCap = 10;

		charge = 0;
		chargeCap = 10;

		defaultAction = AC_BREW;
	}

	@Override
	public ArrayList<String> actions( Hero hero ) {
		ArrayList<String> actions = super.actions( hero );
		if (isEquipped( hero ) && !cursed) {
			actions.add( AC_BREW );
		}
		return actions;
	}

	@Override
	public void execute( Hero hero, String action ) {
		super.execute( hero, action );

		if (action.equals( AC_BREW )) {
			if (!isEquipped( hero )) {
				GLog.i( Messages.get( Artifact.class, "need_to_equip" ) );
			} else if (cursed) {
				GLog.w( Messages.get( this, "cursed" ) );
			} else if (charge <= 0) {
				GLog.i( Messages.get( this, "no_charge" ) );
			} else {
				EnergyCrystal crystals = new EnergyCrystal( charge );
				// If the hero cannot take the crystals, they are dropped on the hero's cell, so
				// the charge is not lost when it is reset below.
				if (!crystals.doPickUp( hero )) {
					Dungeon.level.drop( crystals, hero.pos ).sprite.drop();
				}
				charge = 0;
				updateQuickslot();
			}
		}
	}

	@Override
	protected int chargeCapAt( int lvl ) {
		// Starts at 10 at +0 and grows by 2 each level, so +10 holds 30.
		return 10 + 2 * lvl;
	}

	@Override
	protected ArtifactBuff passiveBuff() {
		return new kitEnergy();
	}

	//gathers a charge every 20 turns at +0, faster with each level
	public class kitEnergy extends ArtifactBuff {
		@Override
		protected float chargePerTurn() {
			// At +0 this gives 1/20 of a charge a turn, and at +10 it gives 1/10, before the base
			// buff's multipliers.
			return 1f / (20f - level());
		}
	}
}
