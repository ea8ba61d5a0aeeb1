/*
 * Abstract base for the twin flying undead bosses of the clock tower. On a ClockTowerBossLevel it
 * hands each turn to the level's encounter, hovers inside the subclass's own airspace, and filters
 * incoming damage through the encounter before halving it. Its death either passes the boss health
 * bar to a surviving boss or, for the last one, ends the fight and grants the rewards. While the
 * cinematic flag is set it only passes turns and takes no damage. Subclasses supply the airspace
 * test and the hover column.
 */
package com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.clocktower;

import app.render.tasks.DispatchCallback;

import com.obletra.shatteredpixeldungeon.Badges;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.Statistics;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Dread;
import com.obletra.shatteredpixeldungeon.actors.buffs.Paralysis;
import com.obletra.shatteredpixeldungeon.actors.buffs.Sleep;
import com.obletra.shatteredpixeldungeon.actors.buffs.Terror;
import com.obletra.shatteredpixeldungeon.actors.buffs.Vertigo;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.elemental.DamageType;
import com.obletra.shatteredpixeldungeon.elemental.Elements;
import com.obletra.shatteredpixeldungeon.items.KindOfWeapon;
import com.obletra.shatteredpixeldungeon.items.artifacts.LloydsBeacon;
import com.obletra.shatteredpixeldungeon.items.quest.MetalShard;
import com.obletra.shatteredpixeldungeon.levels.ClockTowerBossLevel;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.mechanics.Ballistica;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.obletra.shatteredpixeldungeon.ui.BossHealthBar;
import com.watabou.noosa.Game;
import com.watabou.utils.Callback;
import com.watabou.utils.PathFinder;
import com.watabou.utils.Random;

import com.badlogic.gdx.Gdx;

public abstract class ClockTowerTwinBoss extends Mob implements Callback {
	// 距離相關常數
	protected static final int MAX_ATTACK_DISTANCE = 7;
	/**
	 * Transient, so it is not written to the save bundle and a restored boss starts under normal
	 * control.
	 */
	private transient boolean cinematicControlled = false;

	public ClockTowerTwinBoss() {
		this.properties.add(Property.BOSS);
		this.properties.add(Property.UNDEAD);

		this.flying = true;
		this.HT = 220;
		this.HP = 220;
		this.defenseSkill = 18;
		this.viewDistance = 12;
		this.EXP = 15;
		this.maxLvl = 25;

		//預設為追蹤狀態
		this.state = HUNTING;

		this.immunities.add(Paralysis.class);
		this.immunities.add(Dread.class);
		this.immunities.add(Terror.class);
		this.immunities.add(Sleep.class);
		this.immunities.add(Vertigo.class);

		setElementalResistance("BLUNT_TYPE", 0.5f);
		setElementalResistance("CHOP_TYPE", 0.5f);
		setElementalResistance("PIERCE_TYPE", 0.5f);
		setElementalResistance("SLASH_TYPE", 0.5f);

		setElementalResistance("FIRE_ELEMENT", 0.5f);
		setElementalResistance("ICE_ELEMENT", 0.5f);
		setElementalResistance("ELECTRICITY_ELEMENT", 0.5f);
		setElementalResistance("CORROSION_ELEMENT", 0.5f);
		setElementalResistance("LIGHT_ELEMENT", 0.5f);
		setElementalResistance("DARK_ELEMENT", 0.5f);
		setElementalResistance("DISINTEGRATE_ELEMENT", 0.5f);
		setElementalResistance("HIGH_ENERGY_ELEMENT", 0.5f);
	}

	/**
	 * When an app is running, the bar assignment is posted to the render thread as a
	 * DispatchCallback. Otherwise, for example with no Gdx app, it assigns the boss directly.
	 */
	private static void assignBossBarSafely(Mob mob) {
		if (mob == null){
			return;
		}

		if (Gdx.app != null) {
			Game.runOnRenderThread(new DispatchCallback(mob, 13));
		} else {
			BossHealthBar.assignBoss(mob);
		}
	}

	/**
	 * Unlike assignBossBarSafely, this assigns at once and only for a living mob that is still in
	 * the current level's mob list.
	 */
	public static void assignBossBarIfPresent(Mob mob) {
		assignBossBarIfOnLevel(mob);
	}

	public abstract boolean isPreferredAirspace(ClockTowerBossLevel level, int cell);
	public abstract int preferredHoverX();

	@Override
	public boolean act(){
		// A cinematic turn just passes one tick, so the encounter logic below does not run.
		if (cinematicControlled){
			spend(TICK);
			return true;
		}
		if (Dungeon.level instanceof ClockTowerBossLevel){
			ClockTowerBossLevel level = (ClockTowerBossLevel)Dungeon.level;
			ClockTowerBossEncounter encounter = level.getEncounter();
			// The bar is re-pointed to this twin when no boss is assigned or when the encounter
			// ranks it ascendant, so the bar follows the leading twin.
			if (!BossHealthBar.isAssigned() || encounter.isAscendant(this)){
				assignBossBarSafely(this);
			}
			return encounter.performTwinTurn(this);
		}
		return super.act();
	}
	
