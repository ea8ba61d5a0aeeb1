/*
 * A fiery RainNewt variant with its own stats, immunity to Fire and Burning, and a table of
 * elemental resistances. It is drawn to fire: its retreat target and its regeneration both depend
 * on a Fire blob or terrain code 9. When it attacks from terrain codes 2, 15 or 30, it also seeds
 * fire on its own cell.
 */
package com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.jungle;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.blobs.Blob;
import com.obletra.shatteredpixeldungeon.actors.blobs.Fire;
import com.obletra.shatteredpixeldungeon.elemental.buffs.Burning;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.jungle.FireNewtSprite;
import com.watabou.utils.Random;

public class FireNewt extends RainNewt {

	{
		spriteClass = FireNewtSprite.class;

		HT = 32;
		HP = HT;

		EXP = 7;
		maxLvl = 13;

		lootChance = .5f;

		properties.add(Property.FIERY);

		immunities.add(Fire.class);
		immunities.add(Burning.class);

		setElementalResistance("FIRE_ELEMENT", 1.0f);
		setElementalResistance("ICE_ELEMENT", -1.0f);
		setElementalResistance("ELECTRICITY_ELEMENT", 0.0f);
		setElementalResistance("LIGHT_ELEMENT", 0.2f);
		setElementalResistance("DARK_ELEMENT", -0.2f);
	}

	@Override
	public int retreatCell(){
		// Asks JungleMobs.nearestCell, with 12 as the range argument, for a cell near pos that
		// holds Fire volume or has terrain 9. These are the same conditions canRegen checks.
		return JungleMobs.nearestCell(pos, 12, cell -> Blob.volumeAt(cell, Fire.class) > 0 || Dungeon.level.map[cell] == 9);
	}

	@Override
	public int damageRoll(){
		return Random.NormalIntRange(3, 8);
	}

	@Override
	public String getElement() {
		return "FIRE_ELEMENT";
	}

	@Override
	public int attackProc(Char enemy, int damage) {
		// The RainNewt attack effects run first and may change damage. The fire is seeded
		// afterwards.
		damage = super.attackProc(enemy, damage);
		
		if (Dungeon.level.map[pos] == 2 ||
				Dungeon.level.map[pos] == 15 ||
				Dungeon.level.map[pos] == 30){
			// Seeds Fire with amount 3 on the newt's own cell. Its Fire and Burning immunities
			// keep this from hurting it.
			GameScene.add( Blob.seed(pos, 3, Fire.class));
		}
		
		return damage;
	}

	@Override
	public boolean canRegen(){
		// Regeneration happens only on fire or on terrain 9. Any other cell returns false.
		if (Blob.volumeAt(pos, Fire.class) > 0) return true;
		if (Dungeon.level.map[pos] == 9) return true;
		return false;
	}
}
