/*
 * Shows a catalog window where the hero spends paper scraps from the inventory to print a scroll,
 * with one tab for the twelve standard options and one for the twelve exotic ones. Clicks on tabs
 * and cells go through switchTab and selectIndex, which update the shared exoticTab and
 * selectedIdx and then call refreshAll. refreshAll recounts the scraps and pushes the current
 * option, selection and affordability to the header, tabs, cells, inspector card and print button.
 * The print button runs onPrintClicked, which consumes scraps and builds, identifies and hands
 * over the scroll through the static helpers. Each widget redraws by emptying its own layer group
 * and adding colored boxes, icons and text at absolute coordinates, and skips drawing when
 * Gdx.files is null or its size is zero.
 */
package com.obletra.shatteredpixeldungeon.windows;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.hero.Belongings;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.Speck;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.quest.GenericPaperScrap;
import com.obletra.shatteredpixeldungeon.items.scrolls.Scroll;
import com.obletra.shatteredpixeldungeon.items.scrolls.ScrollOfIdentify;
import com.obletra.shatteredpixeldungeon.items.scrolls.ScrollOfLullaby;
import com.obletra.shatteredpixeldungeon.items.scrolls.ScrollOfMagicMapping;
import com.obletra.shatteredpixeldungeon.items.scrolls.ScrollOfMirrorImage;
import com.obletra.shatteredpixeldungeon.items.scrolls.ScrollOfRage;
import com.obletra.shatteredpixeldungeon.items.scrolls.ScrollOfRecharging;
import com.obletra.shatteredpixeldungeon.items.scrolls.ScrollOfRemoveCurse;
import com.obletra.shatteredpixeldungeon.items.scrolls.ScrollOfRetribution;
import com.obletra.shatteredpixeldungeon.items.scrolls.ScrollOfTeleportation;
import com.obletra.shatteredpixeldungeon.items.scrolls.ScrollOfTerror;
import com.obletra.shatteredpixeldungeon.items.scrolls.ScrollOfTransmutation;
import com.obletra.shatteredpixeldungeon.items.scrolls.ScrollOfUpgrade;
import com.obletra.shatteredpixeldungeon.items.scrolls.exotic.ScrollOfAntiMagic;
import com.obletra.shatteredpixeldungeon.items.scrolls.exotic.ScrollOfChallenge;
import com.obletra.shatteredpixeldungeon.items.scrolls.exotic.ScrollOfDivination;
import com.obletra.shatteredpixeldungeon.items.scrolls.exotic.ScrollOfDread;
import com.obletra.shatteredpixeldungeon.items.scrolls.exotic.ScrollOfEnchantment;
import com.obletra.shatteredpixeldungeon.items.scrolls.exotic.ScrollOfForesight;
import com.obletra.shatteredpixeldungeon.items.scrolls.exotic.ScrollOfMetamorphosis;
import com.obletra.shatteredpixeldungeon.items.scrolls.exotic.ScrollOfMysticalEnergy;
import com.obletra.shatteredpixeldungeon.items.scrolls.exotic.ScrollOfPassage;
import com.obletra.shatteredpixeldungeon.items.scrolls.exotic.ScrollOfPrismaticImage;
import com.obletra.shatteredpixeldungeon.items.scrolls.exotic.ScrollOfPsionicBlast;
import com.obletra.shatteredpixeldungeon.items.scrolls.exotic.ScrollOfSirensSong;
import com.obletra.shatteredpixeldungeon.levels.newfeatures.ScrollPrinterTile;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.sprites.ItemSprite;
import com.obletra.shatteredpixeldungeon.sprites.ItemSpriteSheet;
import com.obletra.shatteredpixeldungeon.ui.Button;
import com.obletra.shatteredpixeldungeon.ui.RenderedTextBlock;
import com.obletra.shatteredpixeldungeon.ui.layout.GridBox;
import com.obletra.shatteredpixeldungeon.ui.layout.HBox;
import com.obletra.shatteredpixeldungeon.ui.layout.LayoutAlign;
import com.obletra.shatteredpixeldungeon.ui.layout.SafeWindow;
import com.obletra.shatteredpixeldungeon.ui.layout.VBox;
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.BitmapText;
import com.watabou.noosa.Camera;
import com.watabou.noosa.ColorBlock;
import com.watabou.noosa.Game;
import com.watabou.noosa.Gizmo;
import com.watabou.noosa.Group;
import com.watabou.noosa.Image;
import com.watabou.noosa.Visual;
import com.watabou.noosa.audio.Sample;
import com.watabou.noosa.ui.Component;
import com.watabou.utils.Reflection;

import com.badlogic.gdx.Gdx;

import java.util.ArrayList;

/**
 * 藏书阁卷轴印刷器 catalog window.
 */
public class WndScrollPrinter extends SafeWindow {

	/**
	 * Fixed once in the constructor; it picks the grid shape and also the font sizes, icon scales
	 * and card heights used later in every redraw.
	 */
	private final boolean landscape;
	private final int cols;
	private final int gridGap;
	private final int slotH;
	private final int winW;
	private final int innerW;
	/**
	 * Width of one catalog cell, derived from innerW, cols and gridGap so that a full row exactly
	 * fills the inner width, give or take the integer-division remainder.
	 */
	private final int slotW;

	/**
	 * These widgets stay null until buildBody runs, which is why refreshAll checks each of them
	 * before use.
	 */
	private HeaderBar headerBar;
	private CatalogTabButton tabStdBtn;
	private CatalogTabButton tabExoBtn;
	/**
	 * Holds one cell per STANDARD_OPTIONS entry; the same cells are reused for the exotic tab, so
	 * both catalogs must have the same length.
	 */
	private final ArrayList<CatalogCell> cells = new ArrayList<>();
	private InspectorCard inspectorCard;
	private PrintActionButton printBtn;

