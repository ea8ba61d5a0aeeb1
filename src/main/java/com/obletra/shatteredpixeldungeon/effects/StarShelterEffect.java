/*
 * Plays a timed flash centred on the hero. The constructor marks the effect active, freezes
 * emitters and builds its pieces: shadows and highlight halos for visible living characters, a
 * growing white disc, a rim halo and two full-screen overlays on the UI camera. Each update
 * advances a clock. Desaturation and dimming ramp in, shadows collapse, and the disc grows from
 * 0.25s to 0.75s. At 0.75s the listed enemies are damaged once. Everything then fades until 1.35s,
 * when the global flags are restored and the group removes itself. The static isActive flag,
 * Emitter.freezeEmitters and NoosaScript.desaturation are shared global state, and destroy and
 * killAndErase also reset them.
 */
package com.obletra.shatteredpixeldungeon.effects;

import com.badlogic.gdx.graphics.Pixmap;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.newbuffs.StarShelter;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.plants.Swiftthistle;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.ui.AttackIndicator;
import com.watabou.gltextures.TextureCache;
import com.watabou.noosa.ColorBlock;
import com.watabou.noosa.Game;
import com.watabou.noosa.Group;
import com.watabou.noosa.Halo;
import com.watabou.noosa.Image;
import com.watabou.noosa.NoosaScript;
import com.watabou.noosa.audio.Sample;
import com.watabou.noosa.particles.Emitter;

import java.util.ArrayList;

import Easing2.Interpolation;

public class StarShelterEffect extends Group {

	/**
	 * Static, so it is shared by every instance: the constructor sets it and ensureCleanState
	 * clears it.
	 */
	public static boolean isActive = false;

	/**
	 * These plain objects serve as TextureCache keys, so each texture is generated on first use
	 * and then reused by later effects.
	 */
	private static final Object CIRCLE_KEY = new Object();
	private static final Object SOFT_SHADOW_KEY = new Object();

	/**
	 * maxStretch is the shadow length in pixels at the start of the effect, before collapseT pulls
	 * it in.
	 */
	public static class CreatureShadow {
		final Char ch;
		final Image softShadow;
		final Halo contactShadow;
		final float maxStretch;

		public CreatureShadow(Char ch, Image softShadow, Halo contactShadow, float maxStretch) {
			this.ch = ch;
			this.softShadow = softShadow;
			this.contactShadow = contactShadow;
			this.maxStretch = maxStretch;
		}
	}

	/**
	 * For the hero, auraHalo and groundSpot are heroGlow and heroGroundRune, so the hero's glow
	 * also fades with hold before the detonation fade takes over.
	 */
	public static class CharHighlight {
		final Char ch;
		final Halo auraHalo;
		final Halo groundSpot;

		public CharHighlight(Char ch, Halo auraHalo, Halo groundSpot) {
			this.ch = ch;
			this.auraHalo = auraHalo;
			this.groundSpot = groundSpot;
		}
	}

	private final ArrayList<CreatureShadow> shadows = new ArrayList<>();
	private final ArrayList<CharHighlight> highlights = new ArrayList<>();

	private float time = 0;
	/**
	 * Makes sure the damage, sound and shake run only on the first update at or after 0.75s.
	 */
	private boolean detonated = false;

	private final Hero hero;
	private final ArrayList<Char> enemiesToDamage;
	private final int damagePerEnemy;
	private final StarShelter shelter;

	private final Group worldGroup;
	private final Halo heroGlow;
	private final Halo heroGroundRune;
	private final Image whiteCircle;
	private final Halo shockwaveHalo;
	private final ColorBlock ambientDim;
	private final ColorBlock fullscreenWhite;

