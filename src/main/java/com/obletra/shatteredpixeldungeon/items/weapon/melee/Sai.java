package com.obletra.shatteredpixeldungeon.items.weapon.melee;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Invisibility;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.weapontype.Fist;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Bundle;
import com.watabou.utils.Callback;

/**
 * A pair of parrying daggers: quick, light hits. Hits in a row build a combo (ComboStrikeTracker,
 * which lapses after a few turns without a hit); the ability spends it on a sure strike that
 * gains a fifth of its damage per combo hit.
 */
public class Sai extends MeleeWeapon {

	{
		image = ItemSpriteSheet.SAI;
		hitSound = "sounds/hit_stab.mp3";
		hitSoundPitch = 1.3f;

		tier = 3;
		DLY = 0.5f; //2x speed

		addWeaponType(new Fist());
		setDamageTypeId("PIERCE_TYPE");
	}

	//twice as fast, half the damage
	@Override
	public int max( int lvl ) {
		return Math.round( 2.5f * (tier + 1) ) + lvl * Math.round( 0.5f * (tier + 1) );
	}

	@Override
	public String targetingPrompt() {
		return Messages.get( this, "prompt" );
	}

	@Override
	public void duelistAbility( final Hero hero, Integer target ) {
		final Char enemy = abilityTarget( hero, target, this );
		if (enemy == null) {
			return;
		}

		ComboStrikeTracker tracker = hero.buff( ComboStrikeTracker.class );
		final int hits = tracker != null ? tracker.hits : 0;
		if (tracker != null) {
			tracker.detach();
		}

		final Sai sai = this;
		hero.sprite.attack( enemy.pos, new Callback() {
			@Override
			public void call() {
				sai.beforeAbilityUsed( hero, enemy );
				if (hero.attack( enemy, 1f + 0.2f * hits, 0, Char.INFINITE_ACCURACY )) {
					Sample.INSTANCE.play( "sounds/hit_strong.mp3" );
				}
				Invisibility.dispel();
				hero.spendAndNext( hero.attackDelay() );
				sai.afterAbilityUsed( hero );
			}
		} );
	}

	@Override
	public String abilityInfo() {
		return Messages.get( this, "ability_desc", 20 );
	}

	public static class ComboStrikeTracker extends Buff {

		{
			type = buffType.POSITIVE;
		}

		//turns without a hit before the combo lapses
		public static final int COMBO_TIME = 5;

		public int hits = 0;
		private float comboTime = 0;

		@Override
		public boolean act() {
			comboTime -= TICK;
			if (comboTime <= 0) {
				detach();
			}
			spend( TICK );
			return true;
		}

		public void addHit() {
			hits++;
			comboTime = COMBO_TIME;
		}

		private static final String HITS = "hits";
		private static final String TIME = "time";

		@Override
		public void storeInBundle( Bundle bundle ) {
			super.storeInBundle( bundle );
			bundle.put( HITS, hits );
			bundle.put( TIME, comboTime );
		}

		@Override
		public void restoreFromBundle( Bundle bundle ) {
			super.restoreFromBundle( bundle );
			hits = bundle.getInt( HITS );
			comboTime = bundle.getFloat( TIME );
		}
	}
}
