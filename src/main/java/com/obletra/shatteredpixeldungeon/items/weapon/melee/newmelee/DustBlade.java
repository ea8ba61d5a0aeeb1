/*
 * Defines a tier-1 sword with a 1 to 8 base range. It doubles its proc result against demonic
 * defenders. It uses the cleave duelist ability, whose cost drops to zero while the hero holds
 * Sword.CleaveTracker.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.melee.newmelee;

import visuals.EnhancedItemVisuals;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.MeleeWeapon;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.Sword;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.weapontype.SwordType;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.CustomItemTexture;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.NewColdWeapons;
import com.watabou.noosa.TextureFilm;

public class DustBlade extends MeleeWeapon implements CustomItemTexture {
	
	{
		image = NewColdWeapons.DUST_BLADE;

		hitSound = "sounds/hit_slash.mp3";
		hitSoundPitch = 1.15f;

		tier = 1;
		bones = false;
        setDamageTypeId("SLASH_TYPE");
		addWeaponType(new SwordType());
	}

	@Override
	public int min(int lvl){
		return  lvl + 1;
	}

	@Override
	public int max(int lvl){
		// Each level adds 1 to min and 3 to max, so +3 gives 4 to 17.
		return  3*lvl + 8;
	}

	@Override
	public int proc(Char attacker, Char defender, int damage) {
		int fx = super.proc(attacker, defender, damage);
		// The doubling applies to the parent's result after its own effects, so a proc result of 7
		// becomes 14. Non-demonic or null defenders get the result unchanged.
		if (defender != null && defender.properties().contains(Char.Property.DEMONIC)) {
			return Math.round(1f * fx * 2);
		}
		return fx;
	}

	@Override
	public int baseChargeUse(Hero hero, Char target){
		// The cost depends only on the hero's buff, not on the chosen target.
		if (hero.buff(Sword.CleaveTracker.class) != null){
			return 0;
		} else {
			return 1;
		}
	}

	@Override
	public String targetingPrompt() {
		return Messages.get(this, "prompt");
	}

	@Override
	public void duelistAbility(Hero hero, Integer target) {
		// The cleave gets a flat bonus of 3 plus the buffed level, scaled by the augment. A +2
		// blade therefore passes 5 before scaling.
		int dmgBoost = 3 + buffedLvl();
		Sword.cleaveAbility(hero, target, 1.0f, augment.damageFactor(dmgBoost), this);
	}

	@Override public TextureFilm itemFilm() {return NewColdWeapons.film; }
	@Override public Object itemTexture() {return "fpd/png/new_melee_weapons.png";}
	@Override public final float itemDrawOffsetX() { return EnhancedItemVisuals.drawOffsetX(this); }
	@Override public final float itemDrawOffsetY() { return EnhancedItemVisuals.drawOffsetY(this); }
	@Override public final boolean suppressSlotEmitter() { return EnhancedItemVisuals.suppressEmitter(this); }
	@Override public final float itemSpriteScale() { return EnhancedItemVisuals.spriteScale(this); }
	@Override public final float itemMissileScale() { return EnhancedItemVisuals.missileScale(this); }
}
