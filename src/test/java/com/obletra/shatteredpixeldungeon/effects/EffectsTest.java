package com.obletra.shatteredpixeldungeon.effects;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.TestGame;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroClass;
import com.obletra.shatteredpixeldungeon.actors.mobs.Rat;
import com.obletra.shatteredpixeldungeon.effects.trinketfx.RedLeafFX;
import com.obletra.shatteredpixeldungeon.effects.trinketfx.SeedlingArrowRaster;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.watabou.noosa.Game;
import com.watabou.noosa.particles.Emitter;

import org.junit.Test;

import static com.obletra.shatteredpixeldungeon.actors.mobs.MobTest.spawn;
import static com.obletra.shatteredpixeldungeon.windows.WndHeroTest.find;
import static org.junit.Assert.*;

public class EffectsTest {

	// a free passable cell at the given distance from the hero
	static int cellAt( int dist ) {
		for (int c = 0; c < Dungeon.level.length(); c++) {
			if (Dungeon.level.passable[c] && Actor.findChar( c ) == null
					&& Dungeon.level.distance( Dungeon.hero.pos, c ) == dist) {
				return c;
			}
		}
		throw new AssertionError( "no cell at " + dist );
	}

	// a blow on a mob shows its damage as a floating number, which rises and goes away
	@Test
	public void damageNumberFloatsAndGoes() {
		TestGame.newGame( HeroClass.WARRIOR );
		Rat rat = spawn( new Rat(), cellAt( 2 ) );
		rat.HP = rat.HT = 50;
		rat.damage( 3, Dungeon.hero );
		TestGame.step( 1 );
		FloatingText txt = find( Game.scene(), FloatingText.class );
		assertNotNull( txt );
		float y0 = txt.y;
		TestGame.step( 20 );
		assertTrue( txt.y < y0 );
		TestGame.step( 300 );
		assertNull( txt.parent );
	}

	// a trinket's raster effect draws in the scene and removes itself after its time
	@Test
	public void trinketEffectRemovesItself() {
		TestGame.newGame( HeroClass.WARRIOR );
		Rat rat = spawn( new Rat(), cellAt( 1 ) );
		TestGame.step( 1 );
		RedLeafFX.Lifesteal.show( Dungeon.hero, rat, false );
		TestGame.step( 2 );
		RedLeafFX.Lifesteal fx = find( Game.scene(), RedLeafFX.Lifesteal.class );
		assertNotNull( fx );
		TestGame.step( 600 );
		assertNull( fx.parent );
	}

	// a burst of specks on a cell ends when its particles have died
	@Test
	public void cellBurstEnds() {
		TestGame.newGame( HeroClass.WARRIOR );
		Emitter e = CellEmitter.get( Dungeon.hero.pos );
		e.burst( Speck.factory( Speck.HEALING ), 5 );
		TestGame.step( 1 );
		assertTrue( e.countLiving() > 0 );
		TestGame.step( 300 );
		assertEquals( 0, e.countLiving() );
		assertFalse( e.on );
	}

	// a bolt calls back only when it reaches its cell, after its flight
	@Test
	public void boltCallsBackOnArrival() {
		TestGame.newGame( HeroClass.WARRIOR );
		int cell = cellAt( 4 );
		final boolean[] hit = {false};
		MagicMissile m = MagicMissile.boltFromChar( GameScene.scene, MagicMissile.FIRE,
				Dungeon.hero.sprite, cell, () -> hit[0] = true );
		assertNotNull( m );
		TestGame.step( 1 );
		assertFalse( hit[0] );
		TestGame.step( 120 );
		assertTrue( hit[0] );
	}

	// a trinket raster draws the seed at its anchor (2x2 pixels, then the sprout above it)
	// while it runs, and nothing before its start or after its duration
	@Test
	public void rasterDrawsOnlyWithinItsDuration() {
		SeedlingArrowRaster r = new SeedlingArrowRaster();
		r.anchor( 10, 20 );
		r.frame( 0.01, 0 );
		assertEquals( 4, r.count );
		boolean atAnchor = false;
		for (int i = 0; i < r.count; i++) {
			if (r.out[i * 8] == 10 && r.out[i * 8 + 1] == 20) atAnchor = true;
		}
		assertTrue( atAnchor );
		r.frame( 0.3, 0 );
		assertTrue( r.count > 4 );
		r.frame( r.duration(), 0 );
		assertEquals( 0, r.count );
		r.frame( -0.1, 0 );
		assertEquals( 0, r.count );
	}
}
