/*
 * A stationary two-phase boss that does no melee harm and acts only through act(). Phase one
 * begins once the living hero is north of row 15: the level is sealed, vines spawn and the two
 * middle cells of row 15 close, and castVineAttack marks three vine paths every fourth act for a
 * VineWarningBuff to strike one turn later. damage() clamps phase one damage at half HP, and the
 * next act then starts phase two. Phase two rebuilds the arena and moves the hero to row 18. Flesh
 * walls then close in by the fan geometry of fanLeft, fanRight and isFlesh, tentacle rows seal
 * behind the hero, and the boss only takes damage while the hero is in rows 1 to 3. Phase, wall,
 * cooldown and seal fields go to the bundle, and die() undoes seals, overlay, gas, minions and
 * sight.
 */
package com.obletra.shatteredpixeldungeon.actors.mobs;

import PathUtils.BufferUtils2;

import com.obletra.shatteredpixeldungeon.Assets;
import com.obletra.shatteredpixeldungeon.Badges;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.blobs.Blob;
import com.obletra.shatteredpixeldungeon.actors.blobs.CorrosiveGas;
import com.obletra.shatteredpixeldungeon.actors.blobs.Fire;
import com.obletra.shatteredpixeldungeon.actors.blobs.ToxicGas;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Cripple;
import com.obletra.shatteredpixeldungeon.actors.buffs.FlavourBuff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Light;
import com.obletra.shatteredpixeldungeon.actors.buffs.Ooze;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.Vine;
import com.obletra.shatteredpixeldungeon.effects.CellEmitter;
import com.obletra.shatteredpixeldungeon.effects.particles.LeafParticle;
import com.obletra.shatteredpixeldungeon.elemental.Elements;
import com.obletra.shatteredpixeldungeon.elemental.buffs.Burning;
import com.obletra.shatteredpixeldungeon.items.Generator;
import com.obletra.shatteredpixeldungeon.items.KindOfWeapon;
import com.obletra.shatteredpixeldungeon.items.trinket_u.statictype.RedLeafFlower;
import com.obletra.shatteredpixeldungeon.items.trinket_u.statictype.SeedlingArrow;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.newmelee.VineUmbrella;
import com.obletra.shatteredpixeldungeon.levels.CustomForestBossLevel;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.mechanics.Ballistica;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.sprites.RotLasherSprite;
import com.obletra.shatteredpixeldungeon.sprites.YuhuaqiSprite;
import com.obletra.shatteredpixeldungeon.tiles.CustomTilemap;
import com.obletra.shatteredpixeldungeon.ui.BossHealthBar;
import com.watabou.noosa.Game;
import com.watabou.noosa.Gizmo;
import com.watabou.noosa.Image;
import com.watabou.noosa.Tilemap;
import com.watabou.noosa.particles.Emitter;
import com.watabou.utils.Bundle;
import com.watabou.utils.Random;

import com.badlogic.gdx.Gdx;

import java.util.ArrayList;

public class Yuhuaqi extends Mob {

	{
		spriteClass = YuhuaqiSprite.class;
		HT = HP = 100;
		EXP = 10;
		defenseSkill = 15;
		properties.add(Property.BOSS);
		properties.add(Property.IMMOVABLE);
		properties.add(Property.INORGANIC);
		// It has no walk or attack animation: it keeps its place and fights only through act().
		state = PASSIVE;
		mobDamageType = "BLUNT_TYPE";
		setElementalResistance("BLUNT_TYPE", 0.3f);
		setElementalResistance("CHOP_TYPE", -0.3f);
		setElementalResistance("SLASH_TYPE", -0.2f);
		setElementalResistance("FIRE_ELEMENT", -0.5f);
		setElementalResistance("ICE_ELEMENT", -0.2f);
		setElementalResistance("ELECTRICITY_ELEMENT",0.2f);
		setElementalResistance("CORROSION_ELEMENT",0.3f);
		setElementalResistance("LIGHT_ELEMENT",-0.3f);
		setElementalResistance("DARK_ELEMENT",0.3f);
	}

	/**
	 * Overrides only the fire and ice entries set by the initializer. It is called on entering
	 * phase two and again from restoreFromBundle, because a newly constructed instance starts with
	 * the phase one values.
	 */
	private void applyPhase2Resistances() {
		setElementalResistance("FIRE_ELEMENT", 0.8f);
		setElementalResistance("ICE_ELEMENT",-0.3f);
	}

	/**
	 * Set in act() on the first turn the living hero is north of row 15; until then act() only
	 * runs the default.
	 */
	private boolean phase1Started;

	private boolean phase2Started  = false;
	/**
	 * How far the flesh walls have closed, from 0 (open) to 6. It indexes FAN_TAN and is reset to
	 * 0 when phase two begins.
	 */
	private int wallOffset = 0;
	/**
	 * Counts acts spent with the hero in rows 4 to 14; every third one raises wallOffset.
	 */
	private int wallTickCounter = 0;
	/**
	 * Acts left before the next vine attack. It counts down once per act and is reset to
	 * STUMP_WARN_TIME (3) when castVineAttack fires, so while it keeps ticking a cast comes every
	 * fourth act.
	 */
	private int attackCooldown = STUMP_WARN_TIME;

	private static final int STUMP_WARN_TIME = 3;
	/**
	 * Set once the phase two tentacle seal has fired for row 15 and for row 4 respectively; die()
	 * checks them before reopening sealed cells.
	 */
	public boolean sealed15 = false;
	public boolean sealed4  = false;

	/**
	 * Red overlay on the UI camera. It is transient and is recreated in act() whenever it is null
	 * or no longer has a parent.
	 */
	transient com.watabou.noosa.ColorBlock redFilter;

	/**
	 * Slope of the open corridor for each wallOffset. Index 0 is never read, because fanHalf
	 * returns the full width for an offset of 0 or less.
	 */
	private static final float[] FAN_TAN = { 0, 1.6f, 1.1f, 0.8f, 0.55f, 0.38f, 0.25f };
	/**
	 * Half-width of the open span on a row: (row - 1) times the slope, rounded and clamped to
	 * 1..7. For wallOffset 1 on row 4 that is 3 * 1.6 + 0.5 = 5.3, so 5. At wallOffset 6, row 4
	 * gives 1 and row 14 gives 3, so the corridor is narrowest near the top.
	 */
	private static int fanHalf(int wallOffset, int row) {
		if (wallOffset <= 0) return 7;
		float tan = FAN_TAN[Math.min(wallOffset, FAN_TAN.length - 1)];
		int half = (int)((row + 0.5f - 1.5f) * tan + 0.5f);
		return Math.max(1, Math.min(7, half));
	}

