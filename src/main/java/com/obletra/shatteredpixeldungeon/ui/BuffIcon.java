package com.obletra.shatteredpixeldungeon.ui;

import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.watabou.noosa.Image;

/**
 * The icon of a buff: a SIZE_SMALL square frame of the small buff sheet, or a SIZE_LARGE one of the
 * large sheet, 16 to a row, by the buff's icon number. The buff may tint or replace it.
 */
public class BuffIcon extends Image {

	private static final String BUFFS_SMALL = "interfaces/buffs.png";
	private static final String BUFFS_LARGE = "interfaces/large_buffs.png";

	private static final int SIZE_SMALL = 7;
	private static final int SIZE_LARGE = 16;

	private static final int COLUMNS = 16;

	private final boolean large;

	public BuffIcon( int icon, boolean large ) {
		super( large ? BUFFS_LARGE : BUFFS_SMALL );

		this.large = large;

		refresh( icon );
	}

	public BuffIcon( Buff buff, boolean large ) {
		super( large ? BUFFS_LARGE : BUFFS_SMALL );

		this.large = large;

		refresh( buff );
	}

	public void refresh( int icon ) {
		int size = large ? SIZE_LARGE : SIZE_SMALL;
		if (icon == BuffIndicator.NONE) {
			frame( 0, 0, 0, 0 );
		} else {
			frame( (icon % COLUMNS) * size, (icon / COLUMNS) * size, size, size );
		}
	}

	public void refresh( Buff buff ) {
		// the buff may have changed the texture, colour or scale last time
		texture( large ? BUFFS_LARGE : BUFFS_SMALL );
		resetColor();
		scale.set( 1 );

		refresh( buff.icon() );
		buff.tintIcon( this );
	}

	public boolean isLarge() {
		return large;
	}
}
