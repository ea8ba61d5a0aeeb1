/*
 * Plays a timed collapse effect in a square capsule of the dungeon centred on one tile. Once the
 * scene's background has been drawn, it reads that region back from the framebuffer, builds a wall
 * mask and a wall-distance ground falloff, and hands them with shared noise and particle data to a
 * MagneticCollapseModel. Each update advances a clock capped at 4.2 seconds, reads timeline flags
 * from the model, fires the release and final-burst callbacks once each, and re-uploads the
 * capsule texture at 30 frames per second. Two inner layers draw the capsule with a dim around it
 * and full-view flashes on top, and character sprites are redrawn with offsets and tints from the
 * model. A static reference keeps one effect active; cast must run, then afterBackground triggers
 * the capture before anything is drawn.
 */
package com.obletra.shatteredpixeldungeon.effects;

import com.badlogic.gdx.Graphics;

import com.badlogic.gdx.graphics.GL20;

import com.badlogic.gdx.utils.BufferUtils;
import com.obletra.shatteredpixeldungeon.Assets;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.obletra.shatteredpixeldungeon.tiles.DungeonTilemap;
import com.watabou.gltextures.SmartTexture;
import com.watabou.gltextures.TextureCache;
import com.watabou.glwrap.Blending;
import com.watabou.noosa.Camera;
import com.watabou.noosa.ColorBlock;
import com.watabou.noosa.Game;
import com.watabou.noosa.Group;
import com.watabou.noosa.Image;
import com.watabou.noosa.Visual;
import com.watabou.noosa.audio.Sample;
import com.watabou.utils.PointF;
import com.watabou.utils.Random;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;

