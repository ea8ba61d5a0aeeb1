/*
 * Plays a one-shot felling animation for the tree at one level cell, as a scene group. The
 * constructor copies the tree's 32x32 sprite frame, plus shadow and rim frames when asked, into a
 * TreeFellRaster. It renders time zero and uploads the raster's pixels into a private 96x64
 * texture shown by an Image. Each update advances a timer, plays the snap, spawns arcing leaves
 * between the raster's phase1End and impactTime, and fires the impact once, re-rendering at most
 * 30 times a second. When render returns false the group removes and destroys itself, and both
 * impact and destroy reveal the held-back heap.
 */
package com.obletra.shatteredpixeldungeon.levels.newfeatures;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;

import com.badlogic.gdx.graphics.Pixmap;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.effects.particles.EarthParticle;
import com.obletra.shatteredpixeldungeon.effects.particles.LeafParticle;
import com.obletra.shatteredpixeldungeon.effects.particles.WoodParticle;
import com.obletra.shatteredpixeldungeon.items.Heap;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.scenes.PixelScene;
import com.watabou.gltextures.SmartTexture;
import com.watabou.gltextures.TextureCache;
import com.watabou.glwrap.Texture;
import com.watabou.noosa.Game;
import com.watabou.noosa.Group;
import com.watabou.noosa.Image;
import com.watabou.noosa.TextureFilm;
import com.watabou.noosa.audio.Sample;
import com.watabou.noosa.particles.Emitter;
import com.watabou.utils.RectF;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Animates a tree being felled, driven by a {@link TreeFellRaster} that is
 * re-rendered into a private texture as time advances.
 *
 * <p>Besides the raster itself this plays the cut and impact sounds, emits
 * wood chips, falling leaves along the canopy's arc and dust on impact,
 * shakes the screen, and reveals the deferred heap once the tree lands.
 */
public class TreeFellAnimation extends Group {

    /**
     * Shared by all instances so each one gets its own texture cache key and two animations
     * running at once never overwrite each other's texture.
     */
    private static final AtomicInteger NEXT_TEX_ID = new AtomicInteger(1);

    private final TreeType treeType;
    private final int rootCell;
    /**
     * Map row of the root cell, compared with the hero's row to choose the draw layer.
     */
    private final int rootY;
    /**
     * Normalised to -1 or +1; a zero direction counts as +1.
     */
    private final int fallDirection;
    /**
     * Clamped to 0.2..1, e.g. an intensity of 0.05 starts at 0.2 and 1.7 at 1; update fades from
     * here to full opacity.
     */
    private final float initialAlpha;
    /**
     * Heap whose sprite stays hidden until the tree lands or the animation is destroyed.
     */
    private final Heap deferredHeap;
    private final String texKey;

    /**
     * World pixel position of the 32x32 tree frame's top-left corner.
     */
    private final float spriteX;
    private final float spriteY;

    // Horizontal offset from the sprite origin to the trunk centre.
    private static final float RASTER_ANCHOR_X = 16f;

    /**
     * The raster owns the px array that upload copies into the texture bitmap.
     */
    private final TreeFellRaster raster = new TreeFellRaster();
    private Image rasterImg;
    private SmartTexture tex;

    /**
     * Seconds since construction; every timed event in update is measured against it.
     */
    private float timer = 0f;
    private boolean snapDone = false;
    private boolean impactDone = false;
    private boolean heapRevealed = false;
    /**
     * -1 forces the next update to render and upload, whatever the timer reads.
     */
    private int lastAnimFrame = -1;
    // Time since the last arcing leaf was spawned.
    private float leafSpawnTimer = 0f;

