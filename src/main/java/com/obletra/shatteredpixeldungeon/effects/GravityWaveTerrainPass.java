/*
 * Draws a displaced, shaded and glinting copy of the terrain around a centre point. The caller's
 * terrain callback is first drawn into an offscreen framebuffer. A full-screen quad then redraws
 * that image with a fragment shader that offsets each pixel by a field read from an atlas of
 * animation frames. The offset is held back near walls by a per-tile mask built from the current
 * level. The activate and setter methods store the centre, time, box size and glint colour that
 * render hands to the shader. GL objects are created lazily on first render and freed by dispose,
 * and GLState saves the GL settings this pass changes and puts them back afterwards.
 */
package com.obletra.shatteredpixeldungeon.effects;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.Graphics;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.graphics.glutils.PixmapTextureData;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.GLTexture;
import com.badlogic.gdx.graphics.Texture.TextureFilter;
import com.badlogic.gdx.graphics.Texture.TextureWrap;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.VertexAttributes.Usage;
import com.badlogic.gdx.Files;
import app.util.random.LevelEffectCallback;

import com.badlogic.gdx.graphics.GL20;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Matrix4;
import com.obletra.shatteredpixeldungeon.Dungeon;
import com.obletra.shatteredpixeldungeon.levels.Level;
import com.watabou.glscripts.Script;
import com.watabou.glwrap.Quad;
import com.watabou.glwrap.Texture;
import com.watabou.noosa.Camera;
import com.watabou.noosa.Game;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.Arrays;

public class GravityWaveTerrainPass implements Disposable {
    /**
     * Size in tiles of maskPixmap and maskTexture. Both stay 0 until updateMapMaskFromLevel first
     * builds the mask. render passes them on as the mask size, and renderInternal falls back to
     * the level's size while they are 0.
     */
    private int maskWidthTiles = 0;
    private int maskHeightTiles = 0;

    /**
     * Offscreen colour target that the terrain callback draws into. ensureFbo recreates it
     * whenever the back-buffer size changes.
     */
    private FrameBuffer sceneFbo;
    private ShaderProgram shader;
    private Mesh fullScreenQuad;
    private GLTexture maskTexture;
    private Pixmap maskPixmap;
    /**
     * Scratch arrays for the breadth-first distance pass, each sized to the level's width times
     * height and reallocated only when that size changes.
     */
    private int[] distBuffer;
    private int[] queueBuffer;

    /**
     * A 1x1 white mask with red equal to 1. Bound in place of a level mask, it gives wall_damp 1
     * in the shader, so nothing is damped.
     */
    private GLTexture defaultWhiteMask;
    private Pixmap defaultWhitePixmap;
    /**
     * Displacement atlas laid out as an 8x8 grid of frames. The shader reads frames 0 to 59, and
     * each texel holds x offset, y offset, hill shading and a glint weight.
     */
    private GLTexture simAtlasTexture;

    /**
     * Used only when the atlas file could not be loaded; its texel decodes to zero offset, zero
     * shading and zero glint.
     */
    private GLTexture defaultNeutralAtlas;

    /**
     * Set to true by activate and reported by isActive.
     */
    private boolean active = false;
    /**
     * World-space centre of the effect, sent to the shader as uHeroChest.
     */
    private float heroChestX = 0f;
    private float heroChestY = 0f;

    /**
     * Half the side, in world units, of the square around the centre where the atlas is sampled. A
     * value of 0 or less makes the shader use 72.
     */
    private float halfBox = 72.0f;
    /**
     * Glint tint. When all three components are 0, the shader uses its own built-in default colour
     * instead.
     */
    private float glintR = 0f;
    private float glintG = 0f;
    private float glintB = 0f;

    /**
     * Effect time sent to the shader as uTime. The shader changes phase at 0.70, and
     * GravityWaveModel turns this time into the atlas frame index.
     */
    private double currentTime = 0.0;
    private boolean manualTimeMode = false;

    /**
     * Reused every frame to pass camera.matrix to the shader without allocating a new matrix.
     */
    private final Matrix4 camM4 = new Matrix4();

    private final GLState glState = new GLState();

    /**
     * Rebuilds the framebuffer only when the size changes. Nearest filtering makes a zero offset
     * return the exact source pixel. Clamp-to-edge stops offsets near the border from wrapping to
     * the opposite side.
     */
    private void ensureFbo(int width, int height) {
        if (sceneFbo == null || sceneFbo.getWidth() != width || sceneFbo.getHeight() != height) {
            if (sceneFbo != null) sceneFbo.dispose();
            sceneFbo = new FrameBuffer(Pixmap.Format.RGBA8888, width, height, false);
            GLTexture backBuffer = sceneFbo.getColorBufferTexture();
            backBuffer.setFilter(TextureFilter.Nearest, TextureFilter.Nearest);
            backBuffer.setWrap(TextureWrap.ClampToEdge, TextureWrap.ClampToEdge);
        }
    }

