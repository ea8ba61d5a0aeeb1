/*
 * Defines an inorganic turret that fires two piercing shots per attack at enemies within 5 cells
 * and a clear line. When either sprite is visible, the sprite's zap leads to onShoot, which
 * launches two ClockShot bolts with callbacks indexed 0 and 1. Otherwise both attacks resolve
 * immediately. The static helpers let outside callbacks resolve a shot, and only attackThenNext
 * ends the turn with next().
 */
package com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.clocktower;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Invisibility;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.effects.clocktower.ClockShot;
import com.obletra.shatteredpixeldungeon.mechanics.Ballistica;
import com.obletra.shatteredpixeldungeon.sprites.clocktower.ClockSprite;
import com.obletra.shatteredpixeldungeon.sprites.clocktower.DialBallistaSprite;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.PointF;
import com.watabou.utils.Random;

import callbacks.BallistaShotCallback;

public class DialBallista extends Mob implements ClockSprite.Shooter {
	private static final float SHOT_DELAY = 0.12f;

	{
		spriteClass = DialBallistaSprite.class;
		this.properties.add(Char.Property.INORGANIC);

		HT = 32;
		HP = 32;
		defenseSkill = 15;
		EXP = 8;
		maxLvl = 16;
		this.mobDamageType = "PIERCE_TYPE";

		setElementalResistance("BLUNT_TYPE", -0.5f);
		setElementalResistance("PIERCE_TYPE", 0.4f);
		setElementalResistance("SLASH_TYPE", 0.4f);
		setElementalResistance("FIRE_ELEMENT", 0.2f);
		setElementalResistance("ICE_ELEMENT", 0.2f);
		setElementalResistance("ELECTRICITY_ELEMENT", -0.6f);
		setElementalResistance("CORROSION_ELEMENT", -0.5f);
		setElementalResistance("DISINTEGRATE_ELEMENT", -0.4f);
		setElementalResistance("HIGH_ENERGY_ELEMENT", -0.3f);
	}

	@Override
	public int attackSkill(Char target) {
		return 22;
	}

	@Override
	public int damageRoll() {
		return Random.NormalIntRange(6, 10);
	}

	/**
	 * Range is checked first, and the traced path must end on the enemy, so a blocked line
	 * disallows the attack.
	 */
	@Override
	public boolean canAttack(Char enemy) {
		if (enemy == null){
			return false;
		}
		if (Dungeon.level.distance(pos, enemy.pos) > 5){
			return false;
		}
		Ballistica shot = new Ballistica(pos, enemy.pos, 7);
		return shot.collisionPos == enemy.pos;
	}

	@Override
	public boolean doAttack(Char enemy) {
		// Time is spent and invisibility dropped before choosing the path, so both the animated
		// and the instant attack cost the same.
		spend(attackDelay());
		Invisibility.dispel(this);

		if (sprite != null && (sprite.visible || (enemy.sprite != null && enemy.sprite.visible))) {
			sprite.zap(enemy.pos);
			return false;
		} else {
			attack(enemy);
			// The second shot is skipped if the first kills, which avoids attacking a dead target.
			if (enemy.isAlive()){
				attack(enemy);
			}
			return true;
		}
	}

	@Override
	public int drRoll() {
		int dr = super.drRoll();
		dr += Random.NormalIntRange(0, 5);
		return dr;
	}

	@Override
	public void onShoot(ClockSprite sprite, int index) {
		Char enemy = this.enemy;
		// Without an enemy sprite or an attached shooter sprite, no bolts can fly. Both shots
		// resolve instantly and the turn ends here.
		if (enemy == null || sprite.parent == null || enemy.sprite == null){
			if (enemy != null){
				attack(enemy);
				if (enemy.isAlive()){
					attack(enemy);
				}
			}
			next();
			return;
		}
		PointF from = sprite.center();
		PointF to = enemy.sprite.center();
		Sample.INSTANCE.play("fpd/mp3/mobs/clocktower/ctm_ballista_shot.mp3", 0.95f, Random.Float(0.96f, 1.04f));
		ClockShot.fly(sprite.parent, from, to, 8f, 1f, 0xFF161218, SHOT_DELAY, 0f, 0f,
				new BallistaShotCallback(this, enemy, 0));
		ClockShot.fly(sprite.parent, from, to, 5f, 1f, 0xFF161218, SHOT_DELAY, 0f, 0.1f,
				new BallistaShotCallback(this, enemy, 1));
	}

	public static void attackIfAlive(DialBallista mob, Char enemy){
		mob.doAttackIfAlive(enemy);
	}

	public static void attackThenNext(DialBallista mob, Char enemy){
		mob.doAttackThenNext(enemy);
	}

	/**
	 * Attacks only; the turn stays open for the other shot's callback.
	 */
	private void doAttackIfAlive(Char enemy){
		if (enemy.isAlive()){
			attack(enemy);
		}
	}

	private void doAttackThenNext(Char enemy){
		if (enemy.isAlive()){
			attack(enemy);
		}
		next();
	}
}
