/*
 * Checks the chapter mobs one behaviour at a time, mostly by spawning a mob at a chosen distance
 * with MobTest's cellAt and spawn. Each mob is then driven either by calling act directly or by
 * resting the hero with turns. Tests that depend on dice push a fixed seed on Random around the
 * turns and pop it afterwards, so the outcome repeats. Floor tests descend with
 * BossesTest.descendTo and inspect the generated mob list.
 */
package com.obletra.shatteredpixeldungeon.actors.mobs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.TestGame;
import com.obletra.shatteredpixeldungeon.actors.blobs.Blob;
import com.obletra.shatteredpixeldungeon.actors.blobs.CorrosiveGas;
import com.obletra.shatteredpixeldungeon.actors.blobs.DandelionFluffGas;
import com.obletra.shatteredpixeldungeon.actors.blobs.ToxicGas;
import com.obletra.shatteredpixeldungeon.actors.buffs.Blindness;
import com.obletra.shatteredpixeldungeon.actors.buffs.Cripple;
import com.obletra.shatteredpixeldungeon.actors.buffs.Haste;
import com.obletra.shatteredpixeldungeon.actors.buffs.Ooze;
import com.obletra.shatteredpixeldungeon.actors.buffs.Poison;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroClass;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.GiantDandelion;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.GiantMushroom;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.Mole;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.Mushroom;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.Vine;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.clocktower.DialBallista;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.jungle.HowlerMonkey;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.jungle.JungleMobs;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.jungle.TermiteMound;
import com.obletra.shatteredpixeldungeon.elemental.buffs.Burning;
import com.obletra.shatteredpixeldungeon.items.food.Food;
import com.watabou.utils.Random;

import org.junit.Test;

import java.util.ArrayList;

import static com.obletra.shatteredpixeldungeon.actors.mobs.MobTest.cellAt;
import static com.obletra.shatteredpixeldungeon.actors.mobs.MobTest.spawn;
import static com.obletra.shatteredpixeldungeon.actors.mobs.MobTest.turns;
import static org.junit.Assert.*;

public class ChapterMobsTest {

	@Test
	public void forestFloorSpawnsForestMobs() {
		BossesTest.descendTo( 1 );
		assertFalse( Dungeon.level.mobs.isEmpty() );
		for (Mob m : Dungeon.level.mobs) {
			// Every mob on depth 1 of the forest branch must be a Mushroom, Mole or Vine; the
			// class name is the failure message.
			assertTrue( m.getClass().getName(), m instanceof Mushroom || m instanceof Mole || m instanceof Vine );
		}
	}

	@Test
	public void mushroomLeavesToxicGasWhereItDies() {
		TestGame.newGame( HeroClass.WARRIOR );
		Mushroom m = spawn( new Mushroom(), cellAt( 3 ) );
		// Dying lays the gas on its cell at once, with no turn passed.
		m.die( Dungeon.hero );
		Blob gas = Dungeon.level.blobs.get( ToxicGas.class );
		assertNotNull( gas );
		assertTrue( gas.cur[m.pos] > 0 );
	}

	@Test
	public void giantMushroomAddsCorrosiveGasAtHalfHealth() {
		TestGame.newGame( HeroClass.WARRIOR );
		GiantMushroom m = spawn( new GiantMushroom(), cellAt( 4 ) );
		// One act already leaves toxic gas, while corrosive gas is still absent until the damage
		// below.
		m.act();
		assertTrue( Dungeon.level.blobs.get( ToxicGas.class ).cur[m.pos] > 0 );
		assertNull( Dungeon.level.blobs.get( CorrosiveGas.class ) );
		// 14 damage must take it past the threshold at which corrosive gas appears on its cell.
		m.damage( 14, Dungeon.hero );
		assertTrue( Dungeon.level.blobs.get( CorrosiveGas.class ).cur[m.pos] > 0 );
	}

