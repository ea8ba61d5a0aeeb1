/*
 * Makes a tier-4 thrown weapon that comes back after each throw. A hit wears it first; while
 * durability remains, or on a miss, returnTo flies a MissileSprite from the landing cell back to
 * the thrower, and catchBy puts it in the backpack, or drops it at the hero's feet when collect
 * fails. A dead or absent thrower leaves it lying where it landed.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.missiles;

import com.obletra.shatteredpixeldungeon.Assets;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.sprites.MissileSprite;
import com.watabou.utils.Callback;

/**
 * A spinning boomerang that flies back to its thrower after every throw, hit or miss. It comes
 * back to the pack, or falls at the thrower's feet when the pack is full.
 */
public class HeavyBoomerang extends MissileWeapon {

	{
		image = ItemSpriteSheet.HEAVY_BOOMERANG;
		setDamageTypeId("BLUNT_TYPE");

		hitSound = Assets.Sounds.HIT_CRUSH;
		hitSoundPitch = 1f;

		tier = 4;
		baseUses = 10f;

		sticky = false;
	}

	@Override
	public int max( int lvl ) {
		// With tier 4 this gives 16 + 4 per level, e.g. 24 at +2, against 20 + 4 per level in
		// MissileWeapon.
		return  4 * tier +
				(tier == 1 ? 2*lvl : tier*lvl);
	}

	@Override
	public void rangedHit( Char enemy, int cell ) {
		decrementDurability();
		if (durability > 0) {
			GameHooks.triggerMissileHit( this, curUser, enemy );
			// The returning piece stops sharing its wear with the stack it came from.
			parent = null;
			returnTo( curUser, cell );
		} else {
			parent = null;
			super.rangedHit( enemy, cell );
		}
	}

	@Override
	public void rangedMiss( int cell ) {
		parent = null;
		returnTo( curUser, cell );
	}

	//flies from cell back to the thrower
	private void returnTo( final Hero user, int cell ) {
		if (user == null || !user.isAlive()) {
			Dungeon.level.drop( this, cell ).sprite.drop();
			return;
		}
		// With no sprite in a scene there is nothing to animate, so the catch happens at once.
		if (user.sprite != null && user.sprite.parent != null) {
			((MissileSprite) user.sprite.parent.recycle( MissileSprite.class )).
					reset( cell, user.sprite, this, new Callback() {
						@Override
						public void call() {
							catchBy( user );
						}
					} );
		} else {
			catchBy( user );
		}
	}

	private void catchBy( Hero user ) {
		if (!collect( user.belongings.backpack )) {
			Dungeon.level.drop( this, user.pos ).sprite.drop();
		}
		updateQuickslot();
	}

	@Override
	public String statsInfo() {
		return Messages.get( this, "stats_desc" );
	}
}
