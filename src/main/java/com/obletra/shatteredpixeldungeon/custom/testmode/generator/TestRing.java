package com.obletra.shatteredpixeldungeon.custom.testmode.generator;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.custom.testmode.TestUi;
import com.obletra.shatteredpixeldungeon.items.Generator;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.rings.Ring;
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
 * Test-mode generator that opens a window to pick a ring, its level and a curse state, then makes
 * that ring for the hero, identified. A cursed ring gets the negative of the chosen level.
 */
public class TestRing extends TestGenerator {

	{
		image = ItemSpriteSheet.RING_HOLDER;
	}

	//index into the ring list; clamped wherever it is used, as a restored value may not fit
	private int ring_id = 0;
	private int level = 0;
	private boolean cursed = false;

	//the rings of the dungeon
	private static Class<?>[] ringList() {
		return Generator.Category.RING.classes;
	}

	private void createRing() {
		Class<?>[] list = ringList();
		Class<?> cls = list[Math.max( 0, Math.min( ring_id, list.length - 1 ) )];

		Item item = (Item) Reflection.newInstance( cls );
		if (!(item instanceof Ring)) return;
		Ring ring = (Ring) item;

		ring.level( cursed ? -level : level );
		ring.cursed = cursed;
		ring.identify();

		if (ring.collect()) {
			GLog.i( Messages.get( TestRing.class, "obtained", ring.name() ) );
		} else {
			ring.doDrop( curUser != null ? curUser : Dungeon.hero );
		}
	}

	@Override
	public void execute( Hero hero, String action ) {
		super.execute( hero, action );

		//createRing drops on curUser when the pack is full
		curUser = hero;
		curItem = this;

		if (action.equals( AC_GIVE )) {
			GameScene.show( new SettingsWindow() );
		}
	}

	private static final String ARMOR_ID = "ring_id";
	private static final String LEVEL    = "level";
	private static final String CURSED   = "is_cursed";

	@Override
	public void storeInBundle( Bundle bundle ) {
		super.storeInBundle( bundle );
		bundle.put( ARMOR_ID, ring_id );
		bundle.put( LEVEL, level );
		bundle.put( CURSED, cursed );
	}

	@Override
	public void restoreFromBundle( Bundle bundle ) {
		super.restoreFromBundle( bundle );
		ring_id = bundle.getInt( ARMOR_ID );
		level = bundle.getInt( LEVEL );
		cursed = bundle.getBoolean( CURSED );
	}

	public class SettingsWindow extends Window {

		private final int winW = TestUi.subWidth();

		private final Class<?>[] all = ringList();

		private final ArrayList<TestUi.SlotBtn> iconButtons = new ArrayList<>();
		private RenderedTextBlock t_selected;
		private TestUi.StepLevelBar levelBar;
		private RedButton b_hub;
		private TestUi.ToggleBox c_curse;
		private RedButton b_create;

		public SettingsWindow() {
			super();

			ring_id = Math.max( 0, Math.min( ring_id, all.length - 1 ) );

			for (int i = 0; i < all.length; i++) {
				final int idx = i;
				TestUi.SlotBtn b = new TestUi.SlotBtn() {
					@Override
					public void onClick() {
						ring_id = idx;
						refreshIconHighlight();
						updateText();
						super.onClick();
					}
				};
				Item sample = (Item) Reflection.newInstance( all[i] );
				if (sample != null) {
					b.icon( new ItemSprite( sample ) );
				}
				b.setSelected( i == ring_id );
				add( b );
				iconButtons.add( b );
			}

			t_selected = PixelScene.renderTextBlock( "", 6 );
			t_selected.maxWidth( winW );
			t_selected.hardlight( TITLE_COLOR );
			add( t_selected );

			levelBar = new TestUi.StepLevelBar( level, 0, 10, new int[]{0, 3, 6, 10},
					new WindowSettingsConsumer( this, 5 ) );
			add( levelBar );

			b_hub = TestUi.returnHubButton( this );
			add( b_hub );

			c_curse = new TestUi.ToggleBox( Messages.get( TestRing.class, "curse_chk" ), 6 ) {
				@Override
				public void onClick() {
					super.onClick();
					cursed = checked();
				}
			};
			c_curse.checked( cursed );
			add( c_curse );

			b_create = new RedButton( Messages.get( TestRing.class, "btn_create" ), 6 ) {
				@Override
				public void onClick() {
					createRing();
				}
			};
			add( b_create );

			updateText();
		}

		//the level bar's value
		void applyValue( int v ) {
			level = v;
		}

		private void refreshIconHighlight() {
			for (int i = 0; i < iconButtons.size(); i++) {
				iconButtons.get( i ).setSelected( i == ring_id );
			}
		}

		private void updateText() {
			Item tmp = (Item) Reflection.newInstance( all[ring_id] );
			String title = tmp != null ? tmp.name() : "";
			t_selected.text( Messages.get( TestRing.class, "selected_fmt", title ) );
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

			levelBar.setRect( 0, y, winW, 14 );
			y = levelBar.bottom() + 3;

			float gap3 = 2;
			float bw = (winW - gap3 * 2) / 3f;
			float bh = 16;
			b_hub.setRect( 0, y, bw, bh );
			c_curse.setRect( bw + gap3, y, bw, bh );
			b_create.setRect( bw * 2f + gap3 * 2f, y, winW - bw * 2f - gap3 * 2f, bh );

			resize( winW, (int)(b_create.bottom() + 2) );
		}
	}
}
