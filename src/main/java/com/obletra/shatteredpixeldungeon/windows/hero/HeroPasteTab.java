/*
 * Builds and positions a hero panel with three sections: a row of up to five trinket slots, a
 * two-row plate of eight elemental resistance cells, and a scrolling list of stat rows. Each
 * section sits under a centred header flanked by pins, bus lines and drop lines drawn as
 * ColorBlocks. createChildren() creates every child once with initial colours. layout() then
 * recolours them from PasteThemePalette, refreshes slot contents from Dungeon.hero, and places the
 * sections side by side in landscape or stacked in portrait. Stat rows are cached, and
 * layoutStatsSection() calls rebuildStats() only when refresh() marked them dirty or the pane
 * width, column count, icon setting or theme changed.
 */
package com.obletra.shatteredpixeldungeon.windows.hero;

import app.render.tasks.DispatchRunnable;

import app.util.random.LevelEffectCallback;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.SPDSettings;
import com.obletra.shatteredpixeldungeon.effects.FloatingText;
import com.obletra.shatteredpixeldungeon.items.trinket_u.EquipTrinket;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.ui.RenderedTextBlock;
import com.obletra.shatteredpixeldungeon.ui.ScrollPane;
import com.obletra.shatteredpixeldungeon.ui.Window;
import com.obletra.shatteredpixeldungeon.windows.HeroStatSummary;
import com.obletra.shatteredpixeldungeon.windows.HeroStatSummary.StatEntry;
import com.obletra.shatteredpixeldungeon.windows.hero.PasteStatWidgets.ElementResSlot;
import com.obletra.shatteredpixeldungeon.windows.hero.PasteStatWidgets.StatRow;
import com.obletra.shatteredpixeldungeon.windows.hero.PasteStatWidgets.WeatherBadge;
import com.watabou.noosa.ColorBlock;
import com.watabou.noosa.Gizmo;
import com.watabou.noosa.Image;
import com.watabou.noosa.ui.Component;

import text.IndexedKeys;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.Supplier;

import Easing2.Interpolation;

// Hero panel: trinket loadout, element resistances, stats.
public class HeroPasteTab extends Component {

	/**
	 * Always holds five slots once createChildren() has run; layout() shows only the first
	 * visibleTrinketSlots() of them and hides the rest.
	 */
	private ArrayList<TrinketSlot> trinketSlots;
	/**
	 * One vertical feed line per trinket slot, matched to it by index, so this list must stay as
	 * long as trinketSlots.
	 */
	private ArrayList<ColorBlock> trinketFeedTraces;
	private ColorBlock trinketBusL, trinketBusR;
	private ColorBlock trinketPinL, trinketPinR;
	private ColorBlock trinketDropL, trinketDropR;
	private ColorBlock trinketDistBus;
	private ColorBlock interSlotTrace;
	private RenderedTextBlock trinketHeader;

	private ColorBlock resBusL, resBusR;
	private ColorBlock resPinL, resPinR;
	private ColorBlock resDropL, resDropR;
	private ColorBlock resPlateBorder, resPlateBg;
	private ColorBlock resPlateTL, resPlateTR, resPlateBL, resPlateBR;
	private ColorBlock resDivider;
	private RenderedTextBlock resHeader;
	/**
	 * Eight resistance cells: indices 0-3 form the top row and 4-7 the bottom row, so column i
	 * pairs cell i with cell i + 4.
	 */
	private ArrayList<ElementResSlot> slots;
	private WeatherBadge resWeatherBadge;

	private ColorBlock statBusL, statBusR;
	private ColorBlock statPinL, statPinR;
	private ColorBlock statDropL, statDropR;
	private ColorBlock statPlateBorder, statPlateBg;
	private ColorBlock statPlateTL, statPlateTR, statPlateBL, statPlateBR;
	private ColorBlock statColDivider;
	private RenderedTextBlock statHeader;
	// Scroll pane holding the stat rows; rows taller than the viewport are reached by scrolling.
	private ScrollPane statPane;
	private Component statContent;
	/**
	 * Rows in the order they were added to statContent; the scroll pane's click handler walks this
	 * list, so it must be cleared and refilled together with statContent.
	 */
	private final ArrayList<StatRow> statRows = new ArrayList<>();
	/**
	 * Shared by every StatRow of one rebuild and emptied at the start of the next one.
	 */
	private final LinkedHashMap<String, Supplier<Image>> statIconMap = new LinkedHashMap<>();
	private boolean statsDirty = true;
	/**
	 * These four values record the inputs of the last rebuild; layoutStatsSection() compares them
	 * with the current inputs to decide whether rows must be rebuilt.
	 */
	private float lastStatInnerW = -1;
	private int lastStatCols = -1;
	private boolean lastStatIcons = false;
	private int lastStatThemeId = -1;

