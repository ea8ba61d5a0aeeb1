/*
 * Shows an item or a heap in an info window: it picks a title bar by item type, renders the info
 * text (in a cipher font for EncryptedFlowerItem) and, in landscape, widens the window until the
 * text fits. A static INSTANCE ties the windows together, since each constructor hides the one
 * already registered and hide() clears it. For the flower item, startFlowerCipherRefresh first
 * captures the old words as overlays, then rerolls the cipher and lays the window out again.
 * update() then runs a 3.2 second animation through applyFlowerAnimFrame, in which the icon cycles
 * through glyphs, old words fade out and new words scramble and then settle. cleanupFlowerAnim
 * ends it in the final state.
 */
package com.obletra.shatteredpixeldungeon.windows;

import com.obletra.shatteredpixeldungeon.custom.testmode.EncryptedFlowerItem;
import com.obletra.shatteredpixeldungeon.custom.testmode.flowercipher.FlowerCipherGraphics;
import com.obletra.shatteredpixeldungeon.items.Heap;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.items.weapon.bowstring.Gemini;
import com.obletra.shatteredpixeldungeon.items.weapon.firearm.MivesBeta;
import com.obletra.shatteredpixeldungeon.items.weapon.melee.newmelee.ThreadSpool;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.sprites.ItemSprite;
import com.obletra.shatteredpixeldungeon.ui.HealthBar;
import com.obletra.shatteredpixeldungeon.ui.RenderedTextBlock;
import com.obletra.shatteredpixeldungeon.ui.UIThemeColors;
import com.obletra.shatteredpixeldungeon.ui.Window;
import com.watabou.noosa.ColorBlock;
import com.watabou.noosa.Game;
import com.watabou.noosa.Image;
import com.watabou.noosa.RenderedText;

import java.util.ArrayList;

public class WndInfoItem extends Window {

	/**
	 * The most recently opened window; constructors hide it before registering themselves, so
	 * opening another info window closes the previous one.
	 */
	private static WndInfoItem INSTANCE;

	protected IconTitle titlebar;
	protected RenderedTextBlock txtInfo;
	/**
	 * Width chosen by layoutFields; the flower refresh reuses it so the relayout keeps the same
	 * width.
	 */
	protected int layoutWidth = 120;

	protected ColorBlock itemHeader;
	protected ColorBlock itemDivider;
	private EncryptedFlowerItem animFlowerItem;
	private RenderedTextBlock oldTitleOverlay;
	private RenderedTextBlock oldInfoOverlay;
	/**
	 * Animation state, shared by startFlowerCipherRefresh, update, applyFlowerAnimFrame and
	 * cleanupFlowerAnim.
	 */
	private boolean flowerAnimActive = false;
	private float flowerAnimTime = 0f;
	private int[] animIconSeq;
	/**
	 * Words of the old text overlays that fade out, and words of the refreshed text that scramble
	 * in, kept apart for title and info so each group gets its own timing.
	 */
	private final ArrayList<OldWordAnim> oldTitleWords = new ArrayList<>();
	private final ArrayList<OldWordAnim> oldInfoWords = new ArrayList<>();
	private final ArrayList<NewWordAnim> newTitleWords = new ArrayList<>();
	private final ArrayList<NewWordAnim> newInfoWords = new ArrayList<>();


	public WndInfoItem(Item item){
		if (INSTANCE != null) INSTANCE.hide();
		INSTANCE = this;

		fillFields(item);
	}

	public WndInfoItem(Heap heap){
		if (INSTANCE != null) INSTANCE.hide();
		INSTANCE = this;

		// An ordinary pile shows its top item; other heap types use the heap's own title and info.
		if (heap.type == Heap.Type.HEAP){
			fillFields(heap.peek());
		} else {
			fillFields(heap);
		}
	}

	/**
	 * Flower items get a borderless block whose font is the cipher font at size 6 scaled by the
	 * default zoom; everything else uses the standard size-6 text block.
	 */
	private static RenderedTextBlock createInfoBlock(Item item, String info){
		if (item instanceof EncryptedFlowerItem) {
			RenderedTextBlock rendered = PixelScene.renderTextBlock(6);
			rendered.noBorder = true;
			rendered.customFontOverride = FlowerCipherGraphics.getFont(
					PixelScene.defaultZoom * 6);
			rendered.text(info);
			return rendered;
		}
		return PixelScene.renderTextBlock(info, 6);
	}