	private boolean exoticTab = false;
	/**
	 * Index into the active catalog; switchTab resets it to 0 so it always stays in range for the
	 * newly shown array.
	 */
	private int selectedIdx = 0;

	public WndScrollPrinter() {
		super(null);
		landscape = isLandscapeScreen();
		Camera uiCamera = PixelScene.uiCamera;
		// Falls back to a width of 160 when no UI camera exists yet, so the size math below still
		// gives usable numbers.
		int cameraWidth = uiCamera != null ? uiCamera.width : 160;
		if (landscape) {
			cols = 6;
			gridGap = 3;
			slotH = 22;
			// The window width is clamped to 176..206. For example, a camera width of 240 gives
			// 240 - 22 = 218, capped to 206; a width of 150 gives 128, raised to 176.
			winW = Math.max(176, Math.min(206, cameraWidth - 22));
		} else {
			cols = 4;
			gridGap = 2;
			slotH = 21;
			// Portrait clamps the width to 124..138; a camera width of 160 gives 150, capped to
			// 138.
			winW = Math.max(124, Math.min(138, cameraWidth - 10));
		}
		innerW = winW - 4;
		// Portrait example: winW 138 gives innerW 134, so slotW = (134 - 3 * 2) / 4 = 32.
		// Landscape with winW 206 gives innerW 202 and slotW = (202 - 5 * 3) / 6 = 31, the
		// fraction dropped.
		slotW = (innerW - (cols - 1) * gridGap) / cols;
		initLayout(winW, maxScreenHeight(10));
	}

	@Override
	public void buildBody(VBox body) {
		// Read once and passed to every widget; a widget built with false never adds its layer and
		// never draws, which leaves only state tracking.
		final boolean hasAssets = Gdx.files != null;
		body.pad(2).gap(3);

		headerBar = new HeaderBar(hasAssets);
		body.addItem(headerBar, innerW, 20, LayoutAlign.STRETCH);

		HBox tabsRow = new HBox();
		tabsRow.gap(3);
		tabStdBtn = new CatalogTabButton(hasAssets, false);
		tabExoBtn = new CatalogTabButton(hasAssets, true);
		tabsRow.addFlex(tabStdBtn, 1f, LayoutAlign.STRETCH);
		tabsRow.addFlex(tabExoBtn, 1f, LayoutAlign.STRETCH);
		body.addItem(tabsRow, innerW, 17, LayoutAlign.STRETCH);

		GridBox grid = new GridBox(cols);
		grid.gap(gridGap).cellSize(slotW, slotH);
		// Cleared first so that building the body again does not leave stale cells that refreshAll
		// would still try to update.
		cells.clear();
		// Cells are created from the standard array's length; refreshAll later indexes the exotic
		// array with the same indices.
		for (int i = 0; i < STANDARD_OPTIONS.length; i++) {
			CatalogCell cell = new CatalogCell(hasAssets, i);
			cell.setSize(slotW, slotH);
			cells.add(cell);
			grid.addItem(cell);
		}
		grid.pack();
		body.addItem(grid, LayoutAlign.CENTER);

		inspectorCard = new InspectorCard(hasAssets, innerW);
		body.addItem(inspectorCard, LayoutAlign.STRETCH);

		printBtn = new PrintActionButton(hasAssets);
		body.addItem(printBtn, innerW, 19, LayoutAlign.STRETCH);

		// Gives the freshly built widgets their first state; until then the cells have no option
		// and draw nothing.
		refreshAll();
	}

	/**
	 * The single place where window state reaches the widgets: it recounts scraps from the hero
	 * each time instead of caching them, so the display follows inventory changes made by
	 * printing.
	 */
	private void refreshAll() {
		int scraps = countHeroPaperScraps(Dungeon.hero);
		ScrollOption[] catalog = activeCatalog();
		ScrollOption curOpt = catalog[selectedIdx];
		// Affordability of the selected option drives the print button and the inspector card;
		// each cell below computes its own against its own cost.
		boolean affordable = scraps >= curOpt.scrapCost;

		if (headerBar != null) headerBar.refresh(scraps);
		if (tabStdBtn != null) tabStdBtn.refresh(!exoticTab);
		if (tabExoBtn != null) tabExoBtn.refresh(exoticTab);

		for (int i = 0; i < cells.size(); i++) {
			CatalogCell cell = cells.get(i);
			ScrollOption opt = catalog[i];
			cell.refresh(opt, exoticTab, i == selectedIdx, scraps >= opt.scrapCost);
		}

		if (inspectorCard != null) inspectorCard.syncAndRefresh(curOpt, exoticTab, scraps);
		if (printBtn != null) printBtn.refresh(curOpt, exoticTab, scraps, affordable);
		// Relayout only runs when assets are available, matching the widgets that skip drawing
		// without them.
		if (Gdx.files != null) relayout();
	}

	public void selectIndex(int index) {
		ScrollOption[] catalog = activeCatalog();
		// Out-of-range indices are ignored silently, with no sound and no state change.
		if (index < 0 || index >= catalog.length) return;
		if (Gdx.audio != null) Sample.INSTANCE.play("sounds/click.mp3");
		selectedIdx = index;
		refreshAll();
	}

	public void switchTab(boolean exotic) {
		// Clicking the tab that is already active does nothing, so the selection is not reset to
		// the first entry.
		if (exoticTab == exotic) return;
		if (Gdx.audio != null) Sample.INSTANCE.play("sounds/click.mp3");
		exoticTab = exotic;
		selectedIdx = 0;
		refreshAll();
	}