	/**
	 * Leftmost open column, 8 - half. A half of 7 opens from column 1, and a half of 1 leaves only
	 * columns 7 and 8 open together with fanRight. Rows outside 4..14 are always fully open.
	 */
	private static int fanLeft(int wallOffset, int row) {
		if (row < 4 || row > 14) return 1;
		return 8 - fanHalf(wallOffset, row);
	}
	private static int fanRight(int wallOffset, int row) {
		if (row < 4 || row > 14) return 14;
		return 7 + fanHalf(wallOffset, row);
	}
	/**
	 * A cell is flesh only inside rows 4..14 and columns 1..14 and outside the open span. With
	 * wallOffset 0 the span covers columns 1..14, so nothing is flesh.
	 */
	private static boolean isFlesh(int wallOffset, int cx, int row) {
		if (row < 4 || row > 14 || cx < 1 || cx > 14) return false;
		return cx < fanLeft(wallOffset, row) || cx > fanRight(wallOffset, row);
	}

	/**
	 * One 1x1 tile of flesh wall over a single cell. tile is the frame from fleshTile and is
	 * saved, so a reloaded wall shows the same frame.
	 */
	public static class FleshWallVisuals extends CustomTilemap {
		{ texture = "fpd/png/yuhuaqi_flesh_wall.png"; }
		public FleshWallVisuals() { super(); }
		public int tile;
		public FleshWallVisuals(int cx, int row, int frame) {
			tileX = cx; tileY = row; tileW = 1; tileH = 1; tile = frame;
		}
		@Override public Tilemap create() {
			Tilemap v = super.create();
			v.map(new int[]{tile}, 1);
			return v;
		}
		@Override public void restoreFromBundle( Bundle bundle ) {
			super.restoreFromBundle( bundle );
			// A missing key falls back to frame 0, and the size is forced back to one cell.
			tile = bundle.contains("tile") ? bundle.getInt("tile") : 0;
			tileW = 1; tileH = 1;
		}
		@Override public void storeInBundle( Bundle bundle ) {
			super.storeInBundle( bundle );
			bundle.put("tile", tile);
		}
	}

	// frame index: texture variant block times 8, plus bits for the open edges of this flesh cell
	private static int fleshTile(int wallOffset, int cx, int row) {
		boolean placeLeft = cx < 8;
		// The left half uses variants 0..15 and the right half 16..31, chosen by row and column
		// mod 4. Example: cx 2, row 5 is on the left, giving variant 1*4 + 2 = 6 and frames
		// 48..55. If the inner, lower and upper neighbours are all open, st is 7 and the frame is
		// 55.
		int variant = (placeLeft ? 0 : 1) * 16 + (row & 3) * 4 + (cx & 3);
		int st = 0;
		// ux is the neighbour toward the centre column. Rows below 4 or past 14 count as open
		// edges.
		int ux = placeLeft ? cx + 1 : cx - 1;
		if (!isFlesh(wallOffset, ux, row)) st |= 1;
		if (row + 1 > 14 || !isFlesh(wallOffset, cx, row + 1)) st |= 2;
		if (row - 1 < 4 || !isFlesh(wallOffset, cx, row - 1)) st |= 4;
		return variant * 8 + st;
	}

	/**
	 * Drops every flesh visual and creates one for each current flesh cell, because a cell's frame
	 * depends on its neighbours and changes as the fan moves. Removing through the iterator keeps
	 * the walk over customWalls valid.
	 */
	private void rebuildFleshVisuals(int wallOffset) {
		for (java.util.Iterator<CustomTilemap> it = Dungeon.level.customWalls.iterator(); it.hasNext(); ) {
			CustomTilemap t = it.next();
			if (t instanceof FleshWallVisuals) { it.remove(); t.destroyVisual(); }
		}
		for (int r = 4; r <= 14; r++) for (int c = 1; c <= 14; c++) {
			if (!isFlesh(wallOffset, c, r)) continue;
			FleshWallVisuals fv = new FleshWallVisuals(c, r, fleshTile(wallOffset, c, r));
			Dungeon.level.customWalls.add(fv);
			// Visuals are pushed to the scene only when one exists; they stay in customWalls
			// either way.
			if (GameScene.scene != null) GameScene.scene.addCustomWall(fv);
		}
	}

	/**
	 * Called once per wallOffset step from act(). Only cells that are flesh at the new offset but
	 * were not at the previous one are crushed and set to terrain 4.
	 */
	private void extendWalls(int newOffset) {
		int w = Dungeon.level.width();
		for (int r = 4; r <= 14; r++) {
			for (int c = 1; c <= 14; c++) {
				if (isFlesh(newOffset, c, r) && !isFlesh(newOffset - 1, c, r)) {
					int cell = r * w + c;
					// The crush runs before the terrain changes. It uses the new offset, so a
					// pushed hero cannot land on a cell that is about to become flesh.
					crush(cell, newOffset);
					removeTentaclesAt(c, r);
					Level.set(cell, 4);
					GameScene.updateMap(cell);
				}
			}
			// Inside the remaining open span, each cell of terrain 1 or 2 has a 1 in 5 chance to
			// become terrain 15.
			int left = fanLeft(newOffset, r);
			int right = fanRight(newOffset, r);
			for (int c = left; c <= right; c++) {
				int cell = r * w + c;
				int t = Dungeon.level.map[cell];
				if (t == 1 || t == 2) {
					if (Random.Int(5) == 0) {
						Level.set(cell, 15);
						GameScene.updateMap(cell);
					}
				}
			}
		}
		rebuildFleshVisuals(newOffset);
		PixelScene.shake(3f, 0.5f);
		playBossSfxVariant(Assets.Sounds.FPD_YHQ_FLESH_WALLS, 1f, 1f, 0.05f);
	}

