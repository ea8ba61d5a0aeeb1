/*
 * Builds a scrollable theme picker whose body stacks a header with the theme count, a divider, a
 * spacer, a ScrollPane wrapping a GridBox of ThemeCard components, and a done button. While
 * building, buildBody works out the scroll height and stores initialScrollY; the constructor reads
 * that value once initLayout returns. Taps reach the grid through the ScrollPane, which passes
 * them to the card under the point, and that card's selectTheme stores, applies and reloads the
 * theme. Each card's selected flag is fixed when it is built, so highlighting changes only when
 * the window is rebuilt.
 */
package com.obletra.shatteredpixeldungeon.windows;

import com.obletra.shatteredpixeldungeon.Chrome;
import com.obletra.shatteredpixeldungeon.SPDSettings;
import com.obletra.shatteredpixeldungeon.ObleTraDungeon;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.ui.RedButton;
import com.obletra.shatteredpixeldungeon.ui.RenderedTextBlock;
import com.obletra.shatteredpixeldungeon.ui.ScrollPane;
import com.obletra.shatteredpixeldungeon.ui.UITheme;
import com.obletra.shatteredpixeldungeon.ui.Window;
import com.obletra.shatteredpixeldungeon.ui.layout.GridBox;
import com.obletra.shatteredpixeldungeon.ui.layout.HBox;
import com.obletra.shatteredpixeldungeon.ui.layout.LayoutAlign;
import com.obletra.shatteredpixeldungeon.ui.layout.SafeWindow;
import com.obletra.shatteredpixeldungeon.ui.layout.VBox;
import com.watabou.noosa.ColorBlock;
import com.watabou.noosa.NinePatch;
import com.watabou.noosa.audio.Sample;
import com.watabou.noosa.ui.Component;

import java.util.ArrayList;

/**
 * UI theme picker. A grid of theme cards, each drawn in its own preview
 * colours. Clicking a card switches the theme and reloads the scene via
 * the seamless reset.
 */
public class WndUITheme extends SafeWindow {

	/**
	 * Kept as a field so the constructor can scroll it after the body has been built.
	 */
	private ScrollPane scrollPane;
	// Offset to scroll to once the window has laid out: place the active
	// theme's card in view when the list is taller than the visible area.
	// Zero when no scroll is needed.
	private float initialScrollY = 0f;

	public WndUITheme() {
		super();

		initLayout(PixelScene.landscape() ? 228 : 124, maxScreenHeight(8));
		float startOffset = initialScrollY;
		// A zero offset means the active card already fits in the visible area from the top, so no
		// scroll is made.
		if (scrollPane != null && startOffset > 0f) {
			scrollPane.scrollTo(0, startOffset);
		}
	}

