package com.obletra.shatteredpixeldungeon.effects.skillfx;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.watabou.utils.PointF;

import java.util.ArrayList;
import java.util.List;

/**
 * Scythe FX with three {@link Mode modes}: {@code SWEEP} draws a wide edge arc around the hero,
 * {@code CHOP} a straight blade stroke over a dark crack, and {@code CROSS} combines arc and chop
 * and finishes with a cross-shaped mark on the target.
 */
public class ScytheFx extends WeaponTypeFx {

	public enum Mode {SWEEP, CHOP, CROSS}

	/** A target struck by the swing, captured when the effect is created. */
	public static class Victim {
		SpriteMask mask;
		float x;
		float y;
		PointF c;
		/** Time at which this victim is struck. */
		float at;

		private Victim() {
		}
	}

	private final Mode mode;
	private final List<Victim> victims = new ArrayList<>();
	private final float total;

	/**
	 * @param enemy   the primary target
	 * @param harvest additional targets, each struck slightly later than the previous one
	 */
	public ScytheFx(Char hero, Char enemy, Mode mode, List<Char> harvest) {
		super(hero, enemy, 112, true);
		this.mode = mode;
		// First strike time per mode is CROSS 0, CHOP 0.04, SWEEP 0.03. CROSS victims are further
		// offset by 0.06 in render.
		float first = mode == Mode.CROSS ? 0f : mode == Mode.CHOP ? 0.04f : 0.03f;
		addVictim(enemy, first);
		if (harvest != null) {
			// Each harvest entry strikes 0.01 later than the one before, starting 0.02 after the
			// first. For SWEEP, the third entry strikes at 0.03 + 0.04 = 0.07.
			float gap = 0.02f;
			for (Char ch : harvest) {
				// The primary enemy is skipped so it is not struck twice. The gap still grows for
				// skipped entries, so later timings stay tied to list position.
				if (ch != null && ch != enemy) addVictim(ch, first + gap);
				gap += 0.01f;
			}
		}
		// CROSS runs longer to fit the cross mark and its blood.
		total = mode == Mode.CROSS ? 0.95f : 0.70f;
	}

	private void addVictim(Char ch, float delay) {
		// Characters without a visible sprite get no flash or blood, so the victim list may be
		// empty.
		if (ch.sprite == null || !ch.sprite.visible) return;
		Victim vc = new Victim();
		// Position and mask are captured once here. Later movement of the sprite is not followed.
		vc.mask = SpriteMask.of(ch.sprite);
		vc.x = ch.sprite.x;
		vc.y = ch.sprite.y;
		vc.c = ch.sprite.center();
		vc.at = delay;
		victims.add(vc);
	}

	/**
	 * Draws the blade's arc around the hero, 150 degrees centred on the attack direction.
	 * {@code c} is how much of the arc is drawn, {@code fade} thins it out.
	 */
	private void arc(PixelCanvas canvas, float c, float fade) {
		// Bulge falls from 3.2 to 0 as fade goes from 0 to 1. Below 0.2 nothing is drawn.
		float bulge = 3.2f * (1f - PixelCanvas.easeOut(fade));
		if (bulge < 0.2f) return;
		float baseA = (float) Math.atan2(dy, dx);
		for (int i = 0; i <= 90; i++) {
			float t = i / 90f;
			// c cuts the sweep short. At c = 0.5 only the first half is drawn, from -75 to 0
			// degrees.
			if (t > c) break;
			float ang = baseA + (float) Math.toRadians(-75f + 150f * t);
			// Thickness is zero at both ends of the arc and peaks at the bulge value mid-arc.
			float envelope = (float) Math.pow(Math.sin(Math.PI * t), 1.20) * bulge;
			int huge = (int) envelope;
			for (int k = 0; k <= huge; k++) {
				// The inner edge sits about 17 px from the hero and is pulled inward as the blade
				// thickens. Each outer layer steps out 0.9 px.
				float d = 17f + k * 0.9f - 0.4f * envelope;
				int col = k == 0 ? 0xFFF6F0 : k == 1 ? 0xEC343C : 0x961222;
				// Scaling y by 0.85 flattens the circle into an ellipse.
				canvas.plot(hc.x + (float) Math.cos(ang) * d, hc.y + 0.85f * d * (float) Math.sin(ang),
						col, k < 2 ? 1.0f : 0.8f);
			}
			// On every seventh sample where the blade is thick, a dark fleck is added just outside
			// the edge.
			if (envelope > 2f && i % 7 == 3) {
				float d = 17f + envelope + 1f;
				canvas.plot(hc.x + (float) Math.cos(ang) * d, hc.y + 0.85f * d * (float) Math.sin(ang), 0x10080C, 0.8f);
			}
		}
	}

