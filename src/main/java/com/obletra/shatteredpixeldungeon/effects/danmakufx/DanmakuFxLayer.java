/*
 * Follows danmaku missile sprites, emits their trail, impact and wall-spark particles, and jolts
 * and tints characters they hit. It draws all of this into one CPU pixel canvas that is uploaded
 * as a texture every frame. track() registers or retargets a Body per sprite for each flight
 * segment. update() moves bodies with their sprites, recomputes fade, emits distance-based trails,
 * steps hit reactions, drops dead particles and calls redraw(). onHit() reaches the layer through
 * get(), which keeps one instance per GameScene; spawnAlpha carries the current body's fade into
 * every particle passed to add().
 */
package com.obletra.shatteredpixeldungeon.effects.danmakufx;

import com.badlogic.gdx.graphics.Pixmap;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.effects.skillfx.PixelCanvas;
import com.obletra.shatteredpixeldungeon.effects.skillfx.SpriteMask;
import com.obletra.shatteredpixeldungeon.items.weapon.danmaku.engine.DanmakuProjectile;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.obletra.shatteredpixeldungeon.sprites.DanmakuMissileSprite;
import com.watabou.gltextures.SmartTexture;
import com.watabou.gltextures.TextureCache;
import com.watabou.glwrap.Texture;
import com.watabou.noosa.Game;
import com.watabou.noosa.Group;
import com.watabou.noosa.Image;
import com.watabou.utils.PointF;
import com.watabou.utils.Random;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

public class DanmakuFxLayer extends Group {

	private final ArrayList<Body> bodies = new ArrayList<>();
	/**
	 * Capped at 600 entries by add(); extra particles are dropped silently.
	 */
	private final ArrayList<Dfx.Particle> parts = new ArrayList<>();
	private final ArrayList<React> reacts = new ArrayList<>();
	/**
	 * Reused bounding box for redraw(): minX, minY, maxX, maxY in scene pixels.
	 */
	private final float[] bb = new float[4];
	/**
	 * Scene captured at construction; get() builds a new layer once GameScene.scene no longer
	 * matches it.
	 */
	private final Object owner = GameScene.scene;

	private PixelCanvas canvas;
	private SmartTexture tx;
	/**
	 * A fresh key object per allocation gives a distinct TextureCache entry that freeTx() can
	 * remove.
	 */
	private Object txKey;
	private Image img;
	/**
	 * Reused buffer for the byte-order swap, grown only when the canvas gets more pixels.
	 */
	private int[] scratch;
	private float time;
	/**
	 * Stamped onto each particle by add(); raised to a body's alpha while its trail is emitted and
	 * reset to 1 for impacts.
	 */
	private float spawnAlpha = 1f;

	private static DanmakuFxLayer inst;

	private DanmakuFxLayer() {}

	/**
	 * Per-sprite tracking state, reset by track() at the start of every segment.
	 */
	public static class Body {
		public DanmakuMissileSprite sprite;
		public DanmakuProjectile proj;

		public float x, y;
		public float dx = 1, dy = 0;
		public float age;

		public float alpha = 1f;
		/**
		 * Falloff factor between 0.33 and 1 from DanmakuLook.falloff; alpha and impact scale
		 * derive from it.
		 */
		public float f = 1f;

		public float traveledPx;
		/**
		 * Segment endpoints in scene pixels, used for progress and for endCheck().
		 */
		float startX, startY, endX, endY;
		public float speedMult = 1f;

		public int[] ramp;
		public boolean returning;
		public DanmakuLook look;
		public Dfx.Thread thread;
		public boolean hitDone;
		public boolean alive = true;
		/**
		 * Distance carried over between frames so trails come out at fixed pixel spacing whatever
		 * the frame rate.
		 */
		float trailAcc, elemAcc;
	}

	/**
	 * Hit reaction on one character: a short sideways shove of its sprite plus a flash or element
	 * tint.
	 */
	public static class React {
		Char ch;
		/**
		 * lx is the x last written to the sprite, bx the x it had before the shove.
		 */
		float startTime, lx, bx;
		int sign, tint;
		/**
		 * lost is set once something else moves the sprite, after which the reaction stops
		 * touching its x.
		 */
		boolean active, lost, flicker;
	}