    public TreeFellAnimation(
            TreeType type,
            int cell,
            int levelWidth,
            boolean revealed,
            int fallDirX,
            int shadowDir,
            float shadowStrength,
            float lightR,
            float lightG,
            float lightB,
            float lightIntensity,
            Heap heap
    ) {
        this.treeType = type;
        this.rootCell = cell;
        // Math.max(1, levelWidth) keeps a zero width from dividing by zero.
        this.rootY = cell / Math.max(1, levelWidth);
        this.fallDirection = fallDirX < 0 ? -1 : 1;
        this.initialAlpha = Math.max(0.2f, Math.min(1f, lightIntensity));
        this.deferredHeap = heap;
        this.texKey = "fpd_tree_fell_" + NEXT_TEX_ID.getAndIncrement();

        int rootX = cell % Math.max(1, levelWidth);
        int widthTiles = type != null ? type.width : 1;
        // Even-width trees start at the root tile's left edge; odd widths shift half a tile left,
        // so root column 5 gives 80 for width 2 and 72 for width 1.
        this.spriteX = (widthTiles % 2 == 0) ? rootX * 16f : rootX * 16f - 8f;
        // Lifts the 32px frame one tile so its bottom meets the root row's bottom, e.g. row 3
        // gives 32, spanning 32..64 while the row spans 48..64.
        this.spriteY = rootY * 16f - (32f - 16f);

        // A null type falls back to frame 0; otherwise revealed picks the fruited frame and
        // unrevealed the harvested one.
        int frame = type != null
                ? (revealed ? type.fruitedFrame() : type.harvestedFrame())
                : 0;

        int[] srcPixels = extractFramePixels(TextureCache.get("fpd/png/large_trees.png"), frame);
        int[] shadowPixels = null;
        int[] rimPixels = null;
        // Shadow and rim layers are only extracted for a non-negative direction and a strength
        // above 0.01; otherwise the raster receives null for both.
        if (shadowDir >= 0 && shadowStrength > 0.01f) {
            shadowPixels = extractFramePixels(TreeFeature.getShadowRimTexture(shadowDir), frame);
            rimPixels = extractFramePixels(TreeFeature.getRimTexture(shadowDir), frame);
        }

        this.raster.init(
                srcPixels, type, widthTiles,
                fallDirection, shadowPixels, rimPixels, shadowStrength,
                lightR, lightG, lightB);
        // Fills px for time zero so the texture has content before the Image is first drawn.
        this.raster.render(0f);
        ensureTexture();
        upload();

        rasterImg = new Image(tex);
        // Places texture pixel (32,16) on the sprite origin, so the 96x64 texture extends 32px
        // left and right and 16px above and below the 32x32 frame.
        rasterImg.x = spriteX - 32f;
        rasterImg.y = spriteY - 16f;
        rasterImg.am = initialAlpha;
        updateVisualLayer();

        // Opening cut: a hit sound and chips at the stump height reported by raster.cutY().
        Sample.INSTANCE.play("sounds/hit.mp3");
        emitWoodChips(spriteX + 13f, spriteY + raster.cutY() - 2f, 6f, 4f, 7);
        emitCanopyLeaves(spriteX + 6f, spriteY + 4f, 20f, 10f, 2);
    }

    /**
     * Picks the leaf factory by fall direction and by whether the tree is a cherry or peach, and
     * does nothing if the scene has no emitter.
     */
    private void emitCanopyLeaves(float x, float y, float w, float h, int count) {
        boolean cherry = (treeType == TreeType.CHERRY_TREE || treeType == TreeType.PEACH_TREE);
        Emitter.Factory factory;
        if (fallDirection < 0) {
            factory = cherry ? LeafParticle.FallingLeaf.FACTORY_CHERRY_LEFT
                    : LeafParticle.FallingLeaf.FACTORY_LEFT;
        } else {
            factory = cherry ? LeafParticle.FallingLeaf.FACTORY_CHERRY_RIGHT
                    : LeafParticle.FallingLeaf.FACTORY_RIGHT;
        }
        Emitter e = GameScene.emitter();
        if (e != null) {
            e.pos(x, y, w, h);
            e.burst(factory, count);
        }
    }

    private void emitWoodChips(float x, float y, float w, float h, int count) {
        Emitter e = GameScene.emitter();
        if (e != null) {
            e.pos(x, y, w, h);
            e.burst(WoodParticle.FACTORY, count);
        }
    }