	/**
	 * On success the scraps are already consumed and the scroll is given to the hero; refreshAll
	 * then updates counts and affordability. On failure nothing changes apart from an altered
	 * click sound.
	 */
	private void onPrintClicked() {
		Hero hero = Dungeon.hero;
		Scroll printed = printScrollForHero(hero, activeCatalog()[selectedIdx]);
		if (printed != null) {
			if (Gdx.audio != null) {
				Sample.INSTANCE.play("sounds/read.mp3");
				if (hero.sprite != null) {
					hero.sprite.emitter().burst(Speck.factory(102), 6);
				}
				// The log line is written only inside the audio check, so without audio the scroll
				// is printed without any message.
				GLog.p(Messages.get(WndScrollPrinter.class, "printed_msg", printed.name()));
			}
			refreshAll();
		} else {
			if (Gdx.audio != null) Sample.INSTANCE.play("sounds/click.mp3", 1f, 0.7f);
		}
	}

	private ScrollOption[] activeCatalog() {
		return exoticTab ? EXOTIC_OPTIONS : STANDARD_OPTIONS;
	}

	/**
	 * Sums the quantities of every paper-scrap stack the belongings report; a null hero or null
	 * belongings gives 0.
	 */
	public static int countHeroPaperScraps(Hero hero) {
		int total = 0;
		if (hero != null) {
			Belongings belongings = hero.belongings;
			if (belongings != null) {
				for (GenericPaperScrap scrap : belongings.getAllItems(GenericPaperScrap.class)) {
					total += scrap.quantity();
				}
			}
		}
		return total;
	}

	/**
	 * Removes count scraps across stacks. A count of zero or below succeeds without touching the
	 * inventory, and the total is checked first, so a shortfall returns false before any stack is
	 * changed.
	 */
	public static boolean consumeHeroPaperScraps(Hero hero, int count) {
		if (count <= 0) return true;
		if (countHeroPaperScraps(hero) < count) return false;

		for (GenericPaperScrap scrap : hero.belongings.getAllItems(GenericPaperScrap.class)) {
			if (count <= 0) break;
			// Example: stacks of 3 and 2 with a cost of 4. The first stack gives 3 and is detached
			// whole, leaving 1; the second gives 1 and drops to quantity 1.
			int take = Math.min(count, scrap.quantity());
			// A stack that would reach zero is detached from the backpack instead of being left
			// behind with quantity 0.
			if (take >= scrap.quantity()) {
				scrap.detachAll(hero.belongings.backpack);
			} else {
				scrap.quantity(scrap.quantity() - take);
			}
			count -= take;
		}
		// Refreshes the quickslots, since a scrap stack shown there may have shrunk or gone.
		Item.updateQuickslot();
		return count == 0;
	}

	/**
	 * Returns the printed scroll, or null when the hero or option is missing, the scraps do not
	 * cover the cost, or the scroll class cannot be instantiated.
	 */
	public static Scroll printScrollForHero(Hero hero, ScrollOption option) {
		if (hero == null || option == null) return null;
		// Scraps are taken before the scroll is created.
		if (!consumeHeroPaperScraps(hero, option.scrapCost)) return null;

		Scroll scroll = Reflection.newInstance(option.scrollClass);
		if (scroll == null) return null;
		// The scroll is identified only when Gdx.files and Dungeon.hero are both set. Otherwise it is
		// anonymized.
		if (Gdx.files != null && Dungeon.hero != null) {
			scroll.identify(false);
		} else {
			scroll.anonymize();
		}
		// The scroll goes into the backpack when possible; otherwise it is dropped on the hero's
		// cell, if a level is loaded.
		if (!scroll.collect(hero.belongings.backpack) && Dungeon.level != null) {
			Dungeon.level.drop(scroll, hero.pos);
		}
		return scroll;
	}

	/**
	 * One immutable catalog entry: the scroll class to instantiate, the icon frame for
	 * scrollRuneIcon, the scrap price, and a message key for a short description.
	 */
	public static final class ScrollOption {
		public final Class<? extends Scroll> scrollClass;
		public final int iconId;
		public final int scrapCost;
		public final String briefKey;

		public ScrollOption(Class<? extends Scroll> scrollClass, int iconId, int scrapCost, String briefKey) {
			this.scrollClass = scrollClass;
			this.iconId = iconId;
			this.scrapCost = scrapCost;
			this.briefKey = briefKey;
		}
	}

	/**
	 * Costs are 1 for most entries, 2 for transmutation and 4 for upgrade; the cell's cost
	 * coloring uses the thresholds 2 and 4 to tell these tiers apart.
	 */
	public static final ScrollOption STANDARD_OPTIONS[] = {
			new ScrollOption(ScrollOfIdentify.class, ItemSpriteSheet.Icons.SCROLL_IDENTIFY, 1, "brief_identify"),
			new ScrollOption(ScrollOfRemoveCurse.class, ItemSpriteSheet.Icons.SCROLL_REMCURSE, 1, "brief_remcurse"),
			new ScrollOption(ScrollOfMagicMapping.class, ItemSpriteSheet.Icons.SCROLL_MAGICMAP, 1, "brief_magicmap"),
			new ScrollOption(ScrollOfTeleportation.class, ItemSpriteSheet.Icons.SCROLL_TELEPORT, 1, "brief_teleport"),
			new ScrollOption(ScrollOfRecharging.class, ItemSpriteSheet.Icons.SCROLL_RECHARGE, 1, "brief_recharge"),
			new ScrollOption(ScrollOfMirrorImage.class, ItemSpriteSheet.Icons.SCROLL_MIRRORIMG, 1, "brief_mirrorimg"),
			new ScrollOption(ScrollOfLullaby.class, ItemSpriteSheet.Icons.SCROLL_LULLABY, 1, "brief_lullaby"),
			new ScrollOption(ScrollOfRage.class, ItemSpriteSheet.Icons.SCROLL_RAGE, 1, "brief_rage"),
			new ScrollOption(ScrollOfTerror.class, ItemSpriteSheet.Icons.SCROLL_TERROR, 1, "brief_terror"),
			new ScrollOption(ScrollOfRetribution.class, ItemSpriteSheet.Icons.SCROLL_RETRIB, 1, "brief_retrib"),
			new ScrollOption(ScrollOfTransmutation.class, ItemSpriteSheet.Icons.SCROLL_TRANSMUTE, 2, "brief_transmute"),
			new ScrollOption(ScrollOfUpgrade.class, ItemSpriteSheet.Icons.SCROLL_UPGRADE, 4, "brief_upgrade")
	};

