/*
 * Builds the test-mode hub window. It has a quick bar of six shortcut buttons, four tab buttons
 * and a scrollable grid of tool buttons for the chosen tab. Each grid button comes from an Entry
 * that pairs a label, a static tool item and an action string. Clicking one hides the window and
 * calls the tool's execute with the current hero. Switching tabs builds a new window. The static
 * lastTab and lastUsed remember the open tab and the last entry pressed on each tab, so openLast
 * can reopen the same tab and highlight that entry.
 */
package com.obletra.shatteredpixeldungeon.custom.testmode;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.actors.buffs.Buff;
import com.obletra.shatteredpixeldungeon.actors.buffs.Hunger;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.custom.testmode.generator.DanmakuTestTool;
import com.obletra.shatteredpixeldungeon.custom.testmode.generator.LazyTest;
import com.obletra.shatteredpixeldungeon.custom.testmode.generator.TestArmor;
import com.obletra.shatteredpixeldungeon.custom.testmode.generator.TestArtifact;
import com.obletra.shatteredpixeldungeon.custom.testmode.generator.TestFirearm;
import com.obletra.shatteredpixeldungeon.custom.testmode.generator.TestForestRangerRewards;
import com.obletra.shatteredpixeldungeon.custom.testmode.generator.TestMaterial;
import com.obletra.shatteredpixeldungeon.custom.testmode.generator.TestMelee;
import com.obletra.shatteredpixeldungeon.custom.testmode.generator.TestMissile;
import com.obletra.shatteredpixeldungeon.custom.testmode.generator.TestPotion;
import com.obletra.shatteredpixeldungeon.custom.testmode.generator.TestRelic;
import com.obletra.shatteredpixeldungeon.custom.testmode.generator.TestRing;
import com.obletra.shatteredpixeldungeon.custom.testmode.generator.TestTrait;
import com.obletra.shatteredpixeldungeon.custom.testmode.generator.TestTrinket;
import com.obletra.shatteredpixeldungeon.effects.Speck;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.sprites.ItemSprite;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.sprites.newsprites.Firearms;
import com.obletra.shatteredpixeldungeon.ui.Icons;
import com.obletra.shatteredpixeldungeon.ui.RenderedTextBlock;
import com.obletra.shatteredpixeldungeon.ui.Window;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.ColorBlock;
import com.watabou.noosa.Image;
import com.watabou.noosa.TextureFilm;
import com.watabou.noosa.ui.Component;

import Easing2.Interpolation;

public class WndTestHub extends Window {

	// 记忆上次打开的分页
	public static int lastTab = 0;

	/**
	 * The tool items are created once, when the class loads, and every window built later reuses
	 * the same instances, both in its entries and in the quick bar.
	 */
	private static final TestMelee melee = new TestMelee();
	private static final TestArmor armor = new TestArmor();
	private static final TestFirearm firearm = new TestFirearm();
	private static final TestMissile missile = new TestMissile();
	private static final TestRing ring = new TestRing();
	private static final TestArtifact artifact = new TestArtifact();
	private static final TestTrinket trinket = new TestTrinket();
	private static final DanmakuTestTool danmaku = new DanmakuTestTool();
	private static final TestPotion potion = new TestPotion();
	private static final TestMaterial material = new TestMaterial();
	private static final LazyTest lazy = new LazyTest();
	private static final TestTrait trait = new TestTrait();
	private static final TestBuff buff = new TestBuff();
	private static final EnemyAttributeModifier enemyMod = new EnemyAttributeModifier();
	private static final ImmortalShieldAffecter immortal = new ImmortalShieldAffecter();
	private static final BackpackCleaner cleaner = new BackpackCleaner();
	private static final TimeReverser reverser = new TimeReverser();
	private static final TestForestRangerRewards rangerRewards = new TestForestRangerRewards();
	private static final TestRelic relicTool = new TestRelic();

	// 每个分页最近一次使用的条目索引
	private static final int[] lastUsed = new int[]{-1, -1, -1, -1};

	/**
	 * Returns the array itself, not a copy, so callers that change it also change which entry the
	 * next window highlights.
	 */
	public static int[] getLastUsed() {
		return lastUsed;
	}

