package com.obletra.shatteredpixeldungeon.actors.hero;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Hunger;
import com.obletra.shatteredpixeldungeon.actors.buffs.Invisibility;
import com.obletra.shatteredpixeldungeon.actors.buffs.MagicImmune;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.Aiming;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.FrostBarrier;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.IceResistBuff;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.MovementPenalty;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.effects.trinketfx.CrystalNecklaceFX;
import com.obletra.shatteredpixeldungeon.elemental.Elements;
import com.obletra.shatteredpixeldungeon.items.Heap;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.keys.IronKey;
import com.obletra.shatteredpixeldungeon.items.keys.Key;
import com.obletra.shatteredpixeldungeon.items.potions.elixirs.ElixirOfMight;
import com.obletra.shatteredpixeldungeon.items.rings.RingOfMight;
import com.obletra.shatteredpixeldungeon.items.traits.KeenSearchTrait;
import com.obletra.shatteredpixeldungeon.items.trinket_u.EquipTrinket;
import com.obletra.shatteredpixeldungeon.items.trinket_u.statictype.CrystalNecklace;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.Firearm;
import com.obletra.shatteredpixeldungeon.items.weapon.missiles.MissileWeapon;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.levels.Terrain;
import com.obletra.shatteredpixeldungeon.levels.features.LevelTransition;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks;
import com.obletra.shatteredpixeldungeon.mechanics.stats.HeroStatPipeline;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.obletra.shatteredpixeldungeon.windows.WndCauldron;
import com.obletra.shatteredpixeldungeon.windows.WndMerchantItemTrade;
import com.watabou.noosa.Game;
import com.watabou.utils.Bundle;
import com.watabou.utils.PathFinder;
import com.watabou.utils.Random;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * The player's character. Acts on the action the player gives it ({@link #curAction}), and
 * waits for input when it has none.
 */
public class Hero extends Char {

	{
		actPriority = HERO_PRIO;

		alignment = Alignment.ALLY;
	}

	public static final int MAX_LEVEL = 30;

	public static final int STARTING_STR = 10;

	private static final float TIME_TO_REST		    = 1f;
	private static final float TIME_TO_SEARCH	    = 2f;

	public HeroClass heroClass = HeroClass.ROGUE;
	public HeroSubClass subClass = HeroSubClass.NONE;

	// Talent points by tier: index 0 holds tier 1.
	public ArrayList<LinkedHashMap<Talent, Integer>> talents = new ArrayList<>();
	// Talents swapped by metamorphosis: original talent -> new talent.
	public LinkedHashMap<Talent, Talent> metamorphedTalents = new LinkedHashMap<>();

	// Base accuracy and evasion before items and buffs.
	public int attackSkill = 10;
	public int defenseSkill = 5;

	// True while the hero waits for the player's input.
	public boolean ready = false;
	private boolean damageInterrupt = true;
	public HeroAction curAction = null;
	public HeroAction lastAction = null;

	// The char the current attack action targets.
	public Char enemy;

	public boolean resting = false;

	public Belongings belongings;

	public int STR;

	public int lvl = 1;
	public int exp = 0;

	// Max HP added by permanent boosts.
	public int HTBoost = 0;

	// Mobs seen through mind vision this turn.
	public ArrayList<Mob> mindVisionEnemies = new ArrayList<>();

	private ArrayList<Mob> visibleEnemies;

	// The last enemy targeted by a firearm, for auto-aim.
	private Mob lastFirearmTargetEnemy;
	public boolean lastFirearmTargetEnemyHit = false;
	public boolean lastFirearmTargetEnemyInFOV = false;

	public Hero() {
		super();

		HP = HT = 20;
		STR = STARTING_STR;

		belongings = new Belongings( this );

		visibleEnemies = new ArrayList<>();
	}

	// Max HP gained per level by class.
	public static int hpPerLevel( HeroClass cls ){
		return 5;
	}

	// Rolls hero damage between min and max, weighted toward the middle.
	public static int heroDamageIntRange( int min, int max ){
		return Random.NormalIntRange( min, max );
	}

	// Recomputes max HP from level, boosts and rings; boostHP also heals by the gain.
	public void updateHT( boolean boostHP ){
		int curHT = HT;

		HT = 20 + hpPerLevel(heroClass)*(lvl-1) + HTBoost;
		if (buff(MagicImmune.class) == null) {
			float multiplier = RingOfMight.HTMultiplier(this);
			HT = Math.round(multiplier * HT);
		}

		if (buff(ElixirOfMight.HTBoost.class) != null){
			HT += buff(ElixirOfMight.HTBoost.class).boost();
		}

		if (boostHP){
			HP += Math.max(HT - curHT, 0);
		}
		HP = Math.min(HP, HT);
	}

