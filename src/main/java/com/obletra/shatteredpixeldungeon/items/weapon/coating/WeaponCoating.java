package com.obletra.shatteredpixeldungeon.items.weapon.coating;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.items.bags.Bag;
import com.obletra.shatteredpixeldungeon.items.weapon.Weapon;
import com.obletra.shatteredpixeldungeon.items.weapon.missiles.MissileWeapon;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.watabou.utils.Bundlable;
import com.watabou.utils.Bundle;
import com.watabou.utils.Reflection;

/**
 * A lightweight coating applied on top of the host weapon.
 */
public abstract class WeaponCoating implements Bundlable {

	public int uses;
	public int maxUses;

	@Override
	public void storeInBundle(Bundle bundle) {
		bundle.put("uses", uses);
		bundle.put("max_uses", maxUses);
	}

	@Override
	public void restoreFromBundle(Bundle bundle) {
		uses = bundle.getInt("uses");
		maxUses = bundle.getInt("max_uses");

		// A missing or zero max_uses falls back to the melee count. Uses are then clamped to
		// 0..maxUses.
		if (maxUses <= 0){
			maxUses = meleeUses();
		}
		if (uses < 0) uses = 0;
		else if (uses > maxUses) uses = maxUses;
	}

	/** Returns a fresh instance of the same type with full uses. */
	public WeaponCoating copyFresh() {
		WeaponCoating copy = Reflection.newInstance(getClass());
		if (copy != null) {
			// The copy keeps this instance's cap, so a missile-sized coating copies as
			// missile-sized, with full uses.
			int maxFor = maxUses > 0 ? maxUses : meleeUses();
			copy.maxUses = maxFor;
			copy.uses = maxFor;
		}
		return copy;
	}

	/** How many melee hits one coating application is worth. */
	public abstract int meleeUses();

	public void initializeFor(Weapon weapon) {
		if (weapon instanceof MissileWeapon){
			maxUses = missileUsesPerItem();
		} else {
			maxUses = meleeUses();
		}
		uses = maxUses;
	}

	public int missileCountPerApply() {
		return 3;
	}

	public int missileUsesPerItem() {
		// Example: 30 melee uses over 3 missiles per apply gives 10 uses per item. Both the
		// divisor and the result are floored at 1.
		return Math.max(1, meleeUses() / Math.max(1, missileCountPerApply()));
	}

	/** Called when the coated weapon hits. Returns the final damage. */
	public abstract int onHit(Weapon weapon, Char attacker, Char defender, int damage);

	public String name() {
		return Messages.get(this, "name");
	}

	public String desc() {
		return Messages.get(this, "desc", uses, maxUses);
	}

	public String statusTag() {
		return uses + "/" + maxUses;
	}

	public boolean sameType(WeaponCoating other) {
		return other != null && getClass() == other.getClass();
	}

	/**
	 * Applies a coating to a weapon. Missile stacks larger than the per-apply count
	 * are split and only the split part is coated.
	 */
	public static Weapon applyToStack(WeaponCoating proto, Char owner, Bag carrier, Weapon stack) {
		// Returns null when nothing can be coated.
		if (proto == null || stack == null || !stack.canApplyCoating()) return null;
		if (stack instanceof MissileWeapon) {
			MissileWeapon missile = (MissileWeapon) stack;
			// Only stacks larger than the per-apply count are split. Example: 5 darts with a count
			// of 3 splits off 3 coated darts and leaves 2 uncoated.
			int k = Math.min(stack.quantity(), proto.missileCountPerApply());
			if (stack.quantity() > k) {
				Weapon split = missile.splitCoatedStack(k, proto);
				// The split part goes into the carrier if it fits. Otherwise it drops at the
				// owner's cell, or with no level or owner it is only returned.
				if (carrier != null && !split.collect(carrier)){
					if (Dungeon.level != null && owner != null){
						Dungeon.level.drop(split, owner.pos).sprite.drop();
					}
				}
				return split;
			} else {
				stack.applyCoating(proto);
				if (carrier != null && carrier.contains(stack)){
					// The coated stack is taken out of the bag and collected again. If the bag
					// refuses it, it drops at the owner's cell.
					stack.detachAll(carrier);
					if (!stack.collect(carrier)){
						if (Dungeon.level != null && owner != null){
							Dungeon.level.drop(stack, owner.pos).sprite.drop();
						}
					}
				}
				return stack;
			}
		} else {
			stack.applyCoating(proto);
			return stack;
		}
	}
}