	public static BackpackCleaner getCleaner() {
		return cleaner;
	}

	public static ImmortalShieldAffecter getImmortal() {
		return immortal;
	}

	/**
	 * Reopens the hub on whichever tab the last constructor call stored in lastTab.
	 */
	public static void openLast() {
		GameScene.show(new WndTestHub(lastTab));
	}

	/**
	 * Builds the whole layout in one pass from the top down: quick bar, tab row at y 19, then the
	 * button grid from y 35. The window is sized to fit at the end.
	 */
	public WndTestHub(int tab) {
		super();

		// Clamps out-of-range tabs, so 7 becomes 3 and -1 becomes 0. This keeps lastUsed indexing
		// in bounds, and the saved lastTab is always valid for openLast.
		int curTab = Math.max(0, Math.min(3, tab));
		lastTab = curTab;

		boolean landscape = PixelScene.landscape();
		int w = TestUi.hubWidth();

		if (landscape){
			//titlebar
			RenderedTextBlock title = PixelScene.renderTextBlock(Messages.get(WndTestHub.class, "title"), 7);
			title.hardlight(TITLE_COLOR);
			title.setPos(2, 6);
			PixelScene.align(title);
			add(title);

			// In landscape the quick bar starts at least at x 38, or 4 pixels right of the title
			// if that is wider, and takes the rest of the width.
			buildQuickBar(Math.max(38, title.right() + 4), 2, w - Math.max(38, title.right() + 4), 15, true);

		} else {
			buildQuickBar(0, 2, w, 15, false);
		}

		// 分页按钮（固定高度）
		int tabCount = 4;
		// Four tabs share the width with three 2-pixel gaps. For example, a width of 120 gives
		// (120 - 6) / 4 = 28.5 per tab.
		float tabW = ((w) - (tabCount - 1) * 2f) / tabCount;
		for (int i = 0; i < tabCount; i++) {
			final int tabIdx = i;
			String tabLbl = Messages.get(WndTestHub.class, "tab_" + i);
			TestUi.PillBtn tabBtn = new TestUi.PillBtn(tabLbl, 7) {
				@Override
				public void onClick() {
					// Clicking the tab that is already open does nothing. Any other tab closes
					// this window and builds a new one for that tab.
					if (tabIdx == curTab) return;
					hide();
					GameScene.show(new WndTestHub(tabIdx));
				}
			};
			tabBtn.setSelected(i == curTab);
			tabBtn.setRect(i * (tabW + 2), 19, tabW, 14);
			add(tabBtn);
		}

		// 当前分页的条目列表
		Entry[] list = entries(curTab);

		// 动作按钮区
		int cols = landscape ? 3 : 2;

		// Ceiling division. Tab 0's nine entries fill 3 rows in landscape (3 columns) and (9 + 1)
		// / 2 = 5 rows in portrait (2 columns).
		int rows = (list.length + cols - 1) / cols;

		int gap = 2;
		float gridPadTop = 3;
		float gridPadBot = 3;

		float btnH = 21;
		// The row step of 23 equals the button height plus the 2-pixel gap, which matches how
		// contentH counts the gaps between rows.
		float rowH = btnH + 2;
		// Example for 5 rows: 3 + 5 × 21 + 3 + 4 × 2 = 119.
		float contentH = gridPadTop + rows * btnH + gridPadBot + Math.max(0, rows - 1) * gap;
		float maxH = TestUi.maxWindowHeight();
		float topY = 35;
		// The pane shrinks to fit short content but never drops below 46 pixels, even when
		// maxWindowHeight leaves less room. Taller content scrolls inside it.
		float scrollH = Math.min(contentH, Math.max(46, maxH - topY - 2));

		ColorBlock backdrop = new ColorBlock(1, 1, 0xFF1A222E);
		add(backdrop);
		TestUi.setBlock(backdrop, 0, topY, w, scrollH);

		TestUi.ScrollBody body = new TestUi.ScrollBody();
		float pad = 2f;
		float gridW = w - pad * 2;
		float availW = gridW - 6f;
		// When the content is taller than the pane, the columns give up 3 more pixels of width.
		if (contentH > scrollH) availW -= 3f;
		float colW = (availW - gap * (cols - 1)) / cols;

		for (int i = 0; i < list.length; i++) {
			Entry entry = list[i];
			int col = i % cols;
			int row = i / cols;
			float gx = Interpolation.position(colW, gap, col, 3f);
			float gy = gridPadTop + row * rowH;

			final int idx = i;
			final Entry entryRef = entry;

			boolean hasConfig = entry.configAction != null;
			float configW = hasConfig ? 14 : 0;
			// Entries with a config action give 15 pixels of the column to a square settings
			// button: 14 pixels wide plus a 1-pixel gap.
			float actionW = hasConfig ? colW - configW - 1 : colW;

			TestUi.ActionBtn actionBtn = new TestUi.ActionBtn(entry.label, landscape ? 6 : 7){
				@Override
				public void onClick() {
					// The index is recorded before the window hides, so it is kept even when there
					// is no hero and nothing runs.
					lastUsed[curTab] = idx;
					hide();
					Hero hero = Dungeon.hero;
					if (hero != null) {
						entryRef.tool.execute(hero, entryRef.action);
					}
				}
			};
			Image bIcon = iconFor(entryRef.tool);
			// Only icons larger than 12 pixels are shrunk. The larger side is scaled down to 12,
			// so a 16-by-16 sprite gets a scale of 0.75. Smaller icons keep their size.
			if (bIcon.width() > 12f || bIcon.height() > 12f) {
				float s = 12f / Math.max(bIcon.width(), bIcon.height());
				bIcon.scale.set(s);
			}
			actionBtn.icon(bIcon);
			actionBtn.leftJustify = true;
			if (lastUsed[curTab] == i) actionBtn.textColor(0xFFFF44);
			actionBtn.setRect(gx, gy, actionW, btnH);
			body.add(actionBtn);

			if (hasConfig) {
				final int cidx = i;
				TestUi.ActionBtn configBtn = new TestUi.ActionBtn("", 6){
					@Override
					public void onClick() {
						// The config button shares its entry's index, so using it also highlights
						// the main button the next time the tab opens.
						lastUsed[curTab] = cidx;
						hide();
						Hero hero = Dungeon.hero;
						if (hero != null) {
							entryRef.tool.execute(hero, entryRef.configAction);
						}
					}
				};
				Image cIcon = Icons.get(Icons.PREFS);
				// The settings icon is always scaled so its larger side is 9 pixels, whether it
				// starts larger or smaller.
				cIcon.scale.set(9f / Math.max(cIcon.width(), cIcon.height()));
				configBtn.icon(cIcon);
				configBtn.setRect(gx + actionW + 1, gy, configW, btnH);
				body.add(configBtn);
			}
		}

		// The body takes the full content height, and the scroll pane built from it shows only
		// scrollH - 2 of it.
		body.setSize(gridW, contentH);

		Component scroll = new TestUi.ClickScrollPane(body);
		add(scroll);

		// The pane is inset 2 pixels from the sides and 1 pixel from the top and bottom of the
		// backdrop.
		scroll.setRect(pad, topY + 1, gridW, scrollH - 2);

		float totalH = topY + scrollH + 2;
		resize(w, (int) Math.ceil(totalH));
	}

