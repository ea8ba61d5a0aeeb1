/*
 * Checks two tile layers against the first level of a new game: a FogOfWar made here from the
 * level's size, whose soft texture alpha is sampled per cell, and a features tilemap whose values
 * for a trap and a plant change as the trap is found and disarmed.
 */
package com.obletra.shatteredpixeldungeon.tiles;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.TestGame;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroClass;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.levels.Terrain;
import com.obletra.shatteredpixeldungeon.levels.traps.Trap;
import com.obletra.shatteredpixeldungeon.levels.traps.GrippingTrap;
import com.obletra.shatteredpixeldungeon.plants.Sungrass;
import com.watabou.utils.PathFinder;
import org.junit.Test;

import static org.junit.Assert.*;

public class TilesTest {

	// the fog's alpha (0 clear .. 255 opaque) in the middle of a cell
	private static int alphaAt( FogOfWar fog, int cell, int w ) {
		// The soft texture is read as 4 pixels per cell, +2 picking the middle: cell 70 at width
		// 32 is column 6, row 2, so px 26, py 10.
		int px = (cell % w) * 4 + 2, py = (cell / w) * 4 + 2;
		return fog.soft.getPackedRgba()[px + py * fog.soft.pW] & 0xFF;
	}

	@Test
	public void fogClearsWhereTheHeroSeesWithSoftEdges() {
		TestGame.newGame( HeroClass.WARRIOR );
		Level level = Dungeon.level;
		int w = level.width();
		FogOfWar fog = new FogOfWar( w, level.height() );
		TestGame.step( 1 );
		for (int i = 0; i < 120; i++) fog.update();

		int hero = Dungeon.hero.pos;
		assertEquals( FogOfWar.VISIBLE, fog.states[hero] );
		// a seen cell with seen open floor all around it is clear
		int open = -1;
		// Takes the first cell, in index order, that is seen and whose cells within distance 1,
		// itself included, are all seen and not solid.
		for (int i = 0; i < level.length() && open == -1; i++) {
			boolean clear = level.heroFOV[i];
			for (int j = 0; j < level.length() && clear; j++) {
				if (level.distance( i, j ) <= 1) clear = level.heroFOV[j] && !level.solid[j];
			}
			if (clear) open = i;
		}
		assertTrue( open != -1 );
		assertEquals( 0, alphaAt( fog, open, w ) );
		int unknown = -1, edge = -1;
		for (int i = 0; i < level.length(); i++) {
			// Keeps the last cell more than 6 away that is neither seen, visited nor mapped, which
			// must be fully opaque.
			if (!level.heroFOV[i] && !level.visited[i] && !level.mapped[i] && level.distance( i, hero ) > 6) unknown = i;
		}
		assertEquals( FogOfWar.INVISIBLE, fog.states[unknown] );
		assertEquals( 255, alphaAt( fog, unknown, w ) );
		// somewhere between what is seen and what is not, the fog is neither clear nor opaque
		boolean soft = false;
		int[] rgba = fog.soft.getPackedRgba();
		// Any alpha from 21 to 234 shows a blended edge; the scan stops at the first one.
		for (int p = 0; p < rgba.length && !soft; p++) {
			int a = rgba[p] & 0xFF;
			soft = a > 20 && a < 235;
		}
		assertTrue( soft );
	}

	@Test
	public void trapsAndPlantsShowOnTheFeaturesLayer() {
		TestGame.newGame( HeroClass.WARRIOR );
		Level level = Dungeon.level;
		int cell = -1, plantCell = -1;
		for (int n : PathFinder.NEIGHBOURS8) {
			int c = Dungeon.hero.pos + n;
			if (level.map[c] == Terrain.EMPTY && Actor.findChar( c ) == null) {
				if (cell == -1) cell = c; else if (plantCell == -1) plantCell = c;
			}
		}
		// Hidden trap on secret terrain, so the layer gives -1 there until discover reveals it.
		Trap trap = new GrippingTrap().set( cell ).hide();
		level.traps.put( cell, trap );
		Level.set( cell, Terrain.SECRET_TRAP );
		level.plant( new Sungrass.Seed(), plantCell );
		TerrainFeaturesTilemap features = new TerrainFeaturesTilemap( level.plants, level.traps );

		assertEquals( -1, features.getTileVisual( cell, level.map[cell], false ) );
		level.discover( cell );
		// Once found, the value is the trap's colour plus 16 per shape; disarming swaps the colour
		// for 8 and keeps the shape.
		assertEquals( trap.color + 16 * trap.shape, features.getTileVisual( cell, level.map[cell], false ) );
		trap.disarm();
		assertEquals( 8 + 16 * trap.shape, features.getTileVisual( cell, level.map[cell], false ) );
		assertEquals( 112 + level.plants.get( plantCell ).image, features.getTileVisual( plantCell, level.map[plantCell], false ) );
	}
}
