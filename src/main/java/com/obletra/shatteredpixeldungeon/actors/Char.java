package com.obletra.shatteredpixeldungeon.actors;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.elemental.DamageType;
import com.obletra.shatteredpixeldungeon.elemental.Elements;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.levels.Terrain;
import com.obletra.shatteredpixeldungeon.levels.features.Door;
import com.obletra.shatteredpixeldungeon.mechanics.combat.DamageMitigationPipeline;
import com.obletra.shatteredpixeldungeon.mechanics.combat.DamageVisualResolver;
import com.obletra.shatteredpixeldungeon.mechanics.combat.ElementalAdhesionService;
import com.obletra.shatteredpixeldungeon.mechanics.damagedis.DamageBreakdown;
import com.obletra.shatteredpixeldungeon.mechanics.damagedis.DamageDispatcher;
import com.obletra.shatteredpixeldungeon.mechanics.damagedis.DamageInterceptor;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.obletra.shatteredpixeldungeon.weather.WeatherManager;
import com.watabou.utils.Bundlable;
import com.watabou.utils.Bundle;
import com.watabou.utils.Random;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A creature on the level: the hero, mobs and NPCs. Holds position, health, buffs, alignment and
 * properties, and resolves attacks and damage.
 */
public abstract class Char extends Actor {

	public int pos = 0;

	public CharSprite sprite;

	public int HT;
	public int HP;

	// Extra hit points above HT, drained before HP.
	public int extraHP = 0;

	protected float baseSpeed	= 1;

	public int paralysed	    = 0;
	public boolean rooted		= false;
	public boolean flying		= false;
	public int invisible		= 0;

	// Set while a big mob has swallowed this char.
	public boolean engulfed     = false;

	public Alignment alignment;

	public int viewDistance	= 8;

	public boolean[] fieldOfView = null;

	// Flags for the health indicator: the shield or damage-over-time display must be recomputed.
	public boolean needsShieldUpdate = true;
	public boolean needsIncomingDOTUpdate = true;

	// The breakdown shown with the next damage number; consumed by damage().
	public DamageBreakdown nextDamageBreakdown = null;

	// Layers of each element stuck to this char, by element key.
	public HashMap<String, Float> ElementAhesion = new HashMap<>();

	// The id of the last char that attacked this one (0 before any attack).
	public int LastAttacker = 0;

	// Set by the hero's firearm actions: whether the last action was a firearm shot.
	public boolean lastActionWasFirearm = false;
	public boolean settingLastActionWasFirearm = false;

	// While buffs are restored from a save, buffs skip their attach effects.
	public static boolean RESTORING_BUFFS = false;

	public static final int INFINITE_ACCURACY = 1_000_000;
	public static final int INFINITE_EVASION = 1_000_000;

	private final LinkedHashSet<Buff> buffs = new LinkedHashSet<>();

	private final List<DamageInterceptor> interceptors = new CopyOnWriteArrayList<>();

	// Resistance (or weakness when negative) to elements and damage types, by key.
	protected final HashMap<String, Float> elementalResistance = new HashMap<>();

	// Multiplies the defense skill; changed by debuffs such as fragility.
	private float defenseMultiplier = 1f;

	protected final HashSet<Class> immunities = new HashSet<>();
	protected final HashSet<Property> properties = new HashSet<>();

	@Override
	protected boolean act() {
		if (fieldOfView == null || fieldOfView.length != Dungeon.level.length()){
			fieldOfView = new boolean[Dungeon.level.length()];
		}
		Dungeon.level.updateFieldOfView( this, fieldOfView );
		return false;
	}

	public String name(){
		return Messages.get(this, "name");
	}

	/**
	 * c (usually the hero) steps onto this char's cell and the two swap places, taking c a move's
	 * time. A char on a cell c could not stand on, or a swap that would put a large char outside
	 * open space, leaves both where they are. The interaction counts as done either way.
	 */
	public boolean interact( Char c ){

		if (!Dungeon.level.passable[pos] && !c.flying){
			return true;
		}

		if ((hasProp( this, Property.LARGE ) && !Dungeon.level.openSpace[c.pos])
				|| (hasProp( c, Property.LARGE ) && !Dungeon.level.openSpace[pos])){
			return true;
		}

		int myPos = pos;
		int theirPos = c.pos;

		if (sprite != null) sprite.move( myPos, theirPos );
		move( theirPos );

		if (c.sprite != null) c.sprite.move( theirPos, myPos );
		c.move( myPos );

		c.spend( 1 / c.speed() );

		if (c == Dungeon.hero){
			Dungeon.observe();
		}

		return true;
	}

