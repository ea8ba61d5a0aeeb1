/*
 * Shows a title over a column of check boxes, one per challenge flag, each ticked when its bit is
 * set in the checked mask; the window's height follows the last box.
 */
package com.obletra.shatteredpixeldungeon.windows;

import com.obletra.shatteredpixeldungeon.Challenges;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.ui.CheckBox;
import com.obletra.shatteredpixeldungeon.ui.RenderedTextBlock;
import com.obletra.shatteredpixeldungeon.ui.Window;

/**
 * The challenges of a run, each with a check box showing whether it is on. Only an editable window
 * lets them be switched.
 */
public class WndChallenges extends Window {

	private static final int WIDTH		= 120;
	private static final int BTN_HEIGHT	= 18;
	private static final int GAP		= 1;

	/**
	 * Parallel to NAMES: index i pairs a flag with its message key, so both arrays need the same
	 * length and order.
	 */
	private static final int[] CHALLENGES = {
			Challenges.NO_FOOD,
			Challenges.NO_HEALING,
			Challenges.DARKNESS,
			Challenges.STRONGER_BOSSES
	};
	private static final String[] NAMES = {
			"no_food",
			"no_healing",
			"darkness",
			"stronger_bosses"
	};

	public WndChallenges( int checked, boolean editable ) {
		super();

		RenderedTextBlock title = PixelScene.renderTextBlock( Messages.get( this, "title" ), 9 );
		title.hardlight( TITLE_COLOR );
		title.setPos( (WIDTH - title.width()) / 2f, 0 );
		PixelScene.align( title );
		add( title );

		float pos = title.bottom() + 2;

		for (int i = 0; i < CHALLENGES.length; i++) {
			CheckBox cb = new CheckBox( Messages.titleCase( Messages.get( Challenges.class, NAMES[i] ) ) );
			// A bit test: a mask holding the NO_FOOD and DARKNESS bits ticks just those two boxes.
			cb.checked( (checked & CHALLENGES[i]) != 0 );
			cb.active = editable;
			cb.setRect( 0, pos, WIDTH, BTN_HEIGHT );
			add( cb );
			pos = cb.bottom() + GAP;
		}

		resize( WIDTH, (int)pos );
	}
}
