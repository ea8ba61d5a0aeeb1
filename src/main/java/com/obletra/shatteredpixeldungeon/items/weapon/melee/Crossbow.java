package com.obletra.shatteredpixeldungeon.items.weapon.melee;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.weapontype.CrossbowType;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.watabou.noosa.audio.Sample;

/**
 * A crossbow swung as a club; darts fired while it is held fly harder. Its ability loads a
 * charged shot: the next hit cannot miss (the accuracy pipelines read the buff) and lands half
 * again as hard.
 */
public class Crossbow extends MeleeWeapon {

	{
		image = ItemSpriteSheet.CROSSBOW;
		hitSound = "sounds/hit.mp3";
		hitSoundPitch = 1f;

		tier = 4;

		addWeaponType(new CrossbowType());
		setDamageTypeId("BLUNT_TYPE");
	}

	//a club, not a blade
	@Override
	public int max( int lvl ) {
		return 4 * (tier + 1) + lvl * tier;
	}

	@Override
	public int proc( Char attacker, Char defender, int damage ) {
		ChargedShot shot = attacker.buff( ChargedShot.class );
		if (shot != null) {
			shot.detach();
			damage = Math.round( damage * 1.5f );
		}
		return super.proc( attacker, defender, damage );
	}

	@Override
	public void duelistAbility( Hero hero, Integer target ) {
		if (hero.buff( ChargedShot.class ) != null) {
			return;
		}
		beforeAbilityUsed( hero, null );
		Buff.affect( hero, ChargedShot.class );
		hero.sprite.operate( hero.pos );
		Sample.INSTANCE.play( "sounds/unlock.mp3" );
		hero.spendAndNext( 1f );
		afterAbilityUsed( hero );
	}

	@Override
	public String abilityInfo() {
		return Messages.get( this, "ability_desc" );
	}

	//a loaded shot; it lasts until the next hit
	public static class ChargedShot extends Buff {

		{
			type = buffType.POSITIVE;
		}
	}
}
