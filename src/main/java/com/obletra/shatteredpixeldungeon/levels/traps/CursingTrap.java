/*
 * Curses items when the trap fires. Every upgradable item in the heap on the trap cell is cursed,
 * except missile weapons and equip trinkets. If the hero stands on the cell and is not flying, one
 * equipped weapon or armor is cursed as well. Cursing always marks the item as cursed and known,
 * and adds a random curse enchantment or glyph only when the item has none. The hero path prefers
 * gear without an enchantment or glyph, then runs the equip-cursed handling and logs a message.
 */
package com.obletra.shatteredpixeldungeon.levels.traps;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.CellEmitter;
import com.obletra.shatteredpixeldungeon.effects.particles.ShadowParticle;
import com.obletra.shatteredpixeldungeon.items.EquipableItem;
import com.obletra.shatteredpixeldungeon.items.Heap;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.armor.Armor;
import com.obletra.shatteredpixeldungeon.items.trinket_u.EquipTrinket;
import com.obletra.shatteredpixeldungeon.items.weapon.Weapon;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.MagesStaff;
import com.obletra.shatteredpixeldungeon.items.weapon.missiles.MissileWeapon;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.audio.Sample;

import java.util.ArrayList;
import java.util.Collections;

public class CursingTrap extends Trap {

    {
        color = VIOLET;
        shape = WEB;
    }
	
	@Override
	public void activate() {
		if (Dungeon.level.heroFOV[pos]) {
			CellEmitter.get(pos).burst(ShadowParticle.UP, 5);
			Sample.INSTANCE.play("sounds/cursed.mp3");
		}

        Heap heap = Dungeon.level.heaps.get(pos);
        if (heap != null){

            for (Item heapItem : heap.items){
                if (canCurseOnGround(heapItem)){
                    curse(heapItem);
                }
            }

        }

        Hero hero = Dungeon.hero;
        // A flying hero over the trap cell escapes the hero curse, though items in a heap there
        // are still cursed.
        if (hero.pos == pos && !hero.flying) {
            curse(hero);
        }
	}

    public static boolean canCurseOnGround(Item item){
        return (item != null
                && item.isUpgradable()
                && !(item instanceof MissileWeapon)
                && !(item instanceof EquipTrinket));
    }

    private static void curse(Item item){
        item.cursedKnown = true;
        item.cursed = true;

        //item also gets a curse enchantment/glyph if it has none

        if (item instanceof Weapon){
            Weapon w = (Weapon) item;
            // An existing enchantment is kept, so an enchanted weapon only gains the cursed flag.
            if (w.enchantment == null){
                w.enchant(Weapon.Enchantment.randomCurse());
            }
        }

        if (item instanceof Armor){
            Armor a = (Armor) item;
            if (a.glyph == null){
                a.inscribe(Armor.Glyph.randomCurse());
            }
        }
    }

	public static void curse( Hero hero ){
		
		ArrayList<Item> items = new ArrayList<>();
		ArrayList<Item> enchanted = new ArrayList<>();
		
		Item item = hero.belongings.weapon();
		// A mage's staff is never a candidate, and the weapon is sorted by whether it already
		// carries an enchantment.
		if (item instanceof Weapon && !(item instanceof MagesStaff)) {
			if (((Weapon) item).enchantment == null)
				items.add(item);
			else
				enchanted.add(item);
		}
		item = hero.belongings.armor();
		if (item != null){
			if (((Armor) item).glyph == null)
				items.add(item);
			else
				enchanted.add(item);
		}
		
		// Shuffling makes the pick random when both weapon and armor land in the same list; the
		// unenchanted list is tried first, so a curse effect is added whenever possible.
		Collections.shuffle( items );
		Collections.shuffle( enchanted );

        if (!items.isEmpty()){
            curse(items.remove(0));
        } else if (!enchanted.isEmpty()){
            curse(enchanted.remove(0));
        }
		
		// This runs even when neither weapon nor armor was cursed.
		EquipableItem.equipCursed( hero );
		GLog.n( Messages.get(CursingTrap.class, "curse") );
	}
}
