/*
 * Defines a tier-4 scythe-type melee weapon. Its hits run the normal proc. When the hit's damage
 * is at least the defender's current health, an upgraded wielder also gets a Recharging buff
 * lasting as many turns as the weapon's level.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.melee.newmelee;

import visuals.EnhancedItemVisuals;

import app.util.random.LevelEffectCallback;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Recharging;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.MeleeWeapon;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.weapontype.ScytheType;
import com.obletra.shatteredpixeldungeon.sprites.CustomItemTexture;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.NewColdWeapons;
import com.watabou.noosa.TextureFilm;

public class DeadBranch extends MeleeWeapon implements CustomItemTexture {
	
	{
		image = NewColdWeapons.DEAD_BRANCH;

		hitSound = "sounds/hit_slash.mp3";
		hitSoundPitch = 0.9f;
		tier = 4;
		addWeaponType(new ScytheType());
		setDamageTypeId("SLASH_TYPE");
	}
	
	@Override
	public int max(int lvl) {
		return  LevelEffectCallback.gridIndex(tier, 1, lvl, 28);
	}
	
	@Override
	public int min(int lvl) {
		// Minimum is 5 at level 0 and rises by one per level.
		return lvl + 5;
	}
	//extra recharging on kill
	@Override
	public int proc(Char attacker, Char defender, int damage) {

		// The parent proc runs first and its result is returned unchanged; the kill check only
		// adds the buff.
		int fx = super.proc(attacker, defender, damage);

			// The check uses the incoming damage, not the parent's result. For example, 12 damage
			// against a defender with 12 HP counts, while 11 does not.
			if (defender != null && damage >= defender.HP) {
				int level = level();
				// An unupgraded branch gives nothing, and a missing attacker also gives nothing. A
				// +3 branch passes 3 to Buff.prolong.
				if (level > 0 && attacker != null) {
					Buff.prolong(attacker, Recharging.class, level);
				}
			}

		return fx;
	}

	@Override public TextureFilm itemFilm() {return NewColdWeapons.film; }
	@Override public Object itemTexture() {return "fpd/png/new_melee_weapons.png";}
	@Override public final float itemDrawOffsetX() { return EnhancedItemVisuals.drawOffsetX(this); }
	@Override public final float itemDrawOffsetY() { return EnhancedItemVisuals.drawOffsetY(this); }
	@Override public final boolean suppressSlotEmitter() { return EnhancedItemVisuals.suppressEmitter(this); }
	@Override public final float itemSpriteScale() { return EnhancedItemVisuals.spriteScale(this); }
	@Override public final float itemMissileScale() { return EnhancedItemVisuals.missileScale(this); }
}
