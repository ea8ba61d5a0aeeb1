/*
 * Plays a timed vine attack that rises from a source tile and lashes a target, drawn into two
 * private textures that are redrawn every frame. The constructor fixes a world-space box covering
 * source, target and destination with margins and arc headroom, creates two VineRasterizers and
 * matching textures of that size, and attaches a ground image and a front image. Each update
 * advances time, fires shakes and the onThrow callback at fixed marks, then asks VineLashScript to
 * render the current moment into both rasterizers before upload copies the pixels into the
 * textures. release frees both images and cache entries exactly once, whether the script ends or
 * the group is destroyed.
 */
package com.obletra.shatteredpixeldungeon.effects;

import com.badlogic.gdx.graphics.Pixmap;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.obletra.shatteredpixeldungeon.tiles.DungeonTilemap;
import com.watabou.gltextures.SmartTexture;
import com.watabou.gltextures.TextureCache;
import com.watabou.glwrap.Texture;
import com.watabou.noosa.Game;
import com.watabou.noosa.Group;
import com.watabou.noosa.Image;
import com.watabou.utils.Callback;
import com.watabou.utils.PointF;

import java.nio.ByteBuffer;

public class VineLash extends Group {

    private final Char target;
    private final Callback onThrow;

    private final int ox, oy;
    private final VineRasterizer groundPx, frontPx;
    private final VineLashScript script;
    private SmartTexture groundTx, frontTx;
    private Image groundImg, frontImg;

    /**
     * Fresh key objects give every instance its own cache entries, so overlapping lashes never
     * share or remove each other's textures.
     */
    private final Object groundKey = new Object();
    private final Object frontKey  = new Object();

    /**
     * Last known target point in world space; it keeps its old value while the target sprite is
     * off stage, so the vine still aims somewhere sensible.
     */
    private final PointF lastTgt = new PointF();

    private float time = 0f;
    private boolean thrown = false;
    private boolean released = false;

    public VineLash(int src, Char target, int dst, Callback onThrow) {
        this.target  = target;
        this.onThrow = onThrow;

        PointF s = DungeonTilemap.tileCenterToWorld(src);
        PointF t = DungeonTilemap.tileCenterToWorld(target.pos);
        PointF d = DungeonTilemap.tileCenterToWorld(dst);

        PointF live = liveTarget();
        if (live != null) t = live;

        float dist = (float) Math.hypot(s.x - t.x, s.y - t.y);
        // With dist 32 this gives 4 + 32*0.288 = 13.2, and minY then reserves dist*0.35 + arcH*1.1
        // above the higher endpoint plus 20 px.
        float arcH = 4.0f + dist * 0.18f * 1.6f;
        float topY = s.y + 4f - 14f - 6.4f;

        float left = Math.min(s.x, Math.min(t.x, d.x)) - 24f;
        float right = Math.max(s.x, Math.max(t.x, d.x)) + 24f;
        float bot   = Math.max(s.y, Math.max(t.y, d.y)) + 18f;
        float minY  = Math.min(topY, Math.min(t.y, d.y) - (dist * 0.35f + arcH * 1.1f)) - 20f;

        // ox and oy are the world offset of pixel (0,0) in both rasterizers; every point handed to
        // the script is shifted by them into local space.
        ox = (int) Math.floor(left);
        oy = (int) Math.floor(minY);
        int w = (int) Math.ceil(right) - ox;
        int h = (int) Math.ceil(bot) - oy;

        // The seed depends only on the tiles, so the same lash looks the same each time, and the
        // front layer gets a different but fixed stream.
        long seed = src * 31L + target.pos;
        groundPx = new VineRasterizer(w, h, seed);
        frontPx  = new VineRasterizer(w, h, seed + 7L);

        script = new VineLashScript(s.x - ox, s.y - oy);
        // Without a live sprite, the aim point is the target tile centre moved 1 px down.
        lastTgt.set(t.x, t.y + 1f);
        if (live != null) lastTgt.set(live);

        groundTx = makeTexture(groundKey, w, h);
        frontTx  = makeTexture(frontKey, w, h);

        groundImg = new Image(groundTx);
        groundImg.x = ox; groundImg.y = oy;
        frontImg  = new Image(frontTx);
        frontImg.x = ox;  frontImg.y  = oy;

        // a camada do chão vai para o overlay do terreno; se a cena não a aceitar, fica neste grupo
        GameScene.addTerrainOverlayVisual(groundImg);
        if (groundImg.parent == null) add(groundImg);
        add(frontImg);

        redraw();
    }