    /**
     * Creates each missing resource on its own, so later calls only fill gaps. A shader compile
     * failure throws before the quad and textures are built, and the next call tries again.
     */
    private void ensureGlResources() {
        if (shader == null) {
            // The quad's vertices are already in clip space, so the position passes through
            // unchanged.
            String vertexSrc = "attribute vec4 a_position;\n"
                             + "attribute vec2 a_texCoord0;\n"
                             + "varying vec2 vTexCoord;\n"
                             + "void main() {\n"
                             + "    vTexCoord = a_texCoord0;\n"
                             + "    gl_Position = a_position;\n"
                             + "}\n";
            // Converts the screen UV to NDC, discards pixels outside the camera rectangle, and
            // undoes the camera's scale and translation to get a world position. Inside the box,
            // it blends two neighbouring atlas frames. A red or green byte of 192 decodes to
            // (192-128)*8/127, about 4.03 world units of offset. The mask's red channel scales
            // that offset. In level-mask mode, if the displaced source lands outside the map, or
            // on a tile whose mask has red near 0 or green or blue under 0.5, four bisection steps
            // find how far the offset can go, and 90% of that fraction is used.
            String fragmentSrc = "#ifdef GL_ES\n"
                             + "precision highp float;\n"
                             + "#endif\n"
                             + "\n"
                             + "varying vec2 vTexCoord;\n"
                             + "\n"
                             + "uniform sampler2D uScreenTex;\n"
                             + "uniform sampler2D uMapMaskTex;\n"
                             + "uniform sampler2D uSimAtlasTex;\n"
                             + "\n"
                             + "uniform vec2 uHeroChest;\n"
                             + "uniform float uHalfBox;\n"
                             + "uniform vec3 uGlintColor;\n"
                             + "uniform mat4 uCameraMatrix;\n"
                             + "uniform vec4 uCameraRect;\n"
                             + "uniform vec2 uGameSize;\n"
                             + "uniform vec2 uMapTiles;\n"
                             + "uniform vec2 uMapWorldSize;\n"
                             + "\n"
                             + "uniform float uTime;\n"
                             + "uniform float uFrameIndex;\n"
                             + "uniform int uUseFixtureDamping;\n"
                             + "\n"
                             + "const float PI = 3.14159265358979323846;\n"
                             + "\n"
                             + "float smooth_step(float e0, float e1, float x) {\n"
                             + "    float t = clamp((x - e0) / (e1 - e0), 0.0, 1.0);\n"
                             + "    return t * t * (3.0 - 2.0 * t);\n"
                             + "}\n"
                             + "\n"
                             + "void main() {\n"
                             + "    vec2 screenUV = vTexCoord;\n"
                             + "    vec2 ndc = screenUV * 2.0 - 1.0;\n"
                             + "\n"
                             + "    float invW2 = 2.0 / uGameSize.x;\n"
                             + "    float invH2 = 2.0 / uGameSize.y;\n"
                             + "    float camXMin = -1.0 + uCameraRect.x * invW2;\n"
                             + "    float camXMax = camXMin + uCameraRect.z * invW2;\n"
                             + "    float camYMax = 1.0 - uCameraRect.y * invH2;\n"
                             + "    float camYMin = camYMax - uCameraRect.w * invH2;\n"
                             + "\n"
                             + "    if (ndc.x < camXMin || ndc.x > camXMax || ndc.y < camYMin || ndc.y > camYMax) {\n"
                             + "        discard;\n"
                             + "    }\n"
                             + "\n"
                             + "    vec2 worldPos;\n"
                             + "    worldPos.x = (ndc.x - uCameraMatrix[3][0]) / uCameraMatrix[0][0];\n"
                             + "    worldPos.y = (ndc.y - uCameraMatrix[3][1]) / uCameraMatrix[1][1];\n"
                             + "\n"
                             + "    float dx = worldPos.x - uHeroChest.x;\n"
                             + "    float dy = worldPos.y - uHeroChest.y;\n"
                             + "    float r_dist = sqrt(dx * dx + dy * dy) + 1e-5;\n"
                             + "\n"
                             + "    float fieldUx = 0.0;\n"
                             + "    float fieldUy = 0.0;\n"
                             + "    float hillShading = 0.0;\n"
                             + "    float Tact = 0.0;\n"
                             + "\n"
                             + "    float halfBox = uHalfBox > 0.0 ? uHalfBox : 72.0;\n"
                             + "    float fullBox = halfBox * 2.0;\n"
                             + "    if (abs(dx) < halfBox && abs(dy) < halfBox) {\n"
                             + "        vec2 boxUV = vec2((dx + halfBox) / fullBox, (dy + halfBox) / fullBox);\n"
                             + "        vec2 clampedBoxUV = clamp(boxUV, vec2(0.5 / 144.0), vec2(1.0 - 0.5 / 144.0));\n"
                             + "        float fIdx = clamp(uFrameIndex, 0.0, 59.0);\n"
                             + "        float f0 = floor(fIdx);\n"
                             + "        float f1 = min(59.0, f0 + 1.0);\n"
                             + "        float fBlend = fract(fIdx);\n"
                             + "\n"
                             + "        float col0 = mod(f0, 8.0);\n"
                             + "        float row0 = floor(f0 / 8.0);\n"
                             + "        vec2 uv0 = (vec2(col0, row0) + clampedBoxUV) / 8.0;\n"
                             + "\n"
                             + "        float col1 = mod(f1, 8.0);\n"
                             + "        float row1 = floor(f1 / 8.0);\n"
                             + "        vec2 uv1 = (vec2(col1, row1) + clampedBoxUV) / 8.0;\n"
                             + "\n"
                             + "        vec4 s0 = texture2D(uSimAtlasTex, uv0);\n"
                             + "        vec4 s1 = texture2D(uSimAtlasTex, uv1);\n"
                             + "        vec4 s = mix(s0, s1, fBlend);\n"
                             + "\n"
                             + "        fieldUx = (s.r * 255.0 - 128.0) * (8.0 / 127.0);\n"
                             + "        fieldUy = (s.g * 255.0 - 128.0) * (8.0 / 127.0);\n"
                             + "        hillShading = (s.b * 255.0 - 128.0) * (0.5 / 127.0);\n"
                             + "        Tact = s.a;\n"
                             + "    }\n"
                             + "\n"
                             + "    float wall_damp = 1.0;\n"
                             + "    float wall_crest_damp = 1.0;\n"
                             + "    if (uUseFixtureDamping == 1) {\n"
                             + "        float dt = smooth_step(16.0, 32.0, worldPos.y);\n"
                             + "        float db = smooth_step(144.0, 128.0, worldPos.y);\n"
                             + "        float dl = smooth_step(16.0, 32.0, worldPos.x);\n"
                             + "        float dr = smooth_step(224.0, 208.0, worldPos.x);\n"
                             + "        wall_damp = dt * db * dl * dr;\n"
                             + "        wall_crest_damp = 0.5 + 0.5 * dt;\n"
                             + "    } else {\n"
                             + "        vec2 maskUV = clamp(worldPos / uMapWorldSize, 0.0, 1.0);\n"
                             + "        vec4 maskData = texture2D(uMapMaskTex, maskUV);\n"
                             + "        wall_damp = maskData.r;\n"
                             + "        wall_crest_damp = 0.5 + 0.5 * wall_damp;\n"
                             + "    }\n"
                             + "\n"
                             + "    float Dx = fieldUx * wall_damp;\n"
                             + "    float Dy = fieldUy * wall_damp;\n"
                             + "\n"
                             + "    if (wall_damp <= 0.001) {\n"
                             + "        gl_FragColor = texture2D(uScreenTex, screenUV);\n"
                             + "        return;\n"
                             + "    }\n"
                             + "\n"
                             + "    if (uUseFixtureDamping == 0) {\n"
                             + "        vec2 D = vec2(Dx, Dy);\n"
                             + "        vec2 srcPos = worldPos + D;\n"
                             + "        bool isWall = false;\n"
                             + "        if (srcPos.x < 0.0 || srcPos.y < 0.0 || srcPos.x >= uMapWorldSize.x || srcPos.y >= uMapWorldSize.y) {\n"
                             + "            isWall = true;\n"
                             + "        } else {\n"
                             + "            vec2 srcUV = (floor(srcPos / 16.0) + 0.5) / uMapTiles;\n"
                             + "            vec4 srcMask = texture2D(uMapMaskTex, srcUV);\n"
                             + "            if (srcMask.r < 0.001 || srcMask.g < 0.5 || srcMask.b < 0.5) {\n"
                             + "                isWall = true;\n"
                             + "            }\n"
                             + "        }\n"
                             + "        if (isWall) {\n"
                             + "            float lo = 0.0; float hi = 1.0;\n"
                             + "            for (int step = 0; step < 4; step++) {\n"
                             + "                float mid = (lo + hi) * 0.5;\n"
                             + "                vec2 midPos = worldPos + D * mid;\n"
                             + "                bool midWall = false;\n"
                             + "                if (midPos.x < 0.0 || midPos.y < 0.0 || midPos.x >= uMapWorldSize.x || midPos.y >= uMapWorldSize.y) {\n"
                             + "                    midWall = true;\n"
                             + "                } else {\n"
                             + "                    vec2 midUV = (floor(midPos / 16.0) + 0.5) / uMapTiles;\n"
                             + "                    vec4 midMask = texture2D(uMapMaskTex, midUV);\n"
                             + "                    if (midMask.r < 0.001 || midMask.g < 0.5 || midMask.b < 0.5) {\n"
                             + "                        midWall = true;\n"
                             + "                    }\n"
                             + "                }\n"
                             + "                if (midWall) hi = mid; else lo = mid;\n"
                             + "            }\n"
                             + "            Dx = D.x * (lo * 0.90);\n"
                             + "            Dy = D.y * (lo * 0.90);\n"
                             + "        }\n"
                             + "    }\n"
                             + "\n"
                             + "    vec2 dNdc = vec2(Dx * uCameraMatrix[0][0], Dy * uCameraMatrix[1][1]);\n"
                             + "    vec2 dUV = dNdc * 0.5;\n"
                             + "    vec2 sampleUV = clamp(screenUV + dUV, 0.0005, 0.9995);\n"
                             + "\n"
                             + "    vec4 color = texture2D(uScreenTex, sampleUV);\n"
                             + "\n"
                             + "    float well_depth_t = (uTime <= 0.70) ? (0.35 * 0.5 * (1.0 - cos(PI * uTime / 0.70))) : (0.35 * exp(-22.0 * max(0.0, uTime - 0.70)));\n"
                             + "    float well_spatial = pow(clamp(1.0 - (r_dist / (halfBox * 0.30)), 0.0, 1.0), 1.5);\n"
                             + "    float well_dim = 1.0 - well_depth_t * well_spatial;\n"
                             + "\n"
                             + "    float relief = clamp(1.0 + 3.6 * hillShading, 0.75, 1.50);\n"
                             + "    color.rgb *= (relief * well_dim);\n"
                             + "\n"
                             + "    vec3 glint_col = (uGlintColor.r > 0.0 || uGlintColor.g > 0.0 || uGlintColor.b > 0.0)\n"
                             + "            ? uGlintColor\n"
                             + "            : vec3(170.0 / 255.0, 215.0 / 255.0, 255.0 / 255.0);\n"
                             + "    if (uTime <= 0.70) {\n"
                             + "        float c_in = 0.5 * (1.0 - cos(PI * uTime / 0.70));\n"
                             + "        float emission = Tact * pow(c_in, 1.5) * 0.20 * wall_crest_damp;\n"
                             + "        color.rgb += emission * glint_col * 0.75;\n"
                             + "    } else {\n"
                             + "        float tau = uTime - 0.70;\n"
                             + "        float decay = exp(-4.2 * tau);\n"
                             + "        float stone_luma = dot(color.rgb, vec3(0.299, 0.587, 0.114)) * 255.0;\n"
                             + "        float crack_mask = clamp((stone_luma - 26.0) / 24.0, 0.0, 1.0);\n"
                             + "        float facet_shine = clamp(0.4 + 2.4 * max(0.0, hillShading), 0.0, 2.0);\n"
                             + "        float emission = Tact * crack_mask * facet_shine * pow(decay, 0.6) * 0.36 * wall_crest_damp;\n"
                             + "        color.rgb += emission * glint_col;\n"
                             + "    }\n"
                             + "\n"
                             + "    gl_FragColor = vec4(clamp(color.rgb, 0.0, 1.0), 1.0);\n"
                             + "}\n";

            // The shader is built once and reused across frames.
            shader = new ShaderProgram(vertexSrc, fragmentSrc);
            // On failure, the program is disposed and the field cleared before throwing, so the
            // next call tries to compile again. renderInternal's finally block still restores the
            // GL state.
            if (!shader.isCompiled()) {
                String log = shader.getLog();
                shader.dispose();
                shader = null;
                throw new RuntimeException("GravityWaveTerrainPass shader compilation failed:\n" + log);
            }
        }

        if (fullScreenQuad == null) {
            // Static mesh with four vertices, six indices and no colour attribute, matching the
            // two attributes the vertex shader reads.
            fullScreenQuad = new Mesh(true, 4, 6,
                    new VertexAttribute(Usage.Position, 3, "a_position"),
                    new VertexAttribute(Usage.TextureCoordinates, 2, "a_texCoord0"));

            // Clip-space corners from -1 to 1 with UVs from 0 to 1. vTexCoord therefore spans the
            // whole framebuffer texture, and the shader rebuilds NDC as uv*2-1.
            float[] vertices = new float[] {
                -1.0f, -1.0f, 0.0f,  0.0f, 0.0f,
                 1.0f, -1.0f, 0.0f,  1.0f, 0.0f,
                 1.0f,  1.0f, 0.0f,  1.0f, 1.0f,
                -1.0f,  1.0f, 0.0f,  0.0f, 1.0f
            };
            // The 20 floats are 4 vertices of 5 floats each: x, y, z, u, v.
            fullScreenQuad.setVertices(vertices, 0, 20);
            
            // Two triangles, 0-1-2 and 0-2-3, cover the quad.
            short[] indices = new short[] { 0, 1, 2, 0, 2, 3 };
            fullScreenQuad.setIndices(indices, 0, 6);
        }

        if (defaultWhiteMask == null) {
            // The pixmap is kept in a field because the texture data below is built with
            // disposePixmap false and managed true. dispose frees it separately.
            defaultWhitePixmap = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
            defaultWhitePixmap.setColor(Color.rgba8888(1.0f, 1.0f, 1.0f, 1.0f));
            defaultWhitePixmap.fill();
            
            PixmapTextureData textureData = new PixmapTextureData(defaultWhitePixmap, Pixmap.Format.RGBA8888, false, false, true);
            defaultWhiteMask = new com.badlogic.gdx.graphics.Texture(textureData);
            defaultWhiteMask.setFilter(TextureFilter.Nearest, TextureFilter.Nearest);
        }

        // The atlas is loaded at most once per resource lifetime. The existence check and the
        // catch-all leave simAtlasTexture null when loading fails, and rendering then goes on with
        // the neutral atlas.
        if (simAtlasTexture == null) {
            try {
                Files req = Gdx.files;
                if (req != null && req.internal("effects/gravity_wave_field.png").exists()) {
                    simAtlasTexture = new com.badlogic.gdx.graphics.Texture(
                            Gdx.files.internal("effects/gravity_wave_field.png"), false);
                    // Linear filtering blends atlas texels within a frame. The shader keeps box
                    // UVs half a 144th away from each frame edge, so the filter does not pull in a
                    // neighbouring frame.
                    simAtlasTexture.setFilter(TextureFilter.Linear, TextureFilter.Linear);
                    simAtlasTexture.setWrap(TextureWrap.ClampToEdge, TextureWrap.ClampToEdge);
                }
            } catch (Throwable t) {
                // ignored; the neutral atlas below takes over
            }

            // Built only when there is no file atlas, and only once. Its pixmap is freed right
            // after upload because nothing re-reads it.
            if (simAtlasTexture == null && defaultNeutralAtlas == null) {
                // 1x1 neutral fallback atlas
                Pixmap neutralAtlasPixmap = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
                // RGB: 128, 128, 128 -> U=0, V=0, Hillshading=0; Alpha: 0 -> Tact=0
                neutralAtlasPixmap.setBlending(Pixmap.Blending.None);
                // Blending was switched off on the line before, so the zero alpha is stored as
                // written instead of being blended over the pixmap's existing pixel.
                neutralAtlasPixmap.drawPixel(0, 0, 0x80808000);
                defaultNeutralAtlas = new com.badlogic.gdx.graphics.Texture(neutralAtlasPixmap);
                defaultNeutralAtlas.setFilter(TextureFilter.Linear, TextureFilter.Linear);
                neutralAtlasPixmap.dispose();
            }
        }
    }

