/*
 * Recipe for a bullet's appearance: four named colours, a palette handed to spawned particles, a
 * trail mode and an impact mode. Static factories build the preset looks, and the trail and impact
 * setters return this for chaining. emitImpact and emitTrail turn the recipe into GunShotFx
 * particles, push each one into the supplied Emit sink, and take all randomness from the caller's
 * Random.
 */
package com.obletra.shatteredpixeldungeon.effects.skillfx;

import java.util.Random;

// 子弹外观配方:颜色 + 拖尾粒子 + 落点反馈(粒子交给 GunShotFx.Emit 发射)。
public class BulletLook {

	// 拖尾模式(逐帧按几率发射)。
	public enum Trail {
		NONE,
		EMBER,
		DRIP,
		MIST
	}

	// 命中反馈:所有类型都先四溅火花,SPARK 之外的类型再追加各自效果。
	public enum Impact {
		SPARK,
		BLAST,
		SPLAT,
		MIST,
		MOTE
	}

	public Trail trail;
	public float trailDensity;
	public Impact impact;

	/**
	 * Individual effects use these single colours: mid for mist trail puffs, tail for mist impact
	 * puffs, and core and mid alternating on motes. The palette goes to sparks and drops.
	 */
	public int core;
	public int mid;
	public int tail;
	public int vapor;
	public int[] palette;

	public BulletLook( int core, int mid, int tail, int vapor, int[] palette ) {
		this.core = core;
		this.mid = mid;
		this.tail = tail;
		this.vapor = vapor;
		this.palette = palette;
		this.trail = Trail.NONE;
		this.impact = Impact.SPARK;
		// Defaults: no trail, and an impact of sparks only.
		this.trailDensity = 0.3F;
	}

	public static BulletLook basic() {
		return new BulletLook(
				0xFFFCEC, 0xFFDE78, 0xF6963C, 0xC4C0BA,
				new int[] { 0xFFFCEC, 0xFFDE78, 0xF6963C, 0xC84628 } );
	}

	public static BulletLook night() {
		BulletLook l = new BulletLook(
				0xD6C4FF, 0x7E56C4, 0x382260, 0x463264,
				new int[] { 0xD6C4FF, 0x966EDC, 0x603CA0, 0x321E5A } );
		l.trail = Trail.MIST;
		l.impact = Impact.MIST;
		l.trailDensity = 0.3F;
		return l;
	}

	public static BulletLook catalyst() {
		return new BulletLook(
				0xE8FFFF, 0x78D8F0, 0x3C78B4, 0x8CB4C8,
				new int[] { 0xE8FFFF, 0x78D8F0, 0x4AA0DC, 0x2C5A96 } );
	}

	public static BulletLook explosive() {
		BulletLook l = new BulletLook(
				0xFFF0C8, 0xF6963C, 0xC84628, 0x96786E,
				new int[] { 0xFFFCEC, 0xFFDE78, 0xF6963C, 0xC84628 } );
		l.trail = Trail.EMBER;
		l.impact = Impact.BLAST;
		return l;
	}

	// 黏稠弹:滴落拖尾、命中溅开——蜜黄色系。
	public static BulletLook viscous() {
		BulletLook l = new BulletLook(
				0xFFF0B4, 0xE6B450, 0x9C6E28, 0xB49A6E,
				new int[] { 0xFFF0B4, 0xE6B450, 0xB4823A, 0x7A5222 } );
		l.trail = Trail.DRIP;
		l.impact = Impact.SPLAT;
		return l;
	}

	// 黏液弹:黄绿色系,滴落拖尾,命中溅开。
	public static BulletLook goo() {
		BulletLook l = new BulletLook(
				0xE2FFB0, 0x8CD646, 0x408428, 0x78A05A,
				new int[] { 0xE2FFB0, 0x8CD646, 0x5AAA32, 0x366E24 } );
		l.trail = Trail.DRIP;
		l.impact = Impact.SPLAT;
		return l;
	}

	// 绿色系光弹:命中时放出飞向 (tx, ty) 的光点。
	public static BulletLook fel() {
		BulletLook l = new BulletLook(
				0xD8FFC8, 0x5CE07A, 0x1E8C46, 0x5A9070,
				new int[] { 0xD8FFC8, 0x5CE07A, 0x30B05A, 0x1E6E3C } );
		l.impact = Impact.MOTE;
		return l;
	}

	/**
	 * Returns this so a preset can be adjusted inline, e.g. basic().trail( Trail.EMBER ).
	 */
	public BulletLook trail( Trail trail ) {
		this.trail = trail;
		return this;
	}

	public BulletLook impact( Impact impact ) {
		this.impact = impact;
		return this;
	}

