package com.obletra.shatteredpixeldungeon.custom.testmode.generator;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.custom.testmode.TestUi;
import com.obletra.shatteredpixeldungeon.items.Generator;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.weapon.Weapon;
import com.obletra.shatteredpixeldungeon.items.weapon.missiles.MissileWeapon;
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
 * Test-mode generator that opens a window to pick a thrown weapon, its level, a quantity and a
 * curse state, then makes that stack for the hero. A cursed stack is also enchanted with a random
 * curse.
 */
public class TestMissile extends TestGenerator {

	{
		image = ItemSpriteSheet.MISSILE_HOLDER;
	}

	//index into the missile list; clamped wherever it is used, as a restored value may not fit
	private int missile_id = 0;
	private int level = 0;
	private int quantity = 3;
	private boolean cursed = false;

	//the thrown weapons of the dungeon, by tier
	private static Class<?>[] missileList() {
		return Generator.Category.MISSILE.classes;
	}

	private void createMissile() {
		Class<?>[] list = missileList();
		Class<?> cls = list[Math.max( 0, Math.min( missile_id, list.length - 1 ) )];

		Item item = (Item) Reflection.newInstance( cls );
		if (!(item instanceof MissileWeapon)) return;
		MissileWeapon missile = (MissileWeapon) item;

		missile.level( level );
		missile.quantity( quantity );
		if (cursed) {
			missile.enchant( Weapon.Enchantment.randomCurse() );
		}
		missile.cursed = cursed;
		missile.identify();

		if (missile.collect()) {
			GLog.i( Messages.get( TestMissile.class, "obtained", missile.name(), quantity ) );
		} else {
			missile.doDrop( curUser != null ? curUser : Dungeon.hero );
		}
	}

	@Override
	public void execute( Hero hero, String action ) {
		super.execute( hero, action );

		//createMissile drops on curUser when the pack is full
		curUser = hero;
		curItem = this;

		if (action.equals( AC_GIVE )) {
			GameScene.show( new SettingsWindow() );
		}
	}

	private static final String ARMOR_ID = "missile_id";
	private static final String LEVEL    = "level";
	private static final String QUANTITY = "quantity";
	private static final String CURSED   = "is_cursed";

	@Override
	public void storeInBundle( Bundle bundle ) {
		super.storeInBundle( bundle );
		bundle.put( ARMOR_ID, missile_id );
		bundle.put( LEVEL, level );
		bundle.put( QUANTITY, quantity );
		bundle.put( CURSED, cursed );
	}

	@Override
	public void restoreFromBundle( Bundle bundle ) {
		super.restoreFromBundle( bundle );
		missile_id = bundle.getInt( ARMOR_ID );
		level = bundle.getInt( LEVEL );
		quantity = Math.max( 1, bundle.getInt( QUANTITY ) );
		cursed = bundle.getBoolean( CURSED );
	}

	public class SettingsWindow extends Window {

		private final int winW = TestUi.subWidth();

		private final Class<?>[] all = missileList();

		private final ArrayList<TestUi.SlotBtn> iconButtons = new ArrayList<>();
		private RenderedTextBlock t_selected;
		private TestUi.StepLevelBar levelBar;
		private TestUi.StepLevelBar quantityBar;
		private RedButton b_hub;
		private TestUi.ToggleBox c_curse;
		private RedButton b_create;

		public SettingsWindow() {
			super();

			missile_id = Math.max( 0, Math.min( missile_id, all.length - 1 ) );

			for (int i = 0; i < all.length; i++) {
				final int idx = i;
				TestUi.SlotBtn b = new TestUi.SlotBtn() {
					@Override
					public void onClick() {
						missile_id = idx;
						refreshIconHighlight();
						updateText();
						super.onClick();
					}
				};
				Item sample = (Item) Reflection.newInstance( all[i] );
				if (sample != null) {
					b.icon( new ItemSprite( sample ) );
				}
				b.setSelected( i == missile_id );
				add( b );
				iconButtons.add( b );
			}

			t_selected = PixelScene.renderTextBlock( "", 6 );
			t_selected.maxWidth( winW );
			t_selected.hardlight( TITLE_COLOR );
			add( t_selected );

			levelBar = new TestUi.StepLevelBar( level, 0, 10, new int[]{0, 3, 6, 10},
					new MissileSettingsConsumer( this, 0 ) );
			add( levelBar );

			quantityBar = new TestUi.StepLevelBar( "x", Messages.get( TestMissile.class, "quantity" ),
					quantity, 1, 50, new int[]{1, 3, 10, 50},
					new MissileSettingsConsumer( this, 1 ) );
			add( quantityBar );

			b_hub = TestUi.returnHubButton( this );
			add( b_hub );

			c_curse = new TestUi.ToggleBox( Messages.get( TestMissile.class, "curse_chk" ), 6 ) {
				@Override
				public void onClick() {
					super.onClick();
					cursed = checked();
				}
			};
			c_curse.checked( cursed );
			add( c_curse );

			b_create = new RedButton( Messages.get( TestMissile.class, "btn_create" ), 6 ) {
				@Override
				public void onClick() {
					createMissile();
				}
			};
			add( b_create );

			updateText();
		}

		//the level bar's value
		void applyLevel( int v ) {
			level = v;
		}

		//the quantity bar's value
		void applyQuantity( int v ) {
			quantity = v;
		}

		private void refreshIconHighlight() {
			for (int i = 0; i < iconButtons.size(); i++) {
				iconButtons.get( i ).setSelected( i == missile_id );
			}
		}

		private void updateText() {
			Item tmp = (Item) Reflection.newInstance( all[missile_id] );
			String title = tmp != null ? tmp.name() : "";
			t_selected.text( Messages.get( TestMissile.class, "selected_fmt", title ) );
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
			y = levelBar.bottom() + 2;

			quantityBar.setRect( 0, y, winW, 14 );
			y = quantityBar.bottom() + 3;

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
