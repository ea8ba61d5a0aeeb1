package com.obletra.shatteredpixeldungeon.ui;

import com.watabou.noosa.Image;
import com.watabou.noosa.RenderedText;

/**
 * An icon that stands in a text block as a word: the block places it like a word of the icon's size,
 * and the icon follows its place, scale and alpha.
 */
public class InlineIcon extends RenderedText {

	private final Image icon;

	public InlineIcon( Image icon ) {
		super();
		this.icon = icon;

		width = icon.width;
		height = icon.height;
	}

	private void sync() {
		icon.x = x;
		icon.y = y;
		icon.scale.set( scale );
		icon.camera = camera();
		icon.am = am;
		icon.aa = aa;
	}

	@Override
	public void update() {
		super.update();
		sync();
		icon.update();
	}

	@Override
	public void draw() {
		sync();
		icon.draw();
	}
}
