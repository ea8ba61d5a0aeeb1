/*
 * A beast mob that regains 1 HP per turn while wet and neither burning nor dry, unless it was hurt
 * within the last turn. The first time damage leaves it below half HP, it drops a tail onto the
 * free neighbouring cell nearest its enemy (or the hero) and switches to Retreat. Retreat heads
 * for water within 12 cells or steps away from the enemy, and returns to hunting once HP is full
 * or after 15 turns. Saving keeps the tail, retreat and recently-hurt flags.
 */
package com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.jungle;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Dry;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.effects.Speck;
import com.obletra.shatteredpixeldungeon.elemental.buffs.Burning;
import com.obletra.shatteredpixeldungeon.items.Generator;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.jungle.RainNewtSprite;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Bundle;
import com.watabou.utils.PathFinder;
import com.watabou.utils.Random;

public class RainNewt extends Mob {

	public RainNewt(){
		properties.add(Char.Property.BEAST);

		spriteClass = RainNewtSprite.class;

		HT =HP= 25;
		defenseSkill = 11;
		EXP = 4;
		maxLvl = 10;

		mobDamageType = "PIERCE_TYPE";
		setElementalResistance("BLUNT_TYPE", 0.3f);
		setElementalResistance("PIERCE_TYPE", -0.2f);
		setElementalResistance("CHOP_TYPE", -0.2f);
		setElementalResistance("SLASH_TYPE", -0.3f);
		setElementalResistance("FIRE_ELEMENT", -0.8f);
		setElementalResistance("ICE_ELEMENT", -0.5f);
		setElementalResistance("ELECTRICITY_ELEMENT", -0.6f);
		setElementalResistance("CORROSION_ELEMENT", -0.3f);
		setElementalResistance("LIGHT_ELEMENT", -0.2f);

		loot = Generator.Category.SEED;
		// Evaluates as (0.5f*1)/3f, about 0.167, so roughly one kill in six drops a seed.
		lootChance = 0.5f * 1/3f;
	}

	@Override
	public int damageRoll() {
		return Random.NormalIntRange( 2, 6 );
	}

	@Override
	public int attackSkill( Char target ) {
		return 13;
	}

	@Override
	public int drRoll() {
		return super.drRoll() + Random.NormalIntRange(0, 1);
	}

	protected boolean tailDropped = false;
	/**
	 * Set on load when the newt was hurt within a turn of saving, because lastHurt itself is not
	 * saved; it blocks one regen check.
	 */
	private boolean hurtBeforeLoad = false;
	/**
	 * Starting at -10 keeps Actor.now() - lastHurt at 1 or more until the first hit.
	 */
	private float lastHurt = -10;
	private int retreatTurns = 0;

	public boolean canRegen() {
		if (buff(Burning.class) != null || buff(Dry.class) != null)        return false;
		// Being soaked always allows regen; in rain the chance each turn is 0.5 + 0.5*rainFactor,
		// e.g. a factor of 0.4 gives 70%.
		return JungleMobs.soaked( this ) || (JungleMobs.raining() && Random.Float() < 0.5f + 0.5f*JungleMobs.rainFactor());
	}

	@Override
	public boolean act() {
		boolean recentlyHurt = hurtBeforeLoad || (Actor.now() - lastHurt < 1f);
		hurtBeforeLoad = false;
		if (isAlive() && HP < HT && !recentlyHurt && canRegen()) {
			HP++;
			if (sprite != null && sprite.visible) sprite.emitter().burst( Speck.factory( Speck.HEALING ), 1 );
		}
		return super.act();
	}

	@Override
	public int capHPLoss(int modified, Object src) {
		modified = super.capHPLoss(modified, src);
		//before the tail drops, a single hit cannot take a newt above 8 hp below 8 hp
		if (!tailDropped && modified > 0 && HP > 8 && HP-modified < 8){
			modified = HP-8; //must leave exactly 8 hp after the attack
		}
		return modified;
	}

	@Override
	public void damage(int dmg, Object src) {
		lastHurt = Actor.now();
		super.damage(dmg, src);

		// HT/2 is integer division: with HT 25 the tail drops once HP is 11 or less. A capped hit
		// that leaves 8 HP therefore always triggers it.
		if (isAlive() && !tailDropped && HP < HT/2){
			dropTail();
		}
	}