    private static SmartTexture makeTexture(Object key, int w, int h) {
        SmartTexture tx = TextureCache.create(key, w, h);
        tx.filter(Texture.NEAREST, Texture.NEAREST);
        tx.wrap(Texture.CLAMP, Texture.CLAMP);
        tx.bitmap.setBlending(Pixmap.Blending.None);
        return tx;
    }

    private PointF liveTarget() {
        if (target == null || target.sprite == null || target.sprite.parent == null) return null;
        PointF c = target.sprite.center();
        // The aim point drops below the sprite centre by at least 1 px: 1 for a sprite 16 high, 5
        // for one 24 high.
        c.y += Math.max(1f, target.sprite.height() * 0.5f - 7f);
        return c;
    }

    private void fireThrow() {
        thrown = true;
        if (onThrow != null) onThrow.call();
    }

    private void finish() {
        release();
        killAndErase();
    }

    private boolean crossed(float from, float mark) {
        // True only on the frame where time passes mark: from 0.17 with 0.02 elapsed it fires for
        // 0.18, and on the next frame from is already past it.
        return from < mark && time >= mark;
    }

    @Override
    public void update() {
        super.update();
        if (released) return;

        float from = time;
        time += Game.elapsed;

        if (crossed(from, 0.18f)) PixelScene.shake(1.5f, 0.10f);
        if (crossed(from, 0.35f)) PixelScene.shake(2.0f, 0.14f);
        if (crossed(from, 0.64f)) PixelScene.shake(1.0f, 0.08f);

        // onThrow runs once, at 0.49, as the script enters its retract phase, and before the
        // finish check, so it still fires on a long frame.
        if (!thrown && time >= 0.49f) fireThrow();
        if (script.finished(time)) { finish(); return; }

        redraw();
    }

    private void redraw() {
        PointF live = liveTarget();
        if (live != null) lastTgt.set(live);
        // Both layers are cleared and drawn again from scratch every frame; the script keeps no
        // pixels between calls.
        groundPx.clear(); frontPx.clear();
        script.render(time, lastTgt.x - ox, lastTgt.y - oy, groundPx, frontPx);
        upload(groundPx, groundTx); upload(frontPx, frontTx);
    }

    private void release() {
        if (released) return;
        released = true;
        // The ground image may live in the terrain overlay rather than this group, so each image
        // is erased from whichever parent holds it.
        if (groundImg != null) { groundImg.killAndErase(); groundImg.destroy(); }
        if (frontImg  != null) { frontImg.killAndErase();  frontImg.destroy();  }
        TextureCache.remove(groundKey);
        TextureCache.remove(frontKey);
        // Nulling the textures makes any later upload return early.
        groundTx = frontTx = null;
    }

    @Override
    public synchronized void destroy() {
        release();
        super.destroy();
    }

    // copies ARGB pixels into the texture's RGBA buffer
    private static void upload(VineRasterizer r, SmartTexture tex) {
        if (tex == null || tex.bitmap == null) return;
        ByteBuffer buf = tex.bitmap.getPixels();
        int[] pixels = r.pixels; int o = 0;
        // Each ARGB int becomes four bytes R, G, B, A at offset 4*i; absolute puts leave the
        // buffer position unchanged. The buffer must hold at least 4 bytes per rasterizer pixel.
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            buf.put(o,     (byte)(c >> 16));
            buf.put(o + 1, (byte)(c >> 8));
            buf.put(o + 2, (byte) c);
            buf.put(o + 3, (byte)(c >>> 24));
            o += 4;
        }
        tex.bitmap(tex.bitmap);
    }
}