	// Strength with rings, buffs and talents.
	public int STR() {
		return Math.round(HeroStatPipeline.evaluateStrength(this).finalValue);
	}

	private static final String CLASS       = "class";
	private static final String SUBCLASS    = "subClass";
	private static final String TALENTS     = "talents";
	private static final String METAMORPHED = "metamorphed";

	private static final String ATTACK		= "attackSkill";
	private static final String DEFENSE		= "defenseSkill";
	private static final String STRENGTH	= "STR";
	private static final String LEVEL		= "lvl";
	private static final String EXPERIENCE	= "exp";
	private static final String HTBOOST     = "htboost";

	@Override
	public void storeInBundle( Bundle bundle ) {

		super.storeInBundle( bundle );

		bundle.put( CLASS, heroClass );
		bundle.put( SUBCLASS, subClass );

		Talent.storeTalentsInBundle( bundle, this );

		bundle.put( ATTACK, attackSkill );
		bundle.put( DEFENSE, defenseSkill );

		bundle.put( STRENGTH, STR );

		bundle.put( LEVEL, lvl );
		bundle.put( EXPERIENCE, exp );

		bundle.put( HTBOOST, HTBoost );

		belongings.storeInBundle( bundle );
	}

	@Override
	public void restoreFromBundle( Bundle bundle ) {

		lvl = bundle.getInt( LEVEL );
		exp = bundle.getInt( EXPERIENCE );

		HTBoost = bundle.getInt(HTBOOST);

		super.restoreFromBundle( bundle );

		heroClass = bundle.getEnum( CLASS, HeroClass.class );
		subClass = bundle.getEnum( SUBCLASS, HeroSubClass.class );

		Talent.restoreTalentsFromBundle( bundle, this );

		attackSkill = bundle.getInt( ATTACK );
		defenseSkill = bundle.getInt( DEFENSE );

		STR = bundle.getInt( STRENGTH );

		belongings.restoreFromBundle( bundle );
	}

	// *****************
	// *** Talents ***
	// *****************

	public boolean hasTalent( Talent talent ){
		return pointsInTalent(talent) > 0;
	}

	public int pointsInTalent( Talent talent ){
		for (LinkedHashMap<Talent, Integer> tier : talents){
			for (Talent f : tier.keySet()){
				if (f == talent) return tier.get(f);
			}
		}
		return 0;
	}

	// *****************
	// *** Combat ***
	// *****************

	// Base accuracy before items and buffs.
	public int baseAttackSkill(){
		return attackSkill;
	}

	// Base evasion before items and buffs.
	public int baseDefenseSkill(){
		return defenseSkill;
	}

	public void boostAttackSkill( int amount ){
		attackSkill += amount;
	}

	public void boostDefenseSkill( int amount ){
		defenseSkill += amount;
	}

	public void boostCombatSkills( int amount ){
		boostAttackSkill( amount );
		boostDefenseSkill( amount );
	}

	// The armour tier the sprite shows.
	public int tier() {
		if (belongings.armor() != null){
			return belongings.armor().tier;
		}
		return 0;
	}

	// Fires a thrown weapon at enemy as an attack; returns whether it hit.
	public boolean shoot( Char enemy, MissileWeapon wep ) {

		this.enemy = enemy;

		// the thrown weapon is the attacking weapon for this one attack
		belongings.thrownWeapon = wep;
		boolean hit = attack( enemy );
		Invisibility.dispel();
		belongings.thrownWeapon = null;

		return hit;
	}

	@Override
	public int attackSkill( Char target ) {
		return HeroCombatResolver.attackSkill( this, target );
	}

	@Override
	public int defenseSkill( Char enemy ) {
		return Math.round( HeroStatPipeline.evaluateDefenseSkill( this ).finalValue );
	}

	@Override
	public String defenseVerb() {
		String verb = HeroCombatResolver.defenseVerb( this );
		return verb != null ? verb : super.defenseVerb();
	}

	@Override
	public int drRoll() {
		int dr = HeroCombatResolver.drRoll( this, super.drRoll() );
		return GameHooks.triggerFirearmDR( this, dr );
	}

