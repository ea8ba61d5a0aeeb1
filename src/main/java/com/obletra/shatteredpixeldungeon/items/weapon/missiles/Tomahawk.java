package com.obletra.shatteredpixeldungeon.items.weapon.missiles;

import com.obletra.shatteredpixeldungeon.Assets;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Bleeding;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;

/**
 * A throwing axe with less direct damage; every hit leaves the target bleeding for part of the
 * damage the hit rolled.
 */
public class Tomahawk extends MissileWeapon {

	{
		image = ItemSpriteSheet.TOMAHAWK;
		setDamageTypeId("SLASH_TYPE");

		hitSound = Assets.Sounds.HIT_SLASH;
		hitSoundPitch = 0.9f;

		tier = 4;
		baseUses = 5f;
	}

	@Override
	public int min( int lvl ) {
		return  Math.round( 1.5f * tier ) +
				(tier == 1 ? lvl : 2*lvl);
	}

	@Override
	public int max( int lvl ) {
		return  4 * tier +
				(tier == 1 ? 2*lvl : tier*lvl);
	}

	@Override
	public int proc( Char attacker, Char defender, int damage ) {
		//the bleeding is half the rolled damage, with at least one point
		Buff.affect( defender, Bleeding.class ).set( Math.max( 1, Math.round( damage * 0.5f ) ) );
		return super.proc( attacker, defender, damage );
	}
}