	public StarShelterEffect(Hero hero, ArrayList<Char> enemiesToDamage, int damagePerEnemy, StarShelter shelter) {
		this.hero = hero;
		this.enemiesToDamage = enemiesToDamage;
		this.damagePerEnemy = damagePerEnemy;
		this.shelter = shelter;

		isActive = true;
		Emitter.freezeEmitters = true;

		ensureTextures();

		worldGroup = new Group();
		add(worldGroup);

		// Feet are taken as 2 px above the sprite's bottom edge; without a hero sprite everything
		// anchors at 0,0.
		float heroCenterX = hero.sprite != null ? hero.sprite.x + hero.sprite.width() / 2f : 0;
		float heroFootY = hero.sprite != null ? hero.sprite.y + hero.sprite.height() - 2f : 0;

		if (Dungeon.level != null) {
			// Iterates an array copy of the character collection. Only living characters with
			// sprites in the hero's field of view are considered, and the hero gets a highlight
			// only, added after this loop.
			for (Char ch : Actor.chars().toArray(new Char[0])) {
				if (ch != null && ch.isAlive() && ch.sprite != null && Dungeon.level.heroFOV[ch.pos]) {
					float cx = ch.sprite.x + ch.sprite.width() / 2f;
					float cy = ch.sprite.y + ch.sprite.height() - 2f;

					if (ch != hero) {
						float d = (float) Math.sqrt((cx - heroCenterX) * (cx - heroCenterX) + (cy - heroFootY) * (cy - heroFootY));
						// Clamping to 1 keeps the distance positive.
						if (d < 1f) d = 1f;

						// Closer characters get longer shadows: at d = 80 nearFactor is 0.5, so
						// maxStretch is 65; at d of 160 or more it is 45.
						float nearFactor = 1f - Math.min(1f, d / 160f);
						float maxStretch = 45f + nearFactor * 40f;
						maxStretch = Math.max(40f, Math.min(85f, maxStretch));

						Image s = new Image(SOFT_SHADOW_KEY);
						// The pivot sits near the top of the 32x64 shadow texture, so rotation
						// swings the shadow around the character's feet.
						s.origin.set(16f, 10f);
						s.alpha(0);
						worldGroup.add(s);

						Halo c = new Halo(12f, 0x000000, 0.40f);
						c.point(cx, cy);
						worldGroup.add(c);

						shadows.add(new CreatureShadow(ch, s, c, maxStretch));

						Halo auraHalo = new Halo(22f, 0xE8F4FF, 0.45f);
						auraHalo.point(cx, ch.sprite.y + ch.sprite.height() / 2f);
						worldGroup.add(auraHalo);

						Halo groundSpot = new Halo(14f, 0xFFFFFF, 0.45f);
						groundSpot.point(cx, cy);
						worldGroup.add(groundSpot);

						highlights.add(new CharHighlight(ch, auraHalo, groundSpot));
					}
				}
			}
		}

		// Big hero center glow.
		heroGlow = new Halo(46f, 0xFFFFFF, 1.0f);
		heroGlow.point(heroCenterX, heroFootY - 8);
		worldGroup.add(heroGlow);

		heroGroundRune = new Halo(24f, 0xFFFFFF, 0.85f);
		heroGroundRune.point(heroCenterX, heroFootY);
		worldGroup.add(heroGroundRune);

		// Add hero to highlights so it gets the special treatment.
		highlights.add(new CharHighlight(hero, heroGlow, heroGroundRune));

		// Large white disc that expands in world space.
		whiteCircle = new Image(CIRCLE_KEY);
		// The origin is the centre of the 256 px disc texture, so scaling grows it around the
		// point heroCenterX, heroFootY - 6.
		whiteCircle.origin.set(128, 128);
		whiteCircle.color(0xFFFFFF);
		whiteCircle.alpha(1f);
		// Scale 0 keeps the disc invisible until the expansion phase sets its scale.
		whiteCircle.scale.set(0f);
		whiteCircle.x = heroCenterX - whiteCircle.origin.x;
		whiteCircle.y = heroFootY - 6 - whiteCircle.origin.y;
		worldGroup.add(whiteCircle);

		// Thick rim light.
		shockwaveHalo = new Halo(32f, 0xFFFFFF, 1.0f);
		shockwaveHalo.point(heroCenterX, heroFootY - 6);
		// Stays hidden until the expansion phase begins at 0.25s.
		shockwaveHalo.visible = false;
		worldGroup.add(shockwaveHalo);

		// Covers the UI camera, or 400x400 when there is no UI camera; update resizes it every
		// frame.
		ambientDim = new ColorBlock(PixelScene.uiCamera != null ? PixelScene.uiCamera.width : 400,
									PixelScene.uiCamera != null ? PixelScene.uiCamera.height : 400,
									0x000000);
		ambientDim.camera = PixelScene.uiCamera;
		ambientDim.alpha(0f);
		add(ambientDim);

		fullscreenWhite = new ColorBlock(PixelScene.uiCamera != null ? PixelScene.uiCamera.width : 400,
										 PixelScene.uiCamera != null ? PixelScene.uiCamera.height : 400,
										 0xFFFFFFFF);
		fullscreenWhite.camera = PixelScene.uiCamera;
		fullscreenWhite.alpha(0f);
		add(fullscreenWhite);

		Sample.INSTANCE.play("sounds/meld.mp3");
	}

