package com.obletra.shatteredpixeldungeon.items.traits;

import com.obletra.shatteredpixeldungeon.Assets;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.mobs.Mob;
import com.obletra.shatteredpixeldungeon.effects.Splash;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.bullet.Bullet;
import com.obletra.shatteredpixeldungeon.mechanics.Ballistica;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.FirearmHook;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.WorldAndDropHook;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.MissileSprite;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.Game;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Callback;
import com.watabou.utils.PathFinder;
import com.watabou.utils.Point;
import com.watabou.utils.PointF;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * Trait: Gun Kata
 * - Bullet interception: if a bullet hits an interactable map object (or lands next to one) without hitting
 *   a character, it ricochets to a nearby enemy.
 */
public class GunKataTrait extends Trait implements FirearmHook, WorldAndDropHook {
	/**
	 * Bullets currently mid-ricochet, compared by identity so two equal-looking bullets stay
	 * separate. Transient, so it is never saved with the trait.
	 */
	private final transient Set<Bullet> refracting = Collections.newSetFromMap(new IdentityHashMap<>());

	@Override
	public int icon() {
		return 3;
	}

	public static boolean isInteractableCell(int cell) {
		if (Dungeon.level == null || !Dungeon.level.insideMap(cell)) return false;

		if (Dungeon.level.heaps.get(cell) != null && !Dungeon.level.heaps.get(cell).isEmpty()) return true;

		// terrain ids of interactable tiles
		int terr = Dungeon.level.map[cell];
		if (terr == 25
				|| terr == 26
				|| terr == 28
				|| terr == 13
				|| terr == 27
				|| terr == 11
				|| terr == 24
				|| terr == 3
				|| terr == 5
				|| terr == 10
				|| terr == 31
				|| terr == 7
				|| terr == 8
				|| terr == 21
				|| terr == 22
				|| terr == 23) return true;

		// Dark active statues count as interactable.
		if (Dungeon.level.isDarkActiveStatue(cell)) return true;

		return false;
	}