	/**
	 * Every exotic entry costs 2 scraps and sits at the same index as a cell built from the
	 * standard array.
	 */
	public static final ScrollOption EXOTIC_OPTIONS[] = {
			new ScrollOption(ScrollOfDivination.class, ItemSpriteSheet.Icons.SCROLL_DIVINATE, 2, "brief_divinate"),
			new ScrollOption(ScrollOfAntiMagic.class, ItemSpriteSheet.Icons.SCROLL_ANTIMAGIC, 2, "brief_antimagic"),
			new ScrollOption(ScrollOfForesight.class, ItemSpriteSheet.Icons.SCROLL_FORESIGHT, 2, "brief_foresight"),
			new ScrollOption(ScrollOfPassage.class, ItemSpriteSheet.Icons.SCROLL_PASSAGE, 2, "brief_passage"),
			new ScrollOption(ScrollOfMysticalEnergy.class, ItemSpriteSheet.Icons.SCROLL_MYSTENRG, 2, "brief_mystenrg"),
			new ScrollOption(ScrollOfPrismaticImage.class, ItemSpriteSheet.Icons.SCROLL_PRISIMG, 2, "brief_prisimg"),
			new ScrollOption(ScrollOfSirensSong.class, ItemSpriteSheet.Icons.SCROLL_SIREN, 2, "brief_siren"),
			new ScrollOption(ScrollOfChallenge.class, ItemSpriteSheet.Icons.SCROLL_CHALLENGE, 2, "brief_challenge"),
			new ScrollOption(ScrollOfDread.class, ItemSpriteSheet.Icons.SCROLL_DREAD, 2, "brief_dread"),
			new ScrollOption(ScrollOfPsionicBlast.class, ItemSpriteSheet.Icons.SCROLL_PSIBLAST, 2, "brief_psiblast"),
			new ScrollOption(ScrollOfMetamorphosis.class, ItemSpriteSheet.Icons.SCROLL_METAMORPH, 2, "brief_metamorph"),
			new ScrollOption(ScrollOfEnchantment.class, ItemSpriteSheet.Icons.SCROLL_ENCHANT, 2, "brief_enchant")
	};

	public static final class IconsHelper {

		public static Image itemSprite(int iconId, float targetHeight) {
			// Returns null when Gdx.audio is null. Every caller checks for null before placing the
			// icon.
			if (Gdx.audio == null) {
				return null;
			}
			ItemSprite icon = new ItemSprite(iconId);
			float srcHeight = Math.max(icon.width(), icon.height());
			// Scales uniformly so the larger side matches targetHeight; for example, a sprite 16
			// tall with a target of 10 gets scale 0.625. A zero size on either side leaves the
			// scale untouched.
			if (srcHeight > 0f && targetHeight > 0f) icon.scale.set(targetHeight / srcHeight);
			return icon;
		}

		public static Image scrollRuneIcon(int scrollIcon) {
			if (Gdx.audio == null) {
				return null;
			}
			// Builds a plain image from the item icon sheet and selects the frame for the given
			// icon id; unlike itemSprite it is not rescaled here.
			Image icon = new Image("sprites/item_icons.png");
			icon.frame(ItemSpriteSheet.Icons.film.get(scrollIcon));
			return icon;
		}
	}

	/**
	 * Adds a solid color rectangle at absolute coordinates; a zero or negative width or height
	 * adds nothing, which covers cases such as width - 2 on a tiny widget.
	 */
	private static void addBox(Group parent, float x, float y, float w, float h, int color) {
		if (w <= 0 || h <= 0) return;
		Visual box = new ColorBlock(w, h, color);
		box.x = x;
		box.y = y;
		parent.add(box);
	}

	private static void clearGroup(Group group) {
		// Destroys each member from a snapshot before clearing, so the visuals from the previous
		// redraw are released instead of piling up on every refresh.
		for (Gizmo gizmo : group.membersSnapshot()) {
			if (gizmo != null) gizmo.destroy();
		}
		group.clear();
	}

	/**
	 * Top bar with the printer icon, the title and a scrap-count badge, drawn into its own layer.
	 */
	public final class HeaderBar extends Component {
		private final Group layer = new Group();
		private final boolean hasAssets;

		public HeaderBar(boolean hasAssets) {
			this.hasAssets = hasAssets;
			if (hasAssets) add(layer);
		}

		@Override
		public void layout() {
			super.layout();
			// On layout the scrap count is read again from the hero instead of being stored, so a
			// resize draws the current number.
			refresh(countHeroPaperScraps(Dungeon.hero));
		}