	/**
	 * Sets desaturation to the time-freeze level from Swiftthistle rather than to zero. It can run
	 * several times for one effect (end of update, then killAndErase) and only writes fixed values
	 * each time.
	 */
	public static void ensureCleanState() {
		isActive = false;
		NoosaScript.desaturation = getTargetDesaturation();
		Emitter.freezeEmitters = false;
		AttackIndicator.updateState();
	}

	/**
	 * The disc is opaque white out to radius 124, with a 4 px alpha ramp to 128. For example, d =
	 * 126 gives a = 0.5, so alpha is 127.
	 */
	private static void ensureTextures() {
		if (!TextureCache.contains(CIRCLE_KEY)) {
			Pixmap bitmap = TextureCache.create(CIRCLE_KEY, 256, 256).bitmap;
			// No blending, so drawPixel writes values straight into the bitmap instead of mixing
			// them with existing pixels.
			bitmap.setBlending(Pixmap.Blending.None);
			bitmap.fill();

			for (int x = 0; x < 256; x++) {
				for (int y = 0; y < 256; y++) {
					float d = (float)Math.sqrt((x - 128) * (x - 128) + (y - 128) * (y - 128));
					if (d <= 124f) {
						bitmap.drawPixel(x, y, 0xFFFFFFFF);
					} else if (d < 128f) {
						float a = Math.max(0f, Math.min(1f, (128f - d) / 4f));
						bitmap.drawPixel(x, y, (int)(255 * a) | 0xFFFFFF00);
					}
				}
			}
		}

		if (!TextureCache.contains(SOFT_SHADOW_KEY)) {
			Pixmap bitmap = TextureCache.create(SOFT_SHADOW_KEY, 32, 64).bitmap;
			bitmap.setBlending(Pixmap.Blending.None);
			bitmap.fill();

			for (int x = 0; x < 32; x++) {
				for (int y = 0; y < 64; y++) {
					// Coordinates are normalised to the ellipse filling the 32x64 bitmap. A
					// smoothstep of the distance from the edge gives the value: the centre gets
					// 190, and r = 0.5 gives smooth 0.5, so 95.
					float nx = (x - 16f) / 16f;
					float ny = (y - 32f) / 32f;
					float r2 = nx * nx + ny * ny;

					if (r2 < 1f) {
						float r = (float)Math.sqrt(r2);
						float edge = 1f - r;
						float smooth = edge * edge * (3f - 2f * edge);
						bitmap.drawPixel(x, y, (int)(smooth * 190f));
					}
				}
			}
		}
	}

	private static float getTargetDesaturation() {
		return Swiftthistle.TimeBubble.timeFreezeDesaturation();
	}