    // ---- Texture + frame extraction --------------------------------------

    private void ensureTexture() {
        // Recreates the texture if it was never made or the cache no longer holds this key.
        // Resetting lastAnimFrame makes the next update render and upload into the new texture.
        if (tex != null && TextureCache.contains(texKey)) return;
        tex = TextureCache.create(texKey, 96, 64);
        tex.filter(Texture.NEAREST, Texture.NEAREST);
        tex.wrap(Texture.CLAMP, Texture.CLAMP);
        if (rasterImg != null) rasterImg.texture(tex);
        lastAnimFrame = -1;
    }

    /**
     * Copies one 32x32 cell of a sheet into ARGB-style ints, or returns null when the sheet has no
     * bitmap or the frame does not exist. Pixels outside the bitmap stay 0.
     */
    private static int[] extractFramePixels(SmartTexture source, int frame) {
        if (source == null || source.bitmap == null) return null;
        TextureFilm film = new TextureFilm(source, 32, 32);
        RectF uv = film.get(frame);
        if (uv == null) return null;

        // The film gives normalised UVs, so they are scaled back to pixels, e.g. left 0.25 on a
        // 256px-wide sheet gives column 64.
        int srcX = Math.round(uv.left * source.width);
        int srcY = Math.round(uv.top * source.height);
        Pixmap srcPixmap = source.bitmap;
        int srcWidth = srcPixmap.getWidth();
        int srcHeight = srcPixmap.getHeight();
        int[] out = new int[32 * 32];
        for (int y = 0; y < 32; y++) {
            int sy = srcY + y;
            if (sy < 0 || sy >= srcHeight) continue;
            for (int x = 0; x < 32; x++) {
                int sx = srcX + x;
                if (sx < 0 || sx >= srcWidth) continue;
                out[y * 32 + x] = source.bitmap.getPixel(sx, sy);
            }
        }
        return out;
    }

    // ---- Deferred heap reveal --------------------------------------------

    private void revealDeferredHeap() {
        // Both triggerImpact and destroy call this, and the flag keeps the reveal from happening
        // twice.
        if (heapRevealed) return;
        heapRevealed = true;
        if (deferredHeap != null && deferredHeap.sprite != null) {
            deferredHeap.sprite.hiddenForAnimation = false;
            // An empty heap gets its hidden flag cleared but is neither shown nor dropped.
            if (!deferredHeap.isEmpty()) {
                deferredHeap.sprite.visible(true);
                deferredHeap.sprite.drop(rootCell);
            }
        }
    }

    /**
     * Puts one leaf 16px from the stump at an angle measured from vertical: 0 degrees is straight
     * above the cut, and 90 is 16px sideways at cut height.
     */
    private void spawnArcingLeaf(float degreesFromUpright) {
        float stumpX = spriteX + 16f;
        float stumpY = spriteY + raster.cutY();
        float rad = (float) Math.toRadians(degreesFromUpright);
        float ax = stumpX + (float)Math.sin(rad) * 16f;
        float ay = stumpY - (float)Math.cos(rad) * 16f;
        boolean cherry = (treeType == TreeType.CHERRY_TREE || treeType == TreeType.PEACH_TREE);
        Emitter.Factory factory;
        if (fallDirection < 0) {
            factory = cherry ? LeafParticle.FallingLeaf.FACTORY_CHERRY_LEFT
                    : LeafParticle.FallingLeaf.FACTORY_LEFT;
        } else {
            factory = cherry ? LeafParticle.FallingLeaf.FACTORY_CHERRY_RIGHT
                    : LeafParticle.FallingLeaf.FACTORY_RIGHT;
        }
        Emitter e = GameScene.emitter();
        if (e != null) {
            e.pos(ax - 3f, ay - 3f, 6f, 6f);
            e.burst(factory, 1);
        }
    }

    // ---- Impact trigger --------------------------------------------------