	private void dropTail(){
		tailDropped = true;

		// With no target this is -1, every candidate then scores 0, and the first free neighbour
		// wins.
		int targetPos = (enemy != null) ? enemy.pos : (Dungeon.hero != null ? Dungeon.hero.pos : -1);
		int bestPos = -1;
		float bestDistance = Float.MAX_VALUE;

		for (int offset : PathFinder.NEIGHBOURS8) {
			int candidate = pos + offset;
			if (candidate < 0 || candidate >= Dungeon.level.length()) continue;
			if (!Dungeon.level.passable[candidate] || Dungeon.level.solid[candidate]) continue;
			if (Actor.findChar(candidate) != null) continue;

			float distance = targetPos >= 0 ? Dungeon.level.trueDistance(candidate, targetPos) : 0f;
			if (bestPos == -1 || distance < bestDistance) {
				bestPos = candidate;
				bestDistance = distance;
			}
		}

		// If all eight neighbours are blocked, no tail spawns, but the tail still counts as
		// dropped and retreat still begins.
		if (bestPos != -1) {
			NewtTail tail = new NewtTail();
			tail.pos = bestPos;
			tail.fire = (this instanceof FireNewt);
			GameScene.add(tail);
		}

		if (sprite != null) {
			if (sprite instanceof RainNewtSprite) ((RainNewtSprite) sprite).tailDrop();
			if (sprite.visible) {
				Sample.INSTANCE.play("fpd/mp3/mobs/jungle/jm_newt_tail_drop.mp3", 0.95f, Random.Float(0.95f, 1.05f));
				sprite.showStatus(0xFF8800, Messages.get(RainNewt.class, "tail_drop"));
			}
		}

		retreatTurns = 0;
		state = RETREAT;
	}

	public int retreatCell() {
		return JungleMobs.nearestWater(pos, 12);
	}

	private static final String TAIL_DROPPED = "tail_dropped";
	private static final String RETREATING = "retreating";
	private static final String RETREAT_TURNS = "retreat_turns";
	private static final String LAST_HURT = "last_hurt";

	@Override
	public void storeInBundle(Bundle bundle) {
		super.storeInBundle(bundle);
		bundle.put(TAIL_DROPPED, tailDropped);
		bundle.put(RETREATING, state == RETREAT);
		bundle.put(RETREAT_TURNS, retreatTurns);
		bundle.put(LAST_HURT, (Actor.now() - lastHurt < 1f));
	}

	@Override
	public void restoreFromBundle(Bundle bundle) {
		super.restoreFromBundle(bundle);
		tailDropped = bundle.getBoolean(TAIL_DROPPED);
		retreatTurns = bundle.getInt(RETREAT_TURNS);
		hurtBeforeLoad = bundle.getBoolean(LAST_HURT);

		if (bundle.getBoolean(RETREATING)){
			state = RETREAT;
		}
	}

	public AiState RETREAT = new Retreat();

	private class Retreat implements AiState {

		@Override
		public boolean act(boolean enemyInFOV, boolean justAlerted) {
			enemySeen = enemyInFOV;

			// The counter rises before the check, so on the 16th Retreat turn the newt switches to
			// HUNTING and acts in the same call.
			retreatTurns++;

			if (HP >= HT || retreatTurns > 15){
				state = HUNTING;
				return state.act(enemyInFOV, justAlerted);
			}

			// -1 means no water was found within 12 cells; the newt then only tries to step away
			// from a visible enemy.
			int newPos = retreatCell();
			int oldPos = pos;
			if (newPos == -1) {
				if (enemyInFOV && enemy != null && getFurther(enemy.pos)) {
					spend(1 / speed());
					return moveSprite(oldPos, pos);
				}
			} else if (newPos != pos && getCloser(newPos)) {
				spend(1 / speed());
				return moveSprite(oldPos, pos);
			}

			// When it is cornered or already at water, it attacks an adjacent, visible enemy that
			// is not charming it; otherwise it waits one tick.
			if (enemyInFOV && enemy != null && !isCharmedBy(enemy) && Dungeon.level.adjacent(pos, enemy.pos)) {
				return doAttack(enemy);
			} else {
				spend(TICK);
				return true;
			}
		}
	}

}
