/*
 * Shows the hero's pending trait offer as a scrollable list of selectable cards. If the offer
 * holds the "@tag_select" placeholder, it also shows a collapsible panel for picking a direction
 * first. The constructor fills an empty offer from the pool when picks remain, parses it into
 * choices, builds the fixed widgets and lays everything out once. Click handlers only change the
 * selection state (selected, tagOpen, selectedTag) and set a dirty flag; update then runs rebuild
 * on the next frame, which recreates every body child and resizes the window. confirm either swaps
 * the placeholder for a resolved trait and stays open, or learns the selected trait, uses up a
 * pick and reopens while picks remain.
 */
package com.obletra.shatteredpixeldungeon.windows;

import PathUtils.BufferUtils2;

import com.obletra.shatteredpixeldungeon.Chrome;
import com.obletra.shatteredpixeldungeon.actors.hero.Hero;
import com.obletra.shatteredpixeldungeon.effects.Speck;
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
import com.obletra.shatteredpixeldungeon.utils.GLog;
import com.watabou.noosa.ColorBlock;
import com.watabou.noosa.Gizmo;
import com.watabou.noosa.Image;
import com.watabou.noosa.NinePatch;
import com.watabou.noosa.audio.Sample;
import com.watabou.noosa.ui.Component;

import java.util.ArrayList;

import layout.ViewAlignment;

public class WndChooseTrait extends Window {

	/**
	 * Shared content width for the header, cards, scroll pane and button row. The two-button row
	 * splits it into 34 for Later and 120 - 36 = 84 for Confirm.
	 */
	private static final int  WIDTH         = 120;
	private static final int  MARGIN        = 3;
	private static final int  CARD_BORDER   = 1;
	private static final int  BTN_H         = 16;
	private static final int  BTN_GAP       = 2;
	private static final int  ROW_H         = 12;
	private static final int  ROW_GAP       = 2;
	private static final int  TAG_GRID_GAP  = 2;
	private static final int  TAG_COLLAPSED_H = 14;

	/**
	 * May be null; the constructor then works on an empty local offer, and confirm returns at
	 * once.
	 */
	private final Hero hero;

	//英雄的候选偏移；选方向时原地改写它
	private final ArrayList<String> offer;
	//当前可实例化的真特质（顺序=卡片渲染顺序；@tag_select占位不在其中）
	private final ArrayList<Trait> choices = new ArrayList<>();
	//@tag_select是否还挂在偏移里（渲染成折叠条）
	private boolean hasTagSelect;

	/**
	 * Indexes choices, so it must be reset whenever readOffer rebuilds that list, as confirm does
	 * after resolving a direction.
	 */
	private int selected = -1;          //choices下标；-1=没选
	private boolean tagOpen = false;    //方向面板展开中
	private TraitPool.Tag selectedTag = null;     //已选但尚未提交的方向

	//延后一帧重建（见 requestRebuild）
	private boolean dirty = false;

	private Image titleIcon;
	private RenderedTextBlock titleTxt;
	private TraitUi.Chip picksChip;
	private RenderedTextBlock hintTxt;
	private Component body;
	private ScrollPane pane;
	private RedButton btnLater;
	private RedButton btnConfirm;