	/**
	 * Deals 20 to 30 percent of the victim's HT, at least 1; HT 80 with a share of 0.25 takes 20.
	 * Only the hero, if still alive, is then pushed, oozed and given the crush sound.
	 */
	private void crush(int cell, int wallOffset) {
		Char ch = Actor.findChar(cell);
		if (ch == null) return;
		float share = Random.Float(0.2f, 0.3f);
		ch.damage(Math.max(1, Math.round(ch.HT * share)), this);
		if (ch == Dungeon.hero && ch.isAlive()) {
			Dungeon.hero.sprite.operate(cell);
			int w = Dungeon.level.width();
			int cx = cell % w, row = cell / w;
			int dir = cx < 8 ? 1 : -1;
			// push the hero toward the middle, onto the first free cell outside the flesh
			int landCell;
			int px = cx;
			while (true) {
				px += dir;
				// If the scan runs past column 1 or 14 without finding a free cell, the hero stays
				// where it stood.
				if (px < 1 || px > 14) { landCell = cell; break; }
				landCell = row * w + px;
				if (!isFlesh(wallOffset, px, row) && Dungeon.level.passable[landCell] && Actor.findChar(landCell) == null) break;
			}
			if (landCell != cell) {
				Char hero = Dungeon.hero;
				hero.pos = landCell;
				hero.sprite.move(cell, landCell);
			}
			Buff.affect(Dungeon.hero, Ooze.class).set( 3f );
			playBossSfx("fpd/mp3/boss/forest/yhq_flesh_crush.mp3", 0.95f,
					Random.Float(0.95f, 1.05f));
		}
	}

	/**
	 * Holds level and hero view distance at 2 in phase two. It returns early when both already are
	 * 2, so observe() is not redone every act.
	 */
	private void enforcePhase2ViewDistance() {
		if (Dungeon.level.viewDistance == 2
				&& (Dungeon.hero == null || Dungeon.hero.viewDistance == 2)) return;
		Dungeon.level.viewDistance = 2;
		if (Dungeon.hero != null) {
			Dungeon.hero.viewDistance = 2;
			Dungeon.observe();
		}
	}

	/**
	 * Normal sight for this level is 2 under challenge flag 32 and 8 otherwise, scaled by 5/8 on a
	 * dark level, so 8 becomes 5 and 2 becomes 1.
	 */
	private static int defaultViewDistance() {
		int base = Dungeon.isChallenged( 32 ) ? 2 : 8;
		if (Dungeon.level.feeling == Level.Feeling.DARK) base = Math.round(base * 5f/8f);
		return base;
	}
	/**
	 * Used by die() to lift the phase two limit. A hero with a Light buff keeps a view distance of
	 * at least 6.
	 */
	private void restoreViewDistance() {
		Dungeon.level.viewDistance = defaultViewDistance();
		if (Dungeon.hero != null) {
			Dungeon.hero.viewDistance = Dungeon.hero.buff( Light.class ) != null
					? Math.max(6, Dungeon.level.viewDistance) : Dungeon.level.viewDistance;
			Dungeon.observe();
		}
	}

	/**
	 * Static, so VineWarningBuff, which holds no boss instance, can reach the private sound
	 * helpers.
	 */
	public static void playVineWarnSound( float pitch ) {
		playBossSfx( "fpd/mp3/boss/forest/yhq_vine_warn.mp3", 0.85f, pitch );
	}

	public static void playVineWhipSound( String[] clips ) {
		playBossSfxVariant( clips, 0.98f, 1.0f, 0.05f );
	}

	/**
	 * A stump takes two hits: the first tints it and plays the hit sound, and the second removes
	 * it. Cells without a stump decoration are ignored.
	 */
	public static void hitStump( int cell ) {
		CustomForestBossLevel.ForestDeco deco = CustomForestBossLevel.decoAt( cell );
		if (deco == null || !deco.stump) return;
		deco.hits++;
		com.obletra.shatteredpixeldungeon.effects.CellEmitter.get(cell)
				.burst(com.obletra.shatteredpixeldungeon.effects.particles.LeafParticle.GENERAL, 6);
		if (deco.hits >= 2) {
			removeStump( deco, cell );
			playBossSfx("fpd/mp3/boss/forest/yhq_stump_break.mp3", 0.95f,
					Random.Float(0.94f, 1.06f));
		} else {
			playBossSfx("fpd/mp3/boss/forest/yhq_stump_hit.mp3", 0.88f,
					Random.Float(0.94f, 1.06f));
			if (deco.getVisual() != null) deco.getVisual().tint(0.35f, 0.08f, 0.04f, 0.4f);
		}
	}

	/**
	 * Removes the decoration, sets the cell to terrain 2, then shows a larger leaf burst.
	 */
	private static void removeStump( CustomForestBossLevel.ForestDeco deco, int cell ) {
		Dungeon.level.customTiles.remove( deco );
		deco.destroyVisual();
		Level.set( cell, 2 );
		GameScene.updateMap( cell );
		com.obletra.shatteredpixeldungeon.effects.CellEmitter.get(cell)
				.burst(com.obletra.shatteredpixeldungeon.effects.particles.LeafParticle.GENERAL, 14);
	}

	/**
	 * Iterates over an array copy because removeStump removes from customTiles during the loop.
	 * Each cell index is rebuilt from the tile's position.
	 */
	private static void clearAllStumps() {
		int width = Dungeon.level.width();
		for (com.obletra.shatteredpixeldungeon.tiles.CustomTilemap tile
				: Dungeon.level.customTiles.toArray(new com.obletra.shatteredpixeldungeon.tiles.CustomTilemap[0])) {
			if (!(tile instanceof CustomForestBossLevel.ForestDeco)) continue;
			CustomForestBossLevel.ForestDeco deco = (CustomForestBossLevel.ForestDeco)tile;
			if (!deco.stump) continue;
			int cell = tile.tileY * width + tile.tileX;
			removeStump( deco, cell );
		}
	}

	private static final int RED_FILTER_COLOR = 0xFFFF0000;

	/**
	 * Plays nothing when Gdx.app is null, so these helpers can be reached without a running
	 * application.
	 */
	private static void playBossSfx( String path, float volume, float pitch ) {
		if ( Gdx.app == null) return;
		com.watabou.noosa.audio.Sample.INSTANCE.play( path, volume, pitch );
	}

	/**
	 * Picks one clip at random and scales the pitch by up to plus or minus variation; pitch 1 with
	 * variation 0.05 plays between 0.95 and 1.05. A null or empty clip list plays nothing.
	 */
	private static void playBossSfxVariant( String[] paths, float volume, float pitch,
			float variation ) {
		if ( Gdx.app == null || paths == null || paths.length <= 0) return;
		String path = Random.element( paths );
		float scaledPitch = pitch * Random.Float(1f - variation, 1f + variation);
		com.watabou.noosa.audio.Sample.INSTANCE.play( path, volume, scaledPitch );
	}

