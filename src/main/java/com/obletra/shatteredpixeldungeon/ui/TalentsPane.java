package com.obletra.shatteredpixeldungeon.ui;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.hero.Talent;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.watabou.noosa.ui.Component;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * The hero's talents, tier under tier, in a scroll pane. A tier is shown once the hero's level
 * reaches its first level; each tier earns one point per level from its first to its last level.
 */
public class TalentsPane extends ScrollPane {

	// the first and last level that earn points of each tier
	private static final int[] TIER_FIRST_LEVEL = { 2, 7, 13, 21 };
	private static final int[] TIER_LAST_LEVEL  = { 6, 12, 20, 30 };

	private ArrayList<TalentTierPane> panes = new ArrayList<>();

	public TalentsPane( TalentButton.Mode mode ) {
		super( new Component() );

		Hero hero = Dungeon.hero;
		if (hero != null) {
			for (int i = 0; i < hero.talents.size() && i < Talent.MAX_TALENT_TIERS; i++) {
				if (hero.talents.get( i ).isEmpty() || hero.lvl < TIER_FIRST_LEVEL[i]) {
					continue;
				}
				TalentTierPane pane = new TalentTierPane( hero.talents.get( i ), i + 1, mode );
				panes.add( pane );
				content.add( pane );
			}
		}
	}

	// points of a tier the hero has earned and not yet spent
	public static int pointsAvailable( Hero hero, int tier ) {
		if (tier < 1 || tier > TIER_FIRST_LEVEL.length || tier > hero.talents.size()) {
			return 0;
		}
		int earned = Math.max( 0, Math.min( hero.lvl, TIER_LAST_LEVEL[tier - 1] ) - TIER_FIRST_LEVEL[tier - 1] + 1 );
		int spent = 0;
		for (int points : hero.talents.get( tier - 1 ).values()) {
			spent += points;
		}
		return Math.max( 0, earned - spent );
	}

	@Override
	protected void layout() {
		float top = 0;
		for (TalentTierPane pane : panes) {
			pane.setRect( 0, top, width, 0 );
			top = pane.bottom() + 4;
		}
		content.setSize( width, Math.max( top, height ) );

		super.layout();
	}

	// the talents of one tier: the tier's title, then a row of their buttons
	public static class TalentTierPane extends Component {

		public RenderedTextBlock title;
		private ArrayList<TalentButton> buttons = new ArrayList<>();

		public TalentTierPane( LinkedHashMap<Talent, Integer> talents, int tier, TalentButton.Mode mode ) {
			super();

			title = PixelScene.renderTextBlock( Messages.titleCase( Messages.get( TalentsPane.class, "tier", tier ) ), 9 );
			title.hardlight( Window.TITLE_COLOR );
			add( title );

			for (Talent talent : talents.keySet()) {
				TalentButton btn = new TalentButton( tier, talent, talents.get( talent ), mode );
				buttons.add( btn );
				add( btn );
			}
		}

		@Override
		protected void layout() {
			super.layout();

			title.setPos( x + (width - title.width()) / 2f, y );
			PixelScene.align( title );

			float top = title.bottom() + 2;
			float gap = buttons.isEmpty() ? 0 :
					Math.max( 0, (width - buttons.size() * TalentButton.WIDTH) / (buttons.size() + 1) );
			float left = x + gap;
			for (TalentButton btn : buttons) {
				btn.setPos( left, top );
				PixelScene.align( btn );
				left += TalentButton.WIDTH + gap;
			}

			height = top - y + (buttons.isEmpty() ? 0 : TalentButton.HEIGHT);
		}
	}
}