	private void fillFields(Heap heap){

		Item item = heap.peek();

		// Branch order decides the title style; a MivesBeta below level 3 falls through to the
		// plain IconTitle. Heaps always get TITLE_COLOR, unlike the level-based colour for single
		// items.
		if (item instanceof MivesBeta && item.level() >= 3){
			titlebar = new GradientTitle(heap);
		} else if (item instanceof Gemini) {
			titlebar = new GeminiTitle(heap);
		} else if (item instanceof ThreadSpool){
			titlebar = new ThreadSpoolTitle(heap);
		} else if (item instanceof EncryptedFlowerItem){
			titlebar = new EncryptedFlowerTitle(heap);
		} else {
			titlebar = new IconTitle(heap);
			titlebar.color(TITLE_COLOR);
		}

		txtInfo = createInfoBlock(item, heap.info());

		layoutFields(titlebar, txtInfo);
	}

	private void fillFields( Item item ){

		int color;
		// Green for a known positive level, red for a known negative one, default otherwise; an
		// unidentified +2 item keeps the default colour.
		if (item.levelKnown && item.level() > 0) {
			color = 0x44ff44;
		} else if (item.levelKnown && item.level() < 0) {
			color = 0xff4444;
		} else {
			color = TITLE_COLOR;
		}

		if (item instanceof MivesBeta && item.level() >= 3) {
			titlebar = new GradientTitle(item);
		} else if (item instanceof Gemini) {
			titlebar = new GeminiTitle(item);
		} else if (item instanceof ThreadSpool) {
			titlebar = new ThreadSpoolTitle(item);
		} else if (item instanceof EncryptedFlowerItem){
			titlebar = new EncryptedFlowerTitle(item);
		} else {
			titlebar = new IconTitle(item);
			titlebar.color(color);
		}

		txtInfo = createInfoBlock(item, item.info());

		layoutFields( titlebar, txtInfo );
	}

	private void layoutFields( IconTitle titlebar, RenderedTextBlock txtInfo ){

		// The text block starts at 120 px wide; in landscape it grows by 20 while the text is
		// taller than 100, at most five steps up to 220.
		int width = 120;

		txtInfo.maxWidth(width);

		while(PixelScene.landscape()
				&& txtInfo.height() > 100
				&& width < 220){
			width += 20;
			txtInfo.maxWidth(width);
		}
		layoutWidth = width;


		// In WndUseItem the title leaves 16 px free at the right edge.
		if (this instanceof WndUseItem) {
			titlebar.setRect( 0, 0, width-16, 0);
		} else {
			titlebar.setRect(0, 0, width, 0);
		}
		UIThemeColors colors = UIThemeColors.current();
		// The header is added first so the divider, title and text draw over it; its height of
		// title plus 1 reaches the divider row at titlebar.bottom().
		itemHeader = new ColorBlock(width, titlebar.height() + 1, colors.itemHeaderBg);
		itemHeader.x = 0;
		itemHeader.y = 0;
		add(itemHeader);

		itemDivider = new ColorBlock(width, 1, colors.itemDivider);
		itemDivider.x = 0;
		itemDivider.y = titlebar.bottom();
		add( itemDivider );

		add( titlebar );

		// The text sits 3 px below the title (2 of gap plus the 1 px divider), and the window ends
		// 2 px below the text.
		txtInfo.setPos(titlebar.left(), titlebar.bottom() + 2 + 1);
		add( txtInfo );

		resize(width, (int)(txtInfo.bottom() + 2));
	}