	public WndChooseTrait(Hero hero) {
		this.hero = hero;

		//偏移为空且还有点数时，从池里抽一轮候选
		if (hero == null || hero.belongings == null || hero.belongings.traitOffer.isEmpty()) {
			if (hero != null && hero.belongings != null && hero.belongings.pendingTraitPicks > 0) {
				hero.belongings.traitOffer.addAll(TraitPool.rollOffer(hero));
			}
		}

		// This is the hero's own list, not a copy, so confirm's set and remove on offer edit the
		// stored offer directly.
		offer = (hero != null && hero.belongings != null) ? hero.belongings.traitOffer : new ArrayList<>();
		readOffer();

		titleIcon = TraitUi.icon(0);
		add(titleIcon);

		titleTxt = PixelScene.renderTextBlock(Messages.get(this, "title"), 9);
		titleTxt.hardlight(Window.TITLE_COLOR);
		add(titleTxt);

		// The chip text is fixed here and rebuild never updates it; a changed count only appears
		// because confirm opens a fresh window.
		int picks = hero != null && hero.belongings != null ? hero.belongings.pendingTraitPicks : 1;
		if (picks > 0) {
			picksChip = new TraitUi.Chip(Messages.get(this, "picks_left", picks), false);
			add(picksChip);
		}

		hintTxt = PixelScene.renderTextBlock(6);
		hintTxt.hardlight(0xA8A8A8);
		add(hintTxt);

		body = new Component();
		pane = new ScrollPane(body);
		add(pane);

		// Later leaves the offer and pick count untouched, so the same round comes back next time;
		// the log hint is skipped when there was nothing to choose.
		btnLater = new RedButton(Messages.get(this, "btn_later"), 8) {
			@Override
			public void onClick() {
				hide();
				if (!nothingToPick()) {
					GLog.i(Messages.get(WndChooseTrait.class, "later_hint"));
				}
			}
		};
		add(btnLater);

		btnConfirm = new RedButton(Messages.get(this, "btn_learn"), 8) {
			@Override
			public void onClick() {
				confirm();
			}
		};
		add(btnConfirm);

		// This first layout runs directly so the window has its size before it is shown; every
		// later layout goes through the dirty flag.
		rebuild();
	}

	/**
	 * True only when no trait survived readOffer's filtering and no placeholder is present; the
	 * button row then collapses to a single OK button.
	 */
	private boolean nothingToPick() {
		return choices.isEmpty() && !hasTagSelect;
	}

	/** 解析offer：记下@tag_select；实例化其余特质，丢掉实例化失败与已学会的。*/
	private void readOffer() {
		// Entries that are filtered out stay in offer; only choices is filtered. Example: offer
		// [A, "@tag_select", B] with B already learned gives choices [A] and hasTagSelect true. A
		// repeated placeholder just sets the flag again.
		choices.clear();
		hasTagSelect = false;
		for (String cls : offer) {
			if ("@tag_select".equals(cls)) {
				hasTagSelect = true;
				continue;
			}
			Trait t = TraitPool.instantiate(cls);
			if (t != null && Trait.getTrait(hero, t.getClass()) == null) {
				choices.add(t);
			}
		}
	}

	/** 确认：方向面板里已选方向则提交方向；否则学习选中的特质，仍有点数则重开。*/
	private void confirm() {
		if (hero == null) return;

		//提交方向：解析出真特质则替换占位并选中它，否则移除占位
		if (tagOpen && selectedTag != null) {
			// Only the first placeholder is replaced; a null result removes it, and the offer then
			// keeps only its real traits.
			String resolved = TraitPool.resolveTagSelect(hero, offer, selectedTag);
			int idx = offer.indexOf("@tag_select");
			if (idx >= 0) {
				if (resolved != null) offer.set(idx, resolved); else offer.remove(idx);
			}
			// The replacement keeps the placeholder's slot in offer, so the resolved card appears
			// where the placeholder was. Re-parsing is needed because the selection below is found
			// by matching class names against the new choices.
			readOffer();
			tagOpen = false;
			selectedTag = null;
			selected = -1;
			if (resolved != null) {
				// No break, so if two entries share the class, the later index wins; if the
				// resolved trait was filtered out, nothing stays selected.
				for (int i = 0; i < choices.size(); i++)
					if (choices.get(i).getClass().getName().equals(resolved)) selected = i;
			}
			// Deferred because confirm runs inside the Confirm button's click handler.
			requestRebuild();
			return;
		}

		// The Confirm button is disabled without a valid selection, so the index check only guards
		// stale state; a window already detached does nothing.
		if (selected < 0 || selected >= choices.size() || parent == null) return;
		Trait chosen = choices.get(selected);
		// The window hides before learning, so any follow-up window opened below replaces it
		// rather than stacking on it.
		hide();

		if (!Trait.addTrait(hero, chosen)) {
			//学习失败：清空offer后重开窗口
			if (hero.belongings != null) hero.belongings.traitOffer.clear();
			GLog.w(Messages.get(this, "learn_failed"));
			GameScene.show(new WndChooseTrait(hero));
			return;
		}

		if (hero.belongings != null) {
			// Clearing means the next window rolls a new round instead of reusing this one; the
			// decrement is guarded so the count never drops below zero here.
			hero.belongings.traitOffer.clear();
			if (hero.belongings.pendingTraitPicks > 0) {
				hero.belongings.pendingTraitPicks--;
			}
		}

		GLog.p(Messages.get(this, "learned", chosen.name()));
		Sample.INSTANCE.play("sounds/badge.mp3");
		if (hero.sprite != null) {
			hero.sprite.emitter().burst(Speck.factory(1), 12);
		}

		//还有剩余点数 → 再开一轮
		if (hero.belongings != null && hero.belongings.pendingTraitPicks > 0) {
			// The offer is empty at this point, so this window's constructor rolls the next round.
			GameScene.show(new WndChooseTrait(hero));
		}
	}

