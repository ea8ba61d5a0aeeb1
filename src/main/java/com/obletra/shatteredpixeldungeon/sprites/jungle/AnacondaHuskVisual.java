package com.obletra.shatteredpixeldungeon.sprites.jungle;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;

import com.badlogic.gdx.graphics.Pixmap;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.jungle.AnacondaHusk;
import com.obletra.shatteredpixeldungeon.actors.mobs.newmobs.jungle.MudAnaconda;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.watabou.gltextures.SmartTexture;
import com.watabou.gltextures.TextureCache;
import com.watabou.glwrap.Texture;
import com.watabou.noosa.Game;
import com.watabou.noosa.Image;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.ConcurrentModificationException;

/** Dissolve visual for the anaconda's husk, drawn with the same raster as the serpent. */
public class AnacondaHuskVisual extends Image {
    /**
     * One raster serves every segment; refresh() feeds it positions, dissolve states and the map
     * before each render.
     */
    private final AnacondaRaster raster = new AnacondaRaster();
    private SmartTexture tex;

    /**
     * gone[i] is true when segment i is empty and has no dissolve running; lastGone holds it as of
     * the last rebuild or hide.
     */
    private final boolean[] gone = new boolean[10];
    private final boolean[] lastGone = new boolean[10];

    // Last chain we built textures for (refresh-time identity snapshot for diffing).
    private final int[]   chain = new int[10];
    private boolean       haveChain = false;
    // REFERENCE to the live chain array last adopted or matched; refresh() compares by identity
    private int[] chainRef = null;

    // Segment values at the last refresh; a >0 -> <=0 transition is a death.
    private final int[]   lastVal = new int[10];
    /**
     * Dissolve clock per segment in seconds: -1 means none started, -2 means finished. Both are
     * negative, so a later death can start a new dissolve.
     */
    private final float[] disT    = new float[10];
    private final boolean[] disBurn = new boolean[10];

    // accumulated rebuild throttle
    private float acc = 0f;
    private boolean wasActive = false;
    private boolean chainDirty = true;
    // last state key: seen bits 0-9, water bits 16-25
    private int     lastStateMask = -1;
    // turn time at the last refresh
    private float lastSeenTurn = Float.NaN;

    // reused visibility mask for rendering
    private boolean[] seenMask;

    public AnacondaHuskVisual() {
        super();
        visible = false;
        // Start with no segment dissolving.
        Arrays.fill(disT, -1f);
    }

    /**
     * Takes a new chain. lastVal is seeded from the current values so the swap itself isn't read
     * as segment deaths.
     */
    private void adopt(int[] ids) {
        System.arraycopy(ids, 0, chain, 0, 10);
        chainRef = ids;
        haveChain = true;
        chainDirty = true;
        lastSeenTurn = Float.NaN; // restart turn tracking along with the freshly seeded values
        for (int i = 0; i < 10; i++) {
            lastVal[i] = AnacondaHusk.valueAt(chain[i]);
            disT[i] = -1f;
        }
    }

    private void ensureTexture() {
        // Recreate when the cache no longer holds the texture; the new one is blank, so a rebuild
        // is forced.
        if (tex == null || !TextureCache.contains("fpd_anaconda_husk")) {
            tex = TextureCache.create("fpd_anaconda_husk", 224, 224);
            tex.filter(Texture.NEAREST, Texture.NEAREST);
            texture(tex);
            chainDirty = true;
        }
    }