	@Override
	public int damageRoll() {
		return HeroCombatResolver.damageRoll( this );
	}

	// a melee attack ends by settling what its dust form left pending (dash, knockback, extra turn, follow-ups)
	@Override
	public boolean attack( Char enemy, float dmgMulti, float dmgBonus, float accMulti ) {
		boolean hit = super.attack( enemy, dmgMulti, dmgBonus, accMulti );
		if (!(belongings.attackingWeapon() instanceof MissileWeapon)) {
			com.obletra.shatteredpixeldungeon.items.traits.DustManipulationTrait.onHeroMeleeFinished( this, enemy, hit, true );
		}
		return hit;
	}

	@Override
	public int attackProc( final Char enemy, int damage ) {
		return HeroCombatResolver.attackProc( this, enemy, damage );
	}

	@Override
	public int defenseProc( Char enemy, int damage ) {
		return HeroCombatResolver.defenseProc( this, enemy, damage );
	}

	public boolean canAttack( Char enemy ){
		return HeroCombatResolver.canAttack( this, enemy );
	}

	public float attackDelay() {
		return HeroCombatResolver.attackDelay( this );
	}

	// Melee attack on enemy synced with the attack animation; spends the attack time.
	public boolean resolveSyncedMeleeAttack(){
		return HeroCombatResolver.resolveSyncedMeleeAttack( this );
	}

	// Unmodified move speed.
	public float baseSpeed(){
		return baseSpeed;
	}

	@Override
	public float speed() {
		return HeroStatPipeline.evaluateMoveSpeed( this ).finalValue;
	}

	// Resistance from the hero itself, before worn items.
	public float baseElementalResistance( String key ){
		return super.getElementalResistance( key, false );
	}

	// Resistance with what the hero wears and carries: the crystal necklace, and for ice the
	// ice-resist buff, which halves the remaining weakness.
	@Override
	public float getElementalResistance( String key, boolean includeEnchantments ){
		float res = baseElementalResistance( key );
		if (includeEnchantments) {
			for (EquipTrinket t : belongings.activeTrinkets()) {
				if (t instanceof CrystalNecklace) {
					res = CrystalNecklace.applyResist( key, res );
					break;
				}
			}
		}
		if ("ICE_ELEMENT".equals( key ) && buff( IceResistBuff.class ) != null) {
			res = 1f - (1f - res) * 0.5f;
		}
		return res;
	}

	// Barrier left by the frost barrier buff, shown with the shielding.
	public int frostBarrier(){
		FrostBarrier barrier = buff( FrostBarrier.class );
		return barrier != null ? barrier.shielding() : 0;
	}

	public boolean isStarving() {
		return Buff.affect(this, Hunger.class).isStarving();
	}

	@Override
	public float stealth() {
		float stealth = super.stealth();
		if (belongings.armor() != null){
			stealth = belongings.armor().stealthFactor(this, stealth);
		}
		return stealth;
	}

	@Override
	protected float actionTimeScale(){
		return HeroStatPipeline.evaluateActionTimeScale( this ).finalValue;
	}

	public Mob getLastFirearmTargetEnemy(){
		return lastFirearmTargetEnemy;
	}

	public void setLastFirearmTargetEnemy( Mob enemy ){
		lastFirearmTargetEnemy = enemy;
	}

	// ******************
	// *** Turn loop ***
	// ******************

	@Override
	public boolean act() {

		//calls to dungeon.observe will also update hero's local FOV.
		fieldOfView = Dungeon.level.heroFOV;
		if (!ready) Dungeon.observe();

		GameHooks.triggerHeroAct( this );

		checkVisibleMobs();
		// the buff icons show how far each buff has faded by now
		com.obletra.shatteredpixeldungeon.ui.BuffIndicator.refreshHero();

		if (paralysed > 0) {

			curAction = null;

			spendAndNext( TICK );
			return false;
		}

		boolean actResult;
		if (curAction == null) {

			if (resting) {
				aim();
				spendConstant( TIME_TO_REST );
				next();
			} else {
				ready();
			}

			actResult = false;

		} else {

			resting = false;

			ready = false;

			if (curAction instanceof HeroAction.Move) {
				actResult = actMove( (HeroAction.Move)curAction );

			} else if (curAction instanceof HeroAction.InteractTile) {
				actResult = actInteractTile( (HeroAction.InteractTile)curAction );

			} else if (curAction instanceof HeroAction.Buy) {
				actResult = actBuy( (HeroAction.Buy)curAction );

			} else if (curAction instanceof HeroAction.PickUp) {
				actResult = actPickUp( (HeroAction.PickUp)curAction );

			} else if (curAction instanceof HeroAction.OpenChest) {
				actResult = actOpenChest( (HeroAction.OpenChest)curAction );

			} else if (curAction instanceof HeroAction.Unlock) {
				actResult = actUnlock((HeroAction.Unlock) curAction);

			} else if (curAction instanceof HeroAction.LvlTransition) {
				actResult = actTransition( (HeroAction.LvlTransition)curAction );

			} else if (curAction instanceof HeroAction.Attack) {
				actResult = actAttack( (HeroAction.Attack)curAction );

			} else if (curAction instanceof HeroAction.Alchemy) {
				actResult = actAlchemy( (HeroAction.Alchemy)curAction );

			} else {
				actResult = false;
			}
		}

		return actResult;
	}

