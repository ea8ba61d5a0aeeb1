package com.obletra.shatteredpixeldungeon.effects;

import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.watabou.noosa.Game;
import com.watabou.noosa.Visual;
import com.watabou.utils.Callback;
import com.watabou.utils.PointF;

/**
 * An actor that shows a character being pushed from one cell to another. The character has
 * already moved; its sprite slides over DELAY seconds, slowing to a stop, while the other actors
 * wait. Then the callback is called.
 */
public class Pushing extends Actor {

	private CharSprite sprite;
	private int from;
	private int to;

	private Effect effect;

	private Callback callback;

	{
		actPriority = VFX_PRIO;
	}

	public Pushing( Char ch, int from, int to ) {
		this( ch, from, to, null );
	}

	public Pushing( Char ch, int from, int to, Callback callback ) {
		this.sprite = ch.sprite;
		this.from = from;
		this.to = to;
		this.callback = callback;
	}

	@Override
	protected boolean act() {
		if (sprite != null && sprite.parent != null && from != to) {

			if (effect == null) {
				effect = new Effect();
			}
			// the others wait until the slide is over
			return false;

		} else {

			Actor.remove( Pushing.this );
			if (callback != null) {
				callback.call();
			}
			return true;
		}
	}

	public class Effect extends Visual {

		private static final float DELAY = 0.15f;

		private PointF end;

		private float delay;

		public Effect() {
			super( 0, 0, 0, 0 );

			point( sprite.worldToCamera( from ) );
			end = sprite.worldToCamera( to );

			// starts at twice the mean speed and slows evenly to 0 at the end
			speed.set( 2 * (end.x - x) / DELAY, 2 * (end.y - y) / DELAY );
			acc.set( -speed.x / DELAY, -speed.y / DELAY );

			delay = 0;

			sprite.parent.add( this );
		}

		@Override
		public void update() {
			super.update();

			if ((delay += Game.elapsed) < DELAY) {

				sprite.x = x;
				sprite.y = y;

			} else {

				sprite.point( end );

				killAndErase();
				Actor.remove( Pushing.this );
				if (callback != null) {
					callback.call();
				}

				next();
			}
		}
	}
}
