/*
 * Melee weapon base that switches between two actions. Charging spends turns and attaches a
 * weapon-specific ChargedBuff to the hero. Releasing hands that buff a chosen cell, or null, so it
 * can perform the charged attack. Whether that buff is on the hero is what isCharged, the action
 * list, the default action and the overlay all read. execute sends both actions to
 * onSpecialAction, which decides between charging and releasing. Equipping adds ChargeBuff,
 * unequipping strips any pending charge, and chargeTime is saved with the item.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.charge;

import com.obletra.shatteredpixeldungeon.Assets;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.specialweaponbuffs.ChargeBuff;
import com.obletra.shatteredpixeldungeon.actors.buffs.specialweaponbuffs.ChargedBuff;
import com.obletra.shatteredpixeldungeon.actors.buffs.specialweaponbuffs.SpecialWeaponBuffs;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.CellEmitter;
import com.obletra.shatteredpixeldungeon.effects.Speck;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.MeleeWeapon;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.weapontype.ChargeType;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.CellSelector;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.CustomItemTexture;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.NewColdWeapons;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.TextureFilm;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Bundle;

import java.util.ArrayList;

public abstract class ChargeWeapon extends MeleeWeapon implements CustomItemTexture {
	
	/**
	 * Turns a charge costs, passed through GameHooks.triggerWeaponChargeTime before being spent;
	 * the overlay rounds it, so 1.4f shows "1T" and 0.4f rounds to 0 and shows nothing.
	 */
	public float chargeTime = 1f;
	/**
	 * When true, releasing opens a cell selector; when false, the buff's action runs at once with
	 * a null target.
	 */
	public boolean requiresTarget = true;
	
	protected CellSelector.Listener chargedReleaseTargeter;
	
	{
		addWeaponType(new ChargeType());
		
		defaultAction = "CHARGE";
		usesTargeting = true;
		
		// Picks the target cell when releasing a charged attack
		chargedReleaseTargeter = new CellSelector.Listener() {
			@Override
			public void onSelect(Integer cell) {
				// A cancelled selection returns here without touching the buff, so the charge
				// stays and can be released later.
				if (cell == null || Dungeon.hero == null) {
					return;
				}
				
				Hero hero = Dungeon.hero;
				Class<? extends ChargedBuff> buffClass = getChargedBuffClass();
				// If the buff is gone by the time a cell is picked, nothing fires, but the UI is
				// still refreshed below.
				ChargedBuff chargedBuff = buffClass != null ? hero.buff(buffClass) : null;
				if (chargedBuff != null) {
					chargedBuff.executeChargedAction(hero, cell);
				}
				SpecialWeaponBuffs.updateWeaponBuffUI();
				Item.updateQuickslot();
			}
			
			@Override
			public String prompt() {
				return releasePrompt();
			}
		};
	}

	/**
	 * The buff class whose presence on the hero means "charged"; a null return means the weapon
	 * never counts as charged, and charging only spends time.
	 */
	public abstract Class<? extends ChargedBuff> getChargedBuffClass();
	
	@Override
	public ArrayList<String> actions(Hero hero) {
		ArrayList<String> actions = super.actions(hero);
		if (isEquipped(hero)) {
			// Only an equipped weapon offers the special action, and only one of the two names,
			// chosen from the current charged state.
			actions.add(isCharged(hero) ? "RELEASE" : "CHARGE");
		}
		return actions;
	}
	
	@Override
	public String defaultAction() {
		// Because the default follows the charged state, repeated quickslot use alternates charge
		// and release.
		if (isEquipped(Dungeon.hero)) {
			return actionName(Dungeon.hero);
		}
		return super.defaultAction();
	}
	
	public String actionName(Hero hero) {
		return isCharged(hero) ? "RELEASE" : "CHARGE";
	}
	
	public void doCharge(Hero hero) {
		hero.busy();
		hero.sprite.operate(hero.pos);
		Sample.INSTANCE.play(Assets.Sounds.CHARGEUP);
		CellEmitter.center(hero.pos).burst(Speck.factory(Speck.STAR), 7);
		
		Class<? extends ChargedBuff> buffClass = getChargedBuffClass();
		if (buffClass != null) {
			// The weapon reference lets the buff find the item that charged it when it later
			// fires.
			ChargedBuff buff = Buff.affect(hero, buffClass);
			buff.weapon = this;
		}
		
		// The hero was made busy above; spendAndNext ends the turn with the hooked charge time.
		hero.spendAndNext(GameHooks.triggerWeaponChargeTime(hero, this, chargeTime));
		GLog.p(Messages.get(ChargeWeapon.class, "charged_msg", name()));
		SpecialWeaponBuffs.updateWeaponBuffUI();
		Item.updateQuickslot();
	}
	
	@Override
	public String actionName(String action, Hero hero) {
		if ("CHARGE".equals(action)) {
			return Messages.get(ChargeWeapon.class, "ac_charge");
		} else if ("RELEASE".equals(action)) {
			return Messages.get(ChargeWeapon.class, "ac_release");
		}
		return super.actionName(action, hero);
	}
	
	@Override
	public boolean doEquip(Hero hero) {
		boolean result = super.doEquip(hero);
		if (result) {
			// ChargeBuff is added only when the equip succeeded.
			ChargeBuff.addTo(hero);
			SpecialWeaponBuffs.updateWeaponBuffUI();
		}
		return result;
	}
	
	@Override
	public boolean doUnequip(Hero hero, boolean collect, boolean single) {
		// The charged buff is removed after super.doUnequip on every call, whatever it returned,
		// so any unequip attempt drops a pending charge; ChargeBuff only when it succeeded.
		boolean result = super.doUnequip(hero, collect, single);
		
		Class<? extends ChargedBuff> buffClass = getChargedBuffClass();
		if (buffClass != null && hero != null) {
			ChargedBuff buff = hero.buff(buffClass);
			if (buff != null) {
				buff.detach();
			}
		}
		if (result) ChargeBuff.removeFrom(hero);
		SpecialWeaponBuffs.updateWeaponBuffUI();
		return result;
	}
	
	public boolean isCharged(Hero hero) {
		if (hero == null) {
			return false;
		}
		Class<? extends ChargedBuff> buffClass = getChargedBuffClass();
		return buffClass != null && hero.buff(buffClass) != null;
	}
	
	@Override
	public void execute(Hero hero, String action) {
		// Both names reach the same handler, which re-checks the buff itself, so a stale "RELEASE"
		// while uncharged starts a charge instead.
		if ("CHARGE".equals(action) || "RELEASE".equals(action) || action.equals(actionName(hero))) {
			curUser = hero;
			curItem = this;
			onSpecialAction(hero);
		} else {
			super.execute(hero, action);
		}
	}
	
	public void onSpecialAction(Hero hero) {
		if (hero == null) {
			return;
		}
		curUser = hero;
		curItem = this;
		Class<? extends ChargedBuff> buffClass = getChargedBuffClass();
		ChargedBuff buff = buffClass != null ? hero.buff(buffClass) : null;
		if (buff != null) {
			// The buff is only detached by its own action, so the charge lasts until a release
			// actually fires or the weapon is unequipped.
			if (requiresTarget) {
				GameScene.selectCell(chargedReleaseTargeter);
			} else {
				buff.executeChargedAction(hero, null);
				SpecialWeaponBuffs.updateWeaponBuffUI();
				Item.updateQuickslot();
			}
		} else {
			doCharge(hero);
		}
	}
	
	public String getOverlayText(Hero hero) {
		if (isCharged(hero)) {
			return Messages.get(ChargeWeapon.class, "overlay_ready");
		}
		
		// Example: chargeTime 2.6f rounds to 3 and shows "3T".
		int turns = Math.round(chargeTime);
		return turns > 0 ? turns + "T" : "";
	}
	
	public String releasePrompt() {
		return Messages.get(ChargeWeapon.class, "prompt_release");
	}
	
	@Override
	public Object itemTexture() {
		return "fpd/png/new_melee_weapons.png";
	}
	
	@Override
	public TextureFilm itemFilm() {
		return NewColdWeapons.film;
	}
	
	// The remaining visual settings use the interface defaults
	@Override
	public final boolean suppressSlotEmitter() {
		// Marked final, so subclasses cannot change any of these visual defaults.
		return CustomItemTexture.super.suppressSlotEmitter();
	}
	
	@Override
	public final float itemSpriteScale() {
		return CustomItemTexture.super.itemSpriteScale();
	}
	
	@Override
	public final float itemDrawOffsetX() {
		return CustomItemTexture.super.itemDrawOffsetX();
	}
	
	@Override
	public final float itemDrawOffsetY() {
		return CustomItemTexture.super.itemDrawOffsetY();
	}
	
	@Override
	public final float itemMissileScale() {
		return CustomItemTexture.super.itemMissileScale();
	}
	
	private static final String CHARGE_TIME = "charge_time";
	
	@Override
	public void storeInBundle(Bundle bundle) {
		super.storeInBundle(bundle);
		bundle.put(CHARGE_TIME, chargeTime);
	}
	
	@Override
	public void restoreFromBundle(Bundle bundle) {
		super.restoreFromBundle(bundle);
		// Bundles without the key leave the value from the class initializer in place.
		if (bundle.contains(CHARGE_TIME)) {
			chargeTime = bundle.getFloat(CHARGE_TIME);
		}
	}
}