	public void busy() {
		ready = false;
	}

	private void ready() {
		if (sprite != null) sprite.idle();
		curAction = null;
		damageInterrupt = true;
		ready = true;
	}

	// Stops the current action (e.g. when something happens that the player should see).
	public void interrupt() {
		if (isAlive() && curAction != null &&
			((curAction instanceof HeroAction.Move && curAction.dst != pos) ||
			(curAction instanceof HeroAction.LvlTransition))) {
			lastAction = curAction;
		}
		curAction = null;
		resting = false;
	}

	// Takes up the interrupted action again.
	public void resume() {
		if (curAction == null) {
			curAction = lastAction;
		}
		lastAction = null;
		damageInterrupt = false;
		next();
	}

	// A turn spent in place with a firearm in hand builds up the aim.
	private void aim() {
		if (belongings.weapon() instanceof Firearm) Buff.affect( this, Aiming.class );
	}

	// Waits a turn (with a firearm in hand, aiming); fullRest keeps resting until something happens.
	public void rest( boolean fullRest ) {
		aim();
		spendAndNext( TIME_TO_REST );
		resting = fullRest;
	}

	/**
	 * Looks for secrets (hidden doors, traps, the hidden attic entrance) around the hero: next to
	 * him in passing, with a small chance per cell, or within two cells for sure when searching on
	 * purpose, which takes time. Keen Search reaches a cell further and doubles the chance.
	 * Returns whether something was found.
	 */
	public boolean search( boolean intentional ) {

		if (!isAlive()) return false;

		boolean keen = KeenSearchTrait.has( this );
		int distance = (intentional ? 2 : 1) + (keen ? 1 : 0);
		float chance = keen ? 0.2f : 0.1f;

		int w = Dungeon.level.width();
		int h = Dungeon.level.height();
		int cx = pos % w;
		int cy = pos / w;

		boolean found = false;
		for (int y = Math.max( 0, cy - distance ); y <= Math.min( h - 1, cy + distance ); y++) {
			for (int x = Math.max( 0, cx - distance ); x <= Math.min( w - 1, cx + distance ); x++) {
				int cell = x + y * w;
				if (Dungeon.level.secret[cell] && (intentional || Random.Float() < chance)) {
					Dungeon.level.discover( cell );
					found = true;
				}
			}
		}

		if (intentional) {
			if (sprite != null) sprite.showStatus( com.obletra.shatteredpixeldungeon.sprites.CharSprite.NEUTRAL, Messages.get( this, "search" ) );
			aim();
			spendAndNext( TIME_TO_SEARCH );
		}

		if (found) {
			GLog.w( Messages.get( this, "noticed_smth" ) );
			interrupt();
		}

		return found;
	}

	public void spendAndNext( float time ) {
		busy();
		spend( time );
		next();
	}

	// Spends the time of an action the hero has done.
	public void spendAction( float time ) {
		spend( time );
	}

	private boolean actMove( HeroAction.Move action ) {
		return approach( action.dst );
	}

	// Steps toward dst; where no step is possible the hero stops and is ready again.
	private boolean approach( int dst ) {
		if (getCloser( dst )) {
			return true;

		} else {
			ready();
			return false;
		}
	}

	private boolean actInteractTile( HeroAction.InteractTile action ) {
		int dst = action.dst;

		if (Dungeon.level.distance( dst, pos ) <= 1) {

			ready();
			GameHooks.triggerTileInteract( this, dst );
			return false;

		} else {
			return approach( dst );
		}
	}

