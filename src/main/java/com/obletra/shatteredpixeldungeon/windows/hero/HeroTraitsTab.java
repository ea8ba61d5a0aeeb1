/*
 * Builds the hero's trait panel inside a scroll pane: a header with title, trait count and, while
 * picks are pending, an awaken button; then a five-column grid with one cell per trait followed by
 * one pending cell per outstanding pick; then details of the selected trait or a tip. refresh()
 * settles the selection and rebuilds, while a trait cell click only records the selection and sets
 * the dirty flag, so the rebuild runs on the next update(). Each rebuild destroys and recreates
 * every content child from current hero state, then finish() sizes the content and lays out the
 * pane again. The awaken button and pending cells both go through openChooser().
 */
package com.obletra.shatteredpixeldungeon.windows.hero;

import PathUtils.BufferUtils2;

import com.obletra.shatteredpixeldungeon.Chrome;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.items.traits.Trait;
import com.obletra.shatteredpixeldungeon.items.traits.TraitPool;
import com.obletra.shatteredpixeldungeon.messages.Messages;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.ui.Button;
import com.obletra.shatteredpixeldungeon.ui.RedButton;
import com.obletra.shatteredpixeldungeon.ui.RenderedTextBlock;
import com.obletra.shatteredpixeldungeon.ui.ScrollPane;
import com.obletra.shatteredpixeldungeon.ui.TraitUi;
import com.obletra.shatteredpixeldungeon.ui.Window;
import com.obletra.shatteredpixeldungeon.windows.WndChooseTrait;
import com.watabou.noosa.ColorBlock;
import com.watabou.noosa.Gizmo;
import com.watabou.noosa.Image;
import com.watabou.noosa.NinePatch;
import com.watabou.noosa.Visual;
import com.watabou.noosa.audio.Sample;
import com.watabou.noosa.ui.Component;

import java.util.ArrayList;

import Easing2.Interpolation;

import layout.ViewAlignment;

/**
 * The trait panel: an icon grid of the hero's traits and pending picks, followed by the
 * details of the selected trait (icon, name, type chip, state, description, overlap note)
 * or a tip while picks are pending. Also hosts the awaken button while picks are pending.
 *
 * <p>Everything derives from the hero's trait list on each rebuild.
 */
public class HeroTraitsTab extends Component {

	/**
	 * Window that hosts this tab; openChooser hides it before showing the chooser.
	 */
	private final Window parentWindow;

	private ScrollPane pane;
	/**
	 * Holds every generated child; its height, set in finish, is what the scroll pane scrolls
	 * over.
	 */
	private Component content;

	/**
	 * Null when the hero has no traits, which suppresses the details panel; rebuild matches it
	 * against traits by reference.
	 */
	private Trait selectedTrait;
	/**
	 * Set by trait cell clicks and consumed by update() to rebuild outside the click handler.
	 */
	private boolean dirty = false;

	public HeroTraitsTab(Window parent) {
		super();
		parentWindow = parent;
	}

	public void refresh() {
		ArrayList<Trait> traits = Trait.getHeroTraits(Dungeon.hero);
		// A selection that still appears in the current list is kept; otherwise it falls back to
		// an element picked by elementFromEnd, or null for an empty list.
		if (selectedTrait == null || !traits.contains(selectedTrait)) {
			selectedTrait = traits.isEmpty() ? null : BufferUtils2.elementFromEnd(traits, 1);
		}
		rebuild();
	}

	@Override
	public void createChildren() {
		super.createChildren();
		content = new Component();
		pane = new ScrollPane(content);
		add(pane);
	}

	@Override
	public void layout() {
		super.layout();
		// Guards against layout running before createChildren has created the pane and content.
		if (pane == null || content == null) return;
		pane.setRect(x, y, width, height);
		// Reapplies the current vertical scroll after resizing so a relayout keeps the scroll
		// position; it uses 0 while content has no camera.
		pane.scrollTo(0, content.camera != null ? content.camera.scroll.y : 0);
	}