	private void alloc(int w, int h) {
		freeTx();
		canvas = new PixelCanvas(w, h);
		txKey = new Object();
		tx = TextureCache.create(txKey, w, h);
		tx.filter(Texture.NEAREST, Texture.NEAREST);
		tx.wrap(Texture.CLAMP, Texture.CLAMP);
		// No blending, so pixels written into the bitmap replace the old contents instead of being
		// mixed with them.
		tx.bitmap.setBlending(Pixmap.Blending.None);
		img = new Image(tx);
		add(img);
	}

	/**
	 * The first 0.06 s of a reaction is a full-strength near-white flash; later it is the element
	 * tint at half strength. Flicker skips odd 1/30 s steps: at age 0.1, (int)(3.0) is 3, which is
	 * odd, so that frame draws nothing.
	 */
	private void drawReacts() {
		for (React r : reacts) {
			float age = time - r.startTime;
			CharSprite cs = r.ch.sprite;
			if (cs == null || !cs.visible) continue;
			int color; float strength;
			if (age < 0.06f) {
				color = 0xFFF6F0; strength = 1f;
			} else if (r.tint >= 0 && !(r.flicker && ((int)(age * 30) % 2 != 0))) {
				color = r.tint; strength = 0.5f;
			} else continue;
			SpriteMask mask = SpriteMask.of(cs);
			if (mask != null) mask.fillOn(canvas, r.ch.sprite, color, strength);
		}
	}

	/**
	 * Runs when a body ends its segment without a recorded hit and is within 10 px of the segment
	 * end. It then spawns a hero-catch impact or a wall spark at the end tile, using 16-pixel
	 * tiles: endX 40 gives tile column 2.
	 */
	private void endCheck(Body b) {
		if (b.look == null || Dungeon.level == null || b.hitDone) return;
		if (Math.hypot(b.x - b.endX, b.y - b.endY) > 10) return;

		int LW = Dungeon.level.width(), LH = Dungeon.level.height();
		int ex = (int)(b.endX / 16f), ey = (int)(b.endY / 16f);
		if (ex < 0 || ey < 0 || ex >= LW || ey >= LH) return;
		int cell = ey * LW + ex;

		Char target = Actor.findChar(cell);
		DanmakuProjectile p0 = b.proj;
		DanmakuLook look = b.look;
		spawnAlpha = 1f;
		float scale = DanmakuLook.scaleOf(DanmakuLook.falloff(p0.startTraveled + p0.segmentDistance, p0.maxRange, look.noFalloff));

		// A returning shot that ends on the hero bursts at the hero's center.
		if (target != null && target == Dungeon.hero && b.returning && target.sprite != null) {
			PointF heroC = target.sprite.center();
			b.look.style.impact(this, heroC.x, heroC.y, b, scale);
			return;
		}
		// Any other character at the end cell is handled through hit(), so nothing is drawn here.
		if (target != null && target != Dungeon.hero) return;

		boolean[] solid = Dungeon.level.solid;
		if (solid[cell]) {
			wallSpark(b.endX - b.dx * 6f, b.endY - b.dy * 6f, b);
			return;
		}
		// Probes 12 px past the end point; when that tile is solid the spark sits 6 px beyond the
		// end, against the wall face.
		int ex2 = (int)((b.endX + b.dx * 12f) / 16f);
		int ey2 = (int)((b.endY + b.dy * 12f) / 16f);
		if (ex2 >= 0 && ey2 >= 0 && ex2 < LW && ey2 < LH && solid[ey2 * LW + ex2])
			wallSpark(b.endX + b.dx * 6f, b.endY + b.dy * 6f, b);
	}

	/**
	 * Stamps the current spawnAlpha as the particle's fade before storing it.
	 */
	public void add(Dfx.Particle p) {
		if (parts.size() < 600) { p.ka = spawnAlpha; parts.add(p); }
	}

	@Override
	public void destroy() {
		// Puts shoved sprites back at their original x before the reactions are dropped.
		for (React r : reacts) restore(r);
		reacts.clear();
		freeTx();
		bodies.clear();
		parts.clear();
		if (inst == this) inst = null;
		super.destroy();
	}

	public float time() { return time; }

