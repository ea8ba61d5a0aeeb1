/*
 * Shows the MurkyWater blob as a full-level overlay image. Each update eases a per-tile strength
 * toward the blob's level, has MurkyWaterRaster draw the murk, and copies the changed rectangle
 * into a cached texture. Strengths fall gradually after the blob clears, so updates continue while
 * any remain; then one blank frame is uploaded and the image hides. Rendering is limited to 15
 * steps per second, and an optional per-pixel water mask from the current jungle bake limits where
 * pixels appear.
 */
package com.obletra.shatteredpixeldungeon.sprites.jungle;

import app.util.random.LevelEffectCallback;

import com.badlogic.gdx.graphics.Pixmap;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;

import com.badlogic.gdx.utils.BufferUtils;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.blobs.Blob;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.jungle.MurkyWater;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.levels.jungle.JungleBake;
import com.obletra.shatteredpixeldungeon.levels.jungle.JungleRaster;
import com.watabou.gltextures.SmartTexture;
import com.watabou.gltextures.TextureCache;
import com.watabou.glwrap.Texture;
import com.watabou.noosa.Game;
import com.watabou.noosa.Image;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Overlay image that shows the MurkyWater blob as a procedurally rendered texture.
 */
public class MurkyWaterVisual extends Image {

    private MurkyWaterRaster raster;
    private float[] strength;
    private boolean[] mask;
    private byte[] maskKinds;
    private JungleRaster maskSrc;

    private SmartTexture tex;
    private ByteBuffer scratch;
    private float time;
    private int lastFrame = -1;
    private boolean active;

    public MurkyWaterVisual() {
        visible = false;
    }

    /**
     * Rebuilds the mask only when the bake's raster changes identity or its kind data differs from
     * the saved copy; a missing or differently sized raster leaves mask null, so render falls back
     * to tile water flags. Needs raster to exist.
     */
    private void refreshMask() {
        JungleBake b = JungleBake.current();
        JungleRaster r = b != null ? b.raster() : null;
        if (r == null || r.w != raster.width() || r.h != raster.height()) {
            mask = null;
            maskSrc = null;
            return;
        }
        if (mask != null && maskSrc == r && Arrays.equals(maskKinds, r.kind)) return;
        // reuse the arrays when their sizes still match
        if (mask == null || mask.length != r.w * r.h) mask = new boolean[r.w * r.h];
        if (maskKinds == null || maskKinds.length != r.kind.length) maskKinds = new byte[r.kind.length];
        System.arraycopy(r.kind, 0, maskKinds, 0, maskKinds.length);
        r.waterMask(mask);
        maskSrc = r;
    }

    @Override
    public void destroy() {
        super.destroy();
        if (tex != null) {
            TextureCache.remove("fpd_anaconda_murky");
            tex = null;
        }
    }

    @Override
    public void update() {
        super.update();

        time += Game.elapsed;

        Level level = Dungeon.level;
        if (level == null) {
            visible = false;
            return;
        }

        // nothing to show and nothing still fading out
        Blob b = level.blobs.get(MurkyWater.class);
        int[] cur = b != null && b.volume > 0 ? b.cur : null;
        // With no blob and nothing still fading, the frame is skipped without touching visibility.
        if (cur == null && !active) return;

        // A level size change replaces the raster and strengths and drops everything sized for the
        // old level, including the texture.
        if (raster == null || raster.w != level.width() || raster.h != level.height()) {
            raster = new MurkyWaterRaster(level.width(), level.height());
            strength = new float[level.length()];
            mask = null;
            maskSrc = null;
            scratch = null;
            if (tex != null) {
                TextureCache.remove("fpd_anaconda_murky");
                tex = null;
            }
        }

        // ease every tile toward its target strength; non-water tiles ease toward 0
        boolean any = false;
        for (int i = 0; i < strength.length; i++) {
            float target = 0f;
            if (cur != null && i < cur.length && level.water[i]) target = MurkyWaterRaster.strengthOf(cur[i]);
            float s = strength[i];
            if (s < target) s = LevelEffectCallback.easeToward(Game.elapsed, 2.0f, s, target);
            else if (s > target) s = Math.max(target, s - 1.6f * Game.elapsed);
            strength[i] = s;
            if (s > 0.001f) any = true;
        }
        active = any;

        if (!any) {
            // clear the last drawn frame once, then hide
            if (visible) {
                raster.render(time, strength, level.water, mask);
                if (tex != null) upload();
            }
            visible = false;
            return;
        }

        // The texture is recreated if the cache no longer holds it; resetting lastFrame forces a
        // fresh render into it.
        if (tex == null || !TextureCache.contains("fpd_anaconda_murky")) {
            tex = TextureCache.create("fpd_anaconda_murky", raster.width(), raster.height());
            // nearest filtering keeps the pixel art crisp
            tex.filter(Texture.NEAREST, Texture.NEAREST);
            texture(tex);
            lastFrame = -1;
        }

        refreshMask();

        // time is quantized to 15 steps per second; re-render only when the step changes or while hidden
        int phase = (int) Math.floor(time * 30.0f) / 2 * 2;
        if (phase != lastFrame || !visible) {
            lastFrame = phase;

            // render then upload, the region from render is the only pixels upload writes
            boolean ok = raster.render((double) phase / 30.0, strength, level.water, mask);
            upload();
            x = 0;
            y = 0;
            // The image is shown only when render drew at least one pixel.
            visible = ok;
        }
    }

    /**
     * Reupload only the region render reported changed
     */
    private void upload() {
        // The bitmap's pixel buffer is the CPU copy of the texture; without it nothing is
        // uploaded.
        Pixmap bm = tex.bitmap;
        if (bm == null) return;

        int x0 = raster.dirtyX0, y0 = raster.dirtyY0, x1 = raster.dirtyX1, y1 = raster.dirtyY1;
        if (x1 <= x0 || y1 <= y0) return;

        final int iw = raster.width();
        int[] px = raster.px;

        // the dirty pixels go both into the bitmap and into a packed buffer for the partial upload
        ByteBuffer byteBuffer = bm.getPixels();
        // scratch is sized for the whole image, so any dirty rectangle fits; rows go in back to
        // back, matching the width given to glTexSubImage2D and unpack alignment 1.
        if (scratch == null) scratch = BufferUtils.newByteBuffer(raster.height() * iw * 4);
        scratch.clear();
        for (int py = y0; py < y1; py++) {
            int d = py * iw;
            byteBuffer.position((d + x0) * 4);
            for (int x = x0; x < x1; x++) {
                int pix = px[d + x];
                byte b1 = (byte) (pix >>> 24);
                byte b2 = (byte) (pix >>> 16);
                byte b3 = (byte) (pix >>> 8);
                byte b4 = (byte) (pix);
                byteBuffer.put(b1).put(b2).put(b3).put(b4);
                scratch.put(b1).put(b2).put(b3).put(b4);
            }
        }
        byteBuffer.position(0);
        scratch.flip();

        // Without a GL texture id only bind is called and the partial upload is skipped; the
        // bitmap already holds the new pixels.
        if (tex.id == -1) {
            tex.bind();
            return;
        }
        tex.bind();
        Gdx.gl.glPixelStorei(GL20.GL_UNPACK_ALIGNMENT, 1);
        Gdx.gl.glTexSubImage2D(GL20.GL_TEXTURE_2D, 0, x0, y0, x1 - x0, y1 - y0, bm.getGLFormat(), bm.getGLType(), scratch);
        scratch.clear();
    }
}
