package com.obletra.shatteredpixeldungeon.items.artifacts;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.buffs.Regeneration;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.Speck;
import com.obletra.shatteredpixeldungeon.items.rings.RingOfEnergy;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.audio.Sample;

import java.util.ArrayList;

/**
 * A chalice that drinks its wearer's blood to grow: pricking oneself costs health (more at
 * higher levels) and raises its level. While worn it quickens the wearer's natural healing: one
 * health each 10 - (1.33 + 0.667 x level) turns (at most 10 a turn) instead of one each 10; a
 * cursed chalice slows it to one each 15 turns.
 */
public class ChaliceOfBlood extends Artifact {

	public static final String AC_PRICK = "PRICK";

	{
		levelCap = 10;

		defaultAction = AC_PRICK;
	}

	@Override
	public ArrayList<String> actions( Hero hero ) {
		ArrayList<String> actions = super.actions( hero );
		if (isEquipped( hero ) && level() < levelCap && !cursed) {
			actions.add( AC_PRICK );
		}
		return actions;
	}

	@Override
	public void execute( Hero hero, String action ) {
		super.execute( hero, action );

		if (action.equals( AC_PRICK )) {
			if (!isEquipped( hero )) {
				GLog.i( Messages.get( Artifact.class, "need_to_equip" ) );
			} else if (level() < levelCap && !cursed) {
				prick( hero );
			}
		}
	}

	//the health a prick costs at the present level
	public int prickDamage() {
		return 3 * (level() + 1) * (level() + 1);
	}

	private void prick( Hero hero ){
		int damage = prickDamage();

		hero.sprite.operate( hero.pos );
		hero.busy();
		hero.spend( 3f );
		Sample.INSTANCE.play( "sounds/cursed.mp3" );
		if (hero.sprite != null) hero.sprite.emitter().burst( Speck.factory( Speck.HEALING ), 1 );

		hero.damage( damage, this );

		if (!hero.isAlive()) {
			Dungeon.fail( getClass() );
			GLog.n( Messages.get( this, "ondeath" ) );
		} else {
			upgrade();
			GLog.p( Messages.get( this, "onprick" ) );
		}
		hero.next();
	}

	@Override
	protected ArtifactBuff passiveBuff() {
		return new chaliceRegen();
	}

	//the healing the chalice adds to the wearer's natural healing
	public class chaliceRegen extends ArtifactBuff {

		private float partialHeal = 0;

		//the health a turn of natural healing gives with the chalice
		public float regenPerTurn(){
			if (isCursed()) {
				return Regeneration.BASE_REGEN * 2f / 3f;
			}
			float delay = 10f - (1.33f + 0.667f * itemLevel());
			return (1f / Math.max( 0.1f, delay )) * RingOfEnergy.artifactChargeMultiplier( target );
		}

		@Override
		public boolean act() {
			if (target instanceof Hero && target.isAlive() && target.HP < target.HT
					&& !((Hero) target).isStarving() && Regeneration.regenOn()) {
				//natural healing already gives the base share
				partialHeal += regenPerTurn() - Regeneration.BASE_REGEN;
				if (partialHeal >= 1) {
					int heal = (int) partialHeal;
					partialHeal -= heal;
					target.HP = Math.min( target.HT, target.HP + heal );
				} else if (partialHeal <= -1) {
					//a cursed chalice takes back part of what natural healing gave
					int loss = (int) -partialHeal;
					partialHeal += loss;
					target.HP = Math.max( 1, target.HP - loss );
				}
			}
			spend( TICK );
			return true;
		}
	}
}