	public HeroPasteTab(Window parentWindow) {
		// parentWindow is final and first gets its value here, so anything created earlier saw it
		// as null.
		this.parentWindow = parentWindow;
		// Slots created in createChildren() did not have the window yet; hand it to them now.
		if (trinketSlots != null) {
			for (TrinketSlot s : trinketSlots) s.setParentWindow(parentWindow);
		}
	}

	/**
	 * Passed to every TrinketSlot, both at creation and again by the constructor.
	 */
	private final Window parentWindow;

	private void layoutPlate(ColorBlock border, ColorBlock bg,
							 ColorBlock tl, ColorBlock tr, ColorBlock bl, ColorBlock br,
							 float x, float y, float w, float h) {
		// The border fills the whole rectangle and the background is inset by 1 on every side,
		// leaving a 1px frame; for w=10, h=22 the background is 8x20 at (x+1, y+1). The four 1x1
		// corner blocks then overdraw the frame corners.
		PasteStatWidgets.setBlock(border, x, y, w, h);
		PasteStatWidgets.setBlock(bg, x + 1, y + 1, w - 2, h - 2);
		PasteStatWidgets.setBlock(tl, x, y, 1, 1);
		PasteStatWidgets.setBlock(tr, x + w - 1, y, 1, 1);
		PasteStatWidgets.setBlock(bl, x, y + h - 1, 1, 1);
		PasteStatWidgets.setBlock(br, x + w - 1, y + h - 1, 1, 1);
	}

	private void layoutResHeader(float x, float innerW, float y) {
		layoutSectionHeader(resHeader, resPinL, resBusL, resBusR, resPinR, x, innerW, y);
		// The badge is optional. Without it, the header keeps the symmetric bus lines from
		// layoutSectionHeader().
		if (resWeatherBadge != null) {
			float badgeW = resWeatherBadge.reqWidth();
			float badgeH = resWeatherBadge.reqHeight();
			float cy = y + resHeader.height() / 2;
			// The badge goes 3px from the right edge, but never closer than 4px to the header
			// text. For example, header right 50, right edge 100 and badge width 20 give badgeX =
			// max(54, 77) = 77.
			float badgeX = Math.max(resHeader.right() + 4, x + innerW - 3 - badgeW);
			resWeatherBadge.setRect(badgeX, cy - badgeH / 2, badgeW, badgeH);
			// resBusR is redrawn so it stops 2px before the badge instead of running to the right
			// pin; with the numbers above it starts at 53 and is 22 wide.
			PasteStatWidgets.setBlock(resBusR,
					resHeader.right() + 3,
					cy,
					Math.max(1, badgeX - 2 - (resHeader.right() + 3)),
					1);
		}
	}

	private void layoutResistancePlate(float x, float headerCy, float plateY,
									   float innerW, float plateH, float dividerInset) {
		// Drop lines run from the header's centre line down to the plate top, at least 1px tall
		// even when the plate sits at or above that line.
		PasteStatWidgets.setBlock(resDropL, x, headerCy, 1, Math.max(1, plateY - headerCy));
		PasteStatWidgets.setBlock(resDropR, x + innerW - 1, headerCy, 1, Math.max(1, plateY - headerCy));
		layoutPlate(resPlateBorder, resPlateBg, resPlateTL, resPlateTR, resPlateBL, resPlateBR,
				x, plateY, innerW, plateH);
		// Vertical budget of the 22px plate the callers pass: 1px border, 9.5px top row, divider
		// at 10.5, bottom row from 11.5 to 21, and 1px border.
		PasteStatWidgets.setBlock(resDivider, x + dividerInset, plateY + 10.5f, innerW - dividerInset * 2, 1);
		layoutResistances(x + 1, plateY + 1, plateY + 11.5f, innerW - 2, 9.5f);
	}

