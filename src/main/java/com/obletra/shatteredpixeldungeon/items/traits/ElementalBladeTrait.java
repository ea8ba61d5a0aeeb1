/*
 * Fires every elemental effect present on a target once, outside the normal damage path, given a
 * source and an amount. Adhesion buffs get a shared DamageParcel, timed effects have their act()
 * called, and high-energy adhesion spends part of its intensity as direct damage. If anything
 * fired, the hero's copy of this trait gets a throttled pop.
 */
package com.obletra.shatteredpixeldungeon.items.traits;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.elemental.buffs.Burning;
import com.obletra.shatteredpixeldungeon.elemental.buffs.Chill;
import com.obletra.shatteredpixeldungeon.elemental.buffs.Corrosion;
import com.obletra.shatteredpixeldungeon.elemental.buffs.DarkAdhesion;
import com.obletra.shatteredpixeldungeon.elemental.buffs.DisintegrateAdhesion;
import com.obletra.shatteredpixeldungeon.elemental.buffs.ElectricalAdhesion;
import com.obletra.shatteredpixeldungeon.elemental.buffs.HighEnergyAdhesion;
import com.obletra.shatteredpixeldungeon.elemental.buffs.LightAdhesion;
import com.obletra.shatteredpixeldungeon.mechanics.damagedis.DamageParcel;

public class ElementalBladeTrait extends Trait {

	@Override
	public int icon() { return 15; }

	/**
	 * 指定伤害源头：触发一次目标身上的元素 buff。
	 */
	public static void triggerAdhesionOnce(Char target, Object source, int amount) {
		if (target == null || !target.isAlive()) return;

		boolean triggered = false;
		// One parcel, built from target, source and amount, is passed to every adhesion hook
		// below, so each receives the same object in this order.
		DamageParcel parcel = new DamageParcel(target, source, amount);

		// Electrical / Disintegrate
		ElectricalAdhesion el = target.buff(ElectricalAdhesion.class);
		// Electrical adhesion needs at least one layer and disintegrate adhesion an intensity of
		// 1. Light and dark adhesion fire whenever they are present.
		if (el != null && el.layers > 0) { el.onBeforeDamage(parcel); triggered = true; }
		DisintegrateAdhesion di = target.buff(DisintegrateAdhesion.class);
		if (di != null && di.intensity >= 1) { di.onBeforeDamage(parcel); triggered = true; }

		// Light / Dark
		LightAdhesion la = target.buff(LightAdhesion.class);
		if (la != null) { la.onBeforeDamage(parcel); triggered = true; }
		DarkAdhesion  da = target.buff(DarkAdhesion.class);
		if (da != null) { da.onBeforeDamage(parcel); triggered = true; }

		// Burning / Corrosion / Chill
		Burning burning = target.buff(Burning.class);
		// Burning, corrosion and chill get no parcel; their act() is called directly.
		if (burning != null) { burning.act(); triggered = true; }
		Corrosion corrosion = target.buff(Corrosion.class);
		if (corrosion != null) { corrosion.act(); triggered = true; }
		Chill chill = target.buff(Chill.class);
		if (chill != null) { chill.act(); triggered = true; }

		// High Energy
		HighEnergyAdhesion highEnergy = target.buff(HighEnergyAdhesion.class);
		if (highEnergy != null && highEnergy.intensity >= 4) {
			// This removes two thirds of the intensity. For example, intensity 6 loses 4, which
			// leaves intensity 2 and 2 layers and deals (int) 4^1.5 = 8 damage with the buff as
			// the source.
			float loss = highEnergy.intensity * (2f / 3f);
			highEnergy.intensity -= loss;
			highEnergy.layers = (int) highEnergy.intensity;

			int hbomb = (int) Math.pow(loss, 1.5);
			if (hbomb > 0 && target.isAlive()) {
				target.damage(hbomb, highEnergy);
			}
			triggered = true;
		}

		// 触发提示（节流）
		if (triggered && Dungeon.hero != null) {
			// The pop goes to Dungeon.hero's trait whatever the source, and only if that hero has
			// the trait.
			ElementalBladeTrait t = Trait.getTrait(Dungeon.hero, ElementalBladeTrait.class);
			if (t != null) {
				t.popThrottled(Dungeon.hero);
			}
		}
	}
}