    /**
     * Runs every frame. It detects segment deaths, advances dissolves, and rebuilds the texture
     * only when something visible changed.
     */
    private void refresh() {
        Level level = Dungeon.level;
        if (level == null) {
            haveChain = false;
            visible  = false;
            return;
        }

        MudAnaconda serpent = MudAnaconda.find();
        int[] sc = serpent == null ? null : serpent.huskChain;
        // identity snapshot: rebuild the diff baseline only when the serpent's chain array really changes
        if (sc != null && sc.length == 10) {
            // Starts false when no chain is held yet, so the first chain seen is always adopted.
            boolean identical = haveChain;
            if (!haveChain || sc != chainRef) {
                for (int i = 0; i < 10 && identical; i++) {
                    if (sc[i] != chain[i]) identical = false;
                }
                // Same contents in a new array: only the reference moves and dissolve state is
                // kept.
                if (identical) { chainRef = sc; }
                else           { adopt(sc); }
            }
        }
        if (!haveChain) {
            visible = false;
            return;
        }
        // turns elapsed since the last refresh; 0 for same-turn re-renders.
        float now = Actor.now();
        // For example, last refresh at turn 10 and now 12 gives 2. It is 0 after adopt() or on the
        // first refresh.
        float winTurns = Float.isNaN(lastSeenTurn) ? 0f : Math.max(0f, now - lastSeenTurn);
        lastSeenTurn = now;

        // 1. Death detection: a positive -> depleted transition starts a dissolve.
        boolean serpentGone = serpent == null || !serpent.isAlive() || sc == null;
        boolean gated = false;
        for (int i = 0; i < 10; i++) {
            int v = AnacondaHusk.valueAt(chain[i]);
            int prev = lastVal[i];
            if (prev > 0 && v <= 0 && disT[i] < 0f) {
                // A sudden drop while the serpent lives burns this segment away;
                // anything else fades all newly emptied segments together.
                if (!serpentGone && (prev - winTurns) > 1.001f) {
                    disT[i]    = 0f;
                    disBurn[i] = true;
                } else {
                    gated = true;
                }
            }
            lastVal[i] = v;
        }
        if (gated) {
            // Start a plain fade on every emptied segment that isn't already fading or gone.
            for (int i = 0; i < 10; i++) {
                if (disT[i] >= 0f) continue;
                if (lastVal[i] <= 0 && !lastGone[i]) {
                    disT[i]    = 0f;
                    disBurn[i] = false;
                }
            }
        }

        // 2. Advance each dissolve clock and work out what is still visible.
        float elapsed = Game.elapsed;
        boolean animating = false;
        boolean anyVisible = false;
        for (int i = 0; i < 10; i++) {
            if (disT[i] >= 0f) {
                // Adds time only if a dissolve was animating last frame, so the frame that starts
                // one adds nothing.
                disT[i] += wasActive ? elapsed : 0f;
                float total = disBurn[i] ? 0.9f : 1f;
                if (disT[i] >= total) {
                    // Finished: from here the segment counts as gone.
                    disT[i] = -2f;
                } else {
                    animating = true;
                }
            }
            boolean dying = disT[i] >= 0f;
            gone[i] = !dying && lastVal[i] <= 0;
            if (!gone[i]) anyVisible = true;
        }
        wasActive = animating;

        // 3. Hide everything once no segment is left to draw.
        boolean goneChanged = false;
        for (int i = 0; i < 10; i++) {
            if (gone[i] != lastGone[i]) goneChanged = true;
        }
        boolean fullyGone = !anyVisible;
        // lastGone is synced here so the next showing compares against this state.
        if (fullyGone) {
            System.arraycopy(gone, 0, lastGone, 0, 10);
            visible = false;
            lastStateMask = -1;       // force a rebuild when shown again
            // The chain is kept while the serpent still has one, so it can be reused without
            // re-adopting.
            if (sc == null) haveChain = false;
            return;
        }

        // 4. Key what the husk's cells look like, to skip unchanged rebuilds.
        int w = level.width(), cl = level.length();
        int mask = 0;
        for (int i = 0; i < 10; i++) {
            // Cells outside the level are left out of the key.
            int c = chain[i]; if (c < 0 || c >= cl) continue;
            if (level.visited[c] || level.mapped[c] || level.heroFOV[c]) mask |= 1 << i;
            if (level.water[c]) mask |= 1 << (16 + i);
        }
        ensureTexture();
        boolean goneStable = !chainDirty && !goneChanged
                             && mask == lastStateMask && visible;

        if (goneStable && (
                !animating || (acc += elapsed) < 1f / 30f)) {
            return;   // idle and stable: zero cost every frame
        }
        // rebuild (animations throttled to ~30fps)
        acc = 0f;
        chainDirty = false;
        lastStateMask = mask;
        System.arraycopy(gone, 0, lastGone, 0, 10);

        for (int i = 0; i < 10; i++) {
            // Segment centre in pixels. Cell 23 on width 10 is column 3, row 2, giving (56, 40).
            raster.setSegment(i,
                    (chain[i] % w + 0.5) * 16.0,
                    (chain[i] / w + 0.5) * 16.0, false);
            if (disT[i] >= 0f) {
                float total = disBurn[i] ? 0.9f : 1f;
                raster.setDissolve(i, Math.min(1f, disT[i] / total), disBurn[i]);
            } else {
                raster.setDissolve(i, -1, false);
            }
        }
        int cells = level.length();
        // Reallocated only when the level size changes.
        if (seenMask == null || seenMask.length != cells) seenMask = new boolean[cells];
        for (int c = 0; c < cells; c++) {
            seenMask[c] = level.visited[c] || level.mapped[c] || level.heroFOV[c];
        }
        raster.setMap(level.water, level.width(), level.height());
        raster.setPalette(AnacondaRaster.PAL_HUSK);
        raster.setOpacity(0.72);
        raster.setTongue(false);
        raster.setSegmentsGone(gone);
        raster.render(0d, false, 0d, seenMask);
        upload();
        // Place the image at the raster's origin.
        x = raster.ox;
        y = raster.oy;
        visible = true;
    }

    /** Write the raster's pixels into the texture's backing bitmap, then re-upload it. */
    private void upload() {
        // Without a backing bitmap there is nothing to write or upload.
        if (tex.bitmap == null) return;
        ByteBuffer b = tex.bitmap.getPixels();
        int[] px = raster.px;
        ((Buffer) b).position(0);
        // Each int's bytes are written high to low, four per pixel.
        for (int v : px) {
            b.put((byte)(v >>> 24)).put((byte)(v >>> 16))
             .put((byte)(v >>> 8 )).put((byte) v);
        }
        ((Buffer) b).position(0);
        if (tex.id == -1) {
            // Not on the GPU yet: bind() creates and uploads the whole texture.
            tex.bind();
        } else {
            // Already on the GPU: overwrite its pixels in place.
            tex.bind();
            // Rows are tightly packed, so no row alignment may be assumed.
            Gdx.gl.glPixelStorei(GL20.GL_UNPACK_ALIGNMENT, 1);
            Pixmap pm = tex.bitmap;
            Gdx.gl.glTexSubImage2D(
                    GL20.GL_TEXTURE_2D, 0,
                    0, 0, pm.getWidth(), pm.getHeight(),
                    tex.bitmap.getGLFormat(), tex.bitmap.getGLType(),
                    b);
            ((Buffer) b).position(0);
        }
    }

    @Override
    public void destroy() {
        super.destroy();
        // Dropping the cache entry frees the 224x224 texture; tex is nulled so ensureTexture()
        // builds a fresh one.
        if (tex != null) { TextureCache.remove("fpd_anaconda_husk"); tex = null; }
    }

    @Override
    public void update() {
        super.update();
        // The level's state may change while this runs; skip the frame then.
        try { refresh(); } catch (ConcurrentModificationException ignored) {}
    }
}
