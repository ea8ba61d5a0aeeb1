/*
 * Draws a sword-slash crescent that sweeps along an arc and then fades, as one quad shaded by
 * SlashScript. reset places the quad at the arc's centre and stores the radii, angles, lifetime
 * and three colours taken from a gradient. Each frame, update counts timeLeft down and removes and
 * frees the arc at zero. draw uploads the quad if it changed, turns the time left into progress
 * and sends geometry, progress and colours as uniforms. blend may be chained before drawing to
 * change how the arc combines with what lies beneath it.
 */
package com.obletra.shatteredpixeldungeon.mechanics.vfx;

import app.util.random.LevelEffectCallback;

import com.watabou.gltextures.TextureCache;
import com.watabou.glwrap.Blending;
import com.watabou.glwrap.Vertexbuffer;
import com.watabou.noosa.Game;
import com.watabou.noosa.Image;
import com.watabou.utils.PointF;

public class SlashArc extends Image {

    /**
     * SCREEN is the default; blend replaces it and returns this, so calls can be chained.
     */
    private ParticleSpec.BlendMode blendMode = ParticleSpec.BlendMode.SCREEN;

    private float timeLeft, duration;
    /**
     * Angles stay in degrees here and are converted to radians in each draw.
     */
    private float baseAngleDeg, sweepDeg, radiusInner, radiusOuter;
    /**
     * Sent to the shader as uAnim.z, where a negative value makes the slash travel the other way;
     * reset sets it to 1.
     */
    private float sweepDirection = 1f;

    /**
     * RGBA colours for the hot outer edge, the body and the trailing end of the blade.
     */
    private final float[] cCore = new float[4];
    private final float[] cMid  = new float[4];
    private final float[] cTail = new float[4];

    public SlashArc() {
        super(TextureCache.createSolid(0xFFFFFFFF));
        origin.set(0, 0);
    }

    public SlashArc blend(ParticleSpec.BlendMode m) {
        this.blendMode = m;
        return this;
    }

    @Override
    public void destroy() {
        super.destroy();
        if (buffer != null) {
            buffer.delete();
            buffer = null;
        }
    }

    @Override
    public void draw() {
        if (!visible || timeLeft <= 0f || texture == null) return;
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
        SlashScript shader = SlashScript.get();
        texture.bind();
        shader.camera(camera());
        updateMatrix();
        shader.uModel.valueM4(matrix);
        shader.lighting(rm, gm, bm, am, ra, ga, ba, aa);

        // With a duration of 0.4 s and 0.1 s left, p = 0.75.
        float p = 1f - (timeLeft / duration);
        float baseAngle = (float) Math.toRadians(baseAngleDeg);
        float sweep = (float) Math.toRadians(sweepDeg);
        // The shader's inner radius is outer minus this value, with at least 2 px kept: radii of
        // 20 and 21 still give a 2 px band.
        float thickness = Math.max(2f, radiusOuter - radiusInner);
        shader.uParams.value4f(radiusOuter, thickness, baseAngle, sweep);
        shader.uAnim.value4f(p, am, sweepDirection, 0f);

        // Colours go out without the image alpha; the shader applies am through uAnim.y instead.
        shader.uColorCore.value4f(cCore[0], cCore[1], cCore[2], cCore[3]);
        shader.uColorMid.value4f(cMid[0],  cMid[1],  cMid[2],  cMid[3]);
        shader.uColorTail.value4f(cTail[0], cTail[1], cTail[2], cTail[3]);

        switch (blendMode) {
            case LIGHT:   Blending.setLightMode(); break;
            case SCREEN:  Blending.setScreenMode(); break;
            case MULTIPLY:Blending.setMultiplyMode(); break;
            default:      Blending.setNormalMode(); break;
        }
        shader.drawQuad(buffer);
        // Restoring normal blending stops the chosen mode from affecting later sprites.
        Blending.setNormalMode();
    }

    public void reset(PointF center,
                      float baseAngleDeg,
                      float sweepDeg,
                      float radiusInnerPx,
                      float radiusOuterPx,
                      float durationSec,
                      ColorGradient grad) {
        revive();
        x = center.x;
        y = center.y;
        this.baseAngleDeg = baseAngleDeg;
        this.sweepDeg = sweepDeg;
        this.radiusInner = radiusInnerPx;
        this.radiusOuter = radiusOuterPx;
        // The 0.08 s floor keeps the progress division in draw finite.
        timeLeft = duration = Math.max(0.08f, durationSec);
        sweepDirection = 1f;

        // The square quad reaches 25% beyond the outer radius, and its centre is the local origin,
        // so x and y mark the arc's centre; an outer radius of 16 gives a 40 by 40 quad.
        float r = radiusOuterPx * 1.25f;
        width = height = r * 2f;
        origin.set(0f, 0f);

        vertices[0]  = -r; vertices[1]  = -r; vertices[2]  = 0f; vertices[3]  = 0f;
        vertices[4]  =  r; vertices[5]  = -r; vertices[6]  = 1f; vertices[7]  = 0f;
        vertices[8]  =  r; vertices[9]  =  r; vertices[10] = 1f; vertices[11] = 1f;
        vertices[12] = -r; vertices[13] =  r; vertices[14] = 0f; vertices[15] = 1f;
        dirty = true;

        if (grad != null) {
            // The core is the gradient near its start, with each channel passed through
            // clampedLinear and alpha forced to 1.
            grad.eval(0.05f, cCore);
            cCore[0] = LevelEffectCallback.clampedLinear(cCore[0], 0.35f, 0.65f, 1f);
            cCore[1] = LevelEffectCallback.clampedLinear(cCore[1], 0.35f, 0.65f, 1f);
            cCore[2] = LevelEffectCallback.clampedLinear(cCore[2], 0.35f, 0.65f, 1f);
            cCore[3] = 1f;
            // Mid and tail come from later points of the gradient, and the tail alpha is cut to
            // 70%.
            grad.eval(0.45f, cMid);
            grad.eval(0.95f, cTail);
            cTail[3] *= 0.7f;
        } else {
            // Without a gradient the arc uses fixed colours: white core, red body and a dark
            // translucent tail.
            cCore[0] = 1f; cCore[1] = 1f; cCore[2] = 1f; cCore[3] = 1f;
            cMid[0]  = 1f; cMid[1]  = 0.15f; cMid[2]  = 0.25f; cMid[3]  = 1f;
            cTail[0] = 0.25f; cTail[1] = 0.02f; cTail[2] = 0.05f; cTail[3] = 0.6f;
        }
    }

    @Override
    public void update() {
        super.update();
        // Once the time runs out, the arc leaves its group and its GPU buffer is freed.
        timeLeft -= Game.elapsed;
        if (timeLeft <= 0f) {
            killAndErase();
            destroy();
        }
    }
}