	//——布局——

	private void rebuild() {
		// Saved so a rebuild triggered by a click keeps the list where it was; it is restored by
		// scrollTo after the resize at the end.
		float savedScroll = body.camera != null ? body.camera.scroll.y : 0;
		// Every rebuild makes new cards, bars and panels, so the old ones are destroyed, not only
		// detached.
		for (Gizmo g : body.membersSnapshot()) {
			if (g != null) g.destroy();
		}
		body.clear();

		//标题条：图标 + 标题 +（右缘）点数
		titleIcon.x = 0;
		titleIcon.y = 0;
		PixelScene.align(titleIcon);

		// The title is vertically centered against the icon's height; the picks chip below is
		// right-aligned to WIDTH the same way.
		titleTxt.setPos(titleIcon.width() + MARGIN, (titleIcon.height() - titleTxt.height()) / 2f);
		PixelScene.align(titleTxt);

		if (picksChip != null) {
			picksChip.setRect(WIDTH - picksChip.reqWidth(), (titleIcon.height() - picksChip.reqHeight()) / 2f,
					picksChip.reqWidth(), picksChip.reqHeight());
		}

		// y is the running offset in window coordinates, while cy below is an offset inside the
		// scrolled body.
		float y = titleIcon.height() + MARGIN - 1;

		String hint;
		// The placeholder hint takes priority over the normal one whenever a placeholder is
		// present, even if real cards exist too.
		if (nothingToPick()) hint = Messages.get(this, "hint_empty");
		else if (hasTagSelect) hint = Messages.get(this, "hint_tag_select");
		else hint = Messages.get(this, "hint_normal");
		hintTxt.text(hint, WIDTH);
		hintTxt.setPos(0, y);
		PixelScene.align(hintTxt);
		y = hintTxt.bottom() + MARGIN;

		//候选卡
		float cy = 0;
		for (int i = 0; i < choices.size(); i++) {
			final int n = i;
			// A card is built expanded only when it is the selected one; changing the selection
			// rebuilds all cards rather than toggling one.
			TraitCard card = new TraitCard(choices.get(i), i == selected) {
				@Override
				public void onClick() {
					//点已选中的卡→取消选中
					selected = (selected == n) ? -1 : n;
					//选真特质时收起方向面板
					tagOpen = false;
					selectedTag = null;
					requestRebuild();
				}
			};
			body.add(card);
			// The height of 0 is a placeholder: TraitCard.layout computes its own height, which
			// bottom() then reads.
			card.setRect(0, cy, WIDTH, 0);
			cy = card.bottom() + ROW_GAP;
		}

		//@tag_select 形式：折叠条（点开选方向）→ 展开后就地变方向面板
		if (hasTagSelect) {
			if (!tagOpen) {
				TagSelectCollapsed collapsed = new TagSelectCollapsed() {
					@Override
					public void onClick() {
						tagOpen = true;
						selected = -1;
						requestRebuild();
					}
				};
				body.add(collapsed);
				collapsed.setRect(0, cy, WIDTH, TAG_COLLAPSED_H);
				cy = collapsed.bottom() + ROW_GAP;
			} else {
				TagPanel panel = new TagPanel();
				body.add(panel);
				panel.setRect(0, cy, WIDTH, 0);
				cy = panel.bottom() + ROW_GAP;
			}
		}

		// Drops the trailing gap; with no rows cy stays 0, and 0 - 2 clamps to 0.
		float bodyH = Math.max(0, cy - ROW_GAP);
		body.setSize(WIDTH, bodyH);

		//滚动区高度：内容高度夹到屏幕剩余空间内，至少20；没有内容则为0
		float maxListH = PixelScene.uiCamera.height - chrome.marginVer() - 8 - y - BTN_GAP - BTN_H - BTN_GAP;
		// With a 132 limit: bodyH 10 becomes 20, bodyH 300 becomes 132 and scrolls, and bodyH 0
		// stays 0, which hides the pane.
		float listH = bodyH > 0 ? Math.max(20, Math.min(bodyH, maxListH)) : 0;
		pane.active = pane.visible = listH > 0;
		// The rect never gets zero height, even while the pane is hidden.
		pane.setRect(0, y, WIDTH, Math.max(1, listH));
		y += listH + (listH > 0 ? MARGIN : 0);

		//按钮行
		if (nothingToPick()) {
			btnLater.text(Messages.get(this, "btn_ok"));
			btnLater.setRect(0, y, WIDTH, BTN_H);
			btnConfirm.active = btnConfirm.visible = false;
		} else {
			// Later takes 34 px, a 2 px gap follows, and Confirm fills the remaining 84 px from x
			// = 36.
			btnLater.setRect(0, y, 34, BTN_H);
			btnConfirm.active = btnConfirm.visible = true;
			btnConfirm.setRect(36, y, WIDTH - 36, BTN_H);

			//按钮文案随当前选择实时变：方向面板选方向 / 选了哪个特质 / 还没选
			boolean ready;
			String confirmLabel;
			// A chosen direction takes precedence over a card selection. Opening the panel clears
			// selected and picking a card closes the panel, so only one of them is normally set.
			if (tagOpen && selectedTag != null) {
				ready = true;
				confirmLabel = Messages.get(this, "btn_confirm_dir", selectedTag.title());
			} else if (selected >= 0 && selected < choices.size()) {
				ready = true;
				confirmLabel = Messages.get(this, "btn_learn_named", choices.get(selected).name());
			} else {
				ready = false;
				confirmLabel = Messages.get(this, tagOpen ? "btn_pick_dir" : "btn_learn");
			}
			btnConfirm.text(confirmLabel);
			btnConfirm.enable(ready);
			btnConfirm.textColor(ready ? Window.TITLE_COLOR : 0x808080);
		}
		y += BTN_H;

		// Rounded up so fractional text heights never clip the last row.
		resize(WIDTH, (int) Math.ceil(y));
		pane.scrollTo(0, savedScroll);
	}