    /**
     * Draws terrainRenderer into sceneFbo, then draws that image back to the framebuffer that was
     * bound on entry through the distortion shader. customMask, with its tile size, replaces the
     * level mask when it is non-null. useFixtureDamping replaces any mask with fixed falloff
     * bands.
     */
    private void renderInternal(
            Camera camera,
            float heroX,
            float heroY,
            double time,
            boolean useFixtureDamping,
            GLTexture customMask,
            int customMaskW,
            int customMaskH,
            Runnable terrainRenderer
    ) {
        Graphics viewport = Gdx.graphics;
        int width = viewport.getBackBufferWidth();
        int height = viewport.getBackBufferHeight();
        // A zero-sized back buffer, for example while the window is minimised, returns before any
        // GL state is captured or changed.
        if (width <= 0 || height <= 0) return;

        // State is captured before anything is changed. The finally block restores it even if
        // shader compilation or the callback throws.
        glState.capture();
        try {
            // Creating and binding textures works on the active unit, so unit 0 is selected first.
            // GLState puts back whatever was bound there.
            Gdx.gl.glActiveTexture(GL20.GL_TEXTURE0);

            ensureGlResources();

            // Without a custom mask, the level mask is rebuilt on every call. Its tile size then
            // replaces the size the caller passed in.
            if (!useFixtureDamping && customMask == null) {
                updateMapMaskFromLevel();
                customMaskW = maskWidthTiles;
                customMaskH = maskHeightTiles;
            }

            ensureFbo(width, height);
            Gdx.gl.glActiveTexture(GL20.GL_TEXTURE0);
            // Puts back the index-buffer binding from entry before the terrain callback draws.
            Gdx.gl.glBindBuffer(GL20.GL_ELEMENT_ARRAY_BUFFER, glState.prevElementArrayBuffer);

            Script.unuse();
            Texture.clear();
            // Scissoring is turned off so the clear covers the whole target. Pixels the callback
            // leaves untouched then read as opaque black when the shader samples them.
            sceneFbo.begin();
            Gdx.gl.glDisable(GL20.GL_SCISSOR_TEST);
            Gdx.gl.glClearColor(0f, 0f, 0f, 1f);
            Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
            
            if (terrainRenderer != null) {
                terrainRenderer.run();
            }
            sceneFbo.end();

            // The caller's framebuffer and viewport are bound explicitly, so the pass does not
            // depend on what sceneFbo.end() leaves bound.
            Gdx.gl.glBindFramebuffer(GL20.GL_FRAMEBUFFER, glState.prevFbo);
            Gdx.gl.glViewport(glState.viewport[0], glState.viewport[1], glState.viewport[2], glState.viewport[3]);

            float frameIndex = (float) GravityWaveModel.getFrameIndex(time);

            Gdx.gl.glDisable(GL20.GL_SCISSOR_TEST);
            // The shader writes alpha 1 for every pixel it keeps, so blending is disabled and
            // those pixels are replaced outright. Scissoring is off so the quad can reach the
            // whole back buffer, and the shader does the cropping to the camera rectangle.
            Gdx.gl.glDisable(GL20.GL_BLEND);

            shader.begin();
            Gdx.gl.glActiveTexture(GL20.GL_TEXTURE0);
            sceneFbo.getColorBufferTexture().bind();
            shader.setUniformi("uScreenTex", 0);

            Gdx.gl.glActiveTexture(GL20.GL_TEXTURE1);
            // Mask priority: the caller's mask first, then the level mask (only when not in
            // fixture mode), then plain white, which means no damping.
            if (customMask != null) {
                customMask.bind();
            } else if (maskTexture != null && !useFixtureDamping) {
                maskTexture.bind();
            } else {
                defaultWhiteMask.bind();
            }
            shader.setUniformi("uMapMaskTex", 1);

            Gdx.gl.glActiveTexture(GL20.GL_TEXTURE2);
            // Atlas priority: the file atlas, then the neutral 1x1 atlas, then the white mask as a
            // last resort.
            if (simAtlasTexture != null) {
                simAtlasTexture.bind();
            } else if (defaultNeutralAtlas != null) {
                defaultNeutralAtlas.bind();
            } else {
                defaultWhiteMask.bind();
            }
            shader.setUniformi("uSimAtlasTex", 2);

            // camera.matrix is copied as 16 floats. The shader reads only the x and y scale and
            // translation entries, so any other terms in the matrix do not affect the result.
            System.arraycopy(camera.matrix, 0, camM4.val, 0, camM4.val.length);
            shader.setUniformMatrix("uCameraMatrix", camM4);

            // Set through a fetched location. With ShaderProgram.pedantic enabled, the fetch
            // throws if the uniform is missing. The values are in game pixels: the shader divides
            // them by uGameSize to find the camera's NDC bounds.
            int cameraRectLocation = shader.fetchUniformLocation("uCameraRect", ShaderProgram.pedantic);
            Gdx.gl.glUniform4f(
                cameraRectLocation,
                camera.x,
                camera.y,
                camera.screenWidth(),
                camera.screenHeight()
            );
            // For example, with a game width of 480, camera.x 0 and screenWidth 480, the shader
            // gets camXMin -1 and camXMax 1, so no column is discarded.
            shader.setUniformf("uGameSize", Game.width, Game.height);
            shader.setUniformf("uHeroChest", heroX, heroY);
            shader.setUniformf("uHalfBox", this.halfBox);
            int glintLocation = shader.fetchUniformLocation("uGlintColor", ShaderProgram.pedantic);
            // Components that are all 0 select the shader's default colour.
            Gdx.gl.glUniform3f(glintLocation, glintR, glintG, glintB);

            // Up to time 0.70, the well depth rises as 0.175*(1-cos(pi*t/0.70)), so t=0.35 gives
            // 0.175 and t=0.70 gives 0.35. After that it decays as 0.35*exp(-22*(t-0.70)). After
            // 0.70 the glint fades as exp(-4.2*(t-0.70))^0.6. It also only shows on pixels whose
            // luma exceeds 26 of 255, reaching full strength at 50.
            shader.setUniformf("uTime", (float) time);
            // The shader clamps the index to 0..59 and blends the floor frame with the next one by
            // the fraction. For example, 12.25 reads frame 12 (column 4, row 1) and frame 13, with
            // 25% weight on frame 13.
            shader.setUniformf("uFrameIndex", frameIndex);
            // A value of 1 swaps mask lookups for fixed bands: damping is full inside x 32..208
            // and y 32..128 and falls to zero at 16 and 224 in x and at 16 and 144 in y. The wall
            // bisection step is skipped.
            shader.setUniformi("uUseFixtureDamping", useFixtureDamping ? 1 : 0);

            // Tile counts come from the mask size, then from the level, then default to 15 by 10.
            // World size is tiles times 16 because the shader treats one tile as 16 world units
            // when it looks up srcPos/16.
            float tilesW = customMaskW > 0 ? (float) customMaskW : (Dungeon.level != null ? (float) Dungeon.level.width() : 15f);
            float tilesH = customMaskH > 0 ? (float) customMaskH : (Dungeon.level != null ? (float) Dungeon.level.height() : 10f);
            shader.setUniformf("uMapTiles", tilesW, tilesH);
            shader.setUniformf("uMapWorldSize", tilesW * 16f, tilesH * 16f);

            fullScreenQuad.render(shader, GL20.GL_TRIANGLES);

        } finally {
            glState.restore();
        }
    }

