package com.obletra.shatteredpixeldungeon.effects.skillfx;

import com.badlogic.gdx.Gdx;

import com.badlogic.gdx.graphics.GL20;

import com.badlogic.gdx.graphics.Pixmap;
import com.obletra.shatteredpixeldungeon.actors.Actor;
import com.obletra.shatteredpixeldungeon.effects.ScreenDim;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.watabou.gltextures.SmartTexture;
import com.watabou.gltextures.TextureCache;
import com.watabou.glwrap.Blending;
import com.watabou.glwrap.Texture;
import com.watabou.noosa.Game;
import com.watabou.noosa.Group;
import com.watabou.noosa.Image;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.Arrays;

/**
 * Base class for smooth skill FX: a front canvas with a glow canvas,
 * optionally a back canvas with a glow canvas drawn as terrain overlays.
 */
public abstract class SmoothSkillFx extends Group {

    protected final SmoothCanvas front;
    protected final SmoothCanvas frontGlow;
    protected final SmoothCanvas back;       // may be null
    protected final SmoothCanvas backGlow;   // may be null

    protected final boolean headless;
    private final boolean withBack;
    private final float normPpu;
    private final float glowPpu;

    protected float time = 0f;

    private static final boolean LITTLE_ENDIAN = ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN;

    private final Object fKey = new Object();
    private final Object fgKey = new Object();
    private final Object bKey = new Object();
    private final Object bgKey = new Object();

    private SmartTexture frontTexture, frontGlowTexture;
    private SmartTexture backTexture, backGlowTexture;

    // Reused per-upload buffers
    private ByteBuffer uploadByteBuf;
    private IntBuffer uploadIntBuf;
    private int[] scratch;

    // DIRTY RECTANGLE TRACKING PER TEXTURE
    // Track which regions of each texture have been uploaded to minimize upload size
    private final boolean[] texAllocated = new boolean[4];  // [front, frontGlow, back, backGlow]
    private final int[] prevMinX = {0, 0, 0, 0};
    /**
     * A max of -1 below a min of 0 marks "no previous upload area".
     */
    private final int[] prevMaxX = {-1, -1, -1, -1};
    private final int[] prevMinY = {0, 0, 0, 0};
    private final int[] prevMaxY = {-1, -1, -1, -1};
    
    // Last seen TextureCache reload counter, to detect when textures have been reloaded
    private int lastReloadCounter = -1;
    
    // Track if GL has been initialized (only on the render thread, never in headless mode)
    private boolean glInitialized = false;
    
    // Redraw budget: first frame bypasses this latch to avoid an invisible opening beat.
    private boolean hasCompletedFirstRedraw = false;
    private int deferredRedrawFrames = 0;
    /**
     * Static, so the redraw budget is shared by every effect within one frame.
     */
    private static long activeRedrawFrameId = -1;
    private static int redrawCountThisFrame = 0;

    // Foreground item (front, bright)
    private Image fImg;
    private LightImage fgImg;

    // Background item (back, subtler)
    private Image bImg;
    private LightImage bgImg;

    private volatile boolean ended = false;
    private volatile boolean pendingAttach = false;
    private boolean pendingScreenDimAttach = false;

    private QueueHold hold;
    private ScreenDim screenDim;

    public SmoothSkillFx(int w, int h, boolean withBack, float normPpu, float glowPpu) {
        this(w, h, withBack, normPpu, glowPpu, false);
    }

    /**
     * @param headless If true, this SFX never uploads textures to GPU.
     */
    public SmoothSkillFx(int w, int h, boolean withBack, float normPpu, float glowPpu, boolean headless) {
        this.headless = headless;
        this.withBack = withBack;
        this.normPpu = normPpu;
        this.glowPpu = glowPpu;

        // Build canvases (pure Java, no GL)
        front = new SmoothCanvas(w, h, normPpu);
        frontGlow = new SmoothCanvas(w, h, glowPpu);

        if (withBack) {
            back = new SmoothCanvas(w, h, normPpu);
            backGlow = new SmoothCanvas(w, h, glowPpu);
        } else {
            back = null;
            backGlow = null;
        }

        // Create textures ONLY on the render thread
        if (!headless && Game.isRenderThread()) {
            ensureGlInitialized();
        }
    }

