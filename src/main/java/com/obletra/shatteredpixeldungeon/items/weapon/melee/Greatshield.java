/*
 * A tier 5 blunt weapon that trades damage for defense. It has a low damage ceiling and a block
 * value that grows with level. Its stats text and guard ability come from RoundShield.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.melee;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.weapontype.Blunt;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;

/**
 * A tower shield: blocks the most of any weapon and hits weakly. Its ability raises the same
 * guard as the round shield.
 */
public class Greatshield extends MeleeWeapon {

	{
		image = ItemSpriteSheet.GREATSHIELD;
		hitSound = "sounds/hit.mp3";
		hitSoundPitch = 0.9f;

		tier = 5;

		addWeaponType(new Blunt());
		setDamageTypeId("BLUNT_TYPE");
	}

	@Override
	public int max( int lvl ) {
		// At tier 5 this is 3*6 = 18 at level 0, plus 5 per level.
		return 3 * (tier + 1) + lvl * tier;
	}

	@Override
	public int defenseFactor( Char owner ) {
		// Blocks 6 at +0 and 12 at +2. The value is read from buffedLvl and not from the owner, so
		// statsInfo can pass null.
		return 6 + 3 * buffedLvl();
	}

	@Override
	public String statsInfo() {
		return Messages.get( RoundShield.class, "stats_desc", defenseFactor( null ) );
	}

	@Override
	public void duelistAbility( Hero hero, Integer target ) {
		RoundShield.guardAbility( hero, 6, this );
	}

	@Override
	public String abilityInfo() {
		return Messages.get( this, "ability_desc", 6 );
	}
}