	/**
	 * Does nothing unless the title bar is an EncryptedFlowerTitle. Cleanup runs first, so a
	 * refresh during a running animation drops the previous overlays. The old glyph, title and
	 * info must be read before refreshCipher() replaces them.
	 */
	public void startFlowerCipherRefresh(EncryptedFlowerItem item) {
		if (!(titlebar instanceof EncryptedFlowerTitle)) {
			return;
		}

		cleanupFlowerAnim();
		EncryptedFlowerTitle title = (EncryptedFlowerTitle) titlebar;
		int oldGlyph = item.glyphIndex();
		String oldTitle = item.title();
		String oldInfo = item.info();

		// The old title overlay copies the label's zoomed cipher font and width and sits at the
		// label's position, so it covers the text being replaced.
		oldTitleOverlay = new RenderedTextBlock(PixelScene.defaultZoom * 9);
		oldTitleOverlay.zoom(1f / PixelScene.defaultZoom);
		oldTitleOverlay.noBorder = true;
		oldTitleOverlay.setHightlighting(false);
		oldTitleOverlay.customFontOverride = FlowerCipherGraphics.getFont(
				PixelScene.defaultZoom * 9);
		oldTitleOverlay.maxWidth((int) title.labelMaxWidth());
		oldTitleOverlay.text(oldTitle);
		oldTitleOverlay.setPos(title.labelLeft(), title.labelTop());
		add(oldTitleOverlay);

		oldInfoOverlay = PixelScene.renderTextBlock(6);
		oldInfoOverlay.noBorder = true;
		oldInfoOverlay.customFontOverride = FlowerCipherGraphics.getFont(
				PixelScene.defaultZoom * 6);
		oldInfoOverlay.maxWidth(layoutWidth);
		oldInfoOverlay.text(oldInfo);
		oldInfoOverlay.setPos(txtInfo.left(), txtInfo.top());
		add(oldInfoOverlay);

		// Words are captured while the old text is still laid out; their positions are the
		// starting points of the fade.
		captureOldWords(oldTitleOverlay, oldTitleWords);
		captureOldWords(oldInfoOverlay, oldInfoWords);

		// After the reroll, the layout steps of layoutFields are repeated at layoutWidth, resizing
		// the existing header and divider instead of adding new ones.
		item.refreshCipher();
		int newGlyph = item.glyphIndex();
		title.label(item.title());
		((ItemSprite) title.iconVisual()).view(item);
		txtInfo.text(item.info());
		if (this instanceof WndUseItem) {
			titlebar.setRect(0, 0, layoutWidth - 16, 0);
		} else {
			titlebar.setRect(0, 0, layoutWidth, 0);
		}
		itemHeader.size(layoutWidth, titlebar.height() + 1);
		itemDivider.y = titlebar.bottom();
		txtInfo.maxWidth(layoutWidth);
		txtInfo.setPos(titlebar.left(), titlebar.bottom() + 2 + 1);
		// New words are captured only after relayout, so their recorded positions are the final
		// ones.
		onFlowerContentResized(layoutWidth, txtInfo.bottom() + 2);
		captureNewWords(title.labelBlock(), newTitleWords);
		captureNewWords(txtInfo, newInfoWords);

		// Thirteen icon frames: the old glyph first, the new glyph last and 11 random ones
		// between; a middle entry equal to its predecessor is bumped by one modulo 15 so
		// consecutive frames differ.
		animIconSeq = new int[13];
		animIconSeq[0] = oldGlyph;
		for (int i = 1; i < animIconSeq.length - 1; i++) {
			int next = EncryptedFlowerItem.randomWeightedGlyphIndex();
			if (next == animIconSeq[i - 1]) {
				next = (next + 1) % 15;
			}
			animIconSeq[i] = next;
		}
		animIconSeq[animIconSeq.length - 1] = newGlyph;

		animFlowerItem = item;
		title.prepareCrossIcon(item, oldGlyph);
		flowerAnimTime = 0f;
		flowerAnimActive = true;
		// Frame 0 is applied at once so the first drawn frame already shows the starting state.
		applyFlowerAnimFrame(0f);
	}

	public void onFlowerContentResized(int contentWidth, float contentHeight) {
		resize(contentWidth, (int) contentHeight);
	}

	@Override
	public void update() {
		super.update();
		if (!flowerAnimActive) {
			return;
		}

		// Progress p runs from 0 to 1 over 3.2 seconds of elapsed time; at 1 the animation is
		// cleaned up.
		flowerAnimTime += Game.elapsed;
		float p = Math.min(1f, flowerAnimTime / 3.2f);
		applyFlowerAnimFrame(p);

		if (p >= 1f) {
			cleanupFlowerAnim();
		}
	}