	// three vines from random arena edges toward the hero, each stopping at the first obstacle past open floor
	private void castVineAttack() {
		int w = Dungeon.level.width();
		int h = Dungeon.level.height();
		int heroPos = Dungeon.hero.pos;
		ArrayList<ArrayList<Integer>> paths = new ArrayList<>();
		ArrayList<Integer> usedStarts = new ArrayList<>();
		for (int p = 0; p < 3; p++) {
			int start = 0;
			// Two times in three the start is on row 1 or 14 at a random column 1..14, otherwise
			// on column 1 or 14. Up to 10 draws try to avoid a start already used; after that the
			// last draw is kept even if it repeats.
			for (int tries = 0; tries < 10; tries++) {
				int sx, sy;
				if (Random.Int(3) < 2) {
					sx = Random.Int(14) + 1;
					sy = Random.Int(2) == 0 ? 1 : 14;
				} else {
					sx = Random.Int(2) == 0 ? 1 : 14;
					sy = Random.Int(14) + 1;
				}
				start = sx + sy * w;
				if (!usedStarts.contains(start)) break;
			}
			usedStarts.add(start);
			Ballistica line = new Ballistica(start, heroPos, 0);
			ArrayList<Integer> path = new ArrayList<>();
			boolean enteredFloor = false;
			for (int cell : line.path) {
				// Cells off the map, the boss's own cell and cells outside the interior 1..14 are
				// skipped rather than ending the path.
				if (cell < 0 || cell >= w * h || cell == pos) continue;
				int cx = cell % w, cy = cell / w;
				if (cx < 1 || cx > 14 || cy < 1 || cy > 14) continue;
				// Passable cells join the path once each. Blocked cells before the first floor
				// cell are passed over, so a vine can begin inside a wall. The first blocked cell
				// after floor ends the path, and a stump there is kept as the last cell so the
				// strike hits it.
				if (Dungeon.level.passable[cell]) {
					if (!path.contains(cell)) path.add(cell);
					enteredFloor = true;
					continue;
				}
				if (!enteredFloor) continue;
				if (CustomForestBossLevel.isStump(cell)) path.add(cell);
				break;
			}
			paths.add(path);
		}
		// A path is empty if the line never reaches floor. The buff lasts one turn, so the strike
		// lands when it acts after that turn.
		Buff.append(this, VineWarningBuff.class, 1f).setup(paths);
	}

	/**
	 * Warning and strike for one castVineAttack: setup marks the paths with leaf particles, and
	 * act, run once when the buff's time is up, strikes every path and detaches.
	 */
	public static class VineWarningBuff extends FlavourBuff {
		public ArrayList<ArrayList<Integer>> paths;

	private ArrayList<Emitter> emitters = new ArrayList<>();

	/**
	 * Each cell gets a VineSegment delayed by 0.2 * sqrt(i / count); a 4-cell path starts at 0,
	 * 0.1, about 0.14 and about 0.17 s. Stump cells only take a stump hit. Other cells of terrain
	 * 15 or 30 become terrain 2, and any character on them except the boss takes 5 to 8. The buff
	 * detaches even when the boss is dead or paths is null.
	 */
	@Override
	public boolean act() {
		if (target.isAlive() && paths != null) {
			for (ArrayList<Integer> path : paths) {
				if (path.isEmpty()) continue;
				int head = path.get(0);
				int second = BufferUtils2.second(path,1);
				float dx = second % Dungeon.level.width() - head % Dungeon.level.width();
				float dy = second / Dungeon.level.width() - head / Dungeon.level.width();
				// The segment image points up from its base, hence the 90 degree turn. All
				// segments of a path share the angle from its first cell to its last.
				float globalAngle = (float) java.lang.Math.toDegrees(java.lang.Math.atan2(dy, dx)) + 90f;
				int count = path.size();
				for (int i = 0; i < count; i++) {
					int cell = path.get(i);
					float spreadDelay = 0.2f * (float) java.lang.Math.sqrt((float) i / count);
					VineSegment seg = new VineSegment(cell, spreadDelay, globalAngle);
					((Gizmo) target.sprite).parent.add(seg);
					if (CustomForestBossLevel.isStump( cell )) {
						Yuhuaqi.hitStump( cell );
						continue;
					}
					int terrain = Dungeon.level.map[cell];
					if (terrain == 15 || terrain == 30) {
						Level.set(cell, 2);
						GameScene.updateMap(cell);
					}
					Char ch = Actor.findChar(cell);
					if (ch != null && ch != target) {
						ch.damage(Random.NormalIntRange(5, 8), this);
						if (ch == Dungeon.hero) {
							Dungeon.hero.sprite.operate(cell);
						}
					}
				}
			}
			PixelScene.shake( 3f, 0.5f );
			Yuhuaqi.playVineWhipSound( Assets.Sounds.FPD_YHQ_VINE_WHIPS );
		}
		detach();
		return true;
	}

	/**
	 * Stores the paths and starts one leaf emitter per cell, kept in emitters so fx(false) can
	 * stop them.
	 */
	public void setup(ArrayList<ArrayList<Integer>> paths) {
		this.paths = paths;
		for (ArrayList<Integer> path : paths) {
			for (int cell : path) {
				Emitter em = CellEmitter.get( cell );
				em.pour(LeafParticle.GENERAL, 0.05f);
				emitters.add( em );
			}
		}
		Yuhuaqi.playVineWarnSound( Random.Float(0.94f, 1.06f) );
	}

	/**
	 * Only the off case does work: each warning emitter is switched off and the list is cleared.
	 */
	@Override
	public void fx(boolean on) {
		if (!on) {
			for (Emitter e : emitters) e.on = false;
			emitters.clear();
		}
	}

	/**
	 * Paths are saved as path_count plus one int array per path under path_0, path_1 and so on;
	 * the emitters are not saved.
	 */
	@Override
	public void storeInBundle( Bundle bundle ) {
		super.storeInBundle( bundle );
		if (paths != null) {
			bundle.put( "path_count", paths.size() );
			for (int p = 0; p < paths.size(); p++) {
				ArrayList<Integer> path = paths.get(p);
				int[] arr = new int[path.size()];
				for (int i = 0; i < arr.length; i++) arr[i] = path.get(i);
				bundle.put( "path_" + p, arr );
			}
		}
	}

	/**
	 * Rebuilds the lists from those keys. A missing array gives an empty path, which act skips.
	 */
	@Override
	public void restoreFromBundle( Bundle bundle ) {
		super.restoreFromBundle( bundle );
		if (bundle.contains( "path_count" )) {
			int count = bundle.getInt( "path_count" );
			paths = new ArrayList<>();
			for (int p = 0; p < count; p++) {
				ArrayList<Integer> path = new ArrayList<>();
				int[] arr = bundle.getIntArray( "path_" + p );
				if (arr != null) for (int v : arr) path.add( v );
				paths.add( path );
			}
		}
	}
	}

