/*
 * Shows a short crystal shell around the hero's sprite, oriented toward another character or a
 * trap cell, while tinting the hero. show turns the other party into a sprite or a cell index and
 * defers to a NecklaceThermalCallback on the render thread. spawnLink derives the direction from
 * the hero's centre, adds the effect to the scene and applies the first tint at once. Each update
 * advances time and calls step until 64/60 s or until the hero's sprite leaves the scene. Each
 * draw rebuilds geometry in a shared CrystalShellGeom and renders it from two static buffers.
 */
package com.obletra.shatteredpixeldungeon.effects.trinketfx;

import app.effects.NecklaceThermalCallback;

import app.util.random.LevelEffectCallback;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.actors.Char;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.obletra.shatteredpixeldungeon.levels.traps.Trap;
import com.obletra.shatteredpixeldungeon.scenes.GameScene;
import com.obletra.shatteredpixeldungeon.sprites.CharSprite;
import com.obletra.shatteredpixeldungeon.weather.visual.SnowScript;
import com.watabou.glwrap.Blending;
import com.watabou.glwrap.Matrix;
import com.watabou.noosa.Camera;
import com.watabou.noosa.Game;
import com.watabou.noosa.Gizmo;
import com.watabou.noosa.Visual;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

/** Crystal shell effect around the hero, oriented toward the triggering character or trap. */
public final class CrystalNecklaceFX extends Visual {
    private float time;
    /**
     * Holds 0 before any tint, 1 while the hero is tinted and 2 once done; 2 is final, so neither
     * step nor untint touches the sprite again.
     */
    private int tintState;

    private CharSprite hero;
    /**
     * spawnLink, the only creator, always overwrites this default, using 0,0 when no target is
     * found.
     */
    private float dirX;
    private float dirY;

    /**
     * Static and shared by all instances; ensureShared creates them on the first draw, and each
     * draw refills them before use.
     */
    private static final float[] matrix = new float[16];
    private static CrystalShellGeom geom;
    private static FloatBuffer addBuf;
    private static FloatBuffer normBuf;

    private CrystalNecklaceFX() {
        super(0f, 0f, 0f, 0f);
        dirX = 1f;
        dirY = 0f;
    }

    public static void showLink(CharSprite hero, CharSprite target, int targetPos, int heroPos) {
        spawnLink(hero, target, targetPos, heroPos);
    }

    public static float cx(CharSprite s) {
        return s.bodyX() + s.bodyWidth() / 2f + 0.5f;
    }

    public static float cy(CharSprite s) {
        return 0.5f * (s.bodyY() + s.y + s.height()) - 0.3f;
    }

    private static void ensureShared() {
        if (geom != null) return;
        geom      = new CrystalShellGeom();
        // The buffers are sized to the full geometry arrays, so upload's n * 32 floats must fit
        // within them.
        addBuf    = LevelEffectCallback.toFloatBuffer(ByteBuffer.allocateDirect(geom.add.length * Float.BYTES));
        normBuf   = LevelEffectCallback.toFloatBuffer(ByteBuffer.allocateDirect(geom.norm.length * Float.BYTES));
    }

    private static void spawnLink(CharSprite hero, CharSprite target, int targetPos, int heroPos) {
        if (hero.parent == null || !hero.visible) return;

        float hx = cx(hero);
        float hy = cy(hero);
        float tx = 0f;
        float ty = 0f;
        boolean hasTarget = false;

        if (target != null && target.parent != null) {
            tx = cx(target);
            ty = cy(target);
            hasTarget = true;
        } else if (targetPos >= 0 && targetPos != heroPos && Dungeon.level != null) {
            int width = Dungeon.level.width();
            // cell centre in world pixels (16px tiles)
            tx = (targetPos % width + 0.5f) * 16;
            ty = (targetPos / width + 0.5f) * 16;
            hasTarget = true;
        }

        CrystalNecklaceFX fx = new CrystalNecklaceFX();
        fx.hero = hero;
        fx.dirX = hasTarget ? tx - hx : 0f;
        fx.dirY = hasTarget ? ty - hy : 0f;
        GameScene.effect(fx);
        // GameScene.effect may not attach the effect; an unattached one is dropped before it tints
        // the hero.
        if (fx.parent == null) return;
        fx.time = 0f;
        fx.step();
    }

