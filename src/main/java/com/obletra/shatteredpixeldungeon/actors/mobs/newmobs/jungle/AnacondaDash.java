/*
 * A one-shot actor that plays a boss dash between old and new segment cells. When it acts it
 * removes itself; if nothing relevant is visible, it snaps the segments to their new cells and
 * runs the arrival callback at once. Otherwise it adds an Effect visual and holds the turn. The
 * Effect moves the segment sprites along a path made of the old body plus the cells the head
 * passes, using AnacondaDashFx timing. When that time runs out, finish places the sprites, runs
 * the callback and calls next() to give the turn back.
 */
package com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.jungle;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.effects.Splash;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.obletra.shatteredpixeldungeon.sprites.jungle.AnacondaDashFx;
import com.obletra.shatteredpixeldungeon.sprites.jungle.AnacondaPartSprite;
import com.obletra.shatteredpixeldungeon.tiles.DungeonTilemap;
import com.watabou.noosa.Game;
import com.watabou.noosa.Gizmo;
import com.watabou.noosa.Visual;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.PointF;

import com.badlogic.gdx.Gdx;

/**
 * AnacondaDash 是 MudAnaconda 猛冲时各身体段从原位置移动到新位置的视觉过程。
 *
 * 若起点与经过的格子都不在视野内，则直接对齐身体段并完成落地回调。
 */
public class AnacondaDash extends Actor {

	private final MudAnaconda boss;
	private final int[] from;
	private final int[] to;
	private final int[] steps;   // 头部向前经过的格子
	private final int style;
	private final Runnable onArrive;

	/**
	 * @param boss 发起猛冲的 Boss。
	 * @param from 各身体段从头到尾的原覆盖格。
	 * @param to 各身体段从头到尾的新覆盖格。
	 * @param steps 头部向前经过的格子序列。
	 * @param style 猛冲动画风格。
	 * @param onArrive 落地时调用的回调。
	 */
	public AnacondaDash(MudAnaconda boss, int[] from, int[] to, int[] steps, int style,
						 Runnable onArrive) {
		this.actPriority = 110;
		this.boss = boss;
		this.from = from;
		this.to = to;
		this.steps = steps;
		this.style = style;
		this.onArrive = onArrive;
	}

	/** 该格是否在英雄视野内。 */
	private static boolean seen(int cell) {
		// The bounds and level checks come before the heroFOV lookup, so cells of -1 or past the
		// map count as unseen.
		return cell >= 0 && Dungeon.level != null
				&& cell < Dungeon.level.length() && Dungeon.level.heroFOV[cell];
	}

	/** 将视觉身体段强制对齐新的逻辑格；无动画时使用。 */
	private void snap() {
		// If the arrays differ in length, only the shorter length is walked, and extra entries are
		// ignored.
		int segs = Math.min(from.length, to.length);
		for (int i = 0; i < segs; i++) {
			Char part = boss.part(i);
			CharSprite sprite = part == null ? null : part.sprite;
			if (sprite != null) {
				sprite.point(sprite.worldToCamera(to[i]));
			}
		}
	}

	@Override
	public boolean act() {
		// Removing itself first means the dash runs only once, whichever branch follows.
		Actor.remove(this);

		Gizmo gizmo = boss.sprite;
		boolean onScreen = false;
		// Visibility is judged only from the old body cells and the passed cells; the destination
		// cells are not checked.
		for (int cell : from) {
			if (seen(cell)) onScreen = true;
		}
		for (int cell : steps) {
			if (seen(cell)) onScreen = true;
		}

		// Returning true here lets the turn go on at once; an empty steps array always takes this
		// path, so Effect can rely on steps[0].
		if (gizmo == null || gizmo.parent == null || steps.length == 0 || !onScreen) {
			snap();
			arrive();
			return true;
		}

		// 视觉特效挂到场景；动画结束后由 Effect 完成落地并交还回合。
		gizmo.parent.add(new Effect());
		// Returning false keeps this actor's turn open until Effect.finish calls next().
		return false;
	}

	private void arrive() {
		if (onArrive != null) {
			onArrive.run();
		}
	}