	// On the cell of an item for sale: the trade window offers it for its value in gold.
	private boolean actBuy( HeroAction.Buy action ) {
		int dst = action.dst;
		if (pos == dst) {

			ready();

			final Heap heap = Dungeon.level.heaps.get( dst );
			if (heap != null && heap.type == Heap.Type.FOR_SALE && heap.size() == 1) {
				final Item item = heap.peek();
				final int price = item.value();
				Game.runOnRenderThread( () -> GameScene.show( new WndMerchantItemTrade( item, price, () -> {
					if (Dungeon.gold < price) {
						GLog.w( Messages.get( Hero.class, "not_enough_gold" ) );
						return;
					}
					Dungeon.gold -= price;
					heap.pickUp();
					if (!item.doPickUp( Hero.this )) {
						Dungeon.level.drop( item, pos ).sprite.drop();
					}
				}, null ) ) );
			}

			return false;

		} else {
			return approach( dst );
		}
	}

	// Next to an alchemy pot: its window opens (the cauldron does the brewing).
	private boolean actAlchemy( HeroAction.Alchemy action ) {
		int dst = action.dst;
		if (Dungeon.level.distance( dst, pos ) <= 1) {

			ready();
			Game.runOnRenderThread( () -> GameScene.show( new WndCauldron() ) );
			return false;

		} else {
			return approach( dst );
		}
	}

	private boolean actPickUp( HeroAction.PickUp action ) {
		int dst = action.dst;
		if (pos == dst) {

			Heap heap = Dungeon.level.heaps.get( pos );
			if (heap != null) {
				Item item = heap.peek();
				if (item.doPickUp( this )) {
					heap.pickUp();

					curAction = null;
				} else {
					GLog.n( Messages.capitalize(Messages.get(this, "you_cant_have", item.name())) );
					heap.sprite.drop();
					ready();
				}
			} else {
				ready();
			}

			return false;

		} else {
			return approach( dst );
		}
	}

	private boolean actOpenChest( HeroAction.OpenChest action ) {
		int dst = action.dst;
		if (Dungeon.level.adjacent( pos, dst ) || pos == dst) {

			Heap heap = Dungeon.level.heaps.get( dst );
			if (heap != null && heap.type != Heap.Type.HEAP) {
				heap.open( this );
				spendAndNext( 1f );
			} else {
				ready();
			}

			return false;

		} else {
			return approach( dst );
		}
	}

	// Next to a locked door: an iron key of this floor opens it and is used up.
	private boolean actUnlock( HeroAction.Unlock action ) {
		int doorCell = action.dst;
		if (Dungeon.level.adjacent( pos, doorCell )) {

			boolean unlocked = false;
			if (Dungeon.level.map[doorCell] == Terrain.LOCKED_DOOR) {
				for (IronKey key : belongings.getAllItems( IronKey.class )) {
					if (key.fitsHere()) {
						key.detach( belongings.backpack );
						Level.set( doorCell, Terrain.DOOR );
						GameScene.updateMap( doorCell );
						unlocked = true;
						break;
					}
				}
			}

			if (unlocked) {
				spendAndNext( Key.TIME_TO_UNLOCK );
			} else {
				GLog.w( Messages.get( this, "locked_door" ) );
				ready();
			}
			return false;

		} else {
			return approach( doorCell );
		}
	}

	private boolean actTransition( HeroAction.LvlTransition action ) {
		int stairs = action.dst;
		LevelTransition transition = Dungeon.level.getTransition( stairs );

		if (rooted) {
			ready();
			return false;

		} else if (transition != null && transition.inside( pos )) {

			ready();
			Dungeon.level.activateTransition( this, transition );
			return false;

		} else {
			return approach( stairs );
		}
	}

	private boolean actAttack( HeroAction.Attack action ) {

		enemy = action.target;

		if (enemy.isAlive() && canAttack( enemy ) && !isCharmedBy( enemy )) {

			if (sprite != null) {
				// a ready dust form plays its own attack, which resolves the hit and calls next()
				if (!com.obletra.shatteredpixeldungeon.items.traits.DustManipulationTrait.tryStartAttackFx( this, enemy )) sprite.attack( enemy.pos );
			} else {
				resolveSyncedMeleeAttack();
				next();
			}

			return false;

		} else {

			if (fieldOfView[enemy.pos] && getCloser( enemy.pos )) {

				return true;

			} else {
				ready();
				return false;
			}

		}
	}

