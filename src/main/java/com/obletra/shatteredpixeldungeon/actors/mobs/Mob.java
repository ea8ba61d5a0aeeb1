package com.obletra.shatteredpixeldungeon.actors.mobs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Amok;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.ChampionEnemy;
import com.obletra.shatteredpixeldungeon.actors.buffs.Dread;
import com.obletra.shatteredpixeldungeon.actors.buffs.Invisibility;
import com.obletra.shatteredpixeldungeon.actors.buffs.MagicalSleep;
import com.obletra.shatteredpixeldungeon.actors.buffs.Sleep;
import com.obletra.shatteredpixeldungeon.actors.buffs.Terror;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.trinketfx.CloverFX;
import com.obletra.shatteredpixeldungeon.elemental.DamageType;
import com.obletra.shatteredpixeldungeon.elemental.Elements;
import com.obletra.shatteredpixeldungeon.items.Generator;
import com.obletra.shatteredpixeldungeon.items.Heap;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.journal.Notes;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks;
import com.obletra.shatteredpixeldungeon.mechanics.rules.MovementRules;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.utils.Bundle;
import com.watabou.utils.PathFinder;
import com.watabou.utils.Random;
import com.watabou.utils.Reflection;

import java.util.ArrayList;

/**
 * A creature that the game moves: it sleeps, wanders, hunts its enemy, flees or stands by,
 * notices the hero, finds its way with the path finder, attacks, and on death leaves loot and
 * experience. Subclasses set their stats in an initializer and replace states or steps as they
 * need.
 */
public abstract class Mob extends Char implements Elements, DamageType {

	{
		actPriority = MOB_PRIO;

		alignment = Alignment.ENEMY;
	}

	public AiState SLEEPING	= new Sleeping();
	public AiState HUNTING	= new Hunting();
	public AiState WANDERING	= new Wandering();
	public AiState FLEEING	= new Fleeing();
	public AiState PASSIVE	= new Passive();
	public AiState state = SLEEPING;

	public Class<? extends CharSprite> spriteClass;

	// The cell the mob is heading for, or -1.
	public int target = -1;

	public int defenseSkill = 0;

	public int EXP = 1;
	public int maxLvl = Hero.MAX_LEVEL;

	public Char enemy;
	// The enemy's id while it is being restored from a save.
	protected int enemyID = -1;
	public boolean enemySeen;
	// Set when something alerts the mob; shown with the alert icon on its next turn.
	public boolean alerted = false;

	// The damage type of the mob's own blows ("PIERCE_TYPE", ...).
	public String mobDamageType = "NONE_TYPE";

	// An Item, a Class of Item or a Generator.Category; dropped with lootChance.
	public Object loot = null;
	public float lootChance = 0;

	protected static final float TIME_TO_WAKE_UP = 1f;

	private static final String STATE		= "state";
	private static final String SEEN		= "seen";
	private static final String TARGET		= "target";
	private static final String ENEMY_ID	= "enemy_id";
	private static final String MAX_LVL		= "max_lvl";
	private static final String ALIGNMENT	= "alignment";

	private static final String STATE_SLEEPING	= "SLEEPING";
	private static final String STATE_HUNTING	= "HUNTING";
	private static final String STATE_WANDERING	= "WANDERING";
	private static final String STATE_FLEEING	= "FLEEING";
	private static final String STATE_PASSIVE	= "PASSIVE";

	@Override
	public void storeInBundle( Bundle bundle ) {

		super.storeInBundle( bundle );

		if (state == SLEEPING) {
			bundle.put( STATE, STATE_SLEEPING );
		} else if (state == WANDERING) {
			bundle.put( STATE, STATE_WANDERING );
		} else if (state == HUNTING) {
			bundle.put( STATE, STATE_HUNTING );
		} else if (state == FLEEING) {
			bundle.put( STATE, STATE_FLEEING );
		} else if (state == PASSIVE) {
			bundle.put( STATE, STATE_PASSIVE );
		}
		bundle.put( SEEN, enemySeen );
		bundle.put( TARGET, target );
		bundle.put( MAX_LVL, maxLvl );
		bundle.put( ALIGNMENT, alignment );

		if (enemy != null) {
			bundle.put( ENEMY_ID, enemy.id() );
		}
	}