	private void layoutResistances(float x, float row0Y, float row1Y, float innerW, float cellH) {
		// Each of the four columns gets a quarter of the width; with innerW 100 a column fits only
		// if both of its cells need at most 25.
		float cellW = innerW / 4f;
		boolean fits = true;
		float totalNatural = 0f;
		float[] maxCellW = new float[4];
		for (int i = 0; i < 4; i++) {
			ElementResSlot top = slots.get(i);
			ElementResSlot bot = slots.get(i + 4);
			// Each cell is first set to zero width, and its width() is then read as the width that
			// column needs.
			top.setRect(0, 0, 0, cellH);
			bot.setRect(0, 0, 0, cellH);
			float w = Math.max(top.width(), bot.width());
			maxCellW[i] = w;
			totalNatural += w;
			if (w > cellW) fits = false;
		}
		// When every column fits its quarter, each pair is placed inside its own quarter with
		// Interpolation.spreadX().
		if (fits) {
			for (int i = 0; i < 4; i++) {
				ElementResSlot top = slots.get(i);
				ElementResSlot bot = slots.get(i + 4);
				float cx = Interpolation.spreadX(cellW, maxCellW[i], 2, x + i * cellW);
				top.setRect(cx, row0Y, top.width(), cellH);
				bot.setRect(cx, row1Y, bot.width(), cellH);
			}
		} else {
			// When some column is too wide, the quarters are dropped and columns are packed at
			// their measured widths, separated by a gap from Interpolation.gap().
			float gap = Interpolation.gap(innerW, totalNatural, 5, 1);
			float cx = x + gap;
			for (int i = 0; i < 4; i++) {
				ElementResSlot top = slots.get(i);
				ElementResSlot bot = slots.get(i + 4);
				top.setRect(cx, row0Y, top.width(), cellH);
				bot.setRect(cx, row1Y, bot.width(), cellH);
				// The next column starts after the wider cell of this pair, so top and bottom
				// cells always share an x.
				cx += maxCellW[i] + gap;
			}
		}
	}

	/**
	 * Centres the header text and draws pin, bus, text, bus, pin on its centre line. For x=0,
	 * innerW=100 and text width 30: text starts at 35, busL runs from 2 with width 30, busR from
	 * 68 with width 30, and pinR sits at 98.
	 */
	private void layoutSectionHeader(RenderedTextBlock text,
									 ColorBlock pinL, ColorBlock busL, ColorBlock busR, ColorBlock pinR,
									 float x, float innerW, float y) {
		text.setPos(x + (innerW - text.width()) / 2, y);
		PixelScene.align(text);
		float cy = y + text.height() / 2;
		PasteStatWidgets.setBlock(pinL, x, cy - 0.5f, 2, 2);
		// Both buses keep 3px clear of the text and are at least 1px wide, even when the text is
		// wider than the space.
		PasteStatWidgets.setBlock(busL, x + 2, cy, Math.max(1, text.left() - 3 - (x + 2)), 1);
		PasteStatWidgets.setBlock(busR, text.right() + 3, cy, Math.max(1, (x + innerW - 2) - (text.right() + 3)), 1);
		PasteStatWidgets.setBlock(pinR, x + innerW - 2, cy - 0.5f, 2, 2);
	}

