/*
 * Rolls a blue and a yellow die each time bullet damage is computed while this module sits at
 * index 5 of a DoubleDiceGun's modules. The yellow roll is added to that damage, and the blue roll
 * cuts the spread angle by 3 per pip. When both rolls are set, they also recolor the aiming line
 * and show as badges on the firearm indicator. Because the spread, color and indicator hooks read
 * the rolls left by the last damage call, they do nothing until the first roll. On any other
 * firearm at index 5, damage has a 5% chance to become the gun's maximum. Hooks this module does
 * not handle are passed on to FirearmHooks.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.firearm.gunmodule.tacticalmodules;

import hooks.FirearmHooks;
import hooks.GameHookDefaults;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.ChromaDiceEffect;
import com.obletra.shatteredpixeldungeon.effects.skillfx.GunFireStyle;
import com.obletra.shatteredpixeldungeon.effects.skillfx.ReloadStyle;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.DoubleDiceGun;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.Firearm;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.bullet.Bullet;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.gunmodule.GunModule;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.FirearmHook;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.Firearms;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Bundle;
import com.watabou.utils.Callback;
import com.watabou.utils.Random;

public class ChromaDice extends TacticalModules implements FirearmHook {
	{
		image = Firearms.CHROMA_DICE;
	}

	/**
	 * Last blue roll, 1 to 6 once rolled and 0 before. With blueDice 4, a spread of 15 becomes 15
	 * - 12 = 3, and a spread of 10 is clamped to 0.
	 */
	public int blueDice = 0;
	/**
	 * Last yellow roll, added to damage: a base of 8 with a roll of 5 deals 13.
	 */
	public int yellowDice = 0;
	/**
	 * True only when this very instance, compared by identity, is at index 5 of a DoubleDiceGun,
	 * checked first through parentFirearm and then through the hero's equipped weapon. The size >
	 * 5 guards keep get(5) from going out of bounds.
	 */
	public boolean isEquippedOnDoubleDiceGun() {
		if(parentFirearm instanceof DoubleDiceGun) {
			if(parentFirearm.modules.size() > 5 && parentFirearm.modules.get(5) == this) {return true;}
		}

		if(Dungeon.hero != null && Dungeon.hero.belongings.weapon() instanceof DoubleDiceGun) {
			DoubleDiceGun gun = (DoubleDiceGun) Dungeon.hero.belongings.weapon();
			if(gun.modules.size() > 5 && gun.modules.get(5) == this) {return true;}
		}

		return false;
	}

	@Override
	public String name() {
		// Chooses between the active and inactive text keys, so the name changes when the module
		// is moved onto or off the slot.
		return Messages.get(this, isEquippedOnDoubleDiceGun() ? "name" : "name_inactive");
	}

	@Override
	public String desc() {
		String body = Messages.get(this, isEquippedOnDoubleDiceGun() ? "desc" : "desc_inactive");
		// Appends the supported-type line using the "all types" key, which matches
		// isCompatibleWith returning true for every firearm.
		return body + "\n\n" + Messages.get(GunModule.class, "supported_fmt", Messages.get(GunModule.class, "type_all"));
	}

	@Override
	public float getDesaturation() {
		// Shows the icon fully desaturated while inactive and in full color while active.
		return isEquippedOnDoubleDiceGun() ? 0f : 1f;
	}

	@Override
	public final void onFirearmMuzzleFlash(Hero hero, Firearm gun) { FirearmHooks.onFirearmEquip(this, hero, gun); }

	@Override
	public final boolean onFirearmReload(Hero hero, Firearm gun) { return FirearmHooks.canFirearmFire(this, hero, gun); }

	@Override
	public final int hookPriority() {return GameHookDefaults.getDefaultValue(this);}

	@Override
	public final void onFirearmReloaded(Hero hero, Firearm gun) { FirearmHooks.onFirearmUpdate(this, hero, gun); }

	@Override
	public final int modifyFirearmNoiseRange(Hero hero, Firearm gun, int value) { return FirearmHooks.modifyAmmoCost(this, hero, gun, value); }

	@Override
	public final float modifyFirearmRecoilAngle(Hero hero, Firearm gun, float value) { return FirearmHooks.modifyAccuracy(this, hero, gun, value); }

	@Override
	public float modifyFirearmSpreadAngle(Hero hero, Firearm gun, float value) {
		// Needs slot 5 of a DoubleDiceGun and a blue roll that has already happened; Math.max
		// stops the spread from going below zero.
		if(gun.modules.size() > 5 && gun.modules.get(5) == this && gun instanceof DoubleDiceGun && blueDice > 0) {
			return Math.max(0f, value - 3f * blueDice);
		}
		return value;
	}

	@Override
	public final float modifyFirearmFiringSpeed(Hero hero, Firearm gun, float value) { return FirearmHooks.modifyAimTime(this, hero, gun, value); }

	@Override
	public void modifyAimingColors(Hero hero, Firearm gun, GameHooks.AimingColors colors) {
		if(gun instanceof DoubleDiceGun
				&& gun.modules.size() > 5
				&& gun.modules.get(5) == this
				&& blueDice > 0
				&& yellowDice > 0) {
			// Colors are set only after both dice have been rolled at least once.
			colors.lineColor = 0xFF38BDF8;
			colors.dotColor = 0xFFFBBF24;
			colors.reticleColor = 0xFFF472B6;
			// Math.max can only raise the existing alphas, never lower them.
			colors.lineAlpha = Math.max(colors.lineAlpha, 0.36f);
			colors.dotAlpha = Math.max(colors.dotAlpha, 0.30f);
		}
	}

	@Override
	public final int modifyFirearmMaxAmmo(Hero hero, Firearm gun, int value) { return FirearmHooks.modifyBurstCount(this, hero, gun, value); }

	@Override
	public final int modifyFirearmSTRReq(Hero hero, Firearm gun, int value) { return FirearmHooks.modifyReloadAmount(this, hero, gun, value); }


	@Override
	public void modifyFirearmIndicator(Hero hero, Firearm gun, GameHooks.FirearmIndicatorState state) {
		if(gun instanceof DoubleDiceGun
				&& gun.modules.size() > 5
				&& gun.modules.get(5) == this
				&& blueDice > 0
				&& yellowDice > 0) {
			// Same gate as the aiming colors; the left badge shows the blue roll and the right
			// badge shows the yellow roll.
			state.reticleColor = 0xFFF472B6;
			state.leftBadgeText = String.valueOf(blueDice);
			state.leftBadgeColor = 0xFF38BDF8;
			state.rightBadgeText = String.valueOf(yellowDice);
			state.rightBadgeColor = 0xFFFBBF24;
		}
	}

	@Override
	public final float modifyFirearmReloadSpeed(Hero hero, Firearm gun, float value) { return FirearmHooks.modifyCritChance(this, hero, gun, value); }

	@Override
	public final float modifyFirearmDecaySpeed(Hero hero, Firearm gun, float value) { return FirearmHooks.modifyFireDelay(this, hero, gun, value); }

	@Override
	public final int modifyFirearmBulletTrail(Hero hero, Firearm gun, int value) { return FirearmHooks.modifyRecoil(this, hero, gun, value); }

	@Override
	public final int modifyFirearmDR(Hero hero, Firearm gun, int value) { return FirearmHooks.modifySpread(this, hero, gun, value); }

	@Override
	public final String modifyFirearmSound(Hero hero, Firearm gun, String value) { return FirearmHooks.modifyFireSound(this, hero, gun, value); }

	@Override
	public final float modifyFirearmMinSpreadAngle(Hero hero, Firearm gun, float value) { return FirearmHooks.modifyDamageMultiplier(this, hero, gun, value); }

	@Override
	public final int modifyFirearmBulletImage(Hero hero, Firearm gun, int value) { return FirearmHooks.modifyFireRate(this, hero, gun, value); }

	@Override
	public final float modifyFirearmMaxSpreadAngle(Hero hero, Firearm gun, float value) { return FirearmHooks.modifyBulletSpeed(this, hero, gun, value); }

	@Override
	public final int modifyFirearmMeleeDamage(Hero hero, Firearm gun, int value) { return FirearmHooks.modifyPierce(this, hero, gun, value); }

	@Override
	public int modifyFirearmBulletDamage(Hero hero, Firearm gun, int value) {
		// Applies only when this instance is at index 5 of the gun it is asked about.
		if (gun.modules.size() > 5 && gun.modules.get(5) == this) {
			if (gun instanceof DoubleDiceGun) {
				// roll both dice: the yellow die adds to damage, the blue die tightens spread
				blueDice = Random.IntRange(1,6);
				yellowDice = Random.IntRange(1,6);
				int result = value + yellowDice;

				// Falls back to Dungeon.hero when no hero is passed; with neither, the dice still
				// roll but no effect or sound plays.
				Hero target = hero != null ? hero : Dungeon.hero;
				if (target != null) {
					ChromaDiceEffect.show(target, blueDice, yellowDice);
					Sample.INSTANCE.play("sounds/click.mp3", 1.2f);
				}

				// Refreshes the quickslot display after the dice have changed.
				Item.updateQuickslot();
				return result;
			} else {
				// Not a DoubleDiceGun: 5% of calls return gun.maxFireDamage() in place of the
				// incoming value rather than adding to it.
				if(Random.Float() < 0.05f) {
					int bonus = gun.maxFireDamage();
					// Logs the message only when a hero was passed.
					if (hero != null) {
						GLog.p(Messages.get(this, "proc_max", bonus));
					}
					return bonus;
				}
			}
		}
		// Reached when the slot check fails or the 5% roll misses; the damage passes through
		// unchanged.
		return value;
	}

	@Override
	public final GunFireStyle modifyFirearmFireStyle(Hero hero, Firearm gun, GunFireStyle value) { return FirearmHooks.selectFireStyle(this, hero, gun, value); }

	@Override
	public final ReloadStyle modifyFirearmReloadStyle(Hero hero, Firearm gun, ReloadStyle value) { return FirearmHooks.selectReloadStyle(this, hero, gun, value); }

	@Override
	public final float modifyFirearmMovePenalty(Hero hero, Firearm gun, float value) { return FirearmHooks.modifyRange(this, hero, gun, value); }

	@Override
	public boolean isCompatibleWith(Firearm.FirearmType type) {
		return true;
	}

	@Override
	public boolean isCompatibleWith(Firearm firearm) {
		return true;
	}

	/**
	 * Save keys for the two rolls; renaming them stops saved rolls from being read back.
	 */
	private static final String BLUE_DICE = "blue_dice";
	private static final String YELLOW_DICE = "yellow_dice";

	@Override
	public void storeInBundle(Bundle bundle) {
		super.storeInBundle(bundle);
		bundle.put(BLUE_DICE, blueDice);
		bundle.put(YELLOW_DICE, yellowDice);
	}

	@Override
	public void restoreFromBundle(Bundle bundle) {
		super.restoreFromBundle(bundle);
		blueDice = bundle.getInt(BLUE_DICE);
		yellowDice = bundle.getInt(YELLOW_DICE);
	}

	@Override
	public final boolean onBulletHitCell(Hero hero, Bullet bullet, int cell, Char target, Callback callback) { return FirearmHooks.onBulletImpact(this, hero, bullet, cell, target, callback); }
}