	protected static final String POS           = "pos";
	protected static final String TAG_HP        = "HP";
	protected static final String TAG_HT        = "HT";
	protected static final String TAG_EXTRA_HP  = "extra_hp";
	protected static final String BUFFS	        = "buffs";
	protected static final String ELEMENT_KEYS  = "element_keys";
	protected static final String ELEMENT_VALUES= "element_values";
	protected static final String DEF_MULT      = "defense_multiplier";

	@Override
	public void storeInBundle( Bundle bundle ) {

		super.storeInBundle( bundle );

		bundle.put( POS, pos );
		bundle.put( TAG_HP, HP );
		bundle.put( TAG_HT, HT );
		bundle.put( TAG_EXTRA_HP, extraHP );
		bundle.put( BUFFS, buffs );
		bundle.put( DEF_MULT, defenseMultiplier );

		String[] keys = new String[ElementAhesion.size()];
		float[] values = new float[ElementAhesion.size()];
		int i = 0;
		for (Map.Entry<String, Float> e : ElementAhesion.entrySet()){
			keys[i] = e.getKey();
			values[i] = e.getValue();
			i++;
		}
		bundle.put( ELEMENT_KEYS, keys );
		bundle.put( ELEMENT_VALUES, values );
	}

	@Override
	public void restoreFromBundle( Bundle bundle ) {

		super.restoreFromBundle( bundle );

		pos = bundle.getInt( POS );
		HP = bundle.getInt( TAG_HP );
		HT = bundle.getInt( TAG_HT );
		extraHP = bundle.getInt( TAG_EXTRA_HP );
		if (bundle.contains( DEF_MULT )) defenseMultiplier = bundle.getFloat( DEF_MULT );

		ElementAhesion.clear();
		if (bundle.contains( ELEMENT_KEYS )){
			String[] keys = bundle.getStringArray( ELEMENT_KEYS );
			float[] values = bundle.getFloatArray( ELEMENT_VALUES );
			for (int i = 0; i < keys.length && i < values.length; i++){
				ElementAhesion.put( keys[i], values[i] );
			}
		}

		RESTORING_BUFFS = true;
		try {
			for (Bundlable b : bundle.getCollection( BUFFS )) {
				if (b != null) {
					((Buff)b).attachTo( this );
				}
			}
		} finally {
			RESTORING_BUFFS = false;
		}
	}

	public boolean attack( Char enemy ){
		return attack(enemy, 1f, 0f, 1f);
	}

