/*
 * An enemy that, on a hit against the hero while empty-handed, takes one loose backpack item into
 * its item field and switches to its own fleeing state. Carrying loot slows it to five sixths of
 * its speed; being struck while fleeing makes it drop the item, and so does dying. If it can run
 * no further while it does not see its enemy and stands outside the hero's view, it vanishes with
 * the item.
 */
package com.obletra.shatteredpixeldungeon.actors.mobs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.Generator;
import com.obletra.shatteredpixeldungeon.items.Heap;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.bags.Bag;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.ThiefSprite;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.utils.Bundle;
import com.watabou.utils.Random;

import java.util.ArrayList;

/**
 * Snatches an item out of the hero's backpack with a hit and runs off with it; killed, it drops
 * what it stole.
 */
public class Thief extends Mob {

	// The stolen item, or null.
	public Item item;

	{
		spriteClass = ThiefSprite.class;

		HP = HT = 20;
		defenseSkill = 12;

		EXP = 5;
		maxLvl = 11;

		loot = Generator.Category.RING;
		lootChance = 0.03f;

		// Replaces the inherited fleeing state with the inner class below, so being cornered gets
		// the thief's own handling.
		FLEEING = new Fleeing();
	}

	private static final String ITEM = "item";

	@Override
	public void storeInBundle( Bundle bundle ) {
		super.storeInBundle( bundle );
		bundle.put( ITEM, item );
	}

	@Override
	public void restoreFromBundle( Bundle bundle ) {
		super.restoreFromBundle( bundle );
		item = (Item)bundle.get( ITEM );
	}

	@Override
	public float speed() {
		// A speed of 1 becomes about 0.83 while it carries loot.
		if (item != null) return (5 * super.speed()) / 6;
		else return super.speed();
	}

	@Override
	public int damageRoll() {
		return Random.NormalIntRange( 1, 10 );
	}

	@Override
	public int attackSkill( Char target ) {
		return 12;
	}

	@Override
	public int drRoll() {
		return super.drRoll() + Random.NormalIntRange( 0, 3 );
	}

	@Override
	public void die( Object cause ) {

		super.die( cause );

		// The loot drops at its cell after the inherited death handling, and item is cleared so
		// the thief no longer holds what now lies on the floor.
		if (item != null) {
			Heap heap = Dungeon.level.drop( item, pos );
			if (heap != null && heap.sprite != null) heap.sprite.drop();
			item = null;
		}
	}

	@Override
	public int attackProc( Char enemy, int damage ) {
		damage = super.attackProc( enemy, damage );

		// Only an enemy-aligned thief with empty hands steals, and only from the hero; when
		// nothing is taken its state stays as it was.
		if (alignment == Alignment.ENEMY && item == null
				&& enemy instanceof Hero && steal( (Hero)enemy )) {
			state = FLEEING;
		}

		return damage;
	}

	@Override
	public int defenseProc( Char enemy, int damage ) {
		// A fleeing thief that is struck lets go of its loot where it stands before the defense is
		// handled; this method does not change its state.
		if (state == FLEEING && item != null) {
			Heap heap = Dungeon.level.drop( item, pos );
			if (heap != null && heap.sprite != null) heap.sprite.drop();
			item = null;
		}

		return super.defenseProc( enemy, damage );
	}

	// Takes a random loose item out of the hero's backpack; returns whether it took one.
	public boolean steal( Hero hero ) {

		ArrayList<Item> candidates = new ArrayList<>();
		for (Item i : hero.belongings.backpack.items) {
			// Unique items, bags and equipped items are never taken.
			if (!i.unique && !(i instanceof Bag) && !i.isEquipped( hero )) {
				candidates.add( i );
			}
		}

		Item toSteal = Random.element( candidates );

		// A null pick means nothing could be taken, and steal returns false without touching the
		// backpack.
		if (toSteal != null) {

			GLog.w( Messages.get( Thief.class, "stole", toSteal.name() ) );

			// For a stackable item the thief keeps what detach returns; any other item is removed
			// whole with detachAll and held as it is.
			if (toSteal.stackable) {
				item = toSteal.detach( hero.belongings.backpack );
			} else {
				item = toSteal;
				item.detachAll( hero.belongings.backpack );
			}

			// Refreshes the quickslot after the backpack has changed.
			Item.updateQuickslot();

			return true;
		} else {
			return false;
		}
	}

	@Override
	public String description() {
		String desc = super.description();

		if (item != null) {
			desc += Messages.get( this, "carries", item.name() );
		}

		return desc;
	}

	// Runs off with its loot; once out of the hero's sight for good, it is gone with it.
	private class Fleeing extends Mob.Fleeing {
		@Override
		protected void nowhereToRun() {
			// Under Terror or Dread the inherited cornered handling is used instead.
			if (buff( com.obletra.shatteredpixeldungeon.actors.buffs.Terror.class ) == null
					&& buff( com.obletra.shatteredpixeldungeon.actors.buffs.Dread.class ) == null) {
				if (enemySeen) {
					// Cornered while it still sees its enemy, it shows the rage status and turns
					// to fight.
					sprite.showStatus( com.obletra.shatteredpixeldungeon.sprites.CharSprite.NEGATIVE, Messages.get( Mob.class, "rage" ) );
					state = HUNTING;
				} else if (item != null && !Dungeon.level.heroFOV[pos]) {

					// Out of the hero's view and holding loot, it escapes: the item is discarded,
					// the actor destroyed and its sprite erased.
					GLog.n( Messages.get( Thief.class, "escapes", item.name() ) );
					item = null;
					destroy();
					sprite.killAndErase();

				} else {
					// Otherwise it goes back to wandering, keeping any item it holds.
					state = WANDERING;
				}
			} else {
				super.nowhereToRun();
			}
		}
	}
}
