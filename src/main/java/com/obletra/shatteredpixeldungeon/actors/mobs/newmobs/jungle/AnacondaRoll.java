package com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.jungle;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.obletra.shatteredpixeldungeon.sprites.jungle.AnacondaPartSprite;
import com.obletra.shatteredpixeldungeon.sprites.jungle.AnacondaRollFx;
import com.watabou.noosa.Camera;
import com.watabou.noosa.Game;
import com.watabou.noosa.Visual;
import com.watabou.utils.PointF;

// One coordinated lunge for the whole body, drawn as ONE effect. Every
// segment (and every mob it crash-knocks) moves to its target under a
// shared clock.
//
// It lives in the action queue as an Actor (actPriority 110). When the boss
// sprite has no scene to host the effect, snap() posts the finished
// arrangement without animating.
public class AnacondaRoll extends Actor {

	private final MudAnaconda boss;
	private final int[] from, to;            // body cells before/after, per segment
	private final Char[] hitCh;              // crash-knocked victims
	private final int[] hitFrom;
	private final int[] hitTo;
	private final int[] hitSeg;              // wall-impact segment along body
	private final boolean[] hitPinned;       // shows the "pinned" status on impact
	private final boolean[] hitSeen;
	private final int nHit;

	public AnacondaRoll( MudAnaconda boss, int[] from, int[] to,
	                     Char[] hitCh, int[] hitFrom, int[] hitTo,
	                     int[] hitSeg, boolean[] hitPinned, boolean[] hitSeen,
	                     int nHit ) {
		actPriority = 110;
		this.boss = boss;
		this.from = from;
		this.to = to;
		this.hitCh = hitCh;
		this.hitFrom = hitFrom;
		this.hitTo = hitTo;
		this.hitSeg = hitSeg;
		this.hitPinned = hitPinned;
		this.hitSeen = hitSeen;
		this.nHit = nHit;
	}

	/** Whether the cell is inside the hero's field of view. */
	private static boolean seen( int cell ) {
		// Negative or out-of-range cells count as unseen, which also keeps the heroFOV lookup in
		// bounds.
		if (cell >= 0) {
			Level level = Dungeon.level;
			if (level != null && cell < level.length() && Dungeon.level.heroFOV[cell]) {
				return true;
			}
		}
		return false;
	}

	/** Posts the finished arrangement without animating. */
	private void snap() {
		// Uses the shorter of the two arrays, so a length mismatch never indexes past either one.
		int n = Math.min(from.length, to.length);
		for (int s = 0; s < n; s++) {
			Char c = boss.part(s);
			if (c == null || c.sprite == null) continue;
			c.sprite.point(c.sprite.worldToCamera(to[s]));
		}
		for (int i = 0; i < nHit; i++) {
			CharSprite cs = hitCh[i].sprite;
			// Victims whose cell did not change keep their current sprite position.
			if (cs == null || hitTo[i] == hitFrom[i]) continue;
			cs.point(cs.worldToCamera(hitTo[i]));
		}
	}

	@Override
	public boolean act() {
		// Removed before doing anything so the roll plays only once. Returning false holds the
		// actor queue until finish() calls next(). The snap path returns true and lets the queue
		// carry on at once.
		Actor.remove(this);
		// boss sprite gone, or no scene to host the effect: snap
		CharSprite bs = boss.sprite;
		if (bs == null || bs.parent == null) { snap(); return true; }
		bs.parent.add(new Effect());
		return false;
	}

	public class Effect extends Visual {
		// per-segment: CharSprite (null = no part / no sprite)
		private final CharSprite[] seg;
		private final float[] sx, sy, ex, ey;
		private final float[] hsx, hsy, hex, hey;
		private final float[] imp;           // per-hit impact time
		private final boolean[] struck;
		private final int n;                 // drawn body segments
		private float t;
		private final float end;             // animation end time

