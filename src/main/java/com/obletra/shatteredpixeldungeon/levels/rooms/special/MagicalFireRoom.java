/*
 * Builds a room cut in two by a line of eternal fire through its center, with the far side filled
 * with terrain 14 and stocked with three or four items, one of which may be a honeypot. A frost
 * potion is queued to spawn on the level. EternalFire is a blob that copies its cells unchanged
 * each turn. While it lasts it makes its cells impassable, ignites flammable neighbours and burns
 * characters and heaps next to it. The whole blob is wiped at once if any of its cells is on water
 * or near freezing or blizzard gas. canPlaceCharacter keeps characters off the fire, its
 * orthogonal neighbours and terrain 14 while any fire remains.
 */
package com.obletra.shatteredpixeldungeon.levels.rooms.special;

import PathUtils.BufferUtils2;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.blobs.Blizzard;
import com.obletra.shatteredpixeldungeon.actors.blobs.Blob;
import com.obletra.shatteredpixeldungeon.actors.blobs.Fire;
import com.obletra.shatteredpixeldungeon.actors.blobs.Freezing;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.effects.BlobEmitter;
import com.obletra.shatteredpixeldungeon.effects.particles.ElmoParticle;
import com.obletra.shatteredpixeldungeon.elemental.buffs.Burning;
import com.obletra.shatteredpixeldungeon.items.Generator;
import com.obletra.shatteredpixeldungeon.items.Honeypot;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.potions.PotionOfFrost;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.levels.Terrain;
import com.obletra.shatteredpixeldungeon.levels.painters.Painter;
import com.obletra.shatteredpixeldungeon.levels.rooms.Room;
import com.obletra.shatteredpixeldungeon.levels.rooms.standard.EmptyRoom;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.watabou.utils.PathFinder;
import com.watabou.utils.Point;
import com.watabou.utils.Random;

public class MagicalFireRoom extends SpecialRoom {

	public int minWidth(){
		return 7;
	}

	public int minHeight(){
		return 7;
	}
	
	@Override
	public boolean canPlaceCharacter(Point p, Level l) {
		// Only applies while an EternalFire blob with volume exists; otherwise placement falls
		// through to the base rule.
		EternalFire fire = (EternalFire) l.blobs.get(EternalFire.class);
		if (fire != null && fire.volume > 0) {
			int cell = l.pointToCell(p);
			if (l.map[cell] == 14) return false;
			if (fire.cur[cell] > 0) return false;
			for (int i : PathFinder.NEIGHBOURS4){
				if (fire.cur[cell+i] > 0) return false;
			}
		}
		return super.canPlaceCharacter(p, l);
	}
	
	public boolean canPlaceGrass(Point p){
		return false;
	}
	
	@Override
	public void paint(Level level) {
		
		// The inset fill overwrites all but the border, leaving terrain 4 only at the edges.
		Painter.fill(level, this, 4);
		
		Painter.fill(level, this, 1, 1);
		
		Door entrance = entrance();
		entrance.set(Door.Type.REGULAR);

		// candle is a scratch room used only as a rectangle marking the side beyond the fire, for
		// painting and item placement.
		Room candle = new EmptyRoom();

		Point p = center();
		// With the entrance on the left or right wall, the fire runs down the center column from
		// top+1 until p.y reaches bottom. The candle area is then the columns beyond it; e.g.
		// left=0, right=8, center x=4 with the door on the left gives columns 5 to 7.
		if (entrance.x == left || entrance.x == right){
			//horizontally aligned
			p.y = top+1;
			while (p.y != bottom) {

				Blob.seed(level.pointToCell(p), 1, EternalFire.class, level);
				Painter.set(level, p, 14);

				p.y++;
			}
			if (entrance.x == left){
				candle.set(p.x+1, top+1, right-1, bottom-1);
			} else {
				candle.set(left+1, top+1, p.x-1, bottom-1);
			}

		} else {
			//vertically aligned
			p.x = left+1;
			// Same as above, transposed: the fire spans the center row from left+1 to right-1 and
			// candle covers the rows on the side away from the entrance.
			while (p.x != right) {

				Blob.seed(level.pointToCell(p), 1, EternalFire.class, level);
				Painter.set(level, p, 14);

				p.x++;
			}
			if (entrance.y == top){
				candle.set(left+1, p.y+1, right-1, bottom-1);
			} else {
				candle.set(left+1, top+1, right-1, p.y-1);
			}

		}
		
		Painter.fill(level, candle, 14);

		// A 50% chance that the first item placed is a honeypot; honeypotDue is reset so at most
		// one is dropped.
		int honeypotDue = Random.Int(2) == 0 ? 1 : 0;
		
		int itemPlacements = Random.IntRange(3, 4);
		int pos;
		for (int i = 0; i < itemPlacements; i++){
			// Retries until the chosen point in the candle area has no heap, so no two items share
			// a cell.
			do{
				pos = level.pointToCell(candle.random(0));
			} while (level.heaps.get(pos) != null);
			
			if (honeypotDue == 1){
				level.drop(new Honeypot(), pos);
				honeypotDue = 0;
			} else {
				level.drop(prize(level), pos);
			}
		}
		
		level.addItemToSpawn(new PotionOfFrost());
		
	}

