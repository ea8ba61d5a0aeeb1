/*
 * Builds a sunlit room effect around a tree. Four textures (tree silhouette, light beam, flank
 * shadow and soft round glow) are painted into a shared texture cache on first use, and create()
 * passes them to the nested Tilemap visual. The tree position is looked up in three steps: a
 * TreeFeature whose origin lies in the room, then a scan of the room interior for terrain 101,
 * then the room centre. That position is saved to and restored from the bundle. Each frame the
 * visual's update() refreshes the tree and light positions and fades its intensity toward whether
 * the hero stands in the room. It also reveals the room, advances a 720-second light cycle tied to
 * the wall clock and rebuilds its quads; draw() then renders beam, motes, silhouette and flanks in
 * that order.
 */
package com.obletra.shatteredpixeldungeon.levels.newfeatures;

import com.badlogic.gdx.graphics.Pixmap;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.items.Heap;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.tiles.CustomTilemap;
import com.watabou.gltextures.SmartTexture;
import com.watabou.gltextures.TextureCache;
import com.watabou.glwrap.Blending;
import com.watabou.glwrap.Matrix;
import com.watabou.noosa.Camera;
import com.watabou.noosa.Game;
import com.watabou.noosa.Halo;
import com.watabou.noosa.NoosaScript;
import com.watabou.noosa.TextureFilm;
import com.watabou.noosa.Tilemap;
import com.watabou.utils.Bundle;
import com.watabou.utils.Random;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.function.Consumer;

/**
 * The tile rectangle inherited from CustomTilemap is the room; all tree fields are in tile units
 * and are multiplied by 16 to get pixels.
 */
public class TreeShadow extends CustomTilemap {

    /**
     * These four wrappers only exist to be passed as Consumer<Pixmap> method references to
     * sharedTexture in create(); each forwards to its render method.
     */
    private static void paintGodRay(Pixmap px) {
        renderGodRayPixmap(px);
    }

    private static void paintSilhouette(Pixmap px) {
        renderSilhouettePixmap(px);
    }

    private static void paintFlank(Pixmap px) {
        renderFlankPixmap(px);
    }

    private static void paintRadialSoft(Pixmap px) {
        renderRadialSoftPixmap(px);
    }

    /**
     * treeCX is the tree's horizontal centre and treeCY the edge one tile below the tree's top
     * row, used as the shadow base point; treeVisW and treeVisH are the tree size in tiles.
     */
    public float treeCX, treeCY, treeVisW, treeVisH;

    /**
     * The clamps keep the size usable when callers pass zero or negative values, e.g. vw=0 gives
     * width 1 and vh=0 gives height 1.5; ensureTreeCoordinates may later replace all four tree
     * values.
     */
    public TreeShadow(int tx, int ty, int tw, int th,
                      float cx, float cy, float vw, float vh) {
        this.tileX    = tx;
        this.tileY    = ty;
        this.tileW    = tw;
        this.tileH    = th;
        this.treeCX   = cx;
        this.treeCY   = cy;
        this.treeVisW = Math.max(1f, vw);
        this.treeVisH = Math.max(1.5f, vh);
    }

    /**
     * Leaves the tree fields at zero until restoreFromBundle or ensureTreeCoordinates fills them.
     */
    public TreeShadow() { super(); }

    /**
     * determineClosestWall returns one of these and create() hands it to the visual's constructor.
     */
    public enum WallSide { TOP, LEFT, RIGHT, BOTTOM }