	@Override
	public float armorIgnoreRatio() {
		return 0.5f;
	}

	/**
	 * On the boss level this takes one step toward a hover cell rather than pathing straight at
	 * the target. That cell lies on the target's row (target / width), clamped to 8..24, at x =
	 * preferredHoverX(). If width were 32 and target 100, the row 3 clamps to 8, giving 8*32+6 =
	 * 262 for a hover x of 6. Only empty, non-solid neighbours inside the preferred airspace
	 * count, and the nearest by trueDistance wins, with the first found kept on ties. With no such
	 * neighbour it falls back to normal movement.
	 */
	@Override
	public boolean getCloser(int target) {
		Level level = Dungeon.level;
		if (level instanceof ClockTowerBossLevel){
			ClockTowerBossLevel bossLevel = (ClockTowerBossLevel) level;
			int width = bossLevel.width();
			int targetColumn = Math.max(8, Math.min(24, target / width));
			int targetX = targetColumn * width + preferredHoverX();
			int bestPos = -1;
			float bestScore = Float.MAX_VALUE;
			for (int offset : PathFinder.NEIGHBOURS8){
				int candidate = pos + offset;
				if (!bossLevel.insideMap(candidate) || bossLevel.solid[candidate]){
					continue;
				}
				if (Actor.findChar(candidate) != null || !isPreferredAirspace(bossLevel, candidate)){
					continue;
				}
				float score = bossLevel.trueDistance(candidate, targetX);
				if (score < bestScore){
					bestScore = score;
					bestPos = candidate;
				}
			}
			if (bestPos != -1){
				move(bestPos);
				return true;
			}
		}
		return super.getCloser(target);
	}
	
	@Override
	public int attackSkill( Char target ) {
		return 24;
	}
	
	/**
	 * Adjacent enemies always qualify. Beyond MAX_ATTACK_DISTANCE none do. In between, the traced
	 * bolt path must stop on the enemy's own cell, so any blocker in the line cancels the ranged
	 * attack.
	 */
	@Override
	public boolean canAttack( Char enemy ) {
		if (enemy == null || !enemy.isAlive()) {
			return false;
		}

		if (Dungeon.level.adjacent(pos, enemy.pos)) {
			return true;
		}

		if (Dungeon.level.distance(pos, enemy.pos) > MAX_ATTACK_DISTANCE) {
			return false;
		}

		Ballistica attack = new Ballistica(pos, enemy.pos, 6);
		return attack.collisionPos == enemy.pos;
	}

	@Override
	public void call() {
		next();
	}
	
	/**
	 * Resolves a ranged hit. Damage subtracts half of the enemy's defense roll and is floored at
	 * 1: a roll of 18 against defense 7 gives 18 - round(3.5) = 14.
	 */
	public void zapTarget(){
		boolean hit;

		spend( attackDelay() );
		if (enemy != null && enemy.isAlive()) {
			hit = hit( this, enemy, true );

			if (hit) {
				int dmg = Math.max(1, damageRoll() - Math.round(effectiveDefenseRoll(enemy) * 0.5f));
				enemy.damage(dmg, this);
				onRangedHit(enemy, dmg);
			} else {
				if (enemy.sprite != null) {
					enemy.sprite.showStatus(CharSprite.NEUTRAL, enemy.defenseVerb());
				}
			}
		}
	}

	/**
	 * Empty hook that subclasses can override for on-hit effects after the ranged damage is
	 * applied.
	 */
	public void onRangedHit(Char enemy, int damage) {
	}

	/**
	 * On the boss level the encounter drives the zap, so this only returns the sprite to idle. It
	 * deals no damage and does not call next().
	 */
	public void onZapComplete() {
		if (Dungeon.level instanceof ClockTowerBossLevel){
			if (sprite != null){
				sprite.idle();
			}
			return;
		}
		zapTarget();
		next();
	}
	
	@Override
	public int drRoll() {
		int dr = super.drRoll();
		dr += Random.NormalIntRange( 0,  6 );
		return dr;
	}
	
