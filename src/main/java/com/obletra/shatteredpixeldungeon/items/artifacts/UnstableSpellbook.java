package com.obletra.shatteredpixeldungeon.items.artifacts;

import com.obletra.shatteredpixeldungeon.actors.buffs.Blindness;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.Generator;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.scrolls.Scroll;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.utils.GLog;

import java.util.ArrayList;

/**
 * A spellbook whose pages shift: reading it spends a charge to cast the spell of a random scroll.
 * It holds 2 charges plus one every three levels. It cannot be read while blind.
 */
public class UnstableSpellbook extends Artifact {

	public static final String AC_READ = "READ";

	{
		levelCap = 10;

		charge = 2;
		chargeCap = 2;

		defaultAction = AC_READ;
	}

	@Override
	public ArrayList<String> actions( Hero hero ) {
		ArrayList<String> actions = super.actions( hero );
		if (chargedActionShown( hero )) {
			actions.add( AC_READ );
		}
		return actions;
	}

	@Override
	public void execute( Hero hero, String action ) {
		super.execute( hero, action );

		if (action.equals( AC_READ )) {
			if (hero.buff( Blindness.class ) != null) {
				GLog.w( Messages.get( this, "blinded" ) );
			} else if (!isEquipped( hero )) {
				GLog.i( Messages.get( Artifact.class, "need_to_equip" ) );
			} else if (charge <= 0) {
				GLog.i( Messages.get( this, "no_charge" ) );
			} else if (cursed) {
				GLog.i( Messages.get( this, "cursed" ) );
			} else {
				Item item = Generator.randomUsingDefaults( Generator.Category.SCROLL );
				if (!(item instanceof Scroll)) {
					return;
				}
				Scroll scroll = (Scroll) item;

				charge--;
				updateQuickslot();

				scroll.anonymize();
				curItem = scroll;
				curUser = hero;
				scroll.doRead();
			}
		}
	}

	@Override
	protected int chargeCapAt( int lvl ) {
		return 2 + lvl / 3;
	}

	@Override
	protected ArtifactBuff passiveBuff() {
		return new bookRecharge();
	}

	//a charge every 70 turns at +0, faster with each level
	public class bookRecharge extends ArtifactBuff {
		@Override
		protected float chargePerTurn() {
			return 1f / (70f - 3 * level());
		}
	}
}
