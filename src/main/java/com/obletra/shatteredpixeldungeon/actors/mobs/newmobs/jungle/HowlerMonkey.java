/*
 * A beast mob that calls its allies. When its Hunting state sees an enemy and the howl is off
 * cooldown, it howls if any living mob of the same alignment is within distance 8. The howl
 * beckons those mobs to the enemy's cell, gives them one turn of Haste, costs a turn and sets an
 * eight-turn cooldown. Otherwise it steps away from an enemy within distance 2, attacks when
 * adjacent, and waits in all other cases. The cooldown ticks down in act and is saved.
 */
package com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.jungle;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Haste;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.items.food.SmallRation;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.jungle.HowlerMonkeySprite;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Bundle;
import com.watabou.utils.Random;

public class HowlerMonkey extends Mob {

	{
		properties.add(Property.BEAST);

		spriteClass = HowlerMonkeySprite.class;

		HT = 20;
		HP = HT;

		defenseSkill = 16;

		EXP = 5;
		maxLvl = 11;

		mobDamageType = "PIERCE_TYPE";

		setElementalResistance("BLUNT_TYPE", -0.2f);
		setElementalResistance("PIERCE_TYPE", -0.3f);
		setElementalResistance("CHOP_TYPE", -0.2f);
		setElementalResistance("SLASH_TYPE", -0.3f);

		setElementalResistance("FIRE_ELEMENT", -0.5f);
		setElementalResistance("ICE_ELEMENT", -0.3f);
		setElementalResistance("ELECTRICITY_ELEMENT", -0.2f);
		setElementalResistance("CORROSION_ELEMENT", -0.3f);

		loot = SmallRation.class;
		lootChance = 0.25f;

		HUNTING = new Hunting();
	}

	/**
	 * Turns until the monkey can howl again. A value of 0 or less means it is ready.
	 */
	private int howlCooldown = 0;

	@Override
	public int attackSkill(Char target) {
		return 13;
	}

	@Override
	public int damageRoll() {
		return Random.NormalIntRange(2, 5);
	}

	@Override
	public int drRoll() {
		return super.drRoll() + Random.NormalIntRange(0, 1);
	}

	@Override
	public boolean act() {
		// The cooldown is decremented before the state logic runs. After a howl sets it to 8, the
		// eighth later act brings it to 0, and the monkey may howl on that same turn.
		if (howlCooldown > 0) howlCooldown--;
		return super.act();
	}

	private void howl() {
		howlCooldown = 8; // 约8回合冷却
		int call = 0;
		// Iterates over a copy of the level's mob list.
		for (Mob m : Dungeon.level.mobs.toArray(new Mob[0])) {
			if (m == this) continue;
			// These filters must stay identical to those in hasNearbyAllies. Otherwise a howl
			// could fire with no one to call.
			if (m.alignment != alignment) continue;
			if (!m.isAlive()) continue;
			if (m instanceof TermiteWorker) continue;
			if (m instanceof TermiteSoldier) continue;
			if (m instanceof TermiteMound) continue;
			if (m instanceof NewtTail) continue;
			if (Dungeon.level.distance(pos, m.pos) > 8) continue;
			// enemy is non-null here because howl is only called from Hunting after that check.
			m.beckon(enemy.pos);
			Buff.prolong(m, Haste.class, 1f);
			call++;
		}
		// Always trigger sprite reaction regardless of recipients
		if (sprite instanceof HowlerMonkeySprite) {
			((HowlerMonkeySprite) sprite).howl(enemy.pos);
		}
		// The roar plays when the monkey is visible or the hero is within 8, at volume 0.9 on
		// screen and 0.55 off screen. The status text needs visibility, and the log line needs at
		// least one ally called.
		if (Dungeon.level.heroFOV[pos] ||
				(Dungeon.hero != null && Dungeon.level.distance(pos, Dungeon.hero.pos) <= 8)) {
			if (Dungeon.level.heroFOV[pos]) {
				if (sprite != null) {
					sprite.showStatus(0xFF8800, Messages.get(this, "howl"));
				}
			}
			// Howler monkeys are quite loud: play roar even when off-screen
			Sample.INSTANCE.play("fpd/mp3/mobs/howler_monkey_roar.mp3", Dungeon.level.heroFOV[pos] ? 0.9f : 0.55f, Random.Float(0.95f, 1.05f));
			if (call > 0) {
				GLog.w(Messages.get(this, "howl_log"));
			}
		}
		// The howl costs one turn. Hunting returns true right after calling it.
		spend(TICK);
	}

	public class Hunting extends Mob.Hunting {
		@Override
		public boolean act(boolean enemyInFOV, boolean justAlerted) {
			enemySeen = enemyInFOV;
			if (enemyInFOV && enemy != null && !isCharmedBy(enemy)) {
				target = enemy.pos;
				// The howl takes priority over both moving and attacking.
				if (howlCooldown <= 0 && hasNearbyAllies()) {
					howl();
					return true;
				}
				// At distance 2 or less, and when not rooted, the monkey tries to back away. If
				// getFurther fails, it falls through to attacking or waiting.
				if (Dungeon.level.distance(pos, enemy.pos) <= 2 && !rooted) {
					int oldPos = pos;
					if (getFurther(enemy.pos)) {
						// The step costs 1/speed. moveSprite's result becomes the return value of
						// act.
						spend(1 / speed());
						return moveSprite(oldPos, pos);
					}
				}
				if (Dungeon.level.adjacent(pos, enemy.pos)) {
					return doAttack(enemy);
				} else {
					// With the enemy in view but not adjacent, the monkey waits instead of closing
					// in. It only attacks an enemy that comes next to it and cannot be escaped.
					spend(TICK);
					return true;
				}
			} else {
				// With no visible enemy, or when charmed by it, the base Hunting behaviour takes
				// over.
				return super.act(enemyInFOV, justAlerted);
			}
		}
	}

	private boolean hasNearbyAllies() {
		// Stops at the first mob that qualifies, so only whether one exists matters, not how many.
		boolean call = false;
		for (Mob m : Dungeon.level.mobs.toArray(new Mob[0])) {
			if (m == this) continue; // 自身不计入
			if (m.alignment != alignment) continue;
			if (!m.isAlive()) continue;
			if (m instanceof TermiteWorker) continue;
			if (m instanceof TermiteSoldier) continue;
			if (m instanceof TermiteMound) continue;
			if (m instanceof NewtTail) continue;
			if (Dungeon.level.distance(pos, m.pos) > 8) continue;
			call = true;
			break;
		}
		return call;
	}

	@Override
	public void restoreFromBundle(Bundle bundle) {
		super.restoreFromBundle(bundle);
		// The key must match storeInBundle.
		howlCooldown = bundle.getInt("howl_cd");
	}

	@Override
	public void storeInBundle(Bundle bundle) {
		super.storeInBundle(bundle);
		bundle.put("howl_cd", howlCooldown);
	}
}