	/**
	 * One attack on enemy: a hit roll, then damage (rolled, times dmgMulti, plus dmgBonus, less
	 * the enemy's armour), procs and the enemy's damage. accMulti scales the accuracy.
	 * Returns whether the attack hit.
	 */
	public boolean attack( Char enemy, float dmgMulti, float dmgBonus, float accMulti ) {

		if (enemy == null) return false;

		boolean visibleFight = Dungeon.level.heroFOV[pos] || Dungeon.level.heroFOV[enemy.pos];

		if (enemy.isInvulnerable(getClass())) {

			if (visibleFight && enemy.sprite != null) {
				enemy.sprite.showStatus( CharSprite.POSITIVE, Messages.get(this, "invulnerable") );
			}

			return false;

		} else if (hit( this, enemy, accMulti )) {

			GameHooks.setCurrentAttacker( this );
			int dr = Math.round( effectiveDefenseRoll( enemy ) * (1f - armorIgnoreRatio()) );

			int dmg = damageRoll();

			float dmgf = dmg * dmgMulti + dmgBonus;

			int effectiveDamage = Math.max( Math.round(dmgf) - dr, 0 );

			if (this instanceof Hero){
				effectiveDamage = GameHooks.triggerDamageDealt( (Hero)this, enemy, effectiveDamage );
			} else if (alignment == Alignment.ALLY){
				effectiveDamage = GameHooks.triggerAllyAttack( this, enemy, effectiveDamage );
			}

			effectiveDamage = attackProc( enemy, effectiveDamage );
			effectiveDamage = enemy.defenseProc( this, effectiveDamage );
			GameHooks.setCurrentAttacker( null );

			// a dust form's proc plays its own hit sound instead
			if (visibleFight && !(this instanceof Hero && com.obletra.shatteredpixeldungeon.items.traits.DustManipulationTrait.consumeDustSoundSuppression( (Hero)this ))) {
				com.watabou.noosa.audio.Sample.INSTANCE.play( com.obletra.shatteredpixeldungeon.Assets.Sounds.HIT, 1, Random.Float(0.87f, 1.15f) );
			}

			// the procs may already have killed the enemy; then it takes no more damage
			if (!enemy.isAlive()){
				return true;
			}

			enemy.LastAttacker = id();
			int hpBefore = enemy.HP;
			enemy.damage( effectiveDamage, this );
			int removed = Math.max(0, hpBefore - Math.max(0, enemy.HP));

			if (this instanceof Hero){
				GameHooks.triggerHeroDealtDamage( (Hero)this, enemy, effectiveDamage );
				GameHooks.triggerHeroRemovedHP( (Hero)this, enemy, removed );
				if (!enemy.isAlive()){
					GameHooks.triggerHeroKill( (Hero)this, enemy );
				}
			} else if (alignment == Alignment.ALLY){
				GameHooks.triggerAllyDealtDamage( this, enemy, effectiveDamage );
			}

			if (enemy.sprite != null) {
				enemy.sprite.bloodBurstA( sprite != null ? sprite.center() : enemy.sprite.center(), effectiveDamage );
				enemy.sprite.flash();
			}

			if (!enemy.isAlive()) {
				if (enemy == Dungeon.hero && this != Dungeon.hero) {
					Dungeon.fail( this );
					GLog.n( Messages.capitalize(Messages.get(Char.class, "kill", name())) );
				} else if (this == Dungeon.hero && visibleFight) {
					GLog.i( Messages.capitalize(Messages.get(Char.class, "defeat", enemy.name())) );
				}
			}

			return true;

		} else {

			if (enemy == Dungeon.hero){
				GameHooks.triggerHeroDodge( (Hero)enemy, this );
			}

			if (visibleFight && enemy.sprite != null) {
				String defense = enemy.defenseVerb();
				enemy.sprite.showStatus( CharSprite.NEUTRAL, defense );
			}

			return false;

		}
	}

	public static int effectiveDefenseRoll( Char defender ){
		return defender.drRoll();
	}

	// Whether an attack (a physical or a magic one) of attacker lands on defender.
	public static boolean hit( Char attacker, Char defender, boolean magic ) {
		return hit( attacker, defender, 1f );
	}

	/**
	 * The hit roll: a random share of the attacker's accuracy against a random share of the
	 * defender's evasion. Infinite accuracy always hits, infinite evasion always misses.
	 */
	protected static boolean hit( Char attacker, Char defender, float accMulti ) {
		if (GameHooks.isInterceptHitGuaranteed( attacker, defender )) return true;

		float acuStat = attacker.attackSkill( defender );
		float defStat = defender.defenseSkill( attacker );

		//invisible chars always hit (for the hero this is surprise attacking)
		if (attacker.invisible > 0 && attacker.canSurpriseAttack()){
			acuStat = INFINITE_ACCURACY;
		}

		//if accuracy or evasion are large enough, treat them as infinite.
		if (defStat >= INFINITE_EVASION){
			return false;
		} else if (acuStat >= INFINITE_ACCURACY){
			return true;
		}

		float acuRoll = Random.Float( acuStat );
		if (attacker.buff( com.obletra.shatteredpixeldungeon.actors.buffs.Bless.class ) != null) acuRoll *= 1.25f;
		if (attacker.buff( com.obletra.shatteredpixeldungeon.actors.buffs.Hex.class ) != null)   acuRoll *= 0.8f;
		if (attacker.buff( com.obletra.shatteredpixeldungeon.actors.buffs.Daze.class ) != null)  acuRoll *= 0.5f;
		for (com.obletra.shatteredpixeldungeon.actors.buffs.ChampionEnemy buff : attacker.buffs( com.obletra.shatteredpixeldungeon.actors.buffs.ChampionEnemy.class )){
			acuRoll *= buff.evasionAndAccuracyFactor();
		}
		acuRoll *= com.obletra.shatteredpixeldungeon.actors.buffs.AscensionChallenge.statModifier( attacker );
		acuRoll *= accMulti;

		float defRoll = Random.Float( defStat );
		if (defender.buff( com.obletra.shatteredpixeldungeon.actors.buffs.Bless.class ) != null) defRoll *= 1.25f;
		if (defender.buff( com.obletra.shatteredpixeldungeon.actors.buffs.Hex.class ) != null)   defRoll *= 0.8f;
		if (defender.buff( com.obletra.shatteredpixeldungeon.actors.buffs.Daze.class ) != null)  defRoll *= 0.5f;
		for (com.obletra.shatteredpixeldungeon.actors.buffs.ChampionEnemy buff : defender.buffs( com.obletra.shatteredpixeldungeon.actors.buffs.ChampionEnemy.class )){
			defRoll *= buff.evasionAndAccuracyFactor();
		}
		defRoll *= com.obletra.shatteredpixeldungeon.actors.buffs.AscensionChallenge.statModifier( defender );
		if (defender == Dungeon.hero) defRoll *= com.obletra.shatteredpixeldungeon.items.trinkets.FerretTuft.evasionMultiplier();
		defRoll *= defender.getDefenseMultiplier();

		return acuRoll >= defRoll;
	}

