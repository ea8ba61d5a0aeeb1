package com.obletra.shatteredpixeldungeon.items.wands;

import com.obletra.shatteredpixeldungeon.Assets;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.MagesStaff;
import com.obletra.shatteredpixeldungeon.mechanics.Ballistica;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Bundle;
import com.watabou.utils.Random;

/**
 * A wand of earth: its bolt of rock hurts the char it hits, and the rock that breaks off covers
 * the user as Rock Armor, which takes half of each blow until it is worn through. The armor holds
 * at most 10 plus 5 per level.
 */
public class WandOfLivingEarth extends Wand {

	{
		image = ItemSpriteSheet.WAND_HOLDER;
	}

	@Override
	public String getElement() {
		return "PHYSICAL_ELEMENT";
	}

	public int min( int lvl ){
		return 4;
	}

	public int max( int lvl ){
		return 6 + 2 * lvl;
	}

	//the most rock armor the wand can give at a level
	public int maxArmor( int lvl ){
		return 10 + 5 * lvl;
	}

	@Override
	public void onZap( Ballistica bolt ) {
		Char ch = Actor.findChar( bolt.collisionPos );
		int damage = spellDamage( ch, min( buffedLvl() ), max( buffedLvl() ) );

		//the rock the bolt sheds covers the user, as much as the hit dealt
		if (curUser != null) {
			Buff.affect( curUser, RockArmor.class ).addArmor( damage, maxArmor( buffedLvl() ) );
		}

		if (ch != null) {
			wandProc( ch, chargesPerCast() );
			hit( ch, damage );
			Sample.INSTANCE.play( Assets.Sounds.HIT_MAGIC, 1, 0.8f * Random.Float( 0.87f, 1.15f ) );
		}
	}

	@Override
	public int zapMissileType() {
		return 4;
	}

	@Override
	public void onHit( MagesStaff staff, Char attacker, Char defender, int damage ) {
		//a third of a staff hit turns into rock armor on the attacker
		int armor = Math.round( damage / 3f );
		if (armor > 0) {
			Buff.affect( attacker, RockArmor.class ).addArmor( armor, maxArmor( staff.buffedLvl() ) );
		}
	}

	@Override
	public void staffFx( MagesStaff.StaffParticle particle ) {
		if (Random.Int( 10 ) == 0){
			particle.color( 0xFFF568 );
		} else {
			particle.color( 0x805500 );
		}
		particle.am = 1f;
		particle.setLifespan( 2f );
		particle.setSize( 1f, 2f );
		float dst = Random.Float( 11f );
		particle.x -= dst;
		particle.y += dst;
	}

	@Override
	public String statsDesc() {
		if (levelKnown)
			return Messages.get( this, "stats_desc", min( buffedLvl() ), max( buffedLvl() ), maxArmor( buffedLvl() ) );
		else
			return Messages.get( this, "stats_desc", min( 0 ), max( 0 ), maxArmor( 0 ) );
	}

	/**
	 * A layer of rock on a char: it takes half of each blow, up to what is left of it, and falls
	 * away once worn through.
	 */
	public static class RockArmor extends Buff {

		{
			type = buffType.POSITIVE;
		}

		private int armor;

		//adds rock up to the given cap; an existing thicker layer is kept
		public void addArmor( int amount, int max ){
			armor = Math.max( armor, Math.min( armor + amount, max ) );
		}

		//takes the blow: returns the damage that gets through the rock
		public int absorb( int damage ){
			int block = Math.min( damage - damage / 2, armor );
			armor -= block;
			if (armor <= 0) {
				detach();
			}
			return damage - block;
		}

		@Override
		public int icon() {
			return 36;
		}

		@Override
		public String iconTextDisplay() {
			return Integer.toString( armor );
		}

		@Override
		public String desc() {
			return Messages.get( this, "desc", armor );
		}

		private static final String ARMOR = "armor";

		@Override
		public void storeInBundle( Bundle bundle ) {
			super.storeInBundle( bundle );
			bundle.put( ARMOR, armor );
		}

		@Override
		public void restoreFromBundle( Bundle bundle ) {
			super.restoreFromBundle( bundle );
			armor = bundle.getInt( ARMOR );
		}
	}
}
