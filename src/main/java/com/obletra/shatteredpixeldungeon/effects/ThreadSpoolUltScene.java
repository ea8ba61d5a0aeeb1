package com.obletra.shatteredpixeldungeon.effects;

import com.watabou.utils.Random;

/**
 * What the thread spool's ultimate draws at a moment, in the coordinates of its drawing surface:
 * the spool at the hero's hand, a thread to each target that twangs at every tug and pulls the
 * target towards the hero, and at the snap a bone spear falling onto each target, which cracks the
 * ground under it and sinks at the end. The front surface takes the spool, threads and spears, the
 * back surface the cracks in the ground.
 */
public class ThreadSpoolUltScene {

	private static final float[] TUGS = ThreadSpoolUltTimeline.TUGS;

	private static final float SPEAR_LEN	= 30f;
	private static final float SPEAR_FALL	= 0.08f;	// seconds from the snap to the hit
	private static final int CRACK_ARMS		= 5;

	private final float heroX;
	private final float heroY;
	private final int dir;

	private final float[] targetX;
	private final float[] targetBottomY;
	private final float[] targetTopY;

	// per target: the angles and lengths of the crack arms, and the spear's burst seed
	private final float[][] crackAngles;
	private final float[][] crackLengths;
	private final int[] spearSeeds;

	public ThreadSpoolUltScene( float heroX, float heroY, int dir,
								float[] targetX, float[] targetBottomY, float[] targetTopY, long seed ) {
		this.heroX = heroX;
		this.heroY = heroY;
		this.dir = dir;
		this.targetX = targetX;
		this.targetBottomY = targetBottomY;
		this.targetTopY = targetTopY;

		int n = targetX.length;
		crackAngles = new float[n][CRACK_ARMS];
		crackLengths = new float[n][CRACK_ARMS];
		spearSeeds = new int[n];

		// the same setup always looks the same
		Random.pushGenerator( seed );
		for (int i = 0; i < n; i++) {
			for (int a = 0; a < CRACK_ARMS; a++) {
				crackAngles[i][a] = (float)(Math.PI * 2 * a / CRACK_ARMS) + Random.Float( -0.4f, 0.4f );
				crackLengths[i][a] = Random.Float( 5f, 11f );
			}
			spearSeeds[i] = Random.Int( Integer.MAX_VALUE );
		}
		Random.popGenerator();
	}

	// how far a target is pulled towards the hero: a jerk at each tug, kept until the snap
	private float pull( float t ) {
		float p = 0;
		for (float tug : TUGS) {
			if (t >= tug) {
				p += 0.06f * ThreadSpoolUltTimeline.clamp01( (t - tug) / 0.06f );
			}
		}
		if (t >= ThreadSpoolUltTimeline.SNAP) {
			p *= 1f - ThreadSpoolUltTimeline.clamp01( (t - ThreadSpoolUltTimeline.SNAP) / 0.1f );
		}
		return p;
	}

	public float pullX( int index, float t ) {
		return (heroX - targetX[index]) * Math.min( 0.25f, pull( t ) );
	}

	public float pullY( int index, float t ) {
		return (heroY - targetBottomY[index]) * Math.min( 0.25f, pull( t ) ) * 0.5f;
	}

	// draws the moment t; rows above maskY are left empty. Returns whether the back was drawn on.
	public boolean render( float t, ThreadSpoolUltRasterizer front, ThreadSpoolUltRasterizer back, float maskY ) {

		boolean backDrawn = false;

		float snap = ThreadSpoolUltTimeline.SNAP;

		// the spool, turning faster as the threads charge
		if (t < snap + 0.3f) {
			float spin = t * (t < ThreadSpoolUltTimeline.CHARGE ? 6f : 14f);
			float flick = ThreadSpoolUltTimeline.targetWhiteFlash( t ) ? 1f : 0f;
			float open = ThreadSpoolUltTimeline.clamp01( t / 0.2f );
			front.spool( heroX, heroY, 5f, spin, open, flick, dir );
		}

		for (int i = 0; i < targetX.length; i++) {

			float tx = targetX[i] + pullX( i, t );
			float ty = (targetTopY[i] + targetBottomY[i]) / 2f + pullY( i, t );

			// the thread: out to the target before the first tug, twanging at each tug, cut at the
			// snap
			if (t < snap) {
				float reach = ThreadSpoolUltTimeline.clamp01( t / TUGS[0] );
				float vib = 0;
				for (float tug : TUGS) {
					if (t >= tug) vib = Math.max( vib, 1f - ThreadSpoolUltTimeline.clamp01( (t - tug) / 0.15f ) );
				}
				float charge = ThreadSpoolUltTimeline.clamp01( (t - ThreadSpoolUltTimeline.CHARGE) / (snap - ThreadSpoolUltTimeline.CHARGE) );
				float bow = 6f * (1f - charge) - 2f * vib;
				front.string( heroX, heroY, tx, ty, bow, 0f, reach, vib,
						1f, i * 1.7f, t * 10f, charge, vib, charge );
				if (vib > 0.5f) {
					front.ringSpark( tx, ty, vib, t * 8f );
				}
			}

			// the spear falls from above and strikes at the snap
			if (t >= snap - SPEAR_FALL) {
				float fall = ThreadSpoolUltTimeline.clamp01( (t - (snap - SPEAR_FALL)) / SPEAR_FALL );
				float groundY = targetBottomY[i];
				float tipY = Math.max( maskY, groundY - 60f ) + (groundY - Math.max( maskY, groundY - 60f )) * fall;
				float coverage = 0;
				if (t >= ThreadSpoolUltTimeline.SINK) {
					coverage = ThreadSpoolUltTimeline.clamp01( (t - ThreadSpoolUltTimeline.SINK)
							/ (ThreadSpoolUltTimeline.END - ThreadSpoolUltTimeline.SINK) );
				}
				// the spear points down: drawn from its base above the tip
				float baseY = tipY - SPEAR_LEN;
				if (baseY >= maskY || tipY >= maskY) {
					front.spear( targetX[i], Math.max( maskY, baseY ), 180f, SPEAR_LEN, 1f, coverage,
							groundY, spearSeeds[i] );
				}
			}

			// the ground cracks where it struck
			if (t >= snap) {
				float crack = ThreadSpoolUltTimeline.clamp01( (t - snap) / 0.2f );
				back.groundCrack( targetX[i], targetBottomY[i], crack, crackAngles[i], crackLengths[i] );
				backDrawn = true;

				// a cord of thread hangs over the target for a moment after the cut
				if (t < snap + 0.4f) {
					front.cord( targetX[i], Math.max( maskY, targetTopY[i] - 12f ), targetTopY[i],
							ThreadSpoolUltTimeline.clamp01( (t - snap) / 0.2f ), 2f, t, i );
				}
			}
		}

		return backDrawn;
	}
}
