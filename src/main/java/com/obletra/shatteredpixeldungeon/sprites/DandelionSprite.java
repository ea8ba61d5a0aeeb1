/*
 * Sets up a forest mob's animations from 16×16 frames. Idle shows frame 32 three times for each
 * frame 33 at 2 fps, and the attack ends on frame 32 so it settles back on the idle pose.
 */
package com.obletra.shatteredpixeldungeon.sprites;

import com.watabou.noosa.MovieClip;
import com.watabou.noosa.TextureFilm;

public class DandelionSprite extends MobSprite {

	public DandelionSprite(){
		super();

		texture("fpd/png/forest_mobs.png");
		TextureFilm frames = new TextureFilm(texture, 16, 16);

		idle = new MovieClip.Animation(2, true);
		idle.frames(frames, 32, 32, 32, 33);

		run = new MovieClip.Animation(10, true);
		run.frames(frames, 38, 39, 40, 41, 42);

		attack = new MovieClip.Animation(15, false);
		attack.frames(frames, 34, 35, 36, 37, 32);

		die = new MovieClip.Animation(10, false);
		die.frames(frames, 43, 44, 45, 46);

		play(idle);
	}


}
