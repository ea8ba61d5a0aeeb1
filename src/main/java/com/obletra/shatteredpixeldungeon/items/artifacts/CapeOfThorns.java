package com.obletra.shatteredpixeldungeon.items.artifacts;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.mechanics.damagedis.DamageInterceptor;
import com.obletra.shatteredpixeldungeon.mechanics.damagedis.DamageParcel;
import com.watabou.utils.Random;

/**
 * A cape of thorns: while worn, a blow from a char is blunted by up to 1 plus the cape's level,
 * and the blunted part is dealt back to the attacker. A cursed cape does nothing.
 */
public class CapeOfThorns extends Artifact {

	{
		levelCap = 10;
	}

	@Override
	protected ArtifactBuff passiveBuff() {
		return new Thorns();
	}

	public class Thorns extends ArtifactBuff implements DamageInterceptor {

		@Override
		public boolean attachTo( Char target ) {
			if (super.attachTo( target )) {
				target.registerInterceptor( this );
				return true;
			}
			return false;
		}

		@Override
		public void detach() {
			target.unregisterInterceptor( this );
			super.detach();
		}

		@Override
		public void onBeforeDamage( DamageParcel parcel ) {
			if (isCursed() || !(parcel.source instanceof Char) || parcel.source == target || parcel.damage <= 0) {
				return;
			}
			Char attacker = (Char) parcel.source;

			int deflected = Math.min( parcel.damage, Random.NormalIntRange( 0, 1 + itemLevel() ) );
			if (deflected > 0) {
				parcel.damage -= deflected;
				if (attacker.isAlive()) {
					attacker.damage( deflected, this );
				}
			}
		}
	}
}
