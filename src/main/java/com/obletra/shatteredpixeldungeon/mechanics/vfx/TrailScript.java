/*
 * Draws trail ribbons whose vertices interleave position, texture coordinates and RGBA color as 8
 * floats each. TrailRenderer fills such vertex and index buffers, then calls get(), camera() and
 * drawElements() in that order. drawElements reads both buffers from client memory, so it unbinds
 * any GL buffer objects first and binds the shared quad indices again afterward. drawQuadSet
 * instead draws from those quad indices, in batches. The fragment stage multiplies the texture,
 * vertex color and tint, then blends toward gray by the camera's desaturation.
 */
package com.obletra.shatteredpixeldungeon.mechanics.vfx;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;

import com.watabou.glwrap.Attribute;
import com.watabou.glwrap.Quad;
import com.watabou.noosa.Camera;
import com.watabou.noosa.NoosaScript;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * GLES2 shader script for rendering gradient-colored VFX trails.
 * Uses vertex colors to interpolate gradients along the trail geometry.
 */
public class TrailScript extends NoosaScript {

    /**
     * Looked up once in the constructor; every later use checks it for null.
     */
    public Attribute aColor;

    public TrailScript() {
        aColor = attribute("aColor");
    }

    /** Returns the shared instance of the trail shader. */
    public static TrailScript get() {
        return use(TrailScript.class);
    }

    @Override
    public void camera(Camera camera) {
        // A null camera falls back to Camera.main, and uCamera is written only when a matrix
        // exists.
        if (camera == null) {
            camera = Camera.main;
        }
        super.camera(camera);
        if (camera != null && camera.matrix != null) {
            uCamera.valueM4(camera.matrix);
        }
        uDesaturate.value1f(NoosaScript.getCameraDesaturation(camera));
    }

    @Override
    public void use() {
        super.use();
        aXY.enable();
        aUV.enable();
        if (aColor != null) aColor.enable();
    }

    @Override
    public void drawElements(FloatBuffer vertices, ShortBuffer indices, int size) {
        // Draw the given indices over client-side vertex data (8 floats per vertex)
        Gdx.gl.glBindBuffer(GL20.GL_ARRAY_BUFFER, 0);
        // With an element buffer bound, glDrawElements would read the indices argument as an
        // offset into that buffer rather than as client memory.
        Gdx.gl.glBindBuffer(GL20.GL_ELEMENT_ARRAY_BUFFER, 0);

        aXY.enable();
        aUV.enable();
        if (aColor != null) aColor.enable();

        int stride = 8;
        // Moving the position selects each attribute's start in the interleaved data: float 0 for
        // x,y, float 2 for u,v, float 4 for r,g,b,a.
        vertices.position(0);
        aXY.vertexPointer(2, stride, vertices);

        vertices.position(2);
        aUV.vertexPointer(2, stride, vertices);

        if (aColor != null) {
            vertices.position(4);
            aColor.vertexPointer(4, stride, vertices);
        }

        indices.position(0);
        // size counts indices. For example, 3 trail nodes give 2 segments, so 12 indices.
        Gdx.gl.glDrawElements(GL20.GL_TRIANGLES, size, GL20.GL_UNSIGNED_SHORT, indices);
        // The shared quad indices are bound again for the draws that follow.
        Quad.bindIndices();

        if (aColor != null) aColor.disable();
    }

    @Override
    public void drawQuadSet(FloatBuffer vertices, int length) {
        // Here length counts quads. Each quad is 4 vertices of 8 floats, hence the factor 32 in
        // the offsets below.
        if (length <= 0 || vertices == null) return;
        
        Gdx.gl.glBindBuffer(GL20.GL_ARRAY_BUFFER, 0);
        Quad.bindIndices();
        
        aXY.enable();
        aUV.enable();
        if (aColor != null) aColor.enable();

        // Each vertex has 8 floats: x, y, u, v, r, g, b, a
        int stride = 8;
        int vSize = Quad.SIZE;
        int vStart = 0;

        while (length > 0) {
            // Batches are capped at 4096 quads. For length 5000, the first batch draws 4096 quads
            // and the second draws 904, starting at float offset 131072.
            int vCount = Math.min(length, 4096);
            
            // 4 vertices of 8 floats per quad
            vertices.position(vStart * 32);
            aXY.vertexPointer(2, stride, vertices);
            
            vertices.position(vStart * 32 + 2);
            aUV.vertexPointer(2, stride, vertices);
            
            if (aColor != null) {
                vertices.position(vStart * 32 + 4);
                aColor.vertexPointer(4, stride, vertices);
            }

            // The final 0 is a byte offset into the quad element buffer bound above, not a client
            // pointer.
            Gdx.gl.glDrawElements(GL20.GL_TRIANGLES, vCount * vSize, GL20.GL_UNSIGNED_SHORT, 0);

            length -= vCount;
            vStart += vCount;
        }

        if (aColor != null) aColor.disable();
    }

    @Override
    public String shader() {
        // The fragment stage computes color = tex * vColor * uColorM + uColorA and takes its
        // luminance gray. uDesaturate 0 keeps the color and 1 gives full gray; for example, pure
        // red becomes 0.299 gray.
        return "" +
            // ── vertex stage ──────────────────────────────────────────────
            "uniform mat4 uCamera;\n" +
            "uniform mat4 uModel;\n" +
            "attribute vec4 aXYZW;\n" +
            "attribute vec2 aUV;\n" +
            "attribute vec4 aColor;\n" +
            "varying vec2 vUV;\n" +
            "varying vec4 vColor;\n" +
            "void main() {\n" +
            "  gl_Position = uCamera * uModel * aXYZW;\n" +
            "  vUV = aUV;\n" +
            "  vColor = aColor;\n" +
            "}\n" +
            "//\n" +
            // ── fragment stage ────────────────────────────────────────────
            "#ifdef GL_ES\n" +
            "  precision mediump float;\n" +
            "#endif\n" +
            "varying vec2 vUV;\n" +
            "varying vec4 vColor;\n" +
            "uniform sampler2D uTex;\n" +
            "uniform vec4 uColorM;\n" +
            "uniform vec4 uColorA;\n" +
            "uniform float uDesaturate;\n" +
            "void main() {\n" +
            "  vec4 tex = texture2D(uTex, vUV);\n" +
            "  vec4 color = tex * vColor * uColorM + uColorA;\n" +
            "  float gray = dot(color.rgb, vec3(0.299, 0.587, 0.114));\n" +
            "  gl_FragColor = mix(color, vec4(gray, gray, gray, color.a), uDesaturate);\n" +
            "}\n";
    }
}
