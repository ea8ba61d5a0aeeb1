/*
 * Draws a small book-shaped button from plain colour blocks plus a text label, and opens the
 * danmaku deck window when clicked. createChildren builds every block once. layout then places
 * each block relative to the button's x, y, width and height. The pointer handlers tint the
 * background plate while it is pressed and restore it on release.
 */
package com.obletra.shatteredpixeldungeon.items.weapon.danmaku.ui;

import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.ui.Button;
import com.obletra.shatteredpixeldungeon.ui.RenderedTextBlock;
import com.watabou.noosa.ColorBlock;
import com.watabou.noosa.Visual;
import com.watabou.noosa.audio.Sample;

import Easing2.Interpolation;

import layout.ViewAlignment;

/**
 * A book-shaped button labelled "journal" that opens the danmaku deck window.
 */
public class JournalBookButton extends Button {

	private ColorBlock bgPlate;
	private ColorBlock bgBorder;
	private ColorBlock bookCover;
	private ColorBlock bookSpine;
	private ColorBlock bookRibbon;
	private ColorBlock[] bookRings;
	private RenderedTextBlock label;

	@Override
	public void createChildren() {
		super.createChildren();

		bgPlate = new ColorBlock(1, 1, 0xFFFFFFFF);
		add(bgPlate);
		bgBorder = new ColorBlock(1, 1, 0xFFD4AF37);
		add(bgBorder);

		bookCover = new ColorBlock(10, 11, 0xFFF4F6F9);
		add(bookCover);

		bookSpine = new ColorBlock(3, 11, 0xFFCFD8DC);
		add(bookSpine);

		bookRibbon = new ColorBlock(2, 5, 0xFFE53935);
		add(bookRibbon);

		bookRings = new ColorBlock[3];
		for (int i = 0; i < bookRings.length; i++) {
			bookRings[i] = new ColorBlock(2, 1, 0xFF90A4AE);
			add(bookRings[i]);
		}

		label = WndDanmakuPact.renderCircuitText(6);
		label.hardlight(0xFF1A1A1A);
		label.text(DanmakuText.get("journal"));
		add(label);
	}

	@Override
	public void layout() {
		super.layout();

		// Each part is checked for null, so layout skips any block that has not been created yet.
		if (bgPlate != null) {
			bgPlate.size(width, height);
			bgPlate.x = x;
			bgPlate.y = y;
		}
		if (bgBorder != null) {
			bgBorder.size(width, 1);
			bgBorder.x = x;
			// The border is a 1-pixel strip on the bottom edge: with y 0 and height 16 it lands on
			// row 15.
			bgBorder.y = y + height - 1;
		}

		// the book is 11 pixels tall and centred vertically in the button
		float bookLeft = x + 4;
		float bookTop = Interpolation.centeredStart(height, 11.0F, 2.0F, y);
		if (bookCover != null) {
			bookCover.x = bookLeft;
			bookCover.y = bookTop;
		}
		if (bookSpine != null) {
			bookSpine.x = bookLeft;
			bookSpine.y = bookTop;
		}
		if (bookRibbon != null) {
			// The 2-pixel ribbon sits 6 pixels into the 10-pixel cover and hangs from its top
			// edge.
			bookRibbon.x = bookLeft + 6;
			bookRibbon.y = bookTop;
		}
		if (bookRings != null) {
			for (int i = 0; i < bookRings.length; i++) {
				if (bookRings[i] == null) continue;
				bookRings[i].x = bookLeft - 1;
				// The rings are spaced 3 pixels apart starting 2 pixels down, at offsets 2, 5 and
				// 8, so all of them fit within the 11-pixel book. Starting one pixel left of the
				// book makes them overhang the spine.
				bookRings[i].y = bookTop + 2 + i * 3;
			}
		}

		if (label != null) {
			// The label starts 18 pixels from the left edge, clear of the book, which ends at 4 +
			// 10 = 14.
			ViewAlignment.setPosCenteredY(label, height, 2.0F, y, x + 18);
			PixelScene.align(label);
		}
	}

	@Override
	public void onClick() {
		GameScene.show(new WndDanmakuDeck());
	}

	@Override
	public void onPointerDown() {
		super.onPointerDown();
		Sample.INSTANCE.play("sounds/click.mp3");
		// The pressed tint lasts until onPointerUp resets the plate to the same white that
		// createChildren gave it.
		if (bgPlate != null) bgPlate.color(0xFFF0F4F8);
	}

	@Override
	public void onPointerUp() {
		super.onPointerUp();
		if (bgPlate != null) bgPlate.color(0xFFFFFFFF);
	}
}
