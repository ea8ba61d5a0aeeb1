package com.obletra.shatteredpixeldungeon.items.weapon.melee;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.FlavourBuff;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.weapontype.Blunt;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Bundle;

/**
 * A shield that blocks a good deal of every hit and hits weakly. Its ability raises the guard:
 * for a few turns every attack on the hero is guarded (the hero's defense reads the tracker and
 * marks hasBlocked).
 */
public class RoundShield extends MeleeWeapon {

	{
		image = ItemSpriteSheet.ROUND_SHIELD;
		hitSound = "sounds/hit.mp3";
		hitSoundPitch = 1f;

		tier = 3;

		addWeaponType(new Blunt());
		setDamageTypeId("BLUNT_TYPE");
	}

	@Override
	public int max( int lvl ) {
		return 3 * (tier + 1) + lvl * tier;
	}

	@Override
	public int defenseFactor( Char owner ) {
		return 4 + 2 * buffedLvl();
	}

	@Override
	public String statsInfo() {
		return Messages.get( RoundShield.class, "stats_desc", defenseFactor( null ) );
	}

	@Override
	public void duelistAbility( Hero hero, Integer target ) {
		guardAbility( hero, 5, this );
	}

	@Override
	public String abilityInfo() {
		return Messages.get( this, "ability_desc", 5 );
	}

	public static void guardAbility( Hero hero, int duration, MeleeWeapon wep ) {
		wep.beforeAbilityUsed( hero, null );
		Buff.prolong( hero, GuardTracker.class, duration ).hasBlocked = false;
		hero.sprite.operate( hero.pos );
		Sample.INSTANCE.play( "sounds/hit_parry.mp3" );
		hero.spendAndNext( 1f );
		wep.afterAbilityUsed( hero );
	}

	public static class GuardTracker extends FlavourBuff {

		{
			type = buffType.POSITIVE;
		}

		//set when the guard turned an attack away
		public boolean hasBlocked = false;

		private static final String BLOCKED = "blocked";

		@Override
		public void storeInBundle( Bundle bundle ) {
			super.storeInBundle( bundle );
			bundle.put( BLOCKED, hasBlocked );
		}

		@Override
		public void restoreFromBundle( Bundle bundle ) {
			super.restoreFromBundle( bundle );
			hasBlocked = bundle.getBoolean( BLOCKED );
		}
	}
}
