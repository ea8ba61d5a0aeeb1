/*
 * Builds the hero window: five content panels (stats, paste, talents, traits, buffs) stacked at
 * the same origin, plus one icon tab per panel. Each tab's select() shows and activates its own
 * panel only while selected and records its position in the static lastIdx, so a new window
 * reopens on the last tab used. Window size depends on screen orientation, offset() relays out
 * four of the panels after the window moves, and the key bound to HERO_INFO closes the window.
 */
package com.obletra.shatteredpixeldungeon.windows;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.SPDAction;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.ui.Icons;
import com.obletra.shatteredpixeldungeon.ui.StatusPane;
import com.obletra.shatteredpixeldungeon.ui.TalentButton;
import com.obletra.shatteredpixeldungeon.ui.TalentsPane;
import com.obletra.shatteredpixeldungeon.ui.TraitUi;
import com.obletra.shatteredpixeldungeon.ui.Window;
import com.obletra.shatteredpixeldungeon.windows.hero.HeroBuffsTab;
import com.obletra.shatteredpixeldungeon.windows.hero.HeroPasteTab;
import com.obletra.shatteredpixeldungeon.windows.hero.HeroStatsTab;
import com.obletra.shatteredpixeldungeon.windows.hero.HeroTraitsTab;
import com.watabou.input.KeyBindings;
import com.watabou.input.KeyEvent;
import com.watabou.noosa.ColorBlock;
import com.watabou.noosa.ui.Component;

public class WndHero extends WndTabbed {

	public static final class StatsTab {
	}

	/**
	 * Fills its own bounds with a talent pane in UPGRADE mode, resized on every layout.
	 */
	public class TalentsTab extends Component {

		TalentsPane pane;

		@Override
		public void createChildren() {
			super.createChildren();
			add( pane = new TalentsPane(TalentButton.Mode.UPGRADE) );
		}

		@Override
		public void layout() {
			super.layout();
			pane.setRect(x, y, width, height);
		}
	}

	private HeroStatsTab stats;
	private HeroPasteTab pasteTab;
	private TalentsTab talents;
	private HeroTraitsTab traitsTab;
	private HeroBuffsTab buffs;

	/**
	 * Shared by all instances and set to 0–4 by the tab selections; the constructor clamps it
	 * before selecting.
	 */
	public static int lastIdx;

