/*
 * Offers the subclasses of the hero's class under a title with the mask's sprite and name and a
 * short message. Each row pairs a subclass button with an info button that shows WndInfoSubclass.
 * The subclass button asks for confirmation in a WndOptions, and only its first option hides this
 * window and passes the subclass to the mask. Cancel hides the window without a choice, and the
 * window's height ends at the cancel button.
 */
package com.obletra.shatteredpixeldungeon.windows;

import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.actors.hero.HeroSubClass;
import com.obletra.shatteredpixeldungeon.items.TengusMask;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.sprites.ItemSprite;
import com.obletra.shatteredpixeldungeon.ui.HeroIcon;
import com.obletra.shatteredpixeldungeon.ui.IconButton;
import com.obletra.shatteredpixeldungeon.ui.Icons;
import com.obletra.shatteredpixeldungeon.ui.RedButton;
import com.obletra.shatteredpixeldungeon.ui.RenderedTextBlock;
import com.obletra.shatteredpixeldungeon.ui.Window;

/**
 * The mask's choice of a subclass: a button per subclass of the hero's class, each with an info
 * button beside it. A subclass is taken only after a confirmation.
 */
public class WndChooseSubclass extends Window {

	private static final int WIDTH		= 130;
	private static final float GAP		= 2;
	private static final int BTN_HEIGHT	= 20;

	public WndChooseSubclass( final TengusMask tome, final Hero hero ) {

		super();

		IconTitle titlebar = new IconTitle();
		titlebar.icon( new ItemSprite( tome ) );
		titlebar.label( Messages.titleCase( tome.name() ) );
		// IconTitle's layout computes its own height from the icon and label, so no height is
		// passed here.
		titlebar.setRect( 0, 0, WIDTH, 0 );
		add( titlebar );

		RenderedTextBlock message = PixelScene.renderTextBlock( 6 );
		message.text( Messages.get( this, "message" ), WIDTH );
		message.setPos( titlebar.left(), titlebar.bottom() + GAP );
		add( message );

		float pos = message.bottom() + 3 * GAP;

		for (final HeroSubClass subCls : hero.heroClass.subClasses()) {
			RedButton btnCls = new RedButton( subCls.title() ) {
				@Override
				protected void onClick() {
					GameScene.show( new WndOptions( new HeroIcon( subCls ),
							Messages.titleCase( subCls.title() ),
							Messages.get( WndChooseSubclass.class, "are_you_sure" ),
							Messages.get( WndChooseSubclass.class, "yes" ),
							Messages.get( WndChooseSubclass.class, "no" ) ) {
						@Override
						public void onSelect( int index ) {
							// Index 0 is the first option, the yes button; any other index leaves
							// the choice open and this window shown.
							if (index == 0) {
								WndChooseSubclass.this.hide();
								tome.choose( subCls );
							}
						}
					} );
				}
			};
			btnCls.leftJustify = true;
			// The subclass button is 130 - 20 - 2 = 108 wide; the 20-square info button sits at
			// 110, after a gap of 2.
			btnCls.setRect( 0, pos, WIDTH - BTN_HEIGHT - GAP, BTN_HEIGHT );
			add( btnCls );

			IconButton clsInfo = new IconButton( Icons.get( Icons.INFO ) ) {
				@Override
				protected void onClick() {
					GameScene.show( new WndInfoSubclass( hero.heroClass, subCls ) );
				}
			};
			clsInfo.setRect( WIDTH - BTN_HEIGHT, pos, BTN_HEIGHT, BTN_HEIGHT );
			add( clsInfo );

			pos = btnCls.bottom() + GAP;
		}

		RedButton btnCancel = new RedButton( Messages.get( this, "cancel" ) ) {
			@Override
			protected void onClick() {
				hide();
			}
		};
		btnCancel.setRect( 0, pos, WIDTH, BTN_HEIGHT );
		add( btnCancel );

		resize( WIDTH, (int)btnCancel.bottom() );
	}
}
