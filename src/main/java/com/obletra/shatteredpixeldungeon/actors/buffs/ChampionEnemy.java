package com.obletra.shatteredpixeldungeon.actors.buffs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.elemental.buffs.Burning;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.watabou.noosa.Image;
import com.watabou.utils.Bundle;
import com.watabou.utils.Random;

/**
 * A champion enemy: a mob with one of six strengths, shown by the colour of its icon. The
 * factor methods tell how the champion changes the mob's fighting; the mob applies them.
 */
public abstract class ChampionEnemy extends Buff {

	{
		type = buffType.POSITIVE;
		revivePersists = true;
	}

	// Colour of the champion's icon.
	protected int color;

	@Override
	public int icon() {
		return 9;
	}

	@Override
	public void tintIcon( Image icon ) {
		icon.hardlight( color );
	}

	@Override
	public String desc() {
		return Messages.get( this, "desc" );
	}

	// Multiplier of the melee damage the champion deals.
	public float meleeDamageFactor() {
		return 1f;
	}

	// Multiplier of the damage the champion takes.
	public float damageTakenFactor() {
		return 1f;
	}

	// Multiplier of the champion's accuracy and evasion.
	public float evasionAndAccuracyFactor() {
		return 1f;
	}

	// Whether the champion can reach enemy from farther than its usual range.
	public boolean canAttackWithExtraReach( Char enemy ) {
		return false;
	}

	// Called when the champion's attack lands on enemy.
	public void onAttackProc( Char enemy ) {
		//nothing by default
	}

	// One mob in eight becomes a champion of a random kind.
	public static void rollForChampion( Mob m ) {
		if (Random.Int( 8 ) != 0) {
			return;
		}

		switch (Random.Int( 6 )) {
			case 0: default:
				Buff.affect( m, Blazing.class );
				break;
			case 1:
				Buff.affect( m, Projecting.class );
				break;
			case 2:
				Buff.affect( m, AntiMagic.class );
				break;
			case 3:
				Buff.affect( m, Giant.class );
				break;
			case 4:
				Buff.affect( m, Blessed.class );
				break;
			case 5:
				Buff.affect( m, Growing.class );
				break;
		}
	}

	// Sets what it hits on fire.
	public static class Blazing extends ChampionEnemy {

		{
			color = 0xFF8800;
		}

		@Override
		public void onAttackProc( Char enemy ) {
			if (Dungeon.level == null || !Dungeon.level.water[enemy.pos]) {
				Buff.affect( enemy, Burning.class ).reignite( enemy );
			}
		}
	}

	// Hits harder and from a few cells away.
	public static class Projecting extends ChampionEnemy {

		{
			color = 0x8800FF;
		}

		@Override
		public float meleeDamageFactor() {
			return 1.2f;
		}

		@Override
		public boolean canAttackWithExtraReach( Char enemy ) {
			return target != null && target.distance( enemy ) <= 3;
		}
	}

	// Shrugs off magic; the mob checks for it when magic would affect it.
	public static class AntiMagic extends ChampionEnemy {

		{
			color = 0x00FF00;
		}
	}

	// Takes half damage and reaches one cell farther.
	public static class Giant extends ChampionEnemy {

		{
			color = 0x0088FF;
		}

		@Override
		public float damageTakenFactor() {
			return 0.5f;
		}

		@Override
		public boolean canAttackWithExtraReach( Char enemy ) {
			return target != null && target.distance( enemy ) <= 2;
		}
	}

	// Twice as accurate and evasive.
	public static class Blessed extends ChampionEnemy {

		{
			color = 0xFFFF00;
		}

		@Override
		public float evasionAndAccuracyFactor() {
			return 2f;
		}
	}

	// Grows stronger the longer it lives: every five turns its strength rises by a fiftieth.
	public static class Growing extends ChampionEnemy {

		{
			color = 0xFF0000;
		}

		private float multiplier = 1f;

		@Override
		public boolean act() {
			multiplier += 0.02f;
			spend( 5 * TICK );
			return true;
		}

		@Override
		public float meleeDamageFactor() {
			return multiplier;
		}

		@Override
		public float damageTakenFactor() {
			return 1f / multiplier;
		}

		@Override
		public float evasionAndAccuracyFactor() {
			return multiplier;
		}

		@Override
		public String desc() {
			return Messages.get( this, "desc", Math.round( (multiplier - 1) * 100 ) );
		}

		private static final String MULTIPLIER = "multiplier";

		@Override
		public void storeInBundle( Bundle bundle ) {
			super.storeInBundle( bundle );
			bundle.put( MULTIPLIER, multiplier );
		}

		@Override
		public void restoreFromBundle( Bundle bundle ) {
			super.restoreFromBundle( bundle );
			multiplier = bundle.getFloat( MULTIPLIER );
		}
	}
}
