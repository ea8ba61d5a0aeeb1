/*
 * Makes certain thrown weapons return to the thrower. handleCircleBack checks the hero, the trait
 * and the weapon type, then appends a MissileCircleBack buff to the hero. The buff records the
 * weapon, its landing cell, and the hero's cell, depth and branch at the time of the throw. It
 * waits two of its own turns on that floor, then flies a missile sprite from the landing cell to
 * the recorded cell, where the weapon is picked up, thrown at whoever stands there, or dropped.
 */
package com.obletra.shatteredpixeldungeon.items.traits;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.weapon.missiles.Bolas;
import com.obletra.shatteredpixeldungeon.items.weapon.missiles.ForceCube;
import com.obletra.shatteredpixeldungeon.items.weapon.missiles.HeavyBoomerang;
import com.obletra.shatteredpixeldungeon.items.weapon.missiles.MissileWeapon;
import com.obletra.shatteredpixeldungeon.items.weapon.missiles.Shuriken;
import com.obletra.shatteredpixeldungeon.items.weapon.missiles.ThrowingClub;
import com.obletra.shatteredpixeldungeon.items.weapon.missiles.ThrowingHammer;
import com.obletra.shatteredpixeldungeon.items.weapon.missiles.ThrowingStone;
import com.obletra.shatteredpixeldungeon.items.weapon.missiles.Tomahawk;
import com.obletra.shatteredpixeldungeon.sprites.MissileSprite;
import com.watabou.noosa.tweeners.AlphaTweener;
import com.watabou.utils.Bundle;
import com.watabou.utils.Callback;

public class ThrowingMasterTrait extends Trait{

	@Override
	public int icon() {
		return 7;
	}

	public static class MissileCircleBack extends Buff {

		{
			revivePersists = true;
		}

		private MissileWeapon weapon;
		private int thrownPos;
		private int returnPos;
		private int returnDepth;
		private int returnBranch;
		/**
		 * Counts the buff's turns before the return. Starting at 2, the first act lowers it to 1
		 * and waits; the second lowers it to 0 and returns the weapon.
		 */
		private int left = 2;

		public void setup(MissileWeapon weapon, int firstPos, int returnTo,
						  int startDepth, int startBranch) {
			this.weapon = weapon;
			this.thrownPos = firstPos;
			this.returnPos = returnTo;
			this.returnDepth = startDepth;
			this.returnBranch = startBranch;
			this.left = 2;
		}

		@Override
		public boolean act() {
			// Because of short-circuiting, the countdown only ticks while the hero is on the
			// recorded depth and branch; on another floor the buff keeps waiting one turn at a
			// time.
			if (returnDepth != Dungeon.depth || returnBranch != Dungeon.branch
					|| --left > 0) {
				spend(1f);
				return true;
			}
			// 检查现在返回途径的位置是否有目标
			final Char returnTarget = Actor.findChar(returnPos);
			final Char target = this.target;
			if (Dungeon.hero != null && Dungeon.hero.sprite != null
					&& Dungeon.hero.sprite.parent != null) {
				MissileSprite m = (MissileSprite) Dungeon.hero.sprite.parent
						.recycle( MissileSprite.class );
				// Flight time scales with distance: for example, 10 cells gives 0.5. The same time
				// drives the fade-in tween below.
				float time = Dungeon.level.trueDistance( thrownPos, returnPos ) / 20f;
				m.reset( thrownPos, returnPos, weapon, new Callback() {
					@Override
					public void call() {
						// If the holder still stands on the return cell and is a hero who picks
						// the weapon up, spend(-1f) takes back one unit of time; a failed pickup
						// drops the weapon on that cell.
						if (returnTarget == target) {
							if (target instanceof Hero
									&& getWeapon( MissileCircleBack.this ).doPickUp( (Hero) target )) {
								((Hero) target).spend( -1f );
							} else {
								Dungeon.level.drop( getWeapon( MissileCircleBack.this ), getReturnPos( MissileCircleBack.this ) ).sprite
										.drop();
							}
						} else {
							// 给目标，范围或无效目标
							if (returnTarget != null && target instanceof Hero) {
								// When a different character stands on the return cell, the hero
								// shoots at it. Durability is consumed only when shoot returns
								// true, and the weapon is dropped only if some durability remains.
								if (((Hero) target).shoot( returnTarget, getWeapon( MissileCircleBack.this ) )) {
									getWeapon( MissileCircleBack.this ).consumeDurability();
								}
								if (getWeapon( MissileCircleBack.this ).durabilityLeft() > 0) {
									Dungeon.level.drop( getWeapon( MissileCircleBack.this ), getReturnPos( MissileCircleBack.this ) ).sprite
											.drop();
								}
							} else {
								Dungeon.level.drop( getWeapon( MissileCircleBack.this ), getReturnPos( MissileCircleBack.this ) ).sprite
										.drop();
							}
						}
						next();
					}
				} );
				m.alpha( 0 );
				target.sprite.parent.add( new AlphaTweener( m, 1f, time ) );
			} else {
				// 美工没加载，直接放下武器
				Dungeon.level.drop( weapon, returnPos ).sprite.drop();
			}
			// The buff detaches right after it starts the animation or drops the weapon, so each
			// buff returns its weapon once.
			detach();
			return false;
		}

