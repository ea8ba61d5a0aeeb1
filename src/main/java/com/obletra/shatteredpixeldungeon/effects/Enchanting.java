/*
 * Shows a copy of an item's sprite above a character in three timed phases. It fades in and grows
 * to full size over 0.2 s, tints toward the item's glow colour for 1 s, then fades out while
 * growing to double size over 0.4 s before removing itself. show adds the effect only when the
 * character's sprite is visible, and it sets the target that update reads.
 */
package com.obletra.shatteredpixeldungeon.effects;

import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.sprites.ItemSprite;
import com.watabou.noosa.Game;

public class Enchanting extends ItemSprite {

	private Char target;
	private int color;
	private Phase phase;
	private float duration;
	private float passed;

	public Enchanting( Item item ){
		super( item );

		glow(null);
		originToCenter();

		// Items with no glow tint toward white.
		color = item.glowing() != null ? item.glowing().color : 0xFFFFFF;
		phase = Phase.FADE_IN;
		duration = 0.2f;
		passed = 0;
	}

	public static void show( Char ch, Item item ) {
		if (ch.sprite.visible) {
			Enchanting echant = new Enchanting( item );
			echant.target = ch;
			ch.sprite.parent.add( echant );
		}
	}

	@Override
	public void update() {
		super.update();
		// passed goes back to 0 at the start of every phase, so the position is taken from the
		// target again at each phase change.
		if (passed == 0) {
			x = target.sprite.center().x - width() / 2;
			y = target.sprite.y - height();
		}
		switch (phase) {
		case FADE_IN:
			alpha( passed / duration * 0.6f );
			scale.set( passed / duration );
			break;
		case STATIC:
			tint( color, passed / duration * 0.8f );
			break;
		case FADE_OUT:
			alpha( 0.6f * (1 - passed / duration) );
			scale.set( 1 + passed / duration );
			break;
		}

		// Progress is applied before the time is added, so each phase starts at ratio 0 and every
		// ratio it applies stays within 0 to 1.
		if ((passed += Game.elapsed) > duration) {
			switch (phase) {
			case FADE_IN:
				phase = Phase.STATIC;
				duration = 1;
				break;
			case STATIC:
				phase = Phase.FADE_OUT;
				duration = 0.4f;
				break;
			case FADE_OUT:
				kill();
				break;
			}
			passed = 0;
		}
	}

	public enum Phase {
		FADE_IN,
		STATIC,
		FADE_OUT
	}
}