	@Override
	public void restoreFromBundle( Bundle bundle ) {

		super.restoreFromBundle( bundle );

		String state = bundle.getString( STATE );
		if (state.equals( STATE_SLEEPING )) {
			this.state = SLEEPING;
		} else if (state.equals( STATE_WANDERING )) {
			this.state = WANDERING;
		} else if (state.equals( STATE_HUNTING )) {
			this.state = HUNTING;
		} else if (state.equals( STATE_FLEEING )) {
			this.state = FLEEING;
		} else if (state.equals( STATE_PASSIVE )) {
			this.state = PASSIVE;
		}

		enemySeen = bundle.getBoolean( SEEN );

		target = bundle.contains( TARGET ) ? bundle.getInt( TARGET ) : -1;

		if (bundle.contains( MAX_LVL )) maxLvl = bundle.getInt( MAX_LVL );

		if (bundle.contains( ALIGNMENT )) alignment = bundle.getEnum( ALIGNMENT, Alignment.class );

		enemyID = bundle.contains( ENEMY_ID ) ? bundle.getInt( ENEMY_ID ) : -1;
	}

	// A new sprite of this mob's sprite class.
	public CharSprite sprite() {
		return Reflection.newInstance( spriteClass );
	}

	@Override
	protected boolean act() {

		super.act();

		boolean justAlerted = alerted;
		alerted = false;

		if (sprite != null) {
			if (justAlerted) {
				sprite.showAlert();
			} else {
				sprite.hideAlert();
				sprite.hideLost();
			}
		}

		if (paralysed > 0) {
			enemySeen = false;
			spend( TICK );
			return true;
		}

		if (landmark() != null && Dungeon.level.heroFOV[pos]) {
			Notes.add( landmark() );
		}

		if (enemyID != -1) {
			Actor found = Actor.findById( enemyID );
			if (found instanceof Char) enemy = (Char)found;
			enemyID = -1;
		}

		enemy = chooseEnemy();

		boolean enemyInFOV = enemy != null && enemy.isAlive()
				&& fieldOfView != null && enemy.pos >= 0 && enemy.pos < fieldOfView.length
				&& fieldOfView[enemy.pos] && enemy.invisible <= 0;

		return state.act( enemyInFOV, justAlerted );
	}

	/**
	 * The char this mob fights: the one it already fights while that one stays a valid foe,
	 * else the nearest foe it can see. Foes are the hero and allies for enemies, enemies for
	 * allies, everyone while amok; a terrified mob keeps its enemy to flee from.
	 */
	public Char chooseEnemy() {

		boolean amok = buff( Amok.class ) != null;

		// a terrified mob flees from what terrifies it
		Terror terror = buff( Terror.class );
		if (terror != null) {
			Actor source = Actor.findById( terror.object );
			if (source instanceof Char && ((Char)source).isActive()) {
				return (Char)source;
			}
		}

		if (enemy != null && (buff( Terror.class ) != null || buff( Dread.class ) != null)) {
			if (enemy.isActive()) {
				return enemy;
			}
		}

		if (isValidEnemy( enemy, amok )) {
			return enemy;
		}

		ArrayList<Char> enemies = new ArrayList<>();
		for (Char ch : Actor.chars()) {
			if (ch != this && isValidEnemy( ch, amok ) && canSee( ch )) {
				enemies.add( ch );
			}
		}

		Char closest = null;
		for (Char ch : enemies) {
			if (closest == null || Dungeon.level.distance( pos, ch.pos ) < Dungeon.level.distance( pos, closest.pos )) {
				closest = ch;
			}
		}
		return closest;
	}