    /**
     * Paints a 32x32 soft disc of radius 14 px centred on pixel (16,16), with alpha (1-d)^0.75;
     * e.g. pixel (23,16) has d=0.5, alpha 0.595 and byte 151. Blending None makes each drawPixel
     * replace the pixel instead of mixing with old contents.
     */
    private static void renderFlankPixmap(Pixmap b) {
        // 侧写暗影图
        b.setBlending(Pixmap.Blending.None);
        int w = 32, h = 32; // 标准边长
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // 从中心按比例向外辐射
                float dx = (x - 16f)/14f, dy = (y - 16f)/14f;
                float d = (float) Math.hypot(dx, dy);
                if (d < 1f) {
                    float a = (float) Math.pow(1f - d, 0.75f);
                    // The clamp keeps the alpha in one byte, so the OR below cannot spill into the
                    // colour bytes, whose low byte is zero.
                    int al = Math.min(255, Math.max(0, (int)(a * 255f)));
                    b.drawPixel(x, y, (al | 0x0A081600)); // 带色彩的暗影，低字节为透明度
                } else b.drawPixel(x, y, 0x00000000);
            }
        }
    }

    // 指向型太阳神光光束纹理（长方形）
    private static void renderGodRayPixmap(Pixmap b) {
        // With blending off, the zero-colour writes below really clear pixels rather than being
        // blended away.
        b.setBlending(Pixmap.Blending.None);
        // The texture is tall: rows run from the light source at the top (vy=0) to the ground end
        // at the bottom (vy=1); rows between 0.22 and 0.68 keep full vertical strength.
        int w = 64, h = 128;
        for (int y = 0; y < h; y++) {
            float vy = (float)y / (h - 1); // 0.0(光源顶部) 到 1.0(地面底部)

            // 纵向淡入淡出
            float verticalFade = 1.0f;

            // 顶部淡入
            if(vy < 0.22f) {
                // A quarter sine wave ramps rows in from zero at the top; e.g. vy=0.11 gives
                // sin(pi/4)=0.707, and 0.707^1.6 is about 0.57.
                verticalFade = (float) Math.pow(Math.sin((vy/0.22f)*Math.PI*0.5), 1.6);
            }
            // 远方边缘地段带的渐散且透明化
            else if(vy > 0.68f) {
                // tailF runs 0 to 1 over the last 32% of rows and a quarter cosine takes the fade
                // to zero at the bottom; e.g. vy=0.84 gives tailF=0.5 and 0.707^1.3, about 0.64.
                float tailF = (vy - 0.68f)/0.32f;
                verticalFade = (float) Math.pow(Math.cos(tailF*Math.PI*0.5), 1.3);
            }

            for (int x = 0; x < w; x++) {
                // Column 0 maps to -1 and column 63 to +1, so the two outer columns are the only
                // ones caught by the check below.
                float vx = ((float)x / (w - 1)) * 2.0f - 1.0f; // 范围定格 -1 到 1 的基础数轴
                float absVx = Math.abs(vx);

                if (absVx >= 1.0f) {
                    b.drawPixel(x, y, 0x00000000);
                    continue;
                }

                // 中心亮芯
                float coreGradient = (float) Math.exp(-vx * vx * 2.4f);
                // The Gaussian core and the cosine border both equal 1 at the centre column and
                // shrink toward the sides; the border term reaches zero at the edges.
                float borderFade = (float) Math.pow(Math.cos(absVx * Math.PI * 0.5), 1.1);

                float alphaBase = coreGradient * borderFade * verticalFade;

                // 多条纵向光束叠加
                float shaftFactor = Math.max(
                        (float)Math.exp(-Math.pow(vx / 0.30f, 2.0) * 1.6),
                        Math.max((float)Math.exp(-Math.pow((vx - 0.42f) / 0.22f, 2.0) * 2.0) * 0.78f,
                        Math.max((float)Math.exp(-Math.pow((vx + 0.42f) / 0.22f, 2.0) * 2.0) * 0.78f,
                        Math.max((float)Math.exp(-Math.pow((vx - 0.72f) / 0.18f, 2.0) * 2.4) * 0.45f,
                                (float)Math.exp(-Math.pow((vx + 0.72f) / 0.18f, 2.0) * 2.4) * 0.45f)))
                );

                // shaftFactor is the strongest of five Gaussians: a centre shaft, a pair at ±0.42
                // peaking at 0.78 and a pair at ±0.72 peaking at 0.45. Mapping it into 0.65..1
                // lets shafts change brightness by at most 35%; a mid-height centre pixel gets
                // 1*1*1*1.0 and byte 255.
                alphaBase *= (0.35f * shaftFactor + 0.65f);

                // Values below 0.003 would give an alpha byte of 0 anyway (0.003*255 truncates to
                // 0), so they are written as fully clear pixels.
                if (alphaBase > 0.003f) {
                    int al = Math.min(255, Math.max(0, (int)(alphaBase * 255f)));

                    // 暖白色，低字节为透明度
                    b.drawPixel(x, y, (al | 0xFFF6D400));
                } else b.drawPixel(x, y, 0x00000000);
            }
        }
    }

    /**
     * The centre 15.5 lies exactly between the two middle pixels, so the 32x32 glow is symmetric.
     * Alpha is cos(d*pi/2)^1.5 with radius 15 px; d=0 gives 255 and d=0.5 gives about 0.595, byte
     * 151.
     */
    private static void renderRadialSoftPixmap(Pixmap b) {
        b.setBlending(Pixmap.Blending.None);
        int w = 32, h = 32;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                float dx = (x - 15.5f)/15f;
                float dy = (y - 15.5f)/15f;
                float d = (float) Math.hypot(dx,dy);
                if(d < 1f) {
                    float a = (float)Math.pow(Math.cos(d*Math.PI*0.5), 1.5);
                    int al = Math.min(255, Math.max(0,(int)(a * 255)));
                    b.drawPixel(x, y, al | 0xFFFFF000);
                } else b.drawPixel(x, y, 0x00000000);
            }
        }
    }

    /**
     * 48x40 matches the TextureFilm frame used by the visual, and origin (24,2) there sits on this
     * image's trunk centre at the top.
     */
    private static void renderSilhouettePixmap(Pixmap b) {
        b.setBlending(Pixmap.Blending.None);
        int w = 48, h = 40;
        // 基线色调清除
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) b.drawPixel(x, y, 0x00000000);

        // 六个树冠团块：中心x、中心y、半径、波动相位
        float[][] blobs = {
                {24.0f, 18.0f, 14.0f, 0.00f},
                {17.0f, 16.0f, 10.0f, 1.2f},
                {31.0f, 16.0f, 10.0f, 2.7f},
                {19.0f, 25.0f, 9.5f,  3.5f},
                {29.0f, 25.0f, 9.5f,  5.1f},
                {24.0f, 29.0f, 8.5f,  2.1f}
        };

        // Each pixel's alpha combines a trunk band, six canopy blobs and two dimmed spots before
        // it is written.
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                float alpha = 0f;
                float fx = x;
                float fy = y;

                // 树干阴影
                {
                    // The trunk covers rows 1 to 16 (trunkY -1..14). Its half-width grows from 7
                    // px to 13 px and alpha falls off with the square of the offset. E.g. y=9
                    // gives trunkY=7 and halfW=10, so at dx=5 alpha is 0.88*(1-0.25)=0.66.
                    float dx = fx - 24f;
                    float trunkY = fy - 2f;
                    if (trunkY >= -1f && trunkY <= 14f) {
                        float halfW = 6.0f * (Math.max(0, trunkY) / 14f) + 7.0f;
                        if (Math.abs(dx) <= halfW) alpha = 0.88f * (1f - (float)Math.pow(Math.abs(dx)/halfW, 2));
                    }
                }

                // 树冠轮廓
                if (fy - 2f >= 3.0f) {
                    // Only rows from y=5 down are tested. minD is the smallest distance to any
                    // blob divided by its radius, so values below 1 are inside at least one blob.
                    float minD = 999f;
                    for (int i = 0; i < 6; i++) {
                        float dx = fx - blobs[i][0];
                        // Scaling dy by 1.15 makes the blobs slightly flatter vertically.
                        float dy = (fy - blobs[i][1]) * 1.15f;
                        float d = (float) Math.sqrt(dx * dx + dy * dy);
                        // The angle term adds six bumps of up to 0.9 px to each blob radius; each
                        // blob's phase shifts its bumps so the outline does not repeat.
                        float wobble = (float)(Math.sin((float)Math.atan2(dy, dx)*6f + blobs[i][3]) * 0.9f);
                        float normD = d/(blobs[i][2] + wobble);
                        if (normD < minD) minD = normD;
                    }
                    // Up to 0.6 the canopy is a flat 0.72; from 0.6 to 1.15 a smoothstep fades it
                    // out. E.g. minD=0.875 gives t=0.5, smoothstep 0.5 and alpha 0.36.
                    if(minD < 1.15f){
                        float treeAlpha = 0.72f;
                        if(minD > 0.6f){
                            float t = (minD - 0.6f)/(1.15f - 0.6f);
                            treeAlpha *= (1f - (t*t*(3f - 2f*t)));
                        }
                        // Taking the maximum instead of a sum keeps trunk and canopy overlaps from
                        // getting darker than either part.
                        alpha = Math.max(alpha, treeAlpha);
                    }
                }

                // 减淡两处小圆区域
                float[][] lists = {{22, 17, 1.8f}, {27, 21, 1.5f}};
                // Each spot scales alpha by a factor from 0.45 at its centre up to 1 at its radius
                // (1.8 px and 1.5 px). E.g. cd=0 keeps 45% and cd=half the radius keeps about 72%.
                for(float[] v : lists) {
                    float cd = (float) Math.sqrt((fx-v[0])*(fx-v[0]) + (fy-v[1])*(fy-v[1]));
                    if(cd < v[2]) alpha *= (1f - (1f-cd/v[2])*0.55f);
                }

                // Pixels below 0.02 (an alpha byte of about 5) are written as fully clear.
                if (alpha > 0.02f) {
                    int al = Math.min(255, Math.max(0, (int)(alpha * 255f)));
                    b.drawPixel(x, y, (al | 0x0A081600));
                } else b.drawPixel(x, y, 0x00000000);
            }
        }
    }

    /**
     * Stored values are read only when both position keys exist. ensureTreeCoordinates always
     * replaces treeCX and treeCY afterwards, so only treeVisH (when no TreeFeature is found) and
     * treeVisW (when neither a feature nor a 101 tile is found) can outlast this call.
     */
    @Override public void restoreFromBundle(Bundle b) {
        super.restoreFromBundle(b);
        if(b.contains("ts_cx_v5") && b.contains("ts_cy_v6")) {
            treeCX   = b.getFloat("ts_cx_v5");
            treeCY   = b.getFloat("ts_cy_v6");
            treeVisW = b.getFloat("ts_vw");
            treeVisH = b.getFloat("ts_vh");
        }
        ensureTreeCoordinates();
    }

    // 按名称缓存共享纹理，首次创建时绘制
    private static SmartTexture sharedTexture(String key, int w, int h, Consumer<Pixmap> painter) {
        // The cache is keyed by name alone, so size and painter are not compared; a painter change
        // keeps reusing the old texture while an entry with that key exists.
        if (TextureCache.contains(key)) {
            return TextureCache.get(key);
        } else {
            SmartTexture tex = TextureCache.create(key, w, h);
            painter.accept(tex.bitmap);
            return tex;
        }
    }

    @Override
    public Tilemap create() {
        // Removes the previous visual first so each TreeShadow keeps a single live visual.
        if (vis != null && vis.alive) vis.killAndErase();
        // The visual's constructor reads treeCX and treeCY, so they must be current before it
        // runs.
        ensureTreeCoordinates();

        WallSide closest = determineClosestWall();

        // Pixel values at 16 px per tile; e.g. tileX=10, tileW=10, tileY=4 gives (13.2*16, 4.5*16)
        // = (211.2, 72). They only seed the light position until update() computes its own.
        float defaultStartX = (tileX + tileW * 0.32f) * 16;
        float defaultStartY = (tileY + 0.5f) * 16;

        // These must match the 48x40 frame given to TextureFilm in the visual and the loop bounds
        // in renderSilhouettePixmap.
        float silhouetteSizeW = 48;
        float silhouetteSizeH = 40;

        // Every TreeShadow uses the same four cached textures, painted on the first cache miss.
        SmartTexture tscSilhouetteTex = sharedTexture("TreeSilhouetteShadow_v15", (int)silhouetteSizeW, (int)silhouetteSizeH, TreeShadow::paintSilhouette);
        SmartTexture tscBeamTex = sharedTexture("DirectionalGodRay_v12", 64, 128, TreeShadow::paintGodRay);
        SmartTexture tscFlankTex = sharedTexture("TreeFlankShadow_v3", 32, 32, TreeShadow::paintFlank);
        SmartTexture tscRadialSoftGlowTex = sharedTexture("TreeRadialSoftGlow_v2", 32, 32, TreeShadow::paintRadialSoft);

        vis = new DynamicLightShadowVisual(tscSilhouetteTex, tscBeamTex, tscFlankTex, tscRadialSoftGlowTex, this, defaultStartX, defaultStartY, closest);
        return vis;
    }

    /**
     * Distances are in tiles from the tree's tile to each outer row or column. treeCY-0.1 makes a
     * bottom edge like y+1 floor to row y. TOP wins even when it is one tile farther than the
     * nearest wall, and LEFT beats RIGHT on ties. E.g. a 10x10 room at (0,0) with the tree at
     * (2,5) gives dT=4, dB=5, dL=2, dR=7, so LEFT.
     */
    public WallSide determineClosestWall() {
        ensureTreeCoordinates();
        int right  = tileX + tileW - 1;
        int bottom = tileY + tileH - 1;
        int tcx    = (int) Math.floor(treeCX);
        int tcy    = (int) Math.floor(treeCY - 0.1f);
        int dT = tcy - tileY, dB = bottom - tcy, dL = tcx - tileX, dR = right - tcx;
        int minD = Math.min(dT, Math.min(dB, Math.min(dL, dR)));
        if (dT <= minD + 1) return WallSide.TOP;
        if (dL == minD) return WallSide.LEFT;
        if (dR == minD) return WallSide.RIGHT;
        return WallSide.BOTTOM;
    }

    public void ensureTreeCoordinates() {
        TreeFeature tf = findTreeFeature();
        if (tf != null) {
            // The tree type's width takes priority over the feature's tile width when a type is
            // set.
            int w = (tf.treeType != null) ? tf.treeType.width : tf.tileW;
            // E.g. a feature at tileX=12 with width 2 gives treeCX=13, and treeCY is one tile
            // below its top row.
            treeCX   = tf.tileX + w / 2f;
            treeCY   = tf.tileY + 1f;
            treeVisW = w;
            treeVisH = (tf.treeType != null) ? tf.treeType.height : tf.tileH;
            return;
        }
        // The scan skips the outer ring of the room and stops at the first match, so the topmost,
        // then leftmost, 101 tile wins.
        if (Dungeon.level != null && Dungeon.level.map != null) {
            int width = Dungeon.level.width();
            int ty = tileY;
            // 在房间内部查找地形 101 的格子
            for (int y = ty + 1; y < ty + tileH - 1; y++) {
                for (int x = tileX + 1; x < tileX + tileW - 1; x++) {
                    int i = y * width + x;
                    // The index check keeps a room touching the map edge from reading outside the
                    // array.
                    if (i >= 0 && i < Dungeon.level.map.length && Dungeon.level.map[i] == 101) {
                        // Two 101 tiles side by side inside the interior count as one tree two
                        // tiles wide, centred on their shared edge; e.g. x=5 gives treeCX=6, while
                        // a lone tile gives 5.5.
                        if (x + 1 < tileX + tileW - 1 && i + 1 < Dungeon.level.map.length
                                && Dungeon.level.map[i + 1] == 101) {
                            treeCX   = x + 1f;
                            treeVisW = 2f;
                        } else {
                            treeCX   = x + 0.5f;
                            treeVisW = 1f;
                        }
                        treeCY = y + 1f;
                        return;
                    }
                }
            }
        }
        // Last resort is the room centre. The size defaults apply only when the current values are
        // not positive, so sizes from the constructor or bundle are kept.
        treeCX = tileX + tileW / 2f;
        treeCY = tileY + tileH / 2f;
        if (treeVisW <= 0) treeVisW = 2f;
        if (treeVisH <= 0) treeVisH = 2.5f;
    }

    /**
     * Only the feature's top-left tile is tested against the room rectangle, and customWalls are
     * searched before customTiles. The first match is returned. The visual calls this several
     * times per frame.
     */
    public TreeFeature findTreeFeature() {
        if (Dungeon.level == null) return null;
        if (Dungeon.level.customWalls != null) {
            for (CustomTilemap ct : Dungeon.level.customWalls) {
                if (ct instanceof TreeFeature) {
                    TreeFeature tf = (TreeFeature) ct;
                    if (tf.tileX >= tileX && tf.tileX < tileX + tileW
                            && tf.tileY >= tileY && tf.tileY < tileY + tileH) return tf;
                }
            }
        }
        if (Dungeon.level.customTiles != null) {
            for (CustomTilemap ct : Dungeon.level.customTiles) {
                if (ct instanceof TreeFeature) {
                    TreeFeature tf = (TreeFeature) ct;
                    if (tf.tileX >= tileX && tf.tileX < tileX + tileW
                            && tf.tileY >= tileY && tf.tileY < tileY + tileH) return tf;
                }
            }
        }
        return null;
    }

    /**
     * These keys must match the ones read in restoreFromBundle.
     */
    @Override public void storeInBundle(Bundle b) {
        super.storeInBundle(b);
        b.put("ts_cx_v5", treeCX);
        b.put("ts_cy_v6", treeCY);
        b.put("ts_vw", treeVisW);
        b.put("ts_vh", treeVisH);
    }

    /**
     * A one-cell Tilemap that shows the silhouette frame, rotated and scaled toward the light. It
     * adds beam, glow, mote and flank quads drawn directly through NoosaScript in world pixels.
     */
    public static class DynamicLightShadowVisual extends Tilemap {

        /**
         * Seconds into the light cycle; advanced by frame time and reset from the wall clock every
         * 5 s.
         */
        private float time = 0;

        /**
         * Fades between 0 and 1 depending on whether the hero is in the room; it scales every
         * alpha drawn here.
         */
        private float playerIntensity = 1.0f;

        private final TreeShadow parent;

        private float baseLightX, baseLightY;

        /**
         * World-pixel position of the light source where the beam and motes start; update() sets
         * it each frame while visible.
         */
        private float curLightX = 0, curLightY = 0;

        /**
         * Sun tint recomputed from the elevation each update and used for the beam, glow and
         * motes.
         */
        private float currentSunR = 1.0f,
                currentSunG = 0.94f,
                currentSunB = 0.70f;

        /**
         * Ranges from 0.5 to 1 once update() has run.
         */
        private float currentElevation = 0.5f;
        /**
         * Reused for the identity model matrix so draws do not allocate.
         */
        private final float[] scratchMatrix = new float[16];

        /**
         * distNorm is the position along the beam path from 0 to 1 and wraps. lateralNorm is the
         * sideways placement in [-0.95, 0.95). The remaining fields drive sway, bob and twinkle.
         */
        public static class SunMote {
            float distNorm;
            float lateralNorm;
            float speed;
            float lateralSpeed;
            float lateralAmp;
            float bobSpeed;
            float bobAmp;
            float size;
            float phase;
            float twinkleSpeed;
        }
        private final ArrayList<SunMote> motes = new ArrayList<>();

        private float syncTimer = 0f;

        public static class ObstacleItem {
            float x, y, radius;
        }
        private final ArrayList<ObstacleItem> secondaryObstacles = new ArrayList<>();
        /**
         * Makes the obstacle scan run once per visual, on the first update where a level exists.
         */
        private boolean obstaclesScanned = false;

        private final SmartTexture solidWhiteTex;

        private final SmartTexture naturalBeamTex;
        private final SmartTexture flankTex;
        private final SmartTexture radialSoftTex;

        /**
         * Each buffer holds four vertices of (x, y, u, v), 16 floats. They are direct and in
         * native byte order for handing to OpenGL, and quadBuf is refilled before each use.
         */
        private final FloatBuffer beamQuadBuf;
        private final FloatBuffer leftFlankBuf;
        private final FloatBuffer rightFlankBuf;
        private final FloatBuffer quadBuf;

        /**
         * World-pixel base point of the tree, refreshed every update from the feature or from the
         * parent's coordinates.
         */
        private float treeBottomCenterX, treeBottomCenterY;
        private final float roomCenterX, roomCenterY;
        private final Halo wallGlow;

        private final WallSide side;

        public DynamicLightShadowVisual(SmartTexture tex, SmartTexture beamTex, SmartTexture flankTexRef, SmartTexture softTex, TreeShadow parent, float cx, float cy, WallSide sideProvided) {
            // A single 48x40 frame covers the whole silhouette texture.
            super(tex, new TextureFilm(tex, 48, 40));
            this.parent = parent;
            this.baseLightX  = cx;
            this.baseLightY  = cy;
            this.side        = sideProvided;

            this.naturalBeamTex = beamTex;
            this.flankTex       = flankTexRef;
            this.radialSoftTex  = softTex;

            treeBottomCenterX = parent.treeCX * 16f;
            treeBottomCenterY = parent.treeCY * 16f;
            roomCenterX = (parent.tileX + parent.tileW / 2f) * 16f;
            roomCenterY = (parent.tileY + parent.tileH / 2f) * 16f;

            // One cell showing frame 0.
            map(new int[]{0}, 1);
            // The pivot sits on the trunk centre near the top of the silhouette, and x and y
            // offset the sprite so that pivot lands on the tree base; rotation and scale then
            // happen around the trunk.
            origin.set(24f, 2f);
            x = treeBottomCenterX - 24f;
            y = treeBottomCenterY - 2f;
            this.wallGlow = null;

            solidWhiteTex = TextureCache.createSolid(0xFFFFFFFF);
            beamQuadBuf  = ByteBuffer.allocateDirect(16 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
            leftFlankBuf = ByteBuffer.allocateDirect(16 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
            rightFlankBuf= ByteBuffer.allocateDirect(16 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
            quadBuf      = ByteBuffer.allocateDirect(16 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();

            // Until the first visible update, the light stays at the default start point passed in
            // by create().
            curLightX = baseLightX;
            curLightY = baseLightY;
            syncWithRealTime();

            // randomRange takes the range first and the minimum second; e.g. speed
            // randomRange(9,7) lies in [7,16) px/s and size randomRange(0.8,1.3) in [1.3,2.1) px.
            for (int i = 0; i < 32; i++) {
                SunMote m = new SunMote();
                m.distNorm   = Random.Float();
                m.lateralNorm= (Random.Float() - 0.5f) * 1.9f;
                m.speed      = randomRange(9.0f, 7.0f);
                m.lateralSpeed = randomRange(1.1f, 0.5f);
                m.lateralAmp = randomRange(3.0f, 2.5f);
                m.bobSpeed   = randomRange(1.2f, 0.8f);
                m.bobAmp     = randomRange(1.6f, 1.2f);
                m.size       = randomRange(0.8f, 1.3f);
                // A random phase of up to about one full turn keeps the motes from swaying and
                // twinkling in step.
                m.phase      = Random.Float() * 6.28f;
                m.twinkleSpeed = randomRange(2.0f, 1.5f);
                motes.add(m);
            }
        }

        // 按现实时间（分钟对 12 取模）同步光照周期
        public void syncWithRealTime() {
            // Any exception leaves the current time unchanged.
            try {
                Calendar c = Calendar.getInstance();
                int realMinutes = c.get(Calendar.MINUTE);
                int realSeconds = c.get(Calendar.SECOND);
                int realMillis  = c.get(Calendar.MILLISECOND);
                // Only the minute modulo 12 counts, so the value repeats every 720 s, matching
                // cycleDuration in update(); e.g. 37 min 20.5 s gives 1*60+20+0.5 = 80.5.
                float baseSeconds = (realMinutes % 12) * 60f + realSeconds;
                this.time = baseSeconds + realMillis / 1000f;
            } catch (Exception ignored) {}
        }

        private static float randomRange(float range, float min) {
            return Random.Float() * range + min;
        }

        /**
         * Records pixel-space circles for interior tiles with terrain 15 (radius 5), terrain 2
         * (radius 3.5) or a non-empty heap (radius 4).
         */
        private void scanSecondaryObstacles() {
            if (Dungeon.level == null) return;
            // Clearing first keeps a repeated scan from adding duplicates.
            secondaryObstacles.clear();
            int width = Dungeon.level.width();
            for (int y = parent.tileY + 1; y < parent.tileY + parent.tileH - 1; y++) {
                for (int x = parent.tileX + 1; x < parent.tileX + parent.tileW - 1; x++) {
                    // Skips a block around the tree; e.g. treeCX=13, treeCY=5 gives row
                    // floor(4.5)=4, so columns 12 to 14 and rows 3 to 5 are left out.
                    if (Math.abs(x - parent.treeCX) < 1.2f && Math.abs(y - Math.floor(parent.treeCY - 0.5f)) < 1.2f) continue;
                    int idx = y * width + x;
                    boolean block = false;
                    float r = 4f;
                    int tId = Dungeon.level.map[idx];
                    if (tId == 15) { block = true; r = 5f; }
                    else if (tId == 2) { block = true; r = 3.5f; }
                    else {
                        Heap heap = Dungeon.level.heaps.get(idx);
                        if (heap != null && !heap.isEmpty()) block = true;
                    }
                    if (block) {
                        ObstacleItem item = new ObstacleItem();
                        // Obstacles sit at tile centres in world pixels.
                        item.x = (x + 0.5f) * 16f;
                        item.y = (y + 0.5f) * 16f;
                        item.radius = r;
                        secondaryObstacles.add(item);
                    }
                }
            }
            // Set even when nothing is found, so the scan is not repeated.
            obstaclesScanned = true;
        }

        private void drawDirectionalGodRay() {
            NoosaScript s = NoosaScript.get();
            naturalBeamTex.bind();
            // An identity model matrix means the quad vertices are used directly as world pixels.
            Matrix.setIdentity(scratchMatrix);
            s.uModel.valueM4(scratchMatrix);

            float elev = currentElevation;
            // Elevation 0.5 to 1 gives brightness 0.34 to 0.40, then scaled by playerIntensity.
            float baseBrightnessFactor = 0.28f + elev * 0.12f;
            float finalBrightnessMultiplier = baseBrightnessFactor * playerIntensity;

            // Tints the texture with the sun colour and sets its alpha, with no additive colour
            // offset.
            s.lighting(currentSunR, currentSunG, currentSunB, finalBrightnessMultiplier, 0, 0, 0, 0);
            s.camera(Camera.main);
            Blending.setLightMode();
            s.drawQuad(beamQuadBuf);

            radialSoftTex.bind();
            float headGlowIntensity = 0.22f * playerIntensity;
            s.lighting(currentSunR, currentSunG, currentSunB, headGlowIntensity, 0, 0, 0, 0);
            // fillRotatedQuad takes half-extents, so the head glow is a 96x32 px unrotated oval
            // centred 8 px below the light point.
            float headR = 48f, headH = 16f;
            fillRotatedQuad(quadBuf, curLightX, curLightY + 8f, headR, headH, 0f);
            s.drawQuad(quadBuf);

            // Restores normal blending so later draws are not lit additively.
            Blending.setNormalMode();
        }

        private void drawFlankShadows() {
            NoosaScript s = NoosaScript.get();
            flankTex.bind();
            s.camera(Camera.main);
            Matrix.setIdentity(scratchMatrix);
            s.uModel.valueM4(scratchMatrix);

            Blending.setNormalMode();
            // The same flank texture is drawn twice with a dark tint; the right flank is slightly
            // more opaque. Its quads come from updateFlankShadowMeshes in update().
            s.lighting(0.04f, 0.03f, 0.08f, 0.78f * playerIntensity, 0, 0, 0, 0);
            s.drawQuad(leftFlankBuf);

            s.lighting(0.04f, 0.03f, 0.08f, 0.88f * playerIntensity, 0, 0, 0, 0);
            s.drawQuad(rightFlankBuf);
        }

        private void drawSunMotes() {
            if (motes.isEmpty()) return;
            NoosaScript s = NoosaScript.get();
            radialSoftTex.bind();
            s.camera(Camera.main);
            Matrix.setIdentity(scratchMatrix);
            s.uModel.valueM4(scratchMatrix);

            // The motes drift along the line from the light toward a point 2 px left and 14 px
            // above the tree base, continuing 110 px past it like the beam.
            float targetX = treeBottomCenterX - 2f;
            float targetY = treeBottomCenterY - 14f;
            float dx = targetX - curLightX;
            float dy = targetY - curLightY;

            float dist = (float) Math.hypot(dx, dy);
            // The clamp keeps a coincident light and target from dividing by zero.
            if (dist < 1f) dist = 1f;
            float nx = dx / dist;
            float ny = dy / dist;
            // (px, nx) is the unit vector perpendicular to the path and carries the sideways
            // offsets.
            float px = -ny;
            float totalTravelDist = dist + 110f;

            for (SunMote m : motes) {
                // Speed is in pixels per second, normalised by the path length; e.g. a 200 px path
                // at 10 px/s and 0.016 s per frame moves 0.0008 per frame. Subtracting 1 wraps a
                // mote back to the start.
                m.distNorm += (m.speed * Game.elapsed) / totalTravelDist;
                if (m.distNorm > 1.0f) m.distNorm -= 1.0f;

                float currentDist = m.distNorm * totalTravelDist;
                float progress = currentDist / totalTravelDist;

                float waveOffset = (float)Math.sin(time * m.lateralSpeed + m.phase) * m.lateralAmp;
                float effectiveLateralFanNorm = 0.78f;
                // The fan widens from 44 px to 90 px along the path, the same widths as the beam
                // mesh. With lateralNorm up to 0.95 and the 0.78 factor, offsets reach about ±33
                // px near the light and ±67 px at the far end.
                float baseLateralShift = (progress * 46f) + 44f;

                float currentLateral = m.lateralNorm * baseLateralShift * effectiveLateralFanNorm + waveOffset;

                float verticalOffset = (float)Math.cos(time * m.bobSpeed + m.phase * 1.5f) * m.bobAmp;

                float finalX = curLightX + nx * currentDist + px * currentLateral;
                float finalY = curLightY + ny * currentDist + nx * currentLateral + verticalOffset;

                float twinkle = 0.75f + 0.25f * (float)Math.sin(time * m.twinkleSpeed + m.phase);
                // sin(progress*pi) is zero at both ends, so motes fade out before wrapping and
                // fade in after.
                float edgeFade = (float)Math.sin(progress * Math.PI);

                // Alpha peaks at 0.35 and drops as low as 0.26 from twinkle alone.
                float finalAlpha = 0.35f * edgeFade * twinkle * playerIntensity;

                if (finalAlpha > 0.02f) {
                    s.lighting(currentSunR, currentSunG * 0.92f, currentSunB * 0.60f, finalAlpha, 0, 0, 0, 0);

                    // Each mote is an axis-aligned square of m.size pixels with its top-left at
                    // the computed point.
                    quadBuf.position(0);
                    float sz = m.size;
                    quadBuf.put(finalX).put(finalY).put(0f).put(0f);
                    quadBuf.put(finalX + sz).put(finalY).put(1f).put(0f);
                    quadBuf.put(finalX + sz).put(finalY + sz).put(1f).put(1f);
                    quadBuf.put(finalX).put(finalY + sz).put(0f).put(1f);
                    quadBuf.position(0);

                    // Blending is switched per mote so normal mode is active again after every
                    // draw.
                    Blending.setLightMode();
                    s.drawQuad(quadBuf);
                    Blending.setNormalMode();
                }
            }
        }

        /**
         * width and height are half-extents. The corners (±width, ±height) are rotated by
         * rotationAngle degrees around (cx, cy), with u and v running 0 to 1 across the unrotated
         * corners. E.g. angle 90 moves corner (-w,-h) to (h,-w). The position is reset so drawQuad
         * reads from the first vertex.
         */
        private static void fillRotatedQuad(FloatBuffer buf, float cx, float cy, float width, float height, float rotationAngle) {
            float rad = (float) Math.toRadians(rotationAngle);
            float cos = (float) Math.cos(rad);
            float sin = (float) Math.sin(rad);

            float x1 = -width * cos - (-height * sin);
            float y1 =  -width * sin + (-height * cos);
            float x2 = width * cos - (-height * sin);
            float y2 =  width * sin + (-height * cos);
            float x3 = width * cos - height * sin;
            float y3 =  width * sin + height * cos;
            float x4 = -width * cos - height * sin;
            float y4 =  -width * sin + height * cos;

            buf.position(0);
            buf.put(cx + x1).put(cy + y1).put(0f).put(0f);
            buf.put(cx + x2).put(cy + y2).put(1f).put(0f);
            buf.put(cx + x3).put(cy + y3).put(1f).put(1f);
            buf.put(cx + x4).put(cy + y4).put(0f).put(1f);
            buf.position(0);
        }

        /**
         * Builds a trapezoid from the light along the unit direction (nx, ny): the near edge spans
         * ±44 px and the far edge ±90 px, 110 px beyond the target. u runs across the beam and v
         * from the light (0) to the far end (1), matching the texture's top fade-in and tail
         * fade-out. lightToTreeDist must not be zero; update() clamps it to at least 1.
         */
        private void updateDirectionalGodRayMesh(float dx, float dy, float lightToTreeDist) {
            float nx = dx / lightToTreeDist;
            float ny = dy / lightToTreeDist;

            float px = -ny;

            float startWidth = 44f;
            float spreadWidth = 90f;

            float obstacleExtraReach = 110.0f;
            float totalLen = lightToTreeDist + obstacleExtraReach;

            float ex = curLightX + nx * totalLen;
            float ey = curLightY + ny * totalLen;

            float startExpandX = px * startWidth;
            float startExpandY = nx * startWidth;

            float headExpandX = px * spreadWidth;
            float headExpandY = nx * spreadWidth;

            beamQuadBuf.position(0);
            beamQuadBuf.put(curLightX - startExpandX).put(curLightY - startExpandY).put(0f).put(0f);
            beamQuadBuf.put(curLightX + startExpandX).put(curLightY + startExpandY).put(1f).put(0f);
            beamQuadBuf.put(ex + headExpandX).put(ey + headExpandY).put(1f).put(1f);
            beamQuadBuf.put(ex - headExpandX).put(ey - headExpandY).put(0f).put(1f);
            beamQuadBuf.position(0);
        }

        /**
         * dx is scaled by 60 px and clamped to ±1. The left and right formulas mirror each other
         * with the sign flipped, so the side away from the light gets the longer, wider shadow.
         * E.g. dx=30 and reach 1 give left 9.8 by 13.05 and right 27.5 by 41.65 (half-extents).
         */
        private void updateFlankShadowMeshes(float dx, float dy, float angle, float reachFactor) {
            float normalizedDirX = dx / 60f;
            float stretchDirFactor = Math.max(-1.0f, Math.min(1.0f, normalizedDirX));

            float elongationLen, elongationTip;

            if (stretchDirFactor >= 0) {
                elongationLen = 14f * Math.max(0.28f, 1.0f - stretchDirFactor * 0.60f) * (2.0f - reachFactor);
                elongationTip = 18f * (0.85f - stretchDirFactor * 0.25f) * reachFactor;
            } else {
                elongationLen = 22f * (1.0f - stretchDirFactor * 0.50f) * reachFactor;
                elongationTip = 34f * (1.0f - stretchDirFactor * 0.45f) * reachFactor;
            }

            // The left flank is anchored 9 px left and 1 px above the tree base and turns with
            // 0.65 of the silhouette angle; the right is anchored 12 px right and 6 px below and
            // turns with 1.15 of it.
            float exactStartX = treeBottomCenterX - 9f;
            float exactStartY = treeBottomCenterY - 1f;
            float bundleAngle = -angle * 0.65f;
            fillRotatedQuad(leftFlankBuf, exactStartX, exactStartY, elongationLen, elongationTip, bundleAngle);

            float rightMaxW;
            float rightBaseFatten;

            if (stretchDirFactor >= 0) {
                rightBaseFatten = 22f * (1.0f + stretchDirFactor * 0.50f) * reachFactor;
                rightMaxW = (1.0f + stretchDirFactor * 0.45f) * 34f * reachFactor;
            } else {
                rightBaseFatten = 14f * Math.max(0.28f, 1.0f + stretchDirFactor * 0.60f) * (2.0f - reachFactor);
                rightMaxW       = 18f * (0.85f + stretchDirFactor * 0.25f) * reachFactor;
            }

            float rightStartX = treeBottomCenterX + 12f;
            float rightStartY = treeBottomCenterY + 6f;
            float rightBundleAngle = -angle * 1.15f;
            fillRotatedQuad(rightFlankBuf, rightStartX, rightStartY, rightBaseFatten, rightMaxW, rightBundleAngle);
        }

        @Override public Camera camera() { return Camera.main; }

        @Override
        public void destroy() {
            super.destroy();
            if (wallGlow != null) wallGlow.killAndErase();
        }

        @Override
        public NoosaScript script() {
            return NoosaScript.get();
        }

        @Override
        public void draw() {
            // Nothing is drawn while faded out. Beam and motes go beneath the silhouette and
            // flanks, and the silhouette and flanks appear only when a TreeFeature exists.
            if (playerIntensity <= 0.005f) return;

            drawDirectionalGodRay();

            drawSunMotes();

            if (parent.findTreeFeature() != null) {
                Blending.setNormalMode();
                super.draw();
                drawFlankShadows();
            }
        }

        @Override
        public void update() {
            super.update();
            // time grows with frame time between the 5-second clock syncs below.
            time += Game.elapsed;

            if (!obstaclesScanned && Dungeon.level != null) scanSecondaryObstacles();

            // With a feature present, the parent's position and width are overwritten every frame,
            // while treeVisH is left as it was.
            TreeFeature tf = parent.findTreeFeature();
            if (tf != null) {
                int treeW = (tf.treeType != null) ? tf.treeType.width : tf.tileW;
                treeBottomCenterX = (tf.tileX + treeW / 2f) * 16f;
                treeBottomCenterY = (tf.tileY + 1f) * 16f;

                parent.treeCX   = tf.tileX + treeW / 2f;
                parent.treeCY   = tf.tileY + 1f;
                parent.treeVisW = treeW;
                // The base light sits 48 px left of the tree and 0.4 tile below the room's top
                // edge.
                baseLightX = treeBottomCenterX - 48f;
                baseLightY = (parent.tileY + 0.4f) * 16f;
            } else {
                parent.ensureTreeCoordinates();
                treeBottomCenterX = parent.treeCX * 16f;
                treeBottomCenterY = parent.treeCY * 16f;
                baseLightX = treeBottomCenterX - 48f;
                baseLightY = (parent.tileY + 0.4f) * 16f;
            }

            boolean playerInside = false;
            int hx = 0, hy = 0;
            if (Dungeon.hero != null && Dungeon.level != null) {
                int heroPos = Dungeon.hero.pos;
                int lw = Dungeon.level.width();
                // Splits the hero cell index into column and row; e.g. width 32 and pos 100 give
                // (4, 3).
                hx = heroPos % lw;
                hy = heroPos / lw;
                // The test includes the room's outer ring of tiles.
                playerInside = (hx >= parent.tileX && hx < parent.tileX + parent.tileW && hy >= parent.tileY && hy < parent.tileY + parent.tileH);

                if (playerInside) {
                    // 玩家在房间内时整间房可见
                    boolean mapChanged = false;
                    // Marks every tile of the rectangle as seen, visited and mapped. The fog
                    // update runs only when a tile actually changed, so a fully revealed room
                    // costs no fog refresh.
                    for (int y = parent.tileY; y < parent.tileY + parent.tileH; y++) {
                        for (int x = parent.tileX; x < parent.tileX + parent.tileW; x++) {
                            int i = y * Dungeon.level.width() + x;
                            // Skips indexes outside the level when the rectangle reaches past the
                            // map.
                            if (i < 0 || i >= Dungeon.level.length()) continue;
                            if (!Dungeon.level.heroFOV[i] || !Dungeon.level.visited[i]) {
                                Dungeon.level.heroFOV[i] = true;
                                Dungeon.level.visited[i]  = true;
                                Dungeon.level.mapped[i]   = true;
                                mapChanged = true;
                            }
                        }
                    }
                    if (mapChanged) {
                        GameScene.updateFog(parent.tileX, parent.tileY, parent.tileW, parent.tileH);
                    }
                }
            }

            syncTimer += Game.elapsed;
            // Every 5 s the time is reset from the wall clock, which corrects frame-time drift and
            // may make the cycle jump slightly.
            if (syncTimer >= 5.0f) {
                syncTimer = 0f;
                syncWithRealTime();
            }

            // Fades in at 2.5 per second (0 to 1 in 0.4 s) and out at 2 per second (1 to 0 in 0.5
            // s), clamped at the target.
            float targetIntensity = playerInside ? 1.0f : 0.0f;
            if (playerIntensity < targetIntensity) {
                playerIntensity = Math.min(targetIntensity, playerIntensity + Game.elapsed * 2.5f);
            } else if (playerIntensity > targetIntensity) {
                playerIntensity = Math.max(targetIntensity, playerIntensity - Game.elapsed * 2.0f);
            }

            // When faded out, the silhouette alpha goes to zero, the tree's sun light is set to 0
            // and the geometry is not rebuilt.
            if (playerIntensity <= 0.005f) {
                am = 0.0f;
                if (wallGlow != null) wallGlow.visible = false;
                TreeFeature tfLightReset = parent.findTreeFeature();
                if (tfLightReset != null) {
                    tfLightReset.setLightIntensity(0);
                }
                return;
            }

            // The light is fixed 26 px right of the tree base and 0.7 tile above the room's top
            // edge; e.g. tileY=4 gives y=52.8.
            float fixedRelativeX = treeBottomCenterX + 26f;
            float fixedRelativeY = (parent.tileY - 0.70f) * 16f;
            curLightX = fixedRelativeX;
            curLightY = fixedRelativeY;

            float cycleDuration = 720f; // 720 秒一个周期
            float phase = (time % cycleDuration) / cycleDuration;
            float angle = phase * (float)(Math.PI * 2);
            // 1-|sin(angle-pi/2)| equals 1-|cos(angle)|, so elevation peaks at 1 twice per cycle
            // (at 180 s and 540 s) and bottoms at 0.5 at 0 s and 360 s.
            float elevFactor = 1.0f - Math.abs((float)Math.sin(angle - Math.PI * 0.5));
            currentElevation = elevFactor * 0.50f + 0.50f;

            // Higher sun is whiter: elevation 1 gives green 0.98 and blue 0.90, while elevation
            // 0.5 gives 0.87 and 0.675.
            currentSunR = 1.00f;
            currentSunG = 0.76f + 0.22f * currentElevation;
            currentSunB = 0.45f + 0.45f * currentElevation;

            // The vector runs from the light to the beam target 2 px left and 14 px above the tree
            // base.
            float currentTargetX = treeBottomCenterX - 2f - curLightX;
            float currentTargetY = treeBottomCenterY - 14f - curLightY;

            double stablePathDist = Math.hypot(currentTargetX, currentTargetY);
            float lightToTreeDist = (float) stablePathDist;
            // The clamp keeps the mesh code from dividing by zero.
            if (lightToTreeDist < 1f) lightToTreeDist = 1f;

            // atan2 takes x first, so the angle is measured from straight down; a target directly
            // below the light gives 0 degrees, and a light 26 px to the right gives a negative
            // angle.
            float screenAngle = (float) Math.toDegrees(Math.atan2(currentTargetX, currentTargetY));

            // Keeps the silhouette pivot on the tree base every frame, since the base can move
            // with the feature.
            this.x = treeBottomCenterX - 24f;
            this.y = treeBottomCenterY - 2f;
            this.angle = -screenAngle;

            // E.g. treeVisW=2 gives width scale 1.5, and height 1.5*0.75=1.125 at elevation 1 or
            // 1.5*1.025 about 1.54 at elevation 0.5, so a lower sun stretches the shadow. The max
            // keeps the width scale at least 1.
            float startRadius = parent.treeVisW / 2f;
            float maxBeamWidth   = Math.max(1f, startRadius * 1.5f);
            float maxBeamHeight  = maxBeamWidth * ((1.0f - currentElevation) * 0.55f + 0.75f);

            this.scale.set(maxBeamWidth, maxBeamHeight);
            this.am = playerIntensity;

            TreeFeature finalTf = parent.findTreeFeature();
            if (finalTf != null) {
                // The direction from a point one tile above the tree base toward the light is
                // divided by the beam path length, not by its own length.
                float streamNormX = (curLightX - treeBottomCenterX) / lightToTreeDist;
                float streamNormY = (curLightY - (treeBottomCenterY - 16f)) / lightToTreeDist;
                finalTf.updateSunLighting(streamNormX, streamNormY,
                        currentSunR, currentSunG, currentSunB,
                        currentElevation, playerIntensity);
            }

            // The meshes are rebuilt every visible frame because the tree and light can move; the
            // draw methods only read these buffers.
            updateDirectionalGodRayMesh(currentTargetX, currentTargetY, lightToTreeDist);

            float currentReachFactor = 1.0f;
            // The reach factor is 1 here, so the (2 - reachFactor) terms in the flank formulas
            // also equal 1.
            updateFlankShadowMeshes(currentTargetX, currentTargetY, screenAngle, currentReachFactor);
        }
    }
}
