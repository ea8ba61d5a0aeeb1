package com.obletra.shatteredpixeldungeon.levels.jungle;

import com.badlogic.gdx.graphics.Pixmap;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;

import com.badlogic.gdx.utils.BufferUtils;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.tiles.DungeonTileSheet;
import com.obletra.shatteredpixeldungeon.weather.model.FloorWeather;
import com.watabou.gltextures.SmartTexture;
import com.watabou.gltextures.TextureCache;
import com.watabou.glwrap.Blending;
import com.watabou.glwrap.Texture;
import com.watabou.noosa.Camera;
import com.watabou.noosa.Group;
import com.watabou.noosa.Image;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Bakes a jungle level's terrain into three full-level layers: layer 0 holds
 * ground, low walls and back grass, layer 1 the door canopy, layer 2 canopy and
 * front grass. Each layer is split into spatial chunks of up to
 * {@link #CHUNK_PX} pixels a side, each with its own texture and {@link Image},
 * and a {@link Layer} draws only the chunks the camera can see.
 *
 * <p>Terrain changes are collected per cell and re-blended in dirty rectangles,
 * with bulk work spread over frames under a per-frame budget. Changes that
 * touch walls re-bake the whole raster on a background thread.
 */
public class JungleBake {

    // Per-frame budget for draining pending boxes, in bakeCost units.
    // A single box is always taken, even when it alone is over budget.
    private static final int MAX_FRAME_BYTES = 36 * 1024;

    /** Side length of each spatial chunk in pixels. */
    private static final int CHUNK_PX = 256;

    /**
     * Per-chunk pixel buffers, textures and images for all three layers,
     * plus the chunk's pixel origin and size.
     */
    public static final class Chunk {
        /** Composed pixel buffer per layer (packed RGBA ints, alpha in the low byte). */
        final int[][] comp = new int[3][];
        /** Non-transparent pixel count per layer — an empty layer keeps no texture. */
        final int[] nonZero = new int[3];
        /** Texture per layer (layer 0 = ground/walls, layer 2 = top/canopy). */
        final SmartTexture[] tex = new SmartTexture[3];
        /** One Image per (chunk, layer) so each layer's Group draws its own chunks. */
        final Image[] img = new Image[3];
        final int idx;
        final int px0, py0;   // pixel origin of this chunk (world)
        final int cw, ch;     // pixel dimensions (<= CHUNK_PX on edges)

        public Chunk(int idx, int px0, int py0, int cw, int ch) {
            this.idx = idx;
            this.px0 = px0; this.py0 = py0;
            this.cw = cw; this.ch = ch;
            int n = cw * ch;
            comp[0] = new int[n];
            comp[1] = new int[n];
            comp[2] = new int[n];
        }
    }

    /**
     * Cost of a cell box with inclusive corners, padded by 5 cells each way and scaled by 16×16
     * pixels per cell. A single cell {3,3,3,3} costs 5 * 5 * 256 = 6400, so five lone cells fit
     * the 36 KiB frame budget and a sixth does not.
     */
    private static int bakeCost(int[] b){return (b[2]-b[0]+5)*(b[3]-b[1]+5)*(16*16);};
    public static int composeBasePixel(int ground, int wallLow , int grassBack ){
        // Order matters: wallLow goes over ground, then grassBack over both.
        return JungleBake.overStraight(JungleBake.overStraight(ground,wallLow),grassBack);
    }
    public static int composeTopPixel(int canopy, int grassFront ){
        return JungleBake.overStraight(canopy,grassFront);
    }

    public static class Layer extends Group {
        private final JungleBake bake;
        private final int layerIndex;
        public Layer(JungleBake bake, int layerIndex){
            this.bake = bake;
            this.layerIndex = layerIndex;
        }
        @Override
        public void destroy(){
            // Destroys only this layer's images. Chunk textures are removed from the cache by
            // destroyCurrent.
            for(Chunk c: bake.chunks){
                if(c.img[layerIndex]!=null){c.img[layerIndex].destroy();c.img[layerIndex]=null;}
            }
            super.destroy();
        }

        /**
         * Draw only the chunks that overlap the current camera's visible rect.
         * Each chunk is an {@link Image} with an explicit world (x, y) and its
         * own texture; they are drawn one by one at that position.
         */
        @Override
        public void draw() {
            Camera cam = camera();
            if (cam == null) cam = Camera.main;
            if (cam == null) { return; }
            float sx = cam.scroll.x, sy = cam.scroll.y;
            // Example: scroll x 300 with width 400 gives chunk columns floor(284/256) = 1 through
            // floor(716/256) = 2.
            float ex = sx + cam.width + 16f, ey = sy + cam.height + 16f;
            // Slight margin so partially-cropped chunks at the edges still draw.
            int cx0 = Math.max(0, (int)Math.floor((sx - 16f) / CHUNK_PX));
            int cy0 = Math.max(0, (int)Math.floor((sy - 16f) / CHUNK_PX));
            int cx1 = Math.min(bake.chunksX - 1, (int)Math.floor(ex / CHUNK_PX));
            int cy1 = Math.min(bake.chunksY - 1, (int)Math.floor(ey / CHUNK_PX));

            if (cx1 < cx0 || cy1 < cy0) {
                return;
            }

            // Layer 0 is the base and is drawn without blending; the upper
            // layers are partly transparent and keep the default blend.
            boolean baseLayer = (layerIndex == 0);
            if (baseLayer) Blending.disable();
            for (int cy = cy0; cy <= cy1; cy++) {
                int stride = bake.chunksX;
                for (int cx = cx0; cx <= cx1; cx++) {
                    // Chunk images are drawn here by grid index, not as members of this Group.
                    Image im = bake.chunks[cy * stride + cx].img[layerIndex];
                    if (im != null && im.visible) im.draw();
                }
            }
            if (baseLayer) Blending.enable();
        }

        @Override
        public void update() {
            super.update();
            // Layer 0 flushes the pending terrain changes once per frame,
            // and only while its bake is the current one.
            if (layerIndex == 0) {
                JungleBake current = JungleBake.current();
                // A stale bake whose layers are still on screen never flushes.
                if (current == bake) {
                    bake.flush();
                }
            }
        }
    }

    private final Level level;
    private final String keyBase;
    private final Layer[] layers = new Layer[3];
    /** Raster of the whole level. */
    private final JungleRaster raster;

    /** Grid of chunks; index = cy * chunksX + cx. */
    private final int chunksX, chunksY;
    private final Chunk[] chunks;

    // cells changed since the last flush; a set, so repeated changes to one cell count once.
    private final HashSet<Integer> dirty = new HashSet<>();
    /** Set by onTerrainChanged(-1): the next flush rescans every cell. */
    private boolean dirtyAll = false;
    private boolean wallPending = false;

    // result of the background wall bake, applied on the next flush
    private volatile JungleRaster wallResult;
    private Thread wallJob;
    // cell kinds the running wall bake started from
    private byte[] wallSnapshot;

    private static JungleBake current;

    public static JungleBake create(Level level){
        destroyCurrent();
        current = new JungleBake(level);
        return current;
    }

    public static JungleBake current() {
        return current;
    }

    public static void destroyCurrent(){
        if(current == null) return;
        for(int i=0;i<current.chunks.length;i++){
            for(int L=0; L<3; L++){
                if(current.chunks[i].tex[L]!=null) {
                    TextureCache.remove(current.chunkKey(L, i));
                    current.chunks[i].tex[L] = null;
                }
            }
        }
        for (String k : current.iconKeys) {
            TextureCache.remove(k);
        }
        current.iconKeys.clear();
        current = null;
    }

    public static boolean active(){
        return Dungeon.level instanceof JungleLevel || Dungeon.level instanceof JungleBossLevel;
    }

    private final int seed;
    // cell boxes waiting to be re-baked, drained under the per-frame budget
    private final ArrayList<int[]> pendingBoxes = new ArrayList<>();

    private String chunkKey(int layer, int chunkIdx){
        return keyBase + layer + "_" + chunkIdx;
    }
    // texture keys of the most recent cell icons
    private final ArrayList<String> iconKeys = new ArrayList<>();
    private int iconSerial = 0;

    public static boolean isJungleLevel(Level level){
        return level instanceof JungleLevel || level instanceof JungleBossLevel;
    }
    // ---- terrain → kind --------------------------------------------------------------
    public static byte kindOf(Level level, int cell) {
        int t = level.map[cell];
        if (t == 27) return (cell == level.subEntrance && level.subEntranceFound) ? (byte)14 : (byte)2;
        // Wall-stitchable terrain yields kind 1 before the switch, whatever its number.
        if (DungeonTileSheet.wallStitcheable(t)) return 1;
        else switch (t) {
            case 0: return 5;
            case 2: return 8;
            case 20: return 11;
            case 5: case 6: case 10: case 31: return 3;
            case 9: return 6;
            case 14: return bridge(level,cell) ? (byte)7 : (byte)12;
            case 15: return 9;
            case 29:
                return isFloodedWater(level, cell) ? (byte)13 : (byte)4;
            case 30: return 10;
            default:  return 0;
        }
    }
    private static boolean affectsWalls(byte k){ return JungleRaster.wallish(k); }


    private static boolean isFloodedWater(Level level, int cell) {
        if (level == null) return false;
        FloorWeather weather = level.weather();
        return weather != null && weather.isCellFlooded(cell);
    }


    /**
     * True if the run of terrain-14 cells through 'cell' along 'step' ends,
     * on both sides, in natural liquid.
     */
    private static boolean liquidEnds(Level level, int cell, int step) {
        int w =level.width();
        int len =  level.length();
        int head = cell;
        int before;
        // Walks back over the run of terrain 14. 'before' ends on the first cell past the run, or
        // on a cell outside the map or row.
        for (before = head - step; inLine(head,before,w,len) && level.map[before] == 14; head = before, before = head - step) { }
        int tail = cell;
        int after;
        for (after = tail + step; inLine(tail,after,w,len) && level.map[after] == 14; tail = after, after = tail + step) { }
        // Both ends must be in the map and be terrain 0 or unflooded 29. A run that reaches the
        // map edge fails.
        return inLine(head,before,w,len) && inLine(tail,after,w,len) && naturalLiquid(level, before) && naturalLiquid(level, after);}
    // whether 'next' is inside the map and, when one step sideways, on the same row as 'cell'
    private static boolean inLine(int cell, int next, int w, int len){
        // Only a ±1 step can wrap rows. With w = 10, cell 19 + 1 = 20 is on the next row and is
        // rejected. A step of w needs only the bounds check.
        return next >= 0 && next < len && (Math.abs(next-cell) != 1 || next / w == cell / w);
    }
    private static boolean naturalLiquid(Level level, int cell) {
        int t = level.map[cell];
        return t == 0 || (t == 29 && !isFloodedWater(level, cell));
    }
    public static boolean bridge(Level level,int cell){
        int w = level.width();
        int len = level.length();
        for(int dY = -1; dY <= 1;dY++){
            for(int dX = -1;dX <= 1;dX++) {
                int c = cell + (dY*w) + dX;
                // The column check stops wrapping. With w = 10, cell 10 is column 0 and cell 9 is
                // column 9, so 9 is not a neighbour. The cell itself is also tested.
                if(c >= 0 && c < len && Math.abs(c%w-cell%w) <= 1 && level.map[c] == 0) return true;
            }
        }
        return liquidEnds(level, cell, 1) || liquidEnds(level, cell, w);
    }
    // blend 'src' over an opaque 'dst', both packed RGBA (alpha in the low byte); the result is opaque
    private static int overOpaque(int dst, int src) {
        // The alpha of dst is ignored and the result alpha is always 255. Channels are truncated,
        // not rounded.
        int a = src & 0xFF;
        if (a == 0)   return dst;
        if (a == 255) return src;
        float sa = a / 255f, da = 1f - sa;
        int rr = (int)((dst>>>24 & 0xFF) * da + (src>>>24 & 0xFF) * sa);
        int gg = (int)((dst>>>16 & 0xFF) * da + (src>>>16 & 0xFF) * sa);
        int bb = (int)((dst>>>8  & 0xFF) * da + (src>>>8  & 0xFF) * sa);
        return (rr << 24) | (gg << 16) | (bb << 8) | 0xFF;
    }
    // blend 'src' over 'dst' with straight (non-premultiplied) alpha, both packed RGBA
    public static int overStraight(int dst, int src){
        int a = src & 0xFF;
        if(a==0) return dst;                 // transparent source – nothing to blend
        int  b = dst & 0xFF;
        if(a==255 || b==0) return src;      // full cover or empty dest – copy/replace

        // Example: dst red 200 alpha 128 under src red 0 alpha 128 gives ad ≈ 0.25 and oa ≈ 0.752,
        // so red ≈ 66 and alpha 192. Here oa > 0, because a > 0.
        float as = a/255f;
        float ad = (1f-as)*(b/255f);
        float oa = as + ad;                                // output alpha
        float k  = 1f/oa;                                  // alpha normalizer

        int or = Math.min(255,Math.round(((dst>>>24&0xFF)*ad + (src>>>24&0xFF)*as)*k));
        int og = Math.min(255,Math.round(((dst>>>16&0xFF)*ad + (src>>>16&0xFF)*as)*k));
        int ob = Math.min(255,Math.round(((dst>>>8 &0xFF)*ad + (src>>>8 &0xFF)*as)*k));
        // Clamped in case rounding lands above 255.
        int oA = Math.min(255, Math.round(oa*255f));
        return (or << 24) | (og << 16) | (ob << 8) | oA;
    }

    public static void onTerrainChanged(int cell){
        JungleBake p = current;
        // Changes for a level other than the current bake's are dropped, and a negative cell asks
        // for a full rescan. The lock is shared with flush.
        if (p == null || Dungeon.level != p.level) return;
        synchronized (p.dirty) {
            if (cell < 0) p.dirtyAll = true;
            else          p.dirty.add(cell);
        }
    }

    /**
     * Ceiling division: a 600-pixel side gives 3 chunks, the last one 88 pixels wide.
     */
    public static int chunkCount(int n){ return (n + CHUNK_PX - 1) / CHUNK_PX; }

    private JungleBake(Level level){
        this.level = level;
        // The serial makes texture keys unique per bake, so a new bake never shares a cache key
        // with an older one.
        this.keyBase = "jungle_bake_" + (serial++) + "_";
        final int w8 = level.width(), h8 = level.height();

        // Folds the 64-bit depth seed into an int by XORing its halves, so 0x1_00000002 gives 2 ^
        // 1 = 3. prebake uses the same expression, so the seeds match in consumePrebaked.
        this.seed = (int)(Dungeon.seedCurDepth() ^ (Dungeon.seedCurDepth() >>> 32));
        JungleRaster prebaked = consumePrebaked(level, this.seed);
        if (prebaked != null && prebaked.tw == w8 && prebaked.th == h8) {
            this.raster = prebaked;
        } else {
            byte[] kind = new byte[w8 * h8];
            for (int c = 0; c < kind.length; c++) kind[c] = kindOf(level, c);
            this.raster = new JungleRaster(w8, h8, kind, this.seed);
            this.raster.bakeAll();
        }

        this.chunksX = chunkCount(raster.w);
        this.chunksY = chunkCount(raster.h);
        this.chunks = new Chunk[chunksX * chunksY];

        // layers.
        for (int L = 0; L < layers.length; L++) layers[L] = new Layer(this, L);

        // one Chunk per region, composed locally and uploaded as three per-layer images.
        for (int cy = 0; cy < chunksY; cy++) {
            int py0 = cy * CHUNK_PX;
            int ch = Math.min(CHUNK_PX, raster.h - py0);
            for (int cx = 0; cx < chunksX; cx++) {
                int px0 = cx * CHUNK_PX;
                int cw = Math.min(CHUNK_PX, raster.w - px0);
                Chunk c = new Chunk(cy * chunksX + cx, px0, py0, cw, ch);
                chunks[c.idx] = c;
                // The layers exist by now, and allocChunkTexture parents each Image to layers[L].
                // comp starts all zero, so a fully transparent chunk layer changes nothing and
                // never gets a texture.
                for (int L = 0; L < 3; L++) syncChunkRect(c, L, 0, 0, cw, ch);
            }
        }
    }
    public Layer layer(int i){return this.layers[i];}
    public JungleRaster raster(){
        return this.raster;
    }

    private static JungleRaster consumePrebaked(Level level, int seed) {
        synchronized (PREBAKE_LOCK) {
            // A parked raster is used only for the same Level object and seed. The constructor
            // also checks its size.
            JungleRaster r = (prebakedLevel == level && prebakedRaster != null && prebakedSeed == seed) ? prebakedRaster : null;
            prebakedLevel = null;     // one-shot either way: a parked raster
            prebakedRaster = null;    // never outlives its level
            return r;
        }
    }
    /** Runs the full bake (kindOf for every cell, then
     *  {@link JungleRaster#bakeAll}) ahead of time and parks the result for
     *  the next matching {@link #consumePrebaked}. */
    public static void prebake(Level level){
        if (!isJungleLevel(level)) return;
        int w8 = level.width(), h8 = level.height();
        if (w8 <= 0 || h8 <= 0 || level.map == null || level.map.length < w8 * h8) return;
        byte[] kind = new byte[w8 * h8];
        for (int c = 0; c < kind.length; c++) kind[c] = kindOf(level, c);
        int seed = (int)(Dungeon.seedCurDepth() ^ (Dungeon.seedCurDepth() >>> 32));
        JungleRaster r = new JungleRaster(w8, h8, kind, seed);
        r.bakeAll();
        synchronized (PREBAKE_LOCK) {
            prebakedLevel = level;
            prebakedRaster = r;
            prebakedSeed = seed;
        }
    }
    private static final Object PREBAKE_LOCK = new Object();
    private static int serial = 0;
    private static int prebakedSeed;

    private static Level   prebakedLevel;
    private static JungleRaster prebakedRaster;

    private static ByteBuffer uploadScratch;

    // Runs on the wall bake thread: a full bake of the given kinds.
    private void bakeWallInBackground(int w8, int h8, byte[] kind){
        JungleRaster fresh = new JungleRaster(w8, h8, kind, seed);
        fresh.bakeAll();
        // Volatile, because this is written on the wall bake thread and read by flush.
        wallResult = fresh;
    }
    private void rebakeRect(int cx0, int cy0, int cx1, int cy1){
        int[] d = raster.rebakeCells(cx0, cy0, cx1, cy1);
        syncMapRect(0, d[0], d[1], d[2], d[3]);
        syncMapRect(2, d[0], d[1], d[2], d[3]);
    }

    // Copies a finished wall bake into the live raster, re-bakes the cells that
    // changed while it ran, and re-syncs every chunk.
    private void applyWallResult(){
        JungleRaster fresh = wallResult;
        if (fresh == null) return;
        wallResult = null;
        wallJob = null;                 // finished: the next request may start a new job
        JungleRaster mine = raster;
        int[][] dst = {mine.ground, mine.wallLow, mine.grassBack, mine.canopyDoor, mine.canopy, mine.grassFront};
        int[][] src = {fresh.ground, fresh.wallLow, fresh.grassBack, fresh.canopyDoor, fresh.canopy, fresh.grassFront};
        // The fresh layers are copied into the live arrays instead of replacing the raster,
        // because the field is final and raster() hands the object out. The kind array is not
        // copied; it still holds the changes made while the job ran, and the snapshot diff below
        // relies on that.
        for (int L = 0; L < 6; L++) System.arraycopy(src[L], 0, dst[L], 0, dst[L].length);
        pendingBoxes.clear();   // the fresh 6 layers cover any staged light blends

        boolean moreWall = wallPending;
        wallPending = false;
        byte[] snap = wallSnapshot;
        // Cells whose kind changed after the snapshot are missing from the fresh bake, so they are
        // re-baked here at once. If any of them touches walls, another wall job follows.
        if (snap != null) {
            ArrayList<Integer> dirty = new ArrayList<>();
            for (int c = 0; c < raster.kind.length; c++) {
                byte v = raster.kind[c];
                if (snap[c] != v) {
                    if (affectsWalls(snap[c]) || affectsWalls(v)) moreWall = true;
                    dirty.add(c);
                }
            }
            wallSnapshot = null;
            ArrayList<int[]> dHeavy = mergeBoxes(dirty, null);
            for (int[] b : dHeavy) raster.rebakeCells(b[0], b[1], b[2], b[3]);
        }
        for (Chunk ch : chunks) {
            for (int L = 0; L < 3; L++) syncChunkRect(ch, L, 0, 0, ch.cw, ch.ch);
        }
        if (moreWall) startWallJob();
    }

    // At most one wall bake runs; a request made meanwhile is remembered and
    // started again once the running one has been applied.
    private synchronized void startWallJob(){
        if (wallJob != null) { wallPending = true; return; }
        byte[] snap = wallSnapshot = raster.kind.clone();
        int w8 = raster.tw, h8 = raster.th;
        wallJob = new Thread(() -> bakeWallInBackground(w8, h8, snap), "jungle-wall-bake");
        wallJob.setDaemon(true);
        wallJob.start();
    }

    private void dropChunkTexture(Chunk c, int L){
        if (c.img[L] != null) { c.img[L].destroy(); c.img[L] = null; }
        if (c.tex[L] != null) { TextureCache.remove(chunkKey(L, c.idx)); c.tex[L] = null; }
    }
    // writes a rect of 'comp' into the bitmap as RGBA bytes
    private static void uploadBox(Pixmap bmp, int[] comp, int stride, int x0, int y0, int x1, int y1){
        ByteBuffer bb = bmp.getPixels();
        for (int py = y0; py < y1; py++) {
            int row = py * stride;
            // Each row is positioned separately because the rect may be narrower than the chunk.
            // Bytes go out as R, G, B, A, from the high byte down.
            bb.position((row + x0) * 4);
            for (int px = x0; px < x1; px++) {
                int c = comp[row + px];
                bb.put((byte)(c >>> 24)).put((byte)(c >>> 16)).put((byte)(c >>> 8)).put((byte)c);
            }
        }
        bb.position(0);
    }
    /** Syncs every chunk overlapping the given pixel rectangle of one layer. */
    private void syncMapRect(int layer, int mx0, int my0, int mx1, int my1){
        if (mx1 <= mx0 || my1 <= my0) return;
        int px0 = Math.max(0, mx0), py0 = Math.max(0, my0);
        int px1 = Math.min(raster.w, mx1), py1 = Math.min(raster.h, my1);
        if (px1 <= px0 || py1 <= py0) return;
        int cx0 = px0 / CHUNK_PX, cy0 = py0 / CHUNK_PX;
        // The chunk range uses the last included pixel. x 250 to 270 covers chunks 0 and 1, and
        // chunk 1 is synced from local x 0 to 14.
        int cx1 = (px1 - 1) / CHUNK_PX, cy1 = (py1 - 1) / CHUNK_PX;
        for (int cy = cy0; cy <= cy1; cy++) {
            int base = cy * chunksX;
            for (int cx = cx0; cx <= cx1; cx++) {
                Chunk c = chunks[base + cx];
                syncChunkRect(c, layer,
                        Math.max(0, px0 - c.px0), Math.max(0, py0 - c.py0),
                        Math.min(c.cw, px1 - c.px0), Math.min(c.ch, py1 - c.py0));
            }
        }
    }

    // Re-composes a rect of one chunk layer from the raster and uploads what
    // changed; a layer that became fully transparent drops its texture.
    private void syncChunkRect(Chunk c, int layer, int dx0, int dy0, int dx1, int dy1){
        int[] nz = { c.nonZero[layer] };
        int[] box = composeAndDiffChunk(c.comp[layer], c.cw, c.px0, c.py0, raster, layer, dx0, dy0, dx1, dy1, nz);
        c.nonZero[layer] = nz[0];
        if (box == null) return;
        if (c.nonZero[layer] == 0) { dropChunkTexture(c, layer); return; }
        if (c.tex[layer] == null) {
            // A new texture uploads the whole chunk, because earlier diffs of this layer were
            // never uploaded anywhere.
            allocChunkTexture(c, layer);
        } else {
            uploadBox(c.tex[layer].bitmap, c.comp[layer], c.cw, box[0], box[1], box[2], box[3]);
            push(c.tex[layer], box[0], box[1], box[2], box[3]);
        }
    }

    private boolean markChanged(int idx, ArrayList<Integer> heavy, ArrayList<Integer> light){
        byte nk = kindOf(level, idx);
        byte ok = raster.kind[idx];
        if (nk == ok) return false;
        raster.setKind(idx, nk);
        // water changes and kind 5 changes go with the heavy cells
        boolean cascade = JungleRaster.isAnyWater(nk) || JungleRaster.isAnyWater(ok)
                || nk == 5            || ok == 5;
        (cascade ? heavy : light).add(idx);
        // True when the old or new kind is wall-like, which sends the flush to a wall bake.
        return affectsWalls(nk) || affectsWalls(ok);
    }

    /** Groups cells into one box per 4×4 tile block, adds the given boxes, then
     *  merges pairs of boxes while the merged box costs no more than both apart. */
    private ArrayList<int[]> mergeBoxes(ArrayList<Integer> cells, ArrayList<int[]> seed){
        ArrayList<int[]> boxes = new ArrayList<>();
        if (seed != null) boxes.addAll(seed);
        if (cells.isEmpty() && boxes.isEmpty()) return boxes;
        int tw8   = raster.tw;
        HashMap<Integer, int[]> grid = new HashMap<>();
        for (int idx : cells) {
            int tx = idx % tw8, ty = idx / tw8;
            // Keys 4×4 tile blocks in rows of (tw8 >> 2) + 1 slots, so a partial last block still
            // gets its own key. With tw8 = 10 there are 3 slots per row, and tile (9, 5) lands in
            // block 3 * 1 + 2 = 5.
            int key = ((tw8 >> 2) + 1) * (ty >> 2) + (tx >> 2);
            int[] b = grid.get(key);
            if (b == null) {
                b = new int[]{tx, ty, tx, ty};
                grid.put(key, b);
                boxes.add(b);
            } else {
                if (tx < b[0]) b[0] = tx;
                if (ty < b[1]) b[1] = ty;
                if (tx > b[2]) b[2] = tx;
                if (ty > b[3]) b[3] = ty;
            }
        }
        boolean merged = true;
        while (merged) {
            merged = false;
            for (int i = 0; i < boxes.size() && !merged; i++) {
                for (int j = i + 1; j < boxes.size(); j++) {
                    int[] m = { Math.min(boxes.get(i)[0], boxes.get(j)[0]),
                                Math.min(boxes.get(i)[1], boxes.get(j)[1]),
                                Math.max(boxes.get(i)[2], boxes.get(j)[2]),
                                Math.max(boxes.get(i)[3], boxes.get(j)[3]) };
                    // merge when one bake of the union is no dearer than both apart
                    if (bakeCost(m) <= bakeCost(boxes.get(i)) + bakeCost(boxes.get(j))) {
                        boxes.set(i, m);
                        boxes.remove(j);
                        merged = true;
                        break;
                    }
                }
            }
        }
        return boxes;
    }

    /**
     * Drain pending dirty rects under a PER-FRAME BYTE BUDGET, OLDEST-first.
     * Each iteration takes the head box; if the frame budget can't absorb it
     * (and something was already done this frame), stop — the remainder carries
     * to the next frame. A single box is always attempted (even alone over
     * budget) so progress is guaranteed.
     */
    private void drainPending(){
        int usedBytes = 0;
        while (!pendingBoxes.isEmpty()) {
            int[] b = pendingBoxes.get(0);
            int cost = bakeCost(b);
            if (usedBytes > 0 && usedBytes + cost > MAX_FRAME_BYTES) break;
            pendingBoxes.remove(0);
            rebakeRect(b[0], b[1], b[2], b[3]);
            usedBytes += cost;
        }
    }
    private void flush() {
        // A finished wall bake is copied in before this flush's boxes are baked. That way those
        // re-bakes land on top of it and are not overwritten by the copy.
        applyWallResult();

        java.lang.Integer[] cells = null;
        boolean all = false;
        synchronized (dirty) {
            if (!dirty.isEmpty() || dirtyAll) {
                // The set is copied and cleared under the lock, then worked on outside it.
                cells = dirty.toArray(new Integer[0]);
                dirty.clear();
                all = dirtyAll;
                dirtyAll = false;
            }
        }
        if (cells != null) {
            ArrayList<Integer> heavy = new ArrayList<>();
            ArrayList<Integer> light = new ArrayList<>();
            boolean fxTouched = false;
            if (all) {
                for (int idx = 0; idx < raster.kind.length; idx++) {
                    fxTouched |= markChanged(idx, heavy, light);
                }
            } else {
                for (int idx : cells) {
                    // Indices outside the raster are skipped.
                    if (idx >= 0 && idx < raster.kind.length) {
                        fxTouched |= markChanged(idx, heavy, light);
                    }
                }
            }
            if (fxTouched) {
                // The new kinds are already in raster.kind, so the snapshot of the job started
                // here includes them, and no boxes are queued for these cells. If a job is already
                // running, its snapshot diff in applyWallResult picks them up.
                startWallJob();
            } else {
                // a few heavy boxes are re-baked right away
                if (heavy.size() <= 6) {
                    for (int[] b : mergeBoxes(heavy, null)) rebakeRect(b[0], b[1], b[2], b[3]);
                } else {
                    light.addAll(heavy); // too many: spread them over frames with the light ones
                }
                if (!light.isEmpty()) {
                    // Existing pending boxes go in as seeds and come first, so older work stays at
                    // the front of the queue. They are merged with new cells where that is no
                    // dearer.
                    ArrayList<int[]> q = mergeBoxes(light, pendingBoxes);
                    pendingBoxes.clear();
                    pendingBoxes.addAll(q);
                }
            }
        }
        drainPending();
    }

    private void allocChunkTexture(Chunk c, int layer){
        SmartTexture t = TextureCache.create(
                chunkKey(layer, c.idx), c.cw, c.ch);
        t.filter(Texture.NEAREST, Texture.NEAREST);
        c.tex[layer] = t;
        Image im = new Image(t);
        im.x = c.px0; im.y = c.py0;
        im.parent = layers[layer];
        c.img[layer] = im;
        uploadBox(t.bitmap, c.comp[layer], c.cw, 0, 0, c.cw, c.ch);
        push(t, 0, 0, c.cw, c.ch);
    }
    public Image cellIcon(int idx, int tile) {
        int tw8 = raster.tw;
        int ox = (idx % tw8) * 16, oy = (idx / tw8) * 16;
        int[] l0 = new int[16 * 16];
        int[][] below = {raster.ground,  raster.wallLow,  raster.grassBack};
        int[][] above = {raster.canopyDoor, raster.canopy, raster.grassFront};
        for (int[] L : below) blendCell(l0, L, ox, oy);
        if (tile >= 0) {
            Pixmap sheet = TextureCache.get(level.tilesTex()).bitmap;
            // The tile sheet is read as 16 tiles per row, so tile 35 starts at (48, 32). A tile <
            // 0, or one outside the sheet, adds no sprite.
            int sx = (tile % 16) * 16, sy = (tile / 16) * 16;
            if (sheet != null) {
                Pixmap px = sheet;
                if (sx + 16 <= px.getWidth() && sy + 16 <= px.getHeight()) {
                    for (int ty = 0; ty < 16; ty++)
                        for (int tx = 0; tx < 16; tx++)
                            l0[ty * 16 + tx] = overOpaque(l0[ty * 16 + tx], px.getPixel(sx + tx, sy + ty));
                }
            }
        }
        for (int[] L : above) blendCell(l0, L, ox, oy);

        // every icon gets its own texture; only the last few are kept alive
        String key = keyBase + "icon" + (iconSerial++);
        SmartTexture t = TextureCache.create(key, 16, 16);
        iconKeys.add(key);
        while (iconKeys.size() > 4) TextureCache.remove(iconKeys.remove(0));

        t.filter(Texture.NEAREST, Texture.NEAREST);
        Pixmap bmp = t.bitmap;
        ByteBuffer bb = bmp.getPixels();
        bb.position(0);
        for (int i = 0; i < 16 * 16; i++)
            bb.put((byte)(l0[i] >>> 24)).put((byte)(l0[i] >>> 16)).put((byte)(l0[i] >>> 8)).put((byte)0xFF);
        bb.position(0);
        push(t, 0, 0, 16, 16);
        return new Image(t);
    }

    private static void push(SmartTexture st, int px0, int py0, int px1, int py1){
        if (py1 <= py0 || px1 <= px0) return;
        if (st.id == -1) { st.bind(); return; }   // no GL texture yet: just bind it
        st.bind();
        Pixmap bmp = st.bitmap;
        int stride = bmp.getWidth();
        ByteBuffer bb = bmp.getPixels();
        int rw = px1 - px0, rh = py1 - py0;
        ByteBuffer slice;
        // A full-width rect is contiguous in the bitmap. In a 256-wide chunk, row 10 starts at
        // byte 10 * 256 * 4 = 10240.
        if (px0 == 0 && rw == stride) {
            bb.position(py0 * stride * 4);
            slice = bb;                                     // full-width: one direct span
        } else {                                            // partial-row: pack into the reused scratch
            int need = rw * rh * 4;
            // The scratch buffer grows to fit, is never smaller than 64 KiB, and is shared by
            // every push.
            if (uploadScratch == null || uploadScratch.capacity() < need)
                uploadScratch = BufferUtils.newByteBuffer(Math.max(need, 65536));
            ByteBuffer ro = bb.duplicate();
            uploadScratch.clear();
            for (int py = py0; py < py1; py++) {            // rows are read through a duplicate
                int src = py * stride;
                ro.limit((src + px1) * 4);
                ro.position((src + px0) * 4);
                uploadScratch.put(ro);
            }
            uploadScratch.flip();
            slice = uploadScratch;
        }
        // upload only the changed rectangle
        Gdx.gl.glPixelStorei(GL20.GL_UNPACK_ALIGNMENT, 1);
        // 'slice' holds rows with no padding, which is why the unpack alignment above is set to 1.
        Gdx.gl.glTexSubImage2D(GL20.GL_TEXTURE_2D, 0, px0, py0, rw, rh,
                bmp.getGLFormat(), bmp.getGLType(), slice);
        bb.position(0);
    }
    private void blendCell(int[] dst, int[] srcLayer, int ox, int oy) {
        int w8 = raster.w;
        for (int ty = 0; ty < 16; ty++)
            for (int tx = 0; tx < 16; tx++) {
                int src = srcLayer[(oy + ty) * w8 + (ox + tx)];
                int i = ty * 16 + tx;
                dst[i] = overOpaque(dst[i], src);
            }
    }
    public static int[] composeAndDiffChunk(int[] comp, int cw, int px0, int py0,
                                          JungleRaster r, int layer,
                                          int dx0, int dy0, int dx1, int dy1,
                                          int[] nonZero){
        if (dx1 <= dx0 || dy1 <= dy0) return null;
        int stride = r.w;
        int nz = nonZero[0];
        int bx0 = Integer.MAX_VALUE, by0 = Integer.MAX_VALUE, bx1 = -1, by1 = -1;
        for (int dy = dy0; dy < dy1; dy++) {
            int sy = py0 + dy, cr = dy * cw, sr = sy * stride + px0;
            for (int dx = dx0; dx < dx1; dx++) {
                int c;
                if(layer == 0) {
                    c = composeBasePixel(r.ground[sr + dx], r.wallLow[sr + dx], r.grassBack[sr + dx]);
                } else if(layer == 1) {
                    c = r.canopyDoor[sr + dx];
                } else {
                    c = composeTopPixel(r.canopy[sr + dx], r.grassFront[sr + dx]);
                }
                int prev = comp[cr + dx];
                if (c != prev) {
                    // nonZero changes only when a pixel crosses between zero and non-zero alpha.
                    if ((prev & 0xFF) != 0) nz--;
                    if ((c & 0xFF) != 0) nz++;
                    comp[cr + dx] = c;
                    if (dx < bx0) bx0 = dx;
                    if (dx + 1 > bx1) bx1 = dx + 1;
                    if (dy < by0) by0 = dy;
                    if (dy + 1 > by1) by1 = dy + 1;
                }
            }
        }
        nonZero[0] = nz;
        // Changed pixels' bounding box in chunk-local coordinates with exclusive ends, or null
        // when nothing changed.
        return bx1 > bx0 ? new int[]{ bx0, by0, bx1, by1 } : null;
    }
}
