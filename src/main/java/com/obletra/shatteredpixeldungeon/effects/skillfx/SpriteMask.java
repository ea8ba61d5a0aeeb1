/*
 * Builds a row-major grid of solid and empty cells from one frame of a sprite's texture, then
 * paints that grid onto a PixelCanvas. of() takes the frame rectangle out of the texture bitmap,
 * mirrors it for flipped images, and marks a cell solid when the pixel's alpha byte is above 96.
 * at and edge query the grid and treat out-of-range cells as empty. fill, fillOn and ghost plot
 * the solid cells: plainly, resampled to the image's on-screen scale, or as an outline with sparse
 * interior dots.
 */
package com.obletra.shatteredpixeldungeon.effects.skillfx;

import com.badlogic.gdx.graphics.Pixmap;
import com.watabou.noosa.Image;
import com.watabou.utils.RectF;

/**
 * Alpha mask of one sprite frame, read from the texture's pixel data.
 */
public class SpriteMask {

    public final int w, h;
    /**
     * Holds w × h cells, with cell (x, y) at index y * w + x.
     */
    public final boolean[] solid;

    public SpriteMask(int w, int h, boolean[] solid) {
        this.w = w;
        this.h = h;
        this.solid = solid;
    }

    /** Null when the frame is too big or unreadable. */
    public static SpriteMask of(Image img) {
        if (img == null || img.texture == null || img.texture.bitmap == null) return null;
        try {
            RectF f = img.frame();
            Pixmap px = img.texture.bitmap;
            int tw = px.getWidth(), th = px.getHeight();
            // The frame is given as fractions of the texture size. Example: left = 0.25 on a 256
            // px texture gives fx = 64.
            int fx = Math.round(f.left * tw), fy = Math.round(f.top * th);
            int w = Math.round(f.width() * tw), h = Math.round(f.height() * th);
            // Frames larger than 64 px on either side are rejected.
            if (w <= 0 || h <= 0 || w > 64 || h > 64) return null;
            boolean[] solid = new boolean[w * h];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    // Flipped images read their columns right to left, so the mask matches the
                    // drawn orientation.
                    int sx = img.flipHorizontal ? fx + (w - 1 - x) : fx + x;
                    int rgba = img.texture.bitmap.getPixel(sx, fy + y);
                    // getPixel returns RGBA8888, so the low byte is alpha.
                    solid[y * w + x] = (rgba & 0xFF) > 96;
                }
            }
            return new SpriteMask(w, h, solid);
        } catch (Exception e) {
            // Any failure while reading, such as a read out of bounds, gives null.
            return null;
        }
    }

    public boolean at(int x, int y) {
        // Cells outside the grid count as empty, so solid cells on the frame border are edges.
        return x >= 0 && y >= 0 && x < w && y < h && solid[y * w + x];
    }

    /** On the border: solid with an empty cell around it. */
    public boolean edge(int x, int y) {
        return at(x, y) && (!at(x + 1, y) || !at(x - 1, y) || !at(x, y + 1) || !at(x, y - 1));
    }

    /** Solid cells at an origin, plain. */
    public void fill(PixelCanvas c, float ox, float oy, int color, float alpha) {
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                if (solid[y * w + x]) c.plot(x + ox, y + oy, color, alpha);
    }

    /** Solid cells painted at the image's scaled screen position. */
    public void fillOn(PixelCanvas c, Image img, int color, float alpha) {
        float sx = Math.abs(img.scale.x), sy = Math.abs(img.scale.y);
        // A scale near zero draws nothing.
        if (sx <= 0.01f || sy <= 0.01f) return;
        float ox = Easing2.Interpolation.linear(1f, img.scale.x, img.origin.x, img.x);
        float oy = Easing2.Interpolation.linear(1f, img.scale.y, img.origin.y, img.y);
        // nearest-neighbour sampling of the mask at screen size
        int cols = Easing2.Interpolation.scaleCount(w, sx, 1), rows = Easing2.Interpolation.scaleCount(h, sy, 1);
        for (int y = 0; y < rows; y++) {
            // Each output row maps back to a mask row by dividing its centre by the scale, clamped
            // to the last row. Example: at scale 2, rows 0–1 read mask row 0 and rows 2–3 read
            // mask row 1.
            int sy0 = Math.min(h - 1, (int) ((y + 0.5f) / sy));
            for (int x = 0; x < cols; x++) {
                int sx0 = Math.min(w - 1, (int) ((x + 0.5f) / sx));
                if (solid[sy0 * w + sx0]) c.plot(x + ox, y + oy, color, alpha);
            }
        }
    }

    /** Outline at full alpha, sparse interior dots. */
    public void ghost(PixelCanvas c, float ox, float oy, int color, float alpha) {
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                if (!solid[y * w + x]) continue;
                // Edge cells draw at full alpha, and interior cells draw only on every third
                // diagonal, at 0.43 of that alpha.
                if (edge(x, y)) c.plot(x + ox, y + oy, color, alpha);
                else if ((x + y) % 3 == 0) c.plot(x + ox, y + oy, color, alpha * 0.43f);
            }
    }
}
