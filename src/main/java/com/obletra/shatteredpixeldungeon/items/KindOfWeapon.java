/*
 * Equipping takes the whole stack out of the backpack, tries to clear the main slot, and only then
 * fills it, while unequipping clears whichever of the two slots held the weapon. Apart from the
 * damage roll, the stat hooks return neutral values (accuracy and speed 1, reach 1, no block,
 * damage unchanged) for subclasses to override. Damage uses the level-buffed min() and max(),
 * rolled by Hero.heroDamageIntRange for the hero and by Random.NormalIntRange for anyone else.
 */
package com.obletra.shatteredpixeldungeon.items;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.BArray;
import com.watabou.utils.PathFinder;
import com.watabou.utils.Random;

/**
 * Anything held in the weapon slot: it rolls damage between min() and max(), and has the
 * accuracy, speed, reach and blocking factors the hero's attacks read.
 */
abstract public class KindOfWeapon extends EquipableItem {

	public String hitSound = "sounds/hit.mp3";
	public float hitSoundPitch = 1f;

	@Override
	public boolean isEquipped( Hero hero ) {
		return hero != null && (hero.belongings.weapon() == this || hero.belongings.secondWep() == this);
	}

	@Override
	public boolean doEquip( Hero hero ) {

		// The stack leaves the backpack before the old weapon is unequipped; on failure it is
		// collected back.
		detachAll( hero.belongings.backpack );

		// The old weapon is unequipped with collect true, so it goes back to the backpack; if that
		// fails, this weapon is not equipped.
		if (hero.belongings.weapon == null || hero.belongings.weapon.doUnequip( hero, true, false )) {

			hero.belongings.weapon = this;
			activate( hero );
			updateQuickslot();

			// Equipping always reveals whether the weapon is cursed, cursed or not.
			cursedKnown = true;
			if (cursed) {
				equipCursed( hero );
				GLog.n( Messages.get( KindOfWeapon.class, "equip_cursed" ) );
			}

			// Time is spent only on success; the failed branch costs no turn.
			hero.spendAndNext( timeToEquip( hero ) );
			return true;

		} else {

			collect( hero.belongings.backpack );
			return false;
		}
	}

	@Override
	public boolean doUnequip( Hero hero, boolean collect, boolean single ) {
		if (super.doUnequip( hero, collect, single )) {

			// The main slot is checked first, and only the slot holding this weapon is cleared.
			if (hero.belongings.weapon == this) {
				hero.belongings.weapon = null;
			} else if (hero.belongings.secondWep == this) {
				hero.belongings.secondWep = null;
			}
			return true;

		} else {

			return false;

		}
	}

	public int min() {
		return min( buffedLvl() );
	}

	public int max() {
		return max( buffedLvl() );
	}

	abstract public int min( int lvl );
	abstract public int max( int lvl );

	public int damageRoll( Char owner ) {
		if (owner instanceof Hero) {
			return Hero.heroDamageIntRange( min(), max() );
		} else {
			return Random.NormalIntRange( min(), max() );
		}
	}

	public float accuracyFactor( Char owner, Char target ) {
		return 1f;
	}

	public float delayFactor( Char owner ) {
		return 1f;
	}

	public int reachFactor( Char owner ) {
		return 1;
	}

	//whether the owner can hit the target cell: in reach, along a path that chars do not block
	public boolean canReach( Char owner, int target ) {
		int reach = reachFactor( owner );
		// The distance check rejects far targets before the costlier path search.
		if (Dungeon.level.distance( owner.pos, target ) > reach) {
			return false;
		} else {
			// Every char except the owner blocks, so with reach 2 a char standing between owner
			// and target stops the hit.
			boolean[] passable = BArray.not( Dungeon.level.solid, null );
			for (Char ch : Actor.chars()) {
				if (ch != owner) passable[ch.pos] = false;
			}

			// The map grows out from the target, so distance[owner.pos] is the length of the
			// unblocked path back to the owner.
			PathFinder.buildDistanceMap( target, passable, reach );

			return PathFinder.distance[owner.pos] <= reach;
		}
	}

	//how much the weapon blocks when the owner is hit
	public int defenseFactor( Char owner ) {
		return 0;
	}

	public int proc( Char attacker, Char defender, int damage ) {
		return damage;
	}

	public void hitSound( float pitch ) {
		// The caller's pitch is scaled by the weapon's own, e.g. 1.2 with hitSoundPitch 0.8 plays
		// at 0.96.
		Sample.INSTANCE.play( hitSound, 1, pitch * hitSoundPitch );
	}
}