	public int attackSkill( Char target ) {
		return 0;
	}

	public int defenseSkill( Char enemy ) {
		return 0;
	}

	public String defenseVerb() {
		return Messages.get(this, "def_verb");
	}

	public int drRoll() {
		return 0;
	}

	// The share (0-1) of its enemy's armour roll that this char's blows ignore.
	public float armorIgnoreRatio() {
		return 0f;
	}

	public int damageRoll() {
		return 1;
	}

	//TODO it would be nice to have a pre-armor and post-armor proc.
	// atm attack is always post-armor and defence is already pre-armor

	public int attackProc( Char enemy, int damage ) {
		return damage;
	}

	public int defenseProc( Char enemy, int damage ) {
		return damage;
	}

	// Whether this char's attacks from invisibility always land.
	public boolean canSurpriseAttack(){
		return true;
	}

	public float speed() {
		return baseSpeed;
	}

	// Time an attack takes.
	public float attackDelay() {
		return TICK;
	}

	public int distance( Char other ) {
		return Dungeon.level.distance( pos, other.pos );
	}

	private int incomingDOT = 0;

	// The damage the char's damage-over-time buffs will still deal, for the health bars.
	// Recomputed when a buff flags needsIncomingDOTUpdate.
	public int incomingDOT() {
		if (needsIncomingDOTUpdate) {
			int total = 0;
			for (Buff b : buffs()) {
				if (b instanceof Buff.DOTbuff) {
					total += b.totalIncomingDMG();
				}
			}
			incomingDOT = total;
			needsIncomingDOTUpdate = false;
		}
		return incomingDOT;
	}

	// Shielding that absorbs damage before HP (shield buffs plus hook-added shielding).
	public int shielding(){
		int shielding = 0;
		for (com.obletra.shatteredpixeldungeon.actors.buffs.ShieldBuff s : buffs(com.obletra.shatteredpixeldungeon.actors.buffs.ShieldBuff.class)){
			shielding += s.shielding();
		}
		return GameHooks.triggerShieldingValue( this, shielding );
	}

	// The extra HP this char holds above HT, including hook-granted max HP.
	public int extraHP(){
		return extraHP + GameHooks.getExtraHP( this );
	}

	public void addExtraHP( int amount ){
		if (amount <= 0) return;
		extraHP += amount;
		needsShieldUpdate = true;
		GameHooks.triggerExtraHPAdded( this, amount );
	}

	// Removes up to amount extra HP; returns what was removed.
	public int reduceExtraHP( int amount ){
		int removed = Math.max(0, Math.min( amount, extraHP ));
		extraHP -= removed;
		needsShieldUpdate = true;
		GameHooks.triggerExtraHPLost( this, removed );
		return removed;
	}

	// Melee classes whose damage shows the melee icon.
	protected static final java.util.Set<Class> MELEE_CLASSES = new HashSet<>();

