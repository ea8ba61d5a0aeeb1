package com.obletra.shatteredpixeldungeon.actors.buffs;

import com.watabou.utils.Bundle;

/**
 * A buff holding shield points that take damage before the char's HP. The char's shielding() sums
 * every shield buff; damage goes through absorbDamage of each in turn.
 */
public abstract class ShieldBuff extends Buff {

	private int shielding;

	public int shielding() {
		return shielding;
	}

	// Raises the shield to the given amount; a larger shield is kept.
	public void setShield( int shield ) {
		if (this.shielding <= shield) this.shielding = shield;
		if (target != null) target.needsShieldUpdate = true;
	}

	public void incShield() {
		incShield( 1 );
	}

	public void incShield( int amt ) {
		shielding += amt;
		if (target != null) target.needsShieldUpdate = true;
	}

	public void decShield() {
		decShield( 1 );
	}

	public void decShield( int amt ) {
		shielding -= amt;
		if (shielding < 0) shielding = 0;
		if (target != null) target.needsShieldUpdate = true;
	}

	// Takes what it can of dmg and returns the rest; an emptied shield detaches.
	public int absorbDamage( int dmg ) {
		if (dmg <= 0) return dmg;
		if (shielding >= dmg) {
			shielding -= dmg;
			dmg = 0;
		} else {
			dmg -= shielding;
			shielding = 0;
		}
		if (target != null) target.needsShieldUpdate = true;
		if (shielding <= 0) {
			detach();
		}
		return dmg;
	}

	private static final String SHIELDING = "shielding";

	@Override
	public void storeInBundle( Bundle bundle ) {
		super.storeInBundle( bundle );
		bundle.put( SHIELDING, shielding );
	}

	@Override
	public void restoreFromBundle( Bundle bundle ) {
		super.restoreFromBundle( bundle );
		shielding = bundle.getInt( SHIELDING );
	}
}
