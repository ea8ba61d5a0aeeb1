/*
 * Root network stored as a blob, where each cell value packs an index, a dry flag and the
 * direction to its parent cell. grow seeds a cell with an encoded value, wither sets the dry flag,
 * and evolve carries values forward each turn unless fire sits on the cell. Every change keeps
 * level.flamable in step, and GraspImmune stops the same character from being rooted again every
 * turn.
 */
package com.obletra.shatteredpixeldungeon.actors.blobs.newblobs;

import PathUtils.BufferUtils2;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.blobs.Blob;
import com.obletra.shatteredpixeldungeon.actors.blobs.Fire;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.FlavourBuff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Roots;
import com.obletra.shatteredpixeldungeon.effects.AerialRootVisual;
import com.obletra.shatteredpixeldungeon.effects.BlobEmitter;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.levels.Terrain;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;

//roots that hold non-enemy chars in place; they burn away in fire and can be withered
public class AerialRoots extends Blob {

	{
		actPriority = 1;
	}

	@Override
	public void use(BlobEmitter emitter) {
		super.use(emitter);
		if (visual == null || visual.parent == null) {
			visual = new AerialRootVisual(this);
			GameScene.addTerrainVisual(visual);
		}
	}

	//<<8 = index, <<4 = 0 if live, 1 if dry, >>0 = 0-8 = parent dir (8 = no parent, origin)
	public void set(Level level, int cell, int value) {
		// The arrays are created lazily so set works before the blob has been sized to the level;
		// off matches cur's length.
		if (cur == null) {
			cur = new int[ level.length() ];
		}

		if (off == null) {
			off = new int[cur.length];
		}

		// volume moves by the difference, so overwriting a cell never counts it twice.
		this.volume += value - cur[cell];

		cur[cell] = value;
		if (value > 0) {
			this.area.union(cell % level.width(), cell / level.width());
		}

		// A cell stays flammable while it holds roots or when its terrain already is.
		level.flamable[cell] = value > 0 || (Terrain.flags[level.map[cell]] & Terrain.FLAMABLE) != 0;
	}

	public void remove(Level level, int cell) {
		if (cur != null && cur[cell] > 0) {
			set(level, cell, 0);
		}
	}

	public static boolean aliveAt(int cell) {
		int val = Blob.volumeAt(cell, AerialRoots.class);
		// A dry root still counts toward the volume but no longer grabs.
		return val > 0 && !dryOf(val);
	}

	public static void affectChar(Char ch) {
		if (ch == null || ch.flying || ch.alignment == Char.Alignment.ENEMY){
			return;
		}

		if (!aliveAt(ch.pos)) return;

		if (ch.buff(GraspImmune.class) != null) return;

		// Roots for 2 turns, then immunity for 5, so a character who stays put can only be held
		// again once the immunity runs out.
		Buff.prolong(ch, Roots.class, 2f);
		Buff.affect(ch, GraspImmune.class, 5f);
	}

	public static class GraspImmune extends FlavourBuff{
		{
			type = buffType.NEUTRAL;
		}
	}

	public static boolean dryOf(int val) {
		return (val&(1<<4)) != 0;
	}

	public static int indexOf(int val) {
		return val>>>8;
	}

	public static int parentDirOf(int val) {
		return val&0xF;
	}

	public static int encode(int cell, boolean dry, int parentDir) {
		// The index is raised to at least 1 so even cell 0 encodes to a positive value, which the
		// class treats as a root being present; cell 0, live, direction 2 gives 256 | 2 = 258.
		return (Math.max(1, cell)<<8)|(dry ? 1<<4 : 0 )|(parentDir & 0xF);
	}

	/**
	 * Paired by index: direction 0 is (0, -1), 2 is (1, 0), 4 is (0, 1), 6 is (-1, 0).
	 */
	public static final int[] DX = {0, 1, 1, 1, 0, -1, -1, -1};
	public static final int[] DY = {-1, -1, 0, 1, 1, 1, 0, -1};

	/**
	 * Compares column and row differences against the tables; a cell that is not adjacent returns
	 * 8, the no-parent value. With width 10, from 11 to 22 gives dx 1 and dy 1, direction 3.
	 */
	public static int dirTo(Level level, int from, int to) {
		int width = level.width();
		int dx = (to%width) - (from%width);
		int dy = (to/width) - (from/width);
		for (int i = 0; i < 8; i++) {
			if (DX[i] == dx && DY[i] == dy) {
				return i;
			}
		}
		return 8;
	}

	public static AerialRoots grow(Level level, int from, int to, int cellVal) {
		// Seeded with amount 0 so the cell's value comes only from set, which stores cellVal as
		// the index.
		AerialRoots node = Blob.seed( from, 0, AerialRoots.class, level );
		node.set( level, from, encode(cellVal, false, dirTo(level, from, to)) );
		// Only the current level has a scene to add the blob to.
		if (level == Dungeon.level){
			GameScene.add( node );
		}
		return node;
	}


	private AerialRootVisual visual;


	public void wither(int pos) {
		if (cur != null) {
			int val = cur[pos];
			if (val > 0) {
				int withered = val | (1 << 4); //set the dry flag
				if (withered != val) {
					cur[pos] = withered;
					// volume tracks the raw encoded values, so it rises by 16, the value of the
					// dry bit.
					volume += withered - val;
				}
			}
		}
	}

	@Override
	public void clear(int cell) {
		super.clear(cell);
		Level level = Dungeon.level;
		if (level != null) {
			// Once cleared, flammability falls back to the terrain alone.
			level.flamable[cell] = (Terrain.flags[level.map[cell]] & Terrain.FLAMABLE) != 0;
		}
	}

	@Override
	public void evolve() {
		Level level = Dungeon.level;
		Blob fire = level.blobs.get(Fire.class);
		int cell;
		// A root under live fire is lost this turn; otherwise its value, dry flag included,
		// carries over.
		for (int i = area.left; i < area.right; i++){
			for (int j = area.top; j < area.bottom; j++){
				cell = BufferUtils2.cellIndex(level, j, i);
				int val = cur[cell];
				if (val > 0 && fire != null && fire.volume > 0 && fire.cur[cell] > 0) {
					val = 0;
				}
				off[cell] = val;
				volume += val;
				level.flamable[cell] = val > 0 || (Terrain.flags[level.map[cell]] & Terrain.FLAMABLE) != 0;
			}
		}
	}

	@Override
	public void onBuildFlagMaps(Level l) {
		// Marks every root cell flammable again on the level's flag map.
		if (volume > 0) {
			for (int i = 0; i < l.length(); i++) {
				if (cur[i] > 0) {
					l.flamable[i] = true;
				}
			}
		}
	}

	@Override
	public String tileDesc() {
		return Messages.get(this, "desc");
	}
}