	/**
	 * Takes dmg from src: interceptors, immunities and resistances, then shields, extra HP and HP,
	 * the floating damage number, and death when HP runs out.
	 */
	public void damage( int dmg, Object src ) {

		if (!isAlive() || dmg < 0) {
			return;
		}

		Class<?> srcClass = src instanceof Class ? (Class<?>)src : (src != null ? src.getClass() : null);

		if (srcClass != null && isInvulnerable(srcClass)){
			if (sprite != null) sprite.showStatus(CharSprite.POSITIVE, Messages.get(this, "invulnerable"));
			return;
		}

		dmg = DamageDispatcher.dispatch( this, src, dmg );

		if (srcClass != null) {
			if (isImmune(srcClass)) {
				dmg = 0;
			} else {
				dmg = Math.round(dmg * resist(srcClass));
			}
		}

		String element = src instanceof Elements ? ((Elements) src).getElement() : null;
		String damageType = src instanceof DamageType ? ((DamageType) src).getDamageType() : null;

		if (element != null) dmg = Math.round(dmg * WeatherManager.getElementalDamageMultiplier(element));
		if (element != null){
			dmg = Math.max(0, Math.round(dmg * (1f - getElementalResistance(element))));
		}
		if (damageType != null && elementalResistance.containsKey(damageType)){
			dmg = Math.max(0, Math.round(dmg * (1f - getElementalResistance(damageType))));
		}

		if (this instanceof Hero){
			// a hook may intercept the hit; the mark stays for the caller to consume
			GameHooks.clearHeroDamageIntercepted();
			dmg = GameHooks.triggerDamageTaken( (Hero)this, src, dmg );
			if (dmg <= 0 && GameHooks.isHeroDamageIntercepted()){
				return;
			}
		}

		dmg = Math.max(0, dmg);

		DamageVisualResolver.VisualStyle visual = DamageVisualResolver.resolveBaseVisual(
				this, src, srcClass, damageType, MELEE_CLASSES);
		ElementalAdhesionService.applyAdhesionAndUpdateVisual( this, src, dmg, element, visual );

		DamageMitigationPipeline.MitigationResult result =
				DamageMitigationPipeline.applyMitigationAndHpLoss( this, src, dmg );
		needsShieldUpdate = true;

		int hpLost = Math.max(0, result.hpBeforeLoss - HP);
		if (this instanceof Hero && hpLost > 0){
			GameHooks.triggerHeroHPLost( (Hero)this, src, hpLost );
		}

		int shown = result.remainingDmg + result.shielded + result.extraLost;
		if (sprite != null && (shown > 0 || dmg == 0)) {
			int iconMod = -1;
			if (damageType != null && com.obletra.shatteredpixeldungeon.elemental.DamageTypeKind.fromKey(damageType) != null){
				iconMod = com.obletra.shatteredpixeldungeon.elemental.DamageTypeKind.fromKey(damageType).floatingIcon();
			}
			int color = DamageVisualResolver.finalizeIconAndResolveColor( visual, iconMod );
			String text = nextDamageBreakdown != null ? nextDamageBreakdown.format( shown ) : Integer.toString( shown );
			sprite.showStatusWithIcon( color == -1 ? CharSprite.NEGATIVE : color, text, visual.icon );
		}
		nextDamageBreakdown = null;

		if (HP < 0) HP = 0;

		if (!isAlive()) {
			if (!GameHooks.triggerCharDie( this, src )) {
				die( src );
			}
		}
	}

	// Lets subclasses cap how much HP one hit can take; returns the HP loss to apply.
	public int capHPLoss( int hpLoss, Object src ){
		return hpLoss;
	}

	public int applyCapHPLoss( int hpLoss, Object src ){
		return Math.max(0, capHPLoss( hpLoss, src ));
	}

	public void destroy() {
		HP = 0;
		Actor.remove( this );
	}

	// Death: the char leaves the level; its buffs end, except those that last through a revival.
	public void die( Object src ) {
		destroy();
		for (Buff buff : buffs()) {
			if (!buff.revivePersists) buff.detach();
		}
		if (src != null && src != this){
			GameHooks.triggerEnemyKilled( this, src );
		}
		if (sprite != null) sprite.die();
	}

	public boolean isAlive() {
		return HP > 0;
	}

	// Alive and taking turns on the present level.
	public boolean isActive() {
		return isAlive() && Actor.chars.contains( this );
	}

