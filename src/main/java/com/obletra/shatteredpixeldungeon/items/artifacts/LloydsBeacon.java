package com.obletra.shatteredpixeldungeon.items.artifacts;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.custom.testmode.LevelTeleporter;
import com.obletra.shatteredpixeldungeon.levels.features.LevelTransition;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.InterlevelScene;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.Game;
import com.watabou.utils.Bundle;

import java.util.ArrayList;

/**
 * A beacon that remembers a place: setting it marks the wearer's cell, depth and branch;
 * returning costs a charge and brings the wearer back to the marked cell on the same floor, or
 * to the marked floor (arriving at its entrance) from another one. It holds one charge plus one
 * per level; bosses the hero defeats raise its level. Neither works on a locked floor or next to
 * an enemy.
 */
public class LloydsBeacon extends Artifact {

	public static final String AC_SET		= "SET";
	public static final String AC_RETURN	= "RETURN";

	public int returnDepth	= -1;
	public int returnBranch	= 0;
	public int returnPos;

	{
		image = ItemSpriteSheet.ARTIFACT_BEACON;

		levelCap = 3;

		charge = 1;
		chargeCap = 1;

		defaultAction = AC_RETURN;
	}

	@Override
	public ArrayList<String> actions( Hero hero ) {
		ArrayList<String> actions = super.actions( hero );
		actions.add( AC_SET );
		if (returnDepth != -1) {
			actions.add( AC_RETURN );
		}
		return actions;
	}

	@Override
	public void execute( Hero hero, String action ) {

		super.execute( hero, action );

		if (action.equals( AC_SET ) || action.equals( AC_RETURN )) {

			if (Dungeon.level.locked) {
				GLog.w( Messages.get( this, "preventing" ) );
				return;
			}

			for (int i = 0; i < Dungeon.level.length(); i++) {
				if (Actor.findChar( i ) != null && Actor.findChar( i ) != hero
						&& Actor.findChar( i ).alignment == com.obletra.shatteredpixeldungeon.actors.Char.Alignment.ENEMY
						&& Dungeon.level.adjacent( i, hero.pos )) {
					GLog.w( Messages.get( this, "creatures" ) );
					return;
				}
			}
		}

		if (action.equals( AC_SET )) {

			returnDepth = Dungeon.depth;
			returnBranch = Dungeon.branch;
			returnPos = hero.pos;

			hero.spend( 1f );
			hero.busy();
			hero.sprite.operate( hero.pos );

			GLog.i( Messages.get( this, "return" ) );

		} else if (action.equals( AC_RETURN )) {

			if (returnDepth == -1) {
				return;
			}
			if (charge <= 0) {
				GLog.i( Messages.get( this, "no_charge" ) );
				return;
			}

			charge--;
			updateQuickslot();

			if (returnDepth == Dungeon.depth && returnBranch == Dungeon.branch) {
				LevelTeleporter.teleportToLocation( hero, returnPos );
				hero.spendAndNext( 1f );
			} else {
				LevelTransition back = new LevelTransition( Dungeon.level, hero.pos,
						LevelTransition.Type.REGULAR_EXIT, returnDepth, returnBranch, null );
				InterlevelScene.curTransition = back;
				InterlevelScene.mode = InterlevelScene.Mode.DESCEND;
				Game.switchScene( InterlevelScene.class );
			}
		}
	}

	@Override
	protected int chargeCapAt( int lvl ) {
		return 1 + lvl;
	}

	@Override
	protected ArtifactBuff passiveBuff() {
		return new beaconRecharge();
	}

	//a charge every 100 turns at +0, faster with each level
	public class beaconRecharge extends ArtifactBuff {
		@Override
		protected float chargePerTurn() {
			return 1f / (100f - 20 * level());
		}
	}

	private static final String DEPTH	= "depth";
	private static final String BRANCH	= "branch";
	private static final String POS		= "pos";

	@Override
	public void storeInBundle( Bundle bundle ) {
		super.storeInBundle( bundle );
		bundle.put( DEPTH, returnDepth );
		bundle.put( BRANCH, returnBranch );
		if (returnDepth != -1) {
			bundle.put( POS, returnPos );
		}
	}

	@Override
	public void restoreFromBundle( Bundle bundle ) {
		super.restoreFromBundle( bundle );
		returnDepth	= bundle.getInt( DEPTH );
		returnBranch = bundle.getInt( BRANCH );
		returnPos	= bundle.getInt( POS );
	}
}
