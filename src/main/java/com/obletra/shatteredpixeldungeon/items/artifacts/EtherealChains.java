package com.obletra.shatteredpixeldungeon.items.artifacts;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.Chains;
import com.obletra.shatteredpixeldungeon.effects.Effects;
import com.obletra.shatteredpixeldungeon.items.wands.WandOfBlastWave;
import com.obletra.shatteredpixeldungeon.mechanics.Ballistica;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.CellSelector;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.tiles.DungeonTilemap;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.utils.Callback;

import java.util.ArrayList;

/**
 * Chains cast at a cell: a char there is pulled to the wearer; otherwise the wearer pulls
 * themself to the last open cell before the wall the chain strikes. Each cell travelled costs a
 * charge. The chains hold 5 charges plus one every two levels.
 */
public class EtherealChains extends Artifact {

	public static final String AC_CAST = "CAST";

	{
		levelCap = 10;

		charge = 5;
		chargeCap = 5;

		defaultAction = AC_CAST;
		usesTargeting = true;
	}

	@Override
	public ArrayList<String> actions( Hero hero ) {
		ArrayList<String> actions = super.actions( hero );
		if (chargedActionShown( hero )) {
			actions.add( AC_CAST );
		}
		return actions;
	}

	@Override
	public void execute( Hero hero, String action ) {
		super.execute( hero, action );

		if (action.equals( AC_CAST )) {
			curUser = hero;
			if (chargedActionReady( hero )) {
				GameScene.selectCell( caster );
			}
		}
	}

	@Override
	protected int chargeCapAt( int lvl ) {
		return 5 + lvl / 2;
	}

	private final CellSelector.Listener caster = new CellSelector.Listener() {

		@Override
		public void onSelect( Integer target ) {
			if (target == null || target == curUser.pos) return;

			final Ballistica chain = new Ballistica( curUser.pos, target, Ballistica.STOP_TARGET | Ballistica.STOP_CHARS | Ballistica.STOP_SOLID );
			Char ch = Actor.findChar( chain.collisionPos );

			if (ch != null && ch != curUser) {
				pullEnemy( ch, chain );
			} else {
				pullHero( chain );
			}
		}

		@Override
		public String prompt() {
			return Messages.get( EtherealChains.class, "prompt" );
		}
	};

	//pulls the char to the cell next to the wearer
	private void pullEnemy( Char enemy, Ballistica chain ){
		int cells = chain.dist - 1;
		if (cells <= 0) {
			GLog.i( Messages.get( this, "does_nothing" ) );
			return;
		}
		if (cells > charge) {
			GLog.w( Messages.get( this, "no_charge" ) );
			return;
		}
		charge -= cells;
		updateQuickslot();

		Ballistica pull = new Ballistica( enemy.pos, curUser.pos, Ballistica.STOP_TARGET | Ballistica.STOP_CHARS | Ballistica.STOP_SOLID );
		castChain( enemy.pos, () -> WandOfBlastWave.throwChar( enemy, pull, cells, false, false, this ) );
	}

	//pulls the wearer to the end of the chain
	private void pullHero( Ballistica chain ){
		int cells = chain.dist;
		while (cells > 0 && (Actor.findChar( chain.path.get( cells ) ) != null || !Dungeon.level.passable[chain.path.get( cells )])) {
			cells--;
		}
		if (cells <= 0) {
			GLog.i( Messages.get( this, "does_nothing" ) );
			return;
		}
		if (cells > charge) {
			GLog.w( Messages.get( this, "no_charge" ) );
			return;
		}
		charge -= cells;
		updateQuickslot();

		final int dist = cells;
		castChain( chain.collisionPos, () -> WandOfBlastWave.throwChar( curUser, chain, dist, false, false, this ) );
	}

	//the chain flies from the wearer to the cell; the pull happens when it arrives, and ends the turn
	private void castChain( int cell, Callback pull ){
		curUser.busy();
		curUser.sprite.parent.add( new Chains( curUser.sprite.center(), DungeonTilemap.tileCenterToWorld( cell ),
				Effects.Type.CHAIN, () -> {
					pull.call();
					curUser.spendAndNext( 1f );
				} ) );
	}

	@Override
	protected ArtifactBuff passiveBuff() {
		return new chainsRecharge();
	}

	//a charge every 20 turns at +0, faster with each level
	public class chainsRecharge extends ArtifactBuff {
		@Override
		protected float chargePerTurn() {
			return 1f / (20f - level());
		}
	}
}