	@Override
	public synchronized void update() {
		super.update();
		// The flag is cleared before rebuilding, so one rebuild covers any number of clicks within
		// a frame, and the clicked cell is not destroyed while its own handler runs.
		if (dirty) {
			dirty = false;
			rebuild();
		}
	}

	private void finish(float contentHeight) {
		content.setSize(width, contentHeight);
		layout();
	}

	// ==================== open the awaken flow ====================

	private void openChooser() {
		Hero hero = Dungeon.hero;
		// Returns without doing anything when there is no hero, no belongings or no pick left.
		if (hero == null || hero.belongings == null || hero.belongings.pendingTraitPicks <= 0) return;
		parentWindow.hide();
		GameScene.show(new WndChooseTrait(Dungeon.hero));
	}

	// =============================================================
	//  Trait cell (bordered, icon centered, outline when selected)
	// =============================================================

	public class TraitCell extends Button {

		private final Trait trait;

		private NinePatch bg;
		private Image icon;
		private TraitUi.Outline outline;

		public TraitCell(Trait trait, boolean selected) {
			super();
			this.trait = trait;

			bg = Chrome.get(Chrome.Type.RED_BUTTON);
			addToBack(bg);

			icon = TraitUi.icon(trait.icon());
			// Inactive traits are shown dimmed in the grid.
			if (!trait.isActive()) icon.alpha(0.45f);
			add(icon);

			if (selected) {
				// OR-ing in 0xFF000000 gives the RGB title color a fully opaque alpha byte.
				outline = new TraitUi.Outline(Window.TITLE_COLOR | 0xFF000000);
				add(outline);
			}
		}

		@Override
		public String hoverText() {
			return trait.name();
		}

		@Override
		public void layout() {
			super.layout();

			bg.x = this.x;
			bg.y = this.y;
			bg.size(width, height);

			icon.x = BufferUtils2.centerImageX(icon, width, 2, x);
			icon.y = ViewAlignment.centerImageY(icon, height, 2, y);
			PixelScene.align(icon);

			if (outline != null) {
				outline.setRect(x, y, width, height);
			}
		}

		@Override
		public void onPointerDown() {
			// Press feedback, undone by onPointerUp.
			icon.brightness(1.5f);
			Sample.INSTANCE.play("sounds/click.mp3");
		}

		@Override
		public void onPointerUp() {
			icon.resetColor();
		}
	}

	// =============================================================
	//  Pending cell — dashed box with a plus
	// =============================================================

	public class PendingCell extends Button {

		private TraitUi.DashedBox box;
		private RenderedTextBlock plus;

		public PendingCell() {
			super();

			box = new TraitUi.DashedBox(Window.TITLE_COLOR | 0xFF000000);
			add(box);

			plus = PixelScene.renderTextBlock("+", 8);
			plus.hardlight(Window.TITLE_COLOR);
			add(plus);
		}

		@Override
		public String hoverText() {
			return Messages.get(HeroTraitsTab.class, "hover_learn");
		}

		@Override
		public void layout() {
			super.layout();
			box.setRect(x, y, width, height);
			plus.setPos(ViewAlignment.centerTextX(plus, width, 2, x), ViewAlignment.centerTextY(plus, height, 2, y));
			PixelScene.align(plus);
		}

		@Override
		public void onPointerDown() {
			plus.hardlight(0xFFFFFF);
			Sample.INSTANCE.play("sounds/click.mp3");
		}

		@Override
		public void onPointerUp() {
			plus.hardlight(Window.TITLE_COLOR);
		}
	}

	// =============================================================
	//  Rebuild
	// =============================================================

