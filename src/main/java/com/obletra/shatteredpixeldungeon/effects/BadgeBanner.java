package com.obletra.shatteredpixeldungeon.effects;

import com.watabou.noosa.Game;
import com.watabou.noosa.Image;
import com.watabou.noosa.Visual;

/**
 * Badge images: each a SIZE x SIZE frame of the badge sheet, 16 to a row, by the badge's image
 * number; and a glint that twinkles on a shown badge.
 */
public class BadgeBanner {

	private static final String BADGES = "interfaces/badges.png";

	private static final int SIZE = 16;
	private static final int COLUMNS = 16;

	public static Image image( int index ) {
		Image image = new Image( BADGES );
		image.frame( (index % COLUMNS) * SIZE, (index / COLUMNS) * SIZE, SIZE, SIZE );
		return image;
	}

	// a twinkle over the badge's upper left part, added beside the image in its group
	public static void highlight( Image image, int index ) {

		if (image.parent == null) {
			return;
		}

		float px = image.x + image.width() * 0.3f;
		float py = image.y + image.height() * 0.3f;

		image.parent.add( new Glint( px, py, image ) );
	}

	private static class Glint extends Visual {

		private static final float PERIOD = 1.5f;

		private final Image badge;

		private float time = 0;

		Glint( float x, float y, Image badge ) {
			super( x, y, 0, 0 );
			this.badge = badge;
		}

		@Override
		public void update() {
			super.update();

			if (badge.parent == null) {
				killAndErase();
				return;
			}

			time += Game.elapsed;
			float p = (time % PERIOD) / PERIOD;
			alpha( p < 0.5f ? p * 2 : (1 - p) * 2 );
		}
	}
}
