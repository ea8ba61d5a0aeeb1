package com.obletra.shatteredpixeldungeon.items.weapon.melee;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.FlavourBuff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Invisibility;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.weapontype.SwordType;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Callback;

/**
 * A plain sword. Its ability, cleave, is shared by the sword-like weapons: a sure strike at an
 * enemy in reach; a kill with it makes the next cleave free and takes no time.
 */
public class Sword extends MeleeWeapon {

	{
		image = ItemSpriteSheet.SWORD;
		hitSound = "sounds/hit_slash.mp3";
		hitSoundPitch = 1f;

		tier = 3;

		addWeaponType(new SwordType());
		setDamageTypeId("SLASH_TYPE");
	}

	@Override
	public int baseChargeUse( Hero hero, Char target ) {
		//a cleave after a cleaving kill is free
		if (hero.buff( CleaveTracker.class ) != null) {
			return 0;
		} else {
			return 1;
		}
	}

	@Override
	public String targetingPrompt() {
		return Messages.get( this, "prompt" );
	}

	@Override
	public void duelistAbility( Hero hero, Integer target ) {
		int dmgBoost = 3 + buffedLvl();
		cleaveAbility( hero, target, 1.0f, augment.damageFactor( dmgBoost ), this );
	}

	@Override
	public String abilityInfo() {
		int dmgBoost = levelKnown ? 3 + buffedLvl() : 3;
		if (levelKnown) {
			return Messages.get( this, "ability_desc", augment.damageFactor( min() + dmgBoost ), augment.damageFactor( max() + dmgBoost ) );
		} else {
			return Messages.get( this, "typical_ability_desc", min( 0 ) + dmgBoost, max( 0 ) + dmgBoost );
		}
	}

	@Override
	public String upgradeAbilityStat( int level ) {
		int dmgBoost = 3 + level;
		return augment.damageFactor( min( level ) + dmgBoost ) + "-" + augment.damageFactor( max( level ) + dmgBoost );
	}

	/**
	 * A sure strike at the enemy on the target cell, dmgMulti times the damage plus dmgBoost.
	 * A kill keeps the turn and arms a CleaveTracker for a free follow-up; otherwise the hero
	 * spends an attack's time and any tracker is lost.
	 */
	public static void cleaveAbility( final Hero hero, Integer target, final float dmgMulti, final int dmgBoost, final MeleeWeapon wep ) {
		final Char enemy = abilityTarget( hero, target, wep );
		if (enemy == null) {
			return;
		}

		hero.sprite.attack( enemy.pos, new Callback() {
			@Override
			public void call() {
				wep.beforeAbilityUsed( hero, enemy );
				if (hero.attack( enemy, dmgMulti, dmgBoost, Char.INFINITE_ACCURACY )) {
					Sample.INSTANCE.play( "sounds/hit_strong.mp3" );
				}

				Invisibility.dispel();

				if (!enemy.isAlive()) {
					hero.next();
					Buff.prolong( hero, CleaveTracker.class, 5f );
				} else {
					hero.spendAndNext( hero.attackDelay() );
					CleaveTracker tracker = hero.buff( CleaveTracker.class );
					if (tracker != null) {
						tracker.detach();
					}
				}
				wep.afterAbilityUsed( hero );
			}
		} );
	}

	//a cleave killed: the next one is free, for a few turns
	public static class CleaveTracker extends FlavourBuff {

		{
			type = buffType.POSITIVE;
		}
	}
}
