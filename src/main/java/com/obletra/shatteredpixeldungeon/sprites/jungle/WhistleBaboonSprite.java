/*
 * Animates a baboon that strikes in melee, fires a blow dart at a distant cell, and hops between
 * cells, optionally firing a queued dart when it lands. hop() records the start and end cells and
 * marks the sprite as moving. update() then launches the real jump once the hop animation reaches
 * its third frame or stops playing. The jump's callback clears the moving flag, wakes waiting
 * threads and fires any dart queued by hopShot(). Every dart flight ends by calling
 * onAttackComplete on the owning character. kill() and place() cancel a pending hop and settle a
 * queued shot, so nothing is left waiting on the sprite.
 */
package com.obletra.shatteredpixeldungeon.sprites.jungle;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.effects.BlowDartFX;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks;
import com.obletra.shatteredpixeldungeon.tiles.DungeonTilemap;
import com.watabou.noosa.Group;
import com.watabou.noosa.MovieClip;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Callback;
import com.watabou.utils.PointF;
import com.watabou.utils.Random;

public class WhistleBaboonSprite extends JungleSprite {

	private MovieClip.Animation whistle;
	private MovieClip.Animation shot;
	private MovieClip.Animation hop;

	/**
	 * -1 in hopFrom and hopTo means no hop is pending; update(), kill() and place() test hopTo to
	 * detect one.
	 */
	private int hopFrom = -1;
	private int hopTo = -1;
	/**
	 * Target cell of a dart to fire after the hop lands, or -1 when none is queued.
	 */
	private int shotCell = -1;

	public WhistleBaboonSprite() {
		super();

		sheet( "baboon.png", 46, 30 );
		displayScale(0.75f);
		
		idle = row( 6, true, 0, 8);
		run = row( 12, true, 1, 4 );
		whistle = oneShot( row( 10, false, 2, 8 ) );
		shot = oneShot( row( 16, false, 3, 8 ) );
		hop = anchored( oneShot( row( 16, false, 4, 8 ) ) );

		// Melee attack reuses frames from the shot strip.
		attack = frames( 14, false, 3, 0, 1, 2, 7);

		die = row( 10, false, 5, 12 );
		
		play( idle );
	}

	public void whistle( int delay ) {
		playOnce( whistle, delay );
	}

	public static void fireQueuedShotOf( WhistleBaboonSprite sprite ){
		sprite.fireQueuedShot();
	}

	/**
	 * shotCell is read and reset before any check, so a queued dart fires at most once. A dead
	 * character only gets next() so its turn goes on, and a detached sprite completes the attack
	 * with no visual.
	 */
	private void fireQueuedShot() {
		int shotCell = this.shotCell;
		this.shotCell = -1;
		if (shotCell == -1) return;
		if (ch == null) return;
		if (!ch.isAlive()) {
			ch.next();
			return;
		}
		if (parent == null) {
			ch.onAttackComplete();
			return;
		}
		shoot(shotCell);
	}

