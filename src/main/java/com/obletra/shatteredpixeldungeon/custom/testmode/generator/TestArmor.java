package com.obletra.shatteredpixeldungeon.custom.testmode.generator;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.custom.testmode.TestUi;
import com.obletra.shatteredpixeldungeon.items.Generator;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.armor.Armor;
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
 * Test-mode generator that opens a window to pick a body armor, its level and a curse state,
 * then makes that armor for the hero. A cursed armor is also inscribed with a random curse.
 */
public class TestArmor extends TestGenerator {

	{
		image = ItemSpriteSheet.ARMOR_HOLDER;
	}

	//index into the armor list; clamped wherever it is used, as a restored value may not fit
	private int armor_id = 0;
	private int level = 0;
	private boolean cursed = false;

	//the armors of the dungeon, by tier
	private static Class<?>[] armorList() {
		return Generator.Category.ARMOR.classes;
	}

	private void createArmor() {
		Class<?>[] list = armorList();
		Class<?> cls = list[Math.max( 0, Math.min( armor_id, list.length - 1 ) )];

		Item item = (Item) Reflection.newInstance( cls );
		if (!(item instanceof Armor)) return;
		Armor armor = (Armor) item;

		armor.level( level );
		if (cursed) {
			armor.inscribe( Armor.Glyph.randomCurse() );
		}
		armor.cursed = cursed;
		armor.identify();

		if (armor.collect()) {
			GLog.i( Messages.get( TestArmor.class, "obtained", armor.name() ) );
		} else {
			armor.doDrop( curUser != null ? curUser : Dungeon.hero );
		}
	}

	@Override
	public void execute( Hero hero, String action ) {
		super.execute( hero, action );

		//createArmor drops on curUser when the pack is full
		curUser = hero;
		curItem = this;

		if (action.equals( AC_GIVE )) {
			GameScene.show( new SettingsWindow() );
		}
	}

	private static final String ARMOR_ID = "armor_id";
	private static final String LEVEL    = "level";
	private static final String CURSED   = "is_cursed";

	@Override
	public void storeInBundle( Bundle bundle ) {
		super.storeInBundle( bundle );
		bundle.put( ARMOR_ID, armor_id );
		bundle.put( LEVEL, level );
		bundle.put( CURSED, cursed );
	}

	@Override
	public void restoreFromBundle( Bundle bundle ) {
		super.restoreFromBundle( bundle );
		armor_id = bundle.getInt( ARMOR_ID );
		level = bundle.getInt( LEVEL );
		cursed = bundle.getBoolean( CURSED );
	}

	public class SettingsWindow extends Window {

		private final int winW = TestUi.subWidth();

		private final Class<?>[] all = armorList();

		private final ArrayList<TestUi.SlotBtn> iconButtons = new ArrayList<>();
		private RenderedTextBlock t_selected;
		private TestUi.StepLevelBar levelBar;
		private RedButton b_hub;
		private TestUi.ToggleBox c_curse;
		private RedButton b_create;

		public SettingsWindow() {
			super();

			armor_id = Math.max( 0, Math.min( armor_id, all.length - 1 ) );

			for (int i = 0; i < all.length; i++) {
				final int idx = i;
				TestUi.SlotBtn b = new TestUi.SlotBtn() {
					@Override
					public void onClick() {
						armor_id = idx;
						refreshIconHighlight();
						updateText();
						super.onClick();
					}
				};
				Item sample = (Item) Reflection.newInstance( all[i] );
				if (sample != null) {
					b.icon( new ItemSprite( sample ) );
				}
				b.setSelected( i == armor_id );
				add( b );
				iconButtons.add( b );
			}

			t_selected = PixelScene.renderTextBlock( "", 6 );
			t_selected.maxWidth( winW );
			t_selected.hardlight( TITLE_COLOR );
			add( t_selected );

			levelBar = new TestUi.StepLevelBar( level, 0, 10, new int[]{0, 3, 6, 10},
					new WindowSettingsConsumer( this, 1 ) );
			add( levelBar );

			b_hub = TestUi.returnHubButton( this );
			add( b_hub );

			c_curse = new TestUi.ToggleBox( Messages.get( TestArmor.class, "curse_chk" ), 6 ) {
				@Override
				public void onClick() {
					super.onClick();
					cursed = checked();
				}
			};
			c_curse.checked( cursed );
			add( c_curse );

			b_create = new RedButton( Messages.get( TestArmor.class, "btn_create" ), 6 ) {
				@Override
				public void onClick() {
					createArmor();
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
				iconButtons.get( i ).setSelected( i == armor_id );
			}
		}

		private void updateText() {
			Item tmp = (Item) Reflection.newInstance( all[armor_id] );
			String title = tmp != null ? tmp.name() : "";
			t_selected.text( Messages.get( TestArmor.class, "selected_fmt", title ) );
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
