/*
 * Gives each constant a new Image cut from one icon sheet: get() makes the image on that texture
 * and sets the frame its case names. Frames differ in size, so callers should read width and
 * height from the returned image instead of assuming a square.
 */
package com.obletra.shatteredpixeldungeon.ui;

import com.watabou.noosa.Image;

/**
 * The small interface icons, each a frame of the icon sheet.
 */
public enum Icons {

	// buttons and windows
	ENTER,
	PREFS,
	RANKINGS,
	DISPLAY,
	CLOSE,
	INFO,
	TALENT,
	BUFFS,
	BACKPACK,
	PASTE,
	WAIT,
	SEARCH,
	CHECKED,
	UNCHECKED,
	CHALLENGE_COLOR,
	WARNING,
	THANKS,
	ENERGY_SML,

	// over characters and cells
	ALERT,
	LOST,
	SLEEP,
	TARGET;

	public static final String ICONS = "interfaces/icons.png";

	/**
	 * Does the same as the static lookup, e.g. Icons.SLEEP.get() is Icons.get(Icons.SLEEP).
	 */
	public Image get() {
		return get( this );
	}

	/**
	 * Every call makes a new Image, so each caller can move or scale its own copy.
	 */
	public static Image get( Icons type ) {
		Image icon = new Image( ICONS );
		// Frames lie in two rows, at y 0 and y 16, packed side by side: RANKINGS is 17 wide, so
		// DISPLAY starts at 32 + 17 = 49.
		switch (type) {
			case ENTER:           icon.frame( 0, 0, 16, 16 ); break;
			case PREFS:           icon.frame( 16, 0, 16, 16 ); break;
			case RANKINGS:        icon.frame( 32, 0, 17, 16 ); break;
			case DISPLAY:         icon.frame( 49, 0, 16, 16 ); break;
			case CLOSE:           icon.frame( 65, 0, 11, 11 ); break;
			case INFO:            icon.frame( 76, 0, 14, 14 ); break;
			case TALENT:          icon.frame( 90, 0, 13, 13 ); break;
			case BUFFS:           icon.frame( 103, 0, 14, 14 ); break;
			case BACKPACK:        icon.frame( 117, 0, 16, 16 ); break;
			case PASTE:           icon.frame( 133, 0, 13, 13 ); break;
			case CHECKED:         icon.frame( 0, 16, 12, 12 ); break;
			case UNCHECKED:       icon.frame( 12, 16, 12, 12 ); break;
			case CHALLENGE_COLOR: icon.frame( 24, 16, 14, 14 ); break;
			case WARNING:         icon.frame( 38, 16, 13, 13 ); break;
			case THANKS:          icon.frame( 51, 16, 13, 12 ); break;
			case ENERGY_SML:      icon.frame( 64, 16, 8, 8 ); break;
			case ALERT:           icon.frame( 72, 16, 8, 8 ); break;
			case LOST:            icon.frame( 80, 16, 8, 8 ); break;
			case SLEEP:           icon.frame( 88, 16, 9, 8 ); break;
			case TARGET:          icon.frame( 97, 16, 16, 16 ); break;
			case WAIT:            icon.frame( 113, 16, 16, 16 ); break;
			case SEARCH:          icon.frame( 129, 16, 16, 16 ); break;
		}
		return icon;
	}
}