	@Override
	public void buildBody(VBox body) {
		body.gap(3);
		final ArrayList<ThemeCard> cards = new ArrayList<>();
		final int maxLayoutWidth = this.maxLayoutWidth;
		final boolean landscape = PixelScene.landscape();

		RenderedTextBlock title = PixelScene.renderTextBlock(
				Messages.get(WndUITheme.class, "title"), 9);
		title.hardlight(Window.TITLE_COLOR);

		RenderedTextBlock count = PixelScene.renderTextBlock(
				Messages.get(WndUITheme.class, "count_fmt", UITheme.ALL.length), 6);
		count.hardlight(0xAABBCC);

		HBox head = new HBox();
		head.addFlex(title, 1f, LayoutAlign.CENTER);
		head.addItem(count, count.width(), count.height(), LayoutAlign.CENTER);
		head.packToWidth(maxLayoutWidth);
		body.addItem(head, maxLayoutWidth, -1f, LayoutAlign.STRETCH);

		body.addItem(new ColorBlock(maxLayoutWidth, 1, 0x55FFFFFF), maxLayoutWidth, 1, LayoutAlign.STRETCH);

		body.addSpacer(1f);

		int cols = landscape ? 2 : 1;
		// Width is split across the columns after a 4px margin and a 3px gap between columns. For
		// example, 220 wide with two columns gives (220 - 4 - 3) / 2 = 106.5, which cellSize
		// truncates to 106.
		float cardW = (maxLayoutWidth - 4 - (cols - 1) * 3f) / cols;

		GridBox grid = new GridBox(cols);
		grid.gap(3);
		grid.cellSize((int) cardW, 31);

		int current = UITheme.current().id;
		for (UITheme t : UITheme.ALL) {
			ThemeCard card = new ThemeCard(t, t.id == current);
			cards.add(card);
			grid.addItem(card);
		}
		grid.pack();

		// Ceiling division, so a partly filled last row still counts. Five themes in two columns
		// give (5 + 1) / 2 = 3 rows and a height of 3*31 + 2*3 = 99. With no themes the formula
		// gives -3, which the max raises to 31.
		int rows = (UITheme.ALL.length + cols - 1) / cols;
		float gridHeight = Math.max(31, rows * 31 + (rows - 1) * 3);

		float fixedHeightEstimate = head.preferredHeightForWidth(maxLayoutWidth)
				+ 1
				+ 1
				+ 16 // done button
				+ (body.gap() * 4); // gaps between the five rows
		int reservedHeight = (int) Math.ceil(fixedHeightEstimate);
		// The pane is never taller than the grid and never shorter than 16, even when the fixed
		// rows use up the whole height. If maxLayoutHeight is 150 and 40 is reserved, 110 is
		// available, so a 99-high grid gets 99.
		float scrollH = Math.min(gridHeight, Math.max(16, maxLayoutHeight - reservedHeight));

		scrollPane = new ScrollPane(grid) {
			@Override
			public void onClick(float x, float y) {
				// Stops at the first card containing the point; the half-open bounds in inside
				// keep cards from overlapping.
				for (ThemeCard card : cards) {
					if (card.inside(x, y)) {
						card.selectTheme();
						return;
					}
				}
			}
		};
		body.addItem(scrollPane, maxLayoutWidth, scrollH, LayoutAlign.STRETCH);

		// Repeats the grid's 31 cell height and 3 gap, so these must change together with cellSize
		// and gap. With one column, theme index 4 and scrollH 110, the card spans 136 to 167, so
		// the pane scrolls 57 to bring its bottom edge into view.
		for (int i = 0; i < UITheme.ALL.length; i++) {
			if (UITheme.ALL[i].id == current) {
				int row = i / cols;
				float cardTop = row * 31 + row * 3;
				float cardBottom = cardTop + 31;
				if (cardBottom > scrollH) {
					initialScrollY = cardBottom - scrollH;
				}
				break;
			}
		}

		body.addItem(new RedButton(Messages.get(WndUITheme.class, "done"), 8) {
			@Override
			public void onClick() {
				hide();
			}
		}, maxLayoutWidth, 16, LayoutAlign.STRETCH);
	}

	public static class ThemeCard extends Component {

		private final UITheme theme;
		private final boolean selected;

		private NinePatch bg;
		// Selection outline drawn as four thin edges; translucent white,
		// title colour when selected.
		private ColorBlock selBorderT, selBorderB, selBorderL, selBorderR;
		private ColorBlock swatchFrame, swatchSky, swatchPanel, swatchRim, swatchGem;
		private RenderedTextBlock nameTxt, activeTag, tagTxt;

		public ThemeCard(UITheme theme, boolean selected) {
			super();
			this.theme = theme;
			this.selected = selected;
			initCard();
		}

		private void initCard() {
			bg = Chrome.get(Chrome.Type.RED_BUTTON);
			add(bg);

			// TITLE_COLOR is ORed with 0xFF000000 to make it opaque; unselected cards get a faint
			// translucent band.
			int selBand = selected ? (0xFF000000 | Window.TITLE_COLOR) : 0x44FFFFFF;
			selBorderT = new ColorBlock(1, 1, selBand);
			selBorderB = new ColorBlock(1, 1, selBand);
			selBorderL = new ColorBlock(1, 1, selBand);
			selBorderR = new ColorBlock(1, 1, selBand);
			add(selBorderT);
			add(selBorderB);
			add(selBorderL);
			add(selBorderR);

			// Children draw in the order they are added, so the sky, panel, rim and gem stack on
			// top of the dark frame.
			swatchFrame = new ColorBlock(1, 1, 0xCC0A0E16);
			swatchSky = new ColorBlock(1, 1, 0xFF000000 | theme.previewSky);
			swatchPanel = new ColorBlock(1, 1, 0xFF000000 | theme.previewSurface);
			// Frosted themes show a near-white rim; other themes use the accent colour.
			swatchRim = new ColorBlock(1, 1, theme.frosted() ? 0xEEEDF6FF : 0xFF000000 | theme.previewAccent);
			swatchGem = new ColorBlock(1, 1, 0xFF000000 | theme.previewAccent);
			add(swatchFrame);
			add(swatchSky);
			add(swatchPanel);
			add(swatchRim);
			add(swatchGem);

			nameTxt = PixelScene.renderTextBlock(theme.label(), 8);
			nameTxt.hardlight(selected ? Window.TITLE_COLOR : 0xFFFFFF);
			add(nameTxt);

			// Only the selected card creates activeTag, which is why layout checks it for null.
			if (selected) {
				activeTag = PixelScene.renderTextBlock(Messages.get(WndUITheme.class, "active_tag"), 6);
				activeTag.hardlight(Window.TITLE_COLOR);
				add(activeTag);
			}

			tagTxt = PixelScene.renderTextBlock(theme.tagline(), 6);
			tagTxt.hardlight(0xC2CDD9);
			add(tagTxt);
		}