	private void rebuild() {
		if (content == null) return;
		// Each old child is destroyed, iterating over a snapshot of the members, before clear()
		// drops them from the member list.
		for (Gizmo g : content.membersSnapshot()) if (g != null) g.destroy();
		content.clear();

		ArrayList<Trait> traits = Trait.getHeroTraits(Dungeon.hero);
		// Falls back to zero pending picks when there is no hero or no belongings.
		int pending = Dungeon.hero != null && Dungeon.hero.belongings != null
				? Dungeon.hero.belongings.pendingTraitPicks : 0;

		final int cols = 5;
		final int pad = 2;
		// Rows are 24 tall but cells only 20, leaving a 4-pixel gap between rows.
		final float cellH = 24;
		final float icon = 20;
		float w = width;

		RenderedTextBlock title = PixelScene.renderTextBlock(
				Messages.get(HeroTraitsTab.class, "title"), 9);
		title.hardlight(Window.TITLE_COLOR);
		title.setPos(pad, 1);
		content.add(title);

		String count = Messages.get(HeroTraitsTab.class, "count", traits.size());
		if (pending > 0) {
			count += Messages.get(HeroTraitsTab.class, "pending_suffix", pending);
		}
		RenderedTextBlock countBlock = PixelScene.renderTextBlock(count, 6);
		countBlock.hardlight(0xA8A8A8);
		content.add(countBlock);

		float headerH = title.height();

		// Awaken button (only when picks are pending)
		if (pending > 0) {
			String awakenText = Messages.get(HeroTraitsTab.class, "btn_awaken", pending);
			RedButton btn = new RedButton(awakenText, 7) {
				@Override
				public void onClick() {
					openChooser();
				}
			};
			btn.textColor(Window.TITLE_COLOR);
			// The button is 6 wider than its label needs.
			float bw = btn.reqWidth() + 6;
			content.add(btn);
			// Right-aligned in the header: at w = 120 and bw = 40 it sits at x = 78.
			btn.setRect(w - pad - bw, 0, bw, 14);
			// The header grows to at least the button's 14-pixel height so the title can be
			// centered against it.
			headerH = Math.max(headerH, 14);
		}

		title.setPos(pad, (headerH - title.height()) / 2f);
		PixelScene.align(title);
		countBlock.setPos(title.right() + 4, title.top() + (title.height() - countBlock.height()) / 2f + 1);
		PixelScene.align(countBlock);

		float y = headerH + 4;

		// Empty state: no traits and no picks, so the grid and details are skipped and content
		// ends below the message.
		if (traits.isEmpty() && pending == 0) {
			RenderedTextBlock empty = PixelScene.renderTextBlock(
					Messages.get(HeroTraitsTab.class, "empty"), 6);
			empty.hardlight(0xA8A8A8);
			empty.maxWidth((int) (w - pad * 2));
			empty.setPos(pad, y + 6);
			PixelScene.align(empty);
			content.add(empty);
			finish(empty.bottom() + 4);
			return;
		}

		// Spreads five 20-wide cells across the padded width: w = 120 gives (120 - 4 - 100) / 4 =
		// 4; w = 100 gives -1, clamped to pad = 2.
		float gap = Math.max(pad, (w - pad * 2 - cols * icon) / (cols - 1));
		int total = traits.size() + pending;
		for (int i = 0; i < total; i++) {
			float cx = Interpolation.gridOffset(icon, gap, i % cols, pad);
			// Row index is i / cols, so i = 7 lands in row 1, column 2.
			float cy = y + (i / cols) * cellH;
			if (i < traits.size()) {
				Trait t = traits.get(i);
				// Reference equality, so only the exact selected instance gets the outline.
				boolean sel = t == selectedTrait;
				Button cell = new TraitCell(t, sel) {
					@Override
					public void onClick() {
						selectedTrait = t;
						dirty = true;
					}
				};
				content.add(cell);
				cell.setRect(cx, cy, icon, icon);
			} else {
				Button cell = new PendingCell() {
					@Override
					public void onClick() {
						openChooser();
					}
				};
				content.add(cell);
				cell.setRect(cx, cy, icon, icon);
			}
		}

		// Ceiling division done in int before widening: total = 7 gives (7 + 4) / 5 = 2 rows.
		float rows = (total + cols - 1) / cols;
		// Drops the gap after the last row: with 2 rows the grid ends at y + 48 - 4.
		float gridBottom = y + rows * cellH - (cellH - icon);
		float cursor = gridBottom + 5;

		// ===== selected trait panel =====
		if (selectedTrait != null) {
			ColorBlock rule = new ColorBlock(1, 1, 0x40FFFFFF);
			TraitUi.place(rule, pad, cursor, w - pad * 2, 1);
			content.add(rule);
			cursor += 4;

			float segX = pad;
			float segTop = cursor;

			Visual iconVisual = TraitUi.icon(selectedTrait.icon());
			iconVisual.x = segX;
			iconVisual.y = segTop;
			if (!selectedTrait.isActive()) iconVisual.alpha(0.5f);
			PixelScene.align(iconVisual);
			content.add(iconVisual);

			RenderedTextBlock name = PixelScene.renderTextBlock(selectedTrait.name(), 8);
			name.hardlight(Window.TITLE_COLOR);
			// Leaves room for the 20-wide icon column on the left and 30 pixels for the chip on
			// the right.
			name.maxWidth((int) (w - (pad + 20) - pad - 3 * 10));
			name.setPos(pad + 20, segTop);
			PixelScene.align(name);
			content.add(name);

			// Innate traits get a fixed label; others show the title of the tag that TraitPool
			// reports for their class.
			String chipText = selectedTrait.innate()
					? Messages.get(HeroTraitsTab.class, "chip_innate")
					: TraitPool.tagOf(selectedTrait.getClass()).title();
			TraitUi.Chip chip = new TraitUi.Chip(chipText, false);
			content.add(chip);
			chip.setRect(name.right() + 3, name.top() + (name.height() - chip.reqHeight()) / 2f,
					chip.reqWidth(), chip.reqHeight());

			String state = selectedTrait.isActive()
					? Messages.get(HeroTraitsTab.class, "state_active")
					: Messages.get(HeroTraitsTab.class, "state_inactive");
			RenderedTextBlock stateBlock = PixelScene.renderTextBlock(state, 5);
			stateBlock.hardlight(0xA8A8A8);
			stateBlock.setPos(pad + 20, name.bottom() + 2);
			PixelScene.align(stateBlock);
			content.add(stateBlock);

			// Head height is whichever is taller, the icon or the name-plus-state stack, so the
			// description clears both.
			float headH = Math.max(iconVisual.y + iconVisual.height(), stateBlock.bottom()) - segTop;
			float descTop = segTop + headH + 4;
			RenderedTextBlock desc = PixelScene.renderTextBlock(selectedTrait.traitDesc(), 6);
			desc.maxWidth((int) (w - pad * 2));
			desc.setPos(pad, descTop);
			PixelScene.align(desc);
			content.add(desc);
			float boxBottom = desc.bottom();

			// A null note means no overlap box is drawn and boxBottom stays at the description's
			// bottom.
			String overlap = TraitPool.overlapNote(Dungeon.hero, selectedTrait.getClass());
			if (overlap != null) {
				RenderedTextBlock note = PixelScene.renderTextBlock(overlap, 5);
				note.hardlight(Window.TITLE_COLOR);
				note.maxWidth((int) (w - pad * 2 - 5));
				float nh = note.height();
				ColorBlock noteBg = new ColorBlock(1, 1, 0x30000000);
				// Background spans the full padded width, 4 taller than the text to give 2 pixels
				// above and below.
				TraitUi.place(noteBg, pad, boxBottom + 3, w - pad * 2, nh + 4);
				content.add(noteBg);
				ColorBlock accent = new ColorBlock(1, 1, 0xFF000000 | Window.TITLE_COLOR);
				TraitUi.place(accent, pad, boxBottom + 3, 1, nh + 4);
				content.add(accent);
				note.setPos(pad + 4, boxBottom + 3 + 2);
				PixelScene.align(note);
				content.add(note);
				// Advances past the 3-pixel gap and the note box of height nh + 4.
				boxBottom += 3 + nh + 4;
			}

			cursor = boxBottom + 3;
		} else if (pending > 0) {
			RenderedTextBlock tip = PixelScene.renderTextBlock(
					Messages.get(HeroTraitsTab.class, "pending_tip"), 6);
			tip.hardlight(0xA8A8A8);
			tip.maxWidth((int) (w - pad * 2));
			tip.setPos(pad, cursor);
			PixelScene.align(tip);
			content.add(tip);
			cursor = tip.bottom() + 3;
		}

		// The final cursor becomes the content height that sets the scroll range.
		finish(cursor);
	}
}