	private void layoutStatsSection(float pad, float innerW, float x, float w, float statY,
									int statCols, PasteThemePalette palette) {
		// Returns without doing anything before createChildren() has built the stat section.
		if (statHeader == null || statPane == null) return;
		// Colours are reapplied on every call, so a theme change shows up on the next layout
		// without recreating any block.
		statHeader.hardlight(palette.headCol);
		statBusL.color(palette.busCol); statBusR.color(palette.busCol);
		statPinL.color(palette.pinCol); statPinR.color(palette.pinCol);
		statDropL.color(palette.busCol); statDropR.color(palette.busCol);
		statPlateBorder.color(palette.plateBorderCol); statPlateBg.color(palette.plateBgCol);
		statPlateTL.color(palette.pinCol); statPlateTR.color(palette.pinCol);
		statPlateBL.color(palette.pinCol); statPlateBR.color(palette.pinCol);

		// The header is placed from this.x + pad and the plate from x; layout() passes x = innerX
		// + 2, so the plate is narrower than the header line by 2px on each side.
		layoutSectionHeader(statHeader, statPinL, statBusL, statBusR, statPinR, this.x + pad, innerW, statY);

		float statHeaderCy = statY + statHeader.height() / 2;
		// Two-column mode leaves a 1.5px gap under the header, and one column leaves 2px.
		float plateY = statY + statHeader.height() + (statCols >= 2 ? 1.5f : 2);
		// The plate stretches to 1.5px above the component's bottom, but never below 24px. With
		// y=0 and height=200, plateY 150 gives 48.5, while plateY 190 gives 24 and the plate runs
		// past the bottom.
		float plateH = Math.max(24, this.y + height - plateY - 1.5f);

		PasteStatWidgets.setBlock(statDropL, x, statHeaderCy, 1, Math.max(1, plateY - statHeaderCy));
		PasteStatWidgets.setBlock(statDropR, x + w - 1, statHeaderCy, 1, Math.max(1, plateY - statHeaderCy));

		layoutPlate(statPlateBorder, statPlateBg, statPlateTL, statPlateTR,
				statPlateBL, statPlateBR, x, plateY, w, plateH);

		// The scroll area is inset 2px horizontally and 1.5px vertically inside the plate, with
		// minimum sizes of 16 by 10.
		float contentX = x + 2;
		float scrollY = plateY + 1.5f;
		float scrollW = Math.max(16, w - 4);
		float scrollH = Math.max(10, plateH - 3);

		if (statColDivider != null) {
			statColDivider.visible = statCols >= 2;
			if (statColDivider.visible) {
				statColDivider.color(palette.plateDivCol);
				// The divider sits at the rounded middle of the plate and is shortened by 1px at
				// both ends of the scroll area.
				PasteStatWidgets.setBlock(statColDivider,
						x + Math.round(w / 2f),
						scrollY + 1,
						1,
						Math.max(4, scrollH - 2));
			}
		}

		// Rebuild rows only when dirty or when width, columns, icon setting or theme changed.
		boolean iconsEnabled = SPDSettings.heroStatIcons();
		int themeId = SPDSettings.uiTheme();
		// A width change counts only if it exceeds half a pixel, so rounding jitter does not
		// rebuild every row.
		boolean needRebuild = statsDirty
				|| Math.abs(lastStatInnerW - scrollW) > 0.5f
				|| lastStatCols != statCols
				|| lastStatIcons != iconsEnabled
				|| lastStatThemeId != themeId;
		if (needRebuild) {
			rebuildStats(scrollW, statCols, iconsEnabled, themeId, palette);
		}

		// The pane is resized on every call, even when no rebuild happened.
		statPane.setRect(contentX, scrollY, scrollW, scrollH);
	}

	private void layoutTrinketRow(float x, float w, float hdrCy, float rowY,
								  float slotW, float slotH, float maxGap, int visibleSlots,
								  PasteThemePalette palette) {
		// The distribution bus sits 1.5px above the slot tops, and the two drop lines connect it
		// to the header's centre line.
		float fwBusY = rowY - 1.5f;
		PasteStatWidgets.setBlock(trinketDropL, x + 2, hdrCy, 1, Math.max(1, fwBusY - hdrCy));
		PasteStatWidgets.setBlock(trinketDropR, x + w - 3, hdrCy, 1, Math.max(1, fwBusY - hdrCy));
		PasteStatWidgets.setBlock(trinketDistBus, x + 2, fwBusY, w - 4, 1);

		float naturalW = visibleSlots * slotW;
		// Leftover width is shared among the gaps and clamped between 1 and maxGap. For example,
		// w=100 with five 18px slots gives natural 90 and (96-90)/4 = 1.5, which stays under
		// maxGap 2. A single slot gets no gap.
		float gap = visibleSlots > 1
				? Math.max(1, Math.min(maxGap, (w - 4 - naturalW) / (visibleSlots - 1)))
				: 0;
		float blockW = naturalW + Math.max(0, visibleSlots - 1) * gap;
		// The whole block of slots is centred within w; in the example above, blockW is 96 and
		// startX is x + 2.
		float startX = x + (w - blockW) / 2f;
		for (int i = 0; i < visibleSlots; i++) {
			TrinketSlot slot = trinketSlots.get(i);
			float slotX = Interpolation.slotX(slotW, gap, i, startX);
			slot.setRect(slotX, rowY, slotW, slotH);
			slot.layout();
			ColorBlock trace = trinketFeedTraces.get(i);
			// Each feed trace drops from the bus to its slot's top edge, 4px in from the slot's
			// left side. It takes the slot's glyph colour while a trinket is held, and the theme
			// trace colour otherwise.
			PasteStatWidgets.setBlock(trace, slotX + 4, fwBusY, 1, Math.max(1, rowY - fwBusY));
			trace.color(slot.trinket != null ? slot.glyphColor : palette.traceCol);
		}
		float trinketBottom = rowY + slotH;
		PasteStatWidgets.setBlock(interSlotTrace, x, trinketBottom + 1, w, 1);
	}

