/*
 * Tests the common mob AI and offers helpers that the other mob and quest tests use. cellAt finds
 * a free cell at a given distance, spawn places a mob there through GameScene.add, and turns
 * advances the game by resting the hero. The tests cover hunting, noticing, loot, terror, allies,
 * a champion buff, reloading a hunting mob, refilling an emptied floor, and which branch a depth's
 * mob rotation follows.
 */
package com.obletra.shatteredpixeldungeon.actors.mobs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.TestGame;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.ChampionEnemy;
import com.obletra.shatteredpixeldungeon.actors.buffs.Invisibility;
import com.obletra.shatteredpixeldungeon.actors.buffs.Terror;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroClass;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.clocktower.DialBallista;
import com.obletra.shatteredpixeldungeon.items.food.Food;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.scenes.InterlevelScene;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.watabou.noosa.Game;
import com.watabou.utils.Random;

import org.junit.Test;

import static org.junit.Assert.*;

public class MobTest {

	// A free passable cell at the given distance from the hero.
	public static int cellAt( int dist ) {
		// Scans cells in index order and returns the first passable, empty cell whose grid
		// distance equals dist and whose trueDistance is at most dist + 0.5. The second check
		// rejects cells that reach the grid distance only along a longer line.
		for (int c = 0; c < Dungeon.level.length(); c++) {
			if (Dungeon.level.passable[c] && Actor.findChar( c ) == null
					&& Dungeon.level.distance( Dungeon.hero.pos, c ) == dist
					&& Dungeon.level.trueDistance( Dungeon.hero.pos, c ) <= dist + 0.5f) {
				return c;
			}
		}
		// Fails the calling test at the lookup when no cell qualifies, rather than returning a
		// sentinel.
		throw new AssertionError( "no cell at " + dist );
	}

	public static <T extends Mob> T spawn( T mob, int cell ) {
		// The position is set before GameScene.add so the mob joins the level at that cell.
		mob.pos = cell;
		GameScene.add( mob );
		return mob;
	}

	public static void turns( int n ) {
		// Each turn rests the hero, then steps up to 600 frames until he is ready again. The loop
		// stops early if he dies, so n is an upper bound on the turns taken.
		for (int i = 0; i < n && Dungeon.hero.isAlive(); i++) {
			Dungeon.hero.rest( false );
			for (int f = 0; f < 600 && !Dungeon.hero.ready && Dungeon.hero.isAlive(); f++) {
				TestGame.step( 1 );
			}
		}
	}

	@Test
	public void huntingMobWalksUpAndBites() {
		TestGame.newGame( HeroClass.WARRIOR );
		Hero hero = Dungeon.hero;
		// Seed 7 fixes the rolls from the spawn through the twelve turns.
		Random.pushGenerator( 7 );
		Rat rat = spawn( new Rat(), cellAt( 3 ) );
		rat.aggro( hero );
		int hp = hero.HP;
		turns( 12 );
		Random.popGenerator();
		assertTrue( Dungeon.level.adjacent( rat.pos, hero.pos ) );
		assertTrue( hero.HP < hp );
	}

	@Test
	public void wanderingMobNoticesTheHeroNextToIt() {
		TestGame.newGame( HeroClass.WARRIOR );
		Rat rat = spawn( new Rat(), cellAt( 1 ) );
		rat.state = rat.WANDERING;
		Random.pushGenerator( 3 );
		turns( 6 );
		Random.popGenerator();
		assertEquals( rat.HUNTING, rat.state );
		assertSame( Dungeon.hero, rat.enemy );
	}

	@Test
	public void aKilledMobDropsItsLoot() {
		TestGame.newGame( HeroClass.WARRIOR );
		Rat carrier = spawn( new Rat(), cellAt( 2 ) );
		carrier.loot = new Food();
		carrier.lootChance = 1f;
		carrier.die( Dungeon.hero );
		assertTrue( Dungeon.level.heaps.get( carrier.pos ).peek() instanceof Food );
	}

	@Test
	public void terrifiedMobFleesAndCalmsAfterwards() {
		TestGame.newGame( HeroClass.WARRIOR );
		Rat rat = spawn( new Rat(), cellAt( 2 ) );
		rat.aggro( Dungeon.hero );
		// The terror's object holds the hero's id, naming whom the rat flees from. Adding the buff
		// alone switches the rat to FLEEING, with no turn passed.
		Buff.affect( rat, Terror.class, 5f ).object = Dungeon.hero.id();
		assertEquals( rat.FLEEING, rat.state );
		int before = Dungeon.level.distance( rat.pos, Dungeon.hero.pos );
		turns( 2 );
		// Two turns of flight must not bring the rat closer to the hero.
		assertTrue( Dungeon.level.distance( rat.pos, Dungeon.hero.pos ) >= before );
		// Detaching the terror ends the fleeing state at once.
		rat.buff( Terror.class ).detach();
		assertNotEquals( rat.FLEEING, rat.state );
	}

