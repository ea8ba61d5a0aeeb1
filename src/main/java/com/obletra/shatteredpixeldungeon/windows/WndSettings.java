/*
 * Stacks a centred title, then two buttons that each open another window through GameScene.show,
 * then two check boxes that write straight to SPDSettings. Each control is 18 high with a gap of
 * 2, in a window 120 wide. Each check box starts from the stored setting, so the window shows what
 * is saved at the moment it opens.
 */
package com.obletra.shatteredpixeldungeon.windows;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.SPDSettings;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.sprites.HeroSprite;
import com.obletra.shatteredpixeldungeon.ui.CheckBox;
import com.obletra.shatteredpixeldungeon.ui.RedButton;
import com.obletra.shatteredpixeldungeon.ui.RenderedTextBlock;
import com.obletra.shatteredpixeldungeon.ui.Window;

/**
 * The settings the game offers: the interface theme and the stylized fonts (each in a window of
 * its own), the danmaku preview and the Ei-V's smoother movement, which are switched here.
 */
public class WndSettings extends Window {

	private static final int WIDTH		= 120;
	private static final int BTN_HEIGHT	= 18;
	private static final int GAP		= 2;

	public WndSettings() {
		super();

		RenderedTextBlock title = PixelScene.renderTextBlock( Messages.get( this, "title" ), 9 );
		title.hardlight( TITLE_COLOR );
		// Centred over the fixed width: x is (120 - title width) / 2.
		title.setPos( (WIDTH - title.width()) / 2f, 0 );
		add( title );

		float pos = title.bottom() + 2 * GAP;

		RedButton btnTheme = new RedButton( Messages.get( this, "ui_theme" ) ) {
			@Override
			protected void onClick() {
				GameScene.show( new WndUITheme() );
			}
		};
		btnTheme.setRect( 0, pos, WIDTH, BTN_HEIGHT );
		add( btnTheme );
		pos = btnTheme.bottom() + GAP;

		RedButton btnFonts = new RedButton( Messages.get( this, "fonts" ) ) {
			@Override
			protected void onClick() {
				GameScene.show( new WndStylizedFonts() );
			}
		};
		btnFonts.setRect( 0, pos, WIDTH, BTN_HEIGHT );
		add( btnFonts );
		pos = btnFonts.bottom() + GAP;

		CheckBox chkPreview = new CheckBox( Messages.get( this, "danmaku_preview" ) ) {
			@Override
			protected void onClick() {
				// super.onClick runs first, so checked() below already holds the new state that
				// gets saved.
				super.onClick();
				SPDSettings.danmakuPreview( checked() );
			}
		};
		chkPreview.checked( SPDSettings.danmakuPreview() );
		chkPreview.setRect( 0, pos, WIDTH, BTN_HEIGHT );
		add( chkPreview );
		pos = chkPreview.bottom() + GAP;

		CheckBox chkEivMove = new CheckBox( Messages.get( this, "eiv_move_opt" ) ) {
			@Override
			protected void onClick() {
				super.onClick();
				SPDSettings.eivMoveOpt( checked() );
				// Only a HeroSprite is told of the change, so the hero's current sprite picks up
				// the new movement setting at once; a sprite of another type is left alone.
				if (Dungeon.hero.sprite instanceof HeroSprite) {
					((HeroSprite) Dungeon.hero.sprite).onEivMoveOptChanged();
				}
			}
		};
		chkEivMove.checked( SPDSettings.eivMoveOpt() );
		chkEivMove.setRect( 0, pos, WIDTH, BTN_HEIGHT );
		add( chkEivMove );
		// There is no gap after the last control, so the window ends at its bottom.
		pos = chkEivMove.bottom();

		resize( WIDTH, (int)pos );
	}
}