	public void emitImpact( GunShotFx.Emit out, Random r, float x, float y, float depth,
			float nx, float ny, boolean solid, float power, float tx, float ty ) {
		// The spark count scales with power and doubles up on solid hits. At power 1, a solid hit
		// gives 9 + 2 = 11 and a non-solid hit gives 7; power 0 still gives 2. Sparks move 1.35×
		// faster when power is above 1.
		int n = (int) ((solid ? 9 : 5) * power) + 2;
		float sp = 80f * (power > 1f ? 1.35f : 1f);
		// ang0 points along −(nx, ny). Each spark deviates up to ±1.4 rad from it, moves at
		// 50–100% of sp, and gets a −30 upward bias.
		float ang0 = (float) Math.atan2( -ny, -nx );
		for (int i = 0; i < n; i++) {
			float a = ang0 + (r.nextFloat() * 2f - 1f) * 1.4f;
			float s = sp * (0.5f + 0.5f * r.nextFloat());
			// SPLAT 用 1 类粒子,其余用 0 类。
			int kind = impact == Impact.SPLAT ? 1 : 0;
			GunShotFx.Particle p = new GunShotFx.Particle( kind, depth, x, y, s * (float) Math.cos( a ),
					s * (float) Math.sin( a ) - 30f, r.nextFloat() * 0.12f + 0.12f, 700f, palette );
			out.addParticle( p );
		}
		switch (impact) {
			case BLAST:
				// BLAST adds a ring 2 px along the normal and four grey puffs at slightly
				// randomised depths.
				out.addParticle( new GunShotFx.Ring( depth, x + nx * 2f, y + ny * 2f, 0.2f ) );
				for (int i = 0; i < 4; i++) {
					out.addParticle( GunShotFx.Particle.puff( r.nextFloat() * 0.06f + (0.03f + depth), x + r.nextFloat() * 6f - 3f, y + r.nextFloat() * 4f - 3f,
							r.nextFloat() * 10f - 4f, -10f, r.nextFloat() * 0.3f + 0.5f, 0x6E6460 ) );
				}
				break;
			case SPLAT:
				// On solid hits only, SPLAT leaves motionless kind-1 blobs 1–6 px along the
				// normal; power 1 gives (int)4 + 1 = 5 blobs.
				if (solid) {
					for (int i = 0, m = (int) (power * 4f) + 1; i < m; i++) {
						float d = 1f + 5f * r.nextFloat();
						out.addParticle( new GunShotFx.Particle( 1, depth + 0.02f, x + nx * d,
								y + ny * d, 0, 0, r.nextFloat() * 0.2f + 0.4f, 300f, palette ) );
					}
				}
				break;
			case MIST:
				// MIST adds puffs in the tail colour; power 1 gives 6 + 2 = 8.
				for (int i = 0, m = (int) (power * 6f) + 2; i < m; i++) {
					out.addParticle( GunShotFx.Particle.puff( r.nextFloat() * 0.08f + depth, x + nx * 4f + r.nextFloat() * 8f - 4f,
							y - 4f + r.nextFloat() * 6f - 3f, r.nextFloat() * 8f - 4f, -3f, r.nextFloat() * 0.3f + 0.5f, tail ) );
				}
				break;
			case MOTE:
				// On solid hits only, MOTE emits four kind-3 particles at the hit point, each
				// aimed at (tx, ty). Their depths are staggered 0.04 apart and their colours
				// alternate between core and mid.
				if (solid) {
					for (int i = 0; i < 4; i++) {
						GunShotFx.Particle p = new GunShotFx.Particle( 3, depth + 0.05f + i * 0.04f, x, y, 0, 0, 0.45f, 0, palette );
						p.tx = tx;
						p.ty = ty;
						p.col = (i % 2 == 0) ? core : mid;
						out.addParticle( p );
					}
				}
				break;
		}
	}

	public void emitTrail( GunShotFx.Emit out, Random r, float x, float y, float depth ) {
		// Each call spawns at most one particle, with a fixed chance per mode: 55% for ember, 35%
		// for drip and 45% for mist. NONE spawns nothing.
		switch (trail) {
			case EMBER:
				if (r.nextFloat() < 0.55f) {
					out.addParticle( new GunShotFx.Particle( 0, depth, x, y, r.nextFloat() * 20f - 10f,
							r.nextFloat() * 30f - 20f, r.nextFloat() * 0.15f + 0.09f, 500f, palette ) );
				}
				break;
			case DRIP:
				if (r.nextFloat() < 0.35f) {
					out.addParticle( new GunShotFx.Particle( 1, depth, x, y + 1f, 0, 0, r.nextFloat() * 0.12f + 0.22f, 600f, palette ) );
				}
				break;
			case MIST:
				if (r.nextFloat() < 0.45f) {
					out.addParticle( GunShotFx.Particle.puff( depth, x, y, r.nextFloat() * 6f - 3f, -6f, r.nextFloat() * 0.2f + 0.35f, mid ) );
				}
				break;
			default:
				break;
		}
	}
}