	/**
	 * One animated vine tile. It stays hidden until its delay runs out, grows from its base over
	 * 0.15 s, holds for 0.3 s, fades over 0.2 s and then removes itself.
	 */
	public static class VineSegment extends Image {

		private float duration = 0.15f;
		private float time = 0f;
		private float delay;
		private boolean started = false;

		public VineSegment( int cell, float delay, float angle ) {
			super( "fpd/png/yuhuaqi_vine_tentacle.png" );
			this.delay = delay;

			// Each 16 px row of the texture is a variant, with at least one; the column is one of
			// the first three 16 px frames.
			int variants = Math.max(1, texture.height / 16);
			int variant = Random.Int(variants);
			frame( Random.Int( 3 ) * 16, variant * 16, 16, 16 );

			int cellX = cell % Dungeon.level.width();
			int cellY = cell / Dungeon.level.width();
			x = cellX * 16;
			// Drawn half a tile up, with the origin at the bottom centre, so rotation and the y
			// scale grow from the cell's base. The zero y scale hides it until update() starts it.
			y = cellY * 16 - 8;

			origin.set( 8, 16 );
			this.angle = angle;
			scale.set( 1, 0 );
			visible = false;
		}

		@Override
		public void update() {
			super.update();
			if (!started) {
				delay -= Game.elapsed;
				if (delay <= 0) {
					started = true;
					visible = true;
				}
				return;
			}

			time += Game.elapsed;
			if (time < duration) {
				// Quadratic growth to 1.5 tiles tall: halfway, at 0.075 s, the height scale is
				// 0.25 * 1.5 = 0.375.
				float t = time / duration;
				scale.set( 1.2f, t * t * 1.5f );
			} else {
				scale.set( 1.2f, 1.5f );
				if (time > duration + 0.3f) {
					// Alpha falls linearly after the hold: at 0.55 s it is 1 - 0.1 / 0.2 = 0.5,
					// and at 0.65 s it reaches 0 and the segment is erased.
					float a = 1 - (time - duration - 0.3f) / 0.2f;
					if (a <= 0) killAndErase();
					else alpha( a );
				}
			}
		}
	}

	/**
	 * Static tentacle drawn over a sealed cell. Each sealed cell gets four of these, layers 0..3,
	 * and the layer is saved.
	 */
	public static class TentacleWallVisuals extends CustomTilemap {

	{
		texture = "fpd/png/yuhuaqi_vine_tentacle.png";
	}

	public int layer = 0;

	public TentacleWallVisuals() { super(); }

	public TentacleWallVisuals( int x, int y, int layer ) {
		super();
		this.tileX = x;
		this.tileY = y;
		this.tileW = 1;
		this.tileH = 1;
		this.layer = layer;
	}

	@Override
	public Tilemap create() {
		Tilemap v = super.create();
		// layer % 3 picks one of three frames, so layer 3 reuses frame 0 but is lifted 5 px.
		// Layers 1 and 2 are shifted 3 px diagonally in opposite directions.
		v.map(mapSimpleImage( layer % 3, 0, 48 ), tileW);
		if (layer == 1)      { v.x -= 3; v.y += 3; }
		else if (layer == 2) { v.x += 3; v.y -= 3; }
		else if (layer == 3) { v.y -= 5;           }
		return v;
	}

	/**
	 * Kills the visual only if it exists; the entry in customWalls has to be removed separately.
	 */
	public void removeVis() {
		if (vis != null) vis.killAndErase();
	}

	@Override
	public void restoreFromBundle( Bundle bundle ) {
		super.restoreFromBundle( bundle );
		layer = bundle.contains("layer") ? bundle.getInt("layer") : 0;
	}

	@Override
	public void storeInBundle( Bundle bundle ) {
		super.storeInBundle( bundle );
		bundle.put("layer", layer);
	}
	}

	/**
	 * Uses the open span at the current wallOffset, so a row sealed after the walls have moved
	 * covers fewer cells. Each cell becomes terrain 23 and gets four tentacle layers.
	 */
	private void sealRow( int row ) {
		int w = Dungeon.level.width();
		int startX = fanLeft( wallOffset, row );
		int endX   = fanRight( wallOffset, row );
		for (int x = startX; x <= endX; x++) {
			int cell = row * w + x;
			Level.set(cell, 23);
			GameScene.updateMap(cell);
			for (int layer = 0; layer < 4; layer++) {
				TentacleWallVisuals tv = new TentacleWallVisuals(x, row, layer);
				Dungeon.level.customWalls.add(tv);
				if (GameScene.scene != null) GameScene.scene.addCustomWall(tv);
			}
		}
		playBossSfxVariant(Assets.Sounds.FPD_YHQ_TENTACLE_SEALS, 0.98f, 0.96f, 0.05f);
	}

	/**
	 * The vine animation across the row, staggered left to right up to 0.2 s, needs a scene and a
	 * sprite parent, but the seal always happens. In a 14-cell row the eighth segment starts at 7
	 * / 14 * 0.2 = 0.1 s.
	 */
	private void fireTentacleAndSeal(int fireRow) {
		int w = Dungeon.level.width();
		int startX = fanLeft( wallOffset, fireRow );
		int endX   = fanRight( wallOffset, fireRow );
		int rowLen = endX - startX + 1;
		if (GameScene.scene != null && ((Gizmo) sprite).parent != null) {
			for (int i = 0; i < rowLen; i++) {
				int cell = fireRow * w + (startX + i);
				float delay = (float) i / rowLen * 0.2f;
				VineSegment seg = new VineSegment( cell, delay, 90f );
				((Gizmo) sprite).parent.add(seg);
			}
		}
		sealRow( fireRow );
	}

	/**
	 * Removes the tentacle visuals on one cell as flesh covers it; extendWalls changes the
	 * terrain.
	 */
	private void removeTentaclesAt(int x, int y) {
		for (java.util.Iterator<CustomTilemap> it = Dungeon.level.customWalls.iterator(); it.hasNext(); ) {
			CustomTilemap t = it.next();
			if (t instanceof TentacleWallVisuals && t.tileX == x && t.tileY == y) {
				it.remove();
				((TentacleWallVisuals)t).removeVis();
			}
		}
	}