	private boolean isValidEnemy( Char ch, boolean amok ) {
		if (ch == null || ch == this || !ch.isActive()) {
			return false;
		}
		if (isCharmedBy( ch )) {
			return false;
		}
		if (amok) {
			return true;
		}
		if (ch == enemy && ch.alignment != alignment) {
			// an enemy set by aggro() stays while it lives
			return true;
		}
		switch (alignment) {
			case ENEMY:
				return ch.alignment == Alignment.ALLY;
			case ALLY:
				return ch.alignment == Alignment.ENEMY
						&& !(ch instanceof Mob && ((Mob)ch).state == ((Mob)ch).PASSIVE);
			case NEUTRAL:
			default:
				return false;
		}
	}

	private boolean canSee( Char ch ) {
		return fieldOfView != null && ch.pos >= 0 && ch.pos < fieldOfView.length
				&& fieldOfView[ch.pos] && ch.invisible <= 0;
	}

	@Override
	public synchronized boolean add( Buff buff ) {
		if (!super.add( buff )) {
			return false;
		}
		if (buff instanceof Amok) {
			if (sprite != null) sprite.showStatus( CharSprite.NEGATIVE, Messages.get( this, "rage" ) );
			state = HUNTING;
		} else if (buff instanceof Terror || buff instanceof Dread) {
			state = FLEEING;
		} else if (buff instanceof Sleep || buff instanceof MagicalSleep) {
			state = SLEEPING;
		}
		return true;
	}

	@Override
	public synchronized boolean remove( Buff buff ) {
		boolean removed = super.remove( buff );
		if (removed && (buff instanceof Terror || buff instanceof Dread)) {
			if (state == FLEEING && buff( Terror.class ) == null && buff( Dread.class ) == null) {
				if (enemySeen) {
					if (sprite != null) sprite.showStatus( CharSprite.NEGATIVE, Messages.get( this, "rage" ) );
					state = HUNTING;
				} else {
					state = WANDERING;
				}
			}
		}
		return removed;
	}

	// Whether the enemy is in reach of this mob's attack.
	public boolean canAttack( Char enemy ) {
		if (Dungeon.level.adjacent( pos, enemy.pos )) {
			return true;
		}
		for (ChampionEnemy buff : buffs( ChampionEnemy.class )) {
			if (buff.canAttackWithExtraReach( enemy )) {
				return true;
			}
		}
		return false;
	}

	// A champion's blows hit harder and surer, and its kind's effect follows a blow that lands.
	@Override
	public boolean attack( Char enemy, float dmgMulti, float dmgBonus, float accMulti ) {
		for (ChampionEnemy buff : buffs( ChampionEnemy.class )) {
			dmgMulti *= buff.meleeDamageFactor();
			accMulti *= buff.evasionAndAccuracyFactor();
		}
		boolean hit = super.attack( enemy, dmgMulti, dmgBonus, accMulti );
		if (hit && enemy.isAlive()) {
			for (ChampionEnemy buff : buffs( ChampionEnemy.class )) {
				buff.onAttackProc( enemy );
			}
		}
		return hit;
	}

	/**
	 * One step toward target along the shortest free path; a step that other chars block is
	 * skipped. Field hooks may move or hold the mob instead. Returns whether the mob moved.
	 */
	public boolean getCloser( final int target ) {
		return target != pos && stepFrom( target, true );
	}

	// One step away from target; returns whether the mob moved.
	public boolean getFurther( final int target ) {
		return stepFrom( target, false );
	}

