package com.obletra.shatteredpixeldungeon.custom.testmode.generator;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.custom.testmode.TestItem;
import com.obletra.shatteredpixeldungeon.custom.testmode.TestUi;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.sprites.ItemSprite;
import com.obletra.shatteredpixeldungeon.ui.RedButton;
import com.obletra.shatteredpixeldungeon.ui.RenderedTextBlock;
import com.obletra.shatteredpixeldungeon.ui.Window;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.utils.Bundle;
import com.watabou.utils.Reflection;

import java.util.ArrayList;

/**
 * Base of the test-mode item generators: each has a GIVE action, its default, that opens the
 * generator's window where the item is chosen and made for the hero.
 */
public class TestGenerator extends TestItem {

	public static final String AC_GIVE = "GIVE";

	{
		defaultAction = AC_GIVE;
	}

	@Override
	public ArrayList<String> actions( Hero hero ) {
		ArrayList<String> actions = super.actions( hero );
		actions.add( AC_GIVE );
		return actions;
	}

	@Override
	public String actionName( String action, Hero hero ) {
		if (action.equals( AC_GIVE )) {
			return Messages.get( TestGenerator.class, "ac_give" );
		}
		return super.actionName( action, hero );
	}

	/**
	 * A generator that picks one item of a list and makes it for the hero, identified, with the
	 * level, quantity and curse state its window sets (each generator uses the ones it shows).
	 * The texts (obtained, selected_fmt, curse_chk, btn_create) are the generator's own.
	 */
	public abstract static class ListGenerator extends TestGenerator {

		//index into the list; clamped wherever it is used, as a restored value may not fit
		protected int id = 0;
		protected int level = 0;
		protected int quantity = 1;
		protected boolean cursed = false;

		//the bundle key of the index
		protected String idKey;

		//the items to pick from
		protected abstract Class<?>[] list();

		//fits the new item to the settings; false where it is not of the generator's kind
		protected abstract boolean fit( Item item );

		protected abstract Window settingsWindow();

		private void create() {
			Class<?>[] list = list();
			Class<?> cls = list[Math.max( 0, Math.min( id, list.length - 1 ) )];

			Item item = (Item) Reflection.newInstance( cls );
			if (item == null || !fit( item )) return;
			item.identify();

			if (item.collect()) {
				GLog.i( Messages.get( this, "obtained", item.name(), quantity ) );
			} else {
				item.doDrop( curUser != null ? curUser : Dungeon.hero );
			}
		}

		@Override
		public void execute( Hero hero, String action ) {
			super.execute( hero, action );

			//create drops on curUser when the pack is full
			curUser = hero;
			curItem = this;

			if (action.equals( AC_GIVE )) {
				GameScene.show( settingsWindow() );
			}
		}

		private static final String LEVEL    = "level";
		private static final String QUANTITY = "quantity";
		private static final String CURSED   = "is_cursed";

		@Override
		public void storeInBundle( Bundle bundle ) {
			super.storeInBundle( bundle );
			bundle.put( idKey, id );
			bundle.put( LEVEL, level );
			bundle.put( QUANTITY, quantity );
			bundle.put( CURSED, cursed );
		}

		@Override
		public void restoreFromBundle( Bundle bundle ) {
			super.restoreFromBundle( bundle );
			id = bundle.getInt( idKey );
			level = bundle.getInt( LEVEL );
			quantity = Math.max( 1, bundle.getInt( QUANTITY ) );
			cursed = bundle.getBoolean( CURSED );
		}

		/**
		 * The icons of the list, the picked item's name, the generator's bars (added by the
		 * subclass), then a row of the hub button, the curse box where there is one, and the
		 * create button.
		 */
		public class PickWindow extends Window {

			private final int winW = TestUi.subWidth();

			private final Class<?>[] all = list();

			private final ArrayList<TestUi.SlotBtn> iconButtons = new ArrayList<>();
			private RenderedTextBlock t_selected;
			private final ArrayList<TestUi.StepLevelBar> bars = new ArrayList<>();
			private final ArrayList<RedButton> buttons = new ArrayList<>();

			public PickWindow() {
				super();

				id = Math.max( 0, Math.min( id, all.length - 1 ) );

				for (int i = 0; i < all.length; i++) {
					final int idx = i;
					TestUi.SlotBtn b = new TestUi.SlotBtn() {
						@Override
						public void onClick() {
							id = idx;
							refreshIconHighlight();
							updateText();
							super.onClick();
						}
					};
					Item sample = (Item) Reflection.newInstance( all[i] );
					if (sample != null) {
						b.icon( new ItemSprite( sample ) );
					}
					b.setSelected( i == id );
					add( b );
					iconButtons.add( b );
				}

				t_selected = PixelScene.renderTextBlock( "", 6 );
				t_selected.maxWidth( winW );
				t_selected.hardlight( TITLE_COLOR );
				add( t_selected );
			}

			protected void addBar( TestUi.StepLevelBar bar ) {
				add( bar );
				bars.add( bar );
			}

			//the closing row; called last by the subclass
			protected void addButtons( boolean curseBox ) {
				buttons.add( TestUi.returnHubButton( this ) );

				if (curseBox) {
					TestUi.ToggleBox c_curse = new TestUi.ToggleBox( Messages.get( ListGenerator.this, "curse_chk" ), 6 ) {
						@Override
						public void onClick() {
							super.onClick();
							cursed = checked();
						}
					};
					c_curse.checked( cursed );
					buttons.add( c_curse );
				}

				buttons.add( new RedButton( Messages.get( ListGenerator.this, "btn_create" ), 6 ) {
					@Override
					public void onClick() {
						create();
					}
				} );

				for (RedButton b : buttons) {
					add( b );
				}
				updateText();
			}

			private void refreshIconHighlight() {
				for (int i = 0; i < iconButtons.size(); i++) {
					iconButtons.get( i ).setSelected( i == id );
				}
			}

			private void updateText() {
				Item tmp = (Item) Reflection.newInstance( all[id] );
				String title = tmp != null ? tmp.name() : "";
				t_selected.text( Messages.get( ListGenerator.this, "selected_fmt", title ) );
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

				for (TestUi.StepLevelBar bar : bars) {
					bar.setRect( 0, y, winW, 14 );
					y = bar.bottom() + 2;
				}
				y += 1;

				//the last button takes what is left of the row
				int n = buttons.size();
				float gapB = 2;
				float bw = (winW - gapB * (n - 1)) / n;
				float bh = 16;
				for (int i = 0; i < n; i++) {
					float x = i * (bw + gapB);
					buttons.get( i ).setRect( x, y, i + 1 < n ? bw : winW - x, bh );
				}

				resize( winW, (int)(buttons.get( n - 1 ).bottom() + 2) );
			}
		}
	}
}
