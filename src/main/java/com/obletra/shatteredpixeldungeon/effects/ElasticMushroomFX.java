package com.obletra.shatteredpixeldungeon.effects;

import PathUtils.BufferUtils2;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.watabou.noosa.Game;
import com.watabou.noosa.Image;
import com.watabou.noosa.TextureFilm;
import com.watabou.noosa.Visual;
import com.watabou.utils.PointF;

import Easing2.Interpolation;

/**
 * Elastic mushroom effect: draws the mushroom and its ground / overlay quads from
 * {@link ElasticMushroomRaster}, and lifts the character's sprite while it sits and flies.
 */
public class ElasticMushroomFX extends Visual {
	private int cell;
	private final PixelQuads ground = new PixelQuads();
	final PixelQuads.Layer over = new PixelQuads.Layer();
	private final Image mush = new Image("fpd/png/elastic_mushroom.png");
	private static TextureFilm film;
	/**
	 * A 13x13 cell window centred on the cell, 6 cells each way.
	 */
	private final boolean[] vis = new boolean[13 * 13];
	private int winX0, winY0;
	private PointF base;
	private float time, launchT;
	private double dirX, dirY;
	private final ElasticMushroomRaster raster = new ElasticMushroomRaster();

	private CharSprite sprite;

	public ElasticMushroomFX() {
		super(0, 0, 0, 0);
	}

	/** Spawns the effect right away; {@code sprite} may be null. */
	public static void spawn(int cell, CharSprite sprite, int dx, int dy) {
		spawnEffect(cell, sprite, dx, dy);
	}

	private static void spawnEffect(int cell, CharSprite sprite, int dx, int dy) {
		// With no level loaded, nothing is spawned.
		if (com.obletra.shatteredpixeldungeon.Dungeon.level == null) return;
		ElasticMushroomLayer.handOff(cell);
		ElasticMushroomFX e = new ElasticMushroomFX();
		e.reset(cell, sprite, dx, dy);
		// This visual goes to the floor layer, and its overlay layer goes to the effects layer.
		com.obletra.shatteredpixeldungeon.scenes.GameScene.floorEffect(e);
		com.obletra.shatteredpixeldungeon.scenes.GameScene.effect(e.over);
	}

	private void refreshVisibility() {
		com.obletra.shatteredpixeldungeon.levels.Level level = com.obletra.shatteredpixeldungeon.Dungeon.level;
		if (level == null || level.heroFOV == null) return;
		int lw = level.width(), lh = level.height();
		boolean[] fov = level.heroFOV;
		for (int r = 0; r < 13; r++) for (int c = 0; c < 13; c++) {
			int x = winX0 + c, y = winY0 + r, idx = y * lw + x;
			// Cells outside the level or past the end of heroFOV count as not visible.
			vis[r * 13 + c] = x >= 0 && y >= 0 && x < lw && y < lh && idx < fov.length && fov[idx];
		}
	}

	private void release() {
		// Resetting lift puts the sprite back at its normal height. Clearing the reference makes
		// later track() calls do nothing.
		if (sprite != null) sprite.lift = 0;
		sprite = null;
	}

	public static void show(int cell, Char target, int dx, int dy) {
		if (com.obletra.shatteredpixeldungeon.Dungeon.level == null) return;
		CharSprite sprite = target != null ? target.sprite : null;
		// The sprite is read now; the spawn itself runs on the render thread.
		Game.runOnRenderThread(() -> spawnEffect(cell, sprite, dx, dy));
	}

	// idle time after which a hop that never launched gives the sprite back
	private static final float SIT_DURATION = 0.6f;

