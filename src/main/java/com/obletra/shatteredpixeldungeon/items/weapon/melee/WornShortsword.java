/*
 * Defines a tier-1 sword-type melee weapon whose duelist ability is a cleave. The ability and its
 * descriptions add a flat bonus of 3 plus the weapon's level to the damage range. The cleave costs
 * no charge while the hero has a Sword.CleaveTracker buff.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.melee;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.weapontype.SwordType;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;

import Easing2.Interpolation;

public class WornShortsword extends MeleeWeapon {
	
	{
		image = ItemSpriteSheet.WORN_SHORTSWORD;
		hitSound = "sounds/hit_slash.mp3";
		hitSoundPitch = 1.1f;

		tier = 1;
		bones = false;

		addWeaponType(new SwordType());
        setDamageTypeId("SLASH_TYPE");
	}

	@Override
	public int proc(Char attacker, Char defender, int damage) {
		return super.proc(attacker, defender, damage);
	}

	@Override
	public int baseChargeUse(Hero hero, Char target){
		if (hero.buff(Sword.CleaveTracker.class) != null){
			return 0;
		} else {
			return 1;
		}
	}

	@Override
	public String abilityInfo() {
		// With the level unknown the bonus is the flat 3 and the range comes from min(0) and
		// max(0). At a known +2 the bonus is 5, added to both ends before augment scaling.
		int dmgBoost = levelKnown ? 3 + buffedLvl() : 3;
		if (levelKnown){
			return Messages.get(this, "ability_desc", augment.damageFactor(min() + dmgBoost), augment.damageFactor(max() + dmgBoost));
		} else {
			return Messages.get(this, "typical_ability_desc", min(0) + dmgBoost, max(0) + dmgBoost);
		}
	}

	@Override
	public String upgradeAbilityStat(int level) {
		int dmgBoost = 3 + level;
		// Previews the cleave range for a given level: level 1 adds 4 to min(1) and max(1), then
		// joins the two scaled ends with a dash.
		return Interpolation.join("-", augment.damageFactor(min(level) + dmgBoost), augment.damageFactor(max(level) + dmgBoost));
	}

	@Override
	public String targetingPrompt() {
		return Messages.get(this, "prompt");
	}

	@Override
	public void duelistAbility(Hero hero, Integer target) {
		// Uses the buffed level, so a +1 sword under a level boost passes a larger bonus than its
		// description shows.
		int dmgBoost = 3 + buffedLvl();
		Sword.cleaveAbility(hero, target, 1.0f, augment.damageFactor(dmgBoost), this);
	}
}
