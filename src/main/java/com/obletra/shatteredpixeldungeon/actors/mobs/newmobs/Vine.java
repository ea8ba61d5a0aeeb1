/*
 * Defines an immobile ambush plant that starts hidden and is revealed the first time it attacks,
 * takes damage, or is rolled against or hit by the hero. An attack on the hero while still hidden
 * sets a one-attack flag: the damage roll is fixed at 5 and the hit cripples the target. The flag
 * is cleared once that attack resolves. reveal() runs its effects only once and is the single
 * place that flips the hidden state and plays the leaf burst, sound and sprite change. The hidden
 * state, any pending bonus and the camouflage alpha are all saved with the mob.
 */
package com.obletra.shatteredpixeldungeon.actors.mobs.newmobs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Cripple;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.effects.CellEmitter;
import com.obletra.shatteredpixeldungeon.effects.particles.LeafParticle;
import com.obletra.shatteredpixeldungeon.items.Generator;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.materials.VineMaterial;
import com.obletra.shatteredpixeldungeon.sprites.VineSprite;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Random;

// 蔓藤偷袭：未暴露时首次攻击英雄造成满额伤害并致残；攻击或受到攻击后暴露，且无法移动。
public class Vine extends Mob {

	public boolean revealed = false;  // 是否已暴露
	/**
	 * Set only in doAttack and cleared in attack(), so it lasts for exactly one attack resolution.
	 */
	private boolean firstAttackBuff = false;
	/**
	 * Rolled in the 0.1 to 0.3 range at creation and stored in the bundle, so it stays the same
	 * after reloading.
	 */
	public float camouflageAlpha = Random.Float(0.1f, 0.3f);

	{
		setElementalResistance( "FIRE_ELEMENT", -1f );
		setElementalResistance( "ICE_ELEMENT", 0.3f );
		setElementalResistance( "ELECTRICITY_ELEMENT", -0.3f );
		setElementalResistance( "LIGHT_ELEMENT", 0.3f );
		setElementalResistance( "BLUNT_TYPE", 0.5f );
		setElementalResistance( "CHOP_TYPE", -0.5f );
		setElementalResistance( "SLASH_TYPE", -1f );
		spriteClass = VineSprite.class;

		HT = 12;
		HP = HT;

		defenseSkill = 2;

		EXP = 2;
		maxLvl = 8;

		// Together with getCloser and getFurther returning false, this keeps the vine on its spawn
		// cell.
		properties.add( Property.IMMOVABLE );
	}

	@Override
	public int attackSkill( Char target ) {
		return 9;
	}

	@Override
	public boolean act() {
		return super.act();
	}

	/**
	 * defenseSkill is read during the hero's hit roll, so even a missed swing reveals the vine,
	 * while defenseProc covers the hero's hits.
	 */
	@Override
	public int defenseSkill(Char enemy) {
		//让被锁定玩家第一次攻击即未命中状态暴露蔓藤
		if (enemy == Dungeon.hero) reveal();
		return super.defenseSkill(enemy);
	}

	@Override
	public int defenseProc(Char enemy, int damage) {
		//让被锁定玩家第一次攻击即未命中状态暴露蔓藤
		if (enemy == Dungeon.hero) reveal();
		return super.defenseProc(enemy, damage);
	}

	@Override
	public void damage( int dmg, Object src ) {
		// Any damage source reveals it, not only the hero, and the reveal runs before the damage
		// is applied.
		reveal();
		super.damage(dmg, src);
	}

	@Override
	public boolean doAttack( Char enemy ) {
		//首次以未暴露状态攻击玩家时获得首击加成
		if (!revealed && enemy == Dungeon.hero) firstAttackBuff = true;
		// The bonus is decided before reveal() so the check still sees the hidden state; swapping
		// these two lines would make the bonus impossible.
		reveal();
		return super.doAttack( enemy );
	}

	@Override
	public int damageRoll() {
		// With the bonus the roll is always 5, the top of the normal 2 to 5 range.
		return firstAttackBuff ? 5 : Random.NormalIntRange( 2, 5 );
	}

	@Override
	public int attackProc(Char enemy, int damage) {
		damage = super.attackProc(enemy, damage);
		if (firstAttackBuff){
			Buff.affect(enemy, Cripple.class, 1f);
		}
		return damage;
	}

	@Override
	public boolean attack(Char enemy, float dmgMulti, float dmgBonus, float acuMulti) {
		boolean attack = super.attack(enemy, dmgMulti, dmgBonus, acuMulti);
		// Cleared after super.attack whether the attack hit or missed, so a missed ambush loses
		// the bonus.
		firstAttackBuff = false;
		return attack;
	}

	@Override
	public boolean getCloser( int target ) {
		return false;
	}

	@Override
	public boolean getFurther( int target ) {
		return false;
	}

	@Override
	public int drRoll() {
		return super.drRoll() + Random.NormalIntRange( 0 , 2 );
	}

	@Override
	public void die( Object cause ) {
		super.die( cause );

		// Every death tries to drop one random seed; the 10% material roll below is independent,
		// so both can drop together.
		Item item = Generator.random( Generator.Category.SEED );
		if (item != null){
			Dungeon.level.drop(item, pos).sprite.drop();
		}
		//1/10 几率掉落蔓藤材料
		if (Random.Float() < 0.10f) Dungeon.level.drop(new VineMaterial(), pos).sprite.drop();
	}

	// 蔓藤暴露+播放暴露粒子，SFX：fpd/mp3/mobs/forest/fm_vine_ambush
	public void reveal() {
		// This guard means the repeated calls from defence, damage and attack play the effects
		// only once.
		if (!revealed) {
			revealed = true;
			// Effects need a loaded level and the vine's cell in the hero's view; the sprite
			// switch below runs regardless of visibility.
			if (Dungeon.level != null && Dungeon.level.heroFOV[pos]) {
				CellEmitter.center(pos).burst(LeafParticle.GENERAL, 6);
				Sample.INSTANCE.play("fpd/mp3/mobs/forest/fm_vine_ambush.mp3", 0.95f, Random.Float(0.95f, 1.05f));
			}
			if (sprite instanceof VineSprite) {
				((VineSprite) sprite).revealSelf();
			}
		}
	}
	
	private static final String REVEAL = "revealed";
	private static final String FIRST_ATTACK_BUFF = "first_attack_buff";
	private static final String CAMOUFLAGE_ALPHA = "camouflage_alpha";
	
	@Override
	public void storeInBundle( com.watabou.utils.Bundle bundle ) {
		super.storeInBundle( bundle );
		bundle.put( REVEAL, revealed );
		bundle.put( FIRST_ATTACK_BUFF, firstAttackBuff );
		bundle.put( CAMOUFLAGE_ALPHA, camouflageAlpha );
	}
	
	@Override
	public void restoreFromBundle( com.watabou.utils.Bundle bundle ) {
		super.restoreFromBundle( bundle );
		revealed = bundle.getBoolean( REVEAL );
		firstAttackBuff = bundle.getBoolean( FIRST_ATTACK_BUFF );
		camouflageAlpha = bundle.getFloat( CAMOUFLAGE_ALPHA );
		// A stored alpha of zero or less is replaced by a new roll in the same 0.1 to 0.3 range
		// used at creation.
		if (camouflageAlpha <= 0f) camouflageAlpha = Random.Float(0.1f, 0.3f);
	}
}
