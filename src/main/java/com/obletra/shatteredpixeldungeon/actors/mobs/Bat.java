/*
 * Defines a fast flying bat with 30 HP. It heals from its own hits, and its healing-potion drop
 * grows rarer through a counter shared in Dungeon.LimitedDrops.
 */
package com.obletra.shatteredpixeldungeon.actors.mobs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.effects.FloatingText;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.potions.PotionOfHealing;
import com.obletra.shatteredpixeldungeon.sprites.BatSprite;
import com.watabou.utils.Random;

/** 吸血蝙蝠 — 飞行生物。攻击命中时以造成的伤害减 4 回复生命（不超过已损失的生命值）。治疗药水的掉落率随已掉落次数递减。 */
public class Bat extends Mob {{
	properties.add(Property.BEAST);
	setElementalResistance("BLUNT_TYPE", 0.3f);  // 敲击微抗
	mobDamageType = "PIERCE_TYPE";
	setElementalResistance("PIERCE_TYPE", 0.2f);  // 利器微抗
	setElementalResistance("CHOP_TYPE", -0.3f);  // 劈砍弱点
	setElementalResistance("SLASH_TYPE", -0.3f);  // 切削弱点
	setElementalResistance("FIRE_ELEMENT", -0.5f);  // 火焰弱点
	setElementalResistance("ICE_ELEMENT", -0.3f);  // 冰霜弱点
	setElementalResistance("CORROSION_ELEMENT", -0.3f);  // 腐蚀弱点
	setElementalResistance("LIGHT_ELEMENT", -0.5f);  // 光明弱点
	setElementalResistance("DARK_ELEMENT", 0.3f);  // 暗影微抗

	spriteClass = BatSprite.class;

	defenseSkill = 15;
	baseSpeed = 2f;

	{
		HT = 30;
		HP = HT;
		EXP = 7;
		maxLvl = 15;

		flying = true;
		loot = new PotionOfHealing();
		lootChance = 0.1667f;
	}
}
	
	@Override
	public int attackSkill( Char target ) {
		return 16;
	}
	
	@Override
	public int damageRoll() {
		return Random.NormalIntRange( 5, 18 );
	}

	@Override
	public int attackProc( Char enemy, int damage ) {
		damage = super.attackProc(enemy, damage);
		//恢复HP总和不超过最大HP
		int effective = Math.min(damage-4, HT-HP);
		if (effective > 0){
			HP += effective;
			sprite.showStatusWithIcon(0x00FF00, Integer.toString(effective), FloatingText.HEALING);
		}

		return damage;
	}

	@Override
	public int drRoll() {
		return super.drRoll() + Random.NormalIntRange(0, 4);
	}

	@Override
	public Item createLoot(){
		// Each generated drop bumps the shared counter that lootChance reads.
		Dungeon.LimitedDrops.BAT_HP.count++;
		return super.createLoot();
	}

	@Override
	public float lootChance(){
		// The base chance falls by a seventh per earlier drop. With a base of 0.1667 and a count
		// of 3 it becomes 0.1667*4/7 ≈ 0.095, and it reaches 0 at a count of 7.
		return super.lootChance() * ((7f - Dungeon.LimitedDrops.BAT_HP.count)/7f);
	}

	@Override
	public void die( Object cause ) {
		// Flying is cleared before the parent's death handling, so that handling sees the bat as
		// grounded.
		flying = false;
		super.die( cause );
	}
}