	/**
	 * Lays out six equal buttons with 2-pixel gaps. Text labels appear only in landscape, and
	 * portrait shows icons alone.
	 */
	private void buildQuickBar(float x, float y, float w, float h, boolean landscape){
		int buttons = 6;
		float gap = 2;
		float btnW = (w - (buttons - 1) * gap) / buttons;

		Char hero = Dungeon.hero;
		// Read once when the window is built, to set the initial selected state of the immortal
		// toggle.
		boolean immOn = hero != null && hero.buff(ImmortalShieldAffecter.ImmortalShield.class) != null;

		for (int i = 0; i < buttons; i++) {
			String lbl;
			Image icon;
			if (i == 0) {
				lbl = landscape ? Messages.get(WndTestHub.class, "q_up") : "";
				icon = Icons.get(Icons.ENTER);
				icon.flipHorizontal = true;
			} else if (i == 1) {
				lbl = landscape ? Messages.get(WndTestHub.class, "q_down") : "";
				icon = Icons.get(Icons.ENTER);
			} else if (i == 2) {
				lbl = landscape ? Messages.get(WndTestHub.class, "q_view") : "";
				icon = new ItemSprite(ItemSpriteSheet.SCROLL_ISAZ);
			} else if (i == 3) {
				lbl = landscape ? Messages.get(WndTestHub.class, "q_heal") : "";
				icon = new ItemSprite(ItemSpriteSheet.POTION_CRIMSON);
			} else if (i == 4) {
				lbl = landscape ? Messages.get(WndTestHub.class, "q_immortal") : "";
				icon = new ItemSprite(ItemSpriteSheet.ROUND_SHIELD);
			} else {
				lbl = landscape ? Messages.get(WndTestHub.class, "q_clean") : "";
				icon = new ItemSprite(ItemSpriteSheet.BOMB);
			}

			final int slot = i;
			TestUi.PillBtn pb = new TestUi.PillBtn(lbl, 5){
				@Override
				public String hoverText() {
					switch (slot) {
						case 0: return Messages.get(WndTestHub.class, "qh_0");
						case 1: return Messages.get(WndTestHub.class, "qh_1");
						case 2: return Messages.get(WndTestHub.class, "qh_2");
						case 3: return Messages.get(WndTestHub.class, "qh_3");
						case 4: return Messages.get(WndTestHub.class, "qh_4");
						case 5: return Messages.get(WndTestHub.class, "qh_5");
						default: return Messages.get(WndTestHub.class, "qh_5");
					}
				}

				@Override
				public void onClick() {
					Hero hero = Dungeon.hero;
					// Every shortcut needs a hero, so clicks before one exists are ignored.
					if (hero == null) return;
					switch (slot){
						case 0:
							hide();
							SandboxOmniController.levelTeleporter.execute(hero, "ascend");
							break;
						case 1:
							hide();
							SandboxOmniController.levelTeleporter.execute(hero, "descend");
							break;
						case 2:
							hide();
							SandboxOmniController.levelTeleporter.execute(hero, "view");
							break;
						case 3:
							// Heals in place without closing the window. It restores HP to HT,
							// feeds 450 through the Hunger buff (adding it if absent) and plays a
							// healing burst only when the hero has a sprite.
							hero.HP = hero.HT;
							Buff.affect(hero, Hunger.class).satisfy(450f);
							if (hero.sprite != null) hero.sprite.emitter().burst(Speck.factory(Speck.HEALING), 6);
							GLog.p(Messages.get(WndTestHub.class, "msg_healed"));
							break;
						case 4:
							// Toggles without closing the window. The selected state is then read
							// back from the hero's actual buff rather than simply inverted.
							getImmortal().execute(hero, "switch");
							boolean now = hero.buff(ImmortalShieldAffecter.ImmortalShield.class) != null;
							setSelected(now);
							GLog.i(Messages.get(WndTestHub.class, now ? "msg_immortal_on" : "msg_immortal_off"));
							break;
						case 5:
							hide();
							getCleaner().execute(hero, "clear");
							break;
					}
				}
			};
			if (icon != null){
				// The icon's larger side is scaled to 8 pixels in landscape and 10 in portrait, up
				// or down.
				float iconSize = landscape ? 8 : 10;
				float s = iconSize / Math.max(icon.width(), icon.height());
				icon.scale.set(s);
				pb.icon(icon);
			}
			// Slot 4 shows on/off state. The view and heal buttons (slots 2 and 3) use a different
			// base colour from the rest.
			if (slot == 4){
				pb.setSelected(immOn);
			} else if (slot == 2 || slot == 3){
				pb.setColors(0xFF9BE7F5, 0xFFFF44);
			} else {
				pb.setColors(0xFFE2E8F0, 0xFFFF44);
			}
			pb.setRect(Interpolation.position(btnW, gap, i, x), y, btnW, h);
			add(pb);
		}
	}