    public static void show(Char hero, Object other) {
        if (hero == null || hero.sprite == null) return;
        CharSprite target = null;
        int targetPos = -1;
        // This check stops the hero from targeting itself; any other object leaves targetPos at
        // -1.
        if (other instanceof Char && other != hero) {
            Char ch = (Char) other;
            target = ch.sprite;
            targetPos = ch.pos;
        } else if (other instanceof Trap) {
            targetPos = ((Trap) other).pos;
        }
        Game.runOnRenderThread(new NecklaceThermalCallback(
                hero.sprite, target, targetPos, hero.pos));
    }

    private void step() {
        float d = CrystalShellGeom.heroTint(time * 60.0);
        // Visibility follows the hero's sprite on every step, even after tinting has ended,
        // because it is set before the state-2 return.
        visible = ((Gizmo) hero).visible;
        if (tintState == 2) {
            return;
        }
        if (d > 0f) {
            hero.tint(0xD4FBFF, d);
            tintState = 1;
        } else if (tintState == 1) {
            untint();
        } else {
            tintState = 2;
        }
    }

    private void untint() {
        if (tintState == 1) RasterFX.unflash(hero);
        tintState = 2;
    }

    private static void upload(FloatBuffer buf, float[] data, int n) {
        buf.clear();
        // n is multiplied by 32, so it counts 32-float entries, the same count later passed to
        // drawQuadSet; rewinding makes the buffer readable from the start.
        if (n > 0) buf.put(data, 0, n * 32);
        buf.position(0);
    }

    @Override
    public Camera camera() {
        Camera main = Camera.main;
        return main != null ? main : super.camera();
    }

    @Override
    public boolean isVisible() {
        return visible && (parent == null || parent.isVisible());
    }

    @Override
    public void update() {
        super.update();
        if (!alive) return;
        // The time limit is 64 frames at 60 per second, matching the frame count passed to the
        // geometry.
        if ((time += Game.elapsed) >= 1.0666666666666667
                || hero == null || hero.parent == null) {
            killAndErase();
            return;
        }
        step();
    }

    /**
     * untint only acts in state 1, so kill followed by destroy clears the tint just once.
     */
    @Override
    public void kill() { super.kill(); untint(); }

    @Override
    public void destroy() { untint(); super.destroy(); }

    @Override
    public void draw() {
        if (!visible || hero == null || time >= 1.0666666666666667) {
            return;
        }
        ensureShared();
        geom.reset(dirX, dirY);
        geom.frame(time * 60.0, cx(hero), cy(hero));
        // Skips all GL state changes when the frame produced no quads.
        if (geom.addCount <= 0 && geom.normCount <= 0) {
            return;
        }
        upload(addBuf, geom.add, geom.addCount);
        upload(normBuf, geom.norm, geom.normCount);

        SnowScript s = SnowScript.get();
        s.camera(camera());
        Matrix.setIdentity(matrix);
        s.uModel.valueM4(matrix);
        s.lighting(1f, 1f, 1f, 1f, 0f, 0f, 0f, 0f);
        Blending.enable();
        if (geom.normCount > 0) {
            // Normal-blended quads are drawn before light-blended ones, and normal mode is
            // restored afterward, so later drawing does not inherit light blending.
            Blending.setNormalMode();
            normBuf.position(0);
            s.drawQuadSet(normBuf, geom.normCount);
        }
        if (geom.addCount > 0) {
            Blending.setLightMode();
            addBuf.position(0);
            s.drawQuadSet(addBuf, geom.addCount);
            Blending.setNormalMode();
        }
    }

}