    /**
     * Fills one RGBA texel per tile and uploads it. Red is the damping, taken from the 4-neighbour
     * distance to the nearest solid, anchor or solid-prop tile. Green is 255 for mapped or visited
     * tiles, and blue is 255 for tiles in the hero's field of view. With no level it returns and
     * leaves the previous mask as it was.
     */
    private void updateMapMaskFromLevel() {
        if (Dungeon.level == null) return;
        int width = Dungeon.level.width();
        int height = Dungeon.level.height();
        int size = width * height;

        // Textures and buffers are rebuilt only when the level's size changes. The old pixmap is
        // freed with its texture because managed texture data kept a reference to it.
        if (maskTexture == null || maskWidthTiles != width || maskHeightTiles != height) {
            if (maskTexture != null) {
                maskTexture.dispose();
                maskPixmap.dispose();
            }
            maskWidthTiles = width;
            maskHeightTiles = height;
            maskPixmap = new Pixmap(width, height, Pixmap.Format.RGBA8888);
            
            PixmapTextureData textureData = new PixmapTextureData(maskPixmap, Pixmap.Format.RGBA8888, false, false, true);
            maskTexture = new com.badlogic.gdx.graphics.Texture(textureData);
            maskTexture.setFilter(TextureFilter.Nearest, TextureFilter.Nearest);
            maskTexture.setWrap(TextureWrap.ClampToEdge, TextureWrap.ClampToEdge);
            
            distBuffer = new int[size];
            queueBuffer = new int[size];
        }

        // 999999 marks tiles not yet reached. A level with no seed tiles keeps this value
        // everywhere, which gives damping 1 on every tile.
        Arrays.fill(distBuffer, 999999);
        
        Level lvl = Dungeon.level;
        int[] lvlMap = lvl.map;
        boolean[] lvlSolid = lvl.solid;
        boolean[] lvlVisited = lvl.visited;
        boolean[] lvlMapped = lvl.mapped;
        boolean[] heroFOV = lvl.heroFOV;

        int queueHead = 0;
        int queueTail = 0;

        for (int i = 0; i < size; i++) {
            // Per-tile arrays that are null or too short count as open tiles with terrain -1, so a
            // short array never throws.
            int terrain = (lvlMap != null && i < lvlMap.length) ? lvlMap[i] : -1;
            boolean isSolid = lvlSolid != null && i < lvlSolid.length && lvlSolid[i];
            boolean solidPropCell = Dungeon.level.isSolidPropCell(i);
            
            // Every seed tile gets distance 0 and joins the queue before the search starts, so all
            // walls spread out at the same time.
            if (isSolid || MagneticFieldPass.isAnchorTile(terrain) || solidPropCell) {
                distBuffer[i] = 0;
                queueBuffer[queueTail++] = i;
            }
        }

        // Adding or subtracting 1 can step across a row end. With width 10, index 9 (x 9, y 0)
        // plus 1 is index 10 (x 0, y 1): the Manhattan check gives 10, not 1, so that step is
        // rejected.
        int[] offsets = new int[] { -1, 1, -width, width };
        while (queueHead < queueTail) {
            int idx = queueBuffer[queueHead++];
            int dist = distBuffer[idx];
            int cx = idx % width;
            int cy = idx / width;

            for (int off : offsets) {
                int neighbor = idx + off;
                if (neighbor >= 0 && neighbor < size) {
                    int nx = neighbor % width;
                    int ny = neighbor / width;
                    if (Math.abs(nx - cx) + Math.abs(ny - cy) == 1) {
                        // With a first-in, first-out queue and all seeds at distance 0, the first
                        // distance written to a tile is already its smallest. Each tile is
                        // therefore queued at most once, and queueBuffer's size is enough.
                        if (distBuffer[neighbor] > dist + 1) {
                            distBuffer[neighbor] = dist + 1;
                            queueBuffer[queueTail++] = neighbor;
                        }
                    }
                }
            }
        }

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int idx = y * width + x;
                float depth = distBuffer[idx];
                // Tile distances of 0, 1 and 2 or more give damping 0, 1/3 and 1, which become red
                // bytes 0, 85 and 255. Displacement therefore fades out over the two tiles next to
                // a wall.
                float damping = Math.min(1.0f, Math.max(0.0f, (depth - 0.5f) / 1.5f));

                int shadowByte = (int) (damping * 255.0f + 0.5f);
                int visitedByte = ((lvlMapped != null && lvlMapped[idx]) || (lvlVisited != null && lvlVisited[idx])) ? 255 : 0;
                // The shader treats a displaced source tile as a wall when green or blue is below
                // half. Unexplored tiles and tiles out of view therefore stop the offset just as
                // walls do.
                int focusedByte = ((heroFOV != null && heroFOV[idx])) ? 255 : 0;

                // Packed as 0xRRGGBBAA, the layout Pixmap uses for RGBA8888, with alpha always
                // 255.
                int color = (shadowByte << 24) | (visitedByte << 16) | (focusedByte << 8) | 0xFF;
                maskPixmap.drawPixel(x, y, color);
            }
        }

        // glTexSubImage2D rewrites the existing texture's storage in place instead of creating a
        // new texture. It binds to the currently active unit, which glState restores.
        Gdx.gl.glBindTexture(GL20.GL_TEXTURE_2D, maskTexture.getTextureObjectHandle());
        Gdx.gl.glTexSubImage2D(
                GL20.GL_TEXTURE_2D,
                0,
                0,
                0,
                width,
                height,
                maskPixmap.getGLFormat(),
                maskPixmap.getGLType(),
                maskPixmap.getPixels()
        );
    }

    /**
     * Places the effect and restarts its time at 0. Until setManualTime is called, render keeps
     * sending time 0.
     */
    public void activate(float heroX, float heroY) {
        this.heroChestX = heroX;
        this.heroChestY = heroY;
        this.currentTime = 0.0;
        this.active = true;
    }

    @Override
    public void dispose() {
        if (sceneFbo != null) {
            sceneFbo.dispose();
            sceneFbo = null;
        }
        if (shader != null) {
            shader.dispose();
            shader = null;
        }
        if (fullScreenQuad != null) {
            fullScreenQuad.dispose();
            fullScreenQuad = null;
        }
        if (maskTexture != null) {
            maskTexture.dispose();
            maskTexture = null;
        }
        if (maskPixmap != null) {
            maskPixmap.dispose();
            maskPixmap = null;
        }
        if (defaultWhiteMask != null) {
            defaultWhiteMask.dispose();
            defaultWhiteMask = null;
        }
        if (defaultWhitePixmap != null) {
            defaultWhitePixmap.dispose();
            defaultWhitePixmap = null;
        }
        if (simAtlasTexture != null) {
            simAtlasTexture.dispose();
            simAtlasTexture = null;
        }
        if (defaultNeutralAtlas != null) {
            defaultNeutralAtlas.dispose();
            defaultNeutralAtlas = null;
        }
        Quad.bindIndices();
        Script.unuse();
        Texture.clear();
    }

    public boolean isActive() {
        return active;
    }

    /**
     * A null camera falls back to Camera.main. This entry always uses level-mask mode with no
     * custom mask, so the tile mask is rebuilt from Dungeon.level on every call.
     */
    public void render(Camera camera, Runnable terrainRenderer) {
        renderInternal(
                camera == null ? Camera.main : camera,
                this.heroChestX,
                this.heroChestY,
                this.currentTime,
                false,
                null,
                this.maskWidthTiles,
                this.maskHeightTiles,
                terrainRenderer
        );
    }

    public void setHeroChest(float x, float y) {
        this.heroChestX = x;
        this.heroChestY = y;
    }

    public void setGlintColor(float r, float g, float b) {
        this.glintR = r;
        this.glintG = g;
        this.glintB = b;
    }

    /**
     * The sampled square has side 2*d in world units: d=72 gives 144. A value of 0 or less makes
     * the shader use 72.
     */
    public void setHalfBox(float d) {
        this.halfBox = d;
    }

    /**
     * The time takes effect on the next render call.
     */
    public void setManualTime(double t) {
        this.currentTime = t;
        this.manualTimeMode = true;
    }

    /**
     * Snapshot of the GL bindings and settings the pass changes: framebuffer, viewport, scissor,
     * blending, clear colour, program, textures on units 0 to 2, and both buffer bindings.
     */
    public static class GLState {
        final int[] viewport = new int[4];
        final int[] scissorBox = new int[4];
        boolean scissorEnabled = false;
        boolean blendEnabled = false;
        int blendSrcRgb;
        int blendDstRgb;
        int blendSrcAlpha;
        int blendDstAlpha;
        int blendEqRgb;
        int blendEqAlpha;
        final float[] clearColor = new float[4];
        int prevProgram;
        int prevActiveTex;
        int prevTex0;
        int prevTex1;
        int prevTex2;
        int prevArrayBuffer;
        int prevElementArrayBuffer;
        int prevFbo;

        /**
         * glGetIntegerv writes into a direct, native-order buffer. 64 bytes hold 16 ints, enough
         * for the four-value viewport and scissor queries.
         */
        private final IntBuffer ib = ByteBuffer.allocateDirect(64)
                .order(ByteOrder.nativeOrder())
                .asIntBuffer();
        /**
         * Holds the four floats of the clear-colour query.
         */
        private final FloatBuffer fb = LevelEffectCallback.toFloatBuffer(ByteBuffer.allocateDirect(64));

        /**
         * Each query resets the buffer position to 0, because the bulk get into an array advances
         * it.
         */
        public void capture() {
            ib.position(0);
            Gdx.gl.glGetIntegerv(GL20.GL_FRAMEBUFFER_BINDING, ib);
            prevFbo = ib.get(0);

            ib.position(0);
            Gdx.gl.glGetIntegerv(GL20.GL_VIEWPORT, ib);
            ib.get(viewport);

            scissorEnabled = Gdx.gl.glIsEnabled(GL20.GL_SCISSOR_TEST);
            ib.position(0);
            Gdx.gl.glGetIntegerv(GL20.GL_SCISSOR_BOX, ib);
            ib.get(scissorBox);

            blendEnabled = Gdx.gl.glIsEnabled(GL20.GL_BLEND);
            ib.position(0);
            Gdx.gl.glGetIntegerv(GL20.GL_BLEND_SRC_RGB, ib);
            blendSrcRgb = ib.get(0);
            ib.position(0);
            Gdx.gl.glGetIntegerv(GL20.GL_BLEND_DST_RGB, ib);
            blendDstRgb = ib.get(0);
            ib.position(0);
            Gdx.gl.glGetIntegerv(GL20.GL_BLEND_SRC_ALPHA, ib);
            blendSrcAlpha = ib.get(0);
            ib.position(0);
            Gdx.gl.glGetIntegerv(GL20.GL_BLEND_DST_ALPHA, ib);
            blendDstAlpha = ib.get(0);

            ib.position(0);
            Gdx.gl.glGetIntegerv(GL20.GL_BLEND_EQUATION_RGB, ib);
            blendEqRgb = ib.get(0);
            ib.position(0);
            Gdx.gl.glGetIntegerv(GL20.GL_BLEND_EQUATION_ALPHA, ib);
            blendEqAlpha = ib.get(0);

            fb.position(0);
            Gdx.gl.glGetFloatv(GL20.GL_COLOR_CLEAR_VALUE, fb);
            fb.get(clearColor);

            ib.position(0);
            Gdx.gl.glGetIntegerv(GL20.GL_CURRENT_PROGRAM, ib);
            prevProgram = ib.get(0);

            ib.position(0);
            Gdx.gl.glGetIntegerv(GL20.GL_ACTIVE_TEXTURE, ib);
            prevActiveTex = ib.get(0);

            // Texture bindings are per unit, so each unit is made active to read its binding, and
            // prevActiveTex is selected again afterwards.
            Gdx.gl.glActiveTexture(GL20.GL_TEXTURE0);
            ib.position(0);
            Gdx.gl.glGetIntegerv(GL20.GL_TEXTURE_BINDING_2D, ib);
            prevTex0 = ib.get(0);

            Gdx.gl.glActiveTexture(GL20.GL_TEXTURE1);
            ib.position(0);
            Gdx.gl.glGetIntegerv(GL20.GL_TEXTURE_BINDING_2D, ib);
            prevTex1 = ib.get(0);

            Gdx.gl.glActiveTexture(GL20.GL_TEXTURE2);
            ib.position(0);
            Gdx.gl.glGetIntegerv(GL20.GL_TEXTURE_BINDING_2D, ib);
            prevTex2 = ib.get(0);

            Gdx.gl.glActiveTexture(prevActiveTex);

            ib.position(0);
            Gdx.gl.glGetIntegerv(GL20.GL_ARRAY_BUFFER_BINDING, ib);
            prevArrayBuffer = ib.get(0);

            ib.position(0);
            Gdx.gl.glGetIntegerv(GL20.GL_ELEMENT_ARRAY_BUFFER_BINDING, ib);
            prevElementArrayBuffer = ib.get(0);
        }

        /**
         * Units are restored in the order 2, 1, 0 and the captured active unit is selected last,
         * so the active unit the caller had stays in effect.
         */
        public void restore() {
            Gdx.gl.glUseProgram(prevProgram);
            Gdx.gl.glBindFramebuffer(GL20.GL_FRAMEBUFFER, prevFbo);
            Gdx.gl.glViewport(viewport[0], viewport[1], viewport[2], viewport[3]);

            if (scissorEnabled) {
                Gdx.gl.glEnable(GL20.GL_SCISSOR_TEST);
                Gdx.gl.glScissor(scissorBox[0], scissorBox[1], scissorBox[2], scissorBox[3]);
            } else {
                Gdx.gl.glDisable(GL20.GL_SCISSOR_TEST);
            }

            if (blendEnabled) {
                Gdx.gl.glEnable(GL20.GL_BLEND);
            } else {
                Gdx.gl.glDisable(GL20.GL_BLEND);
            }

            // Blend functions and equations are restored even while blending is disabled, so that
            // turning blending on later behaves as it did before.
            Gdx.gl.glBlendFuncSeparate(blendSrcRgb, blendDstRgb, blendSrcAlpha, blendDstAlpha);
            Gdx.gl.glBlendEquationSeparate(blendEqRgb, blendEqAlpha);
            Gdx.gl.glClearColor(clearColor[0], clearColor[1], clearColor[2], clearColor[3]);

            Gdx.gl.glActiveTexture(GL20.GL_TEXTURE2);
            Gdx.gl.glBindTexture(GL20.GL_TEXTURE_2D, prevTex2);

            Gdx.gl.glActiveTexture(GL20.GL_TEXTURE1);
            Gdx.gl.glBindTexture(GL20.GL_TEXTURE_2D, prevTex1);

            Gdx.gl.glActiveTexture(GL20.GL_TEXTURE0);
            Gdx.gl.glBindTexture(GL20.GL_TEXTURE_2D, prevTex0);
            Gdx.gl.glActiveTexture(prevActiveTex);

            Gdx.gl.glBindBuffer(GL20.GL_ARRAY_BUFFER, prevArrayBuffer);
            Gdx.gl.glBindBuffer(GL20.GL_ELEMENT_ARRAY_BUFFER, prevElementArrayBuffer);

            Script.unuse();
            Texture.clear();
        }
    }
}