		public void refresh(int scraps) {
			// Skips drawing until the bar has a real size; refreshAll may call it before layout
			// has given it one.
			if (!hasAssets || width <= 0 || height <= 0) return;
			clearGroup(layer);
			LibraryThemePalette p = LibraryThemePalette.current();
			// The background is one pixel shorter than the bar and that last row becomes the
			// divider line.
			addBox(layer, x, y, width, height - 1, p.headerBg);
			addBox(layer, x, y + height - 1, width, 1, p.headerDivider);

			float txtX = x + 3;
			Image runeBox = ScrollPrinterTile.createIcon();
			if (runeBox != null) {
				runeBox.x = x + 2.5f;
				runeBox.y = y + (height - 1 - runeBox.height()) / 2f;
				PixelScene.align(runeBox);
				layer.add(runeBox);
				txtX = runeBox.x + runeBox.width() + 5;
			}

			RenderedTextBlock title = PixelScene.renderTextBlock(Messages.get(WndScrollPrinter.class, "title"), landscape ? 8 : 7);
			title.hardlight(p.titleColor);
			title.setPos(txtX, y + (height - 1 - title.height()) / 2f);
			PixelScene.align(title);
			layer.add(title);

			RenderedTextBlock badge = PixelScene.renderTextBlock(Messages.get(WndScrollPrinter.class, "scraps_badge", scraps), 6);
			// The mask drops the top byte of the palette color, so only the RGB part reaches
			// hardlight.
			badge.hardlight(scraps > 0 ? (p.accentText & 0xffffff) : p.mutedText);
			Image badgeIcon = IconsHelper.itemSprite(ItemSpriteSheet.TORN_PAGE, 9);
			float badgeIconW = badgeIcon == null ? 0f : badgeIcon.width() + 3f;
			// Badge width is icon width plus 3, plus text width, plus 9 of padding. For example,
			// an icon 9 wide and text 20 wide give 12 + 20 + 9 = 41, placed 2 pixels in from the
			// right edge.
			float badgeW = badgeIconW + badge.width() + 9f;
			float badgeX = x + width - badgeW - 2f;
			float badgeY = y + (height - 1f - 14f) / 2f;
			// Two boxes form a one-pixel border: the outer one in the border color and the inner
			// one, inset by 1, in the fill color, both switching to the disabled colors at zero
			// scraps.
			addBox(layer, badgeX, badgeY, badgeW, 14f, scraps > 0 ? p.accentBorder : p.btnDisBorder);
			addBox(layer, badgeX + 1f, badgeY + 1f, badgeW - 2f, 12f, scraps > 0 ? p.accentFill : p.btnDisFill);

			float nextX = badgeX + 4f;
			if (badgeIcon != null) {
				if (scraps > 0) {
					badgeIcon.hardlight(p.accentText & 0xffffff);
				} else {
					badgeIcon.alpha(0.5f);
				}
				badgeIcon.x = nextX;
				badgeIcon.y = badgeY + (14f - badgeIcon.height()) / 2f;
				PixelScene.align(badgeIcon);
				layer.add(badgeIcon);
				nextX += badgeIcon.width() + 3f;
			}
			badge.setPos(nextX, badgeY + (14f - badge.height()) / 2f);
			PixelScene.align(badge);
			layer.add(badge);
		}
	}

	/**
	 * One of the two catalog tabs; forExotic fixes which catalog it selects, and isActive records
	 * the last state it was drawn with.
	 */
	public final class CatalogTabButton extends Button {
		private final Group layer = new Group();
		private final boolean hasAssets;
		private final boolean forExotic;
		private boolean isActive;

		public CatalogTabButton(boolean hasAssets, boolean forExotic) {
			this.hasAssets = hasAssets;
			this.forExotic = forExotic;
			if (hasAssets) add(layer);
		}

		@Override
		public void layout() {
			super.layout();
			// Works out its own active state from the window's exoticTab, so a relayout stays
			// consistent without refreshAll.
			refresh(forExotic == exoticTab);
		}

		@Override
		public void onClick() {
			switchTab(forExotic);
		}

		public void refresh(boolean active) {
			isActive = active;
			if (!hasAssets || width <= 0 || height <= 0) return;
			clearGroup(layer);
			LibraryThemePalette p = LibraryThemePalette.current();
			int tabBd;
			int tabBg;
			int tabHi;
			int tabTxt;
			// The active tab uses the exotic or accent colors depending on its catalog; the
			// inactive one uses the disabled colors, and its highlight value is never drawn.
			if (active) {
				tabBd = forExotic ? p.exoticBorder : p.accentBorder;
				tabBg = forExotic ? p.exoticFill : p.accentFill;
				tabHi = forExotic ? p.exoticBorder : p.accentBorder;
				tabTxt = (forExotic ? p.exoticText : p.accentText) & 0xffffff;
			} else {
				tabBd = p.btnDisBorder;
				tabBg = p.btnDisFill;
				tabHi = 0;
				tabTxt = p.mutedText;
			}

			addBox(layer, x, y, width, height, tabBd);
			addBox(layer, x + 1, y + 1, width - 2, height - 2, tabBg);
			// The active tab gets a two-pixel strip along its bottom edge.
			if (active) addBox(layer, x + 1, y + height - 2, width - 2, 2, tabHi);

			String label = Messages.get(WndScrollPrinter.class, forExotic ? "tab_exotic" : "tab_standard");
			RenderedTextBlock txt = PixelScene.renderTextBlock(label, 6);
			txt.hardlight(tabTxt);

			Image tabIcon = IconsHelper.itemSprite(
					forExotic ? ItemSpriteSheet.EXOTIC_KAUNAN : ItemSpriteSheet.SCROLL_KAUNAN, 10);
			float contentW = txt.width() + (tabIcon == null ? 0f : tabIcon.width() + 3f);
			// Icon and label are centered together, but never start closer than 3 pixels to the
			// left edge when they are wider than the tab.
			float startX = x + Math.max(3f, (width - contentW) / 2f);

			if (tabIcon != null) {
				if (!active) tabIcon.alpha(0.45f);
				tabIcon.x = startX;
				tabIcon.y = y + (height - 1 - tabIcon.height()) / 2f;
				PixelScene.align(tabIcon);
				layer.add(tabIcon);
				startX += tabIcon.width() + 3f;
			}
			txt.setPos(startX, y + (height - 1 - txt.height()) / 2f);
			PixelScene.align(txt);
			layer.add(txt);
		}
	}