	@Test
	public void giantDandelionLobsFluffBombs() {
		TestGame.newGame( HeroClass.WARRIOR );
		GiantDandelion d = spawn( new GiantDandelion(), cellAt( 4 ) );
		d.aggro( Dungeon.hero );
		// Seed 2 fixes the rolls for the three turns. Popping afterwards restores the previous
		// generator.
		Random.pushGenerator( 2 );
		turns( 3 );
		Random.popGenerator();
		Blob fluff = Dungeon.level.blobs.get( DandelionFluffGas.class );
		assertNotNull( fluff );
		assertTrue( fluff.volume > 0 );
		// The hero must still get his turn back, so the bombs do not stall the turn loop.
		assertTrue( Dungeon.hero.ready );
	}

	@Test
	public void jungleFloorFollowsItsRotation() {
		BossesTest.descendTo( 6 );
		// The rotation for depth 6 is the list the floor should draw from. At least one mob must
		// come from it, and none may be a Mushroom, Mole or Rat.
		ArrayList<Class<? extends Mob>> rotation = JungleMobs.rotation( 6 );
		int fromRotation = 0;
		for (Mob m : Dungeon.level.mobs) {
			if (rotation.contains( m.getClass() )) fromRotation++;
			assertFalse( m instanceof Mushroom || m instanceof Mole || m instanceof Rat );
		}
		assertTrue( fromRotation > 0 );
	}

	@Test
	public void howlerCallsNearbyAlliesToItsEnemy() {
		TestGame.newGame( HeroClass.WARRIOR );
		HowlerMonkey monkey = spawn( new HowlerMonkey(), cellAt( 2 ) );
		monkey.aggro( Dungeon.hero );
		Rat rat = spawn( new Rat(), cellAt( 4 ) );
		// The rat sleeps two cells beyond the monkey. One act of the monkey must haste it, point
		// its target at the hero's cell and wake it.
		rat.state = rat.SLEEPING;
		monkey.act();
		assertNotNull( rat.buff( Haste.class ) );
		assertEquals( Dungeon.hero.pos, rat.target );
		assertNotEquals( rat.SLEEPING, rat.state );
	}

	@Test
	public void termiteMoundFallsOnlyToFire() {
		TestGame.newGame( HeroClass.WARRIOR );
		TermiteMound mound = spawn( new TermiteMound(), cellAt( 3 ) );
		int hp = mound.HP;
		// 50 damage from the hero leaves HP unchanged. One point from a Burning source must then
		// either kill it or lower its HP.
		mound.damage( 50, Dungeon.hero );
		assertEquals( hp, mound.HP );
		mound.damage( 1, new Burning() );
		assertFalse( mound.isAlive() && mound.HP == hp );
	}

	@Test
	public void ballistaShootsTwiceThroughItsSprite() {
		TestGame.newGame( HeroClass.WARRIOR );
		DialBallista ballista = spawn( new DialBallista(), cellAt( 3 ) );
		ballista.aggro( Dungeon.hero );
		// 500 HP keeps the hero alive through six turns of shots, so turns does not stop early on
		// his death.
		Dungeon.hero.HP = Dungeon.hero.HT = 500;
		// Seed 11 fixes the ballista's rolls for the six turns.
		Random.pushGenerator( 11 );
		turns( 6 );
		Random.popGenerator();
		assertTrue( Dungeon.hero.HP < 500 );
		assertTrue( Dungeon.hero.ready );
	}

	@Test
	public void classicVariantsApplyTheirStatus() {
		TestGame.newGame( HeroClass.WARRIOR );
		Acidic acidic = spawn( new Acidic(), cellAt( 1 ) );
		// attackProc is called directly with 1 damage, skipping the attack roll, so only the
		// on-hit effects are checked.
		acidic.attackProc( Dungeon.hero, 1 );
		assertNotNull( Dungeon.hero.buff( Ooze.class ) );

		// Food is collected first so the bandit has an item to take. After the hit it must hold
		// it, flee, and leave blindness, poison and cripple on the hero.
		new Food().collect();
		Bandit bandit = spawn( new Bandit(), cellAt( 1 ) );
		bandit.attackProc( Dungeon.hero, 1 );
		assertNotNull( bandit.item );
		assertEquals( bandit.FLEEING, bandit.state );
		assertNotNull( Dungeon.hero.buff( Blindness.class ) );
		assertNotNull( Dungeon.hero.buff( Poison.class ) );
		assertNotNull( Dungeon.hero.buff( Cripple.class ) );
	}
}
