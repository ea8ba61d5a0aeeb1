package com.obletra.shatteredpixeldungeon.sprites.jungle;

import com.badlogic.gdx.graphics.Pixmap;

import com.obletra.shatteredpixeldungeon.sprites.MobSprite;
import com.watabou.noosa.MovieClip;
import com.watabou.noosa.TextureFilm;
import com.watabou.utils.RectF;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Base for jungle sprites: slices sheets, measures body bounds from alpha and shifts the draw so
 * the body sits centred.
 */
public abstract class JungleSprite extends MobSprite {

    protected int cols;
    protected int frameW;
    protected int frameH;
    protected TextureFilm film;

    /** Shifts the draw by drawOffsetX while the matrix is built; scaled
     * sprites are also rounded to whole pixels. */
    @Override
    public void updateMatrix() {
        // x and y are restored after the matrix is built, so the offset and rounding affect only
        // drawing, not the sprite's position.
        float x0 = x, y0 = y;
        x = x0 + drawOffsetX();
        if (scale.x != 1f || scale.y != 1f) {
            x = Math.round(x);
            y = Math.round(y);
        }
        super.updateMatrix();
        x = x0;
        y = y0;
    }

    /** The body measured off the tight alpha rectangle over all frames of one
     * sheet row: {x, y, width, height}. */
    private static int[] measureBody(Pixmap bmp, int fw, int fh, int cols, int row) {
        if (bmp == null) return new int[]{0, 0, fw, fh};
        int frameY = row * fh;
        Pixmap pm = bmp;
        // A row outside the bitmap falls back to row 0.
        if (frameY < 0 || frameY + fh > pm.getHeight()) frameY = 0;
        int minX = fw, minY = fh, maxX = -1, maxY = -1;
        for (int f = 0; f < cols; f++)
            for (int py = 0; py < fh; py++)
                for (int px = 0; px < fw; px++)
                    if ((pm.getPixel(f * fw + px, frameY + py) & 255) > 32) {
                        if (px < minX) minX = px;
                        if (px > maxX) maxX = px;
                        if (py < minY) minY = py;
                        if (py > maxY) maxY = py;
                    }
        // A fully transparent row yields the whole frame.
        if (maxX < 0) return new int[]{0, 0, fw, fh};
        // Pixels spanning x 10..40 give width 31.
        return new int[]{minX, minY, maxX - minX + 1, maxY - minY + 1};
    }

    /**
     * Shared by all instances, keyed by "asset#row", and filled once per key.
     */
    private static final HashMap<String, int[]> BODY = new HashMap<>();
    private int[] body;

    public void sheet(String file, int frameWidth, int frameHeight) {
        sheetAt("fpd/png/jungle_mobs/" + file, frameWidth, frameHeight, 0);
    }

    /** One row of a multi-row sheet: body bounds are measured off that row only. */
    public void sheet(String file, int frameWidth, int frameHeight, int row) {
        sheetAt("fpd/png/jungle_mobs/" + file, frameWidth, frameHeight, row);
    }

    public void sheetAt(String asset, int frameWidth, int frameHeight) {
        sheetAt(asset, frameWidth, frameHeight, 0);
    }

    public void displayScale(float scaleW) {
        scale.set(scaleW);
    }

    public void sheetAt(String asset, int frameWidth, int frameHeight, int row) {
        String key = asset + "#" + row;
        texture(asset);
        film = new TextureFilm(texture, frameWidth, frameHeight);
        // Integer division drops any partial column: 120 px / 58 = 2 columns.
        cols = texture.width / frameWidth;
        frameW = frameWidth;
        frameH = frameHeight;
        // Anchor offsets belong to the previous sheet.
        anchored.clear();
        body = BODY.get(key);
        if (body == null) BODY.put(key, body = measureBody(texture.bitmap, frameWidth, frameHeight, cols, row));
    }

    private final HashSet<Animation> oneShots = new HashSet<Animation>();

    /** Mark an animation play-once, then idle. */
    public Animation oneShot(Animation a) {
        oneShots.add(a);
        return a;
    }

    @Override
    public void onComplete(Animation anim) {
        super.onComplete(anim);
        // Idle only if this animation is still current, so a newer animation is not cut off.
        if (oneShots.contains(anim) && curAnim == anim) idle();
    }

    private final HashMap<Animation, float[]> anchored = new HashMap<>();

