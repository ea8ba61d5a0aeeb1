/*
 * An Image that shows a pixel rectangle of another Image's current frame. It copies the source's
 * texture, scale, angle and position so the rectangle sits exactly over that part of the source.
 * It starts hidden and changes only when sync is called, which hides it if the source is gone or
 * the rectangle is empty.
 */
package com.obletra.shatteredpixeldungeon.effects.trinketfx;

import com.watabou.noosa.Camera;
import com.watabou.noosa.Image;
import com.watabou.utils.RectF;

public class SpriteClip extends Image {

	public Image src;
	/**
	 * When true, sync hides the clip once the source has no parent.
	 */
	public boolean needsParent = true;

	public SpriteClip(Image source) {
		super(source.texture);
		this.src = source;
		this.visible = false;
	}

	public static int frameWidth(Image img) {
		// frame() is in texture units, so multiplying by the texture size gives pixels.
		return Math.round(img.frame().width() * img.texture.width);
	}

	public static int frameHeight(Image img) {
		return Math.round(img.frame().height() * img.texture.height);
	}

	@Override
	public Camera camera() {
		return Camera.main != null ? Camera.main : super.camera();
	}

	//an unparented clip is visible by its own flag alone
	@Override
	public boolean isVisible() {
		return visible && (parent == null || parent.isVisible());
	}

	/**
	 * Takes rows y0..y1 and columns x0..x1 in frame pixels, end exclusive, clamped to the frame.
	 */
	public void sync(int y0, int y1, int x0, int x1) {
		if (src == null || src.texture == null || (needsParent && src.parent == null)) {
			visible = false;
			return;
		}

        RectF sf = src.frame();
		int frameW = Math.round(sf.width() * src.texture.width);
		int frameH = Math.round(sf.height() * src.texture.height);
		x0 = Math.max(0, x0);
		y0 = Math.max(0, y0);
		x1 = Math.min(frameW, x1);
		y1 = Math.min(frameH, y1);

		if (y1 <= y0 || x1 <= x0) {
			visible = false;
			return;
		}

		texture = src.texture;

		float tw = texture.width;
		float th = texture.height;

        boolean fh = src.flipHorizontal;
        // A flipped source mirrors the columns in the texture; with frameW 12, x0 2 and x1 5, u
        // covers columns 7 to 10.
        float u0 = sf.left + (fh ? frameW - x1 : x0) / tw;
		float u1 = sf.left + (fh ? frameW - x0 : x1) / tw;
		float v0 = sf.top + y0 / th;
		float v1 = sf.top + y1 / th;

		flipHorizontal = fh;
		flipVertical = false;

		frame(new RectF(u0, v0, u1, v1));

		scale.set(src.scale);
		// Shifts the origin by the clip offset so scaling and rotation pivot on the source's
		// point.
		origin.set(src.origin.x - x0, src.origin.y - y0);
		angle = src.angle;

		x = src.x + x0;
		y = src.y + y0;
		visible = true;
	}
}