    private void finishEnd() {
        onEnd();
        cleanup();
        killAndErase();
    }

    public SmoothSkillFx play() {
        // Headless effects, ended effects and calls without a GL context are never attached to a
        // scene.
        if (headless || ended || Gdx.app == null) return this;

        // Set before posting, so isVisualAlive() reports true while the attach is still queued.
        pendingAttach = true;
        Runnable attach = () -> startPlay();
        // Post to render thread to ensure GL is ready
        if (Game.isRenderThread()) attach.run();
        else Game.runOnRenderThread(() -> attach.run());
        return this;
    }

    private void startPlay() {
        if (ended) { pendingAttach = false; return; }
        // With no scene to attach to, the effect ends, which also releases any queue hold.
        if (GameScene.scene == null) { pendingAttach = false; end(); return; }
        ensureGlInitialized();
        if (!glInitialized) { pendingAttach = false; return; }
        onGlReady();
        GameScene.effectGroup(this);
        pendingAttach = false;
        redraw();
    }

    /**
     * Stop the update loop, release the queue hold, then run onEnd(), free GL resources
     * and remove this SFX (on the render thread when one is available).
     */
    public void end() {
        if (ended) return;
        ended = true;
        pendingAttach = false;        

        // Let the actor queue resume
        releaseQueue();
        if (headless || Game.isRenderThread() || Gdx.app == null) {
            onEnd();
            cleanup();
            killAndErase();
        }
        else {
            Game.runOnRenderThread(() -> finishEnd());
        }
    }

    /** The render-thread part of play(). */
    public static void runPlayAction(SmoothSkillFx fx) {
        fx.startPlay();
    }

    /** The render-thread part of end(). */
    public static void runEndAction(SmoothSkillFx fx) {
        fx.finishEnd();
    }

    @Override
    public void destroy() {
        if (!ended) {
            ended = true;
            pendingAttach = false;
            onEnd();
            releaseQueue();
        }
        // Runs even when end() already ran. cleanup() null-checks every field, so repeating it is
        // harmless.
        cleanup();
        super.destroy();
    }

    /**
     * Optional hook: subclasses can override this to run extra cleanup
     * (e.g., canceling their own periodic render jobs) before we remove images
     * and clear TextureCache entries.
     */
    public void onEnd() {}

    /**
     * Hook called after GL textures and images have been created.
     * Subclasses can use this to perform GL-dependent initialization
     * such as reserving periodic render jobs that call {@link #acquirePeriodicRedrawSlot(int)}.
     */
    public void onGlReady() {}

    /**
     * Return {@code true} when this effect should do work this frame; {@code false} to skip one period.
     * We always allow the first completed frame so the effect can become visible immediately.
     */
    public final boolean acquirePeriodicRedrawSlot(int maxDeferredFrames) {
        // Headless effects, effects before their first redraw, and calls off the render thread are
        // always granted and never counted.
        if (headless || !hasCompletedFirstRedraw || !Game.isRenderThread()) {
            deferredRedrawFrames = 0;
            return true;
        }
        long frameId = Game.frameId;
        if (activeRedrawFrameId != frameId) {
            activeRedrawFrameId = frameId;
            redrawCountThisFrame = 0;
        }
        // The counters are static and shared by all effects. A slot is granted when no effect has
        // redrawn yet this frame, or once this effect has been refused maxDeferredFrames times in
        // a row. With 2, it is refused at most twice, then granted.
        if (redrawCountThisFrame == 0 || deferredRedrawFrames >= maxDeferredFrames) {
            deferredRedrawFrames = 0;
            return true;
        }
        deferredRedrawFrames++;
        return false;
    }

