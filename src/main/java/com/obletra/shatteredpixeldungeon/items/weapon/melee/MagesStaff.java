package com.obletra.shatteredpixeldungeon.items.weapon.melee;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.items.wands.Wand;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.watabou.noosa.particles.Emitter;
import com.watabou.noosa.particles.PixelParticle;
import com.watabou.utils.Bundle;
import com.watabou.utils.Random;

/**
 * A staff that holds a wand. Every hit also gives the wand's on-hit effect, and the staff shows
 * the wand's particles. The wand is saved with the staff.
 */
public class MagesStaff extends MeleeWeapon {

	private Wand wand;

	{
		image = ItemSpriteSheet.MAGES_STAFF;
		hitSound = "sounds/hit.mp3";
		hitSoundPitch = 1.1f;

		tier = 1;

		unique = true;
		bones = false;

		setDamageTypeId("BLUNT_TYPE");
	}

	public MagesStaff() {
		wand = null;
	}

	public MagesStaff( Wand wand ) {
		this();
		this.wand = wand;
	}

	public Wand wand() {
		return wand;
	}

	@Override
	public int max( int lvl ) {
		return 4 * (tier + 1) + lvl * (tier + 1);
	}

	@Override
	public int proc( Char attacker, Char defender, int damage ) {
		if (wand != null) {
			wand.onHit( this, attacker, defender, damage );
		}
		return super.proc( attacker, defender, damage );
	}

	@Override
	public Emitter emitter() {
		if (wand == null) return null;
		Emitter emitter = new Emitter();
		emitter.pos( 12.5f, 3 );
		emitter.fillTarget = false;
		emitter.pour( StaffParticleFactory, 0.1f );
		return emitter;
	}

	private static final String WAND = "wand";

	@Override
	public void storeInBundle( Bundle bundle ) {
		super.storeInBundle( bundle );
		bundle.put( WAND, wand );
	}

	@Override
	public void restoreFromBundle( Bundle bundle ) {
		super.restoreFromBundle( bundle );
		wand = (Wand) bundle.get( WAND );
	}

	private final Emitter.Factory StaffParticleFactory = new Emitter.Factory() {
		@Override
		public void emit( Emitter emitter, int index, float x, float y ) {
			StaffParticle c = (StaffParticle) emitter.recycle( StaffParticle.class );
			if (c == null) {
				c = new StaffParticle();
				emitter.add( c );
			}
			c.reset( x, y );
			if (wand != null) {
				wand.staffFx( c );
			}
		}

		@Override
		public boolean lightMode() {
			return true;
		}
	};

	/**
	 * One particle of the staff's glow. The held wand styles it (colour, life, speed, size) in its
	 * staffFx; the particle shrinks from its largest to its smallest size as it fades.
	 */
	public static class StaffParticle extends PixelParticle {

		private float minSize;
		private float maxSize;
		public float sizeJitter = 0;

		public StaffParticle() {
			super();
		}

		public void reset( float x, float y ) {
			revive();

			speed.set( 0 );

			this.x = x;
			this.y = y;
		}

		public void setSize( float minSize, float maxSize ) {
			this.minSize = minSize;
			this.maxSize = maxSize;
		}

		public void setLifespan( float life ) {
			lifespan = left = life;
		}

		//moves the particle away from its start along its speed, by the given distance
		public void radiateXY( float amt ) {
			float hypot = (float) Math.hypot( speed.x, speed.y );
			if (hypot > 0) {
				this.x += speed.x / hypot * amt;
				this.y += speed.y / hypot * amt;
			}
		}

		@Override
		public void update() {
			super.update();
			size( minSize + (left / lifespan) * (maxSize - minSize) + Random.Float( sizeJitter ) );
		}
	}
}