	@Override
	public void onAttackComplete() {
		// a pan beyond its melee reach is thrown: one ammo goes out and the hit resolves, as a ranged one, where it lands
		if (belongings.attackingWeapon() instanceof com.obletra.shatteredpixeldungeon.items.weapon.melee.newmelee.PanProjectileWeapon pan
				&& enemy != null && pan.ammo > 0 && Dungeon.level.distance( pos, enemy.pos ) > pan.RCH) {
			pan.ammo--;
			pan.outAmmo++;
			com.obletra.shatteredpixeldungeon.actors.buffs.specialweaponbuffs.SpecialWeaponBuffs.updateWeaponBuffUI();
			Item.updateQuickslot();
			com.obletra.shatteredpixeldungeon.ui.AttackIndicator.updateState();
			com.obletra.shatteredpixeldungeon.ui.ActionIndicator.refresh();
			com.obletra.shatteredpixeldungeon.sprites.MissileSprite missile = (com.obletra.shatteredpixeldungeon.sprites.MissileSprite) sprite.parent.recycle( com.obletra.shatteredpixeldungeon.sprites.MissileSprite.class );
			missile.reset( sprite, enemy.sprite, pan, () -> {
				pan.isPerformingRangedAttack = true;
				resolveSyncedMeleeAttack();
				pan.isPerformingRangedAttack = false;
				next();
			} );
			pan.onRangedMissileSpawned( missile );
			return;
		}
		resolveSyncedMeleeAttack();
		next();
	}

	// Asks whether to jump into the chasm at cell; on yes the hero steps there and falls.
	private void confirmChasmJump( final int cell ) {
		GameScene.show( new com.obletra.shatteredpixeldungeon.windows.WndOptions(
				Messages.get( com.obletra.shatteredpixeldungeon.levels.features.Chasm.class, "chasm" ),
				Messages.get( com.obletra.shatteredpixeldungeon.levels.features.Chasm.class, "jump" ),
				Messages.get( com.obletra.shatteredpixeldungeon.levels.features.Chasm.class, "yes" ),
				Messages.get( com.obletra.shatteredpixeldungeon.levels.features.Chasm.class, "no" ) ){
			@Override
			public void onSelect( int index ) {
				if (index == 0 && ready) {
					com.obletra.shatteredpixeldungeon.levels.features.Chasm.jumpConfirmed = true;
					if (handle( cell )) next();
				}
			}
		} );
	}

	// Whether the hero may enter a cell that is not passable: a phasing hook lets him, or his
	// shadow walk takes him through the wall.
	private boolean canPassThrough( int cell, boolean shadowWalk ) {
		return GameHooks.canHeroPhaseThrough( this, cell )
				|| (shadowWalk && com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.ShadowWalk.canPassCell( Dungeon.level, cell ));
	}