	@Test
	public void allyTargetsEnemiesNotTheHero() {
		TestGame.newGame( HeroClass.WARRIOR );
		Rat ally = spawn( new Rat(), cellAt( 1 ) );
		ally.alignment = Char.Alignment.ALLY;
		ally.state = ally.WANDERING;
		Rat foe = spawn( new Rat(), cellAt( 2 ) );
		foe.state = foe.HUNTING;
		// A single act of the wandering ally must pick the hunting foe as its enemy rather than
		// the hero.
		ally.act();
		assertSame( foe, ally.enemy );
	}

	@Test
	public void championFactorsApply() {
		TestGame.newGame( HeroClass.WARRIOR );
		Rat rat = spawn( new Rat(), cellAt( 2 ) );
		// Two cells away a plain rat cannot attack; the Giant champion buff alone makes it able
		// to.
		assertFalse( rat.canAttack( Dungeon.hero ) );
		Buff.affect( rat, ChampionEnemy.Giant.class );
		assertTrue( rat.canAttack( Dungeon.hero ) );
		rat.HP = rat.HT = 100;
		// 10 damage leaves a Giant rat at 95 of 100, so only 5 of the 10 gets through.
		rat.damage( 10, Dungeon.hero );
		assertEquals( 95, rat.HP );
	}

	@Test
	public void savedMobComesBackHuntingWithItsBuffShown() throws Exception {
		TestGame.newGame( HeroClass.WARRIOR );
		Rat rat = spawn( new Rat(), cellAt( 3 ) );
		rat.aggro( Dungeon.hero );
		Buff.affect( rat, Invisibility.class, 20f );
		int pos = rat.pos;
		Dungeon.saveAll();

		InterlevelScene.mode = InterlevelScene.Mode.CONTINUE;
		Game.switchScene( InterlevelScene.class );
		TestGame.step( 1 );
		TestGame.stepUntil( GameScene.class, 20 );
		// The reloaded rat is looked up by its saved cell. A different object shows it was rebuilt
		// from the save.
		Rat back = (Rat) Actor.findChar( pos );
		assertNotSame( rat, back );
		assertEquals( back.HUNTING, back.state );
		// The invisibility buff must show as the INVISIBLE sprite state after the reload.
		assertTrue( back.sprite.hasState( CharSprite.State.INVISIBLE ) );
	}

	@Test
	public void emptiedFloorIsRefilledFromItsRotation() {
		BossesTest.descendTo( 1 );
		// Copies the list to an array first, so destroying mobs does not change the collection
		// being iterated.
		for (Mob m : Dungeon.level.mobs.toArray( new Mob[0] )) m.destroy();
		// 1000 HP keeps the hero alive through the wait.
		Dungeon.hero.HP = Dungeon.hero.HT = 1000;
		// Waits the level's respawn cooldown plus two turns, truncated to whole turns.
		turns( (int) Dungeon.level.respawnCooldown() + 2 );
		assertFalse( Dungeon.level.mobs.isEmpty() );
		for (Mob m : Dungeon.level.mobs) {
			assertTrue( MobSpawner.getMobRotation( 1 ).contains( m.getClass() ) );
		}
	}

	@Test
	public void rotationFollowsTheBranchOfTheDepth() {
		TestGame.newGame( HeroClass.WARRIOR );
		Dungeon.branch = Dungeon.CHAPTER_ONE_BRANCH;
		assertTrue( MobSpawner.getMobRotation( 12 ).contains( DialBallista.class ) );
		// below chapter one the run is back in the main dungeon
		for (Class<? extends Mob> cls : MobSpawner.getMobRotation( 17 )) {
			// The class name is the failure message.
			assertTrue( cls.getName(), cls == Ghoul.class || cls == Monk.class || cls == Warlock.class || cls == Golem.class );
		}
		// With branch 0, depth 3 must offer a Thief or a Bandit.
		Dungeon.branch = 0;
		assertTrue( MobSpawner.getMobRotation( 3 ).contains( Thief.class ) || MobSpawner.getMobRotation( 3 ).contains( Bandit.class ) );
	}
}
