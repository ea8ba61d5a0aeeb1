package com.obletra.shatteredpixeldungeon.items.wands.newwands;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.TestGame;
import com.obletra.shatteredpixeldungeon.actors.blobs.Blob;
import com.obletra.shatteredpixeldungeon.actors.blobs.newblobs.MagneticField;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroClass;
import com.obletra.shatteredpixeldungeon.actors.mobs.Rat;
import com.obletra.shatteredpixeldungeon.items.wands.Wand;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.scenes.StartPathTest;
import org.junit.Test;

import static org.junit.Assert.*;

public class MagneticWandTest {

	// walks the hero to the start of a straight run of n free passable cells; returns the step
	static int freeLine( int n ) {
		return StartPathTest.walkToFreeLine( n );
	}

	static Rat ratAt( int cell ) {
		Rat rat = new Rat();
		rat.pos = cell;
		GameScene.add( rat );
		return rat;
	}

	// zaps and steps frames until the bolt has landed (the charges are spent then)
	static void zap( Wand wand, int cell ) {
		wand.execute( Dungeon.hero, Wand.AC_ZAP );
		GameScene.cellSelector.select( cell );
		for (int i = 0; i < 60 && wand.curCharges > 0; i++) TestGame.step( 1 );
	}

	@Test
	public void oneChargeRepulsionPushesTheTargetAway() {
		TestGame.newGame( HeroClass.MAGE );
		int d = freeLine( 4 );
		Rat rat = ratAt( Dungeon.hero.pos + 2 * d );
		WandOfRepulsion wand = new WandOfRepulsion();
		wand.collect();
		wand.curCharges = 1;
		int r0 = rat.pos;
		zap( wand, rat.pos );
		assertEquals( 0, wand.curCharges );
		assertEquals( r0 + d, rat.pos );
		// the caster in the blast is pushed away, never toward it (here at the map's side)
		assertTrue( Dungeon.level.distance( Dungeon.hero.pos, r0 ) >= 2 );
	}

	@Test
	public void multiChargeGravitySeedsAFieldAndSpendsAll() {
		TestGame.newGame( HeroClass.MAGE );
		int d = freeLine( 4 );
		WandOfGravity wand = new WandOfGravity();
		wand.collect();
		wand.curCharges = 3;
		zap( wand, Dungeon.hero.pos + 3 * d );
		assertEquals( 0, wand.curCharges );
		Blob field = Dungeon.level.blobs.get( MagneticField.Gravity.class );
		assertNotNull( field );
		assertTrue( field.volume > 0 );
	}

	@Test
	public void unseenGravityAndRepulsionFieldsCollapseOnEnemiesBetween() {
		TestGame.newGame( HeroClass.MAGE );
		int d = freeLine( 6 );
		int hero = Dungeon.hero.pos;
		Rat rat = ratAt( hero + 4 * d );
		GameScene.add( Blob.seed( hero + 3 * d, 2, MagneticField.Gravity.class ) );
		GameScene.add( Blob.seed( hero + 5 * d, 2, MagneticField.Repulse.class ) );
		// out of view the collapse lands at once
		java.util.Arrays.fill( Dungeon.level.heroFOV, false );
		MagneticField.checkCollapse( Dungeon.level );
		assertTrue( "rat hp " + rat.HP, !rat.isAlive() || rat.HP < rat.HT );
		assertEquals( Dungeon.hero.HT, Dungeon.hero.HP );
		assertEquals( 0, Dungeon.level.blobs.get( MagneticField.Gravity.class ).cur[hero + 3 * d] );
		assertEquals( 0, Dungeon.level.blobs.get( MagneticField.Repulse.class ).cur[hero + 5 * d] );
	}
}