	/**
	 * 猛冲的一次性视觉特效。
	 */
	public class Effect extends Visual {
		private final int segCount;
		private final int cellCount;
		/** 路径点数：原身体格数加经过的格子数。 */
		private final int pointCount;
		private final int headIndex;
		private final float[] pathX;
		private final float[] pathY;
		/** 路径格号：原身体从尾到头，随后是经过的格子。 */
		private final int[] pathCells;
		private final CharSprite[] segSprites;
		private final float[] startX;
		private final float[] startY;
		private final float[] endX;
		private final float[] endY;
		private final float[] pointX;
		private final float[] pointY;
		private final float[] scratch;
		/** 该身体段的落点是否位于路径上。 */
		private final boolean[] onPath;
		/** 已处理水波/喷水的经过格数。 */
		private int lastCell;
		private boolean burstFx;
		private float elapsed;
		private final float windup;
		private final float pull;
		private final float cellTime;
		private final float end;
		private final float dirX;
		private final float dirY;
		private final boolean leaveWater;

		public Effect() {
			super(0, 0, 0, 0);
			// At most 10 segments are animated; sprites of any further parts are left alone by the
			// effect.
			segCount = Math.min(Math.min(from.length, to.length), 10);
			this.cellCount = steps.length;
			pointCount = segCount + cellCount;
			// With 4 segments and 3 steps, pathCells is from[3], from[2], from[1], from[0],
			// steps[0..2], so headIndex 3 is the head's start cell.
			this.headIndex = segCount - 1;
			pathX = new float[pointCount];
			pathY = new float[pointCount];
			pathCells = new int[pointCount];
			segSprites = new CharSprite[segCount];
			startX = new float[segCount];
			startY = new float[segCount];
			endX = new float[segCount];
			endY = new float[segCount];
			pointX = new float[segCount];
			pointY = new float[segCount];
			scratch = new float[2];
			onPath = new boolean[segCount];
			lastCell = 0;
			burstFx = false;
			elapsed = 0f;
			CharSprite main = boss.sprite;

			// 风格 0 带有蓄力回拉，其他风格直接移动。
			if (style == 0) {
				windup = 0.06f;
				pull = 2f;
				cellTime = 0.042f;
			} else {
				windup = 0f;
				pull = 0f;
				cellTime = 0.11f;
			}
			end = AnacondaDashFx.duration(cellCount, windup, cellTime);

			// 路径：原身体从尾到头，接着是经过的格子。
			for (int i = 0; i < segCount; i++) {
				pathCells[i] = from[segCount - 1 - i];
			}
			System.arraycopy(steps, 0, pathCells, segCount, cellCount);
			for (int i = 0; i < pointCount; i++) {
				PointF point = main.worldToCamera(pathCells[i]);
				pathX[i] = point.x;
				pathY[i] = point.y;
			}
			// The direction is the unit vector from the head's start to the first passed cell; it
			// drives the wind-up pull and the spray angle.
			float trackDx = pathX[headIndex + 1] - pathX[headIndex];
			float trackDy = pathY[headIndex + 1] - pathY[headIndex];
			float trackLen = (float) Math.sqrt(trackDx * trackDx + trackDy * trackDy);
			dirX = trackLen > 0 ? trackDx / trackLen : 0f;
			dirY = trackLen > 0 ? trackDy / trackLen : 0f;
			// The head counts as leaving water when it starts in water and its first step is dry.
			leaveWater = Dungeon.level.water[from[0]]
					&& !Dungeon.level.water[steps[0]];

			for (int i = 0; i < segCount; i++) {
				Char part = boss.part(i);
				CharSprite sprite = part == null ? null : part.sprite;
				segSprites[i] = sprite;
				// After the dash, segment i sits cellCount points further along the path; in the
				// example above, segment 1 maps to index 3-1+3=5, which is steps[1], so it follows
				// the path only if to[1] equals that cell.
				onPath[i] = pathCells[headIndex - i + cellCount] == to[i];
				if (sprite == null) {
					continue;
				}

				// 插值使用相机坐标。
				PointF start = sprite.worldToCamera(from[i]);
				PointF dest = sprite.worldToCamera(to[i]);
				startX[i] = start.x;
				startY[i] = start.y;
				endX[i] = dest.x;
				endY[i] = dest.y;
				// Each sprite starts at its old cell so that the first frame does not jump.
				sprite.point(start);
				if (seen(from[i]) || seen(to[i])) {
					sprite.visible = true;
				}
				if (sprite instanceof AnacondaPartSprite) {
					((AnacondaPartSprite) sprite).setDashing(true);
				}
			}
		}

