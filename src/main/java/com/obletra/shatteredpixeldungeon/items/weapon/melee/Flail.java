/*
 * A tier 4 blunt weapon with lowered accuracy, a raised damage ceiling and an ability that primes
 * its next hit. duelistAbility puts a SpinAbilityTracker on the hero for 3 turns. proc uses the
 * tracker up on the next hit, scales that hit's damage and then hands it to the base proc. The
 * tracker is the only state the two methods share.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.melee;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.FlavourBuff;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.weapontype.FlailType;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.watabou.noosa.audio.Sample;

/**
 * A spiked ball on a chain: strong but inaccurate. Its ability spins the ball up: the next hit
 * cannot miss (the accuracy pipelines read the tracker) and lands half again as hard.
 */
public class Flail extends MeleeWeapon {

	{
		image = ItemSpriteSheet.FLAIL;
		hitSound = "sounds/hit_crush.mp3";
		hitSoundPitch = 0.8f;

		tier = 4;
		ACC = 0.8f; //0.8x accuracy

		addWeaponType(new FlailType());
		setDamageTypeId("BLUNT_TYPE");
	}

	@Override
	public int max( int lvl ) {
		// At tier 4 the base is 7*5 = 35, and each level adds round(1.6*5) = 8, so a +2 flail has
		// a maximum of 51.
		return 7 * (tier + 1) + lvl * Math.round( 1.6f * (tier + 1) );
	}

	@Override
	public int proc( Char attacker, Char defender, int damage ) {
		SpinAbilityTracker spin = attacker.buff( SpinAbilityTracker.class );
		if (spin != null) {
			spin.detach();
			// The tracker is detached before the damage is scaled, so one charge boosts exactly
			// one hit. For example, 21 damage becomes round(31.5) = 32.
			damage = Math.round( damage * 1.5f );
		}
		return super.proc( attacker, defender, damage );
	}

	@Override
	public void duelistAbility( Hero hero, Integer target ) {
		beforeAbilityUsed( hero, null );
		// prolong keeps a longer remaining duration rather than adding turns, so using the ability
		// again does not stack charges.
		Buff.prolong( hero, SpinAbilityTracker.class, 3f );
		hero.sprite.operate( hero.pos );
		Sample.INSTANCE.play( "sounds/charge_up.mp3" );
		hero.spendAndNext( 1f );
		afterAbilityUsed( hero );
	}

	@Override
	public String abilityInfo() {
		return Messages.get( this, "ability_desc" );
	}

	public static class SpinAbilityTracker extends FlavourBuff {

		{
			type = buffType.POSITIVE;
		}
	}
}