    public final void ensureGlInitialized() {
        if (glInitialized || headless || ended) return;
        // Verify there is an active GL context
        if (Gdx.app == null) return;
        if (Gdx.gl == null) return;
        // Set before the textures are made, so a nested call returns at once.
        glInitialized = true;
        // Sync reload counter so we know if contexts got reloaded later
        lastReloadCounter = TextureCache.reloadCounter;

        frontTexture = makeTx(fKey, front.w, front.h);
        frontGlowTexture = makeTx(fgKey, frontGlow.w, frontGlow.h);

        fImg = new Image(frontTexture);
        // A canvas holds ppu pixels per unit. For example, normPpu 2 gives a scale of 0.5.
        fImg.scale.set(1f / normPpu);

        fgImg = new LightImage(frontGlowTexture);
        fgImg.scale.set(1f / glowPpu);

        // Always add foreground to this group
        add(fImg);
        add(fgImg);

        if (withBack) {
            backTexture = makeTx(bKey, back.w, back.h);
            backGlowTexture = makeTx(bgKey, backGlow.w, backGlow.h);

            bImg = new Image(backTexture);
            bImg.scale.set(1f / normPpu);

            // Background glow uses light blending
            bgImg = new LightImage(backGlowTexture);
            bgImg.scale.set(1f / glowPpu);

            // Back images go to the terrain overlay layer, not this group. cleanup() removes them
            // through their parent.
            GameScene.addTerrainOverlayVisual(bImg);
            GameScene.addTerrainOverlayVisual(bgImg);
        }

        // A ScreenDim requested off the render thread is attached here, once GL is ready.
        if (pendingScreenDimAttach && screenDim != null && screenDim.parent == null) {
            addToBack(screenDim);
            pendingScreenDimAttach = false;
        }
    }

    // ===== Helpers for GL texture creation and uploading =====

    private static SmartTexture makeTx(Object key, int w, int h) {
        SmartTexture tx = TextureCache.create(key, w, h);
        tx.filter(Texture.LINEAR, Texture.LINEAR);
        tx.wrap(Texture.CLAMP, Texture.CLAMP);
        tx.bitmap.setBlending(Pixmap.Blending.None);
        return tx;
    }

    private void ensureUploadBuffers(int pixels) {
        if (scratch == null || scratch.length < pixels) {
            scratch = new int[pixels];
        }
        if (uploadByteBuf == null || uploadIntBuf == null || uploadIntBuf.capacity() < pixels) {
            // GL reads pixel data from a direct buffer in native order. Buffers only grow and are
            // reused across frames and textures.
            uploadByteBuf = ByteBuffer.allocateDirect(pixels * 4).order(ByteOrder.nativeOrder());
            uploadIntBuf = uploadByteBuf.asIntBuffer();
        }
    }

    /**
     * Convert logical ARGB (0xAARRGGBB) to an int whose native byte order is R, G, B, A,
     * ready to write to the IntBuffer.
     */
    private static int argbToGlNativeInt(int argb) {
        // Reorders 0xAARRGGBB to 0xRRGGBBAA, e.g. 0x80FF0000 becomes 0xFF000080. On little-endian
        // hosts the bytes are then reversed to 0x800000FF, which sits in memory as FF 00 00 80,
        // i.e. R, G, B, A.
        int abgr = (argb >>> 24) | (argb << 8);
        return LITTLE_ENDIAN ? Integer.reverseBytes(abgr) : abgr;
    }

