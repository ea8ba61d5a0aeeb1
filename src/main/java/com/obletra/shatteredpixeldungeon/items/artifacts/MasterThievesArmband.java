/*
 * Lets the wearer spend a charge to rob an adjacent enemy mob of its loot. STEAL sets curUser and
 * opens a cell selector; the targeter listener reads curUser, checks the target, takes the charge
 * before rolling stealChance, then either hands the created loot to the wearer or sets the mob on
 * them. curUser must be set before selectCell, since the listener has no other way to know the
 * thief.
 */
package com.obletra.shatteredpixeldungeon.items.artifacts;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.CellSelector;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.utils.Random;

import java.util.ArrayList;

/**
 * An armband for stealing: the wearer picks the pocket of an adjacent enemy that carries loot,
 * for a charge. The chance is a third at +0 and grows with the level; a theft that fails alerts
 * the victim. It holds 3 charges plus one every three levels.
 */
public class MasterThievesArmband extends Artifact {

	public static final String AC_STEAL = "STEAL";

	{
		levelCap = 10;

		charge = 3;
		chargeCap = 3;

		defaultAction = AC_STEAL;
		usesTargeting = true;
	}

	@Override
	public ArrayList<String> actions( Hero hero ) {
		ArrayList<String> actions = super.actions( hero );
		if (chargedActionShown( hero )) {
			actions.add( AC_STEAL );
		}
		return actions;
	}

	@Override
	public void execute( Hero hero, String action ) {
		super.execute( hero, action );

		if (action.equals( AC_STEAL )) {
			curUser = hero;
			if (chargedActionReady( hero )) {
				GameScene.selectCell( targeter );
			}
		}
	}

	//the chance a theft succeeds
	public float stealChance(){
		// At +0 this is 1/3; at +10 it is 11/13, about 0.85.
		return Math.min( 1f, (level() + 1) / (float)(level() + 3) );
	}

	private final CellSelector.Listener targeter = new CellSelector.Listener() {

		@Override
		public void onSelect( Integer target ) {
			// A null target ends the selection without spending anything.
			if (target == null) return;

			Char ch = Actor.findChar( target );
			// Only an adjacent enemy Mob qualifies; any other pick warns and costs no charge.
			if (!(ch instanceof Mob) || !Dungeon.level.adjacent( curUser.pos, target ) || ch.alignment != Char.Alignment.ENEMY) {
				GLog.w( Messages.get( MasterThievesArmband.class, "no_target" ) );
				return;
			}

			Mob mob = (Mob) ch;
			// A mob with no loot gives a message and costs no charge.
			if (mob.loot == null) {
				GLog.i( Messages.get( MasterThievesArmband.class, "no_steal" ) );
				return;
			}

			// The charge is spent before the roll, so a failed theft still costs one.
			charge--;
			updateQuickslot();

			if (Random.Float() < stealChance()) {
				Item loot = mob.createLoot();
				// Clearing loot means a mob can be robbed only once; createLoot may still yield
				// null, leaving the charge spent for nothing.
				mob.loot = null;
				if (loot != null) {
					if (!loot.doPickUp( curUser )) {
						// If the pick up fails, the loot lands at the wearer's feet instead.
						Dungeon.level.drop( loot, curUser.pos ).sprite.drop();
					}
					GLog.p( Messages.get( MasterThievesArmband.class, "stole_item", loot.name() ) );
				}
			} else {
				mob.aggro( curUser );
				GLog.w( Messages.get( MasterThievesArmband.class, "failed_steal" ) );
			}

			curUser.sprite.operate( curUser.pos );
			curUser.spendAndNext( 1f );
		}

		@Override
		public String prompt() {
			return Messages.get( MasterThievesArmband.class, "prompt" );
		}
	};

	@Override
	protected int chargeCapAt( int lvl ) {
		// Level 10 gives 3 + 3 = 6 charges.
		return 3 + lvl / 3;
	}

	@Override
	protected ArtifactBuff passiveBuff() {
		return new Thievery();
	}

	//a charge every 60 turns at +0, faster with each level
	public class Thievery extends ArtifactBuff {
		@Override
		protected float chargePerTurn() {
			// At +10 this is 1/30, a charge every 30 turns.
			return 1f / (60f - 3 * level());
		}
	}
}