	// Steps one cell toward target; false when no step is possible.
	private boolean getCloser( final int target ) {

		if (target == pos)
			return false;

		if (rooted) {
			return false;
		}

		int step = -1;
		// a shadow walk (the enhanced invisibility) takes the hero through walls
		boolean shadowWalk = buff( com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.ShadowWalk.class ) != null;

		if (Dungeon.level.adjacent( pos, target )) {

			if (Actor.findChar( target ) == null) {
				// a step into a chasm: the floor may stop it, else the player confirms the jump
				if (Dungeon.level.pit[target] && !flying && !com.obletra.shatteredpixeldungeon.levels.features.Chasm.jumpConfirmed) {
					if (!Dungeon.level.interceptHeroChasmStep( this, target )) {
						confirmChasmJump( target );
					}
					return false;
				}
				if (Dungeon.level.passable[target] || Dungeon.level.avoid[target]
						|| canPassThrough( target, shadowWalk )) {
					step = target;
				}
			}

		} else {

			boolean[] passable = new boolean[Dungeon.level.length()];
			for (int i = 0; i < passable.length; i++){
				passable[i] = (Dungeon.level.passable[i] || canPassThrough( i, shadowWalk ))
						&& (Dungeon.level.visited[i] || Dungeon.level.mapped[i]);
			}
			passable[target] = Dungeon.level.passable[target] || canPassThrough( target, shadowWalk );

			step = Dungeon.findStep( this, target, passable, fieldOfView, true );
		}
		// a rule of the ground (an Eiffel tower) may forbid the straight step: go round it
		if (step != -1 && com.obletra.shatteredpixeldungeon.mechanics.rules.MovementRules.isStepBlocked( pos, step )) step = Dungeon.findStep( this, target, Dungeon.level.passable, fieldOfView, true );

		if (step != -1) {

			int oldPos = pos;
			float delay = 1 / speed();
			// a step toward a foe with a phase vector mark is quicker
			delay *= com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.PhaseVectorBuff.tryConsumeMoveFactor( this, oldPos, step );
			if (!Dungeon.level.passable[step]){
				delay = GameHooks.onHeroPhaseStep( this, step, delay );
			}

			GameHooks.lastMovedDx = (step % Dungeon.level.width()) - (oldPos % Dungeon.level.width());
			GameHooks.lastMovedDy = (step / Dungeon.level.width()) - (oldPos / Dungeon.level.width());

			move( step );

			// the run cycle keeps pace with the hero's speed
			if (sprite instanceof com.obletra.shatteredpixeldungeon.sprites.HeroSprite) ((com.obletra.shatteredpixeldungeon.sprites.HeroSprite) sprite).sprint( speed() );
			if (sprite != null) sprite.move( oldPos, pos );

			spend( delay );
			busy();

			com.obletra.shatteredpixeldungeon.actors.buffs.Momentum momentum = buff( com.obletra.shatteredpixeldungeon.actors.buffs.Momentum.class );
			if (momentum != null) momentum.gainStack();
			// a step while aiming widens the firearm's spread
			if (buff( Aiming.class ) != null) Buff.affect( this, MovementPenalty.class );

			GameHooks.triggerStep( this );
			GameHooks.triggerHeroMoved( this );

			search( false );

			return true;

		} else {

			return false;

		}

	}

	// a visible enemy stands on the cell: a tap there attacks it, whatever tile it stands on
	public boolean foeAt( int cell ) {
		Char ch = Actor.findChar( cell );
		return ch != null && ch != this && (ch instanceof Mob ? !((Mob) ch).heroShouldInteract() : ch.alignment == Alignment.ENEMY)
				&& fieldOfView[cell] && ch.invisible <= 0;
	}

	/**
	 * Turns a tap on a cell into an action: a buff, or a tile with no foe on it, may take the tap; else attack the
	 * enemy there, talk to (or swap with) a friendly char next to the hero, pick up, buy or open
	 * what lies there, unlock the door, use the alchemy pot, take the transition, search (his own
	 * cell), or walk there.
	 * Returns whether the hero should go on acting (the caller then calls next()).
	 */
	public boolean handle( int cell ) {

		if (cell == -1) {
			return false;
		}

		if (fieldOfView == null || fieldOfView.length != Dungeon.level.length()){
			fieldOfView = new boolean[Dungeon.level.length()];
			Dungeon.level.updateFieldOfView( this, fieldOfView );
		}

		Char ch = Actor.findChar( cell );
		Heap heap;

		curAction = null;

		if (GameHooks.triggerTileInteract( this, cell )) {

			// the tile has either done its work or queued an action to walk there

		} else if (foeAt( cell )) {

			curAction = new HeroAction.Attack( ch );

		} else if (ch != null && ch != this && fieldOfView[cell]
				&& Dungeon.level.adjacent( pos, cell )) {

			// a friendly or neutral char next to the hero: talk to it, or swap places
			ch.interact( this );

		} else if ((heap = Dungeon.level.heaps.get( cell )) != null
				//moving to an item doesn't auto-pickup when enemies are near...
				&& (visibleEnemies.size() == 0 || cell == pos)) {

			switch (heap.type) {
			case HEAP:
				curAction = new HeroAction.PickUp( cell );
				break;
			case FOR_SALE:
				curAction = heap.size() == 1 && heap.peek().value() > 0 ?
					new HeroAction.Buy( cell ) :
					new HeroAction.PickUp( cell );
				break;
			default:
				curAction = new HeroAction.OpenChest( cell );
			}

		} else if (Dungeon.level.map[cell] == Terrain.LOCKED_DOOR) {

			curAction = new HeroAction.Unlock( cell );

		} else if (Dungeon.level.map[cell] == Terrain.ALCHEMY) {

			curAction = new HeroAction.Alchemy( cell );

		} else if (Dungeon.level.getTransition( cell ) != null
				&& (Dungeon.level.visited[cell] || Dungeon.level.mapped[cell])) {

			curAction = new HeroAction.LvlTransition( cell );

		} else if (cell == pos) {

			// a tap on the hero's own cell: he searches around him, which also passes the time
			search( true );
			return false;

		} else if (Dungeon.level instanceof com.obletra.shatteredpixeldungeon.levels.ClockTowerBossLevel tower
				&& Dungeon.level.adjacent( pos, cell ) && tower.hasOrigamiWall( cell )) {

			// an origami wall next to the hero is cut down at once
			tower.chopOrigamiWallImmediate( this, cell );
			spendAndNext( attackDelay() );
			return false;

		} else {

			curAction = new HeroAction.Move( cell );
			lastAction = null;

		}

		return true;
	}

