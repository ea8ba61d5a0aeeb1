/*
 * Shows one talent's icon over a bar filled in proportion to its points. A tap opens the talent's
 * window, and passes an upgrade callback only in UPGRADE mode, while a living hero has an unspent
 * point of this tier and the talent is below its maximum. The callback runs upgradeTalent, which
 * checks those limits again. It then raises the button's own count, writes that count into the
 * hero's talent map for the tier and redraws the bar.
 */
package com.obletra.shatteredpixeldungeon.ui;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.hero.Talent;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.windows.WndInfoTalent;
import com.watabou.noosa.ColorBlock;
import com.watabou.noosa.audio.Sample;

/**
 * A talent's icon with a bar of the points put into it. A tap shows the talent's window; in
 * UPGRADE mode, while the hero has a point of the talent's tier to spend and the talent is not
 * full, that window offers to put the point into it.
 */
public class TalentButton extends Button {

	public enum Mode {
		INFO,
		UPGRADE
	}

	public static final int WIDTH = 20;
	public static final int HEIGHT = 26;

	/**
	 * This number is 1-based; the hero's talents for this tier are at index tier - 1.
	 */
	private int tier;
	private Talent talent;
	private int pointsInTalent;
	private Mode mode;

	private TalentIcon icon;
	private ColorBlock fillBg;
	private ColorBlock fill;

	public TalentButton( int tier, Talent talent, int points, Mode mode ) {
		super();

		this.tier = tier;
		this.talent = talent;
		this.pointsInTalent = points;
		this.mode = mode;

		icon = new TalentIcon( talent );
		add( icon );

		fillBg = new ColorBlock( 1, 1, 0xFF333333 );
		add( fillBg );

		fill = new ColorBlock( 1, 1, 0xFFFFFF44 );
		add( fill );

		setSize( WIDTH, HEIGHT );
	}

	@Override
	protected void layout() {
		super.layout();

		if (icon == null) {
			return;
		}

		icon.x = x + (width - icon.width()) / 2f;
		icon.y = y + 2;

		fillBg.x = fill.x = x + 2;
		fillBg.y = fill.y = y + height - 4;
		fillBg.size( width - 4, 2 );
		// At the usual width the bar is 16 wide, so 2 of 3 points fill about 10.7 of it.
		fill.size( (width - 4) * pointsInTalent / (float)talent.maxPoints(), 2 );
	}

	@Override
	protected void onPointerDown() {
		icon.brightness( 1.5f );
		Sample.INSTANCE.play( "sounds/click.mp3" );
	}

	@Override
	protected void onPointerUp() {
		icon.resetColor();
	}

	@Override
	protected void onClick() {
		WndInfoTalent.TalentButtonCallback upgrade = null;

		if (mode == Mode.UPGRADE
				&& Dungeon.hero != null && Dungeon.hero.isAlive()
				&& TalentsPane.pointsAvailable( Dungeon.hero, tier ) > 0
				&& pointsInTalent < talent.maxPoints()) {
			upgrade = new WndInfoTalent.TalentButtonCallback() {
				@Override
				public String prompt() {
					return Messages.titleCase( Messages.get( WndInfoTalent.class, "upgrade" ) );
				}

				@Override
				public void call() {
					upgradeTalent();
				}
			};
		}

		GameScene.show( new WndInfoTalent( talent, pointsInTalent, upgrade ) );
	}

	private void upgradeTalent() {
		// The check in onClick is made when the window opens, but the callback runs later, so the
		// limits are checked again here.
		if (TalentsPane.pointsAvailable( Dungeon.hero, tier ) > 0 && pointsInTalent < talent.maxPoints()) {
			pointsInTalent++;
			// The button's count replaces the stored value rather than adding to it.
			Dungeon.hero.talents.get( tier - 1 ).put( talent, pointsInTalent );
			BuffIndicator.refreshHero();
			layout();
		}
	}
}