	private void applyFlowerAnimFrame(float p) {
		if (titlebar instanceof EncryptedFlowerTitle && animIconSeq != null) {
			EncryptedFlowerTitle title = (EncryptedFlowerTitle) titlebar;
			// During the first 72% of progress the icon steps through the 12 gaps of the sequence,
			// and each step crossfades only in its last 65%. For example, if stepF is 6.675, the
			// step is 6 and blend is (0.675-0.35)/0.65 = 0.5, which eases to 0.875. After 72% the
			// icon locks to the item's real sprite.
			if (p < 0.72f) {
				float local = p / 0.72f;
				float stepF = local * (float) (animIconSeq.length - 1);
				int step = Math.min(animIconSeq.length - 1, (int) Math.floor(stepF));
				int next = Math.min(animIconSeq.length - 1, step + 1);
				float blend = Math.max(0f, (stepF - step - 0.35f) / 0.65f);
				float eased = easeOutCubic(blend);
				title.showCrossIcon(animIconSeq[step], 1f - eased, animIconSeq[next], eased);
			} else {
				title.lockIcon(animFlowerItem);
			}
		}
		// Title words resolve within a span of 0.35 of progress and info words within 0.70, so
		// longer info text takes longer.
		updateOldWordList(oldTitleWords, p, 0.35f);
		updateOldWordList(oldInfoWords, p, 0.70f);
		updateNewWordList(newTitleWords, p, 0.22f, 0.35f);
		updateNewWordList(newInfoWords, p, 0.26f, 0.70f);
	}

	private void cleanupFlowerAnim() {
		flowerAnimActive = false;
		if (oldTitleOverlay != null) {
			remove(oldTitleOverlay);
			oldTitleOverlay.destroy();
			oldTitleOverlay = null;
		}
		if (oldInfoOverlay != null) {
			remove(oldInfoOverlay);
			oldInfoOverlay.destroy();
			oldInfoOverlay = null;
		}
		for (NewWordAnim word : newTitleWords) {
			restoreFinalWord(word);
		}
		for (NewWordAnim word : newInfoWords) {
			restoreFinalWord(word);
		}
		oldTitleWords.clear();
		oldInfoWords.clear();
		newTitleWords.clear();
		newInfoWords.clear();
		if (titlebar instanceof EncryptedFlowerTitle && animFlowerItem != null) {
			((EncryptedFlowerTitle) titlebar).lockIcon(animFlowerItem);
		}
		animIconSeq = null;
		animFlowerItem = null;
	}

	/**
	 * Skips null or empty words and records each remaining word's y as the baseline for its drift.
	 */
	private void captureOldWords(RenderedTextBlock block, ArrayList<OldWordAnim> list) {
		list.clear();
		for (RenderedText word : block.getWords()) {
			if (word == null || word.text() == null || word.text().isEmpty()) {
				continue;
			}
			list.add(new OldWordAnim(word, word.y));
		}
	}

	/**
	 * Each word gets three one-character scramble tokens taken from the 15-character glyph string
	 * by a weighted random index. Its final x, y, width and text are also recorded for the settle
	 * phase.
	 */
	private void captureNewWords(RenderedTextBlock block, ArrayList<NewWordAnim> list) {
		list.clear();
		final String glyphs = "0123456789ABCDE";
		for (RenderedText word : block.getWords()) {
			if (word == null || word.text() == null || word.text().isEmpty()) {
				continue;
			}
			String[] scrambles = new String[3];
			for (int i = 0; i < scrambles.length; i++) {
				int index = EncryptedFlowerItem.randomWeightedGlyphIndex();
				scrambles[i] = String.valueOf(glyphs.charAt(index));
			}
			list.add(new NewWordAnim(word, word.x, word.y, word.width(), word.text(), scrambles));
		}
	}

	/**
	 * Words fade in order. resolveAt = span*0.48*rank + 0.08 and the fade starts 0.10 earlier.
	 * With the title span of 0.35, the first word fades over 0 to 0.08 and the last over 0.148 to
	 * 0.248. While fading, a word drifts down 1.5 px and its colour offsets grow.
	 */
	private static void updateOldWordList(ArrayList<OldWordAnim> list, float p, float resolveSpan) {
		int count = list.size();
		for (int i = 0; i < count; i++) {
			OldWordAnim word = list.get(i);
			float rank = count <= 1 ? 0f : i / (float) (count - 1);
			float resolveAt = resolveSpan * 0.48f * rank + 0.08f;
			float startAt = Math.max(0f, resolveAt - 0.10f);
			if (p >= resolveAt) {
				word.word.visible = false;
				continue;
			}
			// The 0.01 floor keeps the divisor above zero.
			float local = Math.max(0f, (p - startAt) / Math.max(0.01f, resolveAt - startAt));
			float fade = 1f - easeOutCubic(local);
			word.word.visible = fade > 0.02f;
			word.word.alpha(fade);
			word.word.y = word.baseY + local * 1.5f;
			word.word.ra = 0.06f * local;
			word.word.ga = 0.10f * local;
			word.word.ba = 0.14f * local;
		}
	}