	private void rebuildStats(float scrollW, int statCols, boolean iconsEnabled, int themeId, PasteThemePalette palette) {
		// The cache keys are stored before the hero check, so a rebuild that found no hero is not
		// repeated until something changes or refresh() is called.
		statsDirty = false;
		lastStatInnerW = scrollW;
		lastStatCols = statCols;
		lastStatIcons = iconsEnabled;
		lastStatThemeId = themeId;

		// Destroy the old rows before clear(), then add fresh StatRows.
		for (Gizmo g : statContent.membersSnapshot()) {
			// Null members are skipped, and every other member is destroyed before clear() drops
			// them from statContent.
			if (g == null) continue;
			g.destroy();
		}
		statContent.clear();
		statRows.clear();
		statIconMap.clear();

		// Without a hero the content stays empty with zero height.
		if (Dungeon.hero == null) {
			statContent.setSize(scrollW, 0);
			return;
		}

		List<StatEntry> entries = HeroStatSummary.collectCore(Dungeon.hero);
		int nameColor = palette.nameCol;
		int zebraBg = palette.zebraBg;
		// Every row uses this same value colour, whatever the theme.
		int fixedValColor = 0xFFFF44;         // value text color

		if (statCols >= 2) {
			// 3px gap between the two columns; both columns share colWidth.
			float colInnerGap = 3f;
			// Example: scrollW 101 gives contentW 100, colWidth 48.5 and rightColX 51.5. contentW
			// never drops below 40, however narrow the pane.
			float contentW = Math.max(40, scrollW - 1f); // virtual width shrunk by 1 to compute the two col widths
			float colWidth = (contentW - colInnerGap) / 2f;
			float rightColX = colWidth + colInnerGap;
			float y = 0;
			// Entries fill rows left then right, so the row count rounds up. Seven entries give
			// four rows, and the last row has no right cell.
			int rowCount = (entries.size() + 1) / 2;
			for (int r = 0; r < rowCount; r++) {
				int li = r * 2;
				int ri = li + 1;
				// Even-numbered rows get the zebra background and odd rows get 0, so both cells of
				// a pair share a stripe.
				int bg = (r % 2 == 0) ? zebraBg : 0;
				StatRow left = new StatRow(entries.get(li), iconsEnabled, statIconMap, IndexedKeys.keyFor(li, "hs"), colWidth, true, nameColor, fixedValColor, palette.srcCol, bg, 0);
				StatRow right = ri < entries.size()
						? new StatRow(entries.get(ri), iconsEnabled, statIconMap, IndexedKeys.keyFor(ri, "hs"), colWidth, true, nameColor, fixedValColor, palette.srcCol, bg, 0)
						: null;
				// Row height equals the row's max reqHeight so neither column has dead space
				// when one side wraps to two lines and the other stays one line.
				float h = left.reqHeight();
				if (right != null) h = Math.max(h, right.reqHeight());
				statContent.add(left);
				left.setRect(0, y, colWidth, h);
				statRows.add(left);
				if (right != null) {
					statContent.add(right);
					right.setRect(rightColX, y, colWidth, h);
					statRows.add(right);
				}
				y += h;
			}
			statContent.setSize(scrollW, Math.max(0, y));
		} else {
			float y = 0;
			// A single column spans the pane less 1px, and is at least 20 wide; each row is as
			// tall as its own reqHeight().
			float rowWidth = Math.max(20, scrollW - 1f);
			for (int i = 0; i < entries.size(); i++) {
				int bg = i % 2 == 0 ? zebraBg : 0;
				StatRow row = new StatRow(entries.get(i), iconsEnabled, statIconMap, IndexedKeys.keyFor(i, "hs"), rowWidth, false, nameColor, fixedValColor, palette.srcCol, bg, 0);
				statContent.add(row);
				row.setRect(0, y, rowWidth, row.reqHeight());
				statRows.add(row);
				y += row.reqHeight();
			}
			statContent.setSize(scrollW, Math.max(0, y));
		}
	}

	private int visibleTrinketSlots() {
		// With no hero or belongings, three slots are shown.
		if (Dungeon.hero == null || Dungeon.hero.belongings == null) return 3;
		// Shows the slot cap, or the number of trinkets actually equipped if that is larger. The
		// result is clamped to between 1 and the number of slots built. For example, cap 3 with 4
		// equipped shows 4, and 7 equipped shows 5.
		int visible = Math.max(Dungeon.hero.belongings.trinketSlotCap(),
				Dungeon.hero.belongings.equippedTrinkets.size());
		return Math.max(1, Math.min(trinketSlots == null ? 5 : trinketSlots.size(), visible));
	}

