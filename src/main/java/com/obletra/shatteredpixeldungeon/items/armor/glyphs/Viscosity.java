package com.obletra.shatteredpixeldungeon.items.armor.glyphs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.items.armor.Armor;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.obletra.shatteredpixeldungeon.sprites.ItemSprite;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.utils.Bundle;

/**
 * Thick armor that slows a blow down: a share of each hit (more at higher levels) is held back and
 * taken later, a tenth of what is held (at least 1) each turn.
 */
public class Viscosity extends Armor.Glyph {

	private static ItemSprite.Glowing PURPLE = new ItemSprite.Glowing( 0x8844CC );

	@Override
	public int proc( Armor armor, Char attacker, Char defender, int damage ) {

		if (damage <= 0) return damage;

		//a fifth of the hit at +0, growing towards the whole hit with each level
		int level = Math.max( 0, armor.buffedLvl() );
		float share = (level + 1) / (float)(level + 5);
		share = Math.min( 1f, share * procChanceMultiplier( defender ) );

		int held = (int)Math.ceil( damage * share );
		if (held <= 0) return damage;

		DeferedDamage deferred = Buff.affect( defender, DeferedDamage.class );
		deferred.prolong( held );

		if (defender.sprite != null) {
			defender.sprite.showStatus( CharSprite.WARNING, Messages.get( this, "deferred", held ) );
		}

		return damage - held;
	}

	@Override
	public ItemSprite.Glowing glowing() {
		return PURPLE;
	}

	/**
	 * The damage the glyph held back. Each turn the owner takes a tenth of it (at least 1), with
	 * this buff as the source, until none is left.
	 */
	public static class DeferedDamage extends Buff {

		{
			type = buffType.NEGATIVE;
		}

		protected int damage = 0;

		private static final String DAMAGE = "damage";

		@Override
		public void storeInBundle( Bundle bundle ) {
			super.storeInBundle( bundle );
			bundle.put( DAMAGE, damage );
		}

		@Override
		public void restoreFromBundle( Bundle bundle ) {
			super.restoreFromBundle( bundle );
			damage = bundle.getInt( DAMAGE );
		}

		@Override
		public boolean attachTo( Char target ) {
			if (super.attachTo( target )) {
				//the first share is taken a turn after the hit
				postpone( TICK );
				return true;
			} else {
				return false;
			}
		}

		public void prolong( int damage ) {
			this.damage += damage;
		}

		@Override
		public int icon() {
			return 35;
		}

		@Override
		public String iconTextDisplay() {
			return Integer.toString( damage );
		}

		@Override
		public boolean act() {
			if (target.isAlive()) {

				int damageThisTick = Math.max( 1, (int)(damage * 0.1f) );
				target.damage( damageThisTick, this );
				if (target == Dungeon.hero && !target.isAlive()) {

					Dungeon.fail( getClass() );
					GLog.n( Messages.get( this, "ondeath" ) );
				}
				spend( TICK );

				damage -= damageThisTick;
				if (damage <= 0) {
					detach();
				}

			} else {

				detach();

			}

			return true;
		}

		@Override
		public String desc() {
			return Messages.get( this, "desc", damage );
		}
	}
}