	/**
	 * Draws a straight blade stroke along the attack direction, widened along the normal in its
	 * middle; {@code drop} shifts the stroke vertically.
	 */
	private void chop(PixelCanvas canvas, float c, float fade, float drop) {
		float depth = 2.4f * (1f - PixelCanvas.easeOut(fade));
		if (depth < 0.2f) return;
		for (int i = 0; i <= 34; i++) {
			float t = i / 34f;
			if (t > c) break;
			float fall = (float) Math.pow(Math.sin(Math.PI * t), 0.80) * depth;
			float px = wx(hc.x, 6 + i, 0f);
			// The drop is rounded so the stroke shifts by whole pixels.
			float py = wy(hc.y, 6 + i, 0f) - 1f + Math.round(drop);
			canvas.plot(px, py, 0xFFF6F0);
			if (fall > 0.6f) {
				canvas.plot(px + nx, py + ny, 0xEC343C, Math.min(1f, fall));
				canvas.plot(px - nx, py - ny, 0xEC343C, Math.min(1f, fall));
			}
			if (fall > 1.6f) {
				canvas.plot(px + 2 * nx, py + 2 * ny, 0x961222, 0.8f);
				canvas.plot(px - 2 * nx, py - 2 * ny, 0x961222, 0.8f);
			}
		}
	}

	/** A dark, slightly jagged crack along the blade's path, strongest in its middle. */
	private void crack(PixelCanvas canvas, float intensity) {
		if (canvas == null || intensity <= 0f) return;
		for (int i = 0; i < 34; i++) {
			float px = wx(hc.x, 7 + i, 0f);
			// The i * 7 % 5 test is true only when i is a multiple of 5, so every fifth pixel sits
			// one lower.
			float py = wy(hc.y, 7 + i, 0f) + 5f + (i * 7 % 5 == 0 ? 1 : 0);
			canvas.plot(px, py, 0x10080C,
					Easing2.Interpolation.divSubMul(Math.abs(i - 17), 22f, 1f, intensity));
			if (i % 6 == 2) canvas.plot(px, py + 1f, 0x500814, 0.7f * intensity);
		}
	}

	/**
	 * Cross mark on the enemy: a horizontal and a vertical bar growing out from the centre,
	 * white at first, then fading through red, followed by blood.
	 */
	private void cross(PixelCanvas canvas, float progress, float beat) {
		float cx = ec.x, cy = ec.y - 1f;
		// The window lasts 0.5 after beat: a 0.08 lead plus a 0.42 fade. With beat 0.06 that is
		// 0.06 to 0.56.
		if (progress >= beat && progress < beat + 0.08f + 0.42f) {
			float local = progress - beat;
			// k stays 0 for the first 0.08, then climbs to 1 over the next 0.42.
			float k = PixelCanvas.clamp((local - 0.08f) / 0.42f);
			// The bars reach their full 9 px half-length within 0.06 of the beat.
			int span = (int) (9f * PixelCanvas.easeOut(local / 0.06f));
			// The bars stay white for the first 0.14 after the beat, then turn red and later dark
			// red.
			boolean flare = progress < beat + 0.08f + 0.06f;
			int spine = flare ? 0xFFF6F0 : k < 0.5f ? 0xEC343C : 0x961222;
			int under = flare ? 0xEC343C : k < 0.5f ? 0x961222 : 0x10080C;
			// The envelope is 1 until k reaches 0.5, then falls to 0 at k = 1.
			float envelope = 1f - PixelCanvas.clamp((k - 0.5f) / 0.5f);
			for (int i = -span; i <= span; i++) {
				float a = Easing2.Interpolation.divSubMul(Math.abs(i), span + 3, 1f, envelope);
				canvas.plot(cx + i, cy, spine, a);
				canvas.plot(cx, cy + i, spine, a);
				// The under-bars stop 2 px short of the bar ends.
				if (Math.abs(i) < span - 2) {
					canvas.plot(cx + i, cy - 1f, under, a * 0.8f);
					canvas.plot(cx + i, cy + 1f, under, a * 0.8f);
					canvas.plot(cx - 1f, cy + i, under, a * 0.8f);
					canvas.plot(cx + 1f, cy + i, under, a * 0.8f);
				}
			}
		}
		// Blood progress reaches 1 at beat + 0.58, which is 0.64 with beat 0.06.
		blood(canvas, cx, cy, (progress - beat - 0.08f) / 0.5f, 14, 7, 2.6f, 20f);
	}

