package com.obletra.shatteredpixeldungeon.items.wands;

import com.obletra.shatteredpixeldungeon.Assets;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Paralysis;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.jungle.MudAnaconda;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.MagesStaff;
import com.obletra.shatteredpixeldungeon.levels.Terrain;
import com.obletra.shatteredpixeldungeon.levels.features.Door;
import com.obletra.shatteredpixeldungeon.mechanics.Ballistica;
import com.obletra.shatteredpixeldungeon.mechanics.hooks.GameHooks;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.Game;
import com.watabou.noosa.Visual;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.Callback;
import com.watabou.utils.PathFinder;
import com.watabou.utils.PointF;
import com.watabou.utils.Random;

/**
 * A wand of force: its bolt bursts where it stops, hurting and throwing back every char next to
 * that cell, and the char on it along the bolt's line. throwChar is the knockback every other
 * pushing effect of the game uses.
 */
public class WandOfBlastWave extends Wand {

	{
		image = ItemSpriteSheet.WAND_HOLDER;

		collisionProperties = Ballistica.PROJECTILE;
	}

	@Override
	public String getElement() {
		return "PHYSICAL_ELEMENT";
	}

	public int min(){
		return min( buffedLvl() );
	}

	public int min( int lvl ){
		return 1 + lvl;
	}

	public int max(){
		return max( buffedLvl() );
	}

	public int max( int lvl ){
		return 3 + 3 * lvl;
	}

	@Override
	public void onZap( Ballistica bolt ) {
		Sample.INSTANCE.play( Assets.Sounds.BLAST );

		//the chars around the burst are thrown away from it
		for (int i : PathFinder.NEIGHBOURS8) {
			final Char ch = Actor.findChar( bolt.collisionPos + i );

			if (ch != null) {
				wandProc( ch, chargesPerCast() );
				if (ch.alignment != Char.Alignment.ALLY) hit( ch, spellDamage( ch, min(), max() ) );

				if (ch.pos == bolt.collisionPos + i) {
					Ballistica trajectory = new Ballistica( ch.pos, ch.pos + i, Ballistica.MAGIC_BOLT );
					int strength = 1 + Math.round( buffedLvl() / 2f );
					throwChar( ch, trajectory, strength, false, true, this );
				}
			}
		}

		//the char hit by the bolt is thrown along the bolt's line
		final Char ch = Actor.findChar( bolt.collisionPos );
		if (ch != null){
			wandProc( ch, chargesPerCast() );
			hit( ch, spellDamage( ch, min(), max() ) );

			if (bolt.path.size() > bolt.dist + 1 && ch.pos == bolt.collisionPos) {
				Ballistica trajectory = new Ballistica( ch.pos, bolt.path.get( bolt.dist + 1 ), Ballistica.MAGIC_BOLT );
				int strength = buffedLvl() + 3;
				throwChar( ch, trajectory, strength, false, true, this );
			}
		}
	}

	public static void throwChar( final Char ch, final Ballistica trajectory, int power,
								  boolean closeDoors, boolean collideDmg, final Object cause ){
		throwChar( ch, trajectory, power, closeDoors, collideDmg, cause, null );
	}

	public static void throwChar( final Char ch, final Ballistica trajectory, int power,
								  boolean closeDoors, boolean collideDmg, final Object cause,
								  final Callback callback ){
		throwChar( ch, trajectory, power, closeDoors, collideDmg, cause, callback, ThrowSlide.DEFAULT_TIME );
	}

	public static void throwChar( final Char ch, final Ballistica trajectory, int power,
								  boolean closeDoors, boolean collideDmg, final Object cause,
								  final Callback callback, float slideTime ){
		throwChar( ch, trajectory, power, closeDoors, collideDmg, cause, callback, slideTime, 0f );
	}

