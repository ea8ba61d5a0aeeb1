package com.obletra.shatteredpixeldungeon.mechanics.hooks;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.TestGame;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.blobs.VectorInversionBlob;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Roots;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.EiffelTowerBuff;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroClass;
import com.obletra.shatteredpixeldungeon.actors.hero.Talent;
import com.obletra.shatteredpixeldungeon.actors.mobs.Eye;
import com.obletra.shatteredpixeldungeon.actors.mobs.Rat;
import com.obletra.shatteredpixeldungeon.actors.mobs.Warlock;
import com.obletra.shatteredpixeldungeon.effects.MagicMissile;
import com.obletra.shatteredpixeldungeon.items.Dewdrop;
import com.obletra.shatteredpixeldungeon.items.Generator;
import com.obletra.shatteredpixeldungeon.items.Heap;
import com.obletra.shatteredpixeldungeon.items.traits.TraitPool;
import com.obletra.shatteredpixeldungeon.items.trinket_u.EquipTrinket;
import com.obletra.shatteredpixeldungeon.items.trinket_u.dynamictype.EiffelTowerModel;
import com.obletra.shatteredpixeldungeon.items.trinket_u.dynamictype.LiquidBag;
import com.obletra.shatteredpixeldungeon.items.trinket_u.statictype.FeatherHat;
import com.obletra.shatteredpixeldungeon.items.trinket_u.statictype.LuckyFourLeafClover;
import com.obletra.shatteredpixeldungeon.items.trinket_u.statictype.ShortTelescope;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.levels.Terrain;
import com.obletra.shatteredpixeldungeon.levels.features.Chasm;
import com.obletra.shatteredpixeldungeon.mechanics.ShadowCaster;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.windows.WndHeroTest;
import com.watabou.noosa.Game;
import com.watabou.noosa.Gizmo;
import com.watabou.noosa.Group;
import com.watabou.utils.PathFinder;
import com.watabou.utils.PointF;
import org.junit.Test;

import static com.obletra.shatteredpixeldungeon.scenes.StartPathTest.*;
import static org.junit.Assert.*;

/** The game's own places that call the hook entries, reached by taps as a player does. */
public class HookCallersTest {

	// a free, plain floor cell orthogonally beside the hero
	static int freeCellBesideHero() {
		for (int n : PathFinder.NEIGHBOURS4) {
			int c = Dungeon.hero.pos + n;
			if (Dungeon.level.passable[c] && Actor.findChar( c ) == null && Dungeon.level.heaps.get( c ) == null
					&& Dungeon.level.traps.get( c ) == null && Dungeon.level.getTransition( c ) == null) return c;
		}
		throw new AssertionError( "no free cell beside the hero" );
	}

	// fixture: a rat beside the hero
	static Rat ratBesideHero() {
		Rat rat = new Rat();
		rat.pos = freeCellBesideHero();
		GameScene.add( rat );
		return rat;
	}

	static void wear( EquipTrinket trinket ) {
		assertTrue( trinket.collect() );
		assertTrue( trinket.doEquip( Dungeon.hero ) );
	}

	static void fight( Rat rat ) {
		for (int i = 0; i < 30 && rat.isAlive(); i++) tapCell( rat.pos );
		assertFalse( rat.isAlive() );
	}

	// a telescope worn shows the hero a foe one cell past the floor's own view distance
	@Test
	public void aTelescopeShowsAFoePastTheFloorsSight() {
		TestGame.newGame( HeroClass.WARRIOR );
		Level level = Dungeon.level;
		wear( new ShortTelescope() );
		boolean[] line = new boolean[level.length()];
		ShadowCaster.castShadow( Dungeon.hero.pos % level.width(), Dungeon.hero.pos / level.width(), level.width(),
				line, level.losBlocking, level.viewDistance + 1 );
		Rat rat = new Rat();
		for (int c = 0; c < level.length(); c++) {
			if (line[c] && level.passable[c] && level.distance( c, Dungeon.hero.pos ) == level.viewDistance + 1) rat.pos = c;
		}
		GameScene.add( rat );
		rat.paralysed = 10;
		tapCell( Dungeon.hero.pos );
		assertEquals( level.viewDistance + 1, Dungeon.hero.viewDistance );
		assertTrue( Dungeon.hero.getVisibleEnemies().contains( rat ) );
	}

