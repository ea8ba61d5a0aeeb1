/*
 * Makes the bomb a burst of growth. After a non-destructive parent explosion, each cell within two
 * open steps heals an allied character standing there. It also turns bare floor, embers, decorated
 * floor or grass into high grass. Converted cells with no character, plant or item heap are
 * collected, and up to two of them, chosen at random, get a generated seed planted. The hero's
 * view is refreshed after the terrain changes.
 */
package com.obletra.shatteredpixeldungeon.items.bombs;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Healing;
import com.obletra.shatteredpixeldungeon.effects.CellEmitter;
import com.obletra.shatteredpixeldungeon.effects.Speck;
import com.obletra.shatteredpixeldungeon.effects.particles.EarthParticle;
import com.obletra.shatteredpixeldungeon.items.Generator;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.levels.Terrain;
import com.obletra.shatteredpixeldungeon.plants.Plant;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.watabou.utils.BArray;
import com.watabou.utils.PathFinder;
import com.watabou.utils.Random;

import java.util.ArrayList;

/**
 * A bomb that harms no one: it bursts into new growth. Grass springs up within two cells, a
 * couple of plants take root, and the hero and its allies there are healed.
 */
public class RegrowthBomb extends Bomb {

	{
		image = ItemSpriteSheet.REGROWTH_BOMB;
	}

	@Override
	public boolean explodesDestructively() {
		return false;
	}

	@Override
	public void explode( int cell ) {
		super.explode( cell );

		if (Dungeon.level.heroFOV[cell]) {
			CellEmitter.center( cell ).burst( Speck.factory( Speck.STEAM ), 10 );
		}

		ArrayList<Integer> plantCells = new ArrayList<>();

		PathFinder.buildDistanceMap( cell, BArray.not( Dungeon.level.solid, null ), 2 );
		for (int i = 0; i < PathFinder.distance.length; i++) {
			// Cells beyond two steps, or never reached past walls, get no healing and no grass.
			if (PathFinder.distance[i] > 2) continue;

			Char ch = Actor.findChar( i );
			if (ch != null) {
				if (ch.alignment == Char.Alignment.ALLY) {
					// Heals 30% of the ally's maximum health, rounded; an ally with 40 HT gets 12.
					Buff.affect( ch, Healing.class ).setHeal( Math.round( ch.HT * 0.3f ), 0.25f, 0 );
				}
			}

			int t = Dungeon.level.map[i];
			if (t == Terrain.EMPTY || t == Terrain.EMBERS || t == Terrain.EMPTY_DECO || t == Terrain.GRASS) {
				// Each changed cell is redrawn right away so the map shows the new grass.
				Level.set( i, Terrain.HIGH_GRASS );
				GameScene.updateMap( i );
				if (Dungeon.level.heroFOV[i]) {
					CellEmitter.get( i ).burst( EarthParticle.FACTORY, 3 );
				}
				// The character lookup was made before the terrain changed, so an occupied cell
				// never becomes a plant spot.
				if (ch == null && Dungeon.level.plants.get( i ) == null && Dungeon.level.heaps.get( i ) == null) {
					plantCells.add( i );
				}
			}
		}

		// Planting is capped at two; with one or no eligible cells it plants that many.
		int plants = Math.min( 2, plantCells.size() );
		for (int p = 0; p < plants; p++) {
			// Removing the chosen index keeps the two picks on different cells.
			int pos = plantCells.remove( Random.Int( plantCells.size() ) );
			Item seed = Generator.randomUsingDefaults( Generator.Category.SEED );
			// The generator returns a general Item, so only results that are seeds get planted;
			// any other result leaves that pick empty.
			if (seed instanceof Plant.Seed) {
				Dungeon.level.plant( (Plant.Seed) seed, pos );
			}
		}

		Dungeon.observe();
	}

	@Override
	public int value() {
		return 30 * quantity;
	}
}