    private void triggerImpact() {
        // Guarded by impactDone, so the effects fire once even if called again.
        if (impactDone) return;
        impactDone = true;

        if (raster.isBushMode()) {
            // Bushes get a softer sound and a gentler shake.
            Sample.INSTANCE.play("sounds/trample.mp3", 0.85f, 1f);
            PixelScene.shake(0.6f, 0.15f);
        } else {
            Sample.INSTANCE.play("sounds/rocks.mp3", 0.75f, 1f);
            PixelScene.shake(1.5f, 0.25f);
        }

        // Lands the effects 18px (trees) or 8px (bushes) from the trunk centre toward the fall,
        // e.g. spriteX 72 falling left gives 88 - 18 = 70.
        float baseCx = spriteX + RASTER_ANCHOR_X;
        // Bushes land closer to the stump than trees do.
        float impactX = baseCx + fallDirection * (raster.isBushMode() ? 8f : 18f);
        // Four pixels above the raster's reported bottom, in world coordinates.
        float impactY = spriteY + raster.yBot() - 4f;
        emitCanopyLeaves(impactX - 6f, impactY - 4f, 12f, 8f, 7);
        emitWoodChips(impactX - 4f, impactY - 2f, 8f, 4f, 4);

        // Dust at the impact point.
        Emitter settleEmitter = GameScene.emitter();
        if (settleEmitter != null) {
            settleEmitter.pos(impactX - 8f, impactY - 2f, 16f, 4f);
            settleEmitter.burst(EarthParticle.SMALL, 4);
        }

        // Trees also throw a second set of chips at the base of the trunk.
        if (!raster.isBushMode()) {
            emitWoodChips(spriteX + 13f, spriteY + raster.yBot() - 3f, 6f, 4f, 4);
        }

        revealDeferredHeap();

    }

    /**
     * In a live scene, GameScene places the image in its layering; outside one, the image is added
     * to this group the first time instead.
     */
    private void updateVisualLayer() {
        if (rasterImg == null) return;
        if (GameScene.scene != null) {
            // Draw above the hero only while the tree is still falling and
            // the hero stands on a row above the tree's root.
            boolean above = false;
            if (!impactDone && Dungeon.hero != null && Dungeon.level != null) {
                int heroRow = Dungeon.hero.pos / Dungeon.level.width();
                // A smaller row index lies higher on the map, so a hero north of the root stays
                // under the falling tree.
                above = heroRow < rootY;
            }
            GameScene.updateCustomVisualLayer(rasterImg, above);
        } else if (rasterImg.parent == null) {
            add(rasterImg);
        }
    }

    // ---- GPU upload ------------------------------------------------------

    private void upload() {
        // Writes each raster int as four bytes, most significant first, into the texture bitmap's
        // buffer.
        if (tex == null || tex.bitmap == null) return;
        ByteBuffer buf = tex.bitmap.getPixels();
        int[] px = raster.px;
        buf.position(0);
        for (int a : px) {
            buf.put((byte)(a >>> 24))
                    .put((byte)(a >>> 16))
                    .put((byte)(a >>> 8))
                    .put((byte)a);
        }
        buf.position(0);
        // Only the second branch pushes the buffer to the GPU explicitly with glTexSubImage2D.
        if (tex.id == -1) {
            tex.bind();
        } else {
            tex.bind();
            // An alignment of 1 lets the rows be read tightly packed with no padding.
            Gdx.gl.glPixelStorei(GL20.GL_UNPACK_ALIGNMENT, 1);
            Gdx.gl.glTexSubImage2D(
                    GL20.GL_TEXTURE_2D, 0, 0, 0,
                    tex.bitmap.getWidth(), tex.bitmap.getHeight(),
                    tex.bitmap.getGLFormat(), tex.bitmap.getGLType(), buf);
        }
        // Rewinds the buffer again so any later reader of the bitmap starts at its first byte.
        buf.position(0);
    }

