/*
 * Sets traps by hand beside the hero on the first floor of a new game and checks what happens when
 * the hero or a mob steps on them. The place helper keeps the level's trap map, the trap object
 * and the terrain in step, so entering the cell finds a matching trap. The last test runs every
 * listed trap class in its own fresh game and gathers all failures into one message.
 */
package com.obletra.shatteredpixeldungeon.levels.traps;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.TestGame;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroClass;
import com.obletra.shatteredpixeldungeon.actors.mobs.Golem;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.levels.Terrain;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.watabou.utils.PathFinder;
import org.junit.Test;

import static org.junit.Assert.*;

/** Traps as the hero and mobs meet them on a floor. */
public class TrapTest {

	// an empty floor cell beside the hero, with nobody on it
	public static int freeCellBesideHero() {
		Level level = Dungeon.level;
		for (int n : PathFinder.NEIGHBOURS8) {
			int cell = Dungeon.hero.pos + n;
			// Only plain EMPTY terrain counts, so grass, doors and other tiles are passed over;
			// with no such cell, the AssertionError fails the test.
			if (level.map[cell] == Terrain.EMPTY && Actor.findChar( cell ) == null) return cell;
		}
		throw new AssertionError( "no free cell" );
	}

	public static Trap place( Trap trap, int cell, boolean hidden ) {
		// The trap learns its cell first, and hiding it before it goes into the map makes it start
		// unseen.
		trap.set( cell );
		if (hidden) trap.hide();
		Dungeon.level.traps.put( cell, trap );
		// The terrain must match the trap's hidden state: SECRET_TRAP for a hidden one, TRAP
		// otherwise.
		Level.set( cell, hidden ? Terrain.SECRET_TRAP : Terrain.TRAP );
		return trap;
	}

	@Test
	public void hiddenCursingTrapCursesTheHerosGear() {
		TestGame.newGame( HeroClass.WARRIOR );
		Hero hero = Dungeon.hero;
		int cell = freeCellBesideHero();
		Trap trap = place( new CursingTrap(), cell, true );
		assertTrue( Dungeon.level.secret[cell] );

		hero.move( cell );

		// Stepping on it sets it off once: it becomes inactive and revealed, and its cell turns to
		// INACTIVE_TRAP.
		assertFalse( trap.active );
		assertTrue( trap.visible );
		assertEquals( Terrain.INACTIVE_TRAP, Dungeon.level.map[cell] );
		assertFalse( Dungeon.level.secret[cell] );
		Item weapon = hero.belongings.weapon(), armor = hero.belongings.armor();
		assertTrue( (weapon != null && weapon.cursed) || (armor != null && armor.cursed) );

		// a spent trap does nothing more
		Dungeon.level.pressCell( cell );
		assertFalse( trap.active );
	}

	@Test
	public void disintegrationTrapHitsTheMobOnIt() {
		TestGame.newGame( HeroClass.WARRIOR );
		int cell = freeCellBesideHero();
		place( new DisintegrationTrap(), cell, false );
		Golem golem = new Golem();
		golem.pos = cell;
		GameScene.add( golem );
		int hp = golem.HP;
		int heroHp = Dungeon.hero.HP;

		// Occupying the cell sets the trap off on the golem without the hero moving.
		Dungeon.level.occupyCell( golem );

		// The beam takes at least 30 HP from the golem and none from the hero.
		assertTrue( hp - golem.HP >= 30 );
		assertEquals( heroHp, Dungeon.hero.HP );
		assertEquals( Terrain.INACTIVE_TRAP, Dungeon.level.map[cell] );
	}

	@Test
	public void flyingCharsPassOverTraps() {
		TestGame.newGame( HeroClass.WARRIOR );
		int cell = freeCellBesideHero();
		Trap trap = place( new CursingTrap(), cell, false );
		// A flying hero crosses the cell without setting the trap off, so it stays active and the
		// terrain stays TRAP.
		Dungeon.hero.flying = true;
		Dungeon.hero.move( cell );
		assertTrue( trap.active );
		assertEquals( Terrain.TRAP, Dungeon.level.map[cell] );
	}

	@Test
	public void everyTrapGoesOffUnderTheHero() throws Exception {
		StringBuilder failed = new StringBuilder();
		for (Class<?> cls : new Class<?>[]{ AlarmTrap.class, BlazingTrap.class, BurningTrap.class, ConfusionTrap.class, CorrosionTrap.class, CursingTrap.class, DisarmingTrap.class, DisintegrationTrap.class, DistortionTrap.class, FlashingTrap.class, FlockTrap.class, FrostTrap.class, GatewayTrap.class, GeyserTrap.class, GrippingTrap.class, GuardianTrap.class, PitfallTrap.class, RockfallTrap.class, StormTrap.class, SummoningTrap.class, TeleportationTrap.class, TenguDartTrap.class, ToxicTrap.class, WarpingTrap.class, WeakeningTrap.class, WornDartTrap.class }) {
			TestGame.newGame( HeroClass.WARRIOR );
			// 1000 HP keeps a damaging trap from killing the hero before it can be checked.
			Dungeon.hero.HP = Dungeon.hero.HT = 1000;
			int cell = freeCellBesideHero();
			// Each trap is made through its no-argument constructor.
			Trap trap = place( (Trap) cls.getDeclaredConstructor().newInstance(), cell, false );
			try {
				Dungeon.hero.move( cell );
				TestGame.step( 30 );
				// Only traps that disarm themselves on activation are checked for still being
				// active; others may stay armed.
				if (trap.disarmedByActivation && trap.active) failed.append( cls.getSimpleName() ).append( " not set off\n" );
			} catch (Throwable t) {
				failed.append( cls.getSimpleName() ).append( ": " ).append( t ).append( '\n' );
				t.printStackTrace( System.out );
			}
		}
		// Comparing with an empty string prints every failing trap at once.
		assertEquals( "", failed.toString() );
	}
}