    private void upload(SmoothCanvas cv, SmartTexture tex, Image img, int texIndex) {
        // Safety check: if textures weren't created, skip upload
        if (tex == null || tex.bitmap == null || img == null) {
            return;
        }
        
        // The position is updated even when the image ends up hidden below.
        img.x = cv.ox;
        img.y = cv.oy;

        if (!cv.hasContent()) {
            img.visible = false;
            return;
        }

        // Synchronize Java canvas with GPU
        img.visible = true;

        final int w = cv.w;
        final int h = cv.h;
        final int[] px = cv.px;

        // Get dirty rect from canvas (Java-side tracking only)
        int dirtyMinX = Math.max(0, cv.getDirtyMinX());
        int dirtyMaxX = Math.min(w - 1, cv.getDirtyMaxX());
        int dirtyMinY = Math.max(0, cv.getDirtyMinY());
        int dirtyMaxY = Math.min(h - 1, cv.getDirtyMaxY());
        
        // With content but nothing dirty, the image is hidden and no data is sent.
        if (dirtyMaxX < dirtyMinX || dirtyMaxY < dirtyMinY) {
            // No dirty region, skip upload
            img.visible = false;
            return;
        }
        
        // Full upload when the texture isn't allocated yet or no GL instance is available
        boolean needsRecreate = !texAllocated[texIndex] || Gdx.gl == null;

        if (needsRecreate) {
            // Allocate and upload entire texture
            ensureUploadBuffers(px.length);
            final int[] s = scratch;
            
            for (int i = 0; i < px.length; i++) {
                s[i] = argbToGlNativeInt(px[i]);
            }
            
            ByteBuffer byteBuf = tex.bitmap.getPixels().duplicate().order(ByteOrder.nativeOrder());
            byteBuf.clear();
            IntBuffer intBuf = byteBuf.asIntBuffer();
            intBuf.put(s, 0, px.length);
            
            // Re-sends the whole bitmap that was just filled.
            tex.bitmap(tex.bitmap);
            texAllocated[texIndex] = true;
            
            // Reset tracking for next upload
            prevMinX[texIndex] = dirtyMinX;
            prevMaxX[texIndex] = dirtyMaxX;
            prevMinY[texIndex] = dirtyMinY;
            prevMaxY[texIndex] = dirtyMaxY;
        } else {
            // GPU path: partial upload using the union of this and the previous dirty rectangle,
            // so pixels drawn last time get overwritten too
            boolean hasPrev = prevMaxY[texIndex] >= prevMinY[texIndex] && prevMaxX[texIndex] >= prevMinX[texIndex];
            
            // Compute union rectangle
            int minX = hasPrev ? Math.min(dirtyMinX, prevMinX[texIndex]) : dirtyMinX;
            int maxX = hasPrev ? Math.max(dirtyMaxX, prevMaxX[texIndex]) : dirtyMaxX;
            int minY = hasPrev ? Math.min(dirtyMinY, prevMinY[texIndex]) : dirtyMinY;
            int maxY = hasPrev ? Math.max(dirtyMaxY, prevMaxY[texIndex]) : dirtyMaxY;
            
            int dirtyW = maxX - minX + 1;
            int dirtyH = maxY - minY + 1;
            int dirtyPixelCount = dirtyW * dirtyH;
            
            ensureUploadBuffers(dirtyPixelCount);
            final int[] s = scratch;
            
            // Copy only the dirty region to scratch buffer, row by row
            int srcIdx = minY * w;
            int destIdx = 0;
            // Rows are copied at the canvas stride w into a packed block dirtyW wide, the layout
            // glTexSubImage2D expects.
            for (int y = minY; y <= maxY; y++) {
                for (int x = 0; x < dirtyW; x++) {
                    int px_val = px[srcIdx + minX + x];
                    s[destIdx++] = argbToGlNativeInt(px_val);
                }
                srcIdx += w;
            }
            
            // Fill the int view, then set the byte view's window to the filled region
            uploadIntBuf.clear();
            uploadIntBuf.put(s, 0, dirtyPixelCount);
            uploadByteBuf.position(0);
            uploadByteBuf.limit(dirtyPixelCount * 4);
            
            tex.bind();
            Gdx.gl.glTexSubImage2D(
                GL20.GL_TEXTURE_2D, 0,
                minX, minY,                            // xOffset, yOffset in texture
                dirtyW, dirtyH,                        // width, height of sub-region
                tex.bitmap.getGLFormat(), tex.bitmap.getGLType(),        // format, type
                uploadByteBuf                          // pixel data
            );
            
            // Restores the full limit so the next put through the int view is not clipped by this
            // frame's smaller window.
            uploadByteBuf.limit(uploadByteBuf.capacity());
            
            // Track new dirty region for next upload
            prevMinX[texIndex] = dirtyMinX;
            prevMaxX[texIndex] = dirtyMaxX;
            prevMinY[texIndex] = dirtyMinY;
            prevMaxY[texIndex] = dirtyMaxY;
        }
    }