    @Override
    public void destroy() {
        // Marks the impact done so a later call cannot play its sound and shake, while the heap is
        // still revealed if the animation is cut short.
        if (!impactDone) impactDone = true;
        revealDeferredHeap();

        if (rasterImg != null) {
            rasterImg.killAndErase();
            rasterImg.destroy();
            rasterImg = null;
        }
        // Drops the texture from the cache by this instance's unique key.
        if (tex != null) {
            TextureCache.remove(texKey);
            tex = null;
        }
        super.destroy();
    }

    @Override
    public void update() {
        super.update();
        timer += Game.elapsed;

        // Fade in from the initial alpha over the first 0.22s.
        if (rasterImg != null && rasterImg.am < 1f) {
            // Linear fade over 0.22s, e.g. initial alpha 0.4 at 0.11s gives 0.4 + 0.6 * 0.5 = 0.7.
            rasterImg.am = Math.min(1f,
                    initialAlpha + (1f - initialAlpha)
                            * Math.min(1f, timer / 0.22f));
        }

        final float revealT = raster.phase1End();
        final float IMPACT_TIME = raster.impactTime();

        // Trees play a quieter, higher-pitched snap with a few chips 0.06s in; bushes skip it.
        if (!snapDone && !raster.isBushMode() && timer >= 0.06f) {
            snapDone = true;
            Sample.INSTANCE.play("sounds/step.mp3", 0.55f, 1.35f);
            emitWoodChips(spriteX + 13f, spriteY + raster.cutY() - 2f, 6f, 4f, 3);
        }

        // During the fall, spawn single leaves at a fixed interval along the
        // canopy's arc; for trees the angle follows an accelerating curve.
        if (timer >= revealT && timer < IMPACT_TIME) {
            // Keeps the fraction finite when the phase-1 end and the impact time nearly coincide.
            float denomWindow = Math.max(0.01f, IMPACT_TIME - revealT);
            float frac = (timer - revealT) / denomWindow;
            leafSpawnTimer += Game.elapsed;
            final float LEAF_SPAWN_INTERVAL = 0.09f;
            final float ARC_START = 7.5f;
            final float ARC_END = 90f;
            final float ARC_LEAF_START = 0.16f;
            final float ARC_LEAF_END = 0.88f;
            // Leaves only appear between 16% and 88% of the fall, at most one every 0.09s. The
            // timer only accumulates inside the fall window.
            if (frac >= ARC_LEAF_START && frac <= ARC_LEAF_END && leafSpawnTimer >= LEAF_SPAWN_INTERVAL) {
                leafSpawnTimer = 0f;
                if (raster.isBushMode()) {
                    // Bushes tilt linearly up to 24 degrees, e.g. frac 0.5 gives 12.
                    float deg = fallDirection * (frac * 24f);
                    spawnArcingLeaf(deg);
                } else {
                    // Trees accelerate, e.g. frac 0.5 gives 0.5^2.2 ≈ 0.218, so 7.5 + 0.218 * 82.5
                    // ≈ 25.5 degrees.
                    float progress = (float) Math.pow(frac, 2.2);
                    float angleDeg = ARC_START + progress * (ARC_END - ARC_START);
                    float degreesFromUpright = fallDirection * angleDeg;
                    spawnArcingLeaf(degreesFromUpright);
                }
            }
        }

        // The impact fires on the first frame past the impact time.
        if (!impactDone && timer >= IMPACT_TIME) {
            triggerImpact();
        }
        updateVisualLayer();

        // Quantises time to 30 steps a second, e.g. 0.1s gives frame 3, so the raster is not
        // redrawn on every display frame.
        int targetAnimFrame = (int)Math.floor(timer * 30f);
        if (targetAnimFrame != lastAnimFrame) {
            lastAnimFrame = targetAnimFrame;
            // A false result means the animation is over: the group detaches itself, then destroy
            // reveals the heap and frees the texture.
            if (!raster.render(timer)) {
                killAndErase();
                destroy();
                return;
            }
            // Called after render so a texture the cache has lost is rebuilt before the upload.
            ensureTexture();
            upload();
        }
    }
}