import com.badlogic.gdx.graphics.Pixmap;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class MagneticCollapseEffect extends Group {

    //side of the square capsule, in sprite pixels
    private static final int SIZE = 224;

    //precomputed white-screen / invert multipliers (keyframe index -> strength k)
    private static final float[] WHITE_K = {0.55f, 0.85f, 0.7f, 0.5f, 0.35f, 0.2f, 0.1f};
    /**
     * Invert strengths indexed by whole frames since timeline time 0.86; only the first two such
     * frames flash.
     */
    private static final float[] INVERT_K = {0.6f, 0.42f};
    /**
     * Per-channel multiply tint and additive glow for white frames, each weighted by the frame's
     * strength k in FlashLayer.
     */
    private static final float[] WHITE_MUL = {0.3f, 0.18f, 0.42f};
    private static final float[] WHITE_ADD = {30 / 255f, 8 / 255f, 52 / 255f};
    private static final float[] INVERT_MUL = {0.45f, 0.3f, 0.6f};
    private static final float[] INVERT_ADD = {20 / 255f, 5 / 255f, 35 / 255f};

    /**
     * 128 by 128 density grid shared by every effect, filled once by loadStatic.
     */
    private static float[] gas;
    /**
     * Particle tables built from the JSON's "R" and "B" entries; both are set together, so preload
     * tests only partR.
     */
    private static MagneticCollapseModel.Particles partR, partB;
    /**
     * Background loader; preload checks whether it is still alive so a second one is not started.
     */
    private static Thread preloader;

    private static MagneticCollapseEffect active;

    /**
     * Set at the start of capture, so afterBackground captures at most once per effect.
     */
    private boolean captured = false;
    private MagneticCollapseModel model;
    private final Char caster;
    /**
     * World centre of the origin tile, and the capsule's top-left corner floored to a whole world
     * pixel; for a centre at 104 the corner is at -8.
     */
    private final float cx, cy;
    private final float ox0, oy0;
    /**
     * -1 means no field cell was given; capture computes field start points only when both are
     * set.
     */
    private int repulseCell = -1;
    private int gravityCell = -1;

    /**
     * Each callback runs at most once, guarded by released, burst and finished respectively.
     */
    private final Runnable onRelease;
    private final Runnable onFinalBurst;
    private final Runnable onComplete;

    //field effects handed over to the collapse: they slide towards their start points
    //in the model and fade out
    private MagneticFieldEffect repulseFx, gravityFx;
    /**
     * Full displacement each live field effect travels during the handoff, worked out in capture
     * and scaled by the eased carry in updateHandoff.
     */
    private float rDx, rDy, gDx, gDy;
    /**
     * Normalized handoff time at which the live effects start to fade; also passed to the model as
     * preFadeFrom.
     */
    private static final double HANDOFF_PRE = 0.4;

    private DimLayer dimLayer;
    private FlashLayer flashLayer;

    private Image floor;
    private String textureKey;
    private SmartTexture texture;

    private Image overlay;
    private String overlayKey;
    private SmartTexture overlayTex;
    private boolean overlayReady = false;

    /**
     * Seconds since capture, since update only advances it after the capture.
     */
    private double time = 0;
    /**
     * Stays -1 until the first model frame is rendered; drawSprite refuses to draw through the
     * effect until then.
     */
    private int lastFrame = -1;
    private boolean released = false;
    private boolean burst = false;
    private boolean finished = false;

    /**
     * One packed int per capsule pixel, written into the texture's pixel buffer high byte first.
     */
    private int[] rgba;

    /**
     * Refreshed by every update and read by both layers and by drawCharSprite within the same
     * frame.
     */
    private final MagneticCollapseModel.Frame frameInfo = new MagneticCollapseModel.Frame();
    /**
     * Scratch state reused for each sprite draw to avoid allocating per sprite.
     */
    private final MagneticCollapseModel.CharState cs = new MagneticCollapseModel.CharState();

    //==== set up the capsule around a tile ====
    private MagneticCollapseEffect(Char caster, int originCell, Runnable onRelease,
                                   Runnable onFinalBurst, Runnable onComplete) {
        this.caster = caster;
        PointF center = DungeonTilemap.tileCenterToWorld(originCell);
        cx = center.x;
        cy = center.y;
        ox0 = (float) Math.floor(cx) - SIZE / 2f;
        oy0 = (float) Math.floor(cy) - SIZE / 2f;

        this.onRelease = onRelease;
        this.onFinalBurst = onFinalBurst;
        this.onComplete = onComplete;

        // The layers exist from the start, but DimLayer.ready stays false until capture has built
        // the floor image.
        dimLayer = new DimLayer();
        flashLayer = new FlashLayer();
    }

    //the running effect, if any
    public static MagneticCollapseEffect active() {
        return active;
    }

    //captures the scene under the running effect once its background has been drawn
    public static void afterBackground(Camera camera) {
        // Capture happens at most once, and not after finish; a null camera falls back to the main
        // camera.
        if (active != null && !active.captured && !active.finished) {
            active.capture(camera == null ? Camera.main : camera);
        }
    }

    //loads the static assets on a background thread so the cast doesn't stall
    public static synchronized void preload() {
        // Nothing to do once the shared data is loaded or while a loader is still running.
        if (gas != null && partR != null) return;
        if (preloader != null && preloader.isAlive()) return;
        preloader = new Thread(() -> {
            try {
                loadStatic();
                //warm the model's geometry for a capsule centred on a tile
                double warmX = DungeonTilemap.SIZE / 2.0 - Math.floor(DungeonTilemap.SIZE / 2.0);
                double warmY = DungeonTilemap.SIZE / 2.0 - Math.floor(DungeonTilemap.SIZE / 2.0);
                MagneticCollapseModel.warmGeometry(SIZE, SIZE, SIZE / 2.0 + warmX, SIZE / 2.0 + warmY);
            } catch (Throwable ignored) {
                //loading is retried on capture
            }
        }, "magnetic-collapse-preload");
        // A daemon thread does not keep the application alive, and the lowest priority keeps it
        // from competing with the game loop.
        preloader.setDaemon(true);
        preloader.setPriority(Thread.MIN_PRIORITY);
        preloader.start();
    }

    /**
     * Synchronized with the preloader, so a capture that calls this waits for a load already in
     * progress; the null checks make repeated calls do nothing.
     */
    private static synchronized void loadStatic() {
        if (gas == null) {
            //the noise texture's alpha channel is the gas density
            Pixmap bmp = new Pixmap(Gdx.files.internal("effects/magnetic_field_noise.png"));
            // The image must be at least 128 by 128. Each density is the low (alpha) byte of the
            // pixel value scaled to the range 0..1.
            gas = new float[128 * 128];
            // Only the top-left 128 by 128 pixels of the image are read.
            for (int y = 0; y < 128; y++)
                for (int x = 0; x < 128; x++)
                    gas[y * 128 + x] = (bmp.getPixel(x, y) & 0xff) / 255f;
            bmp.dispose();
        }
        if (partR == null) {
            JsonValue json = new JsonReader().parse(Gdx.files.internal("effects/magnetic_collapse_particles.json"));
            partR = parts(json.get("R"));
            partB = parts(json.get("B"));
        }
    }

    //==== static particle cast => primitive parallel arrays ====
    private static MagneticCollapseModel.Particles parts(JsonValue r) {
        // Each element is reached by walking i sibling links from the first child, then converted
        // to a primitive array the model takes.
        JsonValue big = r.get("big");
        boolean[] bigArr = new boolean[big.size];
        for (int i = 0; i < bigArr.length; i++) {
            JsonValue entry = big.child;
            for (int skip = i; entry != null && skip > 0; skip--) entry = entry.next;
            bigArr[i] = entry.asBoolean();
        }
        return new MagneticCollapseModel.Particles(
                arr(r.get("a0")), arr(r.get("ph")), arr(r.get("rate")),
                arr(r.get("lv")), bigArr, arr(r.get("ord")));
    }

    /**
     * Same child walk as the "big" array in parts, producing doubles.
     */
    private static double[] arr(JsonValue v) {
        double[] out = new double[v.size];
        for (int i = 0; i < out.length; i++) {
            JsonValue entry = v.child;
            for (int skip = i; entry != null && skip > 0; skip--) entry = entry.next;
            out[i] = entry.asDouble();
        }
        return out;
    }

    //==== capture the scene under the capsule from the backbuffer, on the GL thread ====
    private void capture(Camera cam) {
        // Set before any work, so afterBackground will not enter again on later frames.
        captured = true;
        // Loads the static data here if preload has not run or has not finished; the call blocks
        // until an in-progress preload completes.
        loadStatic();

        Graphics surface = Gdx.graphics;
        int sw = surface.getBackBufferWidth(), sh = surface.getBackBufferHeight();
        // Scale from game coordinates to backbuffer pixels, which can differ on high-density
        // displays.
        float sx = sw / (float) Game.width, sy = sh / (float) Game.height;
        int mapW = Dungeon.level.width(), mapH = Dungeon.level.height();

        // The capsule is square and axis-aligned, so columns and rows map to the screen
        // independently, and SIZE screen x and SIZE screen y values cover every pixel.
        int[] cxs = new int[SIZE], cys = new int[SIZE];
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE;
        for (int i = 0; i < SIZE; i++) {
            float worldX = ox0 + i + 0.5f;
            float worldY = oy0 + i + 0.5f;
            //screen pixel of column / row i (y flipped for the backbuffer)
            cxs[i] = (int) (((worldX - cam.scroll.x) * cam.zoom + cam.x) * sx);
            // GL's pixel origin is at the bottom-left, so rows are flipped against the top-down
            // game coordinates.
            cys[i] = sh - 1 - (int) (((worldY - cam.scroll.y) * cam.zoom + cam.y) * sy);
            // The read box spans only columns and rows that land inside the backbuffer.
            if (cxs[i] >= 0 && cxs[i] < sw) {
                minX = Math.min(minX, cxs[i]);
                maxX = Math.max(maxX, cxs[i]);
            }
            if (cys[i] >= 0 && cys[i] < sh) {
                minY = Math.min(minY, cys[i]);
                maxY = Math.max(maxY, cys[i]);
            }
        }

        //read the on-screen part of the capsule in one go
        int rw = maxX >= minX ? maxX - minX + 1 : 0;
        int rh = maxY >= minY ? maxY - minY + 1 : 0;
        java.nio.ByteBuffer region = null;
        if (rw > 0 && rh > 0) {
            region = BufferUtils.newByteBuffer(rw * rh * 4);
            // Tightly packed rows make the stride exactly rw * 4 bytes, which the offset math
            // below assumes.
            Gdx.gl.glPixelStorei(GL20.GL_PACK_ALIGNMENT, 1);
            Gdx.gl.glReadPixels(minX, minY, rw, rh, GL20.GL_RGBA, GL20.GL_UNSIGNED_BYTE, region);
        }

        float[] bg = new float[SIZE * SIZE * 3];
        // A pixel is a wall if it lies outside the map, on a solid tile, or on a tile neither
        // visited nor mapped.
        boolean[] hasWall = new boolean[SIZE * SIZE];
        for (int y = 0; y < SIZE; y++) {
            for (int x = 0; x < SIZE; x++) {
                int i = y * SIZE + x;
                //this pixel's world point => tile => wall test
                float worldX = ox0 + x + 0.5f;
                float worldY = oy0 + y + 0.5f;
                int tx = (int) Math.floor(worldX / DungeonTilemap.SIZE);
                int ty = (int) Math.floor(worldY / DungeonTilemap.SIZE);
                // The outside test short-circuits, so the -1 cell never indexes the level arrays.
                boolean outside = tx < 0 || ty < 0 || tx >= mapW || ty >= mapH;
                int cell = outside ? -1 : ty * mapW + tx;
                hasWall[i] = outside
                        || (Dungeon.level.solid[cell]
                        || (!Dungeon.level.visited[cell] && !Dungeon.level.mapped[cell]));

                int epx = cxs[x], epy = cys[y];
                // Off-screen pixels become walls and keep a black background.
                if (region == null || epx < 0 || epy < 0 || epx >= sw || epy >= sh) {
                    hasWall[i] = true;
                    continue;
                }
                // Offset into the read box, four bytes per pixel; with rw = 100, a pixel 3 columns
                // and 2 rows into the box is at (3 + 200) * 4 = 812.
                int off = ((epx - minX) + (epy - minY) * rw) * 4;
                // The alpha byte is skipped; only RGB goes into the background.
                bg[i * 3] = (region.get(off) & 0xff) / 255f;
                bg[i * 3 + 1] = (region.get(off + 1) & 0xff) / 255f;
                bg[i * 3 + 2] = (region.get(off + 2) & 0xff) / 255f;
            }
        }

        //wall distance via chamfer DT, then falloff smoothstep(1, 17, dist)
        float[] dist = new float[SIZE * SIZE];
        // Walls seed distance 0; every other pixel starts far away and is lowered by the two
        // passes.
        for (int i = 0; i < dist.length; i++) dist[i] = hasWall[i] ? 0 : 1e9f;
        // The forward pass in raster order takes distances from the left and upper neighbours, and
        // the backward pass from the right and lower ones, costing 1 straight and 1.4142 diagonal.
        // If the capsule has no wall pixel at all, distances stay at 1e9.
        for (int y = 0; y < SIZE; y++)
            for (int x = 0; x < SIZE; x++)
                relaxFwd(dist, x, y);
        for (int y = SIZE - 1; y >= 0; y--)
            for (int x = SIZE - 1; x >= 0; x--)
                relaxBack(dist, x, y);

        // Wall pixels get no ground; others rise with distance from the nearest wall.
        float[] ground = new float[SIZE * SIZE];
        for (int i = 0; i < ground.length; i++)
            ground[i] = hasWall[i] ? 0 : (float) MagneticCollapseModel.ss(1, 17, dist[i]);

        // The centre is given in capsule-local pixels, so a centre at world x 104 with a corner at
        // -8 becomes 112.
        model = new MagneticCollapseModel(SIZE, SIZE, cx - ox0, cy - oy0, bg, hasWall, ground,
                gas, partR, partB, new ProceduralCollapseSim(SIZE, Random.Long()));
        // The invert flash is drawn here by FlashLayer rather than inside the model.
        model.invertInModel = false;
        model.darkFlash = true;

        //hand the field effects' positions and sizes to the model as its field start points
        if (repulseCell >= 0 && gravityCell >= 0) {
            PointF repulseTarget = DungeonTilemap.tileCenterToWorld(repulseCell);
            PointF gravityTarget = DungeonTilemap.tileCenterToWorld(gravityCell);
            //field radii in sprite pixels, from the live effects' particle radius
            double repulsorTargetRPx = repulseFx != null
                    ? clampR(repulseFx.particleRadius() / 0.62) : 32;
            double gravityTargetRPx = gravityFx != null
                    ? clampR(gravityFx.particleRadius() / 0.62) : 32;
            //field offsets from the capsule centre
            float rOffX = repulseTarget.x - cx;
            float rOffY = repulseTarget.y - cy;
            float gOffX = gravityTarget.x - cx;
            float gOffY = gravityTarget.y - cy;
            float rDist = (float) Math.hypot(rOffX, rOffY);
            float gDist = (float) Math.hypot(gOffX, gOffY);
            // Largest offset that keeps a field inside the half-width of 112: subtract the visible
            // radius (radius * 0.62) and a 4 pixel margin. A radius of 32 allows 112 - 19.84 - 4 =
            // 88.16.
            float maxOffsetRepulsor = (float) (112 - repulsorTargetRPx * 0.62 - 4);
            float maxOffsetGravity = (float) (112 - gravityTargetRPx * 0.62 - 4);
            float rDxPx, rDyPx, gDxPx, gDyPx;
            //both fields on the centre: spread them on a fixed diagonal,
            //otherwise pull each one inside the capsule
            if (rDist < 0.01f && gDist < 0.01f) {
                double angle = 0.35;
                rDxPx = (float) (-46 * Math.cos(angle));
                rDyPx = (float) (-46 * Math.sin(angle) * 0.8);
                gDxPx = -rDxPx;
                gDyPx = -rDyPx;
            } else {
                // Too far out: the offset is scaled down to the maximum length with its direction
                // kept, so (100, 0) with a maximum of 88.16 becomes (88.16, 0).
                if (rDist > maxOffsetRepulsor) {
                    rDxPx = rOffX * maxOffsetRepulsor / rDist;
                    rDyPx = rOffY * maxOffsetRepulsor / rDist;
                } else {
                    rDxPx = rOffX;
                    rDyPx = rOffY;
                }
                if (gDist > maxOffsetGravity) {
                    gDxPx = gOffX * maxOffsetGravity / gDist;
                    gDyPx = gOffY * maxOffsetGravity / gDist;
                } else {
                    gDxPx = gOffX;
                    gDyPx = gOffY;
                }
            }
            model.setFieldStarts(rDxPx, rDyPx, gDxPx, gDyPx);
            model.setFieldStartRadii(repulsorTargetRPx, gravityTargetRPx);
            //the live effects travel this far during the handoff
            rDx = rDxPx - rOffX;
            rDy = rDyPx - rOffY;
            gDx = gDxPx - gOffX;
            gDy = gDyPx - gOffY;
            // The model pre-fades only when at least one live effect is being handed over.
            if (repulseFx != null || gravityFx != null)
                model.preFadeFrom = HANDOFF_PRE;
        }

        rgba = new int[SIZE * SIZE];
        // Keys are unique per instance, so finish removes exactly this effect's textures from the
        // cache.
        texture = TextureCache.create(textureKey = "magnetic-collapse:" + System.identityHashCode(this), SIZE, SIZE);
        // Nearest filtering keeps the capsule's pixels crisp when zoomed.
        texture.filter(GL20.GL_NEAREST, GL20.GL_NEAREST);
        floor = new Image(texture);
        // Neither image is added to the group; DimLayer draws the floor and FlashLayer the
        // overlay.
        floor.camera = Camera.main;
        floor.x = ox0;
        floor.y = oy0;

        overlayTex = TextureCache.create(overlayKey = "magnetic-collapse-flash:" + System.identityHashCode(this), SIZE, SIZE);
        overlayTex.filter(GL20.GL_NEAREST, GL20.GL_NEAREST);
        overlay = new Image(overlayTex);
        overlay.camera = Camera.main;
        overlay.x = ox0;
        overlay.y = oy0;

        // Enables drawing in both layers now that the floor image exists.
        dimLayer.ready = true;
    }

    //chamfer distance forward / backward relaxation
    private static void relaxFwd(float[] d, int x, int y) {
        // Neighbours to the left and in the row above are already final in raster order, so one
        // sweep carries distances down and to the right.
        int i = y * SIZE + x;
        float v = d[i];
        if (x > 0) v = Math.min(v, d[i - 1] + 1);
        if (y > 0) {
            v = Math.min(v, d[i - SIZE] + 1);
            if (x > 0) v = Math.min(v, d[i - SIZE - 1] + 1.4142f);
            if (x < SIZE - 1) v = Math.min(v, d[i - SIZE + 1] + 1.4142f);
        }
        d[i] = v;
    }

    /**
     * Mirror of relaxFwd, run bottom-right to top-left so distances also spread up and to the
     * left.
     */
    private static void relaxBack(float[] d, int x, int y) {
        int i = y * SIZE + x;
        float v = d[i];
        if (x < SIZE - 1) v = Math.min(v, d[i + 1] + 1);
        if (y < SIZE - 1) {
            v = Math.min(v, d[i + SIZE] + 1);
            if (x < SIZE - 1) v = Math.min(v, d[i + SIZE + 1] + 1.4142f);
            if (x > 0) v = Math.min(v, d[i + SIZE - 1] + 1.4142f);
        }
        d[i] = v;
    }

    //keeps a field radius within 20..48 sprite pixels
    private static double clampR(double r) {
        return Math.max(20.0, Math.min(48.0, r));
    }

    /**
     * Starts the effect centred on a cell. The given field effects are handed over to the
     * collapse and fade out as it takes over their fields.
     */
    public static MagneticCollapseEffect cast(Char caster, int originCell,
                                              int repulsorCell, int attractorCell,
                                              MagneticFieldEffect repulsorFx, MagneticFieldEffect attractorFx,
                                              Runnable onRelease, Runnable onFinalBurst,
                                              Runnable onComplete) {
        //at most one collapse runs at a time
        if (active != null) active.finish();

        MagneticCollapseEffect effect = new MagneticCollapseEffect(caster, originCell,
                onRelease, onFinalBurst, onComplete);
        effect.repulseCell = repulsorCell;
        effect.gravityCell = attractorCell;
        effect.repulseFx = repulsorFx;
        effect.gravityFx = attractorFx;
        // From this point updateHandoff drives each live effect's offset and fade, until
        // dropHandoff kills it.
        if (repulsorFx != null) repulsorFx.beginHandoff();
        if (attractorFx != null) attractorFx.beginHandoff();
        // Active is set before the layers are added, so the next afterBackground call captures
        // this effect.
        active = effect;

        // The group itself draws nothing; it is added so its update runs, while the two layers are
        // placed in the scene separately at their own depths.
        GameScene.effectGroup(effect);
        GameScene.floorEffect(effect.dimLayer);
        GameScene.addOverFogVisual(effect.flashLayer);

        Sample.INSTANCE.play(Assets.Sounds.MELD);
        return effect;
    }

    /** Ends the running collapse, if any; unlike clearAll it keeps the shared geometry. */
    public static void resetState() {
        if (active != null) active.finish();
    }

    /**
     * Also releases the model's shared geometry, which the next cast or preload rebuilds.
     */
    public static void clearAll() {
        if (active != null) active.finish();
        disposeAtlas();
    }

    private static synchronized void disposeAtlas() {
        MagneticCollapseModel.releaseGeometry();
    }

    //draws a character through the running collapse, if any; returns false if it didn't draw
    public static boolean drawSprite(CharSprite sprite, Runnable draw) {
        // Sprites go through the effect only after the capture and first render and before finish,
        // and only when bound to a character; false tells the caller to draw normally.
        if (active != null && active.captured && !active.finished && active.lastFrame >= 0 && sprite.ch != null) {
            active.drawCharSprite(sprite, draw);
            return true;
        }
        return false;
    }

    private void drawCharSprite(CharSprite sprite, Runnable draw) {
        // The caster is flagged so the model can treat it differently from other characters.
        boolean isCaster = sprite.ch == caster;
        //the sprite's foot point inside the capsule
        float footX = Math.abs(sprite.scale.x) * sprite.width / 2f + sprite.x - ox0;
        float footY = Math.abs(sprite.scale.y) * sprite.height + sprite.y - 1f - oy0;
        // The row is clamped to the capsule's last row, 223, and time comes from the displayed
        // frame, so sprites stay in step with the floor texture.
        model.charState(lastFrame / 30.0, Math.floor(footX), Math.min(223.0, Math.floor(footY)), isCaster, cs);

        // Every field changed below is saved so the sprite is restored exactly after drawing.
        float x = sprite.x;
        float y = sprite.y;
        float scaleX = sprite.scale.x;
        float scaleY = sprite.scale.y;
        float originX = sprite.origin.x;
        float originY = sprite.origin.y;
        float rm = sprite.rm;
        float gm = sprite.gm;
        float bm = sprite.bm;
        float ra = sprite.ra;
        float ga = sprite.ga;
        float ba = sprite.ba;

        // Model offsets are rounded to whole pixels to keep the sprite on the pixel grid.
        sprite.x = Math.round(cs.ox) + x;
        sprite.y = Math.round(cs.oy) + y;
        // Crush below 0.02 is ignored; a crush of 1 scales by 0.55, with the origin at the feet so
        // they stay planted.
        if (cs.crush > 0.02) {
            //squash towards the feet
            float squash = (float) (1.0 - cs.crush * 0.45);
            sprite.origin.set(sprite.width / 2f, sprite.height);
            sprite.scale.set(scaleX * squash, squash * scaleY);
        }
        // On white frames all colour multipliers are zero, leaving only a fixed additive tint, so
        // the sprite reads as a flat silhouette.
        if (frameInfo.white) {
            sprite.bm = 0f;
            sprite.gm = 0f;
            sprite.rm = 0f;
            sprite.ra = 14 / 255f;
            sprite.ga = 6 / 255f;
            sprite.ba = 22 / 255f;
        } else {
            // Original colour is scaled by dim and by 1 - purple, while purple adds a fixed tint;
            // at purple 1 nothing of the original colour remains.
            float dim = (float) cs.dim;
            float purple = (float) cs.purple;
            float keep = 1f - purple;
            sprite.rm = rm * dim * keep;
            sprite.gm = gm * dim * keep;
            sprite.bm = dim * bm * keep;
            sprite.ra = 110 / 255f * purple + ra;
            sprite.ga = 40 / 255f * purple + ga;
            sprite.ba = purple * (175 / 255f) + ba;
        }

        // Draws once with the altered state; the restore below must follow so the normal draw is
        // unaffected.
        draw.run();

        sprite.x = x;
        sprite.y = y;
        sprite.scale.set(scaleX, scaleY);
        sprite.origin.set(originX, originY);
        sprite.rm = rm;
        sprite.gm = gm;
        sprite.bm = bm;
        sprite.ra = ra;
        sprite.ga = ga;
        sprite.ba = ba;
    }

    /**
     * Empty: all drawing of the capsule happens in the two layers and through drawSprite.
     */
    @Override
    public void draw() {
    }

    /**
     * Normalized time t reaches 1 after 0.6 seconds. Carry eases the full displacement in over
     * that span, while the fade starts at t = 0.4 (0.24 seconds), and the live effects are killed
     * at t = 1.
     */
    private void updateHandoff() {
        if (repulseFx == null && gravityFx == null) return;
        double t = Math.min(1, time / 0.6);
        //carry: eased move towards the model's start points; fade: out over the later part
        float carry = (float) MagneticCollapseModel.ss(0, 0.6, t);
        float fade = 1f - (float) MagneticCollapseModel.ss(HANDOFF_PRE, 1, t);
        if (repulseFx != null) repulseFx.setHandoff(rDx * carry, rDy * carry, fade);
        if (gravityFx != null) gravityFx.setHandoff(gDx * carry, gDy * carry, fade);
        if (t >= 1) dropHandoff();
    }

    /**
     * Also used by finish, so live field effects never outlive the collapse.
     */
    private void dropHandoff() {
        if (repulseFx != null) {
            repulseFx.killImmediately();
            repulseFx = null;
        }
        if (gravityFx != null) {
            gravityFx.killImmediately();
            gravityFx = null;
        }
    }

    @Override
    public void update() {
        // The group's children update first; the timeline does not move before the capture.
        super.update();
        if (finished) return;
        if (!captured) return;

        time += Game.elapsed;
        // The timeline is held at its 4.2 second end while finish is pending.
        MagneticCollapseModel.timeline(Math.min(time, 4.2), frameInfo);
        updateHandoff();

        //release cue
        if (!released && frameInfo.preK < 0 && frameInfo.t >= 0.86) {
            released = true;

            Sample.INSTANCE.play(Assets.Sounds.BLAST);
            Camera.main.shake(3, 0.45f);
            if (onRelease != null) onRelease.run();
        }

        //final burst, on the first white frame
        if (!burst && frameInfo.white) {
            burst = true;

            Sample.INSTANCE.play(Assets.Sounds.BLAST);
            Camera.main.shake(3, 0.45f);
            if (onFinalBurst != null) onFinalBurst.run();
        }

        //the model renders at 30 fps; upload a new texture only when the frame changes
        int frame = (int) Math.floor(Math.min(time, 4.2) * 30.0);
        if (frame != lastFrame) {
            lastFrame = frame;
            model.render(frame / 30.0, rgba);
            Pixmap bmp = texture.bitmap;
            java.nio.ByteBuffer b = bmp.getPixels();
            ((Buffer) b).clear();
            for (int argb : rgba) {
                b.put((byte) (argb >>> 24));
                b.put((byte) (argb >>> 16));
                b.put((byte) (argb >>> 8));
                b.put((byte) argb);
            }
            ((Buffer) b).flip();
            // Hands the refilled pixmap back so the texture re-uploads it.
            texture.bitmap(bmp);

            // Reset on every new frame so FlashLayer never draws an overlay left from an earlier
            // frame.
            overlayReady = false;
            if (model.flashOverlayValid && overlayTex != null) {
                bmp = overlayTex.bitmap;
                b = bmp.getPixels();
                ((Buffer) b).clear();
                for (int argb : model.flashOverlay) {
                    b.put((byte) (argb >>> 24));
                    b.put((byte) (argb >>> 16));
                    b.put((byte) (argb >>> 8));
                    b.put((byte) argb);
                }
                ((Buffer) b).flip();
                overlayTex.bitmap(bmp);
                overlayReady = true;
            }
        }

        // The frame at the 4.2 second cap is rendered before finish runs.
        if (time >= 4.2)
            finish();
    }

    /** Ends the effect and pops the scene layers. */
    public void finish() {
        // Safe to call repeatedly; active is cleared only if it still points at this effect, so a
        // newer cast is not touched.
        if (finished) return;
        finished = true;
        if (active == this) active = null;

        // Kills any field effect still in handoff.
        dropHandoff();

        // Layers are detached from whatever group they were added to, then images and cache
        // textures are released.
        if (dimLayer.parent != null) dimLayer.parent.remove(dimLayer);
        if (flashLayer.parent != null) flashLayer.parent.remove(flashLayer);
        if (floor != null) {
            floor.destroy();
            floor = null;
        }
        if (textureKey != null) {
            TextureCache.remove(textureKey);
            textureKey = null;
        }

        if (overlay != null) {
            overlay.destroy();
            overlay = null;
        }
        if (overlayKey != null) {
            TextureCache.remove(overlayKey);
            overlayKey = null;
        }

        // Removes this group from the scene; onComplete runs last, after all cleanup.
        killAndErase();
        if (onComplete != null) onComplete.run();
    }

    //==== back layer: the captured capsule plus a dim over the rest of the view ====
    public class DimLayer extends Visual {

        /**
         * Set by capture once the floor image exists.
         */
        boolean ready = false;
        /**
         * A 1 by 1 white block, stretched and recoloured for each rectangle.
         */
        private final ColorBlock block = new ColorBlock(1, 1, 0xFFFFFFFF);

        public DimLayer() {
            super(0, 0, 0, 0);
            block.camera = Camera.main;
        }

        @Override
        public void draw() {
            // Nothing draws before capture or after finish.
            if (!ready || finished || floor == null) return;

            // The capsule is drawn even when the dim amount is zero.
            floor.draw();

            Camera camera = Camera.main;
            // The view is padded by 32 units on each side so the dim covers the edges, for example
            // during camera shake.
            float left = camera.scroll.x - 32;
            float top = camera.scroll.y - 32;
            float w = camera.width + 64, h = camera.height + 64;
            double dim = frameInfo.dm;
            if (dim <= 0) return;

            //multiply the four rects around the capsule
            Blending.setMultiplyMode();
            block.color((float) (1 - 0.75 * dim), (float) (1 - 0.80 * dim), (float) (1 - 0.60 * dim));
            outside(left, top, w, h);
            Blending.setNormalMode();
        }

        @Override
        public boolean isVisible() {
            return visible;
        }

        /**
         * Top and bottom strips span the full width, and the left and right strips cover only the
         * capsule's rows, so the four rects never overlap.
         */
        private void outside(float x, float y, float w, float h) {
            rect(x, y, w, oy0 - y);
            rect(x, oy0 + SIZE, w, y + h - oy0 - SIZE);
            rect(x, oy0, ox0 - x, SIZE);
            rect(ox0 + SIZE, oy0, x + w - ox0 - SIZE, SIZE);
        }

        private void rect(float x, float y, float w, float h) {
            // Strips with no area are skipped, as when the capsule reaches past the view's edge.
            if (w <= 0 || h <= 0) return;
            block.x = x;
            block.y = y;
            block.size(w, h);
            block.draw();
        }
    }

    //==== front layer: full-view white / invert flashes and the flash overlay ====
    public class FlashLayer extends Visual {

        private final ColorBlock block = new ColorBlock(1, 1, 0xFFFFFFFF);

        public FlashLayer() {
            super(0, 0, 0, 0);
            block.camera = Camera.main;
        }

        @Override
        public void draw() {
            if (!dimLayer.ready || finished || floor == null) return;
            // No flashes while the timeline is still before preK reaches a negative value.
            if (frameInfo.preK >= 0) return;

            Camera camera = Camera.main;
            float left = camera.scroll.x - 32;
            float top = camera.scroll.y - 32;
            float w = camera.width + 64, h = camera.height + 64;

            //white flash frames, else invert frames
            double t = frameInfo.t;
            // Whole frames since 2.4 and 0.86; the 1e-6 keeps a time exactly on a frame boundary
            // from rounding down. At t = 2.5 the white index is 3, giving k = 0.5.
            int wi = (int) Math.floor((t - 2.4) * 30.0 + 1e-6);
            int iv = (int) Math.floor((t - 0.86) * 30.0 + 1e-6);
            float[] mul, add;
            float k;
            // White frames take precedence over invert frames.
            if (wi >= 0 && wi < WHITE_K.length) {
                k = WHITE_K[wi];
                mul = WHITE_MUL;
                add = WHITE_ADD;
            } else if (frameInfo.invert && iv >= 0 && iv < INVERT_K.length) {
                k = INVERT_K[iv];
                mul = INVERT_MUL;
                add = INVERT_ADD;
            } else {
                return;
            }

            //multiply the scene towards the tint, then add the glow
            block.alpha(1f);
            // Destination times source colour: each channel lerps from 1 to its multiplier by k,
            // so at k = 0.5 red becomes 1 - 0.5 + 0.3 * 0.5 = 0.65.
            Gdx.gl.glBlendFunc(GL20.GL_ZERO, GL20.GL_SRC_COLOR);
            block.color(1 - k + mul[0] * k, 1 - k + mul[1] * k, 1 - k + mul[2] * k);
            rect(left, top, w, h);

            // Additive pass adds the glow scaled by k.
            Gdx.gl.glBlendFunc(GL20.GL_ONE, GL20.GL_ONE);
            block.color(add[0] * k, add[1] * k, add[2] * k);
            rect(left, top, w, h);

            // Restores normal blending for everything drawn after this layer.
            Blending.setNormalMode();

            // Overlay alpha is k / 0.7 capped at 1, so k = 0.35 draws at 0.5; the alpha is reset
            // afterwards.
            if (frameInfo.white && overlayReady && overlay != null) {
                overlay.alpha(Math.min(1f, k / 0.7f));
                overlay.draw();
                overlay.alpha(1f);
            }
        }

        @Override
        public boolean isVisible() {
            return visible;
        }

        /**
         * No size check here, since the padded full view always has a positive size.
         */
        private void rect(float x, float y, float w, float h) {
            block.x = x;
            block.y = y;
            block.size(w, h);
            block.draw();
        }
    }
}