	// the hero's weapon hits reach the trait pool (and every trait or buff that hooks a hit)
	@Test
	public void hitsOnAFoeRunTheWeaponHitHooks() {
		TestGame.newGame( HeroClass.WARRIOR );
		fight( ratBesideHero() );
		assertTrue( Dungeon.hero.belongings.traitUsage.score[TraitPool.Tag.MELEE.ordinal()] > 0 );
	}

	// a jump into a chasm: the feather hat's fall hook takes the landing's harm away
	@Test
	public void theFeatherHatSoftensAFall() {
		TestGame.newGame( HeroClass.WARRIOR );
		takeStairs( Dungeon.level.exit() );
		Hero hero = Dungeon.hero;
		wear( new FeatherHat() );
		int cell = freeCellBesideHero();
		Level.set( cell, Terrain.CHASM );
		GameScene.updateMap( cell );
		int hp = hero.HP;

		tapCell( cell );
		tap( Messages.get( Chasm.class, "yes" ) );
		TestGame.step( 5 );
		TestGame.stepUntil( GameScene.class, 60 );
		assertEquals( 2, Dungeon.depth );
		assertEquals( hp, hero.HP );
	}

	// ten rats with a loot chance, killed by taps: the clover's second rolls drop more
	@Test
	public void theCloverGivesLootASecondRoll() {
		int plain = lootOfTenRats( false );
		int lucky = lootOfTenRats( true );
		assertTrue( plain + " drops without the clover, " + lucky + " with it", lucky > plain );
	}

	private static int lootOfTenRats( boolean clover ) {
		TestGame.newGame( HeroClass.WARRIOR );
		if (clover) wear( new LuckyFourLeafClover() );
		int drops = 0;
		for (int i = 0; i < 10; i++) {
			Rat rat = ratBesideHero();
			rat.loot = Generator.Category.WEAPON;
			rat.lootChance = 0.5f;
			fight( rat );
			Heap heap = Dungeon.level.heaps.get( rat.pos );
			if (heap != null) {
				drops++;
				heap.destroy();
			}
		}
		return drops;
	}

	// walking through tall grass turns up dew; walking onto it picks it up, and the liquid bag
	// counts it
	@Test
	public void trampledGrassGivesDewThatTheLiquidBagCounts() {
		TestGame.newGame( HeroClass.WARRIOR );
		LiquidBag bag = new LiquidBag();
		wear( bag );
		Level level = Dungeon.level;
		// fixture: the floor around the hero grows tall grass
		for (int c = 0; c < level.length(); c++) {
			if ((level.map[c] == Terrain.EMPTY || level.map[c] == Terrain.EMPTY_SP) && level.distance( c, Dungeon.hero.pos ) <= 5
					&& level.heaps.get( c ) == null && level.getTransition( c ) == null) {
				Level.set( c, Terrain.HIGH_GRASS );
				GameScene.updateMap( c );
			}
		}

		int dew = -1;
		for (int c = 0; c < level.length() && dew == -1; c++) {
			if (level.map[c] != Terrain.HIGH_GRASS || Actor.findChar( c ) != null) continue;
			walkTo( c );
			assertEquals( c, Dungeon.hero.pos );
			assertEquals( Terrain.GRASS, level.map[c] );
			Heap heap = level.heaps.get( c );
			if (heap != null && heap.peek() instanceof Dewdrop) dew = c;
		}
		assertNotEquals( "no dew in the grass", -1, dew );

		// a step off it, and a tap on it
		walkTo( freeCellBesideHero() );
		tapCell( dew );
		assertNull( level.heaps.get( dew ) );
		assertEquals( 1, bag.charge );
	}

	// a free cell diagonally beside the hero, with a free cell beside both
	static int freeDiagonalBesideHero() {
		Level level = Dungeon.level;
		int w = level.width(), h = Dungeon.hero.pos;
		for (int n : PathFinder.NEIGHBOURS8) {
			int c = h + n;
			if (c % w == h % w || c / w == h / w || !level.passable[c] || Actor.findChar( c ) != null
					|| level.heaps.get( c ) != null || level.getTransition( c ) != null) continue;
			int across = c - (c % w - h % w);
			if (level.passable[across] && Actor.findChar( across ) == null) return c;
		}
		throw new AssertionError( "no free diagonal cell beside the hero" );
	}