	/**
	 * resolveAt = scrambleSpan + rank*resolveSpan. For the last info word this is 0.26 + 0.70 =
	 * 0.96, with a start of max(0.416, 0.74) = 0.74. A word stays hidden before its start, cycles
	 * its three scramble tokens in thirds while bobbing at up to 0.65 alpha, then shows its real
	 * text and slides up 1.6 px into place over 0.13 of progress while a glow fades.
	 */
	private static void updateNewWordList(ArrayList<NewWordAnim> list, float p, float scrambleSpan, float resolveSpan) {
		int count = list.size();
		for (int i = 0; i < count; i++) {
			NewWordAnim word = list.get(i);
			float rank = count <= 1 ? 0f : i / (float) (count - 1);
			float resolveAt = scrambleSpan + rank * resolveSpan;
			// new words start showing once the matching old words have faded out
			float startAt = Math.max(resolveSpan * 0.48f * rank + 0.08f, resolveAt - 0.22f);
			if (p < startAt) {
				word.word.visible = false;
				continue;
			}
			if (p < resolveAt) {
				float local = (p - startAt) / Math.max(0.01f, resolveAt - startAt);
				int token = Math.min(2, (int) (local * 3f));
				// state is -1 before the first token and 99 once the real text is set, so the text
				// is replaced only when the token actually changes.
				if (word.state != token) {
					word.state = token;
					word.word.text(word.scrambleTokens[token]);
				}
				word.word.visible = true;
				// Scramble glyphs differ in width from the real word, so they are centred on the
				// word's final width.
				word.word.x = word.baseX + (word.targetWidth - word.word.width()) * 0.5f;
				word.word.y = word.baseY + (float) Math.sin(i * 0.4 + local * Math.PI * 2.5) * 1.1f;
				word.word.alpha(Math.min(1f, local * 2.5f) * 0.65f);
				word.word.ra = 0.08f;
				word.word.ga = 0.14f;
				word.word.ba = 0.20f;
				continue;
			}
			if (word.state != 99) {
				word.state = 99;
				word.word.text(word.targetToken);
			}
			float arrive = easeOutCubic(Math.min(1f, (p - resolveAt) / 0.13f));
			word.word.visible = true;
			word.word.x = word.baseX;
			word.word.y = word.baseY - 1.6f * (1f - arrive);
			word.word.alpha(0.65f + 0.35f * arrive);
			float glow = 0.36f * (1f - arrive);
			word.word.ra = glow;
			word.word.ga = 0.85f * glow;
			word.word.ba = 0.35f * glow;
		}
	}

	/**
	 * Snaps a word to its real text, its base position, full alpha and default colour, so an
	 * animation cut short by cleanup still leaves the correct text.
	 */
	private static void restoreFinalWord(NewWordAnim word) {
		if (word.state != 99) {
			word.state = 99;
			word.word.text(word.targetToken);
		}
		word.word.visible = true;
		word.word.x = word.baseX;
		word.word.y = word.baseY;
		word.word.alpha(1f);
		word.word.resetColor();
	}

	/**
	 * Clamps t to [0,1] and returns 1-(1-t)^3; for example, 0.5 gives 0.875.
	 */
	private static float easeOutCubic(float t) {
		t = 1f - Math.max(0f, Math.min(1f, t));
		return 1f - t * t * t;
	}

	/**
	 * Overlays are destroyed before the window goes. INSTANCE is cleared only if it still points
	 * here, so a newer window's registration survives.
	 */
	@Override
	public void hide() {
		cleanupFlowerAnim();
		super.hide();
		
		if (INSTANCE == this) INSTANCE = null;
	}

	/**
	 * Title bar whose label uses the cipher font and ignores colour tinting. A second sprite,
	 * crossIcon, is layered over the icon so two glyphs can crossfade.
	 */
	public static class EncryptedFlowerTitle extends IconTitle {
		private ItemSprite crossIcon;

		public EncryptedFlowerTitle(Item item) {
			super();
			ItemSprite sprite = new ItemSprite();
			icon(sprite);
			configureLabel();
			// configureLabel runs before label() so the title text is laid out in the cipher font.
			label(item.title());
			sprite.view(item);
			layout();
		}

