/*
 * Defines an albino rat variant with 15 HP, 2 EXP, a guaranteed mystery-meat drop and its own
 * resistances, whose hits can cause bleeding.
 */
package com.obletra.shatteredpixeldungeon.actors.mobs;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Bleeding;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.items.food.MysteryMeat;
import com.obletra.shatteredpixeldungeon.sprites.AlbinoSprite;
import com.watabou.utils.Random;

/** 白化鼠 — 鼠类变种。命中时有一半概率使目标流血。 */
public class Albino extends Rat { {
	setElementalResistance("BLUNT_TYPE", -0.3f);  // 敲击弱点
	mobDamageType = "PIERCE_TYPE";
	setElementalResistance("CHOP_TYPE", -0.3f);  // 劈砍弱点
	setElementalResistance("FIRE_ELEMENT", 0.5f);  // 火焰抵抗
	setElementalResistance("ICE_ELEMENT", -0.3f);  // 冰霜弱点
	setElementalResistance("ELECTRICITY_ELEMENT", 0.2f);  // 电击微抗
	setElementalResistance("CORROSION_ELEMENT", -0.5f);  // 腐蚀弱点
	setElementalResistance("LIGHT_ELEMENT", -1.0f);  // 光明严重弱点

		spriteClass = AlbinoSprite.class;

		{
			HT = 15;
			HP = 15;
			EXP = 2;
			loot = new MysteryMeat();
			lootChance = 1f;
		}
	}

	@Override
	public int attackProc(Char enemy, int damage) {
		// Bleeding uses the damage left after the parent's handling, and a result of zero skips
		// it. Random.Int(2) is 0 half the time, so a 6-damage hit sets Bleeding to 6 in half of
		// cases.
		damage = super.attackProc(enemy, damage);
		if (damage > 0) {
			if (Random.Int(2) == 0) {
				Buff.affect(enemy, Bleeding.class).set(damage);
			}
		}
		return damage;
	}
}