	private static Item prize( Level level ) {

		// Two times in three it tries the level's prize item, and it falls back to a random
		// potion, scroll, food or gold when that roll fails or findPrizeItem returns null.
		if (Random.Int( 3 ) != 0) {

			Item prize = level.findPrizeItem();
			if (prize != null)
				return prize;

		}

		return Generator.random(Random.oneOf(
				Generator.Category.POTION,
				Generator.Category.SCROLL,
				Generator.Category.FOOD,
				Generator.Category.GOLD
		));
	}

	public static class EternalFire extends Blob {

		@Override
		public void evolve() {

			// Any of these lookups may be null, and each use below checks for null and volume
			// first.
			Blob freeze = (Freezing)Dungeon.level.blobs.get( Freezing.class );
			Blob blizz = (Blizzard)Dungeon.level.blobs.get( Blizzard.class );
			Blob fire = ((Fire)Dungeon.level.blobs.get( Fire.class ));

			int cell;
			Level level = Dungeon.level;

			boolean quenched = false;
			// Scans columns area.left-1 through area.right and rows area.top-1 through
			// area.bottom.
			for (int i = area.left-1; i <= area.right; i++) {
				for (int j = area.top-1; j <= area.bottom; j++) {
					cell = BufferUtils2.cellAt(level, j, i);
					if (cur[cell] > 0 ) {

						// A fire cell on water is zeroed and marks the whole blob for removal
						// after the scan.
						if (level.water[cell]) {
							cur[cell] = 0;
							quenched = true;
						}

						// Ordinary Fire on the same cell is removed so the two do not burn
						// together.
						if (fire != null && fire.volume > 0 && fire.cur[cell] > 0){
							fire.clear(cell);
						}

						// Freezing or blizzard on the cell or any of its nine-cell neighbourhood
						// quenches this cell and clears that gas on it.
						for (int n : PathFinder.NEIGHBOURS9) {
							if (freeze != null && freeze.volume > 0 && freeze.cur[cell+n] > 0){
								freeze.clear(cell);
								cur[cell] = 0;
								quenched = true;
							}
							if (blizz != null && blizz.volume > 0 && blizz.cur[cell+n] > 0){
								blizz.clear(cell);
								cur[cell] = 0;
								quenched = true;
							}
						}

						//we check each blob manually, so use base passable here
						Dungeon.level.passable[cell] = cur[cell] == 0 && (Terrain.flags[Dungeon.level.map[cell]] & 1) != 0;
					}

					// Effects reach a cell holding fire or any orthogonal neighbour of one, so
					// burning extends one tile past the fire line.
					if (cur[cell] > 0 || cur[cell-1] > 0 || cur[cell+1] > 0 || cur[cell- Dungeon.level.width()] > 0 || cur[cell+ Dungeon.level.width()] > 0){
						// Plain Fire is only seeded on flammable cells that do not already burn.
						if (Dungeon.level.flamable[cell] && (fire == null || fire.volume == 0 || fire.cur[ cell ] == 0)) {
							GameScene.add(Blob.seed(cell, 4, Fire.class));
						}
						Char ch = Actor.findChar(cell);
						// Non-immune characters get Burning reignited at 4 each turn they stand in
						// or beside the fire.
						if (ch != null && !ch.isImmune(this.getClass())){
							Buff.affect(ch, Burning.class).reignite(ch, 4f);
						}

						if (Dungeon.level.heaps.get(cell) != null){
							int terr = Dungeon.level.map[cell];
							// Heaps on terrain 14 or 29 are spared, so loot in the painted candle
							// area next to the fire does not burn.
							if (terr != 14 && terr != 29) {
								Dungeon.level.heaps.get(cell).burn();
							}
						}
					}

					// off gets cur unchanged, so the fire neither grows nor fades, and volume sums
					// the live cells.
					off[cell] = cur[cell];
					volume += off[cell];
				}
			}
			
			// Any quench wipes every fire cell, not just the ones that touched water or gas.
			if (quenched) fullyClear();
		}

		@Override
		public void use( BlobEmitter emitter ) {
			super.use( emitter );

			emitter.pour( ElmoParticle.FACTORY, 0.02f );

		}

		@Override
		public String tileDesc() {
			return Messages.get(this, "desc");
		}
		
		@Override
		public void fullyClear() {
			super.fullyClear();
			// Rebuilding the flag maps after clearing restores passability on the former fire
			// cells.
			Dungeon.level.buildFlagMaps();
		}
		
		@Override
		public void clear( int cell ) {
			// Clearing a single burning cell removes the whole blob; a clear on a cell without
			// fire does nothing.
			if (volume > 0 && cur[cell] > 0) {
				fullyClear();
			}
		}
		
		@Override
		public void onBuildFlagMaps( Level l ) {
			// Keeps fire cells impassable whenever the level rebuilds its flags.
			if (volume > 0) {
				for (int i = 0; i < l.length(); i++){
					l.passable[i] = l.passable[i] && cur[i] == 0;
				}
			}
		}
		
		@Override
		public void seed(Level level, int cell, int amount) {
			// Updates passability for the seeded cell at once instead of waiting for a flag
			// rebuild.
			super.seed(level, cell, amount);
			

			//we check each blob manually, so use base passable here
			level.passable[cell] = cur[cell] == 0 && (Terrain.flags[level.map[cell]] & 1) != 0;
		}
	}
}