		@Override
		public void storeInBundle( Bundle bundle ) {
			super.storeInBundle( bundle );
			bundle.put( "weapon", weapon );
			bundle.put( "thrown_pos", thrownPos );
			bundle.put( "return_pos", returnPos );
			bundle.put( "return_depth", returnDepth );
			bundle.put( "return_branch", returnBranch );
			bundle.put( "left", left );
		}

		@Override
		public void restoreFromBundle( Bundle bundle ) {
			super.restoreFromBundle( bundle );
			weapon = (MissileWeapon) bundle.get( "weapon" );
			thrownPos = bundle.getInt( "thrown_pos" );
			returnPos = bundle.getInt( "return_pos" );
			returnDepth = bundle.getInt( "return_depth" );
			// A bundle without a branch entry restores branch 0.
			returnBranch = bundle.contains( "return_branch" )
					? bundle.getInt( "return_branch" ) : 0;
			left = bundle.getInt( "left" );
		}

		public static int getReturnPos(MissileCircleBack missileCircleBack) {
			return missileCircleBack.returnPos;
		}

		public static MissileWeapon getWeapon(MissileCircleBack missileCircleBack) {
			return missileCircleBack.weapon;
		}
	}

	public static boolean isRotatingMissile(MissileWeapon mw) {
		if (mw == null) {
			return false;
		} else {
			return mw instanceof HeavyBoomerang || mw instanceof Shuriken
				|| mw instanceof Bolas || mw instanceof Tomahawk
				|| mw instanceof ThrowingClub || mw instanceof ThrowingHammer
				|| mw instanceof ThrowingStone || mw instanceof ForceCube;
		}
	}

	/**
	 * Returns true only when a return buff was appended. HeavyBoomerang is rejected here even
	 * though isRotatingMissile accepts it. A null hero or weapon, a hero without the trait, or a
	 * non-rotating weapon also returns false.
	 */
	public static boolean handleCircleBack(Hero hero, MissileWeapon thrownWeapon, int thrownPosition) {
		if (hero == null || thrownWeapon == null) {
			return false;
		}
		if(thrownWeapon instanceof HeavyBoomerang){
			return false;
		}
		if (!Trait.hasTrait( hero, ThrowingMasterTrait.class )) {
			return false;
		}
		if (!isRotatingMissile( thrownWeapon )) {
			return false;
		}

		Buff.append( hero, MissileCircleBack.class ).setup(
				thrownWeapon, thrownPosition,
				hero.pos, Dungeon.depth, Dungeon.branch );
		return true;
	}
}
