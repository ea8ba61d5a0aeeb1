package com.obletra.shatteredpixeldungeon.items.artifacts;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.utils.GLog;

import java.util.ArrayList;

/**
 * A talisman that shows what lies around: scrying, at full charge, maps every cell within 6 cells
 * of the wearer (one more every two levels) and reveals the secrets there. It charges from 0 to
 * 100 while worn.
 */
public class TalismanOfForesight extends Artifact {

	public static final String AC_SCRY = "SCRY";

	{
		levelCap = 10;

		charge = 0;
		chargeCap = 100;

		defaultAction = AC_SCRY;
	}

	@Override
	public ArrayList<String> actions( Hero hero ) {
		ArrayList<String> actions = super.actions( hero );
		if (isEquipped( hero ) && charge == chargeCap && !cursed) {
			actions.add( AC_SCRY );
		}
		return actions;
	}

	@Override
	public void execute( Hero hero, String action ) {
		super.execute( hero, action );

		if (action.equals( AC_SCRY )) {
			if (!isEquipped( hero )) {
				GLog.i( Messages.get( Artifact.class, "need_to_equip" ) );
			} else if (charge != chargeCap) {
				GLog.i( Messages.get( this, "no_charge" ) );
			} else if (cursed) {
				GLog.w( Messages.get( this, "cursed" ) );
			} else {
				int range = 6 + level() / 2;
				for (int cell = 0; cell < Dungeon.level.length(); cell++) {
					if (Dungeon.level.distance( hero.pos, cell ) <= range) {
						Dungeon.level.mapped[cell] = true;
						if (Dungeon.level.secret[cell]) {
							Dungeon.level.discover( cell );
						}
					}
				}
				GameScene.updateMap();
				GameScene.updateFog();
				Dungeon.observe();

				charge = 0;
				updateQuickslot();
				GLog.p( Messages.get( this, "scry" ) );
				hero.sprite.operate( hero.pos );
				hero.spendAndNext( 1f );
			}
		}
	}

	@Override
	protected ArtifactBuff passiveBuff() {
		return new Foresight();
	}

	//a charge (a percent) each turn at +0, more with each level
	public class Foresight extends ArtifactBuff {
		@Override
		protected float chargePerTurn() {
			return 0.5f + 0.1f * level();
		}
	}
}
