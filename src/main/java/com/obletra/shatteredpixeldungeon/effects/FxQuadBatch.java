/*
 * Draws many solid-coloured, optionally rotated rectangles from a single vertex buffer with a
 * small custom shader. Callers take FxQuad handles from obtain() and set their position, size,
 * angle, colour and visibility. The batch keeps every handle and, on each draw(), rebuilds the
 * vertex array from the visible ones, uploads it to its vbo and issues indexed draw calls. Colour
 * travels in the attribute slots otherwise used for position and texture coordinates, and the
 * shader puts it back together. The vbo lives until destroy().
 */
package com.obletra.shatteredpixeldungeon.effects;

import app.util.random.LevelEffectCallback;

import com.badlogic.gdx.graphics.GL20;

import com.badlogic.gdx.utils.BufferUtils;
import com.watabou.glscripts.Script;
import com.watabou.glwrap.Matrix;
import com.watabou.glwrap.Quad;
import com.watabou.glwrap.Vertexbuffer;
import com.watabou.noosa.Game;
import com.watabou.noosa.NoosaScript;
import com.watabou.noosa.Visual;

import com.badlogic.gdx.Gdx;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;

/**
 * 无纹理的四边形批渲染器。
 *
 * 自维护一个 vbo，每个 quad 4 个顶点，每个顶点以 6 个 float (x, y, r, g, b, a) 编码，
 * 索引复用 Quad.bindIndices()。
 */
public class FxQuadBatch extends Visual {

    /**
     * Vertices are written in world coordinates, so the model matrix stays identity and only the
     * camera transforms them.
     */
    private static final float[] IDENTITY = new float[16];
    static { Matrix.setIdentity(IDENTITY); }

    /**
     * Static, so only the first draw of any batch in the process logs GL diagnostics.
     */
    private static boolean diagLogged = false;

    /**
     * Every handle from obtain() stays in this list; a quad is hidden by setting visible to false.
     */
    private final ArrayList<FxQuad> quads = new ArrayList<>();
    /**
     * Scratch array reused across frames; it grows to fit all quads but never shrinks.
     */
    private float[] vertices;
    private FloatBuffer buffer;
    private Vertexbuffer vbo;

    public FxQuadBatch() {
        super(0, 0, 0, 0);
        vertices = new float[0];
    }

    private static float clamp(float v) {
        return v < 0f ? 0f : (v > 1f ? 1f : v);
    }

    /**
     * Writes one vertex as x, y, r, g, b, a at index i and returns the index of the next vertex.
     */
    private static int put(float[] a, int i, float x, float y, float r, float g, float b, float al) {
        a[i  ] = x;  a[i+1] = y;
        a[i+2] = r;  a[i+3] = g;  a[i+4] = b;  a[i+5] = al;
        return i + 6;
    }

    @Override
    public void destroy() {
        super.destroy();
        if (vbo != null) {
            vbo.delete();
            vbo = null;
        }
    }

