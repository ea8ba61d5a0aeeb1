/*
 * Supplies the shader program that draws snowflake quads, whose vertices hold eight floats each:
 * position, UV and color. camera() loads the camera matrix and a desaturation amount into the
 * uniforms. Quads are drawn either from a client-side float buffer or from a Vertexbuffer, in
 * chunks, with one indexed triangle draw per chunk. use() must run before a draw so that the
 * program is active and its attributes are enabled.
 */
package com.obletra.shatteredpixeldungeon.weather.visual;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;

import com.watabou.glscripts.Script;
import com.watabou.glwrap.Attribute;
import com.watabou.glwrap.Quad;
import com.watabou.glwrap.Vertexbuffer;
import com.watabou.noosa.Camera;
import com.watabou.noosa.NoosaScript;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * NoosaScript used by the snowfall particle visual.
 *
 * Each vertex carries position, UV and color ([x, y, u, v, r, g, b, a]); the
 * fragment stage applies the color multiplier/offset and camera desaturation.
 */
public class SnowScript extends NoosaScript {

    public Attribute aColor = attribute("aColor");

    /**
     * Script.use selects the program and makes it current, so callers get a ready SnowScript
     * without building one themselves.
     */
    public static SnowScript get() {
        return Script.use(SnowScript.class);
    }

    /**
     * A null camera resolves to the main camera.
     */
    @Override
    public void camera(Camera camera) {
        // Falling back to Camera.main lets callers pass null; if both are null, the camera matrix
        // upload below is skipped.
        if (camera == null) {
            camera = Camera.main;
        }

        super.camera(camera);

        if (camera != null && camera.matrix != null) {
            uCamera.valueM4(camera.matrix);
        }

        // uDesaturate is set on every camera change, so each draw uses the current camera's value.
        uDesaturate.value1f(getCameraDesaturation(camera));
    }

    // Indexed draws are routed through the quad path; six indices make one quad.
    @Override
    public void drawElements(FloatBuffer vertices, ShortBuffer indices, int size) {
        // Each quad is two triangles, which is six indices, so 24 indices become 4 quads.
        drawQuadSet(vertices, size / 6);
    }

    /**
     * Copies the float-array quad payload into the buffer and draws it.
     */
    public void drawQuadSet(float[] vertices, FloatBuffer buffer, int size) {
        if (size <= 0 || vertices == null || buffer == null) {
            return;
        }
        buffer.clear();
        // A quad is 4 vertices of 8 floats, so 3 quads copy 96 floats.
        buffer.put(vertices, 0, size * 8 * 4);
        buffer.position(0);
        drawQuadSet(buffer, size);
    }

    /**
     * Snowfall shader.
     *
     * Vertex stage: transforms the position by camera and model matrices and
     * passes color through.
     *
     * Fragment stage: applies uColorM/uColorA to the vertex color and mixes
     * towards grayscale by uDesaturate.
     */
    @Override
    public String shader() {
        // Script splits this source at the "//" line into the vertex and fragment stages. aXYZW
        // gets only x and y, and GL fills in z=0 and w=1. The fragment stage mixes by uDesaturate:
        // 0 keeps the tinted color, 1 gives full luma gray while keeping alpha.
        return
                "uniform mat4 uCamera;\n" +
                        "uniform mat4 uModel;\n" +
                        "attribute vec4 aXYZW;\n" +
                        "attribute vec2 aUV;\n" +
                        "attribute vec4 aColor;\n" +
                        "varying vec4 vColor;\n" +
                        "void main() {\n" +
                        "  gl_Position = uCamera * uModel * aXYZW;\n" +
                        "  vColor = aColor;\n" +
                        "}\n" +
                        "//\n" +
                        "#ifdef GL_ES\n" +
                        "  precision mediump float;\n" +
                        "#endif\n" +
                        "varying vec4 vColor;\n" +
                        "uniform vec4 uColorM;\n" +
                        "uniform vec4 uColorA;\n" +
                        "uniform float uDesaturate;\n" +
                        "void main() {\n" +
                        "  vec4 color = vColor * uColorM + uColorA;\n" +
                        "  float gray = dot(color.rgb, vec3(0.299, 0.587, 0.114));\n" +
                        "  gl_FragColor = mix(color, vec4(gray, gray, gray, color.a), uDesaturate);\n" +
                        "}\n";
    }