	/**
	 * Finds the Body for this sprite or creates one at from. A body reused for a different
	 * projectile first runs endCheck() for its finished segment. All per-segment fields are then
	 * reset, and the style is told a segment began.
	 */
	public void track(DanmakuMissileSprite spr, DanmakuProjectile proj, PointF from, PointF to) {
		if (proj == null || proj.look == null) return;
		Body b = null;
		for (Body k : bodies) if (k.sprite == spr) { b = k; break; }
		boolean spawn = (b == null);
		if (spawn) {
			b = new Body(); b.sprite = spr; b.x = from.x; b.y = from.y; bodies.add(b);
		} else if (b.proj != proj) {
			endCheck(b);
		}
		b.proj = proj;
		b.look = proj.look;
		b.ramp = proj.look.ramp;
		b.returning = proj.look.returning;
		b.speedMult = proj.speedMult;
		b.startX = from.x; b.startY = from.y;
		b.endX = to.x; b.endY = to.y;
		b.traveledPx = 0f;
		b.hitDone = false;
		float dx = to.x - from.x, dy = to.y - from.y, len = (float)Math.hypot(dx, dy);
		// A zero-length segment keeps the previous heading.
		if (len > 0.01f) { b.dx = dx/len; b.dy = dy/len; }
		b.x = from.x; b.y = from.y;
		b.f = DanmakuLook.falloff(proj.startTraveled, proj.maxRange, proj.look.noFalloff);
		b.alpha = DanmakuLook.alphaOf(b.f);
		// The launch ring appears only on a fresh body at travel 0, not on later segments or on
		// returning shots.
		if (spawn && proj.startTraveled == 0 && !b.returning) {
			add(new Dfx.Ring(time, 0.12f, from.x, from.y, 2, 5, 1f, b.ramp[1], 0f, 0.9f, true));
		}
		b.thread = null;
		b.look.style.onSegmentStart(this, b);
	}

	@Override
	public void update() {
		super.update();
		float dt = Game.elapsed;
		time += dt;

		for (int i = bodies.size()-1; i >= 0; i--) {
			Body b = bodies.get(i);
			DanmakuMissileSprite s = b.sprite;
			// A body ends when its sprite is gone, dead, or now carries a different projectile;
			// endCheck() runs before removal.
			if (s == null || !s.alive || s.item != b.proj) {
				endCheck(b); b.alive = false; bodies.remove(i); continue;
			}
			PointF c = s.center();
			// The heading follows actual sprite movement; under 0.05 px the old heading is kept.
			float nx = c.x - b.x, ny = c.y - b.y, moved = (float)Math.hypot(nx, ny);
			if (moved > 0.05f) { b.dx = nx/moved; b.dy = ny/moved; }
			b.x = c.x; b.y = c.y;
			b.age += dt;
			b.traveledPx += moved;

			float span = (float)Math.hypot(b.endX - b.startX, b.endY - b.startY);
			float done = (float)Math.hypot(b.x - b.startX, b.y - b.startY);
			// Segment progress from 0 to 1, mapped onto the projectile's total travel so fade
			// keeps falling across segments.
			float frac = span > 0 ? Math.min(1f, done / span) : 1f;
			b.f = DanmakuLook.falloff(b.proj.startTraveled + frac * b.proj.segmentDistance, b.proj.maxRange, b.look.noFalloff);
			b.alpha = DanmakuLook.alphaOf(b.f);

			// A stationary body still updates its fade but emits no trail.
			if (moved <= 0.05f) continue;

			// Chance to emit each trail step; 0.15 is added so faded shots still sparkle, e.g. f
			// 0.33 gives 0.48.
			float flash = Math.min(1f, b.f + 0.15f);
			spawnAlpha = b.alpha;

			float sp = b.look.style.trailSpacing();
			if (sp > 0) {
				b.trailAcc += moved;
				// One trail chance per sp pixels: with sp 4 and 10 px moved, two chances, and 2 px
				// carry over to the next frame.
				while (b.trailAcc >= sp) {
					b.trailAcc -= sp;
					if (Random.Float() < flash)
						b.look.style.trail(this, b);
				}
			}

			if (b.look.element != DanmakuElementFx.NONE) {
				b.elemAcc += moved;
				// Element trail chances come every 7 px of movement.
				while (b.elemAcc >= 7f) {
					b.elemAcc -= 7f;
					if (Random.Float() < flash)
						b.look.element.trail(this, b.x, b.y, b.ramp);
				}
			}
		}

		spawnAlpha = 1f;

		stepReacts();

		for (int i = parts.size()-1; i >= 0; i--)
			if (parts.get(i).dead(time)) parts.remove(i);

		redraw();
	}

