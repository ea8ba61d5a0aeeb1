/*
 * Base for well water that stays in place and acts on what is put in its cell: the hero standing
 * there, or the top item of a heap. affectCell tries the healing and awareness waters in turn; the
 * first whose affect succeeds empties its well, turns the tile into an empty well and drops the
 * journal landmark unless visited water remains. Subclasses define the effect through affectHero
 * and affectItem.
 */
package com.obletra.shatteredpixeldungeon.actors.blobs;

import PathUtils.BufferUtils2;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.Heap;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.journal.Notes;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.levels.Terrain;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.watabou.utils.PathFinder;
import com.watabou.utils.Random;

public abstract class WellWater extends Blob {

	@Override
	public void evolve() {
		// The water never spreads: each cell inside the map is copied unchanged into off, and
		// volume is summed from those values.
		for (int i = area.top - 1; i <= area.bottom; i++) {
			for (int j = area.left - 1; j <= area.right; j++) {
				int cell = BufferUtils2.cellIndex(Dungeon.level, i, j);
				if (Dungeon.level.insideMap( cell )) {
					off[cell] = cur[cell];
					volume += off[cell];
				}
			}
			
		}
	}
	
	public abstract boolean affectHero( Hero hero );
	public abstract Item affectItem( Item item, int pos );
	
	public static void affectCell( int cell ){
		WellWater[] waters = new WellWater[]{
				(WellWater) Dungeon.level.blobs.get(WaterOfHealth.class),
				(WellWater) Dungeon.level.blobs.get(WaterOfAwareness.class)
		};

		for (WellWater water : waters) {
			if (water != null) {
				// A water with no volume is skipped before its cell is looked up; affect decides
				// whether the well is used up.
				if (water.volume > 0 && water.cur[cell] > 0 && water.affect( cell )) {
					Level.set( cell, Terrain.EMPTY_WELL );
					GameScene.updateMap( cell );
					
					//the landmark note is kept while any visited cell still holds water
					if (water.landmark() != null){
						if (water.volume > 0){
							for (int i = 0; i < water.cur.length; i++){
								if (water.cur[i] > 0 && Dungeon.level.visited[i])
									return;
							}
						}
						Notes.remove( water.landmark() );
					}
					return;
				}
			}
		}
		
	}
	
	public boolean affect( int cell ) {
		
		Heap heap;
		// A heap is only tried when the hero is not on the cell or affectHero declines.
		if (cell == Dungeon.hero.pos && affectHero( Dungeon.hero )) {
			
			clear( cell );
			return true;
			
		} else if ((heap = Dungeon.level.heaps.get( cell )) != null) {
			
			Item oldItem = heap.peek();
			Item newItem = affectItem( oldItem, cell );
			
			if (newItem != null) {
				
				// Only one item of a stack changes: three potions become two plus the result
				// dropped beside them, while a single item is swapped in place.
				if (newItem != oldItem) {
					if (oldItem.quantity() > 1) {
						oldItem.quantity( oldItem.quantity() - 1 );
						heap.drop( newItem );
					} else {
						heap.replace( oldItem, newItem );
					}
				}
				heap.sprite.link();
				
				clear( cell );
					
				return true;
				
			} else {
				
				// When the water rejects the item, the top item is picked up and dropped on a
				// random neighbouring cell, drawn again until the loop condition accepts it.
				int newPos;
				do {
					newPos = cell + PathFinder.NEIGHBOURS8[Random.Int( 8 )];
				} while (!Dungeon.level.passable[newPos] && !Dungeon.level.avoid[newPos]);
				
				Item dropped = heap.pickUp();
				Dungeon.level.drop( dropped, newPos ).sprite.drop( cell );
				
			}
			
		}

		return false;
	}
}