	@Override
	public void spend( float time ) {
		super.spend( time / actionTimeScale() );
	}

	// How fast this char acts: below 1 its actions take longer. Slow halves it, chill scales it,
	// and the hooks apply sticky and binding effects.
	protected float actionTimeScale(){
		float timeScale = 1f;
		if (buff( com.obletra.shatteredpixeldungeon.actors.buffs.Slow.class ) != null) {
			timeScale *= 0.5f;
		} else if (buff( com.obletra.shatteredpixeldungeon.elemental.buffs.Chill.class ) != null) {
			timeScale *= buff( com.obletra.shatteredpixeldungeon.elemental.buffs.Chill.class ).speedFactor();
		}
		return Math.max( 0.01f, GameHooks.triggerActionTimeScale( this, timeScale ) );
	}

	// How hard this char is to notice.
	public float stealth() {
		return 0;
	}

	public synchronized LinkedHashSet<Buff> buffs() {
		return new LinkedHashSet<>(buffs);
	}

	@SuppressWarnings("unchecked")
	//returns all buffs assignable from the given buff class
	public synchronized <T extends Buff> HashSet<T> buffs( Class<T> c ) {
		HashSet<T> filtered = new HashSet<>();
		for (Buff b : buffs) {
			if (c.isInstance( b )) {
				filtered.add( (T)b );
			}
		}
		return filtered;
	}

	@SuppressWarnings("unchecked")
	//returns an instance of the specific buff class, if it exists. Not just assignable
	public synchronized <T extends Buff> T buff( Class<T> c ) {
		for (Buff b : buffs) {
			if (b.getClass() == c) {
				return (T)b;
			}
		}
		return null;
	}

	// Number of buffs this char holds.
	public synchronized int buffCount() {
		return buffs.size();
	}

	public synchronized boolean isCharmedBy( Char ch ) {
		int chID = ch.id();
		for (Buff b : buffs) {
			if (b instanceof com.obletra.shatteredpixeldungeon.actors.buffs.Charm
					&& ((com.obletra.shatteredpixeldungeon.actors.buffs.Charm)b).object == chID) {
				return true;
			}
		}
		return false;
	}

	// Attaches a buff; returns false when it was refused.
	public synchronized boolean add( Buff buff ) {

		if (GameHooks.triggerBuffAdd( this, buff )){
			return false;
		}

		buffs.add( buff );
		if (Actor.chars.contains(this)) Actor.add( buff );

		needsShieldUpdate = true;
		needsIncomingDOTUpdate = true;

		if (sprite != null && buff.announced) {
			switch (buff.type) {
				case POSITIVE:
					sprite.showStatus(CharSprite.POSITIVE, Messages.titleCase(buff.name()));
					break;
				case NEGATIVE:
					sprite.showStatus(CharSprite.NEGATIVE, Messages.titleCase(buff.name()));
					break;
				case NEUTRAL:
				default:
					sprite.showStatus(CharSprite.NEUTRAL, Messages.titleCase(buff.name()));
					break;
			}
		}

		if (this == Dungeon.hero) com.obletra.shatteredpixeldungeon.ui.BuffIndicator.refreshHero();

		return true;

	}

	public synchronized boolean remove( Buff buff ) {

		boolean removed = buffs.remove( buff );
		Actor.remove( buff );

		needsShieldUpdate = true;
		needsIncomingDOTUpdate = true;

		if (this == Dungeon.hero) com.obletra.shatteredpixeldungeon.ui.BuffIndicator.refreshHero();

		return removed;
	}

	public synchronized void remove( Class<? extends Buff> buffClass ) {
		for (Buff buff : buffs( buffClass )) {
			remove( buff );
		}
	}

	// A char that leaves the queue takes its buffs' turns with it.
	@Override
	protected synchronized void onRemove() {
		for (Buff buff : buffs.toArray(new Buff[0])) {
			Actor.remove( buff );
		}
	}

	// Tints the sprite.
	public void tint( int color, float strength ){
		if (sprite != null) sprite.tint( color, strength );
	}

	// ****************
	// *** Defense ****
	// ****************

	public float getDefenseMultiplier(){
		return defenseMultiplier;
	}

	public void setDefenseMultiplier( float value ){
		defenseMultiplier = value;
	}

