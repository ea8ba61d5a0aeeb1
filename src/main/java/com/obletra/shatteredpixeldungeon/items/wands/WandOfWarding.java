package com.obletra.shatteredpixeldungeon.items.wands;

import com.obletra.shatteredpixeldungeon.Assets;
import com.obletra.shatteredpixeldungeon.Badges;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.mobs.npcs.NPC;
import com.obletra.shatteredpixeldungeon.effects.CellEmitter;
import com.obletra.shatteredpixeldungeon.effects.Speck;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.MagesStaff;
import com.obletra.shatteredpixeldungeon.mechanics.Ballistica;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.obletra.shatteredpixeldungeon.sprites.CrystalWardSprite;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Bundle;
import com.watabou.utils.Random;

/**
 * A wand that raises wards: a zap at an empty cell places a ward there, a zap at a ward makes it
 * stronger (or heals it once no more ward energy is free), and a zap at an enemy hurts it. Each
 * ward costs ward energy (its energyCost()); the wand holds maxSentries(level) of it in all.
 * Wards are immobile allies that zap the enemies they see.
 */
public class WandOfWarding extends Wand {

	{
		image = ItemSpriteSheet.WAND_HOLDER;

		collisionProperties = Ballistica.STOP_TARGET | Ballistica.STOP_SOLID | Ballistica.STOP_CHARS;
	}

	//whether the zap being made may raise or strengthen a ward (else it only heals one)
	protected boolean wardAvailable = true;

	//the ward energy the wand holds at a level
	public int maxSentries( int level ){
		return 2 + level;
	}

	//the ward energy the user's wards take now
	protected int usedWardEnergy(){
		int energy = 0;
		for (Char ch : Actor.chars()) {
			if (ch instanceof Ward && ch.isAlive() && ch.alignment == Char.Alignment.ALLY) {
				energy += ((Ward) ch).energyCost();
			}
		}
		return energy;
	}

	//a fresh ward for this wand
	public Ward newWard(){
		Ward ward = new Ward();
		ward.wandLevel = buffedLvl();
		return ward;
	}

	@Override
	public boolean tryToZap( Hero owner, int target ) {
		Ballistica bolt = new Ballistica( owner.pos, target, collisionProperties( target ) );
		Char ch = Actor.findChar( bolt.collisionPos );

		int freeEnergy = maxSentries( buffedLvl() ) - usedWardEnergy();

		if (ch instanceof Ward) {
			//a stronger ward takes one more energy; without it the ward is healed instead
			wardAvailable = freeEnergy >= 1;
		} else if (ch == null || ch.alignment != Char.Alignment.ENEMY) {
			if (freeEnergy < 1) {
				GLog.w( Messages.get( this, "no_more_wards", usedWardEnergy(), maxSentries( buffedLvl() ) ) );
				return false;
			}
			wardAvailable = true;
		}

		return super.tryToZap( owner, target );
	}

	@Override
	public void onZap( Ballistica bolt ) {
		int cell = bolt.collisionPos;
		Char ch = Actor.findChar( cell );

		if (ch != null && !(ch instanceof Ward)) {
			if (ch.alignment == Char.Alignment.ENEMY) {
				int dmg = zapDamage();
				wandProc( ch, chargesPerCast() );
				hit( ch, dmg );
				onEnemyHit( ch, dmg );
				return;
			}

			//another char is in the way: the ward goes to the cell before it
			if (bolt.dist > 1) {
				cell = bolt.path.get( bolt.dist - 1 );
			}
			ch = Actor.findChar( cell );
			if (ch != null && !(ch instanceof Ward)) {
				GLog.w( Messages.get( this, "bad_location" ) );
				Dungeon.level.pressCell( bolt.collisionPos );
				return;
			}
		}

		if (ch != null) {
			if (wardAvailable) {
				((Ward) ch).upgrade( buffedLvl() );
			} else {
				((Ward) ch).wandHeal( buffedLvl() );
			}
			((Ward) ch).spawnBurstParticles();
		} else if (!Dungeon.level.passable[cell]) {
			GLog.w( Messages.get( this, "bad_location" ) );
			Dungeon.level.pressCell( cell );
		} else {
			Ward ward = newWard();
			ward.pos = cell;
			GameScene.add( ward, 1 );
			Dungeon.level.occupyCell( ward );
			ward.spawnBurstParticles();
			Dungeon.level.pressCell( cell );
		}
	}