	// One step toward (closer) or away from target, unless rooted; returns whether the mob moved.
	private boolean stepFrom( int target, boolean closer ) {

		if (rooted || target < 0) {
			return false;
		}

		GameHooks.MoveOverride override = GameHooks.tryOverrideMobMove( this, target, closer );
		if (override == GameHooks.MoveOverride.MOVED) {
			return true;
		} else if (override == GameHooks.MoveOverride.BLOCKED) {
			return false;
		}

		int step = findStep( target, closer );
		if (step != -1) {
			move( step );
			return true;
		} else {
			return false;
		}
	}

	// Cells this mob may walk on: passable (or, flying, over chasms), away from what it avoids,
	// open enough for a large mob.
	protected boolean[] walkableCells() {
		Level level = Dungeon.level;
		boolean[] walkable = new boolean[level.length()];
		boolean large = properties().contains( Property.LARGE );
		for (int i = 0; i < walkable.length; i++) {
			walkable[i] = (level.passable[i] || (flying && level.avoid[i]))
					&& (flying || !level.avoid[i])
					&& (!large || level.openSpace[i]);
		}
		return walkable;
	}

	// Whether the mob may step from its cell onto the neighbouring cell (a rule of the ground, such
	// as an Eiffel tower's, may forbid it).
	private boolean canStepTo( int cell, boolean[] walkable ) {
		return cell >= 0 && cell < walkable.length
				&& walkable[cell]
				&& Actor.findChar( cell ) == null
				&& !MovementRules.isStepBlocked( pos, cell );
	}

	/**
	 * The neighbouring cell to step on: the one nearest to target along the free paths (closer)
	 * or the one farthest from it (further); -1 when no step helps.
	 */
	private int findStep( int target, boolean closer ) {

		Level level = Dungeon.level;
		boolean[] walkable = walkableCells();

		if (closer) {

			// a path around the other chars first
			boolean[] free = new boolean[walkable.length];
			for (int i = 0; i < free.length; i++) {
				free[i] = walkable[i];
			}
			for (Char ch : Actor.chars()) {
				if (ch != this && ch.pos >= 0 && ch.pos < free.length) {
					free[ch.pos] = false;
				}
			}
			free[pos] = true;

			int step = bestStep( target, free, walkable, true );
			if (step == -1) {
				// blocked by chars: a path through them, stepping only on a free cell
				boolean[] through = walkable.clone();
				through[pos] = true;
				step = bestStep( target, through, walkable, true );
			}
			if (step == -1) {
				// no path at all: any free neighbour that is nearer in a straight line
				int best = level.distance( pos, target );
				for (int n : PathFinder.NEIGHBOURS8) {
					int cell = pos + n;
					if (level.adjacent( pos, cell ) && canStepTo( cell, walkable )
							&& level.distance( cell, target ) < best) {
						best = level.distance( cell, target );
						step = cell;
					}
				}
			}
			return step;

		} else {

			boolean[] through = walkable.clone();
			through[pos] = true;
			return bestStep( target, through, walkable, false );
		}
	}

	private int bestStep( int target, boolean[] pathCells, boolean[] walkable, boolean closer ) {

		Level level = Dungeon.level;

		PathFinder.buildDistanceMap( target, pathCells );

		if (closer && PathFinder.distance[pos] == Integer.MAX_VALUE) {
			return -1;
		}

		int step = -1;
		int best = stepScore( pos, target );
		for (int n : PathFinder.NEIGHBOURS8) {
			int cell = pos + n;
			if (cell < 0 || cell >= level.length() || !level.adjacent( pos, cell )) {
				continue;
			}
			if (!canStepTo( cell, walkable )) {
				continue;
			}
			int score = stepScore( cell, target );
			if (closer ? score < best : score > best) {
				best = score;
				step = cell;
			}
		}
		return step;
	}

	// Steps from the cell to the target along the last distance map; cells the map did not reach
	// count as farther than any it did.
	private int stepScore( int cell, int target ) {
		int d = PathFinder.distance[cell];
		if (d == Integer.MAX_VALUE) {
			return Dungeon.level.length() + Dungeon.level.distance( cell, target );
		}
		return d;
	}