	/**
	 * One catalog slot; it keeps its fixed index and takes whichever option refreshAll gives it,
	 * so the same cell shows a standard or an exotic entry.
	 */
	public final class CatalogCell extends Button {
		private final Group layer = new Group();
		private final boolean hasAssets;
		private final int index;
		private ScrollOption currentOpt;
		private boolean isExotic;
		private boolean isSelected;
		private boolean affordable;

		public CatalogCell(boolean hasAssets, int index) {
			this.hasAssets = hasAssets;
			this.index = index;
			if (hasAssets) add(layer);
		}

		@Override
		public void layout() {
			super.layout();
			// Before the first refresh there is no option, so layout draws nothing; afterwards it
			// redraws with the last stored arguments.
			if (currentOpt != null) {
				refresh(currentOpt, isExotic, isSelected, affordable);
			}
		}

		@Override
		public void onClick() {
			selectIndex(index);
		}

		public void refresh(ScrollOption option, boolean exotic, boolean selected, boolean ok) {
			currentOpt = option;
			isExotic = exotic;
			isSelected = selected;
			affordable = ok;
			// The arguments are stored before the size check, so a later layout can still draw
			// them.
			if (!hasAssets || width <= 0 || height <= 0) return;
			clearGroup(layer);
			LibraryThemePalette p = LibraryThemePalette.current();

			int tileBd;
			int tileBg;
			int tileHi;
			// The cases are checked in order: selected wins over affordable, which wins over
			// unaffordable; a selected cell keeps its highlight colors even when too expensive.
			if (selected) {
				tileBd = exotic ? p.exoticBorder : p.accentBorder;
				tileBg = exotic ? p.exoticFill : p.accentFill;
				tileHi = exotic ? p.exoticShine : p.accentShine;
			} else if (ok) {
				tileBd = exotic ? p.exoticPreviewBorder : p.keycapBorder;
				tileBg = p.keycapFill;
				tileHi = p.btnSecShine;
			} else {
				tileBd = p.keycapDisabledBorder;
				tileBg = p.keycapDisabledFill;
				tileHi = 0x14FFFFFF;
			}

			addBox(layer, x, y, width, height, tileBd);
			// The larger inset on a selected cell leaves a thicker border around its fill.
			float inset = selected ? 1.5f : 1f;
			addBox(layer, x + inset, y + inset, width - inset * 2f, height - inset * 2f, tileBg);
			addBox(layer, x + inset, y + inset, width - inset * 2f, 1f, tileHi);

			Image icon = IconsHelper.scrollRuneIcon(option.iconId);
			if (icon != null) {
				icon.scale.set(landscape ? 1.35f : 1.25f);
				icon.x = x + (landscape ? 5f : 3.5f);
				icon.y = y + (height - icon.height()) / 2f;
				// The icon is dimmed only when the cell is both unaffordable and unselected.
				if (!ok && !selected) icon.alpha(0.38f);
				PixelScene.align(icon);
				layer.add(icon);
			}

			int costColor;
			// The cost text color follows the same order: unaffordable first, then selected, then
			// the cost tiers of 4 and above and of 2 and above, else the body color.
			if (!ok) {
				costColor = selected ? 0xFCA5A5 : p.btnDisText;
			} else if (selected) {
				costColor = (exotic ? p.exoticText : p.accentText) & 0xffffff;
			} else if (option.scrapCost >= 4) {
				costColor = 0xFDE68A;
			} else if (option.scrapCost >= 2) {
				costColor = (exotic ? p.exoticText : p.titleColor) & 0xffffff;
			} else {
				costColor = p.bodyText;
			}

			// Uses the bitmap pixel font when it is loaded and a rendered text block otherwise;
			// both right-align the text and center it vertically.
			if (PixelScene.pixelFont != null) {
				BitmapText cost = new BitmapText("x" + option.scrapCost, PixelScene.pixelFont);
				cost.measure();
				cost.hardlight(costColor);
				cost.x = x + width - cost.width() - (landscape ? 4f : 3f);
				// The bitmap text is centered on its baseline rather than its full height.
				cost.y = y + (height - cost.baseLine()) / 2f;
				PixelScene.align(cost);
				layer.add(cost);
			} else {
				RenderedTextBlock cost = PixelScene.renderTextBlock("x" + option.scrapCost, 5);
				cost.hardlight(costColor);
				cost.setPos(x + width - cost.width() - 3f, y + (height - cost.height()) / 2f);
				PixelScene.align(cost);
				layer.add(cost);
			}
		}
	}

	/**
	 * Shows the selected scroll in detail: a preview slot, name, cost chip and short description.
	 * Its height grows to fit the description.
	 */
	public final class InspectorCard extends Button {
		private final Group layer = new Group();
		private final boolean hasAssets;
		private final float cardWidth;
		/**
		 * Starts on the first standard option so rebuildVisuals has something to draw if layout
		 * runs before syncAndRefresh.
		 */
		private ScrollOption curOpt = STANDARD_OPTIONS[0];
		private int haveScraps = 0;
		private boolean isExotic = false;

		public InspectorCard(boolean hasAssets, float cardWidth) {
			this.hasAssets = hasAssets;
			this.cardWidth = cardWidth;
			if (hasAssets) add(layer);
			setSize(cardWidth, landscape ? 48f : 52f);
		}

		private float computeContentWidth() {
			// The 42 pixels are the same ones rebuildVisuals takes from the width: 6 left margin,
			// 26 preview slot, 5 gap and 5 right padding, with a floor of 60.
			return Math.max(60f, cardWidth - 42f);
		}

		@Override
		public void layout() {
			super.layout();
			if (!hasAssets || width <= 0 || height <= 0) return;
			rebuildVisuals();
		}

