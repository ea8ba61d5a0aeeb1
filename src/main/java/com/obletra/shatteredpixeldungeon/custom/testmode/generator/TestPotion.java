package com.obletra.shatteredpixeldungeon.custom.testmode.generator;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.custom.testmode.TestUi;
import com.obletra.shatteredpixeldungeon.items.Generator;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.sprites.ItemSprite;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.ui.RedButton;
import com.obletra.shatteredpixeldungeon.ui.RenderedTextBlock;
import com.obletra.shatteredpixeldungeon.ui.Window;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.Image;
import com.watabou.utils.Bundle;
import com.watabou.utils.Reflection;

import java.util.ArrayList;

/**
 * Test-mode generator that opens a window to pick a potion and a quantity (1 to 20), then makes
 * that many of the potion for the hero, identified.
 */
public class TestPotion extends TestGenerator {

	{
		image = ItemSpriteSheet.POTION_HOLDER;
	}

	//index into the potion list; clamped wherever it is used, as a restored value may not fit
	private int potion_id = 0;
	private int quantity = 1;

	//the potions of the dungeon
	private static Class<?>[] potionList() {
		return Generator.Category.POTION.classes;
	}

	private void createPotion() {
		Class<?>[] list = potionList();
		Class<?> cls = list[Math.max( 0, Math.min( potion_id, list.length - 1 ) )];

		Item potion = (Item) Reflection.newInstance( cls );
		if (potion == null) return;

		potion.quantity( quantity );
		potion.identify();

		if (potion.collect()) {
			GLog.i( Messages.get( TestPotion.class, "obtained", potion.name(), quantity ) );
		} else {
			potion.doDrop( curUser != null ? curUser : Dungeon.hero );
		}
	}

	@Override
	public void execute( Hero hero, String action ) {
		super.execute( hero, action );

		//createPotion drops on curUser when the pack is full
		curUser = hero;
		curItem = this;

		if (action.equals( AC_GIVE )) {
			GameScene.show( new SettingsWindow() );
		}
	}

	private static final String ARMOR_ID = "potion_id";
	private static final String QUANTITY = "quantity";

	@Override
	public void storeInBundle( Bundle bundle ) {
		super.storeInBundle( bundle );
		bundle.put( ARMOR_ID, potion_id );
		bundle.put( QUANTITY, quantity );
	}

	@Override
	public void restoreFromBundle( Bundle bundle ) {
		super.restoreFromBundle( bundle );
		potion_id = bundle.getInt( ARMOR_ID );
		quantity = Math.max( 1, bundle.getInt( QUANTITY ) );
	}

	public class SettingsWindow extends Window {

		private final int winW = TestUi.subWidth();

		private final Class<?>[] all = potionList();

		private final ArrayList<TestUi.SlotBtn> iconButtons = new ArrayList<>();
		private RenderedTextBlock t_selected;
		private TestUi.StepLevelBar quantityBar;
		private RedButton b_hub;
		private RedButton b_create;

		public SettingsWindow() {
			super();

			potion_id = Math.max( 0, Math.min( potion_id, all.length - 1 ) );

			for (int i = 0; i < all.length; i++) {
				final int idx = i;
				TestUi.SlotBtn b = new TestUi.SlotBtn() {
					@Override
					public void onClick() {
						potion_id = idx;
						refreshIconHighlight();
						updateText();
						super.onClick();
					}
				};
				Item sample = (Item) Reflection.newInstance( all[i] );
				if (sample != null) {
					b.icon( new ItemSprite( sample ) );
				}
				b.setSelected( i == potion_id );
				add( b );
				iconButtons.add( b );
			}

			t_selected = PixelScene.renderTextBlock( "", 6 );
			t_selected.maxWidth( winW );
			t_selected.hardlight( TITLE_COLOR );
			add( t_selected );

			quantityBar = new TestUi.StepLevelBar( "x", Messages.get( TestPotion.class, "quantity" ),
					quantity, 1, 20, new int[]{1, 5, 10, 20},
					new WindowSettingsConsumer( this, 4 ) );
			add( quantityBar );

			b_hub = TestUi.returnHubButton( this );
			add( b_hub );

			b_create = new RedButton( Messages.get( TestPotion.class, "btn_create" ), 6 ) {
				@Override
				public void onClick() {
					createPotion();
				}
			};
			add( b_create );

			updateText();
		}

		//the quantity bar's value
		void applyValue( int v ) {
			quantity = v;
		}

		private void refreshIconHighlight() {
			for (int i = 0; i < iconButtons.size(); i++) {
				iconButtons.get( i ).setSelected( i == potion_id );
			}
		}

		private void updateText() {
			Item tmp = (Item) Reflection.newInstance( all[potion_id] );
			String title = tmp != null ? tmp.name() : "";
			t_selected.text( Messages.get( TestPotion.class, "selected_fmt", title ) );
			doLayout();
		}

		private void doLayout() {
			float y = 2;

			int size = 18;
			int gap = 2;
			int iconCols = Math.max( 4, winW / (size + gap) );
			int total = iconButtons.size();
			int rows = total == 0 ? 1 : (total - 1) / iconCols + 1;

			for (int i = 0; i < total; i++) {
				int r = i / iconCols;
				int c = i % iconCols;
				int inRow = (r + 1 < rows) ? iconCols : (total - (rows - 1) * iconCols);
				float rowW = inRow * size + (inRow - 1) * gap;
				float left = (winW - rowW) / 2f;
				iconButtons.get( i ).setRect( left + c * (size + gap), y + r * (size + gap), size, size );
			}
			y += rows * size + (rows - 1) * gap + 2;

			t_selected.setPos( 0, y );
			y = t_selected.bottom() + 2;

			quantityBar.setRect( 0, y, winW, 14 );
			y = quantityBar.bottom() + 3;

			float gap2 = 2;
			float bw = (winW - gap2) / 2f;
			float bh = 16;
			b_hub.setRect( 0, y, bw, bh );
			b_create.setRect( bw + gap2, y, winW - bw - gap2, bh );

			resize( winW, (int)(b_create.bottom() + 2) );
		}
	}
}