	/**
	 * Shows a step the mob made from one cell to the next: the sprite walks it when the hero
	 * sees either cell, else it is put on the new cell at once. The turn may go on either way;
	 * the mob acts again once its sprite stands still.
	 */
	public boolean moveSprite( int from, int to ) {

		if (sprite != null && sprite.isVisible() && (Dungeon.level.heroFOV[from] || Dungeon.level.heroFOV[to])) {
			sprite.move( from, to );
		} else if (sprite != null) {
			sprite.turnTo( from, to );
			sprite.place( to );
		}
		return true;
	}

	// A random cell of the level the mob can stand on, for wandering; -1 when none was found.
	protected int randomDestination() {
		Level level = Dungeon.level;
		boolean[] walkable = walkableCells();
		for (int tries = 0; tries < 100; tries++) {
			int cell = Random.Int( level.length() );
			if (walkable[cell] && cell != pos) {
				return cell;
			}
		}
		return -1;
	}

	/**
	 * Attacks the enemy: when the fight is in sight the attack animation plays and the turn goes
	 * on in onAttackComplete (returns false); otherwise the blow lands at once.
	 */
	public boolean doAttack( Char enemy ) {

		if (sprite != null && (sprite.visible || (enemy.sprite != null && enemy.sprite.visible))) {
			sprite.attack( enemy.pos );
			return false;

		} else {
			strike( enemy );
			Invisibility.dispel( this );
			spend( attackDelay() );
			return true;
		}
	}

	@Override
	public void onAttackComplete() {
		strike( enemy );
		Invisibility.dispel( this );
		spend( attackDelay() );
		super.onAttackComplete();
	}

	// The blow of an attack; one shot at the hero from afar may be turned back by the hero's
	// combat hooks instead.
	private void strike( Char enemy ) {
		if (enemy == Dungeon.hero && !Dungeon.level.adjacent( pos, enemy.pos )
				&& GameHooks.tryInterceptEnemyRangedPhysical( this, Dungeon.hero, 1f, 0f )) {
			return;
		}
		attack( enemy );
	}

	// The share (0-1) of its enemy's armour roll that this mob's blows ignore.
	public float armorIgnoreRatio() {
		return 0f;
	}

	@Override
	public int defenseSkill( Char enemy ) {
		if (!surprisedBy( enemy, false ) && paralysed == 0) {
			float skill = this.defenseSkill;
			for (ChampionEnemy buff : buffs( ChampionEnemy.class )) {
				skill *= buff.evasionAndAccuracyFactor();
			}
			return Math.round( skill );
		} else {
			return 0;
		}
	}

	public boolean surprisedBy( Char enemy ) {
		return surprisedBy( enemy, true );
	}

	// Whether the hero catches this mob off guard: unseen, invisible or asleep.
	public boolean surprisedBy( Char enemy, boolean attacking ) {
		return enemy == Dungeon.hero
				&& (enemy.invisible > 0 || !enemySeen || state == SLEEPING)
				&& (!attacking || enemy.canSurpriseAttack());
	}

	// Makes ch this mob's enemy and sets it on the hunt.
	public void aggro( Char ch ) {
		enemy = ch;
		if (ch != null) target = ch.pos;
		if (state != PASSIVE) {
			state = HUNTING;
		}
	}

	// Makes the mob forget its enemy.
	public void removeAggro() {
		enemy = null;
		enemySeen = false;
		if (state == HUNTING) {
			state = WANDERING;
		}
	}

	// Whether this mob is hunting ch.
	public boolean isTargeting( Char ch ) {
		return enemy == ch && state == HUNTING;
	}

	// Whether the hero's tap on this mob should talk to it rather than attack it.
	public boolean heroShouldInteract() {
		return alignment != Alignment.ENEMY && buff( Amok.class ) == null;
	}