		@Override
		public void onClick() {
			if (Gdx.audio != null && curOpt != null) {
				// Opens an info window for a fresh, identified instance of the scroll; that
				// instance only feeds the info window and is not added to the inventory.
				Scroll preview = Reflection.newInstance(curOpt.scrollClass);
				if (preview != null) {
					preview.identify(false);
					Sample.INSTANCE.play("sounds/click.mp3");
					GameScene.show(new WndInfoItem(preview));
				}
			}
		}

		/**
		 * Measures the layout with probe text blocks sized exactly as rebuildVisuals sizes them,
		 * then sets the card height and redraws.
		 */
		public void syncAndRefresh(ScrollOption opt, boolean exotic, int scraps) {
			curOpt = opt;
			isExotic = exotic;
			haveScraps = scraps;

			float minH = landscape ? 48f : 52f;
			if (!hasAssets) {
				setSize(cardWidth, minH);
				return;
			}

			float maxContentW = computeContentWidth();
			RenderedTextBlock costProbe = PixelScene.renderTextBlock(Messages.get(WndScrollPrinter.class, "cost_chip", opt.scrapCost), 5);
			float costBoxW = costProbe.width() + 6f;
			RenderedTextBlock nameProbe = PixelScene.renderTextBlock(resolveScrollTitle(opt), 7);
			nameProbe.maxWidth((int) Math.max(36f, maxContentW - costBoxW - 4f));
			float nameH = Math.max(11f, nameProbe.height());
			// Mirrors the vertical stack in rebuildVisuals: 5 top offset, name height, 2.5 gap, 1
			// divider, 2.5 gap. A name height of 11 gives 11 + 5 + 2.5 + 1 + 2.5 = 22.
			float descTop = nameH + 5f + 2.5f + 1f + 2.5f;
			int descSize = landscape ? 6 : 5;
			RenderedTextBlock descProbe = PixelScene.renderTextBlock(resolveCompactDesc(opt), descSize);
			descProbe.maxWidth((int) maxContentW);
			// Example: a description 18 tall with descTop 22 needs ceil(18 + 22 + 5.5) = 46; in
			// landscape the minimum of 48 wins, in portrait 52.
			float neededH = Math.max(minH, Math.max(38f, (float) Math.ceil(descProbe.height() + descTop + 5.5f)));
			// The probes were only used for measuring, so they are destroyed instead of being
			// added to the layer.
			costProbe.destroy();
			nameProbe.destroy();
			descProbe.destroy();

			setSize(cardWidth, neededH);
			if (width > 0 && height > 0) {
				rebuildVisuals();
			}
		}

		private void rebuildVisuals() {
			clearGroup(layer);
			LibraryThemePalette p = LibraryThemePalette.current();

			boolean ok = haveScraps >= curOpt.scrapCost;
			int bdCol = ok ? (isExotic ? p.exoticBorder : p.cardBorder) : p.btnDisBorder;
			// A two-pixel strip on the left edge takes the accent or exotic color when affordable
			// and a fixed color otherwise.
			int tickCol = ok ? (isExotic ? p.exoticBorder : p.accentBorder) : 0xFFF87171;
			addBox(layer, x, y, width, height, bdCol);
			addBox(layer, x + 1, y + 1, width - 2, height - 2, p.cardBg);
			addBox(layer, x + 1, y + 1, 2, height - 2, tickCol);

			float pvX = x + 6f;
			float slotOuter = 26f;
			// The 26-pixel preview slot is centered vertically whatever height the card ends up
			// with.
			float pvY = y + (height - slotOuter) / 2f;
			float slotInnerPad = 1f;
			float slotInner = slotOuter - slotInnerPad * 2f;
			addBox(layer, pvX, pvY, slotOuter, slotOuter, isExotic ? p.exoticPreviewBorder : p.previewSlotBorder);
			addBox(layer, pvX + slotInnerPad, pvY + slotInnerPad, slotInner, slotInner, p.previewSlotBg);
			// The scroll sprite is scaled to 16, the 24 inner size minus 8, and nudged one pixel
			// left and down from center.
			Image kaunan = IconsHelper.itemSprite(isExotic ? ItemSpriteSheet.EXOTIC_KAUNAN : ItemSpriteSheet.SCROLL_KAUNAN, slotInner - 8f);
			if (kaunan != null) {
				kaunan.x = pvX + (slotOuter - kaunan.width()) / 2f - 1f;
				kaunan.y = pvY + (slotOuter - kaunan.height()) / 2f + 1f;
				PixelScene.align(kaunan);
				layer.add(kaunan);
			}
			Image rune = IconsHelper.scrollRuneIcon(curOpt.iconId);
			if (rune != null) {
				// The rune icon sits in the top-right corner of the preview slot, 2 pixels in from
				// each edge.
				rune.x = pvX + slotOuter - rune.width() - 2f;
				rune.y = pvY + 2f;
				PixelScene.align(rune);
				layer.add(rune);
			}

			float contentX = pvX + slotOuter + 5f;
			float rightPad = 5f;
			// With width equal to cardWidth this matches computeContentWidth, so the drawn text
			// wraps exactly as the probes measured it.
			float contentW = Math.max(60f, x + width - rightPad - contentX);
			float topY = y + 5f;

			RenderedTextBlock costChip = PixelScene.renderTextBlock(Messages.get(WndScrollPrinter.class, "cost_chip", curOpt.scrapCost), 5);
			costChip.hardlight(ok ? (isExotic ? p.exoticText : p.accentText) & 0xffffff : 0xFCA5A5);
			float costW = costChip.width() + 6f;
			// The cost chip is right-aligned at the top and is 11 tall; the name is then kept
			// clear of it.
			float costX = x + width - rightPad - costW;
			float costY = topY;
			addBox(layer, costX, costY, costW, 11f, ok ? (isExotic ? p.exoticBorder : p.accentBorder) : 0xFF7F1D1D);
			addBox(layer, costX + 1f, costY + 1f, costW - 2f, 9f, ok ? (isExotic ? p.exoticFill : p.accentFill) : 0xFF28141A);
			costChip.setPos(costX + 3f, costY + (11f - costChip.height()) / 2f);
			PixelScene.align(costChip);
			layer.add(costChip);

			RenderedTextBlock name = PixelScene.renderTextBlock(resolveScrollTitle(curOpt), 7);
			// The name wraps to the width left beside the chip, never narrower than 36.
			name.maxWidth((int) Math.max(36f, contentW - costW - 4f));
			name.hardlight((isExotic ? p.exoticText : p.titleColor) & 0xffffff);
			name.setPos(contentX, topY + Math.max(0f, (11f - name.height()) / 2f));
			PixelScene.align(name);
			layer.add(name);

			// The divider goes below whichever is lower, the chip or a name that wrapped onto
			// several lines.
			float dividerY = Math.max(costY + 11f, name.bottom()) + 2.5f;
			addBox(layer, contentX, dividerY, contentW, 1f, p.cardDivider);

			int descSize = landscape ? 6 : 5;
			RenderedTextBlock desc = PixelScene.renderTextBlock(resolveCompactDesc(curOpt), descSize);
			desc.maxWidth((int) contentW);
			desc.hardlight(p.bodyText);
			float descAreaTop = dividerY + 1f + 2.5f;
			float descAreaBot = y + height - 4.5f;
			// The description is centered in the space between the divider and 4.5 above the
			// bottom, but never moved above its top when it is taller than that space.
			desc.setPos(contentX, descAreaTop + Math.max(0f, (descAreaBot - descAreaTop - desc.height()) / 2f));
			PixelScene.align(desc);
			layer.add(desc);
		}

