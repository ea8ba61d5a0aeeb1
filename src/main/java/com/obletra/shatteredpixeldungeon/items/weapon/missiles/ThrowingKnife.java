package com.obletra.shatteredpixeldungeon.items.weapon.missiles;

import com.obletra.shatteredpixeldungeon.Assets;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;

/**
 * A light knife that flies flat (it does not spin). A throw at a target that did not see it
 * coming always rolls the highest damage.
 */
public class ThrowingKnife extends MissileWeapon {

	{
		image = ItemSpriteSheet.THROWING_KNIFE;
		setDamageTypeId("PIERCE_TYPE");

		hitSound = Assets.Sounds.HIT_SLASH;
		hitSoundPitch = 1.2f;

		bones = false;

		tier = 1;
		baseUses = 5f;
	}

	//the target of the latest throw, for the surprise check in damageRoll
	private Char enemy;

	@Override
	public int max( int lvl ) {
		return  6 * tier +
				(tier == 1 ? 2*lvl : tier*lvl);
	}

	@Override
	public int damageRoll( Char owner ) {
		if (owner instanceof Hero && enemy instanceof Mob && ((Mob) enemy).surprisedBy( (Hero) owner )) {
			Hero hero = (Hero) owner;
			int damage = augment.damageFactor( max() );
			int exStr = hero.STR() - STRReq();
			if (exStr > 0) {
				damage += Hero.heroDamageIntRange( 0, exStr );
			}
			return damage;
		}
		return super.damageRoll( owner );
	}

	@Override
	public void onThrow( int cell ) {
		enemy = Actor.findChar( cell );
		super.onThrow( cell );
	}
}