	/**
	 * Firearm tools take a frame from a separate texture, the PISTOL frame of the Firearms film.
	 * Any other item gets its own ItemSprite.
	 */
	private static Image iconFor(Item item) {
		if (item instanceof TestFirearm) {
			Image img = new Image("fpd/png/itemsfire.png");
			TextureFilm film = Firearms.film;
			Interpolation.applyFrame(Firearms.PISTOL, film, img);
			return img;
		}
		return new ItemSprite(item);
	}

	/**
	 * The constructor clamps the tab first, so the default branch, which falls into tab 0, serves
	 * only other callers.
	 */
	private static Entry[] entries(int tab) {
		switch (tab) {
			case 0:
			default:
				return new Entry[]{
						new Entry(Messages.get(WndTestHub.class, "e_melee"), melee, "GIVE"),
						new Entry(Messages.get(WndTestHub.class, "e_armor"), armor, "GIVE"),
						new Entry(Messages.get(WndTestHub.class, "e_firearm"), firearm, "GIVE"),
						new Entry(Messages.get(WndTestHub.class, "e_missile"), missile, "GIVE"),
						new Entry(Messages.get(WndTestHub.class, "e_ring"), ring, "GIVE"),
						new Entry(Messages.get(WndTestHub.class, "e_artifact"), artifact, "GIVE"),
						new Entry(Messages.get(WndTestHub.class, "e_trinket"), trinket, "GIVE"),
						new Entry(Messages.get(WndTestHub.class, "e_relic"), relicTool, "GIVE"),
						new Entry(Messages.get(WndTestHub.class, "e_danmaku"), danmaku, "GIVE"),
				};
			case 1:
				return new Entry[]{
						new Entry(Messages.get(WndTestHub.class, "e_potion"), potion, "GIVE"),
						new Entry(Messages.get(WndTestHub.class, "e_material"), material, "GIVE"),
						new Entry(Messages.get(WndTestHub.class, "e_lazy"), lazy, "GIVE"),
				};
			// Most placers here pass a second action string, which becomes configAction and gives
			// their buttons a settings button.
			case 2:
				return new Entry[]{
						new Entry(Messages.get(WndTestHub.class, "e_mob"), SandboxOmniController.mobPlacer, "place", "set"),
						new Entry(Messages.get(WndTestHub.class, "e_trap"), SandboxOmniController.trapPlacer, "place", "set"),
						new Entry(Messages.get(WndTestHub.class, "e_veg"), SandboxOmniController.vegPlacer, "place", "select"),
						new Entry(Messages.get(WndTestHub.class, "e_room"), SandboxOmniController.roomPlacer, "place", "select"),
						new Entry(Messages.get(WndTestHub.class, "e_tp"), SandboxOmniController.levelTeleporter, "teleport", "interlevel_tp"),
						new Entry(Messages.get(WndTestHub.class, "e_subfloor"), SandboxOmniController.subFloorTool, "open"),
						new Entry(Messages.get(WndTestHub.class, "e_weather"), SandboxOmniController.weatherController, "USE"),
				};
			case 3:
				return new Entry[]{
						new Entry(Messages.get(WndTestHub.class, "e_trait"), trait, "GIVE"),
						new Entry(Messages.get(WndTestHub.class, "e_buff"), buff, "set"),
						new Entry(Messages.get(WndTestHub.class, "e_enemy"), enemyMod, "adjust"),
						new Entry(Messages.get(WndTestHub.class, "e_immortal"), immortal, "switch"),
						new Entry(Messages.get(WndTestHub.class, "e_cleaner"), cleaner, "clear"),
						new Entry(Messages.get(WndTestHub.class, "e_reverser"), reverser, "reverse_time"),
						new Entry(Messages.get(WndTestHub.class, "e_ranger"), rangerRewards, "GIVE"),
				};
		}
	}

	/**
	 * Holds one grid button's data. The label is the text shown, tool receives execute, action is
	 * sent on the main click, and a null configAction means no settings button.
	 */
	public static class Entry {
		final String label;
		final Item tool;
		final String action;
		final String configAction;

		public Entry(String label, Item tool, String action) {
			this(label, tool, action, null);
		}

		public Entry(String label, Item tool, String action, String configAction) {
			this.label = label;
			this.tool = tool;
			this.action = action;
			this.configAction = configAction;
		}
	}
}
