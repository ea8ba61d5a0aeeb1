/*
 * Spins a small coloured star for 0.24 seconds while its scale rises and falls. On the frame its
 * time runs out, it adds a PrismaticNova bloom at its centre to the same parent, bursts stardust
 * from the scene's shared emitter, and then removes itself. The nova is a separate short sprite
 * that grows and fades over 0.22 seconds.
 */
package com.obletra.shatteredpixeldungeon.effects;

import com.obletra.shatteredpixeldungeon.effects.particles.StardustCrossParticle;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.watabou.glwrap.Blending;
import com.watabou.noosa.Game;
import com.watabou.noosa.Image;
import com.watabou.noosa.particles.Emitter;
import com.watabou.utils.PointF;
import com.watabou.utils.Random;

import Easing2.Interpolation;

// A small spinning star that bursts into a PrismaticNova and stardust
// particles when its time runs out.
public class PrismaticStar extends Image {

	private float timeLeft;
	private float duration;
	private int starColor;

	public PrismaticStar(PointF pos, int color) {
		super("fpd/png/prismatic_beam.png");
		frame(0, 16, 16, 16);

		origin.set(8f, 8f);
		x = pos.x - origin.x;
		y = pos.y - origin.y;

		starColor = color;
		hardlight(color);
		// The spin rate is 360 to 720 degrees per second, with a random sign for the direction.
		angularSpeed = Random.Float(360, 720) * (Random.Int(2) == 0 ? 1 : -1);

		// This starting scale lasts only until the first update, which sets the scale from the
		// pulse formula.
		scale.set(0.6f);
		timeLeft = duration = 0.24f;
	}

	private void detonate() {
		// Without a parent there is no group to add the nova to, so nothing is spawned.
		if (parent != null) {
			parent.add(new PrismaticNova(x + origin.x, y + origin.y, starColor));
			if (GameScene.emitter() != null) {
				Emitter colour = GameScene.emitter();
				// The emitter is shared with the scene, so it is moved to the star's centre before
				// each burst.
				colour.pos(x + origin.x, y + origin.y);
				colour.burst(StardustCrossParticle.BURST, 5);
			}
		}
	}

	@Override
	public void draw() {
		Blending.setLightMode();
		super.draw();
		Blending.setNormalMode();
	}

	@Override
	public void update() {
		super.update();

		// scale pulses up and back down over the flight
		scale.set(0.8f + 0.6f * (float)Math.sin((1f - timeLeft/duration) * Math.PI));

		if ((timeLeft -= Game.elapsed) <= 0) {
			// detonate runs before killAndErase, so the nova and the burst are spawned while the
			// star is still in its group.
			detonate();
			killAndErase();
		}
	}

	// Brief expanding, fading bloom left behind by a detonating star.
	public static class PrismaticNova extends Image {

		private float timeLeft;
		private float duration = 0.22f;

		public PrismaticNova(float cx, float cy, int color) {
			super("fpd/png/prismatic_beam.png");
			frame(32, 16, 32, 32);

			origin.set(16f, 16f);
			x = cx - origin.x;
			y = cy - origin.y;

			hardlight(color);
			scale.set(0.4f);
			timeLeft = duration;
		}

		@Override
		public void draw() {
			Blending.setLightMode();
			super.draw();
			Blending.setNormalMode();
		}

		@Override
		public void update() {
			super.update();
			float p = timeLeft / duration;
			float cur = Interpolation.lerp(1f, p, 1.1f, 0.4f);
			scale.set(cur);
			// Squaring p makes the fade steeper toward the end: at p 0.5 the alpha is 0.25.
			alpha(p * p);
			if ((timeLeft -= Game.elapsed) <= 0) {
				killAndErase();
			}
		}
	}
}
