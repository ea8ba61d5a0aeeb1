/*
 * Spawns slash effects into the group that holds the hero's sprite: a recycled SlashArc crescent,
 * a ShockwaveRing sweep, Splash bursts and a screen shake. Each method packs its 0..1 colour
 * components into 0xRRGGBB and builds a gradient from a white core through that colour to
 * transparent. Nothing happens when the hero, its sprite or the sprite's parent is absent. The
 * path variant falls back to the stationary slash when its two points coincide.
 */
package com.obletra.shatteredpixeldungeon.effects;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.mechanics.vfx.ColorGradient;
import com.obletra.shatteredpixeldungeon.mechanics.vfx.ParticleSpec;
import com.obletra.shatteredpixeldungeon.mechanics.vfx.ShockwaveRing;
import com.obletra.shatteredpixeldungeon.mechanics.vfx.SlashArc;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.watabou.noosa.Group;
import com.watabou.noosa.Image;
import com.watabou.utils.PointF;

/**
 * Slash effects built from a {@link SlashArc} crescent with a white core and a coloured fringe,
 * a {@link ShockwaveRing} sweep and {@link Splash} bursts.
 */
public class BladeArc extends Image {

	/** Slash at a point, in the given direction and colour, scaled by len. */
	public static void slash(PointF target, float angle, float cr, float cg, float cb, float len) {
		Char hero = Dungeon.hero;
		if (hero == null || hero.sprite == null || hero.sprite.parent == null) return;
		Group g = hero.sprite.parent;

		// The angle arrives in radians; the arc and ring take degrees, while Splash still gets
		// radians.
		float deg = (float) Math.toDegrees(angle);
		// Example: cr 1, cg 0.5, cb 0 gives 255<<16 | 127<<8 | 0, which is 0xFF7F00.
		int fringe = ((int) (cr * 255) << 16) | ((int) (cg * 255) << 8) | (int) (cb * 255);

		// The 0.75 key uses a darker shade, the components times 180 instead of 255, before fading
		// to transparent black.
		ColorGradient tint = new ColorGradient()
				.addKey(0.0f, 0xFFFFFF, 1.0f)
				.addKey(0.3f, fringe, 0.95f)
				.addKey(0.75f, (((int) (cr * 180) << 16) | ((int) (cg * 180) << 8) | (int) (cb * 180)), 0.75f)
				.addKey(1.0f, 0x000000, 0.0f);

		// Reuses an inactive arc from the group or makes one, and brings it to the front so it
		// draws above the other members.
		SlashArc arc = (SlashArc) g.recycle(SlashArc.class);
		g.bringToFront(arc);
		// len scales thickness and radius, e.g. len 2 gives 18 and 52.
		arc.reset(target, deg, 140f, 9f * len, 26f * len, 0.26f, tint);
		arc.blend(ParticleSpec.BlendMode.SCREEN);

		ShockwaveRing.sweep(target, deg, 140f, 26f * len, 8f * len, 0.24f, tint);

		Splash.at(target, angle, (float) Math.PI / 3, fringe, 6);
		PixelScene.shake(1f, 0.06f);
	}

	/** Slash arc along a path, blending the start and end colors. */
	public static void slashPathGradient(PointF from, PointF to, float angle,
										 float r1, float g1, float b1,
										 float r2, float g2, float b2) {
		Char hero = Dungeon.hero;
		if (hero == null || hero.sprite == null || hero.sprite.parent == null) return;
		Group g = hero.sprite.parent;

		float dx = to.x - from.x, dy = to.y - from.y;
		float length = (float) Math.sqrt(dx * dx + dy * dy);
		// Zero length has no direction to stretch along, so the stationary slash at the start with
		// the start colour is used.
		if (length <= 0f) {
			slash(from, angle, r1, g1, b1, 1.0f);
			return;
		}

		float deg = (float) Math.toDegrees(angle);
		int fringeStart = ((int) (r1 * 255) << 16) | ((int) (g1 * 255) << 8) | (int) (b1 * 255);
		int fringeEnd   = ((int) (r2 * 255) << 16) | ((int) (g2 * 255) << 8) | (int) (b2 * 255);

		ColorGradient tint = new ColorGradient()
				.addKey(0.0f, 0xFFFFFF, 1.0f)
				.addKey(0.25f, fringeStart, 0.95f)
				.addKey(0.7f, fringeEnd, 0.85f)
				.addKey(1.0f, 0x050505, 0.0f);

		// Wider sweep than the stationary slash, with reach scaled to the path length.
		float sweep = 150f;
		// Reach has a floor of 24, e.g. a path of length 40 gives radius 42 and thickness 14.7.
		float radius = Math.max(24f, length * 1.05f);
		float thickness = radius * 0.35f;

		SlashArc arc = (SlashArc) g.recycle(SlashArc.class);
		g.bringToFront(arc);
		arc.reset(from, deg, sweep, thickness, radius, 0.28f, tint);
		arc.blend(ParticleSpec.BlendMode.SCREEN);

		// The ring sits at the destination with a fixed size, unlike the path-scaled arc.
		ShockwaveRing.sweep(to, deg, 140f, 30f, 8f, 0.25f, tint);

		Splash.at(from, angle, (float) Math.PI / 4, fringeStart, 4);
		// The end burst is wider and has twice the count of the start burst.
		Splash.at(to,   angle, (float) Math.PI / 3, fringeEnd,   8);
		PixelScene.shake(1.2f, 0.08f);
	}
}