		public EncryptedFlowerTitle(Heap heap) {
			super();
			ItemSprite sprite = new ItemSprite();
			icon(sprite);
			configureLabel();
			label(heap.title());
			sprite.view(heap);
			layout();
		}

		/**
		 * The label is rendered at defaultZoom*9 and zoomed back down by 1/defaultZoom, so the
		 * cipher glyphs are drawn at screen resolution without highlighting.
		 */
		@Override
		public void createChildren() {
			imIcon = new Image();
			add(imIcon);

			tfLabel = new RenderedTextBlock(PixelScene.defaultZoom * 9);
			tfLabel.zoom(1f / PixelScene.defaultZoom);
			tfLabel.setHightlighting(false);
			add(tfLabel);

			health = new HealthBar();
			add(health);
		}

		private void configureLabel() {
			tfLabel.noBorder = true;
			tfLabel.customFontOverride = FlowerCipherGraphics.getFont(
					PixelScene.defaultZoom * 9);
		}

		public RenderedTextBlock labelBlock() {
			return tfLabel;
		}

		public float labelLeft() {
			return tfLabel.left();
		}

		public float labelMaxWidth() {
			return tfLabel.maxWidth();
		}

		public float labelTop() {
			return tfLabel.top();
		}

		public Image iconVisual() {
			return imIcon;
		}

		/**
		 * Keeps crossIcon on top of the main icon whenever the title is laid out again.
		 */
		@Override
		public void layout() {
			super.layout();
			if (crossIcon != null) {
				crossIcon.x = imIcon.x;
				crossIcon.y = imIcon.y;
			}
		}

		/**
		 * Deliberately empty, so constructors' or callers' title colours have no effect on this
		 * bar.
		 */
		@Override
		public void color(int bgColor) {
		}

		/**
		 * Shows the item's real sprite at full alpha and hides the crossfade sprite.
		 */
		public void lockIcon(EncryptedFlowerItem item) {
			if (imIcon instanceof ItemSprite) {
				((ItemSprite) imIcon).view(item);
				imIcon.alpha(1f);
			}
			if (crossIcon != null) {
				crossIcon.visible = false;
				crossIcon.alpha(0f);
			}
		}

		/**
		 * crossIcon is created and added once, then reused; it starts at the starting glyph,
		 * visible but at alpha 0.
		 */
		public void prepareCrossIcon(EncryptedFlowerItem item, int startGlyph) {
			if (crossIcon == null) {
				crossIcon = new ItemSprite();
				add(crossIcon);
			}
			crossIcon.view(item);
			crossIcon.frame(startGlyph);
			crossIcon.x = imIcon.x;
			crossIcon.y = imIcon.y;
			crossIcon.visible = true;
			crossIcon.alpha(0f);
		}

		/**
		 * The main icon shows the outgoing glyph and crossIcon the incoming one; crossIcon is
		 * hidden once its alpha is at most 0.01.
		 */
		public void showCrossIcon(int leftGlyph, float leftAlpha, int rightGlyph, float rightAlpha) {
			if (imIcon instanceof ItemSprite) {
				((ItemSprite) imIcon).frame(leftGlyph);
				imIcon.alpha(leftAlpha);
			}
			if (crossIcon != null) {
				crossIcon.x = imIcon.x;
				crossIcon.y = imIcon.y;
				crossIcon.frame(rightGlyph);
				crossIcon.visible = rightAlpha > 0.01f;
				crossIcon.alpha(rightAlpha);
			}
		}
	}

	/**
	 * An old-text word paired with the y it had when captured.
	 */
	public static final class OldWordAnim {
		final RenderedText word;
		final float baseY;

		public OldWordAnim(RenderedText word, float baseY) {
			this.word = word;
			this.baseY = baseY;
		}
	}

	/**
	 * A new-text word with its final position, width and text, plus its scramble tokens. state is
	 * -1 at first, 0 to 2 for the scramble token shown, and 99 once the real text is set.
	 */
	public static final class NewWordAnim {
		final RenderedText word;
		final float baseX;
		final float baseY;
		final float targetWidth;
		final String targetToken;
		final String[] scrambleTokens;
		int state = -1;

		public NewWordAnim(RenderedText word, float baseX, float baseY, float targetWidth, String targetToken, String[] scrambleTokens) {
			this.word = word;
			this.baseX = baseX;
			this.baseY = baseY;
			this.targetWidth = targetWidth;
			this.targetToken = targetToken;
			this.scrambleTokens = scrambleTokens;
		}
	}

}
