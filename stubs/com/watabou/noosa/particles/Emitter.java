// Stand-in for the engine's Emitter: a Group that makes particles. Once
// started it calls emit() every interval seconds of Game.elapsed (quantity times, or for as long as
// it is on when quantity is 0); emit() has the factory place a particle at a random point of its
// rectangle, or of the target visual (with fillTarget off: of its own rectangle placed relative to
// the target). An emitter that is off with autoKill kills itself when none of
// its particles live. At most MAX_EMITS particles are made in one update. While freezeEmitters is
// set, emitters and their particles stand still.
package com.watabou.noosa.particles;

import com.watabou.noosa.Game;
import com.watabou.noosa.Group;
import com.watabou.noosa.Visual;
import com.watabou.utils.PointF;
import com.watabou.utils.Random;

public class Emitter extends Group {

	private static final int MAX_EMITS = 16;

	protected boolean lightMode = false;

	public float x;
	public float y;
	public float width;
	public float height;

	protected Visual target;
	public boolean fillTarget = true;

	protected float interval;
	protected int quantity;

	public boolean on = false;

	public boolean autoKill = true;

	protected int count;
	protected float time;

	protected Factory factory;

	public static boolean freezeEmitters = false;

	public void pos( float x, float y ) {
		pos( x, y, 0, 0 );
	}

	public void pos( PointF p ) {
		pos( p.x, p.y, 0, 0 );
	}

	public void pos( float x, float y, float width, float height ) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;

		target = null;
	}

	public void pos( Visual target ) {
		this.target = target;
	}

	public void burst( Factory factory, int quantity ) {
		start( factory, 0, quantity );
	}

	public void pour( Factory factory, float interval ) {
		start( factory, interval, 0 );
	}

	public void start( Factory factory, float interval, int quantity ) {

		this.factory = factory;
		this.lightMode = factory.lightMode();

		this.interval = interval;
		this.quantity = quantity;

		count = 0;
		time = Random.Float( interval );

		on = true;
	}

	@Override
	public void update() {

		if (freezeEmitters) {
			return;
		}

		if (on) {
			time += Game.elapsed;
			int emits = 0;
			while (on && time >= interval && emits < Math.max( MAX_EMITS, quantity )) {
				time -= interval;
				emit( count++ );
				emits++;
				if (quantity > 0 && count >= quantity) {
					on = false;
				}
			}
			if (time > interval) {
				time = interval;
			}
		} else if (autoKill && countLiving() == 0) {
			kill();
		}

		super.update();
	}

	protected void emit( int index ) {
		if (target == null) {
			factory.emit(
				this,
				index,
				x + Random.Float( width ),
				y + Random.Float( height ) );
		} else {
			if (fillTarget) {
				factory.emit(
					this,
					index,
					target.x + Random.Float( target.width() ),
					target.y + Random.Float( target.height() ) );
			} else {
				factory.emit(
					this,
					index,
					target.x + x + Random.Float( width ),
					target.y + y + Random.Float( height ) );
			}
		}
	}

	public static abstract class Factory {

		public abstract void emit( Emitter emitter, int index, float x, float y );

		public boolean lightMode() {
			return false;
		}
	}
}
