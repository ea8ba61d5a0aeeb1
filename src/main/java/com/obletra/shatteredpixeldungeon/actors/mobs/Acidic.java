/*
 * Defines an acidic scorpion variant. Its instance initializer sets the damage type, per-element
 * resistances, sprite, the acidic property and a guaranteed experience-potion drop. Its overrides
 * apply Ooze with a value of 20 whenever it hits, and whenever it is struck from an adjacent cell.
 */
package com.obletra.shatteredpixeldungeon.actors.mobs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Ooze;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.potions.PotionOfExperience;
import com.obletra.shatteredpixeldungeon.sprites.AcidicSprite;

/** 酸性蝎子 — 攻击或被近身攻击时使对方附着酸液；免疫腐蚀，弱于敲击与光明元素。必定掉落经验药水。 */
public class Acidic extends Scorpio { {
	setElementalResistance("BLUNT_TYPE", -0.5f);  // 敲击弱点
	mobDamageType = "PIERCE_TYPE";
	setElementalResistance("PIERCE_TYPE", 0.2f);  // 穿刺微抗
	setElementalResistance("SLASH_TYPE", 0.3f);  // 切削抵抗
	setElementalResistance("FIRE_ELEMENT", 0.2f);  // 火焰微抗
	setElementalResistance("CORROSION_ELEMENT", 1.0f);  // 腐蚀免疫
	setElementalResistance("LIGHT_ELEMENT", -0.5f);  // 光明易损
	setElementalResistance("DARK_ELEMENT", 0.3f);  // 暗影微抗

	spriteClass = AcidicSprite.class;

	properties.add(Char.Property.ACIDIC);

	{
		loot = new PotionOfExperience();
		lootChance = 1f;
	}
}

	@Override
	public int attackProc(Char enemy, int damage) {
		// Ooze is applied before the parent's attack handling and regardless of the damage value.
		Buff.affect(enemy, Ooze.class).set(20f);
		return super.attackProc(enemy, damage);
	}

	@Override
	public Item createLoot() {
		return new PotionOfExperience();
	}

	@Override
	public int defenseProc(Char enemy, int damage) {
		// The adjacency check limits this retaliation to melee, so attackers at range are not
		// coated.
		if (Dungeon.level.adjacent(pos, enemy.pos)) {
			Buff.affect(enemy, Ooze.class).set(20f);
		}
		return super.defenseProc(enemy, damage);
	}
}