	public void multiplyDefenseMultiplier( float factor ){
		defenseMultiplier *= factor;
	}

	// *************************
	// *** Damage intercepts ***
	// *************************

	public void registerInterceptor( DamageInterceptor interceptor ){
		if (!interceptors.contains( interceptor )) interceptors.add( interceptor );
	}

	public void unregisterInterceptor( DamageInterceptor interceptor ){
		interceptors.remove( interceptor );
	}

	public List<DamageInterceptor> getInterceptors(){
		return interceptors;
	}

	// **************************
	// *** Elemental adhesion ***
	// **************************

	// Layers of the given element currently on this char.
	public float getElementAhesion( String element ){
		Float v = ElementAhesion.get( element );
		return v == null ? 0f : v;
	}

	public void setElementalResistance( String key, float value ){
		elementalResistance.put( key, value );
	}

	public float getElementalResistance( String key ){
		return getElementalResistance( key, true );
	}

	// Resistance to an element or damage type; 0.3 takes 30% less, -0.3 takes 30% more.
	public float getElementalResistance( String key, boolean includeEnchantments ){
		Float v = elementalResistance.get( key );
		return v == null ? 0f : v;
	}

	// ****************
	// *** Movement ***
	// ****************

	public void move( int step ) {
		move( step, true );
	}

	//travelling may be false when a character is moving instantaneously, such as via teleportation
	public void move( int step, boolean travelling ) {

		int oldPos = pos;

		// Leaving an open door lets it close.
		if (Dungeon.level.map[pos] == Terrain.OPEN_DOOR) {
			Door.leave( pos );
		}

		pos = step;

		if (this != Dungeon.hero && sprite != null) {
			sprite.visible = Dungeon.level.heroFOV[pos];
		}

		Dungeon.level.occupyCell(this );

		// a step on snow leaves a footprint
		if (travelling) com.obletra.shatteredpixeldungeon.weather.visual.SnowFootprintManager.onCharStep( this, oldPos, pos );

		GameHooks.triggerCharMove( this, oldPos, pos );
		GameHooks.onEiffelStep( this, oldPos, pos );
	}

	public void onAttackComplete() {
		next();
	}

	public void onOperateComplete() {
		next();
	}

	// *******************
	// *** Immunities ***
	// *******************

	// Damage multiplier against a source class: halved by each buff that resists it.
	public float resist( Class effect ){
		float result = 1f;
		for (Buff b : buffs()){
			for (Class c : b.resistances()){
				if (c.isAssignableFrom(effect)){
					result *= 0.5f;
				}
			}
		}
		result *= com.obletra.shatteredpixeldungeon.items.rings.RingOfElements.resist( this, effect );
		if (this instanceof Hero){
			result = GameHooks.triggerResistModifier( (Hero)this, effect, result );
		}
		return result;
	}

	public boolean isImmune(Class effect ){
		for (Class c : immunities){
			if (c.isAssignableFrom(effect)){
				return true;
			}
		}
		return false;
	}

	//similar to isImmune, but only factors in damage.
	//Is used in AI decision-making
	public boolean isInvulnerable( Class effect ){
		return buff( com.obletra.shatteredpixeldungeon.actors.buffs.Invulnerability.class ) != null
				|| com.obletra.shatteredpixeldungeon.custom.testmode.TestModeBridge.hasImmortalShield( this );
	}

	public HashSet<Property> properties() {
		return new HashSet<>(properties);
	}

	public static boolean hasProp( Char ch, Property p){
		return (ch != null && ch.properties().contains(p));
	}

	// Whether the cell holds ice that projectiles skim over instead of water.
	public static boolean isIceCell( int cell ){
		Level level = Dungeon.level;
		if (level == null || cell < 0 || cell >= level.length()) return false;
		return level.water[cell] && WeatherManager.isWaterFrozen();
	}

	public enum Property{
		BOSS,
		MINIBOSS,
		BOSS_MINION,
		UNDEAD,
		DEMONIC,
		INORGANIC,
		FIERY,
		ICY,
		ACIDIC,
		ELECTRIC,
		LARGE,
		IMMOVABLE,
		STATIC,
		BEAST,
		AQUATIC
	}

	public enum Alignment{
		ENEMY,
		NEUTRAL,
		ALLY
	}
}