	@Override
	public boolean act() {
		// A dead boss does nothing of its own.
		if (!isAlive()) return super.act();

		if (!phase1Started) {
			// Phase one waits for a living hero north of row 15, then starts at once: the level is
			// sealed, vines spawn and the row 15 exit closes.
			if (Dungeon.hero == null || !Dungeon.hero.isAlive()) return super.act();
			int heroRow = Dungeon.hero.pos / Dungeon.level.width();
			if (heroRow >= 15) return super.act();
			phase1Started = true;
			Dungeon.level.seal();
			spawnPhase1Vines();
		}

		// The bar is assigned once either phase has begun; damage() can also assign it.
		if (!BossHealthBar.isAssigned() && (phase1Started || phase2Started)) BossHealthBar.assignBoss( this );

		// Phase two logic runs on every act while HP is at or below half. Because damage() clamps
		// phase one hits at half, HP 60 hit for 25 ends at 50, and the next act enters this
		// branch.
		if (HP <= HT / 2) {
			((YuhuaqiSprite)sprite).setPhase2(true);
			if (!phase2Started) {
				phase2Started = true;
				applyPhase2Resistances();
				wallOffset = 0;
				// Negative buffs are gathered into a set first, so detaching them does not change
				// the buff collection being looped over.
				java.util.HashSet<Buff> negs = new java.util.HashSet<>();
				for (Buff b : buffs()) if (b.type == Buff.buffType.NEGATIVE) negs.add(b);
				for (Buff b : negs) {
					b.detach();
				}

				// Phase one Vines are removed before the YuhuaqiVine minions are spawned below;
				// those are Vines too, so this order keeps the new ones alive.
				for (Mob m : Dungeon.level.mobs.toArray(new Mob[0])) {
					if (m instanceof Vine) { m.destroy(); m.sprite.die(); }
				}
				int w = Dungeon.level.width();
				clearAllStumps();
				// Reopens the two row 15 cells closed by spawnPhase1Vines (terrain 23 to 14) and
				// removes their tentacle visuals, so the hero can walk north from the new start.
				for (int ex : new int[]{ w*15 + 7, w*15 + 8 }) {
					if (Dungeon.level.map[ex] == 23) {
						Level.set(ex, 14);
						GameScene.updateMap(ex);
					}
				}
				for (java.util.Iterator<CustomTilemap> it = Dungeon.level.customWalls.iterator(); it.hasNext(); ) {
					CustomTilemap t = it.next();
					if (!(t instanceof TentacleWallVisuals)) continue;
					if (t.tileY != 15 || (t.tileX != 7 && t.tileX != 8)) continue;
					it.remove();
					if (GameScene.scene != null) (( (TentacleWallVisuals) t )).removeVis();
				}
				// The hero is moved to column 8 of row 18, below row 15, with map memory wiped and
				// sight cut to 2.
				int tx = w*18 + 8;
				Dungeon.level.seal();
				if (Dungeon.hero != null) {
					Dungeon.hero.pos = tx;
					Dungeon.hero.sprite.place(tx);
					java.util.Arrays.fill( Dungeon.level.visited, false );
					java.util.Arrays.fill( Dungeon.level.mapped,  false );
					Dungeon.level.viewDistance = 2;
					Dungeon.hero.viewDistance  = 2;
				}

				// Scatters floor: each cell of terrain 1 or 2 has a 1 in 3 chance to be set to
				// terrain 2 or 15, with equal odds.
				for (int i = 0; i < Dungeon.level.length(); i++) {
					int t = Dungeon.level.map[i];
					if (t == 1 || t == 2) {
						if (Random.Int(3) == 0) {
							Level.set(i, (Random.Int(2)==0) ? 2 : 15);
						}
					}
				}
				// One YuhuaqiVine goes on each of rows 5, 7, 9, 11 and 13 at a random column
				// 3..12, skipped when that cell is not passable.
				for (int r = 5; r <= 14; r += 2) {
					int v = r * w + Random.IntRange(3, 12);
					if (v < 0 || v >= Dungeon.level.length() || !Dungeon.level.passable[v]) continue;
					YuhuaqiVine ylv = new YuhuaqiVine();
					ylv.pos = v;
					Dungeon.level.mobs.add(ylv);
					Actor.add(ylv);
					if (GameScene.scene != null) GameScene.addSprite( ylv );
				}

				// Up to four YuhuaqiRotLashers go on distinct random passable cells of the ring
				// around the boss.
				ArrayList<Integer> stumpCells = new ArrayList<>();
				int cx = pos % w, cy = pos / w;
				for (int r = cy-1; r <= cy+1; r++)
					for (int c = cx-1; c <= cx+1; c++) {
						int v = r*w + c;
						if (v < 0 || v >= Dungeon.level.length() || !Dungeon.level.passable[v]) continue;
						if (v == pos) continue;
						stumpCells.add(v);
					}
				for (int s = 0; s < 4 && !stumpCells.isEmpty(); s++) {
					int v = stumpCells.remove(Random.Int(stumpCells.size()));
					YuhuaqiRotLasher lasher = new YuhuaqiRotLasher();
					lasher.pos = v;
					Dungeon.level.mobs.add(lasher);
					Actor.add(lasher);
					if (GameScene.scene != null) GameScene.addSprite( lasher );
				}
				GameScene.updateMap();
				Dungeon.observe();
				playBossSfx("fpd/mp3/boss/forest/yhq_phase2_shift.mp3", 1f, 1f);
				PixelScene.shake(3.5f, 0.55f);
			}

			if (phase2Started) enforcePhase2ViewDistance();

			if (Dungeon.hero != null && Dungeon.hero.isAlive()) {
				int heroRow = Dungeon.hero.pos / Dungeon.level.width();
				if (phase2Started) {
					// The hero starts phase two below row 15. Going north of row 15 seals it
					// behind the hero, and going north of row 4 seals row 4 and sets the cooldown
					// to 2.
					if (heroRow < 15 && !sealed15) {
						sealed15 = true;
						fireTentacleAndSeal( 15 );
					}
					if (heroRow < 4  && !sealed4) {
						sealed4  = true;
						fireTentacleAndSeal( 4 );
						attackCooldown = 2;
					}
				}
				// The walls grow one step for every third act the hero spends in rows 4..14 and
				// stop at 6, so 18 such acts close them fully. This block sits inside the half-HP
				// branch, so it runs only in phase two.
				if (heroRow >= 4 && heroRow <= 14 && wallOffset < 6) {
					wallTickCounter++;
					if (wallTickCounter >= 3) {
						wallTickCounter = 0;
						wallOffset++;
						extendWalls( wallOffset );
					}
				}
			}

			if (phase2Started) {
				int heroRow = (Dungeon.hero != null && Dungeon.hero.isAlive())
						? Dungeon.hero.pos / Dungeon.level.width()
						: -1;
				// Once the walls are fully closed and the hero is still in rows 4..14, 100
				// corrosive gas is seeded at columns 7 and 8 of row 14 on every act; each loop
				// runs only for row 14.
				if (wallOffset == 6 && heroRow >= 4 && heroRow <= 14) {
					int w = Dungeon.level.width();
					for (int r = 14; r <= 14; r++) {
						int cell = r * w + 7;
						Blob g = Blob.seed(cell, 100, CorrosiveGas.class);
						if (g != null) GameScene.add(g);
					}
					for (int r = 14; r <= 14; r++) {
						int cell = r * w + 8;
						Blob g = Blob.seed(cell, 100, CorrosiveGas.class);
						if (g != null) GameScene.add(g);
					}
				}

				// The overlay follows the walls: alpha is wallOffset / 6 * 0.45, so 0.225 at
				// offset 3, halved while the hero is in rows 1..3.
				if (wallOffset > 0) {
					if (redFilter == null || redFilter.parent == null) {
						redFilter = new com.watabou.noosa.ColorBlock(
								PixelScene.uiCamera.width,
								PixelScene.uiCamera.height,
								RED_FILTER_COLOR);
						redFilter.camera = PixelScene.uiCamera;
						if (GameScene.scene != null) GameScene.scene.add(redFilter);
					}
					float alpha = (float) wallOffset / 6f * 0.45f;
					int heroRowF = Dungeon.hero != null
							? Dungeon.hero.pos / Dungeon.level.width() : -1;
					if (heroRowF >= 1 && heroRowF <= 3) alpha /= 2f;
					redFilter.alpha( alpha );
				}
				// In phase two the cooldown counts down only while the hero is within distance 3.
				if (Dungeon.hero != null && Dungeon.hero.isAlive()
						&& Dungeon.level.distance(pos, Dungeon.hero.pos) <= 3) {
					if (attackCooldown <= 0) {
						attackCooldown = STUMP_WARN_TIME;
						castVineAttack();
						spend( 1f );
						return true;
					}
					attackCooldown--;
				}
			}

			spend( 1f );
			return true;
		}

		((YuhuaqiSprite)sprite).setPhase2(false);

		// Phase one: the cooldown ticks on every act while the hero is alive, so a cast comes
		// every fourth act.
		if (Dungeon.hero != null && Dungeon.hero.isAlive()) {
			if (attackCooldown <= 0) {
				attackCooldown = STUMP_WARN_TIME;
				castVineAttack();
				spend( 1f );
				return true;
			}
			attackCooldown--;
		}

		spend( 1f );
		return true;
	}