    /** Horizontal center of the opaque pixels in one frame, or NaN if the frame is empty. */
    private static float frameCenterX(Pixmap bmp, int leftPx, int topPx, int fw, int fh) {
        int minX = fw, maxX = -1;
        for (int py = 0; py < fh; py++)
            for (int px = 0; px < fw; px++)
                if ((bmp.getPixel(leftPx + px, topPx + py) & 255) > 32) {
                    if (px < minX) minX = px;
                    if (px > maxX) maxX = px;
                }
        if (maxX < 0) return Float.NaN;
        // Pixels 4..9 give (4 + 9 + 1) / 2 = 7.
        return (minX + maxX + 1) / 2f;
    }

    /** Stores per-frame x offsets that keep each frame's silhouette centered
     * on the body; they are applied in {@link #drawOffsetX}. */
    public MovieClip.Animation anchored(MovieClip.Animation a) {
        Pixmap bmp = texture == null ? null : texture.bitmap;
        float[] offs = new float[a.frames.length];
        if (bmp != null && body != null) {
            // Example: a body centre of 20 and a frame centre of 17 give an offset of +3.
            float center = body[0] + body[2] / 2f;
            for (int i = 0; i < a.frames.length; i++) {
                RectF tx = a.frames[i];
                // Frame UVs times texture size give the pixel origin of the frame.
                float cx = frameCenterX(bmp, Math.round(tx.left * texture.width),
                        Math.round(tx.top * texture.height), frameW, frameH);
                offs[i] = Float.isNaN(cx) ? 0f : center - cx;
            }
        }
        anchored.put(a, offs);
        return a;
    }

    /** Horizontal shift that centers the body in the frame, plus the current
     * frame's anchor offset; mirrored when flipped. */
    public float drawOffsetX() {
        if (body == null || frameW == 0) return 0;
        // frameW 58 with body x 10 and width 30: 29 - 25 = 4.
        float off = frameW / 2f - (body[0] + body[2] / 2f);
        float[] offs = curAnim == null ? null : anchored.get(curAnim);
        if (offs != null && curFrame >= 0 && curFrame < offs.length) off += offs[curFrame];
        // Negated when flipped and scaled into screen units.
        return (flipHorizontal ? -off : off) * scale.x;
    }

    @Override
    public float bodyX() {
        if (body == null) return super.bodyX();
        // When flipped, the body's left edge is measured from the right edge of the frame.
        float left = flipHorizontal ? width - (body[0] + body[2]) : body[0];
        return x + drawOffsetX() + left * scale.x;
    }

    @Override
    public float bodyY() {
        if (body == null) return super.bodyY();
        return y + body[1] * scale.y;
    }

    @Override
    public float bodyWidth() {
        return body == null ? super.bodyWidth() : body[2] * scale.x;
    }

    @Override
    public float bodyHeight() {
        return body == null ? super.bodyHeight() : body[3] * scale.y;
    }

    @Override
    public boolean overlapsPoint(float x, float y) {
        if (!visible) return false;
        if (body == null) return super.overlapsPoint(x, y);
        // The hit box is padded 1.5 on each side, 3 in total.
        float bx = bodyX() - 1.5f, by = bodyY() - 1.5f;
        return x >= bx && x < bx + (bodyWidth() + 3f) && y >= by && y < by + (bodyHeight() + 3f);
    }

    public Animation row(float fps, boolean loop, int row, int count) {
        // fps is rounded: 12.5 becomes 13.
        Animation anim = new Animation(Math.round(fps), loop);
        Object[] frames = new Object[count];
        for (int i = 0; i < count; i++) {
            // Frame index is row * cols + i; a count above cols spills into the next row.
            frames[i] = row * cols + i;
        }
        anim.frames(film, frames);
        return anim;
    }

    /** Arbitrary frames from one row, e.g. frames(8, true, 2, 0, 1, 0, 2). */
    public Animation frames(float fps, boolean loop, int row, int... idx) {
        Animation anim = new Animation(Math.round(fps), loop);
        Object[] frames = new Object[idx.length];
        for (int i = 0; i < idx.length; i++) {
            frames[i] = row * cols + idx[i];
        }
        anim.frames(film, frames);
        return anim;
    }

    /** Play one animation toward grid {@code pos}: turn to it, then the clip.
     * A null animation is a no-op. */
    public void playOnce(MovieClip.Animation a, int pos) {
        if (a == null) return;
        // A negative pos skips turning.
        if (pos >= 0 && ch != null) turnTo(ch.pos, pos);
        play(a, true);
    }
}
