/*
 * Draws an expanding, fading ring or arc as one quad, with ShockwaveScript deciding each pixel.
 * sweep finds the hero sprite's parent group, recycles a ring there, brings it to the front and
 * calls reset. reset stores the geometry, timing and colours and rebuilds the quad. Each frame,
 * update counts timeLeft down by Game.elapsed and removes and frees the ring at zero, while draw
 * turns the time left into progress and passes geometry, progress and colours to the shader as
 * uniforms. reset must run before the first draw, because draw divides by duration.
 */
package com.obletra.shatteredpixeldungeon.mechanics.vfx;

import app.util.random.LevelEffectCallback;

import com.obletra.shatteredpixeldungeon.Dungeon;
import com.watabou.gltextures.TextureCache;
import com.watabou.glwrap.Blending;
import com.watabou.glwrap.Vertexbuffer;
import com.watabou.noosa.Game;
import com.watabou.noosa.Group;
import com.watabou.noosa.Image;
import com.watabou.utils.PointF;

public class ShockwaveRing extends Image {

    private ParticleSpec.BlendMode blendMode = ParticleSpec.BlendMode.LIGHT;
    private float timeLeft, duration;
    private float maxRadius, initialThickness;
    /**
     * Angles are held in radians, as the shader uses them; the default sweep of 2π is a full ring.
     */
    private float baseAngleRad = 0f, sweepAngleRad = 2f * (float) Math.PI;
    /**
     * The shader divides local y by this factor, so 0.55 draws the ring 0.55 times as tall as it
     * is wide.
     */
    private float aspectY = 0.55f;

    /**
     * RGBA body colour and brighter crest colour; reset fills them and draw reads them each frame.
     */
    private final float[] cColor = new float[4];
    private final float[] cCore  = new float[4];

    public ShockwaveRing() {
        // The shader never samples this white texture; it only gives draw something to bind and to
        // test for null.
        super(TextureCache.createSolid(0xFFFFFFFF));
        origin.set(0f, 0f);
    }

    public static ShockwaveRing sweep(PointF center,
                                      float baseAngleDeg,
                                      float sweepDeg,
                                      float maxRadiusPx,
                                      float thicknessPx,
                                      float durationSec,
                                      ColorGradient grad) {
        // With no hero sprite, or a sprite with no parent group, this returns null and creates
        // nothing, so callers must allow for null.
        Group parent = Dungeon.hero != null && Dungeon.hero.sprite != null ? Dungeon.hero.sprite.parent : null;
        if (parent == null) return null;
        // reset calls revive, so whatever recycle returns is made live again; bringToFront draws
        // the ring above the rest of the group.
        ShockwaveRing ring = (ShockwaveRing) parent.recycle(ShockwaveRing.class);
        parent.bringToFront(ring);
        ring.reset(center, baseAngleDeg, sweepDeg, maxRadiusPx, thicknessPx, 0.55f, durationSec, grad);
        return ring;
    }

    @Override
    public void destroy() {
        super.destroy();
        // Nulling the buffer lets draw build a fresh one if this ring is later recycled and reset.
        if (buffer != null) {
            buffer.delete();
            buffer = null;
        }
    }