		/**
		 * If a sprite was detached during the dash, it keeps its last position; the callback runs
		 * before next() so the logic settles before the turn passes on.
		 */
		private void finish() {
			for (int i = 0; i < segCount; i++) {
				CharSprite sprite = segSprites[i];
				if (sprite == null) {
					continue;
				}
				if (sprite instanceof AnacondaPartSprite) {
					((AnacondaPartSprite) sprite).setDashing(false);
				}
				if (sprite.parent != null) {
					sprite.x = endX[i];
					sprite.y = endY[i];
				}
			}
			killAndErase();
			GameScene.sortMobSprites();
			arrive();
			AnacondaDash.this.next();
		}

		/**
		 * 在该格朝冲刺反方向偏上喷出水花，第一格的水花更多。
		 */
		private void spray(int cell, int order) {
			PointF centre = DungeonTilemap.tileCenterToWorld(cell);
			// The angle points against the dash and is tilted by -0.6 in y, which the own comment
			// calls upward.
			float angle = (float) Math.atan2(-dirY - 0.6f, -dirX);
			Splash.at(centre, angle, 1.1f, 0x4F6F5A, order == 0 ? 5 : 3);
			Splash.at(centre, angle, 0.9f, 0x5A4320, order == 0 ? 2 : 1);
		}

		@Override
		public void update() {
			super.update();

			elapsed += Game.elapsed;
			if (elapsed >= end) {
				finish();
				return;
			}

			// d is the head's progress counted in passed cells, from 0 up to cellCount.
			double d = AnacondaDashFx.headProgress(cellCount, elapsed, windup, cellTime);
			AnacondaDashFx.follow(pathX, pathY, pointCount, headIndex, segCount, d,
					pointX, pointY, scratch);
			double pull = AnacondaDashFx.pullBack(elapsed, windup, this.pull);

			for (int i = 0; i < segCount; i++) {
				CharSprite sprite = segSprites[i];
				if (sprite == null || sprite.parent == null) {
					continue;
				}

				float x;
				float y;
				if (onPath[i]) {
					x = pointX[i];
					y = pointY[i];
				} else {
					// 不在路径上的段在起止位置之间线性插值。
					double p = d / cellCount;
					y = (float) (startY[i] + (endY[i] - startY[i]) * p);
					x = (float) (startX[i] + (endX[i] - startX[i]) * p);
				}

				// 蓄力期间头部沿冲刺反方向回拉；坐标取整以避免亚像素偏移。
				if (i == 0 && pull > 0) {
					x -= dirX * pull;
					y -= dirY * pull;
				}
				sprite.x = (float) Math.rint(x);
				sprite.y = (float) Math.rint(y);
			}

			// burstFx makes the start-of-dash ripple and splash fire once, when the wind-up ends.
			if (!burstFx && elapsed >= windup) {
				// 蓄力结束后，在可见的水中起点触发水波，离开水面时再加水花。
				burstFx = true;
				if (seen(from[0]) && Dungeon.level.water[from[0]]) {
					GameScene.ripple(from[0]);
					if (leaveWater) {
						Splash.at(from[0], 0x4F6F5A, 6);
						// 仅风格 0 播放音效。
						if (style == 0 && Gdx.app != null) {
							Sample.INSTANCE.play("fpd/mp3/boss/jungle/ana_dive_submerge.mp3", 0.72f, 1.28f);
						}
					}
				}
			}

			/*
			 * 头部每越过一个经过格的中点，就处理该格的水波或水花；
			 * 一帧内越过多格时逐格补上。
			 */
			while (lastCell < cellCount && d >= lastCell + 0.5) {
				int cell = steps[lastCell];
				if (seen(cell)) {
					if (Dungeon.level.water[cell]) {
						GameScene.ripple(cell);
					} else if (leaveWater && lastCell < 2) {
						// Dry-land spray only appears on the first two passed cells, and only
						// after leaving water.
						spray(cell, lastCell);
					}
				}
				lastCell++;
			}
		}
	}
}