	// **************
	// *** Levels ***
	// **************

	public void earnExp( int exp, Class source ) {

		this.exp += exp;

		boolean levelUp = false;
		while (this.exp >= maxExp()) {
			this.exp -= maxExp();
			if (lvl < MAX_LEVEL) {
				lvl++;
				levelUp = true;

				// each level gained awakens one trait pick
				belongings.pendingTraitPicks++;

				updateHT( true );
				attackSkill++;
				defenseSkill++;

			} else {
				this.exp = 0;
			}
		}

		if (levelUp) {

			if (sprite != null) {
				GLog.p( Messages.get(this, "new_level") );
				sprite.showStatus( com.obletra.shatteredpixeldungeon.sprites.CharSprite.POSITIVE, Messages.get(Hero.class, "level_up") );
			}
		}
	}

	public int maxExp() {
		return maxExp( lvl );
	}

	public static int maxExp( int lvl ){
		return 5 + lvl * 5;
	}

	// *************
	// *** Death ***
	// *************

	@Override
	public void damage( int dmg, Object src ) {
		if (!(src instanceof Hunger) && damageInterrupt) {
			interrupt();
			resting = false;
		}

		if (src != null && belongings.armor() != null
				&& belongings.armor().hasGlyph( com.obletra.shatteredpixeldungeon.items.armor.glyphs.AntiMagic.class, this )
				&& com.obletra.shatteredpixeldungeon.items.armor.glyphs.AntiMagic.RESISTS.contains( src.getClass() )){
			dmg = Math.max( 0, dmg - com.obletra.shatteredpixeldungeon.items.armor.glyphs.AntiMagic.drRoll( this, belongings.armor().buffedLvl() ) );
		}

		// the crystal necklace shows its shell, turned toward the char or trap whose harm it lessens
		for (EquipTrinket t : belongings.activeTrinkets()) {
			if (t instanceof CrystalNecklace && src != null && (((CrystalNecklace)t).modifyResist( this, src.getClass(), 1f ) < 1f
					|| src instanceof Elements && CrystalNecklace.applyResist( ((Elements)src).getElement(), 0f ) > 0f)) {
				CrystalNecklaceFX.show( this, src );
			}
		}

		super.damage( dmg, src );
	}

	@Override
	public boolean isImmune( Class effect ) {
		if (effect == com.obletra.shatteredpixeldungeon.elemental.buffs.Burning.class
				&& belongings.armor() != null
				&& belongings.armor().hasGlyph( com.obletra.shatteredpixeldungeon.items.armor.glyphs.Brimstone.class, this )){
			return true;
		}
		return super.isImmune( effect );
	}

	@Override
	public void die( Object cause ) {

		curAction = null;

		if (cause instanceof Doom) {
			((Doom)cause).onDeath();
		}

		super.die( cause );

		// the player learns of the death by the game menu, which offers a new game and rankings
		GameScene.show( new com.obletra.shatteredpixeldungeon.windows.WndGame() );
	}

	// **************
	// *** Vision ***
	// **************

	// Updates the list of enemies the hero can see.
	public void checkVisibleMobs() {
		ArrayList<Mob> visible = new ArrayList<>();

		for (Mob m : Dungeon.level.mobs.toArray(new Mob[0])) {
			if (fieldOfView != null && m.pos >= 0 && m.pos < fieldOfView.length
					&& fieldOfView[ m.pos ] && (m.alignment == Alignment.ENEMY || m.isTargeting( this ))) {
				visible.add(m);
			}
		}

		visibleEnemies = visible;
	}

	// Enemies in view, nearest first is not guaranteed.
	public ArrayList<Mob> getVisibleEnemies(){
		return new ArrayList<>(visibleEnemies);
	}

	// Something that can kill the hero and then reports the death.
	public interface Doom {
		void onDeath();
	}
}