	/**
	 * Reactions last 0.45 s. For the first 0.18 s the sprite is offset by round((1 - age/0.18) *
	 * 2) px in the shot direction: 2 px at the start, 1 px at age 0.09.
	 */
	private void stepReacts() {
		for (int i = reacts.size()-1; i >= 0; i--) {
			React r = reacts.get(i);
			float age = time - r.startTime;
			Char ch = r.ch;
			if (age >= 0.45f || ch.sprite == null || ch.sprite.parent == null) {
				restore(r); reacts.remove(i); continue;
			}
			if (r.lost) continue;
			float dx = 0;
			if (age < 0.18f) dx = Math.round((1f - age/0.18f) * 2f) * r.sign;
			if (!r.active) { r.bx = ch.sprite.x; r.active = true; }
			else if (Math.abs(ch.sprite.x - r.lx) > 0.01f) { r.lost = true; continue; }
			r.lx = r.bx + dx;
			ch.sprite.x = r.lx;
		}
	}

	/**
	 * Restores the base x only while the sprite still sits where the reaction last put it.
	 */
	private void restore(React r) {
		if (r.active && !r.lost && r.ch.sprite != null && Math.abs(r.ch.sprite.x - r.lx) < 0.01f)
			r.ch.sprite.x = r.bx;
		r.active = false;
	}

	/**
	 * Sizes the canvas to a box around all bodies (26 px margin), particles and reacting sprites
	 * (24 px margin). It caps the box at 640x480 near the hero and draws reactions, then
	 * particles, then bodies on top. The result is converted to RGBA and re-uploaded.
	 */
	private void redraw() {
		if (bodies.isEmpty() && parts.isEmpty() && reacts.isEmpty()) {
			if (img != null) img.visible = false;
			return;
		}
		bb[0] = bb[1] = Float.MAX_VALUE;
		bb[2] = bb[3] = -Float.MAX_VALUE;
		for (Body b : bodies) {
			bb[0]=Math.min(bb[0],b.x-26); bb[1]=Math.min(bb[1],b.y-26);
			bb[2]=Math.max(bb[2],b.x+26); bb[3]=Math.max(bb[3],b.y+26);
		}
		for (Dfx.Particle p : parts) p.bounds(bb);
		for (React r : reacts) {
			if (r.ch.sprite == null) continue;
			PointF c = r.ch.sprite.center();
			bb[0]=Math.min(bb[0],c.x-24); bb[1]=Math.min(bb[1],c.y-24);
			bb[2]=Math.max(bb[2],c.x+24); bb[3]=Math.max(bb[3],c.y+24);
		}

		int tw = (int)Math.ceil(bb[2]-bb[0]), th = (int)Math.ceil(bb[3]-bb[1]);
		if (tw <= 0 || th <= 0) return;
		float ox = bb[0], oy = bb[1];
		if (tw > 640 || th > 480) {
			PointF hc = Dungeon.hero != null && Dungeon.hero.sprite != null ? Dungeon.hero.sprite.center()
					: new PointF(ox+tw/2f, oy+th/2f);
			// Keeps the window on the hero but inside the box: ox = max(minX, min(heroX - 320,
			// maxX - 640)).
			if (tw > 640) { ox = Math.max(ox, Math.min(hc.x-320, bb[2]-640)); tw = 640; }
			if (th > 480) { oy = Math.max(oy, Math.min(hc.y-240, bb[3]-480)); th = 480; }
		}

		// round the canvas size up to a multiple of 32
		tw = (tw + 31) & ~31;
		th = (th + 31) & ~31;
		// Reallocates when too small or more than four times the needed area: a 256x256 canvas for
		// a 64x64 box (65536 > 16384) is rebuilt.
		if (canvas == null || canvas.w < tw || canvas.h < th || canvas.w*canvas.h > tw*4*th) alloc(tw, th);
		if (tx == null) return;

		canvas.clear();
		canvas.origin(ox, oy);

		drawReacts();

		// Each particle draws with the fade it was spawned with.
		for (Dfx.Particle p : parts) { canvas.gAlpha = p.ka; p.draw(canvas, time); }
		canvas.gAlpha = 1f;

		for (Body b : bodies) b.look.style.drawBody(canvas, b, time);

		img.visible = true;
		img.x = canvas.ox; img.y = canvas.oy;

		int[] px = canvas.px;
		if (scratch == null || scratch.length < px.length) scratch = new int[px.length];
		// canvas pixels are ARGB, the texture expects RGBA
		for (int i = 0; i < px.length; i++) {
			int v = px[i];
			scratch[i] = (v << 8) | (v >>> 24);
		}
		ByteBuffer b = tx.bitmap.getPixels().duplicate();
		b.clear();
		// Big-endian writes place the bytes of 0xRRGGBBAA in R, G, B, A memory order.
		b.order(ByteOrder.BIG_ENDIAN).asIntBuffer().put(scratch, 0, px.length);
		tx.bitmap(tx.bitmap);
	}