	/**
	 * When one of my bullets hits a cell without hitting a character:
	 * - If the cell (or an adjacent impassable cell) is interactable, look for the nearest enemy within 8 tiles
	 *   inside a 45 degree cone around the aim direction.
	 * - If found: the bullet ricochets to that enemy.
	 *
	 * Returns true when the bullet ricochets; the completion callback is then invoked here.
	 */
	@Override
	public boolean onBulletHitCell(Hero hero, Bullet bullet, int cell, Char target, Callback completionCallback) {
		if (!isActive()) return false;
		if (hero == null || bullet == null || Dungeon.level == null) return false;
		// A bullet already ricocheting cannot bounce again, so each shot deflects at most once,
		// including when its second flight lands on another interactable cell.
		if (refracting.contains(bullet)) return false;

		// If the bullet already hit an enemy, let default damage/callbacks run.
		if (target != null && target.alignment == Char.Alignment.ENEMY) {
			return false;
		}

		// Only bullets that hit no character can ricochet.
		if (target != null) return false;

		// Cell-hit trigger: allow reflect if we hit any interactable object/tile/terrain.
		// If no interactable is on this cell, also accept an adjacent impassable interactable tile.
		boolean deflect = isInteractableCell(cell);
		// A neighbour counts only if it is impassable, so an interactable cell on open floor next
		// to the hit does not trigger a bounce.
		if (!deflect) {
			for (int adj : PathFinder.NEIGHBOURS8) {
				int a = cell + adj;
				if (Dungeon.level.insideMap(a) && !Dungeon.level.passable[a] && isInteractableCell(a)) {
					deflect = true;
					break;
				}
			}
		}
		if (!deflect) return false;

		Point heroPt = Dungeon.level.cellToPoint(hero.pos);
		Point targetPt = Dungeon.level.cellToPoint(cell);
		// Adding 0.5 measures angles from cell centres. Hero (2,3) aiming at (5,3) gives an aim
		// angle of 0.
		PointF heroF = new PointF(heroPt.x + 0.5f, heroPt.y + 0.5f);
		PointF targetF = new PointF(targetPt.x + 0.5f, targetPt.y + 0.5f);
		float aimAngle = PointF.angle(heroF, targetF);

		final float MAX_ANGLE_DIFF = (float)Math.PI / 4f;

		Mob bestEnemy = null;
		int bestDist = Integer.MAX_VALUE;

		for (Mob mob : Dungeon.level.mobs) {
			if (mob == null || !mob.isAlive() || mob.alignment != Char.Alignment.ENEMY) continue;
			int dist = Dungeon.level.distance(cell, mob.pos);
			if (dist > 8) continue;
			// The strict check means that on equal distance the enemy found first in the mob list
			// keeps the slot.
			if (dist >= bestDist) continue;

			Point mobPt = Dungeon.level.cellToPoint(mob.pos);
			// Angular span of the enemy's cell corners as seen from the hit cell, relative to the aim direction.
			float angDiffMin = Float.POSITIVE_INFINITY;
			float angDiffMax = Float.NEGATIVE_INFINITY;

			// All four corners plus the centre are sampled. An enemy straddling the aim line then
			// has differences on both sides of zero and counts as exactly on target.
			for (int dx = 0; dx <= 1; dx++) {
				for (int dy = 0; dy <= 1; dy++) {
					PointF p = new PointF(mobPt.x + dx, mobPt.y + dy);
					float a = PointF.angle(targetF, p);
					// Wraps the difference into [-π, π] so a crossing of the ±π seam does not read
					// as a near-full turn.
					float d = a - aimAngle;
					while (d > (float)Math.PI) d -= (float)(Math.PI * 2);
					while (d < -(float)Math.PI) d += (float)(Math.PI * 2);
					angDiffMin = Math.min(angDiffMin, d);
					angDiffMax = Math.max(angDiffMax, d);
				}
			}

			// Also include the enemy's cell centre.
			PointF enemyPt = new PointF(mobPt.x + 0.5f, mobPt.y + 0.5f);
			float cAngle = PointF.angle(targetF, enemyPt);
			float cDiff = cAngle - aimAngle;
			while (cDiff > (float)Math.PI) cDiff -= (float)(Math.PI * 2);
			while (cDiff < -(float)Math.PI) cDiff += (float)(Math.PI * 2);
			angDiffMin = Math.min(angDiffMin, cDiff);
			angDiffMax = Math.max(angDiffMax, cDiff);

			// Compute minimal angular distance from aim to this enemy's angular span (smallest distance to an angle in [angDiffMin, angDiffMax]).
			float minAbsAngDiff = 0f;
			// A span that contains zero but is π or wider means the samples straddle the ±π seam,
			// behind the shot and not across the aim. It then falls back to the nearer edge.
			if (angDiffMin <= 0f && angDiffMax >= 0f && (angDiffMax - angDiffMin) < Math.PI) {
				minAbsAngDiff = 0f;
			} else {
				minAbsAngDiff = Math.min(Math.abs(angDiffMin), Math.abs(angDiffMax));
			}

			// π/4 allows up to 45 degrees on either side of the aim direction.
			if (minAbsAngDiff > MAX_ANGLE_DIFF) continue;

			// The enemy is kept only if a projectile path from the hit cell reaches its cell
			// without stopping earlier.
			Ballistica line = new Ballistica(cell, mob.pos, Ballistica.PROJECTILE);
			if (line.collisionPos == mob.pos) {
				bestDist = dist;
				bestEnemy = mob;
			}
		}

		if (bestEnemy == null) {
			return false;
		}

		Splash.at(cell, 0xFFCC00, 8);
		Sample.INSTANCE.play(Assets.Sounds.HIT_PARRY, 1.2f, 1.2f);
		GLog.p(Messages.get(this, "ricochet", bestEnemy.name()));

		final Mob finalEnemy = bestEnemy;
		// Marked before launch and unmarked on every exit: the callback's finally, the direct
		// branch's finally, and the outer catch.
		refracting.add(bullet);
		try {
			// With no sprite parent there is no animation, and the hit resolves at once.
			if (hero.sprite != null && hero.sprite.parent != null) {
				MissileSprite s = ((MissileSprite) hero.sprite.parent.recycle(MissileSprite.class));
				s.reset(cell, finalEnemy.pos, bullet, new Callback() {
					@Override
					public void call() {
						try {
							if (finalEnemy.isAlive()) {
								if (!hero.shoot(finalEnemy, bullet)) {
									Splash.at(finalEnemy.pos, 0xFFFFFF, 2);
								}
								// On a miss, landing still runs with the enemy passed in.
								bullet.onLanding(hero, finalEnemy.pos, finalEnemy);
							} else {
								bullet.onLanding(hero, finalEnemy.pos, null);
							}
						} catch (Exception e) {
							Game.reportException(e);
						} finally {
							refracting.remove(bullet);
							if (completionCallback != null) completionCallback.call();
						}
					}

				});
				// True tells the caller that this trait owns completionCallback, which runs only
				// when the animation finishes.
				return true;
			}

			try {
				if (finalEnemy.isAlive()) {
					if (!hero.shoot(finalEnemy, bullet)) {
						Splash.at(finalEnemy.pos, 0xFFFFFF, 2);
					}
					bullet.onLanding(hero, finalEnemy.pos, finalEnemy);
				} else {
					bullet.onLanding(hero, finalEnemy.pos, null);
				}
			} catch (Exception e) {
				Game.reportException(e);
			} finally {
				refracting.remove(bullet);
				if (completionCallback != null) completionCallback.call();
			}

			return true;
		} catch (Exception e) {
			refracting.remove(bullet);
			if (completionCallback != null) completionCallback.call();
			return true;
		}
	}
	@Override
	public void onHeroAct(Hero hero) {
		// Each hero action releases any bullet still marked, so a stale entry cannot block later
		// ricochets.
		refracting.clear();
	}

}