	//点击回调里只记脏标记，下一帧在 update() 里再重建
	private void requestRebuild() {
		dirty = true;
	}

	@Override
	public void update() {
		// Rebuilding after super.update, rather than inside a click, means a button is never
		// destroyed from within its own onClick.
		super.update();
		if (dirty) {
			dirty = false;
			rebuild();
		}
	}

	//——视觉子件——

	/** 可学特质卡：图标/名称/标签/简介；选中态加外框、描述与候选来由。*/
	public class TraitCard extends Button {

		private final Trait trait;
		/**
		 * Fixed for the card's life; selecting another card rebuilds every card with new values.
		 */
		private final boolean open;

		private NinePatch bg;
		private Image icon;
		private RenderedTextBlock name;
		private TraitUi.Chip tag;
		private TraitUi.Chip overlapChip;
		private RenderedTextBlock summary;

		private TraitUi.Outline outline;   //选中态
		private ColorBlock divider;
		private RenderedTextBlock desc;
		private RenderedTextBlock reason;  //候选来由
		private ColorBlock noteBand;       //重叠提示底带（选中态）
		private ColorBlock noteBar;
		private RenderedTextBlock note;

		public TraitCard(Trait trait, boolean open) {
			this.trait = trait;
			this.open = open;

			bg = Chrome.get(Chrome.Type.RED_BUTTON);
			addToBack(bg);

			icon = TraitUi.icon(trait.icon());
			add(icon);

			name = PixelScene.renderTextBlock(trait.name(), 7);
			if (open) name.hardlight(Window.TITLE_COLOR);
			add(name);

			tag = new TraitUi.Chip(TraitPool.tagOf(trait.getClass()).title(), false);
			add(tag);

			// A null note means no overlap. The chip appears on every overlapping card, while the
			// note text itself appears only on the expanded card.
			String overlap = TraitPool.overlapNote(hero, trait.getClass());
			if (overlap != null) {
				overlapChip = new TraitUi.Chip(Messages.get(WndChooseTrait.class, "overlap_chip"), true);
				add(overlapChip);
			}

			summary = PixelScene.renderTextBlock(trait.summary(), 5);
			summary.hardlight(0xA8A8A8);
			add(summary);

			if (open) {
				outline = new TraitUi.Outline(TITLE_COLOR | 0xFF000000);
				add(outline);

				divider = new ColorBlock(1f, 1, 0x40FFFFFF);
				add(divider);

				desc = PixelScene.renderTextBlock(trait.traitDesc(), 6);
				add(desc);

				reason = PixelScene.renderTextBlock(TraitPool.offerReason(hero, offer, trait.getClass()), 5);
				reason.hardlight(0xA8A8A8);
				add(reason);

				if (overlap != null) {
					noteBand = new ColorBlock(1f, 1, 0x30000000);
					add(noteBand);
					noteBar = new ColorBlock(1f, 1, TITLE_COLOR | 0xFF000000);
					add(noteBar);
					note = PixelScene.renderTextBlock(overlap, 5);
					note.hardlight(Window.TITLE_COLOR);
					add(note);
				}
			}
		}

