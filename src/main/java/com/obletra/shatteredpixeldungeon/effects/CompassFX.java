/*
 * Draws a compass sweep spreading out from a cell as a batch of coloured quads, and briefly tints
 * each hit character's sprite when the sweep reaches it. `show` turns cell indices into pixel
 * positions, then on the render thread builds an effect, calls `reset` and adds it to the scene.
 * The `CompassRaster` fills `out` with eight values per quad for a given time. `upload` packs
 * these into a direct vertex buffer that `draw` submits through `SnowScript`. Each `update`
 * advances the clock, steps every sprite's flash, and ends the effect after `raster.duration()`;
 * `kill` and `destroy` both undo any tint still showing.
 */
package com.obletra.shatteredpixeldungeon.effects;

import app.util.random.LevelEffectCallback;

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

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.List;

public class CompassFX extends Visual {

    private final CompassRaster raster = new CompassRaster();

    /**
     * Reused from frame to frame and only reallocated when a frame needs more than `maxQuads`
     * quads.
     */
    private FloatBuffer vertices;
    private int maxQuads = 0;
    private int quadCount;

    private float time;

    private CharSprite[] hitSprites = new CharSprite[0];
    /**
     * Per-sprite flash stage, indexed like `hitSprites`: 0 not yet reached, 1 first tint, 2 second
     * tint, 3 finished and never touched again.
     */
    private int[] flashState = new int[0];

    private final float[] matrix = new float[16];

    public CompassFX() {
        super(0, 0, 0, 0);
    }

    /**
     * `revive` lets a killed instance be reused. The i-th pair in `actors` must belong to
     * `sprites[i]`, because `hitTime(i)` drives that sprite's flash. Building frame 0 here means
     * quads are ready before the first `update`.
     */
    public void reset(int cx, int cy, int maxRadius, int[] cells, int[] actors, CharSprite[] sprites) {
        revive();

        raster.reset(cx, cy, maxRadius, cells, actors);

        this.hitSprites = sprites;
        this.flashState = new int[sprites.length];

        this.time = 0f;
        this.quadCount = 0;
        this.visible = true;

        raster.frame(0);

        upload();
    }


    @Override
    public void update() {
        super.update();
        if (!alive) return;

        time += Game.elapsed;

        // Flashes are stepped before the end check, and the `kill` inside `killAndErase` restores
        // any sprite still tinted.
        updateFlashes();

        if (time >= raster.duration()) {
            killAndErase();
            return;
        }

        raster.frame(time);
        upload();
    }

    private void upload() {
        int count = raster.count;
        if (count == 0) {
            quadCount = 0;
            return;
        }

        // Grows to at least double the old size and at least 256 quads. For example, a first frame
        // of 10 quads allocates 256, and a later frame of 300 grows it to 512. Each quad takes 32
        // floats of 4 bytes, hence 128 bytes per quad.
        if (count > maxQuads) {
            maxQuads = Math.max(count, Math.max(256, maxQuads * 2));
            // 4 vertices of 8 floats each per quad
            vertices = LevelEffectCallback.toFloatBuffer(ByteBuffer.allocateDirect(maxQuads * 128));
        }

        vertices.clear();

        double[] o = raster.out;

        // Each quad reads x, y, w, h, then red, green and blue on a 0–255 scale turned into 0–1,
        // and an alpha multiplied by this visual's own alpha. The four corners go in the order
        // top-left, top-right, bottom-right, bottom-left, each with 0/1 texture coordinates.
        for (int i = 0; i < count; i++) {
            int k = i * 8;

            float x = (float) o[k];
            float y = (float) o[k + 1];
            float w = (float) o[k + 2];
            float h = (float) o[k + 3];
            float r = (float) (o[k + 4] / 255.0);
            float g = (float) (o[k + 5] / 255.0);
            float b = (float) (o[k + 6] / 255.0);
            float a = (float) o[k + 7] * alpha();

            LevelEffectCallback.writeQuad( LevelEffectCallback.putQuad(vertices, x, y, 0, 0), r, g, b, a );

            LevelEffectCallback.writeQuad( LevelEffectCallback.putQuad(vertices, x + w, y, 1, 0), r, g, b, a );

            LevelEffectCallback.putQuad(vertices.put(x + w), y + h, 1, 1, r)
                    .put(g).put(b).put(a);

            LevelEffectCallback.putQuad(vertices, x, y + h, 0, 1)
                    .put(r).put(g).put(b).put(a);
        }

        // Rewinds so `draw` reads from the start; `quadCount` tells it how many quads are valid.
        vertices.position(0);
        quadCount = count;
    }

    @Override
    public void draw() {
        if (!visible || quadCount <= 0 || vertices == null) return;

        SnowScript script = SnowScript.get();

        script.camera(camera());

        // An identity model matrix is used because the vertices are already in scene pixels, so
        // the camera alone places them.
        Matrix.setIdentity(matrix);
        script.uModel.valueM4(matrix);

        script.lighting(1f, 1f, 1f, 1f, 0f, 0f, 0f, 0f);

        Blending.enable();
        Blending.setNormalMode();

        vertices.position(0);
        script.drawQuadSet(vertices, quadCount);
    }