	@Override
	public void step(float prev, float progress) {
		// The shake is timed to the moment of contact, 0.06 for CROSS and 0.04 otherwise. CROSS
		// shakes harder and longer.
		float at = mode == Mode.CROSS ? 0.06f : 0.04f;
		if (SkillFx.crossed(prev, progress, at)) {
			PixelScene.shake(mode == Mode.CROSS ? 2f : 1f, mode == Mode.CROSS ? 0.12f : 0.06f);
		}
	}

	@Override
	public boolean finished(float progress) {
		return progress >= total;
	}

	@Override
	public void render(float progress) {
		PixelCanvas f = front;

		if (mode == Mode.SWEEP) {
			// The arc draws in over 0.06 and has faded out by 0.22. Past 0.26 it is skipped
			// entirely.
			if (progress < 0.26f) {
				arc(f, PixelCanvas.clamp(progress / 0.06f),
						PixelCanvas.clamp((progress - 0.06f) / 0.16f));
			}
		} else if (mode == Mode.CHOP) {
			// The crack holds, then fades out; the blade stroke drops in slightly ahead of time.
			crack(back, 1f - PixelCanvas.clamp((progress - 0.45f) / 0.25f));
			// The chop runs 0.03 ahead of progress.
			float chop = progress + 0.03f;
			if (chop < 0.25f) {
				chop(f, PixelCanvas.clamp(chop / 0.04f),
						PixelCanvas.clamp((chop - 0.09f) / 0.15f),
						-5f * (1f - PixelCanvas.easeOut(chop / 0.05f)));
			}
			// Dark specks bouncing along the blade's path after contact.
			if (progress >= 0.04f && progress < 0.36f) {
				float p = (progress - 0.04f) / 0.32f;
				for (int i = 0; i < 8; i++) {
					float px = wx(hc.x, 10 + i * 4, 0f);
					float py = wy(hc.y, 10 + i * 4, 0f) + 4f - 3f * (float) Math.sin(3.14f * p) * (1 + (i % 2));
					f.plot(px, py, 0x10080C, (1f - p) * 0.6f);
				}
			}
		} else {
			// CROSS: arc and chop together, then the cross mark on the enemy.
			crack(back, !(progress < 0.06f) ? 1f - PixelCanvas.clamp((progress - 0.06f - 0.6f) / 0.3f) : 0f);
			if (progress < 0.39999998f) {
				float body = WeaponTypeFx.frozen(progress, 0.06f, 0.08f);
				float wind = PixelCanvas.clamp(body / 0.06f);
				float mark = body - 0.06f - 0.02f;
				arc(f, wind, PixelCanvas.clamp(mark / 0.18f));
				chop(f, PixelCanvas.clamp(body / 0.045f), PixelCanvas.clamp(mark / 0.16f),
						-5f * (1f - PixelCanvas.easeOut(body / 0.05f)));
			}
			cross(f, progress, 0.06f);
		}

		// Victims: a white flash at contact, then blood (except for CROSS, which draws its own).
		for (Victim vc : victims) {
			// CROSS victims flash 0.06 after their strike time, over a longer 0.08 window.
			float t0 = mode == Mode.CROSS ? vc.at + 0.06f : vc.at;
			if (progress >= t0 && progress < t0 + (mode == Mode.CROSS ? 0.08f : 0.05f)) {
				flash(f, vc.mask, vc.x, vc.y, 0xFFF6F0, 1f);
			}
			if (mode != Mode.CROSS) blood(f, vc.c.x - 1f, vc.c.y,
					(progress - vc.at) / 0.4f, 6, (int) vc.x * 31 + (int) vc.y, 1f, 20f);
		}
	}
}