		@Override
		public void layout() {
			super.layout();

			// Reserves 16 px for the icon between margins. At width 120, left is x + 22 and inner
			// is 120 - 22 - 3 = 95.
			float left = x + MARGIN + 16 + MARGIN;          //文字区左缘
			float inner = width - (left - x) - MARGIN;      //文字区最大宽

			icon.x = x + MARGIN;
			icon.y = y + MARGIN;
			PixelScene.align(icon);

			//头行：右缘 overlap 占位，name 给 tag 与 overlap 让位
			float rightLimit = x + width - MARGIN;
			// The overlap chip claims the right edge first, and the name and tag must fit in what
			// remains.
			if (overlapChip != null) {
				overlapChip.setRect(rightLimit - overlapChip.reqWidth(), y + MARGIN,
						overlapChip.reqWidth(), overlapChip.reqHeight());
				rightLimit = overlapChip.left() - 2;
			}

			// Example without overlap: 117 - 22 = 95 minus a 30 px tag and the 3 px gap leaves 62
			// for the name; the width never drops below 10.
			name.maxWidth((int) Math.max(10, rightLimit - left - tag.reqWidth() - MARGIN));
			name.setPos(left, y + MARGIN);
			PixelScene.align(name);

			tag.setRect(name.right() + MARGIN, name.top() + (name.height() - tag.reqHeight()) / 2f,
					tag.reqWidth(), tag.reqHeight());

			summary.maxWidth((int) inner);
			summary.setPos(left, name.bottom() + 2);
			PixelScene.align(summary);

			// The header ends below whichever is taller, the icon or the summary.
			float cy = Math.max(icon.y + icon.height(), summary.bottom()) + MARGIN;

			if (open) {
				// Expanded content is inset by the margin plus the outline border on both sides:
				// 120 - 8 = 112 wide.
				float dx = x + MARGIN + CARD_BORDER;
				float dw = width - (MARGIN + CARD_BORDER) * 2;
				TraitUi.place(divider, dx, cy, dw, 1);

				desc.maxWidth((int) dw);
				desc.setPos(dx, cy + MARGIN);
				PixelScene.align(desc);
				cy = desc.bottom() + MARGIN;

				reason.maxWidth((int) dw);
				reason.setPos(dx, cy);
				PixelScene.align(reason);
				cy = reason.bottom() + 2;

				if (note != null) {
					note.maxWidth((int) (dw - 5));
					// The band adds 2 px of padding above and below the note; a 1 px bar marks its
					// left edge, and the text starts 4 px in.
					float noteH = note.height() + 2 * 2;
					TraitUi.place(noteBand, dx, cy, dw, noteH);
					TraitUi.place(noteBar, dx, cy, 1, noteH);
					note.setPos(dx + 4, cy + 2);
					PixelScene.align(note);
					cy += noteH + 1;
				}
				cy += MARGIN - 1;
			}

			// The card's height is derived here from its content, which is why callers can pass 0.
			height = cy - y;

			bg.x = x;
			bg.y = y;
			bg.size(width, height);

			if (outline != null) outline.setRect(x, y, width, height);
			// The clickable area is resized to the derived height so the whole expanded card
			// responds to clicks.
			if (hotArea != null) {
				hotArea.x = x;
				hotArea.y = y;
				hotArea.width = width;
				hotArea.height = height;
			}
		}