	/**
	 * Throws ch along the trajectory (which starts on ch's cell) by up to power cells. It stops
	 * short of walls and of other chars; hitting one counts as a collision, which the hero's hooks
	 * hear about and which, with collideDmg, hurts and stuns the thrown char more the farther it
	 * flew. With closeDoors, doors the char is thrown through close behind it. Immovable, rooted
	 * and displacement-immune chars stay put, and a part of the mud anaconda moves its whole body
	 * instead. The sprite slides over slideTime seconds, then rests landingPause seconds; the
	 * callback runs after that, or at once when nothing moves.
	 */
	public static void throwChar( final Char ch, final Ballistica trajectory, int power,
								  final boolean closeDoors, final boolean collideDmg, final Object cause,
								  final Callback callback, float slideTime, float landingPause ){

		if (ch == null || !ch.isAlive()) {
			if (callback != null) callback.call();
			return;
		}

		if (MudAnaconda.handleKnockback( ch, trajectory, power, closeDoors, cause )) {
			if (callback != null) callback.call();
			return;
		}

		if (Char.hasProp( ch, Char.Property.IMMOVABLE )
				|| ch.rooted
				|| GameHooks.isDisplacementImmune( ch, cause )
				|| GameHooks.triggerPreventKnockback( ch, cause )
				|| trajectory.path.isEmpty()
				|| trajectory.path.get( 0 ) != ch.pos) {
			if (callback != null) callback.call();
			return;
		}

		int dist = Math.min( trajectory.dist, power );

		//the trajectory stopped within reach: something is in the way
		boolean collided = dist == trajectory.dist && dist < power;

		//never lands on another char or inside a wall
		while (dist > 0 && (Actor.findChar( trajectory.path.get( dist ) ) != null
				|| Dungeon.level.solid[trajectory.path.get( dist )])) {
			dist--;
			collided = true;
		}

		if (dist <= 0) {
			if (callback != null) callback.call();
			return;
		}

		final int oldPos = ch.pos;
		final int newPos = trajectory.path.get( dist );
		final int finalDist = dist;
		final boolean finalCollided = collided;

		//the door cells the char flies over, not counting where it starts and lands
		final int[] passed = new int[Math.max( 0, dist - 1 )];
		for (int i = 1; i < dist; i++) {
			passed[i - 1] = trajectory.path.get( i );
		}

		if (ch instanceof Hero) {
			((Hero) ch).interrupt();
		}

		ch.move( newPos, false );

		Actor.add( new ThrowSlide( ch, oldPos, newPos, slideTime, landingPause, new Callback() {
			@Override
			public void call() {

				if (finalCollided && ch.isActive()) {
					GameHooks.triggerKnockbackCollision( ch, cause );
				}

				if (finalCollided && collideDmg && ch.isActive()) {
					ch.damage( Random.NormalIntRange( finalDist, 2 * finalDist ), new Knockback() );
					if (ch.isActive()) {
						Buff.prolong( ch, Paralysis.class, 1 + finalDist / 2f );
					} else if (ch == Dungeon.hero) {
						Dungeon.fail( cause != null ? cause : WandOfBlastWave.class );
						GLog.n( Messages.get( WandOfBlastWave.class, "knockback_ondeath" ) );
					}
				}

				if (closeDoors) {
					for (int cell : passed) {
						if (Dungeon.level.map[cell] == Terrain.OPEN_DOOR) {
							Door.leave( cell );
						}
					}
				}

				if (ch.isActive()) {
					GameHooks.onDisplacementInField( ch, cause );
				}

				if (ch == Dungeon.hero) {
					Dungeon.observe();
				}

				if (callback != null) {
					callback.call();
				}
			}
		} ) );
	}

	@Override
	public void onHit( MagesStaff staff, Char attacker, Char defender, int damage ) {
		//a staff hit has a chance to knock the defender back a little
		float chance = (staff.buffedLvl() + 1f) / (staff.buffedLvl() + 5f);
		if (Random.Float() < chance) {
			int oppositeHero = defender.pos + (defender.pos - attacker.pos);
			Ballistica trajectory = new Ballistica( defender.pos, oppositeHero, Ballistica.MAGIC_BOLT );
			throwChar( defender, trajectory, 2, true, true, this );
		}
	}

	@Override
	public int zapMissileType() {
		return 6;
	}

	@Override
	public void staffFx( MagesStaff.StaffParticle particle ) {
		particle.color( 0x664422 ); particle.am = 0.6f;
		particle.setLifespan( 3f );
		particle.speed.polar( Random.Float( PointF.PI2 ), 0.3f );
		particle.setSize( 1f, 2f );
		particle.radiateXY( 2.5f );
	}

	@Override
	public String statsDesc() {
		if (levelKnown)
			return Messages.get( this, "stats_desc", min(), max() );
		else
			return Messages.get( this, "stats_desc", min( 0 ), max( 0 ) );
	}

	//the damage source of a knockback collision
	public static class Knockback {}

	/**
	 * Shows a thrown char's flight: the char has already moved, its sprite slides from the old
	 * cell to the new one over the slide time, slowing to a stop, then rests for the landing
	 * pause while the other actors wait. Then the callback runs.
	 */
	private static class ThrowSlide extends Actor {

		static final float DEFAULT_TIME = 0.15f;

		private final CharSprite sprite;
		private final int from;
		private final int to;
		private final float slideTime;
		private final float pause;
		private final Callback callback;

		private boolean started = false;

		{
			actPriority = VFX_PRIO;
		}

		ThrowSlide( Char ch, int from, int to, float slideTime, float pause, Callback callback ) {
			this.sprite = ch.sprite;
			this.from = from;
			this.to = to;
			this.slideTime = slideTime > 0 ? slideTime : DEFAULT_TIME;
			this.pause = Math.max( 0, pause );
			this.callback = callback;
		}

		@Override
		protected boolean act() {
			if (sprite != null && sprite.parent != null && from != to) {

				if (!started) {
					started = true;
					new Slide();
				}
				//the others wait until the slide is over
				return false;

			} else {

				finish();
				return true;
			}
		}

		private void finish() {
			Actor.remove( this );
			if (callback != null) {
				callback.call();
			}
		}

		private class Slide extends Visual {

			private final PointF end;
			private float time = 0;

			Slide() {
				super( 0, 0, 0, 0 );

				point( sprite.worldToCamera( from ) );
				end = sprite.worldToCamera( to );

				//starts at twice the mean speed and slows evenly to 0 at the end
				speed.set( 2 * (end.x - x) / slideTime, 2 * (end.y - y) / slideTime );
				acc.set( -speed.x / slideTime, -speed.y / slideTime );

				sprite.parent.add( this );
			}

			@Override
			public void update() {
				time += Game.elapsed;

				if (time < slideTime) {

					super.update();
					sprite.x = x;
					sprite.y = y;

				} else {

					sprite.point( end );

					if (time >= slideTime + pause) {
						killAndErase();
						finish();
						next();
					}
				}
			}
		}
	}
}