	@Override
	public void damage( int dmg, Object src ) {

		for (ChampionEnemy buff : buffs( ChampionEnemy.class )) {
			dmg = Math.round( dmg * buff.damageTakenFactor() );
		}

		if (state == SLEEPING) {
			state = WANDERING;
		}
		if (state != HUNTING && !(src instanceof Buff)) {
			alerted = true;
		}
		if (src instanceof Char && src != this && isAlive()) {
			Char attacker = (Char)src;
			if (state != PASSIVE && state != FLEEING
					&& (attacker.alignment != alignment || buff( Amok.class ) != null)) {
				aggro( attacker );
			}
		}

		super.damage( dmg, src );
	}

	@Override
	public void destroy() {

		super.destroy();

		if (Dungeon.level != null) {
			Dungeon.level.mobs.remove( this );
		}
	}

	@Override
	public void die( Object cause ) {

		if (alignment == Alignment.ENEMY && Dungeon.hero != null && Dungeon.hero.isAlive()) {
			rollToDropLoot();

			int exp = Dungeon.hero.lvl <= maxLvl ? EXP : 0;
			if (exp > 0) {
				if (Dungeon.hero.sprite != null) {
					Dungeon.hero.sprite.showStatus( CharSprite.POSITIVE, Messages.get( Mob.class, "exp", exp ) );
				}
				Dungeon.hero.earnExp( exp, getClass() );
			}
		}

		super.die( cause );
	}

	// Drops the loot with the loot chance, unless the hero has outgrown this mob; a lucky hero
	// (the four-leaf clover) rolls a second time when the first roll fails, and its win shows.
	public void rollToDropLoot() {
		if (Dungeon.hero.lvl > maxLvl + 2) return;

		boolean first = Random.Float() < lootChance();
		if (first || (GameHooks.triggerCloverCheck() && Random.Float() < lootChance())) {
			Item item = createLoot();
			if (item != null) {
				Heap heap = Dungeon.level.drop( item, pos );
				if (heap != null && heap.sprite != null) heap.sprite.drop();
				if (!first) CloverFX.show( heap );
			}
		}
	}

	public float lootChance() {
		return lootChance;
	}

	// What lootChance drops: the loot item, one of the loot class, or a random item of the loot
	// category.
	@SuppressWarnings("unchecked")
	public Item createLoot() {
		Item item;
		if (loot instanceof Generator.Category) {
			item = Generator.random( (Generator.Category)loot );
		} else if (loot instanceof Class<?>) {
			item = Reflection.newInstance( (Class<? extends Item>)loot );
		} else {
			item = (Item)loot;
		}
		return item;
	}

	// What the mob drops (an Item, its class or a Generator.Category).
	public Object lootType() {
		return loot;
	}

	// How much this mob counts toward the level's mob limit; 0 keeps it out of random spawns.
	public float spawningWeight() {
		return 1;
	}

	// Whether the mob stays when the level is left and entered again.
	public boolean reset() {
		return false;
	}

	// Turns the mob's attention to a cell, such as the source of a noise.
	public void beckon( int cell ) {

		notice();

		if (state != HUNTING && state != FLEEING) {
			state = WANDERING;
		}
		target = cell;
	}

	// Shows that the mob noticed something.
	public void notice() {
		if (sprite != null) sprite.showAlert();
	}

	public void yell( String str ) {
		GLog.n( "%s: \"%s\" ", Messages.titleCase( name() ), str );
	}

	// The landmark the journal notes for this mob, or null.
	public Notes.Landmark landmark() {
		return null;
	}

	public String description() {
		return Messages.get( this, "desc" );
	}

	// The text of the mob's info window.
	public String info() {
		return description();
	}

	@Override
	public String getElement() {
		return "PHYSICAL_ELEMENT";
	}

	@Override
	public String getDamageType() {
		return mobDamageType;
	}

