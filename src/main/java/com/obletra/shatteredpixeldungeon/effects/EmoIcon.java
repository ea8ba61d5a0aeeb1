/*
 * Draws an icon over a character sprite that pulses its scale between 1 and maxSize at timeScale
 * units per second. While visible, it moves each update to sit centred on the right edge of the
 * owner's body, just above it. The base constructor adds the icon to the game scene. Each subclass
 * copies its icon, sets the pulse limits, starts at a random scale in range and places itself from
 * the owner's frame until the first update.
 */
package com.obletra.shatteredpixeldungeon.effects;

import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.obletra.shatteredpixeldungeon.ui.Icons;
import com.watabou.noosa.Game;
import com.watabou.noosa.Image;
import com.watabou.utils.Random;

public class EmoIcon extends Image {

	protected float maxSize = 2f;
	protected float timeScale = 1f;
	protected boolean growing = true;

	protected CharSprite owner;

	public EmoIcon( CharSprite owner ){
		super();
		this.owner = owner;
		GameScene.add( this );
	}

	@Override
	public void update() {
		super.update();
		if (visible) {
			if (growing) {
				// Scale is clamped at the limit, and reaching it flips the direction. For Alert,
				// with speed 2, one swing from 1 to 1.3 takes 0.15 s.
				scale.set(Math.min(scale.x + Game.elapsed * timeScale, maxSize));
				if (scale.x >= maxSize) {
					growing = false;
				}
			} else {
				scale.set(Math.max(scale.x - Game.elapsed * timeScale, 1));
				if (scale.x <= 1) {
					growing = true;
				}
			}

			// Uses the owner's body box, whereas the subclass constructors use the sprite's full
			// frame.
			x = owner.bodyX() + owner.bodyWidth() - width / 2;
			y = owner.bodyY() - height;
		}
	}

	public static class Alert extends EmoIcon {
		public Alert(CharSprite owner) {
			super(owner);

			copy(Icons.get(Icons.ALERT));
			maxSize = 1.3f;
			timeScale = 2f;
			// Pivots near the icon's lower-left corner, so it grows up and to the right from that
			// point.
			origin.set(2.5f, height - 2.5f);
			scale.set(Random.Float(1f, maxSize));

			x = owner.x + owner.width - width / 2;
			y = owner.y - height;
		}
	}

	public static class Lost extends EmoIcon {
		public Lost(CharSprite owner) {
			super(owner);

			copy(Icons.get(Icons.LOST));
			maxSize = 1.25f;
			timeScale = 1f;
			origin.set(2.5f, height - 2.5f);
			scale.set(Random.Float(1f, maxSize));

			x = owner.x + owner.width - width / 2;
			y = owner.y - height;
		}
	}

	public static class Sleep extends EmoIcon {
		public Sleep(CharSprite owner) {
			super(owner);

			copy(Icons.get(Icons.SLEEP));
			maxSize = 1.2f;
			timeScale = 0.5f;
			origin.set(width / 2, height / 2);
			scale.set(Random.Float(1f, maxSize));

			x = owner.x + owner.width - width / 2;
			y = owner.y - height;
		}
	}
}