		private String resolveScrollTitle(ScrollOption opt) { return Messages.titleCase(Messages.get(opt.scrollClass, "name")); }

		private String resolveCompactDesc(ScrollOption opt) {
			String brief = opt.briefKey != null ? Messages.get(WndScrollPrinter.class, opt.briefKey) : null;
			// The short brief is used unless it is missing, empty or starts with "!!!".
			if (brief != null && !brief.isEmpty() && !brief.startsWith("!!!")) return brief;
			String full = Messages.get(opt.scrollClass, "desc");
			int idx = full.indexOf('\n');
			// Without a usable brief, only the first line of the full description is kept when
			// that line is longer than 10 characters. A newline at index 40 keeps 40 characters;
			// one at index 4 keeps the whole text.
			return idx > 10 ? full.substring(0, idx) : full;
		}
	}

	/**
	 * The print button; its label shows either the cost or the shortfall, and its state copies the
	 * arguments of the last refresh.
	 */
	public final class PrintActionButton extends Button {
		private final Group layer = new Group();
		private final boolean hasAssets;
		private ScrollOption curOpt = STANDARD_OPTIONS[0];
		private int haveScraps;
		private boolean affordable;
		private boolean isExotic;

		public PrintActionButton(boolean hasAssets) {
			this.hasAssets = hasAssets;
			if (hasAssets) add(layer);
			haveScraps = 0;
			affordable = false;
			isExotic = false;
		}

		@Override
		public void layout() {
			super.layout();
			// Redraws from the stored state, which at first is the first standard option marked
			// unaffordable until refreshAll runs.
			refresh(curOpt, isExotic, haveScraps, affordable);
		}

		@Override
		public void onClick() {
			onPrintClicked();
		}

		public void refresh(ScrollOption opt, boolean exotic, int scraps, boolean ok) {
			curOpt = opt;
			isExotic = exotic;
			haveScraps = scraps;
			affordable = ok;
			// Sets the inherited active flag from affordability before the size check, so the flag
			// is updated even when nothing is drawn.
			active = ok;

			if (!hasAssets || width <= 0 || height <= 0) return;
			clearGroup(layer);
			LibraryThemePalette p = LibraryThemePalette.current();

			int editorBd = ok ? (exotic ? p.exoticBorder : p.accentBorder) : p.btnDisBorder;
			int editorBg = ok ? (exotic ? p.exoticFill : p.accentFill) : p.btnDisFill;
			int editorHi = ok ? (exotic ? p.exoticShine : p.accentShine) : 0x18FFFFFF;
			addBox(layer, x, y, width, height, editorBd);
			addBox(layer, x + 1, y + 1, width - 2, height - 2, editorBg);
			addBox(layer, x + 1, y + 1, width - 2, 1, editorHi);

			String label;
			if (ok) {
				label = Messages.get(WndScrollPrinter.class, "btn_print", opt.scrapCost);
			} else {
				label = Messages.get(WndScrollPrinter.class, "btn_lack", opt.scrapCost, scraps);
			}

			RenderedTextBlock txt = PixelScene.renderTextBlock(label, 6);
			// A label wider than the button minus 8 is rendered again one size smaller.
			if (txt.width() > width - 8f) {
				txt.destroy();
				txt = PixelScene.renderTextBlock(label, 5);
			}
			// After that the label is still capped to wrap at the button width minus 6, never
			// below 40.
			txt.maxWidth((int) Math.max(40f, width - 6f));
			txt.hardlight(ok ? ((exotic ? p.exoticText : p.accentText) & 0xffffff) : p.btnDisText);

			float textX = x + (width - txt.width()) / 2f;
			float textY = y + (height - txt.height()) / 2f;
			txt.setPos(textX, textY);
			PixelScene.align(txt);
			layer.add(txt);
		}
	}

	private static boolean isLandscapeScreen() {
		// Uses the raw game dimensions when Gdx.audio is null.
		return Gdx.audio != null ? PixelScene.landscape() : Game.width > Game.height;
	}
}
