/*
 * Rebuilds all of its children on each initialize call; with no hero it is left empty. pos is a
 * cursor shared by initialize and statSlot: each statSlot places a label and value row at pos and
 * moves it down. The final pos becomes the tab's height.
 */
package com.obletra.shatteredpixeldungeon.windows.hero;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.Statistics;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.sprites.HeroSprite;
import com.obletra.shatteredpixeldungeon.ui.RenderedTextBlock;
import com.obletra.shatteredpixeldungeon.ui.Window;
import com.watabou.noosa.Image;
import com.watabou.noosa.ui.Component;

import java.util.function.IntSupplier;

/**
 * The hero's page of the hero window: the portrait and title, then a line per stat (strength,
 * health, experience, gold, depth). It is filled by initialize(), each time it is shown, for the
 * width the window has then.
 */
public class HeroStatsTab extends Component {

	private static final int GAP = 6;

	private final IntSupplier width;

	private float pos;

	public HeroStatsTab( IntSupplier width ) {
		super();
		this.width = width;
	}

	public void initialize() {

		clear();

		Hero hero = Dungeon.hero;
		if (hero == null) {
			return;
		}

		int w = width.getAsInt();

		Image avatar = HeroSprite.avatar( hero );
		avatar.x = 0;
		avatar.y = 0;
		add( avatar );

		RenderedTextBlock title = PixelScene.renderTextBlock(
				Messages.titleCase( Messages.get( this, "title", hero.lvl, hero.heroClass.title() ) ), 9 );
		title.hardlight( Window.TITLE_COLOR );
		// The title takes the width left beside the portrait, less a gap of 2, and is centred on
		// the portrait's height.
		title.maxWidth( (int)(w - avatar.width() - 2) );
		title.setPos( avatar.width() + 2, (avatar.height() - title.height()) / 2f );
		PixelScene.align( title );
		add( title );

		// The rows start GAP below whichever is lower, the portrait or the title.
		pos = Math.max( avatar.height(), title.bottom() ) + GAP;

		statSlot( Messages.get( this, "str" ), hero.STR() );
		statSlot( Messages.get( this, "health" ), hero.HP + "/" + hero.HT );
		statSlot( Messages.get( this, "exp" ), hero.exp + "/" + hero.maxExp() );

		// An extra GAP separates the hero's own stats from the run totals.
		pos += GAP;

		statSlot( Messages.get( this, "gold" ), Statistics.goldCollected );
		statSlot( Messages.get( this, "depth" ), Statistics.deepestFloor );

		height = pos;
	}

	private void statSlot( String label, String value ) {

		RenderedTextBlock txt = PixelScene.renderTextBlock( label, 8 );
		txt.setPos( 0, pos );
		add( txt );

		txt = PixelScene.renderTextBlock( value, 8 );
		// All values share one column at 60% of the width; at a width of 120 that column is at x
		// 72.
		txt.setPos( width.getAsInt() * 0.6f, pos );
		PixelScene.align( txt );
		add( txt );

		// Each row advances pos by the value's height plus GAP, so the height ends with one
		// trailing GAP.
		pos += GAP + txt.height();
	}

	private void statSlot( String label, int value ) {
		statSlot( label, Integer.toString( value ) );
	}
}
