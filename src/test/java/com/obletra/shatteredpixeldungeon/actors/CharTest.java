/*
 * Each test starts a fresh warrior game and checks one combat rule on the hero or on rats that
 * spawn places on the first level: a resistance that halves damage, buffs that change the hit
 * roll, and blows that ignore armour. Hit rates are counted over many rolls from a fixed seed.
 */
package com.obletra.shatteredpixeldungeon.actors;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.TestGame;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.ChampionEnemy;
import com.obletra.shatteredpixeldungeon.actors.buffs.Daze;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.IceResistBuff;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroClass;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.actors.mobs.Rat;
import com.obletra.shatteredpixeldungeon.elemental.buffs.Chill;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.watabou.utils.Random;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.*;

public class CharTest {

	@Before
	public void start() {
		TestGame.newGame( HeroClass.WARRIOR );
	}

	// a mob placed on a free cell of the present level, as the level would spawn it
	static <T extends Mob> T spawn( T mob ) {
		// Takes the first passable cell, in index order, that has no character on it.
		for (int i = 0; i < Dungeon.level.length(); i++) {
			if (Dungeon.level.passable[i] && Actor.findChar( i ) == null) {
				mob.pos = i;
				GameScene.add( mob );
				return mob;
			}
		}
		throw new AssertionError( "no free cell" );
	}

	private static int hits( Char attacker, Char defender ) {
		int hits = 0;
		// Seed 42 makes every call replay the same roll sequence, so counts for one pair differ
		// only by the buffs in play. popGenerator then restores the game's own generator.
		Random.pushGenerator( 42 );
		for (int i = 0; i < 2000; i++) {
			if (Char.hit( attacker, defender, false )) hits++;
		}
		Random.popGenerator();
		return hits;
	}

	@Test
	public void buffsAttachAndTheirResistancesHalveDamage() {
		IceResistBuff b = Buff.affect( Dungeon.hero, IceResistBuff.class, 5f );
		assertSame( b, Dungeon.hero.buff( IceResistBuff.class ) );
		assertTrue( Actor.all().contains( b ) );

		Dungeon.hero.HP = Dungeon.hero.HT = 100;
		// The hero is at 100 of 100. A 10-point Chill blow is halved by the buff to 5, leaving 95.
		// After detach the same blow costs the full 10, so 95 drops to 85.
		Dungeon.hero.damage( 10, Chill.class );
		assertEquals( 95, Dungeon.hero.HP );

		b.detach();
		assertNull( Dungeon.hero.buff( IceResistBuff.class ) );
		Dungeon.hero.damage( 10, Chill.class );
		assertEquals( 85, Dungeon.hero.HP );
	}

	// Daze halves the evasion roll, a blessed champion doubles its accuracy
	@Test
	public void hitRollBuffFactors() {
		Rat a = spawn( new Rat() );
		Rat d = spawn( new Rat() );
		d.defenseSkill = 8;
		int base = hits( a, d );
		// With evasion fixed at 8, the plain count is expected near half of the 2000 rolls,
		// between 900 and 1200.
		assertTrue( base > 900 && base < 1200 );

		Buff.affect( d, Daze.class, 10f );
		int dazed = hits( a, d );
		assertTrue( dazed + " vs " + base, dazed > base + 300 );
		d.remove( Daze.class );

		Buff.affect( a, ChampionEnemy.Blessed.class );
		int blessed = hits( a, d );
		assertTrue( blessed + " vs " + base, blessed > base + 300 );
	}

	// a blow that ignores armour deals its full damage through any defence roll
	@Test
	public void armorIgnoreRatioSkipsArmour() {
		class Piercer extends Rat {
			float ratio;
			public int damageRoll() { return 5; }
			/**
			 * INFINITE_ACCURACY makes both attacks land, so only armour decides the damage.
			 */
			public int attackSkill( Char t ) { return INFINITE_ACCURACY; }
			public float armorIgnoreRatio() { return ratio; }
		}
		class Armoured extends Rat {
			{ HP = HT = 50; }
			public int drRoll() { return 10; }
		}
		Piercer p = spawn( new Piercer() );
		Armoured t = spawn( new Armoured() );
		assertTrue( p.attack( t ) );
		// ratio starts at 0, so the 10-point armour roll absorbs all 5 damage. At ratio 1 armour
		// is skipped and 50 drops to 45.
		assertEquals( 50, t.HP );
		p.ratio = 1f;
		assertTrue( p.attack( t ) );
		assertEquals( 45, t.HP );
	}
}
