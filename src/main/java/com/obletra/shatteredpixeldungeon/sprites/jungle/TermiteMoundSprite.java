package com.obletra.shatteredpixeldungeon.sprites.jungle;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.jungle.TermiteMound;
import com.obletra.shatteredpixeldungeon.sprites.MobSprite;
import com.watabou.noosa.TextureFilm;

public class TermiteMoundSprite extends MobSprite {

	private Animation active, scorched;

	public TermiteMoundSprite() {
		texture(TermiteMoundArt.texture());
		TextureFilm frames = new TextureFilm(texture, 16, 16);

		// 16 frames at 4 fps loops every 4 seconds, matching the 16-step noise cycle.
		active = new Animation(4, true);
		Object[] indices = new Object[16];
		for (int i = 0; i < 16; i++) indices[i] = i;
		active.frames(frames, indices);

		// death: the mound burns away into scorched earth
		scorched = new Animation(1, true);
		// Frame 16 is the scorched base painted at x = 256.
		scorched.frames(frames, 16);

		idle = active;
		run = idle.clone();
		attack = active.clone();
		die = scorched;
		play(idle);
	}

	@Override public void link(final Char ch) {
		super.link(ch);
		// A mound already scorched when linked never shows the active frames.
		if (ch instanceof TermiteMound && ((TermiteMound) ch).scorched) setScorched();
	}

	/** switches all animations to the scorched base, e.g. when linked to a mound that is already scorched */
	public void setScorched() {
		// die is left alone; it already plays the scorched frame.
		idle = scorched;
		run = idle.clone();
		attack = scorched.clone();
		play(idle, true);
	}
}