    @Override
    public void update() {
        super.update();
        if (ended) return;
        
        if (!headless) {
            // Non-headless: need GL rendering
            if (!glInitialized) {
                // GL setup can only run on the render thread. Until then the effect does not
                // advance time.
                if (!Game.isRenderThread()) return;
                ensureGlInitialized();
                if (!glInitialized) return;
                onGlReady();
            }
        }
        
        float dt = Game.elapsed;

        // Advance time
        float prevTime = time;
        time += dt;
        step(prevTime, time);

        // step() may have ended the effect. Redrawing after that would touch released canvases and
        // textures.
        if (ended) return; // step() may call end()

        // finished() is checked before redraw, so the frame that finishes the effect is never
        // drawn.
        if (finished(time)) {
            end();
            return;
        }

        redraw();
    }

    /**
     * Advance game logic before rendering. Default no-op for effects that are purely visual.
     * @param prevTime effect lifetime before this frame
     * @param t        current effect lifetime (seconds since start)
     */
    public void step(float prevTime, float t) {}

    /**
     * Perform clear + render + blur + upload in one call.
     * Called automatically from update(). Subclasses can override step() for logic, render() for drawing.
     */
    public void redraw() {
        // In normal mode, redraw only happens on render thread with GL initialized
        // In headless mode, always render to canvas
        if (!headless) {
            if (!Game.isRenderThread() || !glInitialized) {
                return;
            }
            long frameId = Game.frameId;
            if (activeRedrawFrameId != frameId) {
                activeRedrawFrameId = frameId;
                redrawCountThisFrame = 0;
            }
            // This count is what acquirePeriodicRedrawSlot reads. Only redraws on the render
            // thread with GL ready count toward the per-frame budget.
            redrawCountThisFrame++;
            
            // Textures must be fully uploaded again after a TextureCache reload
            boolean contextReloaded = TextureCache.reloadCounter != lastReloadCounter;
            // After a TextureCache reload the GPU copies are gone, so every texture is marked
            // unallocated to force a full upload.
            if (contextReloaded) {
                lastReloadCounter = TextureCache.reloadCounter;
                Arrays.fill(texAllocated, false);
            }
        }
        
        front.clear();
        frontGlow.clear();
        if (back != null) {
            back.clear();
            backGlow.clear();
        }

        render(time);
        
        // Apply blur and upload
        frontGlow.boxBlur(4);
        if (!headless) {
            upload(front, frontTexture, fImg, 0);
            upload(frontGlow, frontGlowTexture, fgImg, 1);
        }

        if (back != null) {
            backGlow.boxBlur(4);
            if (!headless) {
                upload(back, backTexture, bImg, 2);
                upload(backGlow, backGlowTexture, bgImg, 3);
            }
        }

        // From now on acquirePeriodicRedrawSlot applies the shared frame budget to this effect.
        hasCompletedFirstRedraw = true;
    }

    /** Remove images and release GL textures and upload buffers. */
    private void cleanup() {
        if (screenDim != null) {
            if (screenDim.parent != null) screenDim.killAndErase();
            screenDim.destroy();
            screenDim = null;
        }

        if (fImg != null) {
            if (fImg.parent != null) fImg.killAndErase();
            fImg.destroy();
            fImg = null;
        }
        if (fgImg != null) {
            if (fgImg.parent != null) fgImg.killAndErase();
            fgImg.destroy();
            fgImg = null;
        }

        if (bImg != null) {
            if (bImg.parent != null) bImg.killAndErase();
            bImg.destroy();
            bImg = null;
        }
        if (bgImg != null) {
            if (bgImg.parent != null) bgImg.killAndErase();
            bgImg.destroy();
            bgImg = null;
        }

        // Cache entries exist only if initialisation ran, so removal depends on glInitialized.
        if (glInitialized) {
            // Always remove textures from TextureCache
            TextureCache.remove(fKey);
            TextureCache.remove(fgKey);
            if (withBack) {
                TextureCache.remove(bKey);
                TextureCache.remove(bgKey);
            }
            glInitialized = false;
        }
        
        // Reset per-texture tracking (clears state from potentially stale texture handles)
        Arrays.fill(texAllocated, false);
        // An empty rectangle is any with max below min. The values 0 and -1 mean there is no
        // previous area to merge.
        Arrays.fill(prevMinX, 0);
        Arrays.fill(prevMaxX, -1);
        Arrays.fill(prevMinY, 0);
        Arrays.fill(prevMaxY, -1);
        
        // Clear buffers and all texture fields to help GC and prevent stale references
        uploadByteBuf = null;
        uploadIntBuf = null;
        frontTexture = null;
        frontGlowTexture = null;
        backTexture = null;
        backGlowTexture = null;
    }

