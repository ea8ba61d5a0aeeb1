package com.obletra.shatteredpixeldungeon.ui;

/**
 * The square tag buttons at the screen's side; SIZE is their width and height.
 */
public class Tag extends Button {

	public static final int SIZE = 24;
}