    @Override
    public void draw() {
        final int FLOATS_PER_VERT = 6;
        final int VERTS_PER_QUAD = 4;
        final int FLOATS_PER_QUAD = FLOATS_PER_VERT * VERTS_PER_QUAD;

        // Sized for every quad, visible or not, so the loop below cannot overrun it.
        if (vertices.length < quads.size() * FLOATS_PER_QUAD) {
            vertices = new float[quads.size() * FLOATS_PER_QUAD];
        }

        int quadCount = 0;
        int vi = 0;

        for (FxQuad q : quads) {
            if (!q.visible) continue;

            // Each channel is multiplier plus offset, clamped to 0..1; with no texture the
            // multiplier acts on white. Quads that end up fully transparent are skipped and not
            // counted.
            float a = clamp(q.am + q.aa);
            if (a <= 0f) continue;

            float r = clamp(q.rm + q.ra);
            float g = clamp(q.gm + q.ga);
            float b = clamp(q.bm + q.ba);

            float cosA = 1f, sinA = 0f;
            if (q.angle != 0f) {
                double rad = q.angle * Math.PI / 180.0;
                cosA = (float) Math.cos(rad);
                sinA = (float) Math.sin(rad);
            }

            // w and h are full edge lengths, and (x, y) is a corner, not the centre. The quad
            // spans u along its width and v along its height, both rotated by angle around that
            // corner; at 90 degrees, u = (0, w) and v = (-h, 0).
            float hw = q.w;
            float hh = q.h;

            float ux = cosA * hw,  uy = sinA * hw;
            float vx = -sinA * hh, vy = cosA * hh;

            float x0 = q.x;
            float y0 = q.y;

            // Corners go in order: corner, +u, +u+v, +v around the rectangle, matching the
            // two-triangle layout of the shared quad indices.
            vi = put(vertices, vi, x0,            y0,            r, g, b, a);
            vi = put(vertices, vi, x0 + ux,       y0 + uy,       r, g, b, a);
            vi = put(vertices, vi, x0 + ux + vx,  y0 + uy + vy,  r, g, b, a);
            vi = put(vertices, vi, x0 + vx,       y0 + vy,       r, g, b, a);

            quadCount++;
        }

        // With nothing visible, the buffer upload and all GL state changes are skipped.
        if (quadCount == 0) return;

        // The direct buffer holds at least 4096·6 floats and is replaced only when the written
        // float count vi exceeds its capacity; the factor 4 converts floats to bytes.
        if (buffer == null || buffer.capacity() < vi) {
            buffer = LevelEffectCallback.toFloatBuffer(ByteBuffer.allocateDirect(Math.max(vi, 4096 * 6) * 4));
        }
        buffer.clear();
        buffer.put(vertices, 0, vi);
        buffer.flip();

        // The vbo is created on the first non-empty draw and refilled after that; updateGLData
        // uploads the new contents before binding.
        if (vbo == null) {
            vbo = new Vertexbuffer(buffer);
        } else {
            vbo.updateVertices(buffer);
        }

        vbo.updateGLData();

        FxQuadScript shader = Script.use(FxQuadScript.class);

        shader.resetCamera();
        shader.camera(camera());
        shader.uModel.valueM4(IDENTITY);

        vbo.bind();
        Quad.bindIndices();

        final int BUFSIZE = 4096 * 4;

        // Draws in chunks of up to 16384 quads, and for each chunk the attribute pointers start at
        // that chunk's first quad.
        for (int i = 0; i < quadCount; i += BUFSIZE) {
            int n = Math.min(BUFSIZE, quadCount - i);
            int off = i * FLOATS_PER_QUAD;

            // aXY carries x, y, r, g and aUV carries b, a; the shader joins them back into a
            // position and vColor.
            shader.aXY.vertexBuffer(4, FLOATS_PER_VERT, off);
            shader.aUV.vertexBuffer(2, FLOATS_PER_VERT, off + 4);

            Gdx.gl.glDrawElements(GL20.GL_TRIANGLES, Quad.SIZE * n, GL20.GL_UNSIGNED_SHORT, 0);
        }

        vbo.release();

        // Checks glGetError and the link state once, after the first real draw; a GL error or an
        // unlinked shader is also reported through Game.reportException.
        if (!diagLogged) {
            diagLogged = true;
            int err = Gdx.gl.glGetError();
            Gdx.app.log("FxQuadBatch",
                    "first draw: quads=" + quadCount
                            + " glError=0x" + Integer.toHexString(err)
                            + " linked=" + shader.linked
                            + " gl=" + Gdx.gl.glGetString(GL20.GL_VERSION));
            if (err != 0 || !shader.linked) {
                Game.reportException(new RuntimeException(
                        "FxQuadBatch GL problem: glError=0x" + Integer.toHexString(err)
                                + " linked=" + shader.linked));
            }
        }
    }

    @Override
    public boolean isVisible() {
        // A batch with no camera, or under a hidden ancestor, counts as invisible.
        return visible && camera() != null && (parent == null || parent.isVisible());
    }