	@Override
	public void createChildren() {
		super.createChildren();
		// layout() checks the sizes of these three lists and does nothing until they hold at least
		// 8 cells, 5 slots and 5 traces.
		slots = new ArrayList<>();
		trinketSlots = new ArrayList<>();
		trinketFeedTraces = new ArrayList<>();

		trinketHeader = PixelScene.renderTextBlock(Messages.get(HeroPasteTab.class, "header_trinket"), 7);
		add(trinketHeader);
		add(trinketBusL = new ColorBlock(1, 1, 0xFF334155));
		add(trinketBusR = new ColorBlock(1, 1, 0xFF334155));
		add(trinketPinL = new ColorBlock(2, 2, 0xFFC9982E));
		add(trinketPinR = new ColorBlock(2, 2, 0xFFC9982E));
		add(trinketDropL = new ColorBlock(1, 1, 0xFF334155));
		add(trinketDropR = new ColorBlock(1, 1, 0xFF334155));
		add(trinketDistBus = new ColorBlock(1, 1, 0xFF243242));
		// Five feed traces are made, one per trinket slot added below.
		for (int i = 0; i < 5; i++) {
			ColorBlock trace = new ColorBlock(1, 1, 0xFF243242);
			trinketFeedTraces.add(trace);
			add(trace);
		}
		add(interSlotTrace = new ColorBlock(1, 1, 0xFF1E293B));

		// Each slot keeps its own index and glyph colour for its whole life; layout() only changes
		// which trinket it shows and whether it is visible.
		trinketSlots.add(new TrinketSlot(0, 0xFF38BDF8, parentWindow, new DispatchRunnable(this, 7)));
		trinketSlots.add(new TrinketSlot(1, 0xFFF59E0B, parentWindow, new DispatchRunnable(this, 7)));
		trinketSlots.add(new TrinketSlot(2, 0xFFEC4899, parentWindow, new DispatchRunnable(this, 7)));
		trinketSlots.add(new TrinketSlot(3, 0xFF94A3B8, parentWindow, new DispatchRunnable(this, 7)));
		trinketSlots.add(new TrinketSlot(4, 0xFF94A3B8, parentWindow, new DispatchRunnable(this, 7)));
		for (TrinketSlot s : trinketSlots) add(s);

		resHeader = PixelScene.renderTextBlock(Messages.get(HeroPasteTab.class, "header_resist"), 7);
		add(resHeader);
		add(resWeatherBadge = new WeatherBadge());

		add(resBusL = new ColorBlock(1, 1, 0xFF334155));
		add(resBusR = new ColorBlock(1, 1, 0xFF334155));
		add(resPinL = new ColorBlock(2, 2, 0xFFC9982E));
		add(resPinR = new ColorBlock(2, 2, 0xFFC9982E));
		add(resDropL = new ColorBlock(1, 1, 0xFF334155));
		add(resDropR = new ColorBlock(1, 1, 0xFF334155));
		add(resPlateBorder = new ColorBlock(1, 1, 0xFF243242));
		add(resPlateBg = new ColorBlock(1, 1, 0xFF080E17));
		add(resPlateTL = new ColorBlock(1, 1, 0xFFC9982E));
		add(resPlateTR = new ColorBlock(1, 1, 0xFFC9982E));
		add(resPlateBL = new ColorBlock(1, 1, 0xFFC9982E));
		add(resPlateBR = new ColorBlock(1, 1, 0xFFC9982E));
		add(resDivider = new ColorBlock(1, 1, 0xFF141F2C));
		// The order here fixes the grid: the first four cells form the top row and the last four
		// the bottom row.
		slots.add(new ElementResSlot("FIRE_ELEMENT", FloatingText.BURNING));
		slots.add(new ElementResSlot("ICE_ELEMENT", FloatingText.FROST));
		slots.add(new ElementResSlot("ELECTRICITY_ELEMENT", FloatingText.SHOCKING));
		slots.add(new ElementResSlot("CORROSION_ELEMENT", FloatingText.CORROSION));
		slots.add(new ElementResSlot("LIGHT_ELEMENT", FloatingText.LIGHT_ELEMENT));
		slots.add(new ElementResSlot("DARK_ELEMENT", FloatingText.DARK_ELEMENT));
		slots.add(new ElementResSlot("DISINTEGRATE_ELEMENT", FloatingText.DISINTEGRATE_ELEMENT));
		slots.add(new ElementResSlot("HIGH_ENERGY_ELEMENT", FloatingText.HIGH_ENERGY_ELEMENT));
		for (ElementResSlot s : slots) add(s);

		statHeader = PixelScene.renderTextBlock(Messages.get(HeroPasteTab.class, "header_stats"), 7);
		add(statHeader);

		add(statBusL = new ColorBlock(1, 1, 0xFF334155));
		add(statBusR = new ColorBlock(1, 1, 0xFF334155));
		add(statPinL = new ColorBlock(2, 2, 0xFFC9982E));
		add(statPinR = new ColorBlock(2, 2, 0xFFC9982E));
		add(statDropL = new ColorBlock(1, 1, 0xFF334155));
		add(statDropR = new ColorBlock(1, 1, 0xFF334155));
		add(statPlateBorder = new ColorBlock(1, 1, 0xFF243242));
		add(statPlateBg = new ColorBlock(1, 1, 0xFF080E17));
		add(statPlateTL = new ColorBlock(1, 1, 0xFFC9982E));
		add(statPlateTR = new ColorBlock(1, 1, 0xFFC9982E));
		add(statPlateBL = new ColorBlock(1, 1, 0xFFC9982E));
		add(statPlateBR = new ColorBlock(1, 1, 0xFFC9982E));
		add(statColDivider = new ColorBlock(1, 1, 0xFF22303E));
		// Content block stays empty until the first rebuildStats() call pushes rows into it.
		statContent = new Component();
		// The pane wraps statContent, which rebuildStats() fills and sizes.
		statPane = new ScrollPane(statContent) {
			@Override
			public void onClick(float cx, float cy) {
				// Pass the tap to the first StatRow that handles it.
				for (StatRow r : statRows) {
					if (r.onClick(cx, cy)) break;
				}
			}
		};
		add(statPane);
	}

