package com.obletra.shatteredpixeldungeon.ui;

import com.obletra.shatteredpixeldungeon.actors.hero.HeroSubClass;
import com.watabou.noosa.Image;

/**
 * Icons of the hero sheet, SIZE x SIZE frames 16 to a row: first one per subclass (by its order),
 * then the icons of actions from BASE_ACTION on.
 */
public class HeroIcon extends Image {

	private static final String HERO_ICONS = "interfaces/hero_icons.png";

	private static final int SIZE = 16;
	private static final int COLUMNS = 16;

	// where the action icons start
	public static final int BASE_ACTION = 32;

	// an action without an icon of its own
	public static final int NONE = -1;

	public HeroIcon( HeroSubClass subCls ) {
		super( HERO_ICONS );
		frameFor( subCls.ordinal() );
	}

	public HeroIcon( ActionIndicator.Action action ) {
		super( HERO_ICONS );
		int icon = action.actionIcon();
		if (icon == NONE) {
			frame( 0, 0, 0, 0 );
		} else {
			frameFor( BASE_ACTION + icon );
		}
	}

	private void frameFor( int index ) {
		frame( (index % COLUMNS) * SIZE, (index / COLUMNS) * SIZE, SIZE, SIZE );
	}
}
