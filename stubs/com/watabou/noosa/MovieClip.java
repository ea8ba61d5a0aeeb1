// Stand-in for the engine's MovieClip: an Image that plays animations, one frame
// after another every anim.delay seconds of Game.elapsed. When an animation that does not loop shows
// its last frame for its delay, it is finished and the listener hears onComplete(anim); a looped one
// starts over.
package com.watabou.noosa;

import com.watabou.utils.RectF;

/**
 * Advances the current animation by Game.elapsed on each unpaused update, one frame per delay; a
 * non-looped one stops on its last frame and calls onComplete once, while a looped one wraps to
 * frame 0 without calling it.
 */
public class MovieClip extends Image {

	protected Animation curAnim;
	protected int curFrame;
	protected float frameTimer;
	protected boolean finished;

	public boolean paused = false;

	public Listener listener;

	public MovieClip() {
		super();
	}

	public MovieClip( Object tx ) {
		super( tx );
	}

	@Override
	public void update() {
		super.update();
		if (!paused) {
			updateAnimation();
		}
	}

	protected synchronized void updateAnimation() {
		if (curAnim != null && curAnim.delay > 0 && (curAnim.looped || !finished)) {

			int lastFrame = curFrame;

			frameTimer += Game.elapsed;
			while (frameTimer > curAnim.delay) {
				frameTimer -= curAnim.delay;
				if (curFrame >= curAnim.frames.length - 1) {
					if (curAnim.looped) {
						curFrame = 0;
					} else {
						finished = true;
						frameTimer = 0;
						break;
					}
				} else {
					curFrame++;
				}
			}

			if (curFrame != lastFrame) {
				frame( curAnim.frames[curFrame] );
			}

			if (finished && listener != null) {
				listener.onComplete( curAnim );
			}
		}
	}

	public void play( Animation anim ) {
		play( anim, false );
	}

	public synchronized void play( Animation anim, boolean force ) {

		if (!force && (curAnim != null) && (curAnim == anim) && (curAnim.looped || !finished)) {
			return;
		}

		curAnim = anim;
		curFrame = 0;
		finished = false;

		frameTimer = 0;

		if (anim != null && anim.frames.length > 0) {
			frame( anim.frames[curFrame] );
		}
	}

	public static class Animation {

		public float delay;
		public RectF[] frames;
		public boolean looped;

		public Animation( int fps, boolean looped ) {
			this.delay = 1f / fps;
			this.looped = looped;
			this.frames = new RectF[0];
		}

		public Animation frames( RectF... frames ) {
			this.frames = frames;
			return this;
		}

		public Animation frames( TextureFilm film, Object... frames ) {
			this.frames = new RectF[frames.length];
			for (int i = 0; i < frames.length; i++) {
				this.frames[i] = film.get( frames[i] );
			}
			return this;
		}

		public Animation clone() {
			return new Animation( Math.round( 1 / delay ), looped ).frames( frames );
		}
	}

	public interface Listener {
		void onComplete( Animation anim );
	}
}
