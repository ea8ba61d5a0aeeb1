package com.obletra.shatteredpixeldungeon.effects.skillfx;

/**
 * Describes a weapon reload: which of the scene's draw families the cycle uses, plus the
 * palette and options it is drawn with.
 */
public class ReloadStyle implements Cloneable {

	public enum Kind {MAGAZINE, CYLINDER, SHELLS, CLIP}

	/**
	 * Both duration and render treat an unrecognised kind like MAGAZINE, so MAGAZINE is the safe
	 * default.
	 */
	public Kind kind = Kind.MAGAZINE;

	// Palette, kept as plain RGB ints.
	public int mag1 = 0x7C828C;
	public int mag2 = 0x4E525E;
	public int mag3 = 0x282832;
	public int case1 = 0xF0CC68;
	public int case2 = 0xB88638;
	public int tip = 0xFFECAA;
	public int shell1 = 0xC8382E;
	public int shell2 = 0x781E1E;

	public boolean chargingHandle = true;
	public int cylinder = 6;
	public int maxInserts = 4;

	public boolean pump = true;
	/** Number of rounds in a clip (clip). */
	public int clipRounds = 5;
	public boolean showBar = true;
	public boolean heroOperate = true;

	public static ReloadStyle magazine() {
		return new ReloadStyle();
	}

	public static ReloadStyle cylinder() {
		ReloadStyle s = new ReloadStyle();
		s.kind = Kind.CYLINDER;
		// Cylinder loads hide the ammo bar.
		s.showBar = false;
		return s;
	}

	public static ReloadStyle shells() {
		ReloadStyle s = new ReloadStyle();
		s.kind = Kind.SHELLS;
		return s;
	}

	public static ReloadStyle clip() {
		ReloadStyle s = new ReloadStyle();
		s.kind = Kind.CLIP;
		return s;
	}

	/** Returns a shallow copy of this style, or a default style if cloning fails. */
	public ReloadStyle copy() {
		try {
			// Every field is a primitive or an enum, so even a shallow clone shares no mutable
			// state with this style.
			return (ReloadStyle) clone();
		} catch (CloneNotSupportedException e) {
			return new ReloadStyle();
		}
	}

	/** How long this load's cycle needs to finish its last round. */
	public float duration(ReloadFx.Scene scene) {
		// SHELLS is the only kind whose duration depends on the scene. The others are fixed times.
		switch (kind) {
			case SHELLS:
				// Adds 0.4 after the scene's last shell so the final insert can finish.
				return scene.shellsEnd() + 0.4f;
			case CLIP:
				return 1.06f;
			case CYLINDER:
			case MAGAZINE:
			default:
				return 1.0f;
		}
	}

	/** Renders the scene's draw family for this load — the scene owns each draw, the style picks which. */
	public void render(ReloadFx.Scene scene, PixelCanvas canvas, float t) {
		switch (kind) {
			case CYLINDER:
				scene.drawCylinder(canvas, t);
				break;
			case SHELLS:
				scene.drawShells(canvas, t);
				break;
			case CLIP:
				scene.drawClip(canvas, t);
				break;
			case MAGAZINE:
			default:
				scene.drawMagazine(canvas, t);
				break;
		}
	}
}