	private void wallSpark(float wx, float wy, Body b) {
		// Sparks fan out within ±1.1 rad of the reverse heading, with a short tick across the
		// heading.
		float refl = (float)Math.atan2(-b.dy, -b.dx);
		for (int i = 0; i < 5; i++) {
			Dfx.Spray s = new Dfx.Spray(time, 0.28f, wx, wy, refl + Random.Float(-1.1f, 1.1f), Random.Float(28, 55), 30, 0xFFFAEC, b.ramp[1], true);
			add(s);
		}
		float len = 2, perpX = -b.dy, perpY = b.dx;
		add(new Dfx.Tick(time, 0.05f, wx, wy, perpX, perpY, len, 0xFFFAEC));
	}

	private void freeTx() {
		if (img != null) { img.killAndErase(); img.destroy(); img = null; }
		if (txKey != null) TextureCache.remove(txKey);
		txKey = null; tx = null;
	}

	/**
	 * Rebuilds the layer when none exists, the scene changed, or it was detached or destroyed;
	 * returns null if effectGroup did not attach it.
	 */
	public static DanmakuFxLayer get() {
		GameScene gs = GameScene.scene;
		if (gs == null) return null;
		if (inst == null || inst.owner != gs || inst.parent == null || !inst.exists) {
			inst = new DanmakuFxLayer();
			GameScene.effectGroup(inst);
			if (inst.parent == null) { inst = null; return null; }
		}
		return inst;
	}

	/**
	 * A shot hitting a character with no matching body gets a throwaway body aimed from the hero
	 * to the target that is never tracked. Impact size uses falloff at seg. hitDone stops
	 * endCheck() from adding a second effect. Any earlier reaction on the same character is
	 * restored and replaced.
	 */
	private void hit(DanmakuMissileSprite spr, DanmakuProjectile proj, Char ch, int seg, int maxRange) {
		Body b = null;
		for (Body k : bodies) if (k.sprite == spr) { b = k; break; }
		PointF p = ch.sprite.center();
		if (b == null || b.proj != proj) {
			b = new Body(); b.proj = proj; b.look = proj.look;
			b.ramp = proj.look.ramp; b.returning = proj.look.returning;
			Char hero = Dungeon.hero;
			PointF from = hero != null && hero.sprite != null ? hero.sprite.center() : p;
			float ddx = (float)Math.hypot(p.x - from.x, p.y - from.y);
			if (ddx > 0.01f) { b.dx = (p.x - from.x)/ddx; b.dy = (p.y - from.y)/ddx; }
			b.alive = false;
		}

		float finalF = DanmakuLook.falloff(seg, maxRange, proj.look.noFalloff);
		spawnAlpha = 1f;
		float scale = DanmakuLook.scaleOf(finalF);
		b.look.style.impact(this, p.x, p.y, b, scale);
		b.look.element.impact(this, p.x, p.y, b.ramp, scale);
		b.hitDone = true;

		for (React k : reacts) if (k.ch == ch) { restore(k); reacts.remove(k); break; }
		React rc = new React(); rc.ch = ch; rc.startTime = time;
		rc.sign = b.dx >= 0 ? 1 : -1;
		rc.tint = b.look.element != DanmakuElementFx.NONE ? b.ramp[1] : -1;
		// Every element but frost flickers its tint.
		rc.flicker = b.look.element != DanmakuElementFx.FROST;
		reacts.add(rc);
	}

	public static void onHit(DanmakuMissileSprite spr, DanmakuProjectile proj, Char ch, int seg, int maxRange) {
		if (proj == null || proj.look == null || ch == null || ch.sprite == null || !ch.sprite.visible) return;
		DanmakuFxLayer fx = get();
		if (fx == null) return;
		fx.hit(spr, proj, ch, seg, maxRange);
	}

}
