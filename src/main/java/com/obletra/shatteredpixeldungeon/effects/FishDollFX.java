/*
 * Plays a short splash effect around the hero. `show` reads the hero's surroundings, field of view
 * and follower positions on the calling thread, then builds the effect on the render thread and
 * adds it to both the floor layer and the effect layer. Each update advances time and turns each
 * follower's sprite movement into a trail end point. It then has FishDollRaster rasterize the
 * ground and over passes and uploads them. Once the raster reports finished, it removes itself and
 * its over layer.
 */
package com.obletra.shatteredpixeldungeon.effects;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.watabou.noosa.Camera;
import com.watabou.noosa.Game;
import com.watabou.noosa.Gizmo;
import com.watabou.noosa.Visual;
import com.watabou.utils.PointF;
import com.watabou.utils.Random;

import java.util.List;

public class FishDollFX extends Visual {

	//ring, drops and trails draw on the floor, the crown draws above
	private final FishDollRaster raster = new FishDollRaster();

	/**
	 * Parallel arrays indexed by follower. A null sprite means that follower's trail end is no
	 * longer moved, though the raster keeps drawing the trail until it fades.
	 */
	private CharSprite[] sprites = new CharSprite[0];
	private PointF[] bases = new PointF[0];
	private int[] startX = new int[0], startY = new int[0];
	private float[] trailT0 = new float[0];
	private float time;

	private final PixelQuads ground = new PixelQuads();
	final PixelQuads.Layer over = new PixelQuads.Layer();

	public FishDollFX() {
		super( 0, 0, 0, 0 );
	}

	public static boolean canShow( Hero hero ) {
		return hero != null && hero.sprite != null && hero.sprite.parent != null
				&& Dungeon.level != null;
	}

	/**
	 * The trail end is the follower's pixel start plus its sprite's camera-space offset from the
	 * base taken in `show`. A follower that hasn't moved by 0.8 s is dropped without a trail, and
	 * a trail stops following 0.17 s after it starts.
	 */
	private void followSprites() {
		for (int k=0; k < sprites.length; k++) {
			CharSprite spr = sprites[k];
			if (spr == null) continue;
			if (spr.parent == null) {
				sprites[k] = null;
				continue;
			}
			float dx = spr.x - bases[k].x, dy = spr.y - bases[k].y;
			if (!raster.trailStarted(k)) {
				if (time > .8f) {
					sprites[k] = null;
					continue;
				}
				// Manhattan movement under 1 px doesn't count as a move, e.g. dx 0.4 and dy 0.5
				// give 0.9.
				if (Math.abs(dx) + Math.abs(dy) < 1f) continue;
				// `time` already includes this frame's elapsed, so the start is dated to the
				// previous frame, clamped at 0.
				trailT0[k] = Math.max(0, time - Game.elapsed);
				raster.trailStart(k, trailT0[k]);
			}
			raster.trailEnd(k, startX[k] + Math.round(dx), startY[k] + Math.round(dy));
			if (time - trailT0[k] >= .17f) sprites[k] = null;
		}
	}

	//sprite positions are read here; the effect itself is built on the render thread
	public static void show( Hero hero, List<Char> followers ) {
		if (!canShow( hero )) return;

		final int lw = Dungeon.level.width(), lh = Dungeon.level.height();
		final int left = hero.pos % lw, top = hero.pos / lw;

		// An 11x11 tile window, 5 tiles each side of the hero, at index (dy+5)*11+dx+5, so the
		// hero is index 60. Tiles outside the level count as hidden.
		final boolean[] vis = new boolean[11*11];
		for (int dy=-5; dy <= 5; dy++)
			for (int dx=-5; dx <= 5; dx++) {
				int tx = left+dx, ty = top+dy;
				vis[(dy+5)*11+dx+5] = tx >= 0 && ty >= 0 && tx < lw && ty < lh
						&& Dungeon.level.heroFOV[ty*lw+tx];
			}

		final double[] jit = new double[16];
		for (int k=0; k < jit.length; k++) jit[k] = Random.Float( -.15f, .15f );

		// For a hero at tile (2,3) this gives (40,60).
		final int cx = left*16+8, cy = top*16+12; //hero center
		final CharSprite[] sp = new CharSprite[followers.size()];
		final PointF[] base = new PointF[sp.length];
		final int[] sx = new int[sp.length], sy = new int[sp.length];

		// Only followers with a sprite are packed, so the arrays may end in nulls and `count`
		// bounds what `reset` copies.
		int n = 0;
		for (Char c : followers) {
			if (c.sprite == null) continue;
			sp[n] = c.sprite;
			base[n] = c.sprite.worldToCamera( c.pos );
			// Precedence gives (pos%lw)*16+8, the tile's horizontal center; feet sit 13 px down.
			sx[n] = c.pos % lw*16+8;
			sy[n] = c.pos / lw*16+13;
			n++;
		}
		final int count = n;

		Game.runOnRenderThread( () -> {
			FishDollFX fx = new FishDollFX();
			// The window origin is 5 tiles up-left of the hero to match how `vis` was filled.
			fx.reset( cx, cy, jit, left-5, top-5, 11, vis, count, sp, base, sx, sy );
			GameScene.floorEffect( fx );
			GameScene.effect( fx.over );
		} );
	}

	/**
	 * `raster.out` is refilled by each `frame` call, so the ground data must be uploaded before
	 * the over pass overwrites it.
	 */
	private void upload() {
		raster.frame( time, FishDollRaster.PASS_GROUND );
		ground.upload( raster.out, raster.count, am );
		raster.frame( time, FishDollRaster.PASS_OVER );
		over.quads.upload( raster.out, raster.count, am );
	}

	@Override
	public Camera camera() {
		return Camera.main != null ? Camera.main : super.camera();
	}

	@Override
	public void destroy() {
		super.destroy();
		ground.release();
		// Drops the sprite references so a destroyed effect holds none.
		over.killAndErase();
		sprites = new CharSprite[0];
	}

	@Override
	public void draw() {
		// Only the ground quads draw here; `over` draws through its own layer added in `show`.
		if (visible) ground.draw( camera() );
	}

	@Override
	public boolean isVisible() {
		return visible && (parent == null || parent.isVisible());
	}

	@Override
	public void kill() {
		super.kill();
		ground.clear();
		over.kill();
	}

	//pixel space, tile 16; jit is the per-ray angle noise, already sampled
	public void reset(int cx, int cy, double[] jit, int left, int top, int w,
					  boolean[] vis, int count,
					  CharSprite[] sp, PointF[] base, int[] sx, int[] sy) {
		revive();
		raster.reset( cx, cy, jit );
		raster.setVisibility( left, top, w, w, vis, 16 );
		sprites = new CharSprite[count];
		bases = new PointF[count];
		startX = new int[count];
		startY = new int[count];
		trailT0 = new float[count];
		for (int k=0; k < count; k++) {
			sprites[k] = sp[k];
			bases[k] = base[k];
			startX[k] = sx[k];
			startY[k] = sy[k];
			raster.addTrail( sx[k], sy[k] );
		}
		time = 0;
		ground.clear();
		over.revive();
		visible = true;
		upload(); //first frame is ready before the first update
	}

	@Override
	public void update() {
		super.update();
		// Nothing advances once the effect is killed.
		if (!alive) return;

		time += Game.elapsed;
		followSprites();
		// Checked before uploading, so no frame is built for an effect being removed.
		if (raster.finished( time )) {
			over.killAndErase();
			killAndErase();
			return;
		}
		upload();
	}
}
