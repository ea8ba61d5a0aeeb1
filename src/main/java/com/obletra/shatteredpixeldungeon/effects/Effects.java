/*
 * Maps each effect type to its rectangle on the shared effects sheet. get builds a new image of
 * the sheet and crops it to that type's left, top, width and height.
 */
package com.obletra.shatteredpixeldungeon.effects;

import com.watabou.noosa.Image;

/**
 * The larger effect images of the effects sheet: rays, chains, wounds, lightning.
 */
public class Effects {

	public enum Type {
		RIPPLE,
		LIGHTNING,
		WOUND,
		EXCLAMATION,
		CHAIN,
		DEATH_RAY,
		LIGHT_RAY,
		HEALTH_RAY
	}

	private static final String EFFECTS = "effects/effects.png";

	/**
	 * Each call returns its own image, so a caller can scale, turn or fade it without touching
	 * other images.
	 */
	public static Image get( Type type ) {
		Image icon = new Image( EFFECTS );
		switch (type) {
			case RIPPLE:
				icon.frame( 0, 0, 16, 16 );
				break;
			case LIGHTNING:
				icon.frame( 16, 0, 32, 8 );
				break;
			case WOUND:
				icon.frame( 16, 8, 16, 8 );
				break;
			case EXCLAMATION:
				icon.frame( 0, 16, 6, 8 );
				break;
			case CHAIN:
				icon.frame( 6, 16, 6, 8 );
				break;
			case DEATH_RAY:
				icon.frame( 16, 16, 32, 8 );
				break;
			case LIGHT_RAY:
				icon.frame( 16, 24, 32, 8 );
				break;
			case HEALTH_RAY:
				icon.frame( 16, 32, 32, 8 );
				break;
		}
		return icon;
	}
}