    /**
     * Enable the position, UV and color attributes that the shader exposes.
     */
    @Override
    public void use() {
        super.use();

        // A location below zero means the linked program has no such active attribute, so enabling
        // it is skipped.
        if (aXY != null && aXY.location() >= 0) aXY.enable();
        if (aUV != null && aUV.location() >= 0) aUV.enable();
        if (aColor != null && aColor.location() >= 0) aColor.enable();
    }

    @Override
    public void drawQuadSet(FloatBuffer buffer, int size) {
        if (size <= 0 || buffer == null) {
            return;
        }

        // Unbinding GL_ARRAY_BUFFER makes vertexPointer read from the client-side buffer instead
        // of a bound VBO.
        Gdx.gl.glBindBuffer(GL20.GL_ARRAY_BUFFER, 0);
        Quad.bindIndices();

        if (aXY != null && aXY.location() >= 0) aXY.enable();
        final boolean hasUV = aUV != null && aUV.location() >= 0;
        if (hasUV) aUV.enable();
        final boolean hasColor = aColor != null && aColor.location() >= 0;
        if (hasColor) aColor.enable();

        final int floatsPerVert = 8;
        int offset = 0;

        // Draw in chunks, re-pointing the attributes at each chunk's first quad.
        while (offset < size) {
            // Each chunk draws at most 64*64 = 4096 quads.
            int quadCount = Math.min(size - offset, 64 * 64);

            if (aXY != null && aXY.location() >= 0) {
                // The buffer is positioned in floats at the chunk's first quad (offset*32). UVs
                // start 2 floats later and colors 4 floats later in the same interleaved vertex.
                buffer.position(offset * floatsPerVert * 4);
                aXY.vertexPointer(2, floatsPerVert, buffer);
            }

            if (hasUV) {
                buffer.position(offset * floatsPerVert * 4 + 2);
                aUV.vertexPointer(2, floatsPerVert, buffer);
            }

            if (hasColor) {
                buffer.position(offset * floatsPerVert * 4 + 4);
                aColor.vertexPointer(4, floatsPerVert, buffer);
            }

            // The draw reads from index offset 0, so every chunk reuses the same starting indices
            // and only the attribute pointers move.
            Gdx.gl.glDrawElements(GL20.GL_TRIANGLES, quadCount * Quad.SIZE, GL20.GL_UNSIGNED_SHORT, 0);

            offset += quadCount;
        }

        if (hasColor) aColor.disable();
    }

    @Override
    public void drawQuadSet(Vertexbuffer buffer, int size, int offset) {
        if (size <= 0 || buffer == null) {
            return;
        }
        // The buffer's data is uploaded before bind, so the draw reads current vertices.
        buffer.updateGLData();
        buffer.bind();
        Quad.bindIndices();

        if (aXY != null && aXY.location() >= 0) aXY.enable();
        final boolean hasUV = aUV != null && aUV.location() >= 0;
        if (hasUV) aUV.enable();
        final boolean hasColor = aColor != null && aColor.location() >= 0;
        if (hasColor) aColor.enable();

        final int floatsPerVert = 8;

        int curQuad = 0;

        while (curQuad < size) {
            // Here chunks are up to 128*64 = 8192 quads.
            int curSize = Math.min(size - curQuad, 128 * 64);
            int curOffset = offset * floatsPerVert * 4;

            if (aXY != null && aXY.location() >= 0) {
                aXY.vertexBuffer(2, floatsPerVert, curOffset);
            }

            if (hasUV) {
                aUV.vertexBuffer(2, floatsPerVert, curOffset + 2);
            }

            if (hasColor) {
                aColor.vertexBuffer(4, floatsPerVert, curOffset + 4);
            }

            Gdx.gl.glDrawElements(GL20.GL_TRIANGLES, curSize * Quad.SIZE, GL20.GL_UNSIGNED_SHORT, 0);

            curQuad += curSize;
            // offset counts quads and advances with each chunk, so curOffset points at the next
            // unread quad.
            offset += curSize;
        }

        buffer.release();

        if (hasColor) aColor.disable();
    }
}
