package com.obletra.shatteredpixeldungeon.items.artifacts;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.utils.GLog;

import java.util.ArrayList;

/**
 * A cloak that hides its wearer: while its stealth is on, the wearer is invisible and the cloak
 * spends one charge every 5 turns; it goes off when the charge runs out or the wearer takes it
 * off. It holds 3 charges plus one every two levels and refills slowly while worn.
 */
public class CloakOfShadows extends Artifact {

	public static final String AC_STEALTH = "STEALTH";

	{
		image = ItemSpriteSheet.ARTIFACT_CLOAK;

		levelCap = 10;

		charge = 3;
		chargeCap = 3;

		defaultAction = AC_STEALTH;
	}

	@Override
	public ArrayList<String> actions( Hero hero ) {
		ArrayList<String> actions = super.actions( hero );
		if (isEquipped( hero ) && !cursed && (charge > 0 || activeBuff != null)) {
			actions.add( AC_STEALTH );
		}
		return actions;
	}

	@Override
	public void execute( Hero hero, String action ) {
		super.execute( hero, action );

		if (action.equals( AC_STEALTH )) {
			if (activeBuff != null) {
				activeBuff.detach();
				activeBuff = null;
				hero.spendAndNext( 1f );
			} else if (!isEquipped( hero )) {
				GLog.i( Messages.get( Artifact.class, "need_to_equip" ) );
			} else if (cursed) {
				GLog.i( Messages.get( this, "cursed" ) );
			} else if (charge <= 0) {
				GLog.i( Messages.get( this, "no_charge" ) );
			} else {
				activeBuff = new cloakStealth();
				activeBuff.attachTo( hero );
				hero.spendAndNext( 1f );
			}
		}
	}

	@Override
	protected int chargeCapAt( int lvl ) {
		return 3 + lvl / 2;
	}

	@Override
	protected ArtifactBuff passiveBuff() {
		return new cloakRecharge();
	}

	//a charge every 40 turns at +0, faster with each level, while the stealth is off
	public class cloakRecharge extends ArtifactBuff {
		@Override
		protected float chargePerTurn() {
			return activeBuff == null ? 1f / (40f - 2 * level()) : 0;
		}
	}

	//the stealth: the wearer stays invisible while charge lasts
	public class cloakStealth extends ArtifactBuff {

		private int turnsToCost = 5;

		{
			type = buffType.POSITIVE;
		}

		@Override
		public boolean attachTo( Char target ) {
			if (super.attachTo( target )) {
				target.invisible++;
				if (target.sprite != null) target.sprite.add( CharSprite.State.INVISIBLE );
				return true;
			}
			return false;
		}

		@Override
		public boolean act() {
			turnsToCost--;
			if (turnsToCost <= 0) {
				turnsToCost = 5;
				charge--;
				updateQuickslot();
				if (charge <= 0) {
					detach();
					activeBuff = null;
					GLog.w( Messages.get( CloakOfShadows.class, "no_charge" ) );
					return true;
				}
			}
			spend( TICK );
			return true;
		}

		@Override
		public void detach() {
			if (target.invisible > 0) target.invisible--;
			if (target.sprite != null && target.invisible == 0) target.sprite.remove( CharSprite.State.INVISIBLE );
			super.detach();
		}

		@Override
		public int icon() {
			return 40;
		}
	}
}