    @Override
    public void update() {
        // 无需 per-frame 状态
    }

    /**
     * Returns a new quad already registered with the batch; it starts invisible, white, opaque and
     * 1x1, so it draws nothing until visible is set.
     */
    public FxQuad obtain() {
        FxQuad q = new FxQuad();
        quads.add(q);
        return q;
    }

    /**
     * Per-quad state read by draw(); colour is stored as multipliers (rm to am) and offsets (ra to
     * aa).
     */
    public static class FxQuad {
        public float x, y;
        public float angle;
        public boolean visible = false;

        float w = 1, h = 1;
        float rm = 1, gm = 1, bm = 1, am = 1;
        float ra = 0, ga = 0, ba = 0, aa = 0;

        /**
         * Sets opacity as the multiplier and clears the alpha offset.
         */
        public void alpha(float v) {
            am = v;
            aa = 0f;
        }

        /**
         * Sets the colour multipliers directly and clears the colour offsets; alpha is left alone.
         */
        public void hardlight(float r, float g, float b) {
            this.ba = this.ga = this.ra = 0f;
            rm = r;
            gm = g;
            bm = b;
        }

        public void size(float w, float h) {
            this.w = w;
            this.h = h;
        }

        /**
         * Blends white toward color: the multipliers drop to 1 − strength and the offsets take the
         * colour's share. For 0xFF8000 at 0.5, red = 0.5 + 0.5 = 1, green ≈ 0.5 + 0.25 = 0.75 and
         * blue = 0.5.
         */
        public void tint(int color, float strength) {
            bm = gm = rm = 1f - strength;
            ra = ((color >> 16) & 0xFF) / 255f * strength;
            ga = ((color >> 8)  & 0xFF) / 255f * strength;
            ba = ( color        & 0xFF) / 255f * strength;
        }

        public void hardlight(int color) {
            hardlight(
                    ((color >> 16) & 0xFF) / 255f,
                    ((color >> 8)  & 0xFF) / 255f,
                    ( color        & 0xFF) / 255f);
        }
    }

    public static class FxQuadScript extends NoosaScript {

        public final boolean linked;

        /**
         * Reads the program's link status right after construction and logs the info log on
         * failure; linked feeds the first-draw diagnostics.
         */
        public FxQuadScript() {
            super();

            IntBuffer status = BufferUtils.newIntBuffer(1);
            Gdx.gl.glGetProgramiv(handle(), GL20.GL_LINK_STATUS, status);
            boolean ok = status.get(0) != 0;
            linked = ok;
            if (!ok) {
                Gdx.app.error("FxQuadBatch", "shader link failed: " + Gdx.gl.glGetProgramInfoLog(handle()));
            }
        }

        @Override
        public String shader() {
            // The vertex source comes before the // line and the fragment source after it; the
            // fragment stage mixes the colour toward its luminance by uDesaturate.
            return "uniform mat4 uCamera;\n" +
                    "uniform mat4 uModel;\n" +
                    "attribute vec4 aXYZW;\n" +         // xy = 位置, zw = r, g
                    "attribute vec2 aUV;\n" +           // b, a
                    "varying vec4 vColor;\n" +

                    "void main() {\n" +
                    "  gl_Position = uCamera * uModel * vec4(aXYZW.xy, 0.0, 1.0);\n" +
                    "  vColor = vec4(aXYZW.zw, aUV);\n" +
                    "}\n" +

                    "//\n" +

                    "#ifdef GL_ES\n" +
                    "  precision mediump float;\n" +
                    "#endif\n" +

                    "varying vec4 vColor;\n" +
                    "uniform float uDesaturate;\n" +

                    "void main() {\n" +
                    "  float gray = dot(vColor.rgb, vec3(0.299, 0.587, 0.114));\n" +
                    "  gl_FragColor = mix(vColor, vec4(gray, gray, gray, vColor.a), uDesaturate);\n" +
                    "}\n";
        }
    }
}