	private void shoot(int target) {
		// The shooter is captured in a local so the completion callback always reports to this
		// character, even if the field changes during the flight.
		Char ch = this.ch;
		Callback callback = new Callback() {
			@Override
			public void call() {
				if (ch != null){
					ch.onAttackComplete();
				}
			}
		};

		if (ch == null || parent == null){
			callback.call();
			return;
		}

		turnTo( ch.pos , target );
		play(shot, true);
		Sample.INSTANCE.play("fpd/mp3/mobs/jungle/jm_baboon_dart.mp3", 0.92f, Random.Float(0.95f, 1.05f));

		float x = this.x;
		int centerX = Math.round(x + drawOffsetX());
		int centerY = Math.round(y);
		// The muzzle is 43px from the frame's left edge, mirrored when flipped; with frameW 46 and
		// the sprite flipped, the offset is 3px before scaling.
		float shooterX = centerX + (flipHorizontal ? (frameW - 43f) : 43f) * scale.x;
		float shooterY = centerY + 16 * scale.y;
		float targetX;
		float targetY;

		Char targetChar = Actor.findChar(target);
		if (targetChar != null && targetChar.sprite != null && targetChar.sprite.parent != null) {
			PointF center = targetChar.sprite.center();
			targetX = center.x;
			targetY = center.y;
		} else {
			// With no visible target sprite, the dart aims at the tile centre (+8, +8) raised by
			// one pixel.
			PointF targetPoint = DungeonTilemap.tileToWorld(target);
			targetX = targetPoint.x + 8f;
			targetY = targetPoint.y + 8f - 1;
		}

		BlowDartFX dart = (BlowDartFX) parent.recycle(BlowDartFX.class);
		// When the hook claims this projectile, the dart flies only to the midpoint, taking the
		// same time as a full flight. It then notifies the hook and recycles a second dart from
		// that point back toward the shooter with zero duration, and that second dart carries the
		// completion callback.
		if (GameHooks.tryBeginProjectileVisualIntercept(ch, target, false)) {
			float gateX = (targetX + shooterX) * 0.5f;
			float gateY = (targetY + shooterY) * 0.5f;
			float gateTime = shot.delay * 3;
			Group hostGroup = parent;
			dart.reset( shooterX, shooterY, gateX, gateY, gateTime, new Callback() {
				@Override
				public void call() {
					GameHooks.onProjectileGateReached(ch, gateX, gateY);
					if (hostGroup != null) {
						BlowDartFX replacement = (BlowDartFX) hostGroup.recycle(BlowDartFX.class);
						replacement.reset( gateX, gateY, shooterX, shooterY, 0, callback );
					} else {
						callback.call();
					}
				}
			} );
		} else {
			dart.reset( shooterX, shooterY, targetX, targetY, shot.delay*3, callback);
		}
	}

	private void startHopJump() {
		// Both cells are copied and cleared before jumping, so update() cannot start the same jump
		// again on the next frame.
		final int jumpFrom = hopFrom;
		final int jumpTo = hopTo;
		hopTo = -1;
		hopFrom = -1;
		final boolean facingLeft = flipHorizontal;

		// Arc height 2, lasting three frame delays of the hop animation; landing may fire the
		// queued dart.
		jump(jumpFrom, jumpTo, 2f, hop.delay*3, new Callback() {
			@Override
			public void call() {
				//resets movement flag and notifies thread of unfreeze
				synchronized (WhistleBaboonSprite.this){
					isMoving = false;
					WhistleBaboonSprite.this.notifyAll();
				}
				fireQueuedShotOf(WhistleBaboonSprite.this);
			}
		});
		// The facing chosen in hop() is restored after jump() is set up.
		flipHorizontal = facingLeft;
	}

	@Override
	public void attack(int cell) {
		// The dart is used only for non-adjacent cells while the sprite is in a scene; otherwise
		// the inherited melee attack plays.
		if (ch != null
				&& parent != null
				&& !Dungeon.level.adjacent(cell, ch.pos)) {
			shoot( cell );
		} else {
			super.attack( cell );
		}
	}

	public void hop(int from, int to) {
		turnTo( to , from );
		play( hop, true );

		hopFrom = from;
		hopTo = to;

		//marks the sprite as moving until the jump finishes
		synchronized (this) {
			isMoving = true;
		}
	}

	/**
	 * The target is queued before hopping, so the jump callback can fire it on landing.
	 */
	public void hopShot(int from, int to, int shotTarget) {
		shotCell = shotTarget;
		hop( from, to );
	}

	@Override
	public void kill() {
		// Releases anything blocked on isMoving and hands the turn on with next(), since the
		// queued dart will never complete the attack.
		if (hopTo != -1) {
			hopTo = -1;
			hopFrom = -1;
			synchronized (this){
				isMoving = false;
				notifyAll();
			}
		}
		if (shotCell != -1) {
			shotCell = -1;
			if (ch != null) {
				ch.next();
			}
		}
		super.kill();
	}

	@Override
	public void place(int pos) {
		// Being placed directly cancels the pending jump. Any queued dart is then fired from the
		// new position.
		if (hopTo != -1){
			hopTo = -1;
			hopFrom = -1;
			synchronized (this){
				isMoving = false;
				notifyAll();
			}
		}
		super.place(pos);
		fireQueuedShot();
	}

	@Override
	public void update() {
		super.update();
		// The jump starts at hop frame 2 or later. It also starts if the sprite is paused or
		// another animation replaced the hop, so a pending hop cannot stall forever.
		if (hopTo != -1
				&& (paused
				|| curAnim != hop
				|| curFrame >= 2)) {
			startHopJump();
		}
	}
}