		@Override
		public void onPointerDown() {
			bg.brightness(1.2f);
			Sample.INSTANCE.play("sounds/click.mp3");
		}

		@Override
		public void onPointerUp() {
			bg.resetColor();
		}
	}

	/** 方向选择折叠条：点开后展开为方向面板。*/
	public class TagSelectCollapsed extends Button {

		private TraitUi.DashedBox box;
		private RenderedTextBlock txt;

		public TagSelectCollapsed() {
			box = new TraitUi.DashedBox(0xFFA8A8A8);
			add(box);

			txt = PixelScene.renderTextBlock(Messages.get(WndChooseTrait.class, "tag_collapsed"), 6);
			txt.hardlight(0xA8A8A8);
			add(txt);
		}

		@Override
		public void layout() {
			super.layout();

			box.setRect(x, y, width, height);

			txt.maxWidth((int) width - 8);
			ViewAlignment.placeCenteredY(txt, height, MARGIN - 1, y, x + MARGIN + 2);
			PixelScene.align(txt);
		}

		@Override
		public void onPointerDown() {
			txt.hardlight(Window.TITLE_COLOR);
			Sample.INSTANCE.play("sounds/click.mp3");
		}

		@Override
		public void onPointerUp() {
			txt.hardlight(0xA8A8A8);
		}
	}

	/** 方向面板：九宫面板 + 三栏方向格，每格显示方向名与该方向下可选的特质数。*/
	public class TagPanel extends Component {

		private NinePatch bg;
		private TraitUi.Outline outline;
		private RenderedTextBlock title;
		private RenderedTextBlock sub;

		private final ArrayList<TagCell> cells = new ArrayList<>();

		private RenderedTextBlock foot;

		public TagPanel() {
			bg = Chrome.get(Chrome.Type.RED_BUTTON);
			add(bg);

			outline = new TraitUi.Outline(TITLE_COLOR | 0xFF000000);
			add(outline);

			title = PixelScene.renderTextBlock(Messages.get(WndChooseTrait.class, "tag_title"), 7);
			title.hardlight(Window.TITLE_COLOR);
			add(title);

			sub = PixelScene.renderTextBlock(Messages.get(WndChooseTrait.class, "tag_sub"), 5);
			sub.hardlight(0xA8A8A8);
			add(sub);

			// One cell per tag the pool returns for this hero and offer. The number shown in each
			// cell is the size of that tag's available list.
			for (TraitPool.Tag tag : TraitPool.tagsWithTraits(hero, TraitPool.classes(offer))) {
				int avail = TraitPool.available(hero, tag, TraitPool.classes(offer)).size();
				TagCell cell = new TagCell(tag, avail);
				cells.add(cell);
				add(cell);
			}

			String footTxt = Messages.get(WndChooseTrait.class, "tag_foot");
			// The panel is rebuilt on every selection change, so this footer line always names the
			// current direction.
			if (selectedTag != null) {
				footTxt = footTxt + "\n" + Messages.get(WndChooseTrait.class, "tag_selected", selectedTag.title());
			}
			foot = PixelScene.renderTextBlock(footTxt, 5);
			foot.hardlight(0xA8A8A8);
			add(foot);
		}