    /**
     * Must be implemented by subclasses.
     * @return true if the effect is visually finished.
     */
    public abstract boolean finished(float t);

    /**
     * Render logic called before canvases upload. Subclasses can override step() for logic, render() for drawing.
     * @param t Current effect lifetime (seconds since start).
     */
    public abstract void render(float t);

    /** Set the origin of all canvases. */
    public void originAll(float cx, float cy) {
        front.origin(cx, cy);
        frontGlow.origin(cx, cy);
        if (back != null) {
            back.origin(cx, cy);
            backGlow.origin(cx, cy);
        }
    }

    public void holdQueue() {
        if (hold == null) {
            hold = new QueueHold();
            Actor.add(hold);
        }
    }

    public void releaseQueue() {
        if(hold != null) {
            hold.release();
            hold = null;
        }
    }

    public ScreenDim screenDim(int level) {
        if (screenDim == null) {
            screenDim = new ScreenDim(level);
            if (!headless) {
                if (Game.isRenderThread()) {
                    addToBack(screenDim);
                } else {
                    // Attached once GL is initialized on the render thread
                    pendingScreenDimAttach = true;
                }
            }
        }
        return screenDim;
    }

    /**
     * True while the effect has not ended and is attached to a scene or waiting to be attached.
     */
    public boolean isVisualAlive() {
        return !ended && (parent != null || pendingAttach);
    }

    /**
     * Copies canvas origins to the images so a move shows without a redraw.
     */
    public final void syncVisualOrigins() {
        if (fImg != null) {
            fImg.x = front.ox;
            fImg.y = front.oy;
        }
        if (fgImg != null) {
            fgImg.x = frontGlow.ox;
            fgImg.y = frontGlow.oy;
        }
        if (back != null) {
            if (bImg != null) {
                bImg.x = back.ox;
                bImg.y = back.oy;
            }
            if (bgImg != null) {
                bgImg.x = backGlow.ox;
                bgImg.y = backGlow.oy;
            }
        }
    }

    public final void postToRender(Runnable r) {
        if (r == null) return;
        // Runs inline when headless or without a GL context, since no render thread is there to
        // post to.
        if (headless || Game.isRenderThread() || Gdx.app == null) {
            r.run();
        } else {
            Game.runOnRenderThread(() -> r.run());
        }
    }

    /**
     * True only on the update in which t moves from below the threshold to at or above it. For
     * example, 0.9 to 1.1 with threshold 1 gives true, while 1.0 to 1.2 gives false.
     */
    public static boolean crossed(float prev, float now, float threshold) {
        return prev < threshold && now >= threshold;
    }

    public static class LightImage extends Image {
        public LightImage(SmartTexture texture) {
            super(texture);
        }

        @Override
        public void draw() {
            // Light blending is switched back to normal right after, so later draws use normal
            // blending.
            Blending.setLightMode();
            super.draw();
            Blending.setNormalMode();
        }
    }

    public static class QueueHold extends Actor {
        private boolean waiting = false;
        private boolean released = false;

        private QueueHold() {
            actPriority = 105;
        }

        /**
         * Removes itself on its first turn. If already released, the queue continues. Otherwise it
         * returns false and the queue stays paused until release() calls next().
         */
        @Override
        public synchronized boolean act() {
            Actor.remove(this);  // remove from queue
            if (released) return true;
            waiting = true;
            return false;        // pause here
        }

        /**
         * Synchronized with act() because release can come from another thread than the one
         * running the actor queue. It only resumes the queue if act() actually paused it.
         */
        public synchronized void release() {
            if (released) return;
            released = true;
            Actor.remove(this);  // ensure removed
            if (waiting) next(); // resume
        }
    }
}