	/** Follows the sprite's offset from its anchor cell ({@code base}); launches the hop once the
	 *  sprite has moved a pixel along the launch direction, then drives the flight until landing. */
	private void track() {
		if (sprite == null) return;                // no sprite to follow
		// The sprite has left the scene, so it is let go.
		if (sprite.parent == null) { release(); return; }
		float ox = sprite.x - base.x, oy = sprite.y - base.y;
		int mx = Math.round(ox), my = Math.round(oy);

		// Launch needs at least 0.09s elapsed and 1px of travel along the direction. For example,
		// with dir (1,0), ox=1.2 launches.
		if (!raster.launched() && time >= 0.09f
				&& ox * dirX + oy * dirY >= 1.0) {
			// Launch time is set one frame back, never below 0.
			launchT = Math.max(0f, time - Game.elapsed);
			raster.launch(launchT);
		} else if (!raster.launched()) {
			if (time > SIT_DURATION) { release(); return; }
			// The sit lift applies only while the sprite is within 1px (Manhattan) of its anchor.
			sprite.lift = Math.abs(ox) + Math.abs(oy) < 1f
					? ElasticMushroomRaster.sitLift(time) : 0;
			return;                                        // not launched yet
		}
		if (raster.landed()) { release(); return; }
		// The flight lasts 0.45s. For example, 0.225s after launch gives t=0.5.
		float t = (float) ((time - launchT) / 0.45);
		// The landing is stamped at the exact flight end, not the current time.
		if (t >= 1f) { raster.land(launchT + 0.45, mx, my); release(); return; }
		// s runs from 1 down to 0 over the flight.
		float s = 1f - t;
		double u = BufferUtils2.ease(s, s, s, 1f);
		raster.flight(u, mx, my);
		sprite.lift = ElasticMushroomRaster.flightLift(u);
	}

	private void upload() {
		raster.frame(time, 1);
		ground.upload(raster.out, raster.count, am);
		if (raster.mushFrame >= 0) {
			Interpolation.setFrame(raster.mushFrame, film(), mush);
			mush.x = raster.mushX;
			mush.y = raster.mushY;
			mush.alpha((float) raster.mushAlpha * am);
			mush.visible = true;
		} else {
			mush.visible = false;
		}
		// The ground quads are uploaded before this second frame() call, which builds the overlay
		// layer.
		raster.frame(time, 2);
		over.quads.upload(raster.out, raster.count, am);
	}

	@Override
	public com.watabou.noosa.Camera camera() {
		// draw with the main camera when there is one
		com.watabou.noosa.Camera c = com.watabou.noosa.Camera.main;
		return c != null ? c : super.camera();
	}

	public static TextureFilm film() {
		// Created on first use and shared by all instances; frames are 20x20.
		if (film == null) film = new TextureFilm("fpd/png/elastic_mushroom.png", 20, 20);
		return film;
	}

	@Override public void destroy() {
		super.destroy();
		release();
		ground.release();
		// The overlay lives in another group, so it is removed separately.
		over.killAndErase();
	}

	@Override public void draw() {
		if (!visible) return;
		if (mush.visible) {
			mush.camera = camera();
			mush.draw();
		}
		ground.draw(camera());
	}

	@Override public boolean isVisible() { return visible && (parent == null || parent.isVisible()); }

	/**
	 * Killing also releases the sprite so it is not left lifted.
	 */
	@Override public void kill() { super.kill(); release(); ground.clear(); over.kill(); }

	/** Starts the effect at {@code cell} with {@code launchT=-1}; {@link #track} launches it once
	 *  the sprite moves along the direction. {@code target} may be null; a zero direction
	 *  defaults to +x. */
	public void reset(int cell, CharSprite target, double dirX, double dirY) {
		revive();
		this.cell = cell;
		com.obletra.shatteredpixeldungeon.levels.Level lvl =
				com.obletra.shatteredpixeldungeon.Dungeon.level;
		int w = lvl.width();

		// Cell to pixel: for example, w=32 and cell=70 give column 6, row 2, which is (96, 32).
		raster.reset((cell % w) * 16, (cell / w) * 16, dirX, dirY);
		winX0 = cell % w - 6;
		winY0 = cell / w - 6;
		raster.setVisibility(winX0, winY0, 13, 13, vis, 16);
		// A target not in the scene is not followed.
		this.sprite = (target != null && (target.parent != null)) ? target : null;
		this.base = sprite != null ? sprite.worldToCamera(cell) : null;
		double len = Math.hypot(dirX, dirY);
		// The direction is normalised; a zero vector falls back to +x.
		this.dirX = len > 0 ? dirX / len : 1;
		this.dirY = len > 0 ? dirY / len : 0;
		time = 0;
		launchT = -1;
		over.revive();
		visible = true;
		refreshVisibility();
		track();
		upload();
	}

	@Override public void update() {
		super.update();
		if (!alive) return;
		time += Game.elapsed;
		refreshVisibility();
		track();
		// Ends once the raster is finished and the sprite is released, or after a 3s cap either
		// way.
		if ((raster.finished(time) && sprite == null) || time > 3f) {
			over.killAndErase();
			killAndErase();
			return;
		}
		upload();
	}
}