		@Override
		public void layout() {
			super.layout();

			float inX = x + MARGIN + CARD_BORDER;
			float inWidth = width - (MARGIN + CARD_BORDER) * 2;

			title.setPos(inX, y + MARGIN + CARD_BORDER);
			PixelScene.align(title);

			sub.maxWidth((int) (inWidth - title.width() - 4));
			sub.setPos(title.right() + 4, ViewAlignment.centeredY(sub, title.height(), MARGIN - 1, title.top()));
			PixelScene.align(sub);

			float cy = title.bottom() + MARGIN;

			// Three columns with two gaps: (112 - 4) / 3 = 36 px per cell at WIDTH 120.
			float cellW = (inWidth - TAG_GRID_GAP * 2) / 3f;
			for (int i = 0; i < cells.size(); i++) {
				// Cells fill row by row; index 4 lands in column 1 of row 1.
				int col = i % 3;
				int row = i / 3;
				cells.get(i).setRect(inX + col * (cellW + TAG_GRID_GAP), cy + row * (ROW_H + TAG_GRID_GAP),
						cellW, ROW_H);
			}
			// (n + 2) / 3 is the row count rounded up: 4 cells give 2 rows, 0 cells give 0.
			cy = BufferUtils2.offsetAfterRows((cells.size() + 2) / 3, ROW_H + TAG_GRID_GAP, cy, CARD_BORDER);

			foot.maxWidth((int) inWidth);
			foot.setPos(inX, cy);
			PixelScene.align(foot);
			// As with TraitCard, the panel's height comes from its content rather than the rect it
			// was given.
			cy = foot.bottom() + MARGIN + CARD_BORDER;

			height = cy - y;

			bg.x = x;
			bg.y = y;
			bg.size(width, height);

			outline.setRect(x, y, width, height);
		}
	}

	/**
	 * A grid cell for one direction, showing its title and available count; whether it is
	 * highlighted is fixed at construction by comparing with selectedTag.
	 */
	public class TagCell extends Button {

		private final TraitPool.Tag tag;

		private NinePatch bg;
		private RenderedTextBlock label;
		private RenderedTextBlock count;
		private TraitUi.Outline outline;

		public TagCell(TraitPool.Tag tag, int avail) {
			this.tag = tag;

			bg = Chrome.get(Chrome.Type.GREY_BUTTON);
			addToBack(bg);

			boolean sel = (tag == selectedTag);

			label = PixelScene.renderTextBlock(tag.title(), 6);
			if (sel) label.hardlight(Window.TITLE_COLOR);
			add(label);

			count = PixelScene.renderTextBlock(Integer.toString(avail), 6);
			count.hardlight(sel ? Window.TITLE_COLOR : 0xA8A8A8);
			add(count);

			if (sel) {
				outline = new TraitUi.Outline(TITLE_COLOR | 0xFF000000);
				add(outline);
			}
		}

		@Override
		public void layout() {
			super.layout();

			bg.x = x;
			bg.y = y;
			bg.size(width, height);

			// The count is right-aligned inside the margin, and the label is placed from the left
			// edge.
			count.setPos(x + width - MARGIN - count.width(), ViewAlignment.centeredY(count, height, MARGIN - 1, y));
			PixelScene.align(count);

			ViewAlignment.placeCenteredY(label, height, MARGIN - 1, y, x + MARGIN);
			PixelScene.align(label);

			if (outline != null) outline.setRect(x, y, width, height);
		}

		@Override
		public void onClick() {
			//再点已选方向=取消
			selectedTag = (selectedTag == tag) ? null : tag;
			requestRebuild();
		}

		@Override
		public void onPointerDown() {
			bg.brightness(1.2f);
			Sample.INSTANCE.play("sounds/click.mp3");
		}

		@Override
		public void onPointerUp() {
			bg.resetColor();
		}
	}
}