	@Override
	public void damage(int dmg, Object src) {
		// Assigned here as well, so the bar appears even if the boss is hit before act() assigns
		// it.
		if (!BossHealthBar.isAssigned()) BossHealthBar.assignBoss( this );
		// Untyped fire does a fifth of its damage in phase two: 12 becomes round(2.4) = 2. This
		// cut happens before the invulnerability check.
		if (phase2Started && isUntypedFireSource(src)) {
			dmg = Math.round(dmg * 0.2f);
		}
		// In phase two damage lands only while the hero is in rows 1..3; anywhere else the hit is
		// refused with a status text.
		if (phase2Started && Dungeon.hero != null) {
			int heroRow = Dungeon.hero.pos / Dungeon.level.width();
			if (heroRow < 1 || heroRow > 3) {
				sprite.showStatus(0x00FF00, Messages.get(this, "invulnerable"));
				return;
			}
		}
		// Phase one damage is cut to what takes HP to half: HP 60 hit for 25 passes on 10, and at
		// or below half nothing is passed on. A hit that lands exactly on half passes unchanged.
		if (!phase2Started) {
			int half = HT / 2;
			if (HP > half && HP - dmg < half) dmg = HP - half;
			else if (HP <= half) dmg = 0;
		}
		super.damage(dmg, src);
	}

	/**
	 * A source whose element is FIRE_ELEMENT does not count; for the hero, the attacking weapon's
	 * element, if it has one, replaces the hero's own. Otherwise any Fire, or any class whose
	 * simple name contains Fire, counts.
	 */
	private static boolean isUntypedFireSource(Object src) {
		if (src == null) return false;

		if (src instanceof Elements) {
			String eType = ((Elements) src).getElement();

			if (src == Dungeon.hero && Dungeon.hero != null && Dungeon.hero.belongings != null) {
				KindOfWeapon kw = Dungeon.hero.belongings.attackingWeapon();
				if (kw instanceof Elements) {
					eType = ((Elements) kw).getElement();
				}
			}
			if ("FIRE_ELEMENT".equals(eType)) return false;
		}
		return src instanceof Fire
				|| src.getClass().getSimpleName().contains("Fire");
	}

	/**
	 * No damage comes from a melee roll; all of the boss's harm comes from act().
	 */
	@Override
	public int damageRoll() {
		return 0;
	}

	@Override
	public int attackSkill(Char target) {
		return 0;
	}

	/**
	 * Places up to five Vines on distinct random passable cells of the 5x5 square around the boss.
	 * It then sets columns 7 and 8 of row 15 to terrain 23, with four tentacle layers each.
	 */
	private void spawnPhase1Vines() {
		int w = Dungeon.level.width();
		int cx = pos % w, cy = pos / w;
		java.util.ArrayList<Integer> free = new java.util.ArrayList<>();
		for (int dy = -2; dy <= 2; dy++) for (int dx = -2; dx <= 2; dx++) {
			int v = (cy + dy) * w + (cx + dx);
			if (v < 0 || v >= Dungeon.level.length() || !Dungeon.level.passable[v]) continue;
			if (v == pos) continue;
			free.add(v);
		}
		for (int i = 0; i < 5 && !free.isEmpty(); i++) {
			int v = free.remove(Random.Int(free.size()));
			Vine vine = new Vine();
			vine.pos = v;
			Dungeon.level.mobs.add(vine);
			Actor.add(vine);
			if (GameScene.scene != null) GameScene.addSprite( vine );
		}

		int w2 = Dungeon.level.width();
		for (int cell : new int[]{ w2 * 15 + 7, w2 * 15 + 8 }) {
			Level.set(cell, 23);
			GameScene.updateMap(cell);
			int cx3 = cell % w2, cy3 = cell / w2;
			for (int lay = 0; lay < 4; lay++) {
				TentacleWallVisuals tv = new TentacleWallVisuals(cx3, cy3, lay);
				Dungeon.level.customWalls.add(tv);
				if (GameScene.scene != null) GameScene.scene.addCustomWall(tv);
			}
		}
		playBossSfxVariant( Assets.Sounds.FPD_YHQ_TENTACLE_SEALS, 0.96f, 1.0f, 0.05f );
	}

