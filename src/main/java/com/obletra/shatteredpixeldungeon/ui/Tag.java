package com.obletra.shatteredpixeldungeon.ui;

import com.obletra.shatteredpixeldungeon.Chrome;
import com.watabou.noosa.NinePatch;

/**
 * The square tag buttons at the screen's side; SIZE is their width and height. Each lies on the
 * tag background, which fills the whole button.
 */
public class Tag extends Button {

	public static final int SIZE = 24;

	protected NinePatch bg;

	public Tag() {
		super();
		setSize( SIZE, SIZE );
	}

	@Override
	protected void createChildren() {
		super.createChildren();
		bg = Chrome.get( Chrome.Type.TAG );
		add( bg );
	}

	@Override
	protected void layout() {
		super.layout();
		bg.x = x;
		bg.y = y;
		bg.size( width, height );
	}
}