	// an Eiffel tower set on the hero by its trinket's button: a diagonal step out of it goes round
	// by two straight ones; on the next floor it holds no more, and the hero faces the default way
	@Test
	public void anEiffelTowerHoldsStepsStraightOnItsFloorOnly() {
		TestGame.newGame( HeroClass.WARRIOR );
		Hero hero = Dungeon.hero;
		wear( new EiffelTowerModel() );
		TestGame.step( 1 );
		WndHeroTest.tap( EquipTrinket.globalTrinketButton );
		tapCell( hero.pos );
		assertNotNull( hero.buff( EiffelTowerBuff.class ) );

		int diagonal = freeDiagonalBesideHero();
		tapCell( diagonal );
		assertEquals( diagonal, hero.pos );
		assertEquals( "the last step was straight", 0, GameHooks.lastMovedDx * GameHooks.lastMovedDy );

		// the last step, onto the stairs, is not the default way (down the screen)
		int exit = Dungeon.level.exit(), last = -1;
		for (int n : PathFinder.NEIGHBOURS8) {
			if (n != Dungeon.level.width() && Dungeon.level.passable[exit - n] && Actor.findChar( exit - n ) == null) last = exit - n;
		}
		walkTo( last );
		takeStairs( exit );
		assertEquals( 1, Dungeon.depth );
		assertEquals( 0, GameHooks.lastMovedDx );
		assertEquals( 1, GameHooks.lastMovedDy );

		diagonal = freeDiagonalBesideHero();
		tapCell( diagonal );
		assertEquals( diagonal, hero.pos );
		assertNotEquals( 0, GameHooks.lastMovedDx * GameHooks.lastMovedDy );
	}

	// the bolt that flew last (done flying, it stays where it landed)
	static MagicMissile boltIn( Group g ) {
		for (Gizmo m : g.membersSnapshot()) {
			if (m instanceof MagicMissile) return (MagicMissile) m;
			MagicMissile bolt = m instanceof Group ? boltIn( (Group) m ) : null;
			if (bolt != null) return bolt;
		}
		return null;
	}

	// an Ei-V hero (fixture: his inversion field, which nothing in play lays yet, set at his feet
	// with the talent that turns every ranged hit back): a warlock's bolt flies only to the gate,
	// midway, and turns back on the warlock; an eye's gaze turned back goes no further than him
	@Test
	public void theInversionFieldTurnsBoltsAndGazesBackAtItsGate() {
		TestGame.newGame( HeroClass.EI_V );
		Hero hero = Dungeon.hero;
		int d = walkToStraightWay( 3, 1 );
		hero.talents.get( 0 ).put( Talent.EIV_T4_C1, 4 );
		VectorInversionBlob.spawnAt( Dungeon.level, hero, hero.pos );

		Warlock warlock = new Warlock();
		warlock.pos = hero.pos - 3 * d;
		GameScene.add( warlock );
		int hp = hero.HP;
		for (int i = 0; i < 10 && warlock.HP == warlock.HT; i++) tapCell( hero.pos );
		assertTrue( warlock.HP < warlock.HT );
		assertEquals( hp, hero.HP );
		MagicMissile bolt = boltIn( Game.scene() );
		PointF w = warlock.sprite.center(), h = hero.sprite.center();
		PointF gate = new PointF( (w.x + h.x) / 2, (w.y + h.y) / 2 );
		assertTrue( "the bolt stopped at " + bolt.x + "," + bolt.y + ", the gate is " + gate,
				Math.abs( bolt.x - gate.x ) + Math.abs( bolt.y - gate.y ) < 4 );

		warlock.die( null );
		Eye eye = new Eye();
		eye.pos = hero.pos - 3 * d;
		GameScene.add( eye );
		Rat behind = new Rat();
		behind.pos = hero.pos + d;
		GameScene.add( behind );
		Buff.affect( behind, Roots.class, 100f );
		for (int i = 0; i < 10 && eye.HP == eye.HT; i++) {
			int ratHp = behind.HP;
			tapCell( hero.pos );
			if (eye.HP < eye.HT) assertEquals( "the turned gaze went on", ratHp, behind.HP );
		}
		assertTrue( eye.HP < eye.HT );
	}
}

