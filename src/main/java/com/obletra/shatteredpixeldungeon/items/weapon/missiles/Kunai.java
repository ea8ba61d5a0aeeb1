/*
 * Throwing knife that deals heavier damage to surprised mobs. `onThrow` records the character on
 * the target cell in `enemy`. `damageRoll` then checks whether that mob is surprised by the hero
 * and, if so, raises the low end of the roll.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.missiles;

import PathUtils.BufferUtils2;

import com.obletra.shatteredpixeldungeon.Assets;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;

public class Kunai extends MissileWeapon {
	
	{
		image = ItemSpriteSheet.KUNAI;
		setDamageTypeId("PIERCE_TYPE");
		
		hitSound = Assets.Sounds.HIT_STAB;
		hitSoundPitch = 1.1f;
		
		tier = 3;
		baseUses = 5f;
	}
	
	/**
	 * Stays set from the last throw; it is null if the target cell was empty.
	 */
	private Char enemy;
	
	@Override
	public int damageRoll( Char owner ) {
		if (owner instanceof Hero) {
			Hero hero = (Hero)owner;
			if (enemy instanceof Mob && ((Mob) enemy).surprisedBy( hero )) {
				//on surprise, rolls from part way toward max up to max, instead of min to max.
				int diff = max() - min();
				// The lower bound comes from `BufferUtils2.fraction(diff, 0.6f, min())`, and the
				// augment factor applies to this roll only.
				int damage = augment.damageFactor(Hero.heroDamageIntRange(
						BufferUtils2.fraction(diff, 0.6f, min()),
						max()));
				// Strength above the requirement adds a separate roll from 0 to the excess, for
				// example STR 16 against 13 adds 0 to 3.
				int exStr = hero.STR() - STRReq();
				if (exStr > 0) {
					damage += Hero.heroDamageIntRange(0, exStr);
				}
				return damage;
			}
		}
		return super.damageRoll( owner );
	}
	
	@Override
	public void onThrow( int cell ) {
		// The target is looked up before `super.onThrow` so it is already set when damage is
		// rolled during the throw.
		enemy = Actor.findChar( cell );
		super.onThrow(cell);
	}
}
