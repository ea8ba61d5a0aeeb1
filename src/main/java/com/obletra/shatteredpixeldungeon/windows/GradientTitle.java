/*
 * Window title showing an item or heap sprite beside a label whose letters cycle through a color
 * gradient. The label is set to fixed one-letter tokens, so each letter is its own RenderedText.
 * update() recolors each letter every frame from the system clock, with a phase offset by
 * position. color() and label() do nothing, so callers cannot replace the colors or the text.
 */
package com.obletra.shatteredpixeldungeon.windows;

import com.obletra.shatteredpixeldungeon.items.Heap;
import com.obletra.shatteredpixeldungeon.items.Item;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.sprites.ItemSprite;
import com.obletra.shatteredpixeldungeon.ui.HealthBar;
import com.obletra.shatteredpixeldungeon.ui.RenderedTextBlock;
import com.obletra.shatteredpixeldungeon.ui.Window;
import com.watabou.noosa.Image;
import com.watabou.noosa.RenderedText;

import java.util.ArrayList;

/** 窗口标题：物品精灵 + 逐字渐变着色的标题文字。
 */
public class GradientTitle extends IconTitle {

	public GradientTitle(Item item) {
		super();
		ItemSprite sprite = new ItemSprite();
		icon(sprite);
		tfLabel.tokens("M", "i", "v", "e", "s");  // 逐字拆分，便于逐字着色
		sprite.view(item);
		layout();
	}

	public GradientTitle(Heap heap) {
		super();
		ItemSprite sprite = new ItemSprite();
		icon(sprite);
		tfLabel.tokens("M", "i", "v", "e", "s");  // 逐字拆分，便于逐字着色
		sprite.view(heap);
		layout();
	}

	@Override
	public void createChildren() {
		// 标题文字使用 GradientTextBlock
		imIcon = new Image();
		add( imIcon );

		tfLabel = new GradientTextBlock(9);
		tfLabel.hardlight(Window.TITLE_COLOR);
		tfLabel.setHightlighting(false);
		add( tfLabel );

		health = new HealthBar();
		add( health );
	}

	/** 忽略外部着色，颜色由 {@code update()} 中的渐变决定。 */
	@Override
	public void color(int color) {
	}

	/** 忽略：标题文字固定由构造时设置的 tokens 提供。 */
	@Override
	public void label(String text, int size) {
	}

	public static class GradientTextBlock extends RenderedTextBlock {

		public GradientTextBlock(int size) {
			// Renders at defaultZoom times the size and zooms back down, so it lays out at the
			// requested size.
			super(size * PixelScene.defaultZoom);
			zoom(1f / PixelScene.defaultZoom);
		}

		@Override
		public void text(String str) {
			// 已设置 tokens 时保持逐字拆分
			if (tokens != null) super.tokens(tokens);
			else super.text(str);
		}
	}

	@Override
	public void update() {
		super.update();
		ArrayList<RenderedText> TextVisuals = tfLabel.getWords();
		int count = TextVisuals.size();
		// With fewer than two letters there is no spread, and count - 1 would be zero in the
		// division below.
		if (count > 1) {
			final float frequency = 3f / 1000f;
			// Wrapping the clock keeps the float value small; one sine cycle takes about 2094 ms
			// (2π / 0.003).
			float modulatedTime = (System.currentTimeMillis() % 1000000) * frequency;
			for (int i = 0; i < count; i++) {
				RenderedText visual = TextVisuals.get(i);
				if (visual == null) continue;
				// 各字符按位置错开相位，颜色随时间在两端之间往复
				float range = i / (float) (count - 1);
				float phase = (float) (Math.sin(modulatedTime - range * 1.5f) + 1) / 2f;
				// Phase 0 gives (166, 148, 128) and phase 1 gives (204, 68, 0).
				int red = (int) (38 * phase + 166);
				int green = (int) (148 - 80 * phase);
				int blue = (int) (128 - phase * 128);

				visual.hardlight(blue | (red << 16 | green << 8));
			}
		}
	}
}