	/**
	 * Phase two minion that gives no experience. On noticing an enemy it calls reveal() and spends
	 * an extra turn before the usual logic.
	 */
	public static class YuhuaqiVine extends Vine {
		{ EXP = 0; maxLvl = -2; state = WANDERING = new Waiting(); viewDistance = 1; }

		public class Waiting extends Mob.Wandering {
			@Override
			public boolean noticeEnemy() {
				reveal();
				spend( 1f );
				return super.noticeEnemy();
			}
		}
	}

	/**
	 * Stationary phase two minion: getCloser and getFurther always refuse. Its hits cripple for 2,
	 * it is immune to ToxicGas, and any Burning damage kills it outright.
	 */
	public static class YuhuaqiRotLasher extends Mob {
		{
			spriteClass = RotLasherSprite.class;
			HT = 30; HP = 30;
			defenseSkill = 0; EXP = 0; maxLvl = -2;
			loot = Generator.Category.SEED;
			lootChance = 0.75f;
			state = WANDERING = new Waiting();
			viewDistance = 1;
			properties.add(Property.IMMOVABLE);
			properties.add(Property.MINIBOSS);
			immunities.add(ToxicGas.class);
		}

		@Override public int attackSkill( Char target ) { return 25; }
		@Override public int damageRoll() { return Random.NormalIntRange(10, 20); }
		@Override public int drRoll() {
			return super.drRoll() + Random.NormalIntRange(0, 8);
		}
		@Override public boolean getCloser( int target ) { return false; }
		@Override public boolean getFurther( int target ) { return false; }

		@Override
		public void damage(int dmg, Object src) {
			// Burning removes it through destroy() and the sprite's death animation instead of the
			// normal damage path.
			if (src instanceof Burning) {
				destroy();
				sprite.die();
			} else {
				super.damage(dmg, src);
			}
		}

		@Override
		public int attackProc(Char enemy, int damage) {
			damage = super.attackProc(enemy, damage);
			Buff.affect( enemy, Cripple.class, 2 );
			return damage;
		}

		@Override
		public boolean reset() { return true; }

		/**
		 * Noticing an enemy costs a turn before the usual wandering logic.
		 */
		public class Waiting extends Mob.Wandering {
			@Override
			public boolean noticeEnemy() {
				spend( 1f );
				return super.noticeEnemy();
			}
		}
	}

	/**
	 * Clears the overlay and corrosive gas. If either seal fired, every tentacle visual is removed
	 * and its cell, if still terrain 23, becomes terrain 14. Minions are removed, each of three
	 * items drops with a 10 percent chance, the boss cell becomes terrain 8, and the level is
	 * unsealed before sight is restored.
	 */
	@Override
	public void die(Object cause) {
		super.die(cause);
		if (redFilter != null) { redFilter.killAndErase(); redFilter = null; }
		Blob g = Dungeon.level.blobs.get(CorrosiveGas.class);
		if (g != null) g.fullyClear();
		if (sealed15 || sealed4) {
			for (java.util.Iterator<CustomTilemap> it = Dungeon.level.customWalls.iterator(); it.hasNext(); ) {
				CustomTilemap t = it.next();
				if (!(t instanceof TentacleWallVisuals)) continue;
				it.remove();
				if (GameScene.scene != null) ((TentacleWallVisuals) t).removeVis();
				int cx = t.tileX, cy = t.tileY;
				int cell = BufferUtils2.cellIndex(Dungeon.level, cy, cx);
				if (Dungeon.level.map[cell] == 23) {
					Level.set(cell, 14);
					GameScene.updateMap(cell);
				}
			}
		}
		for (Mob m : Dungeon.level.mobs.toArray( new Mob[0] )) {
			if (m instanceof YuhuaqiRotLasher) { m.destroy(); m.sprite.die(); }
			if (m instanceof YuhuaqiVine) { m.destroy(); m.sprite.die(); }
		}
		if( Random.Float() < 0.1f ) Dungeon.level.drop( new VineUmbrella(), pos ).sprite.drop();
		if( Random.Float() < 0.1f )
			Dungeon.level.drop( new RedLeafFlower(), pos ).sprite.drop();
		if( Random.Float() < 0.1f )
			Dungeon.level.drop( new SeedlingArrow(), pos ).sprite.drop();
		Level.set( pos, 8 );
		GameScene.updateMap( pos );
		GameScene.bossSlain();
		Yuhuaqi.playBossSfx( "fpd/mp3/boss/forest/yhq_defeat.mp3", 1f, 1f );
		Dungeon.level.unseal();
		Badges.validateBossSlain();
		restoreViewDistance();
	}

	/**
	 * Saves the phase, wall, cooldown and seal fields so a reloaded fight resumes at the same
	 * point; act() recreates redFilter when it is needed.
	 */
	@Override
	public void storeInBundle( Bundle bundle ) {
		super.storeInBundle( bundle );
		bundle.put( "phase2Started", phase2Started );
		bundle.put( "phase1Started", phase1Started );
		bundle.put( "wallOffset",    wallOffset );
		bundle.put( "wallTickCounter", wallTickCounter );
		bundle.put( "attackCooldown",  attackCooldown );
		bundle.put( "sealed15",      sealed15 );
		bundle.put( "sealed4",       sealed4 );
	}

	@Override
	public void restoreFromBundle( Bundle bundle ) {
		super.restoreFromBundle( bundle );
		phase2Started  = bundle.getBoolean( "phase2Started" );
		phase1Started  = bundle.getBoolean( "phase1Started" );
		wallOffset     = bundle.getInt( "wallOffset" );
		wallTickCounter = bundle.getInt( "wallTickCounter" );
		attackCooldown = bundle.getInt( "attackCooldown" );
		sealed15       = bundle.getBoolean( "sealed15" );
		sealed4        = bundle.getBoolean( "sealed4" );
		// The initializer has already set the phase one resistances, so the phase two ones are
		// applied again, and the sprite is switched if it already exists.
		if (phase2Started) {
			applyPhase2Resistances();
			if (sprite instanceof YuhuaqiSprite) {
				((YuhuaqiSprite) sprite).setPhase2( true );
			}
		}
	}

	@Override
	public String description() {
		return Messages.get(this,"desc");
	}

	@Override
	public String name() {
		return Messages.get( this, "name" );
	}
}