	@Override
	public void destroy() {
		ensureCleanState();
		super.destroy();
	}

	@Override
	public void killAndErase() {
		ensureCleanState();
		super.killAndErase();
	}

	@Override
	public void update() {
		super.update();
		// All phase timings below are seconds since construction.
		time += Game.elapsed;

		// Keeps both overlays matched to the UI camera if its size changes.
		if (PixelScene.uiCamera != null) {
			ambientDim.size(PixelScene.uiCamera.width, PixelScene.uiCamera.height);
			fullscreenWhite.size(PixelScene.uiCamera.width, PixelScene.uiCamera.height);
		}

		// Hero-anchored pieces are repositioned every frame so they follow the sprite if it moves.
		float heroCenterX = hero.sprite != null ? hero.sprite.x + hero.sprite.width() / 2f : 0;
		float heroFootY = hero.sprite != null ? hero.sprite.y + hero.sprite.height() - 2f : 0;

		heroGlow.point(heroCenterX, heroFootY - 8);
		heroGroundRune.point(heroCenterX, heroFootY);
		whiteCircle.x = heroCenterX - whiteCircle.origin.x;
		whiteCircle.y = heroFootY - 6 - whiteCircle.origin.y;
		shockwaveHalo.point(heroCenterX, heroFootY - 6);

		// quick lightweight desaturation ramp
		float descent = Math.min(1f, time / 0.12f);

		// descent reaches 1 at 0.12s. After 0.75s the detonation branch takes over desaturation
		// and dimming.
		if (time < 0.75f) {
			NoosaScript.desaturation = descent;
			ambientDim.alpha(0.30f * descent);
		}

		// This is a cubic ease-out over 0.35s: at 0.175s it gives 1 - 0.5³ = 0.875.
		float collapseT = 1f - (float)Math.pow(1f - Math.min(1f, time / 0.35f), 3f);
		// hold stays 1 until 0.75s, then falls linearly to 0 at 1.35s.
		float hold = time > 0.75f ? Math.max(0f, 1f - (time - 0.75f) / 0.60f) : 1f;

		for (CreatureShadow entry : shadows) {
			// Characters that died or whose sprite left the scene have their shadows hidden rather
			// than removed.
			if (entry.ch.sprite == null || !entry.ch.isAlive() || entry.ch.sprite.parent == null) {
				entry.softShadow.visible = false;
				entry.contactShadow.visible = false;
				continue;
			}

			float cx = entry.ch.sprite.x + entry.ch.sprite.width() / 2f;
			float cy = entry.ch.sprite.y + entry.ch.sprite.height() - 2f;

			float dx = cx - heroCenterX;
			float dy = cy - heroFootY;
			float dist = (float)Math.sqrt(dx * dx + dy * dy);
			if (dist < 1f) dist = 1f;

			// The direction away from the hero is squashed vertically by 0.55 and renormalised,
			// which tilts shadows toward horizontal. The -90° accounts for the texture's long axis
			// being vertical.
			float nx = dx / dist;
			float ny = dy / dist;
			ny *= 0.55f;
			float nLen = (float)Math.sqrt(nx * nx + ny * ny);
			if (nLen < 0.01f) nLen = 1f;
			nx /= nLen;
			ny /= nLen;

			float angle = (float)(Math.atan2(ny, nx) * 180f / Math.PI) - 90f;

			float stretchY = Interpolation.lerp(entry.maxStretch, 12f, collapseT, 12f);
			// Shadow width is three quarters of the sprite width over the 32 px texture, with a
			// floor of 0.35. A 16 px sprite gives 12/32 = 0.375.
			float widthScale = Math.max(0.35f, (entry.ch.sprite.width() * 0.75f) / 32f);

			entry.softShadow.x = cx - entry.softShadow.origin.x;
			entry.softShadow.y = cy - entry.softShadow.origin.y;
			entry.softShadow.angle = angle;
			// Dividing by the 64 px texture height makes the shadow stretchY pixels long.
			entry.softShadow.scale.set(widthScale, stretchY / 64f);
			entry.softShadow.alpha(0.42f * hold * descent);

			entry.contactShadow.point(cx, cy);
			entry.contactShadow.alpha(0.35f * hold * descent);
		}

		// Includes the hero's entry, so the hero glow also fades with hold.
		for (CharHighlight hl : highlights) {
			if (hl.ch.sprite == null || !hl.ch.isAlive() || hl.ch.sprite.parent == null) {
				hl.auraHalo.visible = false;
				hl.groundSpot.visible = false;
				continue;
			}

			float cx = hl.ch.sprite.x + hl.ch.sprite.width() / 2f;

			// stable highlight with slight fade
			hl.auraHalo.point(cx, hl.ch.sprite.y + hl.ch.sprite.height() / 2f);
			hl.auraHalo.alpha(0.50f * hold);

			float cy = hl.ch.sprite.y + hl.ch.sprite.height() - 2f;
			hl.groundSpot.point(cx, cy);
			hl.groundSpot.alpha(0.45f * hold);
		}

		// Expanding white disc in world space.
		if (time >= 0.25f && time < 0.75f) {
			shockwaveHalo.visible = true;

			// lt runs from 0 to 1 over 0.25–0.75s, and grow is an exponential curve normalised to
			// 0–1. At lt = 0.5, grow ≈ 8.49/89.0 ≈ 0.095, giving a radius of about 72 px, a scale
			// of 0.56. The whiteout overlay alpha follows lt².
			float lt = (time - 0.25f) / 0.50f;
			float grow = (float)((Math.exp(lt * 4.5f) - 1f) / (Math.exp(4.5f) - 1f));
			float radius = 750f * grow;

			whiteCircle.scale.set(radius / 128f);
			shockwaveHalo.radius(Math.max(16f, radius * 1.25f));
			shockwaveHalo.alpha(1f);

			// Stronger whiteout near the end.
			fullscreenWhite.alpha((float)Math.pow(lt, 2.0));

		} else if (time >= 0.75f) {
			// Holds the disc at its final 750 px radius while it fades.
			whiteCircle.scale.set(750f / 128f);
			shockwaveHalo.radius(1250f * 0.78f);

			// Unfreezes emitters before the star bursts are spawned. Every enemy still alive takes
			// damagePerEnemy with the shelter as the source.
			if (!detonated) {
				detonated = true;
				Emitter.freezeEmitters = false;
				Sample.INSTANCE.play("sounds/blast.mp3");
				PixelScene.shake(5f, 0.35f);

				for (Char ch : enemiesToDamage) {
					if (ch != null && ch.isAlive()) {
						ch.damage(damagePerEnemy, shelter);
						if (hero.sprite != null && ch.sprite != null && hero.sprite.parent != null) {
							hero.sprite.parent.add(new Beam.LightRay(hero.sprite.center(), ch.sprite.center()));
						}
						CellEmitter.center(ch.pos).burst(Speck.factory(Speck.STAR), 8);
					}
				}
				AttackIndicator.updateState();
			}

			// fade goes from 1 to 0 between 0.75s and 1.35s, matching hold. The desaturation below
			// never drops below the time-freeze level.
			float fade = 1f - Math.min(1f, Math.max(0f, (time - 0.75f) / 0.60f));

			// clear to world, not white
			fullscreenWhite.alpha(fade);
			ambientDim.alpha(0.30f * fade);
			whiteCircle.alpha(fade);
			shockwaveHalo.alpha(fade);
			heroGlow.alpha(fade);
			heroGroundRune.alpha(fade);

			// ease desaturation back down to its normal level
			NoosaScript.desaturation = Math.max(getTargetDesaturation(), fade);
		}

		// By 1.35s every fade has reached 0, so cleanup happens with nothing left visible.
		if (time >= 1.35f) {
			ensureCleanState();
			killAndErase();
		}
	}
}
