/*
 * Defines a tier-4 whip with reach 3 whose hits change with distance. Close hits use the plain
 * sound and add nothing. Hits at full reach also run a separate SwordType's effect and add its
 * damage magnitude to the result. proc rewrites the attack delay from each hit's distance, so
 * speed carries over as state between attacks. The duelist ability strikes every visible,
 * attackable enemy at once and animates toward the closest one.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.melee.newmelee;

import PathUtils.BufferUtils2;

import visuals.EnhancedItemVisuals;

import Easing2.Interpolation;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Invisibility;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.MeleeWeapon;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.weapontype.SwordType;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.weapontype.WhipType;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.obletra.shatteredpixeldungeon.sprites.CustomItemTexture;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.NewColdWeapons;
import com.watabou.noosa.TextureFilm;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Callback;

import java.util.ArrayList;

public class BladeWhip extends MeleeWeapon implements CustomItemTexture {

    {
        image = NewColdWeapons.BLADE_WHIP;

        hitSound = "sounds/hit_slash.mp3";
		hitSoundPitch = 1.1f;
		
		RCH = 3;
		
		DLY = 1.0f; //1x speed
		
		tier = 4;

        addWeaponType(new WhipType());
        setDamageTypeId("SLASH_TYPE");
	}
	
	/**
	 * Level 0 gives 3 to 20. Each level adds 1 to min and 3 to max, so +2 gives 5 to 26.
	 */
	@Override
	public int max(int lvl) {
		return  3*lvl + 20;
	}
	
	@Override
	public int min(int lvl) {
		return lvl + 3;
	}
	/**
	 * This instance is kept apart from the weapon types added in the initializer and is used only
	 * for full-reach hits in proc.
	 */
	private final SwordType tailSwordType = new SwordType();

	@Override
	public int proc(Char attacker, Char defender, int damage){
		// Without both characters there is no distance to measure, so delay, sound and damage type
		// stay as they were.
		if (attacker == null || defender == null) return super.proc(attacker, defender, damage);
		int dist = attacker.distance(defender);
		// Delay is half the distance: a hit at 2 tiles sets DLY to 1.0, and at 3 tiles to 1.5. The
		// value stays in the field until the next proc changes it.
		DLY = dist / 2.0f;
		float magicRoll;
		// Hits closer than the full reach use the plain hit sound and add no bonus magnitude.
		if (dist < reachFactor(attacker)){
			hitSound = "sounds/hit.mp3";
			hitSoundPitch = 1.1f;
			magicRoll = 0;
		} else {
			setDamageTypeId("SLASH_TYPE");
			hitSound = "sounds/hit_slash.mp3";
			hitSoundPitch = 1.2f;
			tailSwordType.triggerEffect(attacker, defender, damage);
			magicRoll = tailSwordType.damageMag(damage);
		}
		int baseProc = super.proc(attacker, defender, damage);
		// The bonus is combined only when the sword effect reports a positive magnitude. Otherwise
		// the parent result is returned unchanged.
		return magicRoll > 0 ? BufferUtils2.addMagnitude(damage, magicRoll, baseProc) : baseProc;
	}

	@Override
	public String getDamageType(){
		return "SLASH_TYPE";
	}

	@Override
	public void duelistAbility(Hero hero, Integer target) {
		ArrayList<Char> targets = new ArrayList<>();
		// Set for the whole ability and cleared again on both exit paths below.
		hero.belongings.abilityWeapon = this;
		Char closest = null;
		for (Char ch : Actor.chars()){
			if (ch.alignment == Char.Alignment.ENEMY
					&& !hero.isCharmedBy(ch)
					&& Dungeon.level.heroFOV[ch.pos]
					&& hero.canAttack(ch)){
				targets.add(ch);
				// Keeps the enemy with the smallest true distance. Only a strictly smaller
				// distance replaces the current pick, so ties keep the earlier one.
				if (closest == null || Dungeon.level.trueDistance(hero.pos, closest.pos) > Dungeon.level.trueDistance(hero.pos, ch.pos)){
					closest = ch;
				}
			}
		}

		Char finalClosest = closest;
		hero.sprite.zap(finalClosest != null ? finalClosest.pos : hero.pos, new Callback() {
			@Override
			public void call() {
				Invisibility.dispel();

				// The turn is spent even when no target was found.
				hero.spend(1f);
				hero.busy();

				// With nobody to hit, the hero returns to idle and the turn ends without an attack
				// animation.
				if (targets.isEmpty()){
					hero.sprite.idle();
					hero.belongings.abilityWeapon = null;
					hero.next();
					return;
				}

				hero.sprite.attack(finalClosest != null ? finalClosest.pos : hero.pos, new Callback() {
					@Override
					public void call() {
						for (Char defender : targets){
							// Each target is attacked on its own, and the slash sound plays only
							// for those actually hit.
							if (hero.attack(defender)){
								Sample.INSTANCE.play("sounds/hit_slash.mp3", 1, 1.2f);
							}
						}
						hero.sprite.idle();
						hero.belongings.abilityWeapon = null;
						hero.next();
					}
				});
			}
		});
	}

	@Override
	public String abilityInfo(){
		if (levelKnown){
			return Messages.get(this, "ability_desc",
					augment.damageFactor(min()),
					augment.damageFactor(max()));
		} else {
			return Messages.get(this, "typical_ability_desc",
					min(0),
					max(0));
		}
	}

	@Override
	public String upgradeAbilityStat(int level){
		return Interpolation.join("-",
				augment.damageFactor(min(level)),
				augment.damageFactor(max(level)));
	}

    @Override
    public TextureFilm itemFilm() {return NewColdWeapons.film;}

    @Override
    public Object itemTexture() {return "fpd/png/new_melee_weapons.png";}

    @Override public final float itemDrawOffsetX() { return EnhancedItemVisuals.drawOffsetX(this); }
    @Override public final float itemDrawOffsetY() { return EnhancedItemVisuals.drawOffsetY(this); }
    @Override public final boolean suppressSlotEmitter() { return EnhancedItemVisuals.suppressEmitter(this); }
    @Override public final float itemSpriteScale() { return EnhancedItemVisuals.spriteScale(this); }
    @Override public final float itemMissileScale() { return EnhancedItemVisuals.missileScale(this); }
}
