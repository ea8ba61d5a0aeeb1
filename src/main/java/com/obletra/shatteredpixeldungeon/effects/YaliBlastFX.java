/*
 * Draws a short radial blast, or a trail of exhaust puffs behind a moving visual, as batches of
 * coloured quads through a shared shader. A blast starts in show, which snapshots the 3x3 field of
 * view and the visible victim sprites on the calling thread, then builds the effect on the render
 * thread. Exhaust starts in exhaust and follows its bike visual until that visual goes away. Each
 * update advances time and refreshes the frame, upload or uploadExhaust packs it into a direct
 * float buffer, and draw hands that buffer to the shader.
 */
package com.obletra.shatteredpixeldungeon.effects;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.obletra.shatteredpixeldungeon.weather.visual.SnowScript;
import com.watabou.glwrap.Blending;
import com.watabou.glwrap.Matrix;
import com.watabou.noosa.Camera;
import com.watabou.noosa.Game;
import com.watabou.noosa.Visual;
import com.watabou.utils.Random;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * 放射冲击波特效（也用于载具尾气）。
 * 静态 {@link #show} 在调用线程快照格子 + char，再投递渲染线程构造。
 */
public class YaliBlastFX extends Visual {

    private com.obletra.shatteredpixeldungeon.effects.YaliBlastRaster raster;
    private float time;
    private CharSprite[] hitSprites = new CharSprite[0];
    /**
     * Per-sprite flash phase, parallel to hitSprites: 0 not yet tinted, 1 tinted white, 3 finished
     * and never touched again.
     */
    private int[] flashState = new int[0];

    private Visual bike;
    private float exSx, exSy, exVx;

    private FloatBuffer vertices;
    private int quadCount;
    /**
     * Buffer capacity in quads; zero means no buffer has been allocated yet.
     */
    private int maxQuads = 0;
    private final float[] matrix = new float[16];

    public YaliBlastFX() {
        super(0, 0, 0, 0);
    }

    /**
     * Exhaust mode leaves raster null, which is what sends update down the exhaust branch.
     */
    public static YaliBlastFX exhaust(Visual bike, float sx, float sy, float vx) {
        YaliBlastFX f = new YaliBlastFX();
        f.bike = bike;
        f.exSx = sx;
        f.exSy = sy;
        f.exVx = vx;
        f.time = 0;
        f.uploadExhaust();
        return f;
    }

    private void ensure(int quads) {
        if (quads > maxQuads) {
            // Grows to at least 256 quads and at least doubles. First call with 10 quads gives
            // 256, so 256*32*4 = 32768 bytes, since each quad is 4 vertices of 8 floats; a later
            // request for 300 gives 512.
            maxQuads = Math.max(quads, Math.max(256, maxQuads * 2));
            vertices = ByteBuffer.allocateDirect(maxQuads * 32 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        }
        // Rewinds the buffer even when no reallocation happens, so quads are written from the
        // start.
        vertices.clear();
    }

    // 每个顶点：x, y, u, v, r, g, b, a
    private void quad(float qx, float qy, float w, float h, float r, float g, float b, float a) {
        // Corners go counter-clockwise from (qx,qy), with UVs spanning 0..1 across the quad.
        vertices.put(qx).put(qy).put(0).put(0).put(r).put(g).put(b).put(a);
        vertices.put(qx + w).put(qy).put(1).put(0).put(r).put(g).put(b).put(a);
        vertices.put(qx + w).put(qy + h).put(1).put(1).put(r).put(g).put(b).put(a);
        vertices.put(qx).put(qy + h).put(0).put(1).put(r).put(g).put(b).put(a);
    }

    private void restoreSprites() {
        for (int i = 0; i < hitSprites.length; i++) {
            if (flashState[i] == 1 && hitSprites[i] != null) {
                unflash(hitSprites[i]);
            }
            // Every entry ends in state 3, so a later updateFlashes cannot tint again after a
            // kill.
            flashState[i] = 3;
        }
    }

    // ---------- 异步构造入口（静态） ----------

    /**
     * 以 (centerCell) 为中心生成一次放射冲击波。
     * 游戏状态快照在调用线程完成，随后投递到渲染线程构造 raster 并入场。
     */
    public static void show(int centerCell, int width, List<Char> victims) {
        final int w = Dungeon.level.width();
        final int h = Dungeon.level.height();
        final int cx = centerCell % w;
        final int cy = centerCell / w;

        final boolean[] fov = new boolean[9];
        boolean any = false;
        for (int oy = -1; oy <= 1; oy++) {
            for (int ox = -1; ox <= 1; ox++) {
                int nx = cx + ox, ny = cy + oy;
                boolean f = nx >= 0 && nx < w && ny >= 0 && ny < h
                        && Dungeon.level.heroFOV[ny * w + nx];
                // Row-major 3x3 index: (-1,-1) maps to 0, the centre to 4 and (+1,+1) to 8.
                fov[(oy + 1) * 3 + (ox + 1)] = f;
                if (f) any = true;
            }
        }
        // No cell of the 3x3 area is visible to the hero, so nothing is shown or flashed.
        if (!any) return;

        ArrayList<CharSprite> ss = new ArrayList<>();
        for (Char v : victims) {
            CharSprite sp = v.sprite;
            if (sp != null && Dungeon.level.heroFOV[v.pos]) ss.add(sp);
        }
        final CharSprite[] sprites = ss.toArray(new CharSprite[0]);
        // 格子中心像素坐标，每格 16 像素
        final int px = cx * 16 + 8;
        final int py = cy * 16 + 8;
        // The seed is drawn here, with the other snapshots, before the hand-off to the render
        // thread.
        final long seed = Random.Long();

        // The raster and scene insertion happen on the render thread, using only the captured
        // copies.
        Game.runOnRenderThread(() -> {
            YaliBlastFX fx = new YaliBlastFX();
            fx.resetBlast(px, py, width, seed, fov, sprites);
            GameScene.effect(fx);
        });
    }

    private static void unflash(CharSprite sp) {
        Char ch = sp.ch;
        if (ch != null && ch.isAlive()) {
            sp.resetColor();
        } else {
            // 已死亡：仅复位颜色分量
            sp.bm = 1f; sp.gm = 1f; sp.rm = 1f;
            sp.ba = 0f; sp.ga = 0f; sp.ra = 0f;
        }
    }

    private void updateFlashes() {
        for (int i = 0; i < hitSprites.length; i++) {
            if (hitSprites[i] == null || flashState[i] == 3) continue;
            // The sprite has left the scene, so it is retired without being touched.
            if (hitSprites[i].parent == null) {
                flashState[i] = 3;
                continue;
            }
            // White tint lasts while time is under 0.06 seconds; the first update at or after that
            // restores the colour.
            if (time < 0.06f) {
                hitSprites[i].tint(0xFFFFFF, 1f);
                flashState[i] = 1;
            } else {
                unflash(hitSprites[i]);
                flashState[i] = 3;
            }
        }
    }

    private void upload() {
        int n = raster.count;
        if (n == 0) {
            quadCount = 0;
            return;
        }
        ensure(n);
        double[] o = raster.out;
        for (int i = 0; i < n; i++) {
            // Each raster entry is 8 doubles: x, y, width, height, r, g and b in 0..255, then
            // alpha, which is scaled by am.
            int b = i * 8;
            quad((float) o[b], (float) o[b+1], (float) o[b+2], (float) o[b+3],
                 (float) (o[b+4] / 255.0), (float) (o[b+5] / 255.0), (float) (o[b+6] / 255.0),
                 am * (float) o[b + 7]);
        }
        // Rewinds so draw reads from the first vertex.
        vertices.position(0);
        quadCount = n;
    }

    /**
     * Holds x,y pairs; the count returned by exhaust says how many pairs are valid.
     */
    private final int[] exOut = new int[64];

    private void uploadExhaust() {
        int n = com.obletra.shatteredpixeldungeon.effects.YaliBlastRaster.exhaust(time, exSx, exSy, exVx, exOut);
        if (n == 0) {
            quadCount = 0;
            return;
        }
        ensure(n);
        for (int i = 0; i < n; i++) {
            // Each puff is a 3x3-pixel square in one fixed colour, with alpha scaled by am.
            quad(exOut[i*2], exOut[i*2+1], 3f, 3f,
                 0.54901963f, 0.54901963f, 0.5803922f, 0.6f * am);
        }
        vertices.position(0);
        quadCount = n;
    }

    @Override
    public Camera camera() {
        return Camera.main != null ? Camera.main : super.camera();
    }

    @Override
    public void destroy() {
        // Runs before the arrays are replaced, so a sprite still tinted white gets its colour
        // back.
        restoreSprites();
        super.destroy();
        quadCount = 0;
        vertices = null;
        maxQuads = 0;
        hitSprites = new CharSprite[0];
        flashState = new int[0];
        bike = null;
    }

    @Override
    public void draw() {
        if (!visible || quadCount <= 0 || vertices == null) return;
        SnowScript shader = SnowScript.get();
        shader.camera(camera());
        // Identity model matrix, because the quad coordinates are already in world pixels.
        Matrix.setIdentity(matrix);
        shader.uModel.valueM4(matrix);
        shader.lighting(1f, 1f, 1f, 1f, 0f, 0f, 0f, 0f);
        Blending.enable();
        Blending.setNormalMode();
        vertices.position(0);
        shader.drawQuadSet(vertices, quadCount);
    }

    @Override
    public boolean isVisible() {
        // Hidden whenever any parent is hidden; a detached effect depends only on its own flag.
        return visible && (parent == null || parent.isVisible());
    }

    @Override
    public void kill() {
        super.kill();
        quadCount = 0;
        // Restores sprites that were still tinted at the moment of the kill.
        restoreSprites();
    }

    /**
     * 重置并激活（由工厂调用；内部初始化 raster + 复位所有状态）。
     * px/py 像素中心；fov/sprites 在调用线程快照。
     */
    public void resetBlast(int px, int py, int gridPower, long seed, boolean[] fov,
                           CharSprite[] sprites) {
        revive();
        this.raster = new YaliBlastRaster();
        // The raster must be reset before frame(0) and upload below can produce the first frame.
        this.raster.reset(px, py, gridPower, seed, fov);
        this.hitSprites = sprites;
        this.flashState = new int[sprites.length];
        this.time = 0;
        this.quadCount = 0;
        visible = true;
        // Applies the white tint immediately at time 0, before the first update.
        updateFlashes();
        raster.frame(0);
        upload();
    }

    @Override
    public void update() {
        super.update();
        if (!alive) return;
        // Game.elapsed is the frame's delta time, so time counts seconds since the effect started.
        time += Game.elapsed;

        if (raster == null) {
            if (bike != null && bike.parent != null && bike.alive) {
                uploadExhaust();
            } else {
                // The bike is detached or dead, so the exhaust removes itself.
                killAndErase();
            }
            return;
        }

        updateFlashes();

        // Checked before frame, so no frame is built at or past the raster's duration.
        if (time >= raster.duration()) {
            killAndErase();
            return;
        }
        raster.frame(time);
        upload();
    }
}