    @Override
    public void draw() {
        if (!visible || timeLeft <= 0f || texture == null) return;
        // The quad is uploaded only after reset marks it dirty; the buffer is created on first use
        // and updated after that.
        if (dirty) {
            verticesBuffer.position(0);
            verticesBuffer.put(vertices);
            if (buffer == null) {
                buffer = new Vertexbuffer(verticesBuffer);
            } else {
                buffer.updateVertices(verticesBuffer);
            }
            dirty = false;
        }

        ShockwaveScript shader = ShockwaveScript.get();
        texture.bind();
        shader.camera(camera());
        updateMatrix();
        shader.uModel.valueM4(matrix);
        shader.lighting(rm, gm, bm, am, ra, ga, ba, aa);

        // Progress runs from 0 to 1 over the lifetime: a duration of 0.5 s with 0.2 s left gives p
        // = 0.6.
        float p = 1f - (timeLeft / duration);
        shader.uRingParams.value4f(maxRadius, initialThickness, baseAngleRad, sweepAngleRad);
        shader.uAnim.value4f(p, am, aspectY, 0f);
        shader.uRingColor.value4f(cColor[0], cColor[1], cColor[2], cColor[3] * am);
        shader.uRingCore.value4f(cCore[0], cCore[1], cCore[2], cCore[3] * am);

        switch (blendMode) {
            case LIGHT:   Blending.setLightMode(); break;
            case SCREEN:  Blending.setScreenMode(); break;
            case MULTIPLY:Blending.setMultiplyMode(); break;
            default:      Blending.setNormalMode(); break;
        }

        shader.drawQuad(buffer);
        // Restoring normal blending keeps the chosen mode from leaking into sprites drawn
        // afterwards.
        Blending.setNormalMode();
    }

    public void reset(PointF center,
                      float baseAngleDeg,
                      float sweepDeg,
                      float maxRadiusPx,
                      float thicknessPx,
                      float aspect,
                      float durationSec,
                      ColorGradient grad) {
        revive();
        x = center.x;
        y = center.y;
        baseAngleRad = (float) Math.toRadians(baseAngleDeg);
        sweepAngleRad = (float) Math.toRadians(sweepDeg);
        maxRadius = maxRadiusPx;
        initialThickness = thicknessPx;
        // A zero or negative aspect falls back to 0.55, because the shader divides by it.
        aspectY = aspect > 0f ? aspect : 0.55f;
        // The 0.1 s floor keeps the division in draw finite; a requested 0 s lasts 0.1 s.
        timeLeft = duration = Math.max(0.1f, durationSec);

        // The quad reaches 25% past maxRadius, which leaves room for the shader's soft outer edge;
        // a maxRadius of 40 gives an extent of 50 and a 100 by 100 quad.
        float extent = maxRadiusPx * 1.25f;
        width = height = extent * 2f;
        origin.set(0f, 0f);

        // Each corner holds x, y, u, v, and the square is centred on the local origin, so x and y
        // mark the ring's centre.
        vertices[0]  = -extent; vertices[1]  = -extent; vertices[2]  = 0f; vertices[3]  = 0f;
        vertices[4]  =  extent; vertices[5]  = -extent; vertices[6]  = 1f; vertices[7]  = 0f;
        vertices[8]  =  extent; vertices[9]  =  extent; vertices[10] = 1f; vertices[11] = 1f;
        vertices[12] = -extent; vertices[13] =  extent; vertices[14] = 0f; vertices[15] = 1f;
        dirty = true;

        if (grad != null) {
            // The body colour is the gradient sampled at 0.35. Each core channel is that channel
            // passed through clampedLinear with fixed arguments, and the core is fully opaque.
            grad.eval(0.35f, cColor);
            cCore[0] = LevelEffectCallback.clampedLinear(cColor[0], 0.35f, 0.65f, 1f);
            cCore[1] = LevelEffectCallback.clampedLinear(cColor[1], 0.35f, 0.65f, 1f);
            cCore[2] = LevelEffectCallback.clampedLinear(cColor[2], 0.35f, 0.65f, 1f);
            cCore[3] = 1f;
        } else {
            // Without a gradient the ring uses fixed colours: a reddish body at 90% alpha with a
            // white core.
            cColor[0] = 1f; cColor[1] = 0.20f; cColor[2] = 0.30f; cColor[3] = 0.90f;
            cCore[0] = 1f;  cCore[1] = 1f;     cCore[2] = 1f;     cCore[3] = 1f;
        }
    }

    @Override
    public void update() {
        super.update();
        // When the time runs out, the ring is taken out of its group and its GPU buffer is freed.
        timeLeft -= Game.elapsed;
        if (timeLeft <= 0f) {
            killAndErase();
            destroy();
        }
    }
}
