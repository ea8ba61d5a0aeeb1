package com.obletra.shatteredpixeldungeon.items.weapon.melee;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.FlavourBuff;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.weapontype.Blunt;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.watabou.noosa.audio.Sample;

/**
 * A wooden staff that also parries a little. Its ability takes a defensive stance: for a few
 * turns the hero is far harder to hit (the evasion pipeline counts the stance).
 */
public class Quarterstaff extends MeleeWeapon {

	{
		image = ItemSpriteSheet.QUARTERSTAFF;
		hitSound = "sounds/hit_crush.mp3";
		hitSoundPitch = 1f;

		tier = 2;

		addWeaponType(new Blunt());
		setDamageTypeId("BLUNT_TYPE");
	}

	@Override
	public int max( int lvl ) {
		return 4 * (tier + 1) + lvl * tier;
	}

	@Override
	public int defenseFactor( Char owner ) {
		return 2 + buffedLvl() / 2;
	}

	@Override
	public void duelistAbility( Hero hero, Integer target ) {
		beforeAbilityUsed( hero, null );
		Buff.prolong( hero, DefensiveStance.class, 4f );
		hero.sprite.operate( hero.pos );
		Sample.INSTANCE.play( "sounds/hit_parry.mp3" );
		hero.spendAndNext( 1f );
		afterAbilityUsed( hero );
	}

	@Override
	public String abilityInfo() {
		return Messages.get( this, "ability_desc", 4 );
	}

	public static class DefensiveStance extends FlavourBuff {

		{
			type = buffType.POSITIVE;
		}
	}
}