    @Override
    public void kill() {
        // Zeroing `quadCount` stops `draw` at once, and no sprite is left tinted.
        super.kill();

        quadCount = 0;

        restoreSprites();
    }

    @Override
    public void destroy() {
        // Sprites are restored while the arrays still exist. Emptying the arrays afterwards makes
        // any later restore a no-op.
        restoreSprites();

        super.destroy();

        quadCount = 0;
        vertices = null;
        maxQuads = 0;

        hitSprites = new CharSprite[0];
        flashState = new int[0];
    }

    @Override
    public Camera camera() {
        // Draws through the main camera when one exists.
        Camera cam = Camera.main;
        return cam != null ? cam : super.camera();
    }

    @Override
    public boolean isVisible() {
        return visible && (parent == null || parent.isVisible());
    }

    /**
     * Only sprites caught mid-flash are untinted. Every entry is then marked 3, so a second call
     * (`kill` followed by `destroy`) and later flash updates skip them.
     */
    private void restoreSprites() {
        for (int i = 0; i < hitSprites.length; i++) {
            int state = flashState[i];
            if (state == 1 || state == 2) {
                CharSprite sprite = hitSprites[i];
                if (sprite != null) unflash(sprite);
            }
            flashState[i] = 3;
        }
    }

    private static void unflash(CharSprite sprite) {
        // A living character's sprite gets its normal colouring back through `resetColor`. Any
        // other sprite has its colour multipliers set to 1 and its colour offsets to 0 directly.
        Char ch = sprite.ch;
        if (ch != null && ch.isAlive()) sprite.resetColor();
        else {
            sprite.bm = 1f; sprite.gm = 1f; sprite.rm = 1f;
            sprite.ba = sprite.ga = sprite.ra = 0f;
        }
    }

    private void updateFlashes() {
        for (int i = 0; i < hitSprites.length; i++) {
            CharSprite sprite = hitSprites[i];
            if (sprite == null || flashState[i] == 3) continue;

            // `lag` is how long ago the sweep reached this sprite. With a hit time of 0.5 s: at
            // 0.55 s the lag is 0.05 (full first tint, stage 1), at 0.62 s it is 0.12 (second tint
            // at 0.6, stage 2), and at 0.7 s it is 0.2 (untinted, stage 3). A long frame can skip
            // a stage.
            float lag = time - (float) raster.hitTime(i);
            if (lag < 0f) continue;

            // A sprite no longer in the scene is just marked finished and is not tinted.
            if (sprite.parent == null) {
                flashState[i] = 3;
            } else if (lag < 0.08f) {
                sprite.tint(0xFFFFFF, 1f);
                flashState[i] = 1;
            } else if (lag < 0.16f) {
                sprite.tint(0xD01020, 0.6f);
                flashState[i] = 2;
            } else {
                unflash(sprite);
                flashState[i] = 3;
            }
        }
    }

    /**
     * Shows a compass visual centered on {@code cell}, flashing each sprite when the
     * compass front reaches its cell.
     *
     * @param cell          centre cell of the compass
     * @param radiusCells   sweep radius in cells
     * @param affectedCells cells to reveal
     * @param hitChars      chars whose sprites should flash
     */
    public static void show(int cell, int radiusCells,
                            List<Integer> affectedCells, List<Char> hitChars) {

        // Cells are 16 pixels square; revealed cells map to their top-left corner, while
        // characters and the centre map to the cell's midpoint. With width 32, cell 70 is column
        // 6, row 2, giving corner (96, 32) and centre (104, 40). A radius of 3 cells gives
        // `maxRadius` 54.
        final int w = Dungeon.level.width();

        final int[] cellFX = new int[affectedCells.size() * 2];
        for (int i = 0; i < affectedCells.size(); i++) {
            int c = affectedCells.get(i);
            cellFX[i*2]   = (c % w) * 16;
            cellFX[i*2+1] = (c / w) * 16;
        }

        final int[] charFX = new int[hitChars.size() * 2];
        final CharSprite[] sprites = new CharSprite[hitChars.size()];
        for (int i = 0; i < hitChars.size(); i++) {
            Char ch = hitChars.get(i);
            charFX[i*2]   = (ch.pos % w) * 16 + 8;
            charFX[i*2+1] = (ch.pos / w) * 16 + 8;
            sprites[i] = ch.sprite;
        }

        final int cx = (cell % w) * 16 + 8;
        final int cy = (cell / w) * 16 + 8;
        final int maxRadius = radiusCells * 16 + 6;

        // The arrays are filled before this point, so later changes to the lists do not reach the
        // effect, which is built and added on the render thread.
        Game.runOnRenderThread(() -> {
            CompassFX effect = new CompassFX();

            effect.reset(cx, cy, maxRadius, cellFX, charFX, sprites);

            GameScene.effect(effect);
        });
    }
}
