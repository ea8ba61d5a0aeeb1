/*
 * Shows a spell icon over a character through three timed phases and then removes it. show skips a
 * character whose sprite is missing, hidden or detached, kills any icon already registered for
 * that character in the static map, and registers the new one. update keeps the icon above the
 * sprite and steps through the phases. kill drops the map entry only while it still points to this
 * icon, so an old icon that dies late cannot unregister its replacement.
 */
package com.obletra.shatteredpixeldungeon.effects;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.watabou.noosa.Game;
import com.watabou.noosa.Image;

import java.util.HashMap;

/**
 * A spell icon that shows over a character for a moment: it fades in, stays, fades out and
 * removes itself. A character shows one at a time; a new one replaces the old.
 */
public class SpellSprite extends Image {

	// icons are numbered by their place in the sheet
	public static final int HASTE		= 6;

	private static final String SPELL_ICONS = "effects/spell_icons.png";

	private static final int SIZE	= 16;

	private enum Phase {
		FADE_IN, STATIC, FADE_OUT
	}

	private static final float FADE_IN_TIME		= 0.2f;
	private static final float STATIC_TIME		= 0.8f;
	private static final float FADE_OUT_TIME	= 0.4f;

	private Char target;

	private Phase phase;
	private float duration;
	private float passed;

	private static final HashMap<Char, SpellSprite> all = new HashMap<>();

	public SpellSprite() {
		super( SPELL_ICONS );
	}

	public void reset( int index ) {
		// Icons sit in one row, so index picks the column: index 6 starts at x 96.
		frame( index * SIZE, 0, SIZE, SIZE );
		phase = Phase.FADE_IN;
		duration = FADE_IN_TIME;
		passed = 0;
	}

	@Override
	public void update() {
		super.update();

		// If the character loses its sprite, the icon stays where it last was.
		if (target.sprite != null) {
			x = target.sprite.center().x - SIZE / 2;
			y = target.sprite.y - SIZE;
		}

		switch (phase) {
			case FADE_IN:
				alpha( passed / duration );
				scale.set( passed / duration );
				break;
			case STATIC:
				break;
			case FADE_OUT:
				alpha( 1 - passed / duration );
				break;
		}

		// Phases last 0.2, 0.8 and 0.4 seconds. passed restarts at 0 on each change, so any
		// overshoot of a frame is dropped.
		if ((passed += Game.elapsed) > duration) {
			switch (phase) {
				case FADE_IN:
					phase = Phase.STATIC;
					duration = STATIC_TIME;
					break;
				case STATIC:
					phase = Phase.FADE_OUT;
					duration = FADE_OUT_TIME;
					break;
				case FADE_OUT:
					kill();
					break;
			}

			passed = 0;
		}
	}

	@Override
	public void kill() {
		super.kill();
		if (all.get( target ) == this) {
			all.remove( target );
		}
		if (parent != null) {
			parent.erase( this );
		}
	}

	public static void show( Char ch, int index ) {
		show( ch, index, 1, 1, 1 );
	}

	public static void show( Char ch, int index, float r, float g, float b ) {

		if (ch.sprite == null || !ch.sprite.visible || ch.sprite.parent == null) {
			return;
		}

		SpellSprite old = all.get( ch );
		if (old != null) {
			old.kill();
		}

		SpellSprite sprite = new SpellSprite();
		ch.sprite.parent.add( sprite );
		sprite.target = ch;
		sprite.reset( index );
		sprite.hardlight( r, g, b );
		// Puts the origin at the centre, so the scale-up in FADE_IN grows from the middle of the
		// icon.
		sprite.origin.set( SIZE / 2f );
		sprite.x = ch.sprite.center().x - SIZE / 2;
		sprite.y = ch.sprite.y - SIZE;

		all.put( ch, sprite );
	}
}
