package com.obletra.shatteredpixeldungeon.items.artifacts;

import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.Speck;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.audio.Sample;

/**
 * A dried rose that comforts its wearer: while worn it mends one health every 20 turns at +0,
 * one turn sooner per level. Its petals, found in the dungeon, raise its level when picked up.
 */
public class DriedRose extends Artifact {

	{
		levelCap = 10;
	}

	@Override
	protected ArtifactBuff passiveBuff() {
		return new roseRecharge();
	}

	public class roseRecharge extends ArtifactBuff {

		private float partialHeal = 0;

		@Override
		public boolean act() {
			if (!isCursed() && target.isAlive() && target.HP < target.HT) {
				partialHeal += 1f / (20f - itemLevel());
				if (partialHeal >= 1) {
					partialHeal--;
					target.HP = Math.min( target.HT, target.HP + 1 );
				}
			}
			spend( TICK );
			return true;
		}
	}

	/**
	 * A petal of the rose. Picking it up raises the level of the rose the hero carries; without
	 * a rose, or with a rose at its cap, it stays an ordinary item.
	 */
	public static class Petal extends Item {

		{
			image = ItemSpriteSheet.ARTIFACT_HOLDER;
			stackable = true;
		}

		@Override
		public boolean doPickUp( Hero hero, int pos ) {
			DriedRose rose = hero.belongings.getItem( DriedRose.class );

			if (rose == null || rose.level() >= rose.levelCap) {
				return super.doPickUp( hero, pos );
			}

			rose.upgrade();
			if (rose.level() >= rose.levelCap) {
				GLog.p( Messages.get( this, "maxlevel" ) );
			} else {
				GLog.i( Messages.get( this, "levelup" ) );
			}
			if (hero.sprite != null) hero.sprite.emitter().burst( Speck.factory( Speck.HEALING ), 2 );

			Sample.INSTANCE.play( "sounds/dewdrop.mp3" );
			hero.spendAndNext( 1f );
			return true;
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
