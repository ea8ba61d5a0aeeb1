package com.obletra.shatteredpixeldungeon.items.weapon.melee;

import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.FlavourBuff;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.weapontype.SwordType;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.watabou.noosa.audio.Sample;

/**
 * A quick curved sword. Its ability starts a sword dance: for a few turns the hero attacks faster
 * (Weapon.delayFactor) and the stat pipelines count the dance.
 */
public class Scimitar extends MeleeWeapon {

	{
		image = ItemSpriteSheet.SCIMITAR;
		hitSound = "sounds/hit_slash.mp3";
		hitSoundPitch = 1.2f;

		tier = 3;
		DLY = 0.8f; //1.25x speed

		addWeaponType(new SwordType());
		setDamageTypeId("SLASH_TYPE");
	}

	//faster, so each hit does less
	@Override
	public int max( int lvl ) {
		return 4 * (tier + 1) + lvl * (tier + 1);
	}

	@Override
	public void duelistAbility( Hero hero, Integer target ) {
		beforeAbilityUsed( hero, null );
		Buff.prolong( hero, SwordDance.class, 5f );
		hero.sprite.operate( hero.pos );
		Sample.INSTANCE.play( "sounds/miss.mp3" );
		hero.next();
		afterAbilityUsed( hero );
	}

	@Override
	public String abilityInfo() {
		return Messages.get( this, "ability_desc", 5 );
	}

	public static class SwordDance extends FlavourBuff {

		{
			type = buffType.POSITIVE;
		}
	}
}