	public WndHero() {
		super();

		int w = 0;
		int h = 0;

		// Landscape clamps width to 198–208 and height to 106–114 from the camera size; a 300-wide
		// camera gives 276, capped to 208. Portrait clamps width to 120–128 and fixes height at
		// 150.
		if (PixelScene.landscape()) {

			w = Math.max(198, Math.min(208, PixelScene.uiCamera.width - 24));
			h = Math.max(106, Math.min(114, PixelScene.uiCamera.height - 34));

		} else {

			w = Math.max(120, Math.min(128, PixelScene.uiCamera.width - 12));
			h = 150;
		}

		resize(w, h);

		// The width is read through a supplier each time, so the panel sees the window's current
		// width.
		stats = new HeroStatsTab(() -> width);
		add( stats);
		pasteTab = new HeroPasteTab(this);
		add( pasteTab);
		pasteTab.setRect(0, 0, w, h);

		talents = new TalentsTab();
		add( talents );
		talents.setRect(0, 0, w, h);

		traitsTab = new HeroTraitsTab( this );
		add( traitsTab );
		traitsTab.setRect( 0, 0, w, h );

		buffs = new HeroBuffsTab(() -> width);
		add( buffs);
		buffs.setRect(0, 0, w, h);
		// Runs after setRect, once the buffs panel has its bounds.
		buffs.setupList();

		// Tabs are added in the order of the lastIdx values they set, 0 to 4, which is also the
		// index passed to select().
		add(new IconTab(Icons.get(Icons.RANKINGS) ) {
			@Override
			public void select(boolean value) {
				super.select( value );
				if (selected){
					lastIdx = 0;
					// The stats panel is initialized only when it goes from hidden to shown, not
					// on every selection.
					if (!getStatsTab(WndHero.this).visible){
						getStatsTab(WndHero.this).initialize();
					}
				}
				getStatsTab(WndHero.this).visible = getStatsTab(WndHero.this).active = selected;
			}
		});
		add(new IconTab(Icons.get(Icons.PASTE) ) {
			@Override
			public void select(boolean value) {
				super.select(value);
				if (selected) {
					lastIdx = 1;
					getPasteTab(WndHero.this).refresh();
				}
				getPasteTab(WndHero.this).visible = getPasteTab(WndHero.this).active = selected;
			}
		});
		add(new IconTab( Icons.get(Icons.TALENT) ) {
			@Override
			public void select(boolean value) {
				super.select( value );
				if (selected) lastIdx = 2;
				// Opening talents clears the status pane's talent blink.
				if (selected) StatusPane.talentBlink = 0;
				getTalentsTab(WndHero.this).visible = getTalentsTab(WndHero.this).active = selected;
			}
		});
		add(new IconTab(TraitUi.icon(0)) {
			private ColorBlock dot;

			@Override
			public void createChildren() {
				super.createChildren();
				add(dot = new ColorBlock(3, 3, 0xFF000000 | Window.TITLE_COLOR));
			}

			@Override
			public void layout() {
				super.layout();
				if (dot != null) {
					//marks the tab while trait picks are pending
					dot.visible = Dungeon.hero != null && Dungeon.hero.belongings != null
							&& Dungeon.hero.belongings.pendingTraitPicks > 0;
					// Places the 3×3 dot 7 pixels in from the tab's right edge and 4 down from its
					// top.
					dot.x = x + width - 7;
					dot.y = y + 4;
				}
			}

			@Override
			public void select(boolean value) {
				super.select(value);
				if (selected) {
					lastIdx = 3;
					getTraitsTab(WndHero.this).refresh();
				}
				getTraitsTab(WndHero.this).visible = getTraitsTab(WndHero.this).active = selected;
			}
		});
		add(new IconTab( Icons.get(Icons.BUFFS) ) {
			@Override
			public void select(boolean value) {
				super.select( value );
				if (selected) lastIdx = 4;
				getBuffsTab(WndHero.this).visible = getBuffsTab(WndHero.this).active = selected;
			}
		});

		layoutTabs();

		// Gives the talents panel the window's final size after the tabs are laid out, then
		// scrolls the pane so the bottom of its content is in view.
		talents.setRect(0, 0, width, height);

		talents.pane.scrollTo(0, talents.pane.content().height() - talents.pane.height());
		talents.layout();

		// Clamps the stored index to the tab range, so with five tabs a stale 7 selects tab 4.
		select(Math.max(0, Math.min(lastIdx, tabs.size()-1)));
	}

	/**
	 * These static accessors let the anonymous tab classes reach each panel through WndHero.this.
	 */
	public static HeroBuffsTab getBuffsTab(WndHero wndHero) {
		return wndHero.buffs;
	}

	public static HeroPasteTab getPasteTab(WndHero wndHero) {
		return wndHero.pasteTab;
	}

	public static HeroStatsTab getStatsTab(WndHero wndHero) {
		return wndHero.stats;
	}

	public static TalentsTab getTalentsTab(WndHero wndHero) {
		return wndHero.talents;
	}

	public static HeroTraitsTab getTraitsTab(WndHero wndHero) {
		return wndHero.traitsTab;
	}

	@Override
	public void offset(int xOffset, int yOffset) {
		super.offset(xOffset, yOffset);
		pasteTab.layout();
		talents.layout();
		traitsTab.layout();
		buffs.layout();
	}

	@Override
	public boolean onSignal(KeyEvent event) {
		// Pressing the HERO_INFO key while the window is open closes it and consumes the event;
		// any other key goes to the parent.
		if (event.pressed && KeyBindings.getActionForKey(event) == SPDAction.HERO_INFO) {
			onBackPressed();
			return true;
		}

		return super.onSignal(event);
	}
}