	/**
	 * The source is reduced to a class for the invulnerability check, with Object.class used for a
	 * null source. The encounter adjusts the amount first. A positive result is then halved unless
	 * hasBuiltInDamageResist already covers the source, so 30 becomes 15 and 15 becomes 8 by
	 * rounding.
	 */
	@Override
	public void damage( int dmg, Object src ) {
		Class<?> effectType = src != null
				? (src instanceof Class ? (Class<?>) src : src.getClass())
				: Object.class;
		if (!isInvulnerable(effectType)) {
			if (Dungeon.level instanceof ClockTowerBossLevel){
				ClockTowerBossLevel bossLevel = (ClockTowerBossLevel) Dungeon.level;
				dmg = bossLevel.getEncounter().modifyIncomingDamage(this, dmg, src);
			}
			if (dmg > 0 && !hasBuiltInDamageResist(src)) {
				dmg = Math.round(dmg * 0.5f);
			}
		}
		super.damage(dmg, src);
		// The bar is refreshed after each hit the twin survives, so a damaged twin takes over the
		// display.
		if (isAlive() && Dungeon.level instanceof ClockTowerBossLevel){
			assignBossBarSafely(this);
		}
	}
	
	@Override
	public void die( Object cause ) {
		super.die( cause );
		if (!(Dungeon.level instanceof ClockTowerBossLevel)){
			return;
		}
		ClockTowerBossLevel level = (ClockTowerBossLevel) Dungeon.level;
		level.getEncounter().onTwinSlain(this);
		// If any other living BOSS mob remains, it takes the bar and the method returns, so the
		// rewards below are granted only for the last boss.
		for (Mob mob : level.mobs){
			if (mob == this || mob == null || !mob.isAlive()){
				continue;
			}
			if (mob.properties().contains(Property.BOSS)){
				assignBossBarSafely(mob);
				return;
			}
		}

		level.onBossDefeated();
		// Scene and badge updates run only when an app is present.
		if (Gdx.app != null){
			GameScene.bossSlain();
			Badges.validateBossSlain();
			if (Statistics.qualifiedForBossChallengeBadge) {
				Badges.validateBossChallengeCompleted();
			}
		}
		// Weights 0,0,6,3,1 give 2 shards 60% of the time, 3 shards 30% and 4 shards 10%.
		int count = Random.chances(new float []{0, 0, 6, 3, 1});
		for (int i = 0; i < count; i++){
			Dungeon.level.drop(new MetalShard(), 379);
		}
		Statistics.bossScores[2] += 3000;
		if (Dungeon.hero != null && Dungeon.hero.belongings != null){
			LloydsBeacon beacon = Dungeon.hero.belongings.getItem(LloydsBeacon.class);
			if (beacon != null){
				beacon.upgrade();
			}
		}
	}

	@Override
	public boolean doAttack(Char enemy) {
		if (Dungeon.level.adjacent(pos, enemy.pos)) {
			return super.doAttack(enemy);
		}

		// When either sprite is visible, the zap animation starts and false is returned, leaving
		// the turn open until the animation finishes. Unseen attacks resolve at once and end the
		// turn.
		if (sprite != null && (sprite.visible || (enemy.sprite != null && enemy.sprite.visible))) {
			sprite.zap(enemy.pos);
			return false;
		} else {
			zapTarget();
			return true;
		}
	}

	public boolean isCinematicControlled(){
		return cinematicControlled;
	}

	@Override
	public boolean isInvulnerable( Class effect ){
		return cinematicControlled || super.isInvulnerable(effect);
	}

	public void setCinematicControlled(boolean cinematicControlled){
		this.cinematicControlled = cinematicControlled;
	}

	/**
	 * True when the source is immune, partly resisted, or carries a damage type or element with
	 * positive elemental resistance. For the hero, the attacking weapon's type and element replace
	 * the hero's own. Every type and element set to 0.5 in the constructor counts here, so such
	 * sources skip the extra halving in damage().
	 */
	private boolean hasBuiltInDamageResist(Object src){
		if (src == null){
			return false;
		}

		Class<?> effectType = src instanceof Class ? (Class<?>) src : src.getClass();
		if (isImmune(effectType) || resist(effectType) < 1f){
			return true;
		}

		String damageType = null;
		String rangedElement = null;
		if (src instanceof Elements){
			rangedElement = ((Elements) src).getElement();
			if (src instanceof DamageType){
				damageType = ((DamageType) src).getDamageType();
			}

			if (src == Dungeon.hero && Dungeon.hero != null && Dungeon.hero.belongings != null){
				KindOfWeapon weapon = Dungeon.hero.belongings.attackingWeapon();
				if (weapon instanceof Elements){
					if (weapon instanceof DamageType){
						damageType = ((DamageType) weapon).getDamageType();
					}
					rangedElement = ((Elements) weapon).getElement();
				}
			}
		}

		return (damageType != null && getElementalResistance(damageType) > 0f)
				|| (rangedElement != null && getElementalResistance(rangedElement) > 0f);
	}

	private static void assignBossBarIfOnLevel(Mob mob){
		if (!mob.isAlive() || Dungeon.level == null || !Dungeon.level.mobs.contains(mob)){
			return;
		}
		BossHealthBar.assignBoss(mob);
	}
}
