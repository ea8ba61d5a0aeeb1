package com.obletra.shatteredpixeldungeon.ui;

import com.obletra.shatteredpixeldungeon.actors.hero.Talent;
import com.watabou.noosa.Image;

/**
 * The icon of a talent: a SIZE x SIZE frame of the talent sheet, 16 to a row, by the talent's
 * order.
 */
public class TalentIcon extends Image {

	private static final String TALENT_ICONS = "interfaces/talent_icons.png";

	private static final int SIZE = 16;
	private static final int COLUMNS = 16;

	public TalentIcon( Talent talent ) {
		super( TALENT_ICONS );
		int icon = talent.ordinal();
		frame( (icon % COLUMNS) * SIZE, (icon / COLUMNS) * SIZE, SIZE, SIZE );
	}
}