	//the damage of a zap that hits an enemy instead of raising a ward
	public int zapDamage(){
		return Hero.heroDamageIntRange( 2 + buffedLvl(), 6 + 3 * buffedLvl() );
	}

	//the look of a zap hitting an enemy
	public void onEnemyHit( Char enemy, int damage ){
		CellEmitter.center( enemy.pos ).burst( Speck.factory( Speck.LIGHT ), 4 );
		Sample.INSTANCE.play( Assets.Sounds.HIT_MAGIC, 0.8f, Random.Float( 0.9f, 1.1f ) );
	}

	@Override
	public int zapMissileType() {
		return 7;
	}

	@Override
	public void onHit( MagesStaff staff, Char attacker, Char defender, int damage ) {
		//a staff hit feeds the user's wards
		for (Char ch : Actor.chars().toArray( new Char[0] )) {
			if (ch instanceof Ward && ch.isAlive() && ch.alignment == attacker.alignment) {
				onStaffProc( (Ward) ch, staff, attacker, defender );
			}
		}
	}

	//what a staff hit does to one of the user's wards: it heals a little
	public void onStaffProc( Ward ward, MagesStaff staff, Char attacker, Char defender ){
		ward.wandHeal( staff.buffedLvl(), 0.5f );
	}

	@Override
	public void staffFx( MagesStaff.StaffParticle particle ) {
		particle.color( 0x8822FF );
		particle.am = 0.3f;
		particle.setLifespan( 3f );
		particle.speed.polar( Random.Float( 6.283185f ), 0.3f );
		particle.setSize( 1f, 2f );
		particle.radiateXY( 2.5f );
	}

	@Override
	public String statsDesc() {
		return Messages.get( this, "stats_desc", maxSentries( levelKnown ? buffedLvl() : 0 ) );
	}

	@Override
	public String upgradeStat1( int level ) {
		return (2 + level) + "-" + (6 + 3 * level);
	}

	@Override
	public String upgradeStat2( int level ) {
		return Integer.toString( maxSentries( level ) );
	}

	/**
	 * A ward: an immobile ally that zaps the enemies it can see. Zapping it with its wand raises
	 * its tier (more health, sight and zap strength), up to tier 6, or heals it. Each zap spends
	 * zapSelfDamage() of its health; a ward that runs out crumbles.
	 */
	public static class Ward extends NPC {

		public int tier = 1;
		protected int wandLevel = 1;

		//how many times the ward has zapped
		protected int totalZaps = 0;

		{
			spriteClass = CrystalWardSprite.class;

			alignment = Char.Alignment.ALLY;
			state = WANDERING;

			properties.add( Char.Property.IMMOVABLE );
			properties.add( Char.Property.INORGANIC );

			viewDistance = 3;

			HT = HP = healthForTier( 1 );
		}

		//the health of a ward of a tier
		protected static int healthForTier( int tier ){
			return 10 + 5 * (tier - 1) * tier;
		}

		public void upgrade( int wandLevel ){
			if (this.wandLevel < wandLevel){
				this.wandLevel = wandLevel;
			}

			if (tier < 6){
				tier++;
				viewDistance++;
				int oldHT = HT;
				HT = healthForTier( tier );
				HP += HT - oldHT;
				if (sprite != null) {
					sprite.showStatus( CharSprite.POSITIVE, Messages.get( this, "tier_up" ) );
				}
			} else {
				wandHeal( wandLevel );
			}
		}

		public void wandHeal( int wandLevel ){
			wandHeal( wandLevel, 1f );
		}