		@Override
		public boolean inside(float x, float y) {
			// The right and bottom edges are excluded, so a point on a boundary belongs to at most
			// one card.
			return x >= this.x && x < this.x + width && y >= this.y && y < this.y + height;
		}

		@Override
		public void layout() {
			bg.x = x;
			bg.y = y;
			bg.size(width, height);
			bg.alpha(selected ? 1f : 0.78f);

			selBorderT.size(width, 1);
			selBorderT.x = x;
			selBorderT.y = y;
			selBorderB.size(width, 1);
			selBorderB.x = x;
			selBorderB.y = y + height - 1;
			selBorderL.size(1, height);
			selBorderL.x = x;
			selBorderL.y = y;
			selBorderR.size(1, height);
			selBorderR.x = x + width - 1;
			selBorderR.y = y;

			float pad = 4f;
			float swatchW = 18f;
			// With a card height of 31, the swatch is 23 high. The panel then starts 12 below the
			// swatch top and ends 2 above its bottom, and the gem sits 3 into the panel.
			float swatchH = height - pad * 2;
			float swatchX = x + pad;
			float swatchY = y + pad;
			swatchFrame.size(swatchW, swatchH);
			swatchFrame.x = swatchX;
			swatchFrame.y = swatchY;
			swatchSky.size(swatchW - 2, swatchH - 2);
			swatchSky.x = swatchX + 1;
			swatchSky.y = swatchY + 1;
			swatchPanel.size(swatchW - 6, 9f);
			swatchPanel.x = swatchX + 3;
			swatchPanel.y = swatchY + swatchH - 11f;
			swatchRim.size(swatchW - 6, 1f);
			swatchRim.x = swatchPanel.x;
			swatchRim.y = swatchPanel.y;
			swatchGem.size(3, 3);
			swatchGem.x = swatchX + swatchW - 7;
			swatchGem.y = swatchPanel.y + 3;

			// Text starts 26 px in, after the swatch and both pads. A 106-wide card leaves 106 -
			// 26 - 4 = 76 for text, and the width never drops below 20.
			float textX = x + pad + swatchW + pad;
			float textW = Math.max(20f, width - (textX - x) - pad);

			nameTxt.maxWidth((int) textW);
			nameTxt.setPos(textX, y + 4);
			PixelScene.align(nameTxt);
			if (activeTag != null) {
				activeTag.setPos(x + width - activeTag.width() - 4, y + 5);
				PixelScene.align(activeTag);
			}

			tagTxt.maxWidth((int) textW);
			// The tagline is placed from the name's bottom, so a name that wraps pushes it down.
			tagTxt.setPos(textX, nameTxt.bottom() + 2);
			PixelScene.align(tagTxt);
		}

		public void selectTheme() {
			// The click sound plays even when the theme does not change.
			Sample.INSTANCE.play("sounds/click.mp3");
			// Guard a redundant re-click: re-applying + resetting for the
			// theme that's already live would just churn the scene.
			if (theme.id != SPDSettings.uiTheme()) {
				// apply takes no id, so the setting is stored before the theme is applied and the
				// scene is reset.
				SPDSettings.uiTheme(theme.id);
				UITheme.apply();
				ObleTraDungeon.seamlessResetScene();
			}
		}
	}

}