	@Override
	public synchronized void destroy() {
		if (trinketSlots != null) {
			for (TrinketSlot s : trinketSlots) s.destroy();
			trinketSlots.clear();
		}
		statRows.clear();
		statIconMap.clear();
		super.destroy();
	}

	@Override
	public void layout() {
		super.layout();
		// Bails out until createChildren() has filled all three lists.
		if (slots == null || slots.size() < 8) return;
		if (trinketSlots == null || trinketSlots.size() < 5) return;
		if (trinketFeedTraces == null || trinketFeedTraces.size() < 5) return;

		// The palette is read once per layout and reused for all three sections.
		PasteThemePalette palette = PasteThemePalette.current();
		int headCol = palette.headCol;
		int busCol = palette.busCol;
		int pinCol = palette.pinCol;
		int plateBorderCol = palette.plateBorderCol;
		int plateBgCol = palette.plateBgCol;
		int divCol = palette.plateDivCol;
		int traceCol = palette.traceCol;

		trinketHeader.hardlight(headCol);
		resHeader.hardlight(headCol);
		trinketBusL.color(busCol);
		trinketBusR.color(busCol);
		trinketPinL.color(pinCol); trinketPinR.color(pinCol);
		trinketDropL.color(busCol); trinketDropR.color(busCol);
		trinketDistBus.color(traceCol);
		interSlotTrace.color(traceCol);

		resBusL.color(busCol); resBusR.color(busCol);
		resPinL.color(pinCol); resPinR.color(pinCol);
		resDropL.color(busCol); resDropR.color(busCol);
		resPlateBorder.color(plateBorderCol); resPlateBg.color(plateBgCol);
		resPlateTL.color(pinCol); resPlateTR.color(pinCol);
		resPlateBL.color(pinCol); resPlateBR.color(pinCol);
		resDivider.color(divCol);

		// Resistance values and the weather badge are refreshed on every layout, not only when the
		// panel is built.
		for (ElementResSlot s : slots) s.updateValue();
		if (resWeatherBadge != null) resWeatherBadge.updateWeather();
		int visibleTrinkets = visibleTrinketSlots();
		if (trinketSlots != null && trinketSlots.size() >= 5) {
			// Equipped trinkets are copied into a new list, or replaced by an empty one when there
			// is no hero.
			ArrayList<EquipTrinket> tr = (Dungeon.hero == null || Dungeon.hero.belongings == null)
					? new ArrayList<EquipTrinket>()
					: new ArrayList<>(Dungeon.hero.belongings.equippedTrinkets);
			// Slots beyond the visible count are hidden and emptied.
			for (int i = 0; i < trinketSlots.size(); i++) {
				TrinketSlot ts = trinketSlots.get(i);
				boolean visible = i < visibleTrinkets;
				ts.active = visible;
				ts.visible = visible;
				trinketFeedTraces.get(i).visible = visible;
				// Visible slot i shows equipped trinket i when one exists and is emptied
				// otherwise; hidden slots are always emptied.
				EquipTrinket trinket = visible && i < tr.size() ? tr.get(i) : null;
				ts.updateTrinket(trinket);
			}
		}

		boolean wide = PixelScene.landscape();
		float pad = wide ? 3 : 4;
		float innerX = x + pad;
		float innerW = width - pad * 2;
		float headerY = y + 0.5f;

		if (wide) {
			// In landscape the trinket column takes 48% of the inner width (at least 98) for five
			// slots, 43% for four, and 39% otherwise. With innerW 200 and three slots, that is 78,
			// leaving 119 for resistances after a 3px gutter.
			float trinketW = visibleTrinkets >= 5
					? Math.max(98, Math.round(innerW * 0.48f))
					: Math.round(innerW * (visibleTrinkets >= 4 ? 0.43f : 0.39f));
			float rightW = innerW - trinketW - 3;
			float rightX = innerX + trinketW + 3;

			layoutSectionHeader(trinketHeader, trinketPinL, trinketBusL, trinketBusR, trinketPinR,
					innerX, trinketW, headerY);
			layoutResHeader(rightX, rightW, headerY);
			float trinketHeaderCy = headerY + trinketHeader.height() / 2;

			// Trinket slots start 1.5px below the taller of the two side-by-side headers.
			float trinketY = headerY + Math.max(trinketHeader.height(), resHeader.height()) + 1.5f;
			float trinketSlotW = 18;
			float trinketSlotH = 21;
			float trinketGap = visibleTrinkets >= 5 ? 2 : 5;
			layoutTrinketRow(innerX, trinketW, trinketHeaderCy, trinketY, trinketSlotW, trinketSlotH, trinketGap,
					visibleTrinkets,
					palette);

			float resY = headerY + resHeader.height() / 2;
			// The resistance plate starts half a pixel above the trinket slots so the two sections
			// line up.
			float resPlateY = trinketY - 0.5f;
			float resPlateH = 22;
			layoutResistancePlate(rightX + 2, resY, resPlateY, rightW - 4, resPlateH, 5);

			// The stats start 2px below whichever section ends lower, and landscape always uses
			// two stat columns.
			float statY = Math.max(trinketY + trinketSlotH, resPlateY + resPlateH) + 2;
			layoutStatsSection(pad, innerW, innerX + 2, innerW - 4, statY, 2, palette);
			return;
		}

		// Portrait stacks trinkets, resistances and stats, each using the full inner width, with
		// one stat column.
		layoutSectionHeader(trinketHeader, trinketPinL, trinketBusL, trinketBusR, trinketPinR,
				innerX, innerW, headerY);
		float hdrCy = headerY + trinketHeader.height() / 2;
		float rowY = y + 8.5f;
		float slotW = 19;
		float slotH = 21;
		layoutTrinketRow(innerX, innerW, hdrCy, rowY, slotW, slotH, 8, visibleTrinkets, palette);

		float resY = rowY + slotH;
		float resHeaderY = resY + 2.5f;
		layoutResHeader(innerX, innerW, resHeaderY);
		float resHeaderCy = resHeaderY + resHeader.height() / 2;

		// The plate's top comes from LevelEffectCallback.blockHeightOffset() on the resistance
		// header, not from a fixed offset.
		float resPlateY = LevelEffectCallback.blockHeightOffset(resHeader, resHeaderY, 2);
		float resPlateH = 22;
		layoutResistancePlate(innerX + 2, resHeaderCy, resPlateY, innerW - 4, resPlateH, 8);
		float statY = resPlateY + resPlateH + 2;
		layoutStatsSection(pad, innerW, innerX + 2, innerW - 4, statY, 1, palette);
	}

	/**
	 * Needed when hero stats change without any change in size, column count, icon setting or
	 * theme, because layout() alone would then keep the old rows.
	 */
	public void refresh() {
		// Mark stats dirty and lay out again so the stat rows get rebuilt.
		statsDirty = true;
		layout();
	}
}
