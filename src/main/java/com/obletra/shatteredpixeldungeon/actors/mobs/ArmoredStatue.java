/*
 * Defines a statue that carries a generated armor besides its weapon. The armor is created in
 * createWeapon, kept across saves and feeds most overrides. It reduces magic damage with the
 * AntiMagic glyph and runs its proc on defense. It scales evasion, speed and stealth, and adds its
 * damage-reduction range. With Brimstone it grants immunity to burning. It also picks the sprite's
 * armor tier and is identified and dropped on death. While armor is null, each override falls back
 * to the parent's value.
 */
package com.obletra.shatteredpixeldungeon.actors.mobs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.elemental.buffs.Burning;
import com.obletra.shatteredpixeldungeon.items.Generator;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.armor.Armor;
import com.obletra.shatteredpixeldungeon.items.armor.glyphs.AntiMagic;
import com.obletra.shatteredpixeldungeon.items.armor.glyphs.Brimstone;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.obletra.shatteredpixeldungeon.sprites.StatueSprite;
import com.watabou.utils.Bundle;
import com.watabou.utils.Random;

/** 装甲雕像 — 除武器外还带有一件附有刻印的随机护甲，死亡时掉落。抗魔刻印减免魔法伤害，硫磺刻印使其免疫燃烧。 */
public class ArmoredStatue extends Statue { {
	setElementalResistance("BLUNT_TYPE", -0.5f);  // 敲击弱点
	setElementalResistance("PIERCE_TYPE", 0.8f);  // 利器高抗
	setElementalResistance("CHOP_TYPE", 0.8f);  // 劈砍高抗
	setElementalResistance("SLASH_TYPE", 1.0f);  // 切削完全免疫
	setElementalResistance("FIRE_ELEMENT", 0.3f);  // 火焰微抗
	setElementalResistance("ICE_ELEMENT", 0.3f);  // 冰霜微抗
	setElementalResistance("ELECTRICITY_ELEMENT", -0.5f);  // 电击弱点
	setElementalResistance("CORROSION_ELEMENT", -0.3f);  // 腐蚀弱点
	setElementalResistance("DISINTEGRATE_ELEMENT", -0.5f);  // 湮灭弱点
	setElementalResistance("HIGH_ENERGY_ELEMENT", -0.5f);  // 能量弱点

		spriteClass = StatueSprite.class;

		// Health scales with depth: depth 5 gives 10*5+30 = 80.
		HT = HP = 10 * Dungeon.depth + 30;
	}

	public Armor armor;

	public Armor armor(){
		return armor;
	}

		@Override
		public void createWeapon(boolean useDecay) {
			super.createWeapon(useDecay);
			// The generated armor is forced uncursed and always gets a random glyph, which the
			// AntiMagic and Brimstone checks below look at.
			armor = Generator.randomArmor();
			armor.cursed = false;
			armor.inscribe(Armor.Glyph.random());
		}

	@Override
	public void damage(int dmg, Object src) {
		if (armor != null
				&& armor.hasGlyph(AntiMagic.class, this)
				&& AntiMagic.RESISTS.contains(src.getClass())){
			// Only sources whose class is in AntiMagic.RESISTS are reduced. The roll scales with
			// the armor's buffed level, and the result is floored at 0 so damage never goes
			// negative.
			dmg -= AntiMagic.drRoll(this, armor.buffedLvl());
			dmg = Math.max(dmg, 0);
		}

			super.damage(dmg, src);

		// Refreshes quickslot displays after every hit, reduced or not.
		Item.updateQuickslot();
	}

	@Override
	public int defenseProc(Char enemy, int damage) {
		if (armor != null){
			damage = armor.proc(enemy, this, damage);
		}
		return super.defenseProc(enemy, damage);
	}

	@Override
	public int defenseSkill(Char enemy) {
		if (armor != null) {
			// The armor adjusts the parent's evasion and the float result is rounded, so 10.6
			// becomes 11.
			return Math.round(armor.evasionFactor(this, super.defenseSkill(enemy)));
		} else {
			return super.defenseSkill(enemy);
		}
	}

	@Override
	public String description() {
		String desc = Messages.get(this, "desc");

		if (weapon != null && armor != null){
			desc += "\n\n" + Messages.get(this, "desc_arm_wep", weapon.title(), armor.title());
		} else if (armor != null) {
			desc += "\n\n" + armor.title();
		} else if (weapon != null){
			desc += "\n\n" + Messages.get(this, "desc_weapon", weapon.title());
		}

		return desc;
	}

	@Override
	public void die( Object cause ) {

		if (armor != null){
			// The armor is identified and dropped at the statue's cell before the parent's death
			// handling runs.
			armor.identify(false);
			Dungeon.level.drop( armor, pos ).sprite.drop();
		}

		super.die( cause );
	}

	@Override
	public int drRoll() {
		int dr = super.drRoll();

		if (armor != null) {
			// Adds a normally distributed roll between the armor's DRMin and DRMax to the base
			// reduction.
			dr += Random.NormalIntRange(armor.DRMin(), armor.DRMax());
		}

		return dr;
	}

	@Override
	public boolean isImmune(Class effect) {
		if (effect == Burning.class
				&& armor != null && armor.hasGlyph(Brimstone.class, this)){
			return true;
		}
		return super.isImmune(effect);
	}

	@Override
	public void restoreFromBundle(Bundle bundle) {
		super.restoreFromBundle(bundle);
		// The armor comes back from the same "armor" key that storeInBundle writes, after the
		// parent has restored its own state.
		armor = (Armor) bundle.get("armor");
	}

	@Override
	public float speed() {
		if (armor != null) {
			return armor.speedFactor(this, super.speed());
		} else {
			return super.speed();
		}
	}

	@Override
	public CharSprite sprite() {
		CharSprite sprite = super.sprite();
		// Without armor the sprite shows tier 3.
		if (armor != null){
			((StatueSprite)sprite).setArmor(armor.tier);
		} else {
			((StatueSprite)sprite).setArmor(3);
		}
		return sprite;
	}

	@Override
	public float stealth() {
		if (armor != null){
			return armor.stealthFactor(this, super.stealth());
		} else {
			return super.stealth();
		}
	}

	@Override
	public void storeInBundle(Bundle bundle) {
		super.storeInBundle(bundle);
		bundle.put("armor", armor);
	}
}