	// A state of the mob's mind; act() takes its turn.
	public interface AiState {
		boolean act( boolean enemyInFOV, boolean justAlerted );
	}

	// Asleep: wakes when it notices its enemy nearby, or when hurt.
	public class Sleeping implements AiState {

		@Override
		public boolean act( boolean enemyInFOV, boolean justAlerted ) {

			if (enemyInFOV
					&& Random.Float( Dungeon.level.distance( pos, enemy.pos ) + enemy.stealth() + 1 ) < 1.5f) {

				enemySeen = true;

				notice();
				state = HUNTING;
				target = enemy.pos;

				spend( TIME_TO_WAKE_UP );

			} else {

				enemySeen = false;

				spend( TICK );

			}
			return true;
		}
	}

	// Roams the level toward random cells and notices its enemy on sight.
	public class Wandering implements AiState {

		@Override
		public boolean act( boolean enemyInFOV, boolean justAlerted ) {
			if (enemyInFOV
					&& (justAlerted || Random.Float( Dungeon.level.distance( pos, enemy.pos ) / 2f + enemy.stealth() ) < 1)) {

				return noticeEnemy();

			} else {

				return continueWandering();

			}
		}

		// The enemy is seen: the mob starts hunting it. Takes no time.
		public boolean noticeEnemy() {
			enemySeen = true;

			notice();
			alerted = true;
			state = HUNTING;
			target = enemy.pos;

			return true;
		}

		protected boolean continueWandering() {
			enemySeen = false;

			// allies keep close to the hero
			if (alignment == Alignment.ALLY && Dungeon.hero != null && Dungeon.hero.isAlive()) {
				if (Dungeon.level.distance( pos, Dungeon.hero.pos ) <= 2) {
					spend( TICK );
					return true;
				}
				target = Dungeon.hero.pos;
			}

			int oldPos = pos;
			if (target != -1 && getCloser( target )) {
				spend( 1 / speed() );
				return moveSprite( oldPos, pos );
			} else {
				target = randomDestination();
				spend( TICK );
			}

			return true;
		}
	}

	// Goes for its enemy: attacks it in reach, else walks toward where it was last seen.
	public class Hunting implements AiState {

		@Override
		public boolean act( boolean enemyInFOV, boolean justAlerted ) {
			enemySeen = enemyInFOV;
			if (enemyInFOV && !isCharmedBy( enemy ) && canAttack( enemy )) {

				target = enemy.pos;
				return doAttack( enemy );

			} else {

				if (enemyInFOV) {
					target = enemy.pos;
				} else if (enemy == null) {
					lostEnemy();
					return true;
				}

				int oldPos = pos;
				if (target != -1 && getCloser( target )) {

					spend( 1 / speed() );
					return moveSprite( oldPos, pos );

				} else {

					if (!enemyInFOV) {
						lostEnemy();
					} else {
						spend( TICK );
					}
					return true;
				}
			}
		}

		// The trail went cold: back to wandering.
		protected void lostEnemy() {
			if (sprite != null) sprite.showLost();
			state = WANDERING;
			target = randomDestination();
			spend( TICK );
		}
	}

	// Runs from its enemy; when it can't, it stands.
	public class Fleeing implements AiState {

		@Override
		public boolean act( boolean enemyInFOV, boolean justAlerted ) {
			enemySeen = enemyInFOV;
			if (enemyInFOV) {
				target = enemy.pos;
			}

			int oldPos = pos;
			if (target != -1 && getFurther( target )) {

				spend( 1 / speed() );
				return moveSprite( oldPos, pos );

			} else {

				spend( TICK );
				nowhereToRun();

				return true;
			}
		}

		protected void nowhereToRun() {
		}
	}

	// Stands by, watching.
	public class Passive implements AiState {

		@Override
		public boolean act( boolean enemyInFOV, boolean justAlerted ) {
			enemySeen = enemyInFOV;
			spend( TICK );
			return true;
		}
	}
}