		public Effect() {
			super( 0, 0, 0, 0 );
			// At most 10 segments are animated. Any further parts are not moved by this effect.
			n = Math.min( Math.min(from.length, to.length), 10 );
			seg = new CharSprite[n];
			sx = new float[n]; sy = new float[n];
			ex = new float[n]; ey = new float[n];
			hsx = new float[nHit]; hsy = new float[nHit];
			hex = new float[nHit]; hey = new float[nHit];
			imp = new float[nHit]; struck = new boolean[nHit];
			float impactMax = 0f;

			t = 0;
			boolean follow = false;
			for (int s = 0; s < n; s++) {
				Char ch = boss.part(s);
				CharSprite cs = ch == null ? null : ch.sprite;
				seg[s] = cs;
				if (cs == null) continue;
				PointF a = cs.worldToCamera(from[s]);
				PointF b = cs.worldToCamera(to[s]);
				sx[s] = a.x; sy[s] = a.y; ex[s] = b.x; ey[s] = b.y;
				// Puts the sprite on its start cell before the first frame so it does not jump
				// from a stale spot.
				cs.point(a);
				// pull the sprite visible if either end of its path is seen;
				// leave its visibility alone otherwise
				if (seen(from[s]) || seen(to[s])) cs.visible = true;
				if (cs instanceof AnacondaPartSprite) {
					((AnacondaPartSprite)cs).startRoll(a.x, a.y, b.x, b.y);
				}
			}
			for (int i = 0; i < nHit; i++) {
				imp[i] = AnacondaRollFx.impactTime(hitSeg[i]);
				impactMax = Math.max(impactMax, imp[i]);
				CharSprite cs = hitCh[i].sprite;
				if (cs == null) continue;
				PointF a = cs.worldToCamera(hitFrom[i]);
				PointF b = cs.worldToCamera(hitTo[i]);
				hsx[i] = a.x; hsy[i] = a.y; hex[i] = b.x; hey[i] = b.y;
				// A victim that stays in place is not repositioned or forced visible, but its
				// impact still plays.
				if (hitTo[i] != hitFrom[i]) {
					cs.point(a);
					if (seen(hitFrom[i]) || seen(hitTo[i])) cs.visible = true;
				}
				// If the hero is among the victims, the camera follows the hero's sprite.
				if (hitCh[i] == Dungeon.hero) follow = true;
			}
			end = AnacondaRollFx.animEnd(impactMax);

			if (follow && Dungeon.hero.sprite != null) {
				Camera.main.panFollow( Dungeon.hero.sprite, 20f );
			}
		}

		private void finish() {
			for (int s = 0; s < n; s++) {
				CharSprite cs = seg[s];
				// Sprites that left the scene during the animation are skipped.
				if (cs == null || cs.parent == null) continue;
				cs.x = ex[s]; cs.y = ey[s];
			}
			for (int i = 0; i < nHit; i++) {
				CharSprite cs = hitCh[i].sprite;
				if (cs == null || cs.parent == null) continue;
				// A long frame can carry t past both an impact time and end at once. Striking here
				// means every flash or status still plays exactly once.
				if (!struck[i]) strike(i, cs); // safety: never skip an impact
				if (hitTo[i] != hitFrom[i]) {
					cs.x = hex[i]; cs.y = hey[i];
				}
			}
			// Order matters. Sprites reach their final cells first, the effect is removed and
			// sprites re-sorted, and only then does next() resume the queue.
			killAndErase();
			GameScene.sortMobSprites();
			AnacondaRoll.this.next();
		}

		private void strike(int i, CharSprite cs) {
			struck[i] = true;
			// struck is set even for unseen impacts, so they are never retried.
			if (!hitSeen[i]) return; // unseen impacts stay unseen
			cs.flash();
			if (hitPinned[i]) {
				cs.showStatus( 0xFF8800, Messages.get(MudAnaconda.class, "pinned") );
			}
		}

		@Override
		public void update() {
			super.update();
			t += Game.elapsed;
			// Once t reaches end, finish() places everything exactly rather than interpolating
			// past the target.
			if (t >= end) { finish(); return; }

			for (int s = 0; s < n; s++) {
				CharSprite cs = seg[s];
				if (cs == null || cs.parent == null) continue;
				cs.x = AnacondaRollFx.pos( sx[s], ex[s], s, t );
				cs.y = AnacondaRollFx.pos( sy[s], ey[s], s, t );
			}
			for (int i = 0; i < nHit; i++) {
				CharSprite cs = hitCh[i].sprite;
				if (cs == null || cs.parent == null) continue;
				if (!struck[i] && t >= imp[i]) strike(i, cs);
				if (hitTo[i] != hitFrom[i]) {
					double k = AnacondaRollFx.hitProgress(imp[i], t);
					// Rounded to whole pixels.
					cs.x = (float)Math.rint( hsx[i] + (hex[i] - hsx[i]) * k );
					cs.y = (float)Math.rint( hsy[i] + (hey[i] - hsy[i]) * k );
				}
			}
		}
	}
}
