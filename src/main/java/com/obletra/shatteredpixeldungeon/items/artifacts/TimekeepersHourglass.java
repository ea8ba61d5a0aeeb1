package com.obletra.shatteredpixeldungeon.items.artifacts;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.pact.DanmakuPactBuff;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.obletra.shatteredpixeldungeon.windows.WndOptions;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.watabou.noosa.audio.Sample;

import java.util.ArrayList;
import java.util.List;

/**
 * An hourglass that bends time. Its charge (5 plus one every two levels) is spent either on
 * stasis, where the wearer drops out of time for two turns per charge, unseen and untouched by
 * burning, or on a freeze, where everything else stands still for as many of the wearer's turns
 * as charges spent. Danmaku fired during a freeze waits and fires together when it ends. Bags of
 * sand found in the dungeon raise its level.
 */
public class TimekeepersHourglass extends Artifact {

	public static final String AC_ACTIVATE = "ACTIVATE";

	{
		levelCap = 5;

		charge = 5;
		chargeCap = 5;

		defaultAction = AC_ACTIVATE;
	}

	@Override
	public ArrayList<String> actions( Hero hero ) {
		ArrayList<String> actions = super.actions( hero );
		if (isEquipped( hero ) && charge > 0 && !cursed && activeBuff == null) {
			actions.add( AC_ACTIVATE );
		}
		return actions;
	}

	@Override
	public void execute( Hero hero, String action ) {

		super.execute( hero, action );

		if (action.equals( AC_ACTIVATE )) {

			if (!isEquipped( hero )) {
				GLog.i( Messages.get( Artifact.class, "need_to_equip" ) );
			} else if (activeBuff != null) {
				GLog.i( Messages.get( this, "in_use" ) );
			} else if (charge <= 0) {
				GLog.i( Messages.get( this, "no_charge" ) );
			} else if (cursed) {
				GLog.i( Messages.get( this, "cursed" ) );
			} else {
				final Hero user = hero;
				GameScene.show(
						new WndOptions( Messages.get( this, "name" ),
								Messages.get( this, "prompt" ),
								Messages.get( this, "stasis" ),
								Messages.get( this, "freeze" ) ) {
							@Override
							public void onSelect( int index ) {
								if (index == 0) {
									stasis( user );
								} else if (index == 1) {
									freeze( user );
								}
							}
						}
				);
			}
		}
	}

	private void stasis( Hero hero ){
		GLog.i( Messages.get( TimekeepersHourglass.class, "onstasis" ) );

		activeBuff = new timeStasis();
		activeBuff.attachTo( hero );
		((timeStasis) activeBuff).turns = 2f * charge;
		charge = 0;
		updateQuickslot();

		Sample.INSTANCE.play( "sounds/teleport.mp3" );
		hero.spendAndNext( ((timeStasis) activeBuff).turns );
	}

	private void freeze( Hero hero ){
		GLog.i( Messages.get( TimekeepersHourglass.class, "onfreeze" ) );

		timeFreeze freeze = new timeFreeze();
		activeBuff = freeze;
		freeze.attachTo( hero );
		freeze.start( charge );
		charge = 0;
		updateQuickslot();

		Sample.INSTANCE.play( "sounds/teleport.mp3" );
		hero.next();
	}

	@Override
	protected int chargeCapAt( int lvl ) {
		return 5 + lvl / 2;
	}

	@Override
	protected ArtifactBuff passiveBuff() {
		return new hourglassRecharge();
	}

	//a charge every 40 turns at +0, faster with each level
	public class hourglassRecharge extends ArtifactBuff {
		@Override
		protected float chargePerTurn() {
			return activeBuff == null ? 1f / (40f - 3 * level()) : 0;
		}
	}

	/**
	 * The wearer out of time: unseen, and burning takes no items, until the stasis ends.
	 */
	public class timeStasis extends ArtifactBuff {

		{
			type = buffType.POSITIVE;
			actPriority = BUFF_PRIO - 3;
		}

		float turns;

		@Override
		public boolean attachTo( Char target ) {
			if (super.attachTo( target )) {
				target.invisible++;
				target.paralysed++;
				if (target.sprite != null) {
					target.sprite.add( CharSprite.State.PARALYSED );
				}
				return true;
			}
			return false;
		}

		@Override
		public boolean act() {
			turns -= TICK;
			if (turns <= 0) {
				detach();
			} else {
				spend( TICK );
			}
			return true;
		}

		@Override
		public void detach() {
			if (target.invisible > 0) target.invisible--;
			if (target.paralysed > 0) target.paralysed--;
			if (target.sprite != null && target.paralysed == 0) {
				target.sprite.remove( CharSprite.State.PARALYSED );
			}
			super.detach();
			activeBuff = null;
			Dungeon.observe();
		}
	}

	/**
	 * Time stands still for all but the wearer: while it lasts, every other actor waits. Each of
	 * the wearer's turns uses one of its turns up. Danmaku fired meanwhile is queued and released
	 * at once when the freeze ends.
	 */
	public class timeFreeze extends ArtifactBuff {

		{
			type = buffType.POSITIVE;
		}

		float turnsLeft;

		//the danmaku queued during the freeze: {origin cell, target cell, slot}
		private final List<int[]> frozenDanmaku = new ArrayList<>();

		void start( float turns ){
			turnsLeft = turns;
			holdOthers();
		}

		//pushes every other actor back so none acts before the freeze ends
		private void holdOthers(){
			for (Actor actor : Actor.all()) {
				if (actor != target && actor != this && !(actor instanceof ArtifactBuff && ((ArtifactBuff) actor).target == target)) {
					actor.postpone( turnsLeft );
				}
			}
		}

		public void queueDanmakuFire( int fromPos, int targetCell, int slot ){
			frozenDanmaku.add( new int[]{ fromPos, targetCell, slot } );
		}

		@Override
		public boolean act() {
			turnsLeft -= TICK;
			if (turnsLeft <= 0) {
				detach();
			} else {
				spend( TICK );
			}
			return true;
		}

		@Override
		public void detach() {
			super.detach();
			activeBuff = null;

			if (!frozenDanmaku.isEmpty() && target instanceof Hero) {
				DanmakuPactBuff pact = target.buff( DanmakuPactBuff.class );
				if (pact != null) {
					pact.releaseFrozenDanmaku( new ArrayList<>( frozenDanmaku ) );
				}
				frozenDanmaku.clear();
			}
		}
	}

	/**
	 * A bag of magic sand. Picking it up raises the level of the hourglass the hero carries;
	 * without one, or with one at its cap, it stays an ordinary item.
	 */
	public static class sandBag extends Item {

		{
			image = ItemSpriteSheet.ARTIFACT_HOLDER;
		}

		@Override
		public boolean doPickUp( Hero hero, int pos ) {
			TimekeepersHourglass hourglass = hero.belongings.getItem( TimekeepersHourglass.class );
			if (hourglass != null && hourglass.level() < hourglass.levelCap) {
				hourglass.upgrade();
				Sample.INSTANCE.play( "sounds/dewdrop.mp3" );
				if (hourglass.level() == hourglass.levelCap) {
					GLog.p( Messages.get( this, "maxlevel" ) );
				} else {
					GLog.i( Messages.get( this, "levelup" ) );
				}
				hero.spendAndNext( 1f );
				return true;
			} else {
				return super.doPickUp( hero, pos );
			}
		}

		@Override
		public boolean isUpgradable() {
			return false;
		}

		@Override
		public boolean isIdentified() {
			return true;
		}
	}
}