		public void wandHeal( int wandLevel, float healFactor ){
			if (this.wandLevel < wandLevel){
				this.wandLevel = wandLevel;
			}

			int heal = Math.round( (5 + 2 * this.wandLevel) * healFactor );
			heal = Math.min( heal, HT - HP );
			if (heal > 0) {
				HP += heal;
				if (sprite != null) {
					sprite.showStatus( CharSprite.POSITIVE, Integer.toString( heal ) );
				}
			}
		}

		//the ward energy of the wand this ward takes
		public int energyCost(){
			return Math.min( tier, 3 );
		}

		//the health a zap costs the ward
		public int zapSelfDamage(){
			return Math.max( 1, HT / (2 + 2 * tier) );
		}

		public int calcZapDamage(){
			return Random.NormalIntRange( 2 + wandLevel, 8 + 4 * wandLevel );
		}

		//what a ward that kills the hero is recorded as
		public Class<?> getDeathCause(){
			return WandOfWarding.class;
		}

		//the look of a zap landing
		public void onZapHit( Char enemy, int dmg ){
			if (enemy.sprite != null && enemy.sprite.visible) {
				enemy.sprite.emitter().burst( Speck.factory( Speck.LIGHT ), 2 );
			}
		}

		public void spawnBurstParticles(){
			CellEmitter.center( pos ).burst( Speck.factory( Speck.LIGHT ), 6 );
		}

		@Override
		public boolean canAttack( Char enemy ) {
			return Dungeon.level.distance( pos, enemy.pos ) <= viewDistance
					&& new Ballistica( pos, enemy.pos, Ballistica.MAGIC_BOLT ).collisionPos == enemy.pos;
		}

		@Override
		public boolean doAttack( Char enemy ) {
			this.enemy = enemy;
			boolean visible = Dungeon.level.heroFOV[pos] || Dungeon.level.heroFOV[enemy.pos];
			if (visible && sprite != null) {
				sprite.zap( enemy.pos );
			} else {
				zap();
			}
			//with the zap shown, the sprite's callback ends the turn
			return !visible;
		}

		public void zap() {
			spend( 1f );

			if (enemy != null && enemy.isAlive()) {
				int dmg = calcZapDamage();
				enemy.damage( dmg, this );
				if (enemy.isAlive()) {
					Wand.wandProc( enemy, wandLevel, 1 );
				}
				onZapHit( enemy, dmg );

				if (!enemy.isAlive() && enemy == Dungeon.hero) {
					Badges.validateDeathFromFriendlyMagic();
					GLog.n( Messages.capitalize( Messages.get( this, "kill", name() ) ) );
					Dungeon.fail( getDeathCause() );
				}
			}

			totalZaps++;
			HP -= zapSelfDamage();
			if (HP <= 0) {
				HP = 0;
				die( this );
			}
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
		public boolean interact( Char c ) {
			return true;
		}

		@Override
		public String name() {
			return Messages.get( this, "name_" + Math.min( tier, 6 ) );
		}

		@Override
		public String description() {
			return Messages.get( this, "desc_" + Math.min( tier, 6 ), 2 + wandLevel, 8 + 4 * wandLevel );
		}

		private static final String TIER = "tier";
		private static final String WAND_LEVEL = "wand_level";
		private static final String TOTAL_ZAPS = "total_zaps";

		@Override
		public void storeInBundle( Bundle bundle ) {
			super.storeInBundle( bundle );
			bundle.put( TIER, tier );
			bundle.put( WAND_LEVEL, wandLevel );
			bundle.put( TOTAL_ZAPS, totalZaps );
		}

		@Override
		public void restoreFromBundle( Bundle bundle ) {
			super.restoreFromBundle( bundle );
			tier = bundle.getInt( TIER );
			viewDistance = 2 + tier;
			wandLevel = bundle.getInt( WAND_LEVEL );
			totalZaps = bundle.getInt( TOTAL_ZAPS );
		}
	}
}
