/*
 * A bordered badge button whose text and colours come from the constructor. createChildren builds
 * a background, four 1-pixel border strips and a label in default teal colours. The constructor
 * then stores the caller's values and calls updateStyle, which recolours those parts, sets the
 * label text and runs layout again. Pressing the button plays a click and dims the background to
 * 0.6 alpha; releasing it restores full alpha.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.danmaku.ui;

import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.ui.Button;
import com.obletra.shatteredpixeldungeon.ui.RenderedTextBlock;
import com.watabou.noosa.ColorBlock;
import com.watabou.noosa.Visual;
import com.watabou.noosa.audio.Sample;

import layout.ViewAlignment;

public class SlotBadgeButton extends Button {

	private ColorBlock bg;
	private ColorBlock bdrT, bdrB, bdrL, bdrR;
	private RenderedTextBlock label;

	private String text;
	private int bgColor;
	private int borderColor;
	private int textColor;

	public SlotBadgeButton(String text, int bgColor, int borderColor, int textColor) {
		super();
		this.text = text;
		this.bgColor = bgColor;
		this.borderColor = borderColor;
		this.textColor = textColor;
		// The children were made with default colours, so they are restyled here once the fields
		// hold the caller's values.
		updateStyle();
	}

	@Override
	public void createChildren() {
		super.createChildren();

		bg = new ColorBlock(1, 1, 0xFFE0F2F1);
		add(bg);

		bdrT = new ColorBlock(1, 1, 0xFF80CBC4);
		bdrB = new ColorBlock(1, 1, 0xFF80CBC4);
		bdrL = new ColorBlock(1, 1, 0xFF80CBC4);
		bdrR = new ColorBlock(1, 1, 0xFF80CBC4);

		add(bdrT); add(bdrB); add(bdrL); add(bdrR);

		label = WndDanmakuPact.renderCircuitText(5);
		label.hardlight(0xFF00695C);
		add(label);
	}

	@Override
	public void layout() {
		super.layout();

		if (bg != null) {
			bg.size(width, height);
			bg.x = x;
			bg.y = y;
		}

		// All four strips are created together, so checking the top strip covers the other three.
		if (bdrT != null) {
			bdrT.size(width, 1);
			bdrT.x = x;
			bdrT.y = y;

			bdrB.size(width, 1);
			bdrB.x = x;
			bdrB.y = y + height - 1;

			bdrL.size(1, height);
			bdrL.x = x;
			bdrL.y = y;

			bdrR.size(1, height);
			// The right strip sits on the last column: with x 0 and width 20 it lands at column
			// 19.
			bdrR.x = x + width - 1;
			bdrR.y = y;
		}

		if (label != null) {
			label.setPos(
					ViewAlignment.centerX(label, width, 2, x),
					ViewAlignment.centerY(label, height, 2, y)
			);
			PixelScene.align(label);
		}
	}

	@Override
	public void onPointerDown() {
		super.onPointerDown();
		Sample.INSTANCE.play("sounds/click.mp3");
		if (bg != null) bg.am = 0.6f;
	}

	@Override
	public void onPointerUp() {
		super.onPointerUp();
		if (bg != null) bg.am = 1f;
	}

	public void updateStyle() {
		if (bg != null) bg.color(bgColor);
		if (bdrT != null) {
			bdrT.color(borderColor); bdrB.color(borderColor); bdrL.color(borderColor); bdrR.color(borderColor);
		}
		if (label != null) {
			label.hardlight(textColor);
			// A null text is shown as an empty label.
			label.text(text != null ? text : "");
		}
		layout();
	}
}
